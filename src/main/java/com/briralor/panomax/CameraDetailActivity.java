package com.briralor.panomax;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.briralor.panomax.Model.CameraInstance;

/**
 * Shows the camera that MainActivity hands over in the extra "EXTRA_CAMERA": its name as the title
 * and its viewer page in a WebView.
 */
public class CameraDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must put a CameraInstance under "EXTRA_CAMERA"; without one the extra is null
        // and getName below throws.
        CameraInstance cameraInstance = (CameraInstance) getIntent().getSerializableExtra("EXTRA_CAMERA");
        setTitle(cameraInstance.getName());

        WebView webView = new WebView(this);
        // The viewer page is a script; links stay in this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The WebView is the whole content view, so it is the first child of android.R.id.content,
        // where the tests look for it.
        setContentView(webView);
        webView.loadUrl(cameraInstance.getFrontentryUrl());
    }
}
