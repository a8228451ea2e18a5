/*
 * Shows one page, whose URL comes in the launching intent, in a WebView with JavaScript on and an
 * EvoJsObject bound under EvoJsObject.getName(), and gives the options menu reload and close.
 * Callers go through startWebview, which stores the URL under EXTRA_URL for onCreate to read back.
 */
package com.velbetra.ysvpn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.velbetra.ysvpn.EvoApp;
import com.velbetra.ysvpn.EvoJsObject;
import com.velbetra.ysvpn.R;

/**
 * Shows a web page: sign up, feedback, help and about.
 */
public class Webview extends Activity
{
    /**
     * startWebview writes the URL under this key and onCreate reads it back under the same key.
     */
    private static final String EXTRA_URL = "url";

    private WebView mWebView;

    public static void startWebview(Context ctx, String url)
    {
        Intent intent = new Intent();
        intent.setClass(ctx, Webview.class);
        intent.putExtra(EXTRA_URL, url);
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The interface is added before loadUrl, since WebView only exposes it to pages loaded
        // after the call.
        mWebView.addJavascriptInterface(new EvoJsObject((EvoApp) getApplication()),
                EvoJsObject.getName());
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.menu_reload:
            mWebView.reload();
            break;
        case R.id.menu_close:
            finish();
            break;
        }

        // Returns false even when an item was handled, so normal menu processing may go on; the
        // reload or finish has already been started.
        return false;
    }
}
