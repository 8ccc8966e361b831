package com.lorbefen.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nineoldandroids.animation.ValueAnimator;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.util.function.BooleanSupplier;

import server.ChatServer;

/**
 * The tests' server. Robolectric creates ChatApp (whose SERVER_DOMAIN reads "chatapp.server") before
 * any test code runs, so this plugin (META-INF/services) starts the server and sets the property
 * first; the instance lives in ChatServer's static, one per sandbox class loader.
 */
public class TestServer implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        get();
        // animations an earlier test left running would hold new ones (no frame is scheduled for them)
        ValueAnimator.clearAllAnimations();
    }

    public static ChatServer get() {
        ChatServer server = ChatServer.start();
        System.setProperty("chatapp.server", server.url());
        return server;
    }

    /** Runs the main looper until the condition holds (the server's answer arrived); fails after about 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) throw new AssertionError("No answer within 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
