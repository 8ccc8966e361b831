// Stands in for the Freeway SDK's Status: whether the app's data use is sponsored.
package com.syntonic.freewaysdk.android;

public enum Status {
    NOT_SPONSORED, SPONSORED
}
