package com.unity3d.splash.services.core.webview;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Unity's WebView: Android's own, logging each URL it loads under the tag "Unity".
 */
public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
    }

    @Override
    public void loadUrl(String url) {
        Log.i("Unity", "loadUrl " + url);
        super.loadUrl(url);
    }
}
