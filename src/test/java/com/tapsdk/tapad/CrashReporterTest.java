/*
 * Checks how CrashReporter hooks into the process-wide default uncaught-exception handler. After
 * install(), the current default handler reports the throwable through a RecordingSender and then
 * passes it to the handler that was set before install. Each test saves the original handler, sets
 * its own previous handler, and clears CrashReporter.initialized before installing. At the end it
 * restores the original handler and clears the flag again. Both the handler and the flag are
 * statics shared with every other test in the process.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /**
     * An EventSender that records each event's name and params in call order and reports success.
     * flush and updateEndpoints do nothing.
     */
    static final class RecordingSender extends EventSender {
        final List<String> names = new ArrayList<>();
        final List<Map> events = new ArrayList<>();
        @Override public boolean send(String name, Map params, boolean important) {
            names.add(name);
            events.add(params);
            return true;
        }
        @Override public void flush(boolean force, boolean sync) { }
        @Override public void updateEndpoints(int interval, String host, List<String> fallbackHosts) { }
    }

    @Test
    public void uncaughtExceptionIsReportedThenHandedToThePreviousHandler() {
        Context app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seenByPrevious = new ArrayList<>();
        // The previous handler only records what it receives, so the test can check that each
        // throwable is passed on after the report.
        Thread.UncaughtExceptionHandler previous = (t, e) -> seenByPrevious.add(e);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        RecordingSender sender = new RecordingSender();
        // The flag is reset so that install runs from the same starting state in every test.
        CrashReporter.initialized = false;
        new CrashReporter(app, sender, new DeviceIdHelper(app)).install();

        RuntimeException boom = new RuntimeException("boom in game thread");
        // The test calls the current default handler directly, as the runtime would when a thread
        // dies of boom.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

        // Exactly one "crash" event is sent. Its error text contains the exception message, and it
        // carries the OS name and the app's package name.
        assertEquals(List.of("crash"), sender.names);
        Map event = sender.events.get(0);
        assertTrue(((String) event.get("error")).contains("boom in game thread"));
        assertEquals("Android", event.get("os"));
        assertEquals(app.getPackageName(), event.get("package_name"));
        assertEquals(List.of(boom), seenByPrevious);

        // An OutOfMemoryError is not reported (building the report would allocate) but still reaches the previous handler.
        OutOfMemoryError oom = new OutOfMemoryError();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), oom);
        // The sent count is still one, and the previous handler received the very same
        // OutOfMemoryError instance as its second throwable.
        assertEquals(1, sender.names.size());
        assertSame(oom, seenByPrevious.get(1));
        // Restore the process-wide handler and flag so later tests do not inherit this reporter.
        Thread.setDefaultUncaughtExceptionHandler(original);
        CrashReporter.initialized = false;
    }

    @Test
    public void aCrashReportSaysWhetherTheAppWasInTheBackground() {
        Context app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // A no-op previous handler keeps the passed-on crashes from going anywhere.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        RecordingSender sender = new RecordingSender();
        CrashReporter.initialized = false;
        new CrashReporter(app, sender, new DeviceIdHelper(app)).install();

        // setup() takes the activity to resumed, so the first crash happens with the app in front.
        // pause().stop() then moves it to the background before the second crash.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("in front"));
        screen.pause().stop();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("behind"));

        // The background flag is sent as the strings "false" and "true", not as booleans.
        assertEquals("false", sender.events.get(0).get("background"));
        assertEquals("true", sender.events.get(1).get("background"));
        Thread.setDefaultUncaughtExceptionHandler(original);
        CrashReporter.initialized = false;
    }
}
