/*
 * Downloads an update APK over HTTP and hands it to the system installer. updateApk builds a
 * non-cancelable horizontal progress dialog on the UI thread. downFile shows it and streams the
 * response on a background thread, to external storage when mounted or else to the app's files
 * directory. Every failure goes through showAlert, which closes the progress dialog and shows a
 * message. On success the file is opened with an install intent and the activity finishes.
 * updateResult forwards a result code to the native updateFinish.
 */
package com.lanvezo.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.lanvezo.KingII2X;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.MFAssetsHelp;

public class MFUpdate
{
    public static native void updateFinish(final int resultCode);// 返回更新结果

    public static final int UPDATE_RESULT_CANCEL = 0;
    public static final int UPDATE_RESULT_FINISH = 1;
    private static void updateResult(final int result)
    {
        // queueEvent runs the native call on the GL thread rather than the calling thread.
        KingII2X.getGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
            	updateFinish(result);
            }

        });
        Log.i("update", "------------------  result = " + result);
    }

    public static void updateApk(final String address)
    {
        KingII2X.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                // ProgressDialog must be created on the UI thread, which is why this runs inside
                // runOnUiThread. Making it non-cancelable keeps the back key from closing it
                // during the download.
                final ProgressDialog pBar = new ProgressDialog(KingII2X.getInstance());
                pBar.setTitle("正在下载");
                pBar.setMessage("请稍候...");
                pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pBar.setCancelable(false);
                downFile(address,"king2_update.apk",pBar);
            }
        });
    }

    private static void downFile(final String url,final String fileName,final ProgressDialog pBar)
    {
        // Shown on the UI thread, since downFile is called from updateApk's runnable. All network
        // and file work moves to the new thread.
        pBar.show();
        new Thread() {
            public void run() {
                try
                {
                	String path = null;
                	boolean useSDcard = false;
                	// When external storage is mounted, the target is its download folder, created
                	// if missing. Otherwise the app's internal files directory is used.
                	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                	{
                		path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/download/";
                		File mpath = new File(path);
                        if (!mpath.exists())
                        {
                        	mpath.mkdirs();//创建文件夹
                        }
                        useSDcard = true;
                	}
                	else
                	{
                		path = KingII2X.getInstance().getFilesDir().getPath()+"/";
                	}
                	System.out.println("path:  " + path);
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);
                    // Any status other than 200 alerts and returns before anything is written.
                    if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                    {
                    	showAlert("版本更新","下载失败！",pBar);
                    	return;
                    }
                    HttpEntity entity = response.getEntity();
                    long length = entity.getContentLength();
                    long freeMem = MFAssetsHelp.getDirFreeMemory(path);
                    // If free space is short, an external target falls back to internal storage
                    // and is checked again. An internal target, original or fallback, that is
                    // still short alerts and stops. Example: length 20 MB, card free 5 MB,
                    // internal free 50 MB switches to internal storage, so the chmod below runs.
                    // An unknown length comes back negative from getContentLength, so it always
                    // passes this check.
                    if(freeMem < length)
                    {
                    	if(!useSDcard)
                    	{
                    		showAlert("版本更新","存储空间不足，请插入存储卡后再试。",pBar);
                    		return;
                    	}
                    	else
                    	{
                    	    path = KingII2X.getInstance().getFilesDir().getPath()+"/";
                    	    freeMem = MFAssetsHelp.getDirFreeMemory(path);
                		    if(freeMem < length)
                		    {
                		    	showAlert("版本更新","存储空间不足，请清理存储卡后再试。",pBar);
                        		return;
                		    }
                    	    useSDcard =false;
                    	}
                    }
                    // The maximum is the byte length cast to int, matching the running byte count
                    // given to setProgress.
                    pBar.setMax((int) length);
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    File myfile = null;
                    if (is != null) {
                    	myfile = new File(path,fileName);
                        fileOutputStream = new FileOutputStream(myfile);
                        // Copies in 1024-byte chunks and advances the progress bar by the running
                        // total. The finally block closes both streams even if a read or write
                        // throws.
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        try {
                            while ((ch = is.read(buf)) != -1) {
                                fileOutputStream.write(buf, 0, ch);
                                count += ch;                          
                                pBar.setProgress(count);
                            }
                        } finally {
                            is.close();
                            fileOutputStream.close();
                        }
                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    
                    if(useSDcard!=true)
                    {
                    	try {
                            // A file in internal storage gets mode 644, making it readable by
                            // other apps such as the package installer started below. A file on
                            // external storage skips this step.
                            String command = "chmod 644 " + myfile.getAbsolutePath();
                            Log.i("zyl", "command = " + command);
                            Runtime runtime = Runtime.getRuntime();
                            runtime.exec(command);
                        }
                        catch (IOException e) {
                        	Log.i("zyl", "chmod fail!!!!");
                            e.printStackTrace();
                            showAlert("版本更新","下载失败！",pBar);
                            return;
                        }
                    }
                    
                    // Copied into a final local so the UI runnable can read the path that was
                    // finally chosen.
                    final String filePath=path;
                    KingII2X.getInstance().runOnUiThread(new Runnable() {
                        public void run() {
                            pBar.cancel();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The file is opened with the APK MIME type so the system installer
                            // handles it, and finish() then closes the game activity.
                            intent.setDataAndType(Uri.fromFile(new File(filePath + fileName)), "application/vnd.android.package-archive");
                            KingII2X.getInstance().startActivity(intent);
                            KingII2X.getInstance().finish();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    showAlert("版本更新","下载失败！",pBar);
                }
            }
        }.start();
    }
    
    /**
     * Can be called from any thread, because all dialog work is posted to the UI thread. pBar may
     * be null.
     */
    private static void showAlert(final String  title, final String  msg, final ProgressDialog pBar)
    {
    	KingII2X.getInstance().runOnUiThread(new Runnable() {
            public void run() {
            	if(pBar!=null)pBar.cancel();
                AlertDialog.Builder warning = new AlertDialog.Builder(KingII2X.getInstance());
                warning.setTitle(title);
                warning.setMessage(msg);
                warning.setPositiveButton("确定", null);
                warning.show();
            }
        });
    }
}
