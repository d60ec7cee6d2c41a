/*
 * Shows progressView while a WebView page loads and hides it when loading finishes. Returning
 * false from shouldOverrideUrlLoading keeps every navigation inside this WebView. The activity
 * argument is not kept.
 */
package app.handlers;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysatia.refoundation.NativePOSActivity;

public class LoadingWebViewClient extends WebViewClient {

    public final View progressView;

    public LoadingWebViewClient(NativePOSActivity activity, View progressView){
        this.progressView = progressView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progressView.setVisibility(View.VISIBLE);
    }
}
