/*
 * Drives WebviewActivity the way the app does: tapSection clicks a tagged view on a real
 * MainActivity, and start builds the viewer from the Intent that click sends, then caches its
 * WebView, banner and drawer. Drawer items fire through the NavigationView menu, links go through
 * the WebView's own client, and private state is read by reflection. Ad loads are posted to the
 * main looper and the drawer slides, so a test must call idle after such steps.
 */
package com.th.pallibidyut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Tests of the app: each viewer is started with the Intent that MainActivity sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebviewActivityTest.LoadedUrls.class)
public class WebviewActivityTest {
    /**
     * A file: URL, so the home screen sends it with no ADVISIBLE_ extra; VIDEOS is http and gets
     * ADVISIBLE_ set to GONE.
     */
    private static final String REB = "file:///android_asset/reb-office.html";
    private static final String VIDEOS = "http://media-host.example/app/pallibidyut/media.html";
    /**
     * The app's own store page, which both the rate item and the exit dialog's rate button are
     * expected to open.
     */
    private static final String MARKET = "market://details?id=com.th.pallibidyut";
    private WebviewActivity viewer;
    private WebView webView;
    private AdView adView;
    private DrawerLayout drawer;

    /** Robolectric's WebView keeps only the last URL: this one keeps every URL loaded. */
    @Implements(WebView.class)
    public static class LoadedUrls extends ShadowWebView {
        /**
         * Static and never cleared, so it keeps the URLs of every earlier test in the same run;
         * tests read it from the end.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /** Taps a section of the home screen; returns the Intent that it sends. */
    private static Intent tapSection(String url) {
        // setup takes the activity through create, start and resume, so its layout and the tagged
        // section views exist.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tag must equal the URL string exactly; with no such view, findViewWithTag gives null
        // and the click throws NullPointerException.
        home.getWindow().getDecorView().findViewWithTag(url).performClick();
        // Takes the Intent off the started queue, so it is returned once; null if the click
        // started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    private void start(Intent intent) {
        viewer = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        webView = viewer.findViewById(R.id.webView);
        adView = viewer.findViewById(R.id.adView);
        drawer = viewer.findViewById(R.id.drawer_layout);
        // Lets the posted ad loads finish, so the interstitial is already loaded when a test body
        // runs.
        idle();
    }

    private void start() {
        start(tapSection(REB));
    }

    /** Runs what is posted and lets the drawer finish sliding, as the frames that Robolectric does not draw would. */
    private void idle() {
        // idleFor moves the clock one second ahead and runs the tasks due by then; the last idle
        // runs anything the scroll step posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drawerItem(int id) {
        // Opened without animation so it is open at once; the menu action then reaches the viewer
        // as a tap in the drawer would.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) viewer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    private Intent nextStarted() {
        // Each call removes one queued Intent, so a null result proves that nothing more was
        // started.
        return shadowOf(viewer).getNextStartedActivity();
    }

    private InterstitialAd interstitial() {
        // Reads the private field by name, so renaming it in WebviewActivity breaks this only at
        // run time.
        return ReflectionHelpers.getField(viewer, "mInterstitialAd");
    }

    /** The first match of a pattern in one of the app's pages. */
    private String find(String page, String pattern) throws Exception {
        // A horizon of 0 lets the scan run to the end of the asset; null means no match.
        return new Scanner(viewer.getAssets().open(page)).findWithinHorizon(pattern, 0);
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, which serves getUrl; a method with
        // another return type, such as isForMainFrame, would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebviewActivityTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private void connectivityChanged() {
        // Sends the system connectivity action so the viewer re-checks the network; idle delivers
        // it.
        viewer.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void launchOpensSectionInViewer() {
        Intent intent = tapSection(REB);
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getStringExtra("ADVISIBLE_"));
        assertEquals("GONE", tapSection(VIDEOS).getStringExtra("ADVISIBLE_"));
        start(intent);
        // size minus 2: the section URL must be the second-last load, so exactly one more URL is
        // loaded after it during start-up, and counting from the end skips entries left by earlier
        // tests.
        assertEquals(REB, LoadedUrls.urls.get(LoadedUrls.urls.size() - 2));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith("[PBS/12.1.0/PBSA/12.1.0]"));
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        NavigationView nav = viewer.findViewById(R.id.nav_view);
        assertEquals("Palli Bidyut v12.1.0", ((TextView) nav.getHeaderView(0).findViewById(R.id.navTitle)).getText().toString());
        Toolbar toolbar = viewer.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue(viewer.onCreateOptionsMenu(toolbar.getMenu()));
    }

    @Test
    public void drawerLocalPagesLoadTheirAssets() throws Exception {
        start();
        // ids and pages are parallel arrays: the item at index i must load pages[i].html, for
        // example R.id.act loads law.html.
        int[] ids = {R.id.reb, R.id.pbs, R.id.cs, R.id.act, R.id.about_pbs, R.id.bill, R.id.about, R.id.news, R.id.privacy};
        String[] pages = {"reb-office", "pbs2", "cs", "law", "about-pbs", "bill", "about", "news", "privacy-policy"};
        for (int i = 0; i < ids.length; i++) {
            // Hidden before each item, so the VISIBLE check proves that this item showed the
            // banner again.
            adView.setVisibility(View.GONE);
            drawerItem(ids[i]);
            idle();
            assertEquals("file:///android_asset/" + pages[i] + ".html", shadowOf(webView).getLastLoadedUrl());
            assertNotNull(find(pages[i] + ".html", "<title>"));
            // privacy is the one local page expected to leave the banner hidden.
            assertEquals(ids[i] == R.id.privacy ? View.GONE : View.VISIBLE, adView.getVisibility());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
    }

    @Test
    public void drawerVideosLoadsMediaPageWithoutBanner() {
        start();
        drawerItem(R.id.videos);
        assertEquals(VIDEOS, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    public void drawerHomeReturnsToMainActivity() {
        start();
        drawerItem(R.id.app_home);
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
    }

    @Test
    public void drawerRateMoreAppsAndShare() {
        start();
        drawerItem(R.id.rate);
        assertEquals(MARKET, nextStarted().getDataString());
        drawerItem(R.id.more_apps);
        Intent more = nextStarted();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("market://search?q=pub%3AExamplePublisher&c=apps", more.getDataString());
        // 2 reloads, one each for the rate and more-apps items, so opening each store link also
        // reloads the page.
        assertEquals(2, shadowOf(webView).getReloadInvocations());
        drawerItem(R.id.share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Palli Bidyut", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text joins the app name, the app_desc string and the store link for this package.
        assertEquals("Palli Bidyut " + viewer.getString(R.string.app_desc)
                + ". Get the free app: https://play.google.com/store/apps/details?id=com.th.pallibidyut",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exitDialogEndsAppCancelsOrRates() {
        start();
        drawerItem(R.id.exit);
        // start's idle left the interstitial loaded, and InterstitialAd.show as given here clears
        // isLoaded, so false proves that the exit item showed it.
        assertFalse("the loaded interstitial is shown", interstitial().isLoaded());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View rateUs = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(viewer.getDrawable(R.drawable.rate_us).getConstantState(), rateUs.getBackground().getConstantState());
        rateUs.performClick();
        idle();
        assertEquals(MARKET, nextStarted().getDataString());

        drawerItem(R.id.exit);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Cancel only dismisses: no Intent is queued and the viewer stays open.
        assertNull(nextStarted());
        assertFalse(viewer.isFinishing());

        drawerItem(R.id.exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent yes = nextStarted();
        assertEquals(MainActivity.class.getName(), yes.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, yes.getFlags());
        // MainActivity finishes only when Exit_ is true, so this proves the Yes button's Intent
        // carries Exit_.
        assertTrue(Robolectric.buildActivity(MainActivity.class, yes).setup().get().isFinishing());
        Intent exit = new Intent(viewer, WebviewActivity.class).putExtra("Exit_", true);
        assertTrue(Robolectric.buildActivity(WebviewActivity.class, exit).setup().get().isFinishing());
    }

    @Test
    public void pageFeedbackAndSwipeReload() {
        start();
        ProgressBar bar = viewer.findViewById(R.id.progressBar);
        SwipeRefreshLayout swipe = viewer.findViewById(R.id.swipeContainer);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Hidden first so onPageStarted has to show it; swipe is set refreshing below so
        // onPageFinished has to stop it.
        bar.setVisibility(View.GONE);
        client.onPageStarted(webView, REB, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(60, bar.getProgress());
        swipe.setRefreshing(true);
        client.onPageFinished(webView, REB);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(swipe.isRefreshing());
        assertEquals(webView.getTitle(), ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The refresh listener above is read from SwipeRefreshLayout's private mListener field, as
        // a pull would call it, and it must reload the page.
        assertTrue(shadowOf(webView).getReloadInvocations() > 0);
    }

    @Test
    public void linksInsidePages() throws Exception {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ProgressBar bar = viewer.findViewById(R.id.progressBar);
        // The tel: link is taken from the asset itself, so the test follows the page's real
        // markup.
        String tel = find("reb-office.html", "tel:[^\"]+");
        // true means the viewer handled the link with an Intent and the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(tel)));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(tel, dial.getDataString());
        String mail = find("reb-office.html", "mailto:[^\"]+");
        assertTrue(client.shouldOverrideUrlLoading(webView, request(mail)));
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals(mail, send.getDataString());
        assertEquals("Palli Bidyut Apps: ", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String store = find("about.html", "https://play.google.com[^\"]+");
        assertTrue(client.shouldOverrideUrlLoading(webView, request(store)));
        assertEquals(store, nextStarted().getDataString());
        String geo = "geo:0,0?q=office";
        assertTrue(client.shouldOverrideUrlLoading(webView, request(geo)));
        assertEquals(geo, nextStarted().getDataString());
        // The banner is GONE at this point, so the next in-app load has to show it again.
        assertEquals(View.GONE, adView.getVisibility());
        bar.setProgress(50);
        assertFalse(client.shouldOverrideUrlLoading(webView, request(REB)));
        // An in-app load resets progress to 0 and returns false, so the WebView loads it itself.
        assertEquals(0, bar.getProgress());
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(webView, request(VIDEOS)));
        // The remote VIDEOS page also loads in place but hides the banner.
        assertEquals(View.GONE, adView.getVisibility());
        assertNull(nextStarted());

        String other = "market://details?id=other";
        // From here the deprecated String overload is checked; it must send a store link for
        // another app out the same way as the request overload.
        assertTrue(client.shouldOverrideUrlLoading(webView, other));
        assertEquals(other, nextStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, geo));
        assertEquals(geo, nextStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, store));
        assertEquals(store, nextStarted().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, REB));
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void bannerFollowsConnectivityAndInterstitialReloads() {
        start();
        adView.setVisibility(View.GONE);
        connectivityChanged();
        assertEquals(View.VISIBLE, adView.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) viewer.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network means offline, so the banner must hide.
        shadowOf(cm).setActiveNetworkInfo(null);
        connectivityChanged();
        assertEquals(View.GONE, adView.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        start(tapSection(VIDEOS));
        connectivityChanged();
        // Online, yet a viewer opened on VIDEOS with ADVISIBLE_ set to GONE keeps the banner
        // hidden.
        assertEquals(View.GONE, adView.getVisibility());

        InterstitialAd ad = interstitial();
        ad.show();
        // show clears isLoaded; the idle that follows runs the load the viewer requests in
        // response to the open and close events, so a fresh ad is loaded.
        assertFalse(ad.isLoaded());
        idle();
        assertTrue(ad.isLoaded());
    }

    @Test
    public void backClosesDrawerThenGoesBackThenLeaves() {
        start();
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, Back only closes it; zero goBack calls prove the page history is
        // untouched.
        viewer.onBackPressed();
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(true);
        viewer.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(viewer.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        // With no history, Back shows the interstitial and finishes the viewer.
        viewer.onBackPressed();
        assertFalse("the loaded interstitial is shown", interstitial().isLoaded());
        assertTrue(viewer.isFinishing());
    }
}
