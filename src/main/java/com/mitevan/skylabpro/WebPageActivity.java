/*
 * Shows one web page full screen with JavaScript and DOM storage on. Subclasses reach the view
 * through the package-visible webView field.
 */
package com.mitevan.skylabpro;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A full-screen WebView on the page given as the extra "url" (links open in it too).
 */
public class WebPageActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView's resources; it must not be used after this.
        webView.destroy();
        super.onDestroy();
    }
}
