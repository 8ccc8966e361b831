/*
 * Empty implementation of every CustomFutureCallBack answer, so a caller overrides only those it
 * handles.
 */
package com.lorbefen.chatapp.base;

public class DefaultFutureCallBack extends CustomFutureCallBack {

    @Override
    public void onSuccess(String result) {
    }

    @Override
    public void onFail(String message) {
    }

    @Override
    public void onPostExecute() {
    }
}
