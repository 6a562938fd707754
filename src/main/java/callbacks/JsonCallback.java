/*
 * Generic callback with only a success path; it has no error method.
 */
package callbacks;

public interface JsonCallback<T> {
    void onSuccess(T result);
}
