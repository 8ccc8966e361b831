/*
 * A callback interface with one method that takes no arguments and returns nothing.
 */
package com.lorbefen.chatapp.base;

public interface OnApply {
    void onApply();
}
