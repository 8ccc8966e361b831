// Stands in for the Freeway SDK's ErrorCode: result of a Session call.
package com.syntonic.freewaysdk.android;

public enum ErrorCode {
    NONE, NOT_INITIALIZED
}
