/*
 * Shows web pages in a WebView inside a drawer-and-toolbar screen, with a banner ad and an
 * interstitial ad around it. The first page comes from the launching intent's data URI, and drawer
 * items load bundled asset pages, a remote media page or other apps. onCreate wires everything:
 * the WebView settings, two client classes that drive the progress bar, route links and set the
 * toolbar title, the drawer handler, pull-to-refresh, and a connectivity receiver that shows or
 * hides the banner. The static bannerVisibility flag is shared state: drawer choices write it, and
 * the receiver passes it to thAdview. Exit goes through exit_dialog, which starts MainActivity
 * with an Exit_ extra.
 */
package com.th.pallibidyut;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An activity that displays web view.
 */
public class WebviewActivity extends AppCompatActivity {
    /**
     * The single WebView that every navigation path loads into; the drawer handler, both client
     * classes and onBackPressed act on it.
     */
    private WebView mWebView;
    /**
     * Shown on the exit and back paths only when isLoaded() is true; onAdClosed requests a fresh
     * ad so a later exit can show one again.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * The banner whose visibility is set by the drawer items, the connectivity receiver, link
     * handling and the listener that thAdview installs.
     */
    private AdView mAdView;
    /**
     * Both are built as MainActivity intents in the drawer handler, but only intenthomeActivity is
     * ever started.
     */
    private Intent intentwebviewActivity,intenthomeActivity;
    /**
     * Appears in the user agent tag and in the drawer header title.
     */
    String version = "12.1.0";
    /**
     * Registered in onCreate and unregistered in onDestroy; it stays null when onCreate returns
     * early on the Exit_ extra.
     */
    private BroadcastReceiver receiver;

    /**
     * Driven from 0 to 100 by MyWebViewClient through setValue, shown when a page starts and
     * hidden when it finishes.
     */
    private ProgressBar progressBar;
    /**
     * Holds "VISIBLE" or "GONE". Because it is static, its value is shared by every instance of
     * this activity in the process.
     */
    private static String bannerVisibility = "VISIBLE";
    /**
     * Sent with every WebView request; the version field is inserted twice, so for "12.1.0" the
     * string ends "[PBS/12.1.0/PBSA/12.1.0]".
     */
    String ua="Mozila/5.0 (Linux; Android 4.0.0; iPhone; SM-G318HZ Build/KTU84P) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36[PBS/"+version+"/PBSA/"+version+"]";
    /**
     * Setup order matters: the views are looked up first, a pending exit is honoured before any
     * loading, and then the clients, drawer, refresh, receiver and interstitial are wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeContainer);
        mWebView = findViewById(R.id.webView);
        mAdView = findViewById(R.id.adView);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setMax(100);
         // Resets the shared flag on each create, so a "GONE" left by an earlier instance's Videos
         // choice does not hide this instance's banner.
         bannerVisibility="VISIBLE";

        // When launched with Exit_ true the activity closes before loading anything, so no
        // receiver is registered and onDestroy skips unregistering.
        final Boolean exit = getIntent().getBooleanExtra("Exit_",false);
        if (exit){
            finish();
            return;
        }
        
        final WebSettings s=mWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setUserAgentString(ua);

        s.setBuiltInZoomControls(true);
        // The launching intent's data URI, in string form, is the first page loaded.
        final Uri data = getIntent().getData();
        mWebView.loadUrl(String.valueOf(data));
        mWebView.requestFocus();
        // Don't forget to reload the page
        mWebView.loadUrl("javascript:window.location.reload( true )");

        // HelloWebViewClient handles page start, finish and link routing; MyWebViewClient only
        // reports load progress.
        mWebView.setWebViewClient(new HelloWebViewClient());
        mWebView.setWebChromeClient(new MyWebViewClient());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation button; syncState makes the indicator match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        // Each branch handles one drawer item. Asset pages show the banner and set
                        // the flag to "VISIBLE", so later connectivity events keep it shown.
                        // Videos loads a remote page and sets "GONE". Every item, listed or not,
                        // falls through to close the drawer and return true.
                        final int id = menuItem.getItemId();
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        intenthomeActivity=new Intent(getBaseContext(),MainActivity.class);
                        intentwebviewActivity=new Intent(getBaseContext(),MainActivity.class);
                        if (id==R.id.app_home) {
                            // CLEAR_TOP makes an existing MainActivity in the task come forward
                            // and clears the activities above it, this one included.
                            intenthomeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intenthomeActivity);
                        }else if (id==R.id.reb) {
                             bannerVisibility = "VISIBLE";
                             mAdView.setVisibility(View.VISIBLE);
                            mWebView.loadUrl("file:///android_asset/reb-office.html");
                        }else if (id==R.id.pbs){
                            bannerVisibility = "VISIBLE";
                            mAdView.setVisibility(View.VISIBLE);
                            mWebView.loadUrl("file:///android_asset/pbs2.html");
                        }else if (id==R.id.cs){
                             bannerVisibility = "VISIBLE";
                            mAdView.setVisibility(View.VISIBLE);
                            mWebView.loadUrl("file:///android_asset/cs.html");
                        }else if (id==R.id.act) {
                            bannerVisibility = "VISIBLE";
                            mAdView.setVisibility(View.VISIBLE);
                            mWebView.loadUrl("file:///android_asset/law.html");
                        }else if (id==R.id.about_pbs) {
                            bannerVisibility = "VISIBLE";
                            mAdView.setVisibility(View.VISIBLE);
                            mWebView.loadUrl("file:///android_asset/about-pbs.html");
                        }else if (id== R.id.bill){
                            bannerVisibility = "VISIBLE";
                            mAdView.setVisibility(View.VISIBLE);
                            mWebView.loadUrl("file:///android_asset/bill.html");
                        }else if (id== R.id.about){
                            bannerVisibility = "VISIBLE";
                            mAdView.setVisibility(View.VISIBLE);
                            mWebView.loadUrl("file:///android_asset/about.html");
                        }else if (id== R.id.news){
                            bannerVisibility = "VISIBLE";
                            mAdView.setVisibility(View.VISIBLE);
                            mWebView.loadUrl("file:///android_asset/news.html");
                        } else if (id== R.id.videos){
                            bannerVisibility = "GONE";
                            mAdView.setVisibility(View.GONE);
                            mWebView.loadUrl("http://media-host.example/app/pallibidyut/media.html");
                        }else if (id== R.id.rate){
                                // The market URI opens the store listing; the reload then
                                // refreshes the page left behind in the WebView.
                                intent.setData(Uri.parse("market://details?id=com.th.pallibidyut"));
                                startActivity(intent);
                                mWebView.reload();
                        }else if (id== R.id.more_apps){
                            intent.setData(Uri.parse("market://search?q=pub%3AExamplePublisher&c=apps"));
                            startActivity(intent);
                            mWebView.reload();
                        }else if (id== R.id.share){
                            final String appName=getString(R.string.app_name);
                            final String appDesc=getString(R.string.app_desc);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT,appName);
                            // Builds text such as "<app name> <description>. Get the free app: "
                            // followed by the store link for this package.
                            shareIntent.putExtra(Intent.EXTRA_TEXT,appName+" "+appDesc+". Get the free app: https://play.google.com/store/apps/details?id="+getPackageName());
                            startActivity(Intent.createChooser(shareIntent,"Share with:"));
                        }else if (id== R.id.privacy){
                            // Unlike the other asset pages, this leaves the banner and the flag
                            // unchanged.
                            mWebView.loadUrl("file:///android_asset/privacy-policy.html");
                        }else if (id== R.id.exit){

                            // The interstitial is shown only if it is ready, and the exit dialog
                            // opens either way.
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            } 
                            exit_dialog();
                        }
                       DrawerLayout drawer = findViewById(R.id.drawer_layout);
                       drawer.closeDrawer(GravityCompat.START);
                        return true;
                    }
                });

        View headerView = navigationView.getHeaderView(0);
        TextView navTitle = headerView.findViewById(R.id.navTitle);
        // Produces a header such as "<app name> v12.1.0".
        navTitle.setText(getResources().getText(R.string.app_name)+" v"+version);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is not stopped here; onPageFinished clears it once the
                // reload completes.
                mWebView.reload();
                mWebView.reload();


            }
        });

        final IntentFilter intentFilter = new IntentFilter();
        // Listens for network changes for as long as the activity is between onCreate and
        // onDestroy.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();  
                // A null active network counts as offline, so the banner is hidden and the flag
                // becomes "GONE". On reconnect, thAdview then receives "GONE", loads an ad and
                // keeps it hidden until a drawer item sets "VISIBLE" again.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();  
                if (isConnected) {
                    // An ADVISIBLE_ extra of "GONE" on the launching intent overrides the flag and
                    // keeps the banner hidden whenever online.
                    if("GONE".equals(getIntent().getStringExtra("ADVISIBLE_"))){
                        bannerVisibility = "GONE";
                        mAdView.setVisibility(View.GONE);
                    }else{
                        thAdview(bannerVisibility);
                    }
                }else{
                   bannerVisibility ="GONE";
                   mAdView.setVisibility(View.GONE);
                }
            }
        };
        registerReceiver(receiver,intentFilter);

        //Interstitial Ad
        mInterstitialAd = new InterstitialAd(this);
        // The ad unit id comes from a string resource, and the first ad is requested immediately.
        mInterstitialAd.setAdUnitId(getString(R.string.adunit2));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {

            }
            @Override
            public void onAdFailedToLoad(int i) {
            }
            @Override
            public void onAdOpened() {

            }
            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                // Each closed interstitial triggers a new request; the other callbacks do nothing.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdClicked() {

            }});
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No items are handled here, so every selection goes to the default handling.
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onDestroy() {
        // Nulling the field means a repeated call never unregisters the same receiver twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * Requests a new banner ad and decides visibility only when it loads. An ADVISIBLE_ extra of
     * "GONE" hides it, a visible value of exactly "VISIBLE" shows it, and anything else hides it.
     * Each call installs a new listener, so the most recent call's value wins.
     */
    public void thAdview(final String visible){
        mAdView=findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                if("GONE".equals(getIntent().getStringExtra("ADVISIBLE_"))){
                    mAdView.setVisibility(View.GONE);
                }else if(visible.equals("VISIBLE")) {
                    mAdView.setVisibility(View.VISIBLE);
                }else{
                    mAdView.setVisibility(View.GONE);

                }
            }});
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    public void setValue(int progress) {
        // Takes the 0–100 progress that the WebChromeClient reports.
        this.progressBar.setProgress(progress);
    }

    public void exit_dialog(){
        // The dialog cannot be cancelled, so only a button dismisses it. Yes starts MainActivity
        // with CLEAR_TOP and Exit_ true rather than finishing this activity directly. Rate Us
        // opens the store page for this package.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent=new Intent(getBaseContext(),MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Exit_", true);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton("Rate Us", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final Intent rateIntent=new Intent(Intent.ACTION_VIEW);
                        rateIntent.setData(Uri.parse("market://details?id="+getPackageName()));
                        startActivity(rateIntent);
                    }
                });
        // The interstitial, if ready, is shown before the dialog is created and shown.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        final AlertDialog alert = alertDialog.create();
        alert.show();

        // getButton returns the neutral button only after show(), which is why its background is
        // set after alert.show().
        final Button neutralButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Change the neutral button's background
        neutralButton.setBackgroundResource(R.drawable.rate_us);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then steps back through WebView history, and only with
        // no history left shows a ready interstitial and finishes.
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if(mWebView.canGoBack()){
                mWebView.goBack();
            }else {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                finish();
            }
        }
    }

    /**
     * Only forwards load progress to the progress bar through setValue.
     */
    private class MyWebViewClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            WebviewActivity.this.setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }

    }
    /**
     * Routes links. The WebResourceRequest overload serves newer WebView versions and the String
     * overload serves older ones, and the two treat schemes slightly differently.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Made visible here and hidden again in onPageFinished.
            progressBar.setVisibility(View.VISIBLE);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // The banner is shown only when the target is a file: URL, such as a bundled asset
            // page.
            if (url.startsWith("file:")) {
                mAdView.setVisibility(View.VISIBLE);
            }else{
                mAdView.setVisibility(View.GONE);
            }
            String isLocal;
                try {
                    final String hostname = new URL(url).getHost();
                    if (hostname.contains("play.google.com")) {
                        isLocal = "gplay";
                    } else {
                        isLocal = "local";
                    }
                } catch (MalformedURLException e1) {
                    isLocal = "external";
                }

            // tel: opens the dialer with the number filled in, and mailto: opens a mail app with a
            // preset subject; both return true so the WebView does not load them.
            if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                return true;
            } else if(url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Palli Bidyut Apps: ");
                startActivity(intent);
                view.reload();
                return true;
            } else if(isLocal.equals("local")) {
                progressBar.setProgress(0);
                // The default result lets the WebView load the URL itself.
                return super.shouldOverrideUrlLoading(view, request);
            } else {
                // Store and unparsable links are handed to other apps through ACTION_VIEW, and
                // returning true stops the WebView from loading them.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                progressBar.setProgress(0);
                return true;
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checking if external or local link
            Boolean isLocal=true;
           
            try {
                final String hostname = new URL(url).getHost();
                if (hostname.contains("play.google.com")) {
                    isLocal=false;
                }
            } catch (MalformedURLException e1) {
                isLocal=false;
            }
                if (url.startsWith("file:")) {
                    mAdView.setVisibility(View.VISIBLE);
                }else{
                    mAdView.setVisibility(View.GONE);
                }
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                }else if (url.startsWith("market:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                }
                else {
                    if (isLocal){
                    progressBar.setProgress(0);
                    return super.shouldOverrideUrlLoading(view, url);
                }else{
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    progressBar.setProgress(0);
                    return true;
                }
            }
            // Reached only from the tel: and market: branches, so those links are never loaded in
            // the WebView.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the pull-to-refresh spinner, sets the toolbar title to the loaded page's
            // title, and hides the progress bar.
            final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeContainer);
            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(mWebView.getTitle());
            progressBar.setVisibility(View.GONE);
        }
    }
}
