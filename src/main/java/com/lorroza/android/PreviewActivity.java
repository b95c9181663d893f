/*
 * Opens a post or journal URL in two ways. callMe hands the link to an external viewer through an
 * ACTION_VIEW intent, or shows a toast when there is no link. The activity itself shows a URL from
 * its intent extras in an embedded WebView. In both, a relative link is expanded with
 * Constants.Endpoint.getURL using the website identifier, and missing-journal flags replace the
 * page with an error message.
 */
package com.lorroza.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroza.android.v6.Constants;

public class PreviewActivity extends AbstractActiveAccountSquareSpaceActivity {

    /**
     * Intent extra keys that init reads for the two flags and the URL to show.
     */
    private static final String KEY_NO_BLOG = "KEY_NO_BLOG";
    private static final String KEY_NO_BLOG_URL = "KEY_NO_BLOG_URL";
    private static final String KEY_URL = "KEY_URL";

    /**
     * Does not start this activity: the ACTION_VIEW intent goes to whatever app handles the URL.
     * With no link, the toast follows flag priority: no_blog first, then no_blog_url, else a
     * generic message.
     */
    public static void callMe(Activity source, String perma_link, boolean no_blog, boolean no_blog_url, String website_identifier) {
        Intent i;
        i = new Intent(Intent.ACTION_VIEW);

        if (perma_link == null) {
            if (no_blog)
                Toast.makeText(source, "No journals", Toast.LENGTH_LONG).show();
            else if (no_blog_url)
                Toast.makeText(source, "No journal url", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(source, "No url associated with this call.", Toast.LENGTH_LONG).show();
        }
        else {
            // Links starting with "http" are used as given; relative ones are expanded only when a
            // website identifier is supplied, and are otherwise parsed unchanged.
            if (!perma_link.startsWith("http") && website_identifier != null) {
                perma_link = Constants.Endpoint.getURL(source, perma_link, website_identifier);
            }
            i.setData(Uri.parse(perma_link));
            source.startActivity(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Without network only the no-internet error shows and no extras are read. Otherwise no_blog
     * takes priority over no_blog_url, and only when neither is set is the WebView shown; a null
     * URL leaves it empty.
     */
    public void init() {
        setContentView(R.layout.preview);
        SquareSpaceActivityHelper.setupActionBar(this, getDatabaseHelper(), getActiveUser(), R.drawable.action_bar_logo_preview, null, "Preview");

        if (!hasNetworkAccess()) {
            findViewById(R.id.errorContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
        }
        else {
            Intent intent = getIntent();
            boolean no_blog = intent.getBooleanExtra(KEY_NO_BLOG, false);
            boolean no_blog_url = intent.getBooleanExtra(KEY_NO_BLOG_URL, false);

            String url = intent.getStringExtra(KEY_URL);

            // Relative URLs are expanded only for V6 users.
            if (url != null && getActiveUser().isV6() && !url.startsWith("http")) {
                url = Constants.Endpoint.getURL(this, url, getActiveUser().getWebsiteIdentifier());
            }

            if (no_blog) {
                findViewById(R.id.errorContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.noJournals).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.noJournalsMessage)).setText("No journals");
            }
            else if (no_blog_url == true) {
                findViewById(R.id.errorContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.noJournals).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.noJournalsMessage)).setText("No journal url");
            }
            else {
                findViewById(R.id.dataContainer).setVisibility(View.VISIBLE);
                WebView previewHtml = (WebView) findViewById(R.id.previewHtml);
                previewHtml.requestFocus();
                previewHtml.getSettings().setBuiltInZoomControls(true);

                previewHtml.setWebViewClient(new WebViewClient() {
                    // Returning true stops the WebView from following links tapped inside the
                    // preview, so it stays on the first page.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // WebView is the view that called this method
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Keeps zooming out until zoomOut reports no further change, leaving the
                        // page fully zoomed out.
                        while (view.zoomOut())
                            ;
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // Pages with certificate errors are not loaded.
                        handler.cancel();
                    }
                });

                if (url != null)
                    previewHtml.loadUrl(url);
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void notifyEvent(Intent notifyIntent, String action) {

    }

    @Override
    protected Integer getActiveTab() {
        return null;
    }

}
