/*
 * Counts app launches in private shared preferences and, on every fifth launch, fetches a JSON
 * update record from the server. If the record's version differs from the one passed in, it shows
 * a dialog that opens the server-supplied link with ACTION_VIEW. checkForUpdate is the only entry
 * point. The reply arrives asynchronously and hands off to showUpdateDialog, which first checks
 * that the activity is still alive.
 */
package com.valmelor.oboshesh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    private static final String PREFS_NAME = "ObosheshPrefs";
    private static final String KEY_OPEN_COUNT = "open_count";
    private final Activity activity;
    private final String currentVersion;

    public UpdateChecker(Activity activity, String currentVersion) {
        this.activity = activity;
        this.currentVersion = currentVersion;
    }

    public void checkForUpdate() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        // A missing key reads as 0, so the first launch stores 1; apply updates the in-memory
        // value at once and writes to disk in the background.
        int openCount = prefs.getInt(KEY_OPEN_COUNT, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_OPEN_COUNT, openCount);
        editor.apply();
        Log.d(TAG, "App open count: " + openCount);

        // Example: counts 1 to 4 return here, 5 goes on to the request, 6 to 9 return again, and
        // 10 checks again.
        if (openCount % 5 != 0) {
            Log.d(TAG, "Not checking for update, open count is not multiple of 5");
            return;
        }

        Log.d(TAG, "Checking for update, current version: " + currentVersion);
        // A fresh queue is built for each check and is stopped in both the success and the error
        // callback.
        RequestQueue queue = Volley.newRequestQueue(activity);
        String url = "https://webapp.example/wp-json/webapp/v1/app-update/";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    // The queue carries only this request, so its threads stop once it ends.
                    queue.stop();
                    try {
                        Log.d(TAG, "API response: " + response.toString());
                        // All three fields are required. getString throws if any one is missing,
                        // which lands in the catch below, and then no dialog is shown.
                        String latestVersion = response.getString("latest_version");
                        String updateUrl = response.getString("update_url");
                        String message = response.getString("message");

                        Log.d(TAG, "Latest version: " + latestVersion);
                        // Any version string that differs, not only a higher one, leads to the
                        // dialog.
                        if (!currentVersion.equals(latestVersion)) {
                            Log.d(TAG, "New version available, showing dialog");
                            showUpdateDialog(message, updateUrl);
                        } else {
                            Log.d(TAG, "No new version available");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing JSON: " + e.getMessage());
                    }
                },
                error -> {
                    queue.stop();
                    Log.e(TAG, "API call failed: " + error.getMessage());
                });

        queue.add(request);
    }

    private void showUpdateDialog(String message, String updateUrl) {
        // A screen the user has left can no longer show a dialog.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Back and outside taps cannot close the dialog, so one of the two buttons has to be
        // chosen.
        new AlertDialog.Builder(activity)
                .setTitle("A New Experience Awaits!")
                .setMessage(message)
                .setPositiveButton("Update Now", (dialog, which) -> {
                    Log.d(TAG, "Update now clicked, opening URL: " + updateUrl);
                    // The link comes straight from the server response and goes to whichever app
                    // handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                    activity.startActivity(intent);
                })
                .setNegativeButton("Later", (dialog, which) -> {
                    Log.d(TAG, "Later clicked, dismissing dialog");
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }
}
