package com.valmelor.oboshesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://webapp.example";
    private static final String OFFLINE = "file:///android_asset/no_internet.html";

    /** Starts the activity that the manifest's launcher entry names, as Android would. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.myWeb);
    }

    private static LottieAnimationView loader(Activity activity) {
        return activity.findViewById(R.id.lottieLoader);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    @Test
    public void startSetsUpTheWebViewAndLoadsTheWebApp() throws Exception {
        Activity activity = launch();
        WebView web = web(activity);
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getUseWideViewPort());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidInterface"));
        assertTrue(activity.<View>findViewById(R.id.swipeRefreshLayout) instanceof SwipeRefreshLayout);
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void startWithoutNetworkLoadsTheBundledOfflinePage() throws Exception {
        setOnline(false);
        Activity activity = launch();
        assertEquals(OFFLINE, shadowOf(web(activity)).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("no_internet.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("AndroidInterface.reloadPage()"));
        }
    }

    @Test
    public void loaderStaysUpAtLeast4000msAndTheSpinnerStopsAtOnce() throws Exception {
        Activity activity = launch();
        WebView web = web(activity);
        LottieAnimationView loader = loader(activity);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        loader.setVisibility(View.GONE);

        // MainActivity times the loader by the wall clock, which Robolectric leaves running.
        long started = System.currentTimeMillis();
        client(activity).onPageStarted(web, SITE, null);
        assertEquals(View.VISIBLE, loader.getVisibility());
        for (int i = 0; i < 100 && loader.getComposition() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("loader.json is loaded", loader.getComposition());

        swipe.setRefreshing(true);
        client(activity).onPageFinished(web, SITE);
        long elapsed = System.currentTimeMillis() - started;
        assertFalse(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000 - elapsed - 1));
        assertEquals(View.VISIBLE, loader.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed + 1));
        assertEquals(View.GONE, loader.getVisibility());

        // A followed link shows it too; a page that finishes late hides it at once.
        assertFalse(client(activity).shouldOverrideUrlLoading(web, (android.webkit.WebResourceRequest) null));
        assertEquals(View.VISIBLE, loader.getVisibility());
        Thread.sleep(4000);
        client(activity).onPageFinished(web, SITE);
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void pullToRefreshLoadsByTheNetworkOfThatMoment() throws Exception {
        Activity activity = launch();
        WebView web = web(activity);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);

        setOnline(false);
        loader(activity).setVisibility(View.GONE);
        refresh.onRefresh();
        assertEquals(View.VISIBLE, loader(activity).getVisibility());
        assertEquals(OFFLINE, shadowOf(web).getLastLoadedUrl());

        setOnline(true);
        refresh.onRefresh();
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loadErrorSwapsInTheOfflinePageOnlyWithoutNetwork() throws Exception {
        Activity activity = launch();
        WebView web = web(activity);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);

        swipe.setRefreshing(true);
        client(activity).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "error", SITE);
        assertEquals(View.GONE, loader(activity).getVisibility());
        assertFalse(swipe.isRefreshing());
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());

        setOnline(false);
        client(activity).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "error", SITE);
        assertEquals(OFFLINE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageScriptReloadRunsOnTheUiThread() throws Exception {
        Activity activity = launch();
        WebView web = web(activity);
        web.loadUrl("about:blank");
        loader(activity).setVisibility(View.GONE);

        Object bridge = shadowOf(web).getJavascriptInterface("AndroidInterface");
        Method reloadPage = bridge.getClass().getMethod("reloadPage");
        reloadPage.setAccessible(true);
        Thread script = new Thread(() -> {
            try {
                reloadPage.invoke(bridge);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        script.start();
        script.join();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, loader(activity).getVisibility());
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenAsksBeforeExiting() throws Exception {
        Activity activity = launch();
        WebView web = web(activity);
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(null, ShadowDialog.getLatestDialog());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
