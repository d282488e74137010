package com.quaderen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderen.util.LogUtil;
import com.quaderen.util.WifiAppUtils;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

import roboguice.fragment.RoboFragment;

/**
 * Shows a URL in a WebView. A JavaScript bridge named "Methods" acts only while the current page
 * lies under apiClient's base URL.
 */
public class FmtHtml extends RoboFragment {
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;
    private static final String TAG = LogUtil.getTag(FmtHtml.class);

    /**
     * The title defaults to an empty string.
     */
    public static FmtHtml newInstance(String url) {
        return FmtHtml.newInstance(url, "");
    }

    public static FmtHtml newInstance(String url, String title) {
        FmtHtml fragment = new FmtHtml();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.html_frame, container, false);

        headerBar = view.findViewById(R.id.viewHeaderBar);
        View backBtn = headerBar.findViewById(R.id.backBtn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.pbweb);

        // A WebView kept from an earlier view of this same instance is destroyed before the new
        // one is taken from the layout.
        if (webView != null) {
            webView.destroy();
        }

        webView = (WebView) view.findViewById(R.id.web);
        pageLoaded = false;
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = webView.getSettings();
        // Registered under the name "Methods". Each bridge method checks isAppPage itself.
        webView.addJavascriptInterface(new JsBridge(), "Methods");
        webSettings.setJavaScriptEnabled(true);

        // The openFileChooser overloads all forward to the two-argument one. That one keeps
        // uploadMsg in uploadMessage and opens an image chooser with FILE_CHOOSER_REQUEST_CODE.
        webView.setWebChromeClient(new WebChromeClient() {


            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                LogUtil.info(TAG, "file open");
                uploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_REQUEST_CODE);

            }


            // For Android < 3.0
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                LogUtil.info(TAG, "For Android < 3.0 file open");
                openFileChooser(uploadMsg, "");
            }

            // For Android  > 4.1.1
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                LogUtil.info(TAG, "For Android  > 4.1.1 file open");
                openFileChooser(uploadMsg, acceptType);
            }


        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before loadPage, because isOnline reads activity.
        this.activity = getActivity();
        // headerBar comes from onCreateView, so this requires the view to exist.
        TextView txtTitle = ((TextView) headerBar.findViewById(R.id.txtTitle));
        txtTitle.setText(getArguments().getString("title"));
        loadPage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the chooser's file, or null when none was picked, completes the page's upload
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && uploadMessage != null) {
            uploadMessage.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
            uploadMessage = null;
        }
    }

    @Override
    public void onDestroyView() {
        pageLoaded = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.destroyDrawingCache();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Appends tt=<current millis>, joined with & if the URL already has a "?" and with "?"
     * otherwise. For example, "a?x=1" becomes "a?x=1&tt=<millis>".
     */
    private void loadPage() {
        String url = getArguments().getString("url");
        if (url.indexOf("?") != -1) {
            url += "&tt=" + System.currentTimeMillis();
        } else {
            url += "?tt=" + System.currentTimeMillis();
        }
        if (isOnline()) {
            // A URL not starting with "http" is treated as relative and prefixed with
            // apiClient.getBaseUrl().
            if (url.startsWith("http")) {
                webView.loadUrl(url);
            } else {
                url = apiClient.getBaseUrl() + url;
                webView.loadUrl(url);
            }
        } else {
            // Offline shows the local error page with code 0 instead of loading anything.
            LogUtil.info(TAG, "setPage:isOnline");
            String summary = "<html><body><table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>数据加载失败,请检查网络(0)</p></td></tr></table></body></html>";
            webView.stopLoading();
            webView.loadData(summary, "text/html; charset=utf-8", null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private WebView webView;
    private View headerBar;
    private ProgressBar progressBar;

    private boolean clearHistoryPending;
    private boolean pageLoaded;
    @Inject
    WifiAppUtils dialogHelper;

    @Inject
    PortalClient apiClient;

    /**
     * Reads activity, so it works only after onActivityCreated has set it.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        LogUtil.warn(TAG, "Error: No connection to Internet");
        return false;
    }

    private Activity activity;
    private ValueCallback<Uri> uploadMessage;
    private volatile String currentPageUrl;

    /**
     * False until onPageStarted records a URL. An empty base URL also gives false; otherwise
     * startsWith("") would match every page.
     */
    private boolean isAppPage() {
        String pageUrl = currentPageUrl;
        String baseUrl = apiClient.getBaseUrl();
        return pageUrl != null && !TextUtils.isEmpty(baseUrl) && pageUrl.startsWith(baseUrl);
    }

    private class HtmlWebViewClient extends WebViewClient {
        /**
         * Offline returns false and leaves the load to the WebView. Online, base-URL links without
         * ".apk" load in this WebView. Every other link, including .apk ones, goes to an
         * ACTION_VIEW intent. Both online branches return true.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = true;
            if (!isOnline()) {
                LogUtil.warn(TAG, "shouldOverrideUrlLoading:false");
                handled = false;
            } else if (url.startsWith(apiClient.getBaseUrl()) && !url.contains(".apk")) {
                view.loadUrl(url);
            } else {
                LogUtil.warn(TAG, ".apk download");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.warn(TAG, "no app opens " + url);
                }
            }
            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // From this point, bridge calls are checked against the page now loading.
            currentPageUrl = url;
            pageLoaded = false;
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
            // The WebView stays hidden behind the progress bar until onPageFinished.
            webView.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtil.info(TAG, String.format("errorCode:%s description:%s", errorCode, description));
            // Shows errorCode in parentheses. loadPage uses 0 for the offline case.
            String summary = "<html><body><table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>数据加载失败,请检查网络(" + errorCode + ")</p></td></tr></table></body></html>";
            view.stopLoading();
            view.loadData(summary, "text/html; charset=utf-8", null);
        }

        public void onPageFinished(WebView view, String url) {
            try {
                // Delays the reveal by 500 ms. An interrupt is only printed, and the reveal goes
                // ahead.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            progressBar.setVisibility(View.GONE);
            webView.bringToFront();
            webView.setVisibility(View.VISIBLE);
            pageLoaded = true;
            if (clearHistoryPending) {
                clearHistoryPending = false;
                webView.clearHistory();
            }
        }
    }

    /**
     * Methods callable from page JavaScript. Each one except toString returns at once unless
     * isAppPage holds.
     */
    public class JsBridge {

        @JavascriptInterface
        @SuppressLint("NewApi")
        public void setClipboard(String label, String text, String toast) {
            LogUtil.info(TAG, "setClipboard");
            if (!isAppPage()) {
                return;
            }
            // HONEYCOMB and later use ClipData with the label. Older releases use the text
            // clipboard, which keeps only the text.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(label, text);
                cmb.setPrimaryClip(clip);
            } else {
                android.text.ClipboardManager cmb = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(text);
            }

            // Empty toast text shows nothing.
            if (!TextUtils.isEmpty(toast)) {
                Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        @JavascriptInterface
        public String toString() {
            // Also exposed to JavaScript, and returns the bridge's registered name.
            return "Methods";
        }

        @JavascriptInterface
        public void updateCb() {
            if (!isAppPage()) {
                return;
            }
            // Starts SrvMonitor, the same service a successful exchange starts in
            // ExchangeFragment.
            Intent intent = new Intent(FmtHtml.this.getActivity(), SrvMonitor.class);
            FmtHtml.this.getActivity().startService(intent);
        }

        @JavascriptInterface
        public void notice(String title, String msg) {
            if (!isAppPage()) {
                return;
            }
            dialogHelper.showDialog(activity, title, msg, false);
        }
    }
}
