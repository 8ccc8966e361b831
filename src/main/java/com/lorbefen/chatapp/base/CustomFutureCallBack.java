package com.lorbefen.chatapp.base;

/**
 * Answer of a server request, delivered on the main thread: onSuccess or onFail, then always
 * onPostExecute.
 */
public abstract class CustomFutureCallBack {

    public abstract void onSuccess(String result);

    public abstract void onFail(String message);

    /**
     * Runs after either onSuccess or onFail, so cleanup such as hiding a progress overlay belongs
     * here.
     */
    public abstract void onPostExecute();
}
