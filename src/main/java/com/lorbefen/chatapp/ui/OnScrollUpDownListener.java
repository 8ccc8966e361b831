/*
 * Callback a scroll source uses to report a scroll up or a scroll down.
 */
package com.lorbefen.chatapp.ui;

public interface OnScrollUpDownListener {
    void onScrollUp();

    void onScrollDown();
}
