package com.elvenor.advlib.__remote__.framework;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elvenor.advlib.__remote__.ui.front._imp_adbrowser;

public class Ch4ome extends LinearLayout {

    private Context grand = null;
    private _imp_adbrowser layout_object = null;
    private WebView contain_wv = null;
    public  String user_agent = "Dalvik/2.1.0 (Unknown, Unknown, Unknown)";
    private ProgressBar pbar;

    private static final String aiclk_trace_js = "javascript:function appendScript(src) {" +
            "var script = document.createElement(\"script\");" +
            "script.type = \"text/javascript\";" +
            "script.src = src;" +
            "(document.head || document.getElementsByTagName(\"head\")[0]).appendChild(script);" +
            "}" +
            "appendScript(\"//cdn.tracehost.example/trace/trace.js?auto=1\");";

    private static final String blankpage = "<title> </title>";

    public Ch4ome(Context context) {
        super(context);
        grand = context;
        onCh4omeInit();
    }

    public Ch4ome(Context context, AttributeSet attrs) {
        super(context, attrs);
        grand = context;
        onCh4omeInit();
    }

    public Ch4ome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        grand = context;
        onCh4omeInit();
    }

    public void PassSelf(_imp_adbrowser _layout_object) {
        layout_object = _layout_object;
    }

    private void setGrantContentTitle(String title) {
        if (title!=null) {
            try {
                ((Activity)grand).setTitle(title);
            } catch (ClassCastException cce) {
                Log.e("Ch4ome", "you should pass Activity's instance to Ch4ome's constructor instead of Context");
                cce.printStackTrace();
            }
        }
    }

    public int InvokeDownloadManager(boolean really, String filename, String url) {
        if(layout_object==null) {
            Log.e("Ch4ome", "You need to pass layout object");
            return 0;
        } else {
            return layout_object.InvokeDownloadManager(really, filename, url);
        }
    }

    public void loadUrl(String url) {
        if(contain_wv!=null) {
            if(!url.substring(0, 4).equals("http")) {
                Log.i("loadUrl", "\"" + url + "\" is not a HTTP-based protocol request, use default system configuration.");
                Uri uri = Uri.parse(url);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                grand.startActivity(intent);
                ((Activity) grand).finish();
            } else {
                contain_wv.loadUrl(url);
                contain_wv.getSettings().setJavaScriptEnabled(true);
                contain_wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                contain_wv.getSettings().setAllowFileAccess(true);
                contain_wv.getSettings().setPluginState(WebSettings.PluginState.ON);
                contain_wv.getSettings().setSupportZoom(true);
                contain_wv.getSettings().setUseWideViewPort(true);
                contain_wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    Log.i("Ch4ome", "Disable mixed content mode (above lolipop)");
                    contain_wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                }
            }
        } else {
            Log.e("Ch4ome", "Warning: ch4ome not correctly initialized");
        }
    }

    private void onCh4omeInit() {

        pbar = new ProgressBar(getContext(),
                null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8);
        pbar.setLayoutParams(lp);

        contain_wv = new WebView(getContext());
        contain_wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.i("Ch4ome", "title will sets to "+title);
                if(!title.startsWith("data:text/html")) {
                    setGrantContentTitle(contain_wv.getTitle());
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(newProgress==100) {
                    pbar.setVisibility(View.GONE);
                } else {
                    if (pbar.getVisibility()==View.GONE)
                        pbar.setVisibility(View.VISIBLE);
                    pbar.setProgress(newProgress);
                }
                super.onProgressChanged(view,newProgress);
            }
        });
        contain_wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if(!url.substring(0,4).equals("data")) {
                    Log.i("Ch4ome", "load finished");
                    contain_wv.loadUrl(aiclk_trace_js);
                }
                super.onPageFinished(view, url);
            }
        });
        contain_wv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Log.i("Ch4ome", "Download file request, url=\""+url+"\", userAgent=\""+userAgent+"\", contentDisposition=\""+contentDisposition+"\", mimetype=\""+mimetype+"\"");
                Log.i("Ch4ome", "Checking permissions of external storage write");
                String  filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                if(PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                    int reqid = InvokeDownloadManager(false, filename, url);
                    ActivityCompat.requestPermissions((Activity)grand, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqid);
                } else {
                    InvokeDownloadManager(true, filename, url);
                }
                if(!contain_wv.canGoBack()) ((Activity)grand).onBackPressed(); // If downloading, return to previous window
            }
        });
        user_agent = contain_wv.getSettings().getUserAgentString();
        addView(pbar);
        addView(contain_wv);
    }

    /** @return true -> went back in history, false -> no history, loading stopped **/
    public boolean keyDownEventCallBack() {
        if (contain_wv.canGoBack()) {
            contain_wv.goBack();
            return true;
        } else {
            force_stop();
            return false;
        }
    }

    public void force_stop() {
        Log.i("Ch4ome", "Stop performs anything and await further operation");
        contain_wv.stopLoading();
        contain_wv.loadData(Ch4ome.blankpage, "text/html; charset=UTF-8", null);
        contain_wv.removeAllViews();
    }
}
