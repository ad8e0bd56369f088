package com.valmelor.oboshesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import webapp.UpdateServer;

/**
 * The update check against the stand-in from stubs/, which the test JVM reaches as webapp.example
 * through the host settings in pom.xml's argLine.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private static final String DOWNLOAD = "https://webapp.example/download";

    private static UpdateServer serve(String... settings) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < settings.length; i += 2) map.put(settings[i], settings[i + 1]);
        return new UpdateServer(443, Path.of("target/webapp.p12"), "changeit", map);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ObosheshPrefs", Context.MODE_PRIVATE);
    }

    /** Sets the count of earlier opens and forgets earlier logs. */
    private static void openedBefore(int count) {
        prefs().edit().putInt("open_count", count).commit();
        ShadowLog.clear();
    }

    /** Starts the app after count earlier opens. */
    private static Activity openAfter(int count) throws Exception {
        openedBefore(count);
        return MainActivityTest.launch();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("UpdateChecker").stream().anyMatch(log -> log.msg.contains(text));
    }

    /** Runs the main looper until UpdateChecker logs text, as it does when the check ends. */
    private static void awaitLog(String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (logged(text)) return;
            Thread.sleep(20);
        }
        throw new AssertionError("UpdateChecker never logged: " + text);
    }

    @Test
    public void fifthOpenWithAnotherVersionOffersTheUpdate() throws Exception {
        try (UpdateServer server = serve("latest_version", "2.1.0", "update_url", DOWNLOAD, "message", "Faster pages")) {
            Activity activity = openAfter(4);
            awaitLog("showing dialog");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("A New Experience Awaits!", shadowOf(dialog).getTitle().toString());
            assertEquals("Faster pages", shadowOf(dialog).getMessage().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            assertEquals("Update Now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(DOWNLOAD), browser.getData());

            activity = openAfter(9);
            awaitLog("showing dialog");
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertNull(shadowOf(activity).getNextStartedActivity());

            // The user leaves while the check is still out: no dialog on the finished screen.
            openedBefore(14);
            Robolectric.buildActivity(MainActivity.class).create().get().finish();
            awaitLog("showing dialog");
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void anOpenOffTheFifthIsCountedButSendsNoRequest() throws Exception {
        openAfter(5);
        assertEquals(6, prefs().getInt("open_count", 0));
        assertTrue(logged("Not checking for update"));
        assertFalse(logged("Checking for update"));
    }

    @Test
    public void theSameVersionAMissingKeyOrAFailedRequestShowsNothing() throws Exception {
        try (UpdateServer server = serve("latest_version", "2.0.2", "update_url", DOWNLOAD, "message", "Same")) {
            openAfter(4);
            awaitLog("No new version available");
        }
        try (UpdateServer server = serve("latest_version", "2.1.0", "message", "No link")) {
            openAfter(9);
            awaitLog("Error parsing JSON");
        }
        openAfter(14);
        awaitLog("API call failed");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
