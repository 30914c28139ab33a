package com.elvenor.advlib.__remote__.ui.front;

import static com.elvenor.advlib.__remote__.framework.TestServer.BODY;
import static com.elvenor.advlib.__remote__.framework.TestServer.downloads;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.elvenor.advlib.__remote__.framework.Ch4ome;
import com.elvenor.advlib.__remote__.framework.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdBrowserTest {

    /**
     * The APK MIME type that the download listener is given.
     */
    private static final String APK = "application/vnd.android.package-archive";

    @Rule
    public final TestServer server = new TestServer();

    private _imp_adbrowser open(String url) {
        return Robolectric.buildActivity(_imp_adbrowser.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    private static Ch4ome browser(_imp_adbrowser screen) {
        // The browser is the only child of the content view. Its child 0 is the progress bar and
        // child 1 the WebView.
        return (Ch4ome) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(_imp_adbrowser screen) {
        return (WebView) browser(screen).getChildAt(1);
    }

    /**
     * Downloads run on their own thread, so this polls up to 100 times at 100 ms, 10 s in all, for
     * the complete body.
     */
    private static void awaitBody(File file) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.isFile() && Arrays.equals(BODY, Files.readAllBytes(file.toPath()))) return;
            Thread.sleep(100);
        }
        fail("not downloaded: " + file);
    }

    @Test
    public void httpLinkLoadsWithProgressTitleAndTrace() {
        _imp_adbrowser screen = open("https://example.com/ad");
        WebView wv = webView(screen);
        ShadowWebView swv = shadowOf(wv);
        ProgressBar pbar = (ProgressBar) browser(screen).getChildAt(0);

        assertEquals("https://example.com/ad", swv.getLastLoadedUrl());
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        // Pages load with JavaScript on and mixed content never allowed.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.getSettings().getMixedContentMode());

        swv.getWebChromeClient().onProgressChanged(wv, 40);
        assertEquals(40, pbar.getProgress());
        assertEquals(View.VISIBLE, pbar.getVisibility());
        swv.getWebChromeClient().onProgressChanged(wv, 100);
        // The bar is shown while loading and hidden at 100.
        assertEquals(View.GONE, pbar.getVisibility());

        swv.getWebChromeClient().onReceivedTitle(wv, "A rather long ad page title");
        // The screen title follows the page title, but a data: title leaves the current title as
        // it is.
        assertEquals(wv.getTitle(), screen.getTitle().toString());
        screen.setTitle("kept");
        swv.getWebChromeClient().onReceivedTitle(wv, "data:text/html,<p>blank</p>");
        assertEquals("kept", screen.getTitle().toString());

        // A finished data: page injects nothing. A real page is followed by a javascript: load.
        swv.getWebViewClient().onPageFinished(wv, "data:text/html,");
        assertEquals("https://example.com/ad", swv.getLastLoadedUrl());
        swv.getWebViewClient().onPageFinished(wv, "https://example.com/ad");
        assertTrue(swv.getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void nonHttpLinkGoesToSystemAndCloses() {
        _imp_adbrowser screen = open("market://details?id=com.example.app");

        // Non-http schemes go to the system as ACTION_VIEW, and the screen closes.
        Intent out = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("market://details?id=com.example.app", out.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryElseStopsAndCloses() {
        _imp_adbrowser screen = open("https://example.com/ad");
        ShadowWebView swv = shadowOf(webView(screen));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With history, back calls goBack and the screen stays open.
        swv.setCanGoBack(true);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, swv.getGoBackInvocations());
        assertFalse(screen.isFinishing());

        swv.setCanGoBack(false);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Without history, back blanks the page and the screen closes.
        assertEquals("<title> </title>", swv.getLastLoadData().data);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void downloadWithPermissionStartsAtOnceWithBrowserAgent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        _imp_adbrowser screen = open("https://example.com/ad");

        shadowOf(webView(screen)).getDownloadListener()
                .onDownloadStart(server.url("/app.apk"), "ua", null, APK, BODY.length);

        awaitBody(new File(downloads(), "app.apk"));
        // The request carries the browser's own user agent, not the "ua" the listener was handed.
        assertEquals(browser(screen).user_agent, server.seen_agent);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void downloadWithoutPermissionWaitsForItsRequestId() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        _imp_adbrowser refusing = open("https://example.com/ad");
        shadowOf(webView(refusing)).getDownloadListener()
                .onDownloadStart(server.url("/app.apk?refused"), "ua", "attachment; filename=\"refused.apk\"", APK, BODY.length);
        // The refused download is named refused.apk from its Content-Disposition header.
        ShadowActivity.PermissionsRequest refused = shadowOf(refusing).getLastRequestedPermission();
        refusing.onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // A separate screen, so the denied request code cannot be answered for this download.
        _imp_adbrowser granting = open("https://example.com/ad");
        shadowOf(webView(granting)).getDownloadListener()
                .onDownloadStart(server.url("/app.apk"), "ua", null, APK, BODY.length);
        ShadowActivity.PermissionsRequest granted = shadowOf(granting).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, granted.requestedPermissions);
        // Nothing is written until the permission reply arrives.
        assertFalse(new File(downloads(), "app.apk").exists());
        granting.onRequestPermissionsResult(granted.requestCode, granted.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        awaitBody(new File(downloads(), "app.apk"));
        // The refused URL hits the same /app.apk handler, so exactly one request proves the
        // refused download was never fetched.
        assertEquals(1, server.requests.get());
        assertFalse(new File(downloads(), "refused.apk").exists());
    }
}
