package com.lorbefen.chatapp.base;

/**
 * Adapters call fire(count) whenever the last row is bound; onEndReached runs once per new count,
 * and only when at least a full page is shown.
 */
public abstract class OnEndReachedListener {

    private final int pageSize;
    private int lastCount = -1;

    public OnEndReachedListener(int pageSize) {
        this.pageSize = pageSize;
    }

    public abstract void onEndReached();

    public void fire(int itemCount) {
        if (itemCount != lastCount && itemCount >= pageSize) {
            lastCount = itemCount;
            onEndReached();
        }
    }
}
