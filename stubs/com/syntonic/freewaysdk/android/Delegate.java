// Stands in for the Freeway SDK's Delegate: told before and after Session.initialize completes.
package com.syntonic.freewaysdk.android;

import java.util.concurrent.Future;

public interface Delegate {
    void beforeInitialization(Future future);

    void afterInitialization(ErrorCode errorCode);
}
