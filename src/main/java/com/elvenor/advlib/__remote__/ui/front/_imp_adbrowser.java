package com.elvenor.advlib.__remote__.ui.front;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.framework.Ch4ome;
import com.elvenor.advlib.__remote__.framework.DownloadMan;

/**
 * The ad browser screen: started with an ACTION_VIEW intent whose data is the URL.
 */
public class _imp_adbrowser extends Activity {

    private Ch4ome browser = null;
    private SparseArray<DownloadMan> pending_downloads = new SparseArray<>();
    private int last_reqid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        browser = new Ch4ome(this);
        browser.PassSelf(this);
        browser.setOrientation(LinearLayout.VERTICAL);
        setContentView(browser);
        // The intent's data string is the URL to open.
        browser.loadUrl(getIntent().getDataString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed here. The screen closes only when the browser reports it did
            // not handle the key.
            if (!browser.keyDownEventCallBack()) finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** @return the request id under which a download that is not started now is kept **/
    public int InvokeDownloadManager(boolean really, String filename, String url) {
        DownloadMan dm = new DownloadMan(filename, url);
        dm.setCustomUserAgent(browser.user_agent);
        if (really) {
            dm.startDownload();
            return 0;
        }
        // Ids start at 1, so the 0 returned for an immediate start never names a pending download.
        pending_downloads.put(++last_reqid, dm);
        return last_reqid;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DownloadMan dm = pending_downloads.get(requestCode);
        // Removed before the null check, so each id is answered at most once. Unknown request
        // codes are ignored.
        pending_downloads.remove(requestCode);
        if (dm == null) return;
        // An empty result, as from a cancelled request, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            dm.startDownload();
        } else {
            Log.i("_imp_adbrowser", "Permission refused, download dropped: " + dm);
        }
    }
}
