/*
 * Shows one web page inside the app with a toolbar title, a loading indicator and back/forward
 * menu items. onCreate binds the views, initParams picks the start URL and title from the
 * launching intent, and initViews sets up the toolbar and WebView and loads that URL. The
 * WebViewClient keeps each navigation inside the same WebView. On each page start, finish or error
 * it toggles the progress bar and invalidates the options menu, so onCreateOptionsMenu rebuilds
 * the back/forward items from the current history. Back presses step through the page history
 * before closing the activity.
 */
package com.beldeza.smartshine.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beldeza.smartshine.R;

public class BrowserActivity extends AppCompatActivity {

    private static final String TAG = "BrowserActivity";
    @BindView(R.id.toolbar_tv_title)
    TextView title;
    String title_text;
    @BindView(R.id.browser_toolbar)
    Toolbar toolbar;
    @BindView(R.id.browser_view)
    WebView webView;
    @BindView(R.id.browser_progress)
    ProgressBar progressBar;
    String URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // Binding must come before initViews, which uses the bound toolbar, title and webView
        // fields.
        ButterKnife.bind(this);
        initParams();
        initViews();
    }

    /**
     * Maps the url_type extra to a start URL and title. The Promotional case is the only one that
     * reads both from the intent's url and title extras, and a value matching no case leaves URL
     * and title_text unset.
     */
    void initParams() {
        String urlType = getIntent().getStringExtra("url_type");
        switch (urlType) {
            case "Register":
                URL = "https://www.smartbulb.example/register/";
                title_text = "Register Product";
                break;
            case "Shop":
                URL = "https://www.smartbulb.example/shop/";
                title_text = "Shop Now";
                break;
            case "Ticket":
                URL = "https://support.smartbulb.example/support/home";
                title_text = "Support | FAQ";
                break;
            case "Promotional":
                URL = getIntent().getStringExtra("url");
                title_text = getIntent().getStringExtra("title");
        }
    }

    void initViews() {
        // The toolbar must be installed as the action bar before getSupportActionBar can return it
        // for the setup below.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);

        // The built-in action bar title is turned off above, so the title is shown in this
        // separate TextView.
        title.setText(title_text);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Cache and history are cleared before the first load, so the back/forward state starts
        // from this page.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                // Invalidating the menu makes onCreateOptionsMenu run again, which refreshes
                // back/forward visibility.
                BrowserActivity.this.invalidateOptionsMenu();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Loading the link here and returning true keeps every navigation in this WebView
                // instead of handing it to another app.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                progressBar.setVisibility(View.GONE);
                BrowserActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // Errors are only logged. The progress bar is hidden so the indicator does not
                // stay up after a failed load.
                Log.i(TAG, "" + error.toString());
                progressBar.setVisibility(View.GONE);
                BrowserActivity.this.invalidateOptionsMenu();
            }
        });

        webView.loadUrl(URL);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Neither branch consumes the event, so every item, these two included, still reaches the
        // superclass handler.
        switch (item.getItemId()) {
            case R.id.browser_backward:
                if (webView != null && webView.canGoBack())
                    webView.goBack();
                break;

            case R.id.browser_forward:
                if (webView != null && webView.canGoForward())
                    webView.goForward();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.browser_menu, menu);
        MenuItem itemB = menu.findItem(R.id.browser_backward);
        MenuItem itemF = menu.findItem(R.id.browser_forward);
        // Each item is shown only when the WebView has history in that direction. When webView is
        // null, both items keep their inflated visibility.
        if (webView != null) {
            itemB.setVisible(webView.canGoBack());
            itemF.setVisible(webView.canGoForward());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {

        if (webView.canGoBack())
            webView.goBack();
        else
            finish();
    }


}
