package com.elvenor.advlib.__remote__.framework;

import android.os.Environment;
import android.util.Log;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMan extends Thread {

    public static final int DOWNMAN_PENDING = 0xfaad;
    public static final int DOWNMAN_RUNNING = 0xfade;
    public static final int DOWNMAN_FINISH  = 0xdaad;
    public static final int DOWNMAN_INTERRUPT = 0xbaad;

    private String mFilename;
    private String mUrl;
    private byte[] buf;

    private DownloadProgressListener mListener = null;
    public interface DownloadProgressListener {
        void onProgressChanged(String[] dl_detail, long downloaded_bytes, long total_bytes);
        void onDownloadFinished(String[] downloaded_info);
        void onDownloadInterruptted(String[] downloaded_info);
    }
    private String user_agent = null;
    private String customDownloadPath = null;
    private volatile long downloaded_bytes = 0L;
    private volatile long total_bytes = 0L;
    private File target_file = null;
    private String filemd5 = null;

    private volatile int downloadMan_status = DOWNMAN_PENDING;

    public DownloadMan(String filename, String url) {
        mFilename = filename;
        mUrl = url;
        customDownloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
        target_file = new File(customDownloadPath+"/"+mFilename);
        String newname = null;
        int count = 0;
        while(target_file.isFile()) {
            ++count;
            newname = ICliUtils.alternative_filename(mFilename, count);
            target_file = new File(customDownloadPath+"/"+newname);
        }
        if(newname==null) newname=mFilename;
        mFilename = newname;
    }

    public DownloadMan(String filename, String url, String target_md5) {
        mFilename = filename;
        mUrl = url;
        customDownloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
        target_file = new File(customDownloadPath+"/"+mFilename);
        String newname = null;
        int count = 0;
        // Stop at a free name, or at an existing file that already matches the target
        while(downloadMan_status != DOWNMAN_FINISH && target_file.isFile()) {
            if(verifyTargetFile(target_file, target_md5)) {
                downloadMan_status = DOWNMAN_FINISH;
                Log.i("DownloadMan", "Local file matches target, give up download job");
            } else {
                Log.i("DownloadMan", "Local file not match (probably some other existence), try another existence name");
                ++count;
                newname = ICliUtils.alternative_filename(mFilename, count);
                target_file = new File(customDownloadPath+"/"+newname);
            }
        }
        if(newname==null) newname=mFilename;
        mFilename = newname;
    }

    public boolean verifyTargetFile(File file, String target_md5) {
        boolean verify_result = false;
        try {
            InputStream istream = new FileInputStream(file);
            String filemd5 = ICliUtils.streamMD5(istream, 0, -1).substring(0,32);
            if(target_md5.substring(0,32).equals(filemd5)) {
                istream.close();
                verify_result = true;
            } else {
                istream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return verify_result;
    }

    public int getDownloadManStatus() {
        return downloadMan_status;
    }

    public String getCurrentDownloadPath() {
        return target_file.getAbsolutePath();
    }

    public void setCustomDownloadPath(String path) {
        customDownloadPath = path;
        target_file = new File(customDownloadPath+"/"+mFilename);
    }
    public void setCustomUserAgent(String ua) {
        user_agent = ua;
    }
    public void setDownloadProgressListener(DownloadProgressListener listener) {
        mListener = listener;
    }
    public void abort() {
        downloadMan_status = DOWNMAN_INTERRUPT;
        Log.i("DownloadMan", "requesting interrupt");
    }

    public void startDownload() {
        setName("downloader");
        start();
    }

    @Override
    public void run() {
        if(downloadMan_status != DOWNMAN_PENDING) {
            Log.e("DownloadMan", "job expired, give up.");
        } else {
            downloadMan_status = DOWNMAN_RUNNING;
            InputStream nistream = null;
            OutputStream fostream = null;
            try {
                URL url = new URL(mUrl);
                URLConnection conn = url.openConnection();
                if(user_agent!=null) conn.setRequestProperty("User-Agent", user_agent);
                buf = new byte[4096];
                nistream = conn.getInputStream();
                total_bytes = conn.getContentLength();
                fostream = new FileOutputStream(target_file);
                /* async indicator */
                Thread throttle = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String[] detail = new String[] {mFilename, target_file.getAbsolutePath(), mUrl};
                        while(true) {
                            if(mListener!=null) mListener.onProgressChanged(detail, downloaded_bytes, total_bytes);
                            if(downloadMan_status == DOWNMAN_FINISH) {
                                if(mListener!=null) mListener.onDownloadFinished(detail);
                                break;
                            } else if(downloadMan_status == DOWNMAN_INTERRUPT) {
                                if(mListener!=null) mListener.onDownloadInterruptted(detail);
                                Log.i("DownloadMan", "Interrupt accept.");
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                downloadMan_status = DOWNMAN_INTERRUPT;
                                e.printStackTrace();
                            }
                        }
                    }
                });
                throttle.start();
                /* Download progress */
                int read;
                while(((read = nistream.read(buf)) > -1) && (downloadMan_status != DOWNMAN_INTERRUPT)) {
                    fostream.write(buf, 0, read);
                    downloaded_bytes+=read;
                }
                /* destroy */
                nistream.close();
                fostream.flush();
                fostream.close();
                if(downloadMan_status != DOWNMAN_INTERRUPT) {
                    downloadMan_status = DOWNMAN_FINISH;
                }
            } catch (IOException e) {
                downloadMan_status = DOWNMAN_INTERRUPT;
                Log.e("DownloadMan", "ERROR: Failed to download file \""+mFilename+"\" with URL=\""+mUrl+"\"");
                e.printStackTrace();
                try {
                    if(fostream!=null) fostream.close();
                    if(nistream!=null) nistream.close();
                } catch (IOException ignored) {
                }
            }
            if(downloadMan_status == DOWNMAN_INTERRUPT && target_file != null) {
                Log.e("DownloadMan", "Download interrupt. deleting files");
                target_file.delete();
            }
            buf = null;
        }
    }

    @Override
    public String toString() {
        return "DownloadMan " +
                "URL=\""+mUrl+"\" " +
                "TARGET=\""+target_file.getAbsolutePath()+"\" " +
                "DOWNLOADED="+downloaded_bytes+" bytes " +
                "TOTAL="+total_bytes+" bytes";
    }
}
