/*
 * Checks two startup behaviours. LaunchActivity must move to ConnectActivity after a delay
 * measured on the main looper's clock. ConnectActivity installs an ExceptionHandler as the default
 * handler, which must pass each exception on to the handler that was default before it.
 */
package com.telvevel.msigdragondashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensTheConnectScreenAfterOneSecondAndFinishes() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity splash = controller.get();
        // At 900 ms the splash has not moved on. After 200 ms more, 1100 ms in all, it has, so its
        // delay lies between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        controller.destroy();
    }

    @Test
    public void exceptionHandlerHandsAnUncaughtExceptionOnToThePreviousDefault() {
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // The recording handler is set before setup, so ConnectActivity's handler takes it as
            // the previous default.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
            ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
            RuntimeException crash = new RuntimeException("crash");

            // This calls whichever handler is now the default, which must be the app's.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
            assertSame(crash, handedOn[0]);
            controller.destroy();
        } finally {
            // Restores the default from before the test, so later tests do not run with the app's
            // handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
