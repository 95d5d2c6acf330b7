/*
 * Checks the ways ShortcutSupport.requestPinShortcut can end a request, with a 1000 ms timeout. A
 * request confirmed by the launcher reports one successful result from LAUNCHER_CALLBACK, and the
 * later timeout adds nothing. A request the caller ends through invoke() on the returned value
 * reports nothing and leaves ShortcutRegistry.pendingRequests empty.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutSupportTest {
    /**
     * A shortcut with the given id, label "Game", a VIEW intent, and the platform's default app
     * icon as a resource icon.
     */
    private static ShortcutInfo request(String id) {
        return new ShortcutInfo(new ShortcutInfo.Builder(id, "Game", new Intent(Intent.ACTION_VIEW),
                new ShortcutIcon.ResourceIcon(null, android.R.drawable.sym_def_app_icon)));
    }

    @Test
    public void theLaunchersConfirmationEndsTheRequestOnceAndTheCallersEndStopsIt() {
        Context context = RuntimeEnvironment.getApplication();
        List<ShortcutResult> results = new ArrayList<>();
        ShortcutOptions.Builder options = new ShortcutOptions.Builder();
        options.timeoutMs = 1000;
        ShortcutSupport.requestPinShortcut(context, request("s1"), results::add, new ShortcutOptions(options));
        // 2000 ms is twice the timeout, so a timeout result would have been added by now if the
        // confirmation did not end the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("the timeout after the confirmation adds nothing", 1, results.size());
        assertEquals(ResultSource.LAUNCHER_CALLBACK, results.get(0).source);
        assertTrue(results.get(0).isSuccess() && ShortcutSupport.isShortcutPinned(context, "s1"));

        // invoke() ends the second request before any looper time passes, so neither a
        // confirmation nor a timeout reports for it.
        ShortcutSupport.requestPinShortcut(context, request("s2"), results::add, new ShortcutOptions(options)).invoke();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("a request the caller ended reports nothing", 1, results.size());
        assertTrue(ShortcutRegistry.pendingRequests.isEmpty());
    }
}
