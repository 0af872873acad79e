/*
 * Shows a full-screen WebView with JavaScript enabled and loads the URL passed in the launching
 * intent's session_url extra.
 */
package com.ObleLix.tutor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class dashboard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView session = new WebView(this);
        session.getSettings().setJavaScriptEnabled(true);
        setContentView(session);
        // Throws NullPointerException when the intent carries no extras.
        session.loadUrl(getIntent().getExtras().getString("session_url"));
    }
}
