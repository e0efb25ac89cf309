/*
 * Home screen: a tapped section view's tag supplies a URL, which openSection passes to
 * WebviewActivity as the Intent's data. An Intent whose Exit_ extra is true finishes this activity
 * before any layout is set.
 */
package com.th.pallibidyut;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The home screen: each section opens its page in WebviewActivity.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("Exit_", false)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
    }

    public void openSection(View view) {
        final String url = (String) view.getTag();
        final Intent intent = new Intent(getBaseContext(), WebviewActivity.class);
        intent.setData(Uri.parse(url));
        // Only file: pages leave ADVISIBLE_ unset; every other URL gets it set to GONE.
        if (!url.startsWith("file:")) {
            intent.putExtra("ADVISIBLE_", "GONE");
        }
        startActivity(intent);
    }
}
