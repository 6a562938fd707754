/*
 * Abstract hook that decides whether to handle a string and then dispatches it with a Context.
 */
package app.config;

import android.content.Context;

public abstract class EventBridge {
    public abstract boolean shouldHandle(String str);

    public abstract void dispatch(Context context, String str);
}
