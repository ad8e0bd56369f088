/*
 * Hosts one WebView that loads a fixed site, or a bundled offline page when no connection is
 * found, and covers each load with a looping Lottie animation. Four paths start that animation:
 * swipe-to-refresh, link navigation, page start, and a reloadPage call from page script. Each of
 * them stamps loaderStartTime, and onPageFinished reads that stamp to keep the animation up for at
 * least four seconds. The back button walks the WebView history before offering to quit, and
 * onCreate ends by handing the version string to UpdateChecker.
 */
package com.valmelor.oboshesh;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private LottieAnimationView lottieLoader;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Time in milliseconds when the loader was last shown; it is written by every path that shows
     * it and read only in onPageFinished.
     */
    private long loaderStartTime;
    /**
     * Runs the delayed hide on the main thread so it can touch the view.
     */
    private final Handler loaderHandler = new Handler(Looper.getMainLooper());

    private static final String URL = "https://webapp.example";
    /**
     * Asset page shown in place of the site whenever isNetworkAvailable reports no connection,
     * both at load time and after a load error.
     */
    private static final String NO_INTERNET_URL = "file:///android_asset/no_internet.html";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.myWeb);
        lottieLoader = findViewById(R.id.lottieLoader);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Together with wide viewport, the page is laid out at its own viewport width and then
        // zoomed out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Page script reaches WebAppInterface under the name AndroidInterface, and only its
        // @JavascriptInterface method reloadPage is callable.
        webView.addJavascriptInterface(new WebAppInterface(), "AndroidInterface");

        // A refresh goes through loadWebView instead of reloading the current page, so pulling
        // down on the offline page returns to URL once a network is back.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loaderStartTime = System.currentTimeMillis();
            lottieLoader.setVisibility(LottieAnimationView.VISIBLE);
            lottieLoader.setRepeatCount(LottieDrawable.INFINITE);
            lottieLoader.setAnimation("loader.json");
            lottieLoader.playAnimation();
            loadWebView();
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                loaderStartTime = System.currentTimeMillis();
                lottieLoader.setVisibility(LottieAnimationView.VISIBLE);
                lottieLoader.setRepeatCount(LottieDrawable.INFINITE);
                lottieLoader.setAnimation("loader.json");
                lottieLoader.playAnimation();
                // The loader shown here is started again by onPageStarted for the same load, which
                // also resets the timer.
                return false; // Allow WebView to handle the URL
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A hide still pending from the last page must not end this load's loader.
                loaderHandler.removeCallbacksAndMessages(null);
                loaderStartTime = System.currentTimeMillis();
                lottieLoader.setVisibility(LottieAnimationView.VISIBLE);
                lottieLoader.setRepeatCount(LottieDrawable.INFINITE);
                lottieLoader.setAnimation("loader.json");
                lottieLoader.playAnimation();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: a page that finishes 1500 ms after the loader appeared gets its hide
                // posted 2500 ms later, for 4000 ms in total; after 5000 ms it is hidden at once.
                long loaderDuration = System.currentTimeMillis() - loaderStartTime;
                long minLoaderDuration = 4000;
                // The swipe spinner stops right away; only the Lottie loader waits out the
                // minimum.
                swipeRefreshLayout.setRefreshing(false);
                if (loaderDuration < minLoaderDuration) {
                    loaderHandler.postDelayed(() -> {
                        lottieLoader.setVisibility(LottieAnimationView.GONE);
                        lottieLoader.cancelAnimation();
                    }, minLoaderDuration - loaderDuration);
                } else {
                    lottieLoader.setVisibility(LottieAnimationView.GONE);
                    lottieLoader.cancelAnimation();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On an error the loader is dropped with no minimum wait. The offline page
                // replaces the content only when the connection check also fails.
                swipeRefreshLayout.setRefreshing(false);
                lottieLoader.setVisibility(LottieAnimationView.GONE);
                lottieLoader.cancelAnimation();
                if (!isNetworkAvailable()) {
                    webView.loadUrl(NO_INTERNET_URL);
                }
            }
        });

        loadWebView();

        // Update checking
        String currentVersion = "2.0.2";
        UpdateChecker updateChecker = new UpdateChecker(this, currentVersion);
        updateChecker.checkForUpdate();
    }

    /**
     * Picks the site or the offline page from connectivity at the moment of the call; onCreate,
     * the swipe listener and reloadPage all use it.
     */
    private void loadWebView() {
        if (isNetworkAvailable()) {
            webView.loadUrl(URL);
        } else {
            webView.loadUrl(NO_INTERNET_URL);
        }
    }

    /**
     * A missing manager, no active network or any exception during the lookup all count as
     * offline.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return false;
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Exit App")
                    .setMessage("Are you sure you want to exit?")
                    .setPositiveButton("Exit", (dialog, which) -> finish())
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * Page script calls reloadPage on a WebView background thread, so the work is posted to the UI
     * thread before it touches views or the WebView.
     */
    private class WebAppInterface {
        @JavascriptInterface
        public void reloadPage() {
            runOnUiThread(() -> {
                loaderStartTime = System.currentTimeMillis();
                lottieLoader.setVisibility(LottieAnimationView.VISIBLE);
                lottieLoader.setRepeatCount(LottieDrawable.INFINITE);
                lottieLoader.setAnimation("loader.json");
                lottieLoader.playAnimation();
                loadWebView();
            });
        }
    }
}
