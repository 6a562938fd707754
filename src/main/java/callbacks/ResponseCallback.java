package callbacks;

/**
 * Finishes a call with the parsed result, or with its error code through onError.
 */
public interface ResponseCallback<T> {
    void onSuccess(T result);

    /**
     * A transport or HTTP error, with its status code.
     */
    void onError(int errorCode);
}
