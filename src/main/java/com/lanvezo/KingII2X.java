/*
 * Main game activity on top of the Cocos2d-x engine activity, with static entry points into it.
 * The native "game" library is loaded when the class initializes. The constructor stores the
 * activity in the static instance, and every static method below reaches the activity through it.
 * onCreate prepares the window and caches the ActivityManager that getTasks reads. Video requests
 * create, reuse or dismiss a single VideoDialog on the UI thread. showMessage shows a two-button
 * alert whose positive button reports back through the native messageCallBack.
 */
package com.lanvezo;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.lanvezo.tools.VideoDialog;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditView;
import org.cocos2dx.lib.MFAssetsHelp;

/*
 * 游戏主类
 * 通过该类实现系统功能的调用。
 */
public class KingII2X extends Cocos2dxActivity {

    /**
     * Set by the constructor, so it holds the most recently constructed activity. The static
     * methods dereference it without a check, so they need an activity to exist first.
     */
    public static KingII2X instance = null ;
    public static KingII2X getInstance(){
        return instance ;
    }
    public KingII2X(){
    	instance =this ;
    }

    static {
        // Runs once, when the class is first initialized, so the native methods declared here can
        // be bound before any of them is called.
        System.loadLibrary("game");
    }

    /**
     * Passed to getRunningServices as the maximum count, so getTasks inspects at most 100 running
     * services.
     */
    private static int intGetTaskCounter = 100;
    /**
     * Assigned only in onCreate, while the static getTasks reads it, so getTasks called before any
     * onCreate throws NullPointerException.
     */
    private static ActivityManager mActivityManager;
    /**
     * The one open video dialog, or null when none is shown. It is only read and written by the
     * video methods below.
     */
    public VideoDialog videoDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window flags sit inside one try that catches Throwable, so a failure here is only
        // logged and onCreate goes on.
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 屏幕常亮
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Cocos2dxEditView.setOkButtonText(getResources().getString(R.string.ime_ok_text));
        MFAssetsHelp.CheckSDCard();
        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 删除掉通知
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The app uid is also the id that MFNotification.setNotification posts under, so coming
        // back to the activity removes that notification.
        mNotificationManager.cancel(getApplication().getApplicationInfo().uid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 是否在后台运行
     */
    public boolean isAppBackground() {
        String packageName = this.getPackageName();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (RunningAppProcessInfo temp : list) {
                if (temp.processName.equals(packageName)) {
                    // Only the first process whose name equals the package name is judged.
                    // Background or visible importance gives true; any other importance, such as
                    // foreground, gives false.
                    if (temp.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                            || temp.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                        return true;
                    else return false;
                }
            }
        }
        // Also reached when getRunningAppProcesses returns null or no process matches the package.
        return false;
    }

    /**
     * 判断进程是否存在
     */
    public static final boolean getTasks(String[] list) {

        List<ActivityManager.RunningAppProcessInfo> mRunningProcesses =
                mActivityManager.getRunningAppProcesses();
        List<ActivityManager.RunningServiceInfo> Services =
                mActivityManager.getRunningServices(intGetTaskCounter);
        // Processes are matched by the first entry of pkgList and services by process name, both
        // case-insensitively. The first match returns true, and an empty list argument always
        // gives false.
        for (ActivityManager.RunningAppProcessInfo amTask : mRunningProcesses) {
            System.out.println("" + amTask.pkgList[0]);
            for (int i = 0; i < list.length; i++) {
                if (list[i].equalsIgnoreCase(amTask.pkgList[0])) {
                    return true;
                }
            }
        }
        for (ActivityManager.RunningServiceInfo amTask : Services) {
            System.out.println("" + amTask.process);
            for (int i = 0; i < list.length; i++) {
                if (list[i].equalsIgnoreCase(amTask.process)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 视频播放
     */
    public static final void videoPlayStart(final String path) {
        // The dialog is checked and changed only on the UI thread, in the order of the engine's calls.
        instance.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // The first call creates and shows the dialog, which starts playback once its
                // surface exists. Later calls switch the open dialog to the new asset without
                // re-creating it.
                if (instance.videoDialog == null) {
                    instance.videoDialog = new VideoDialog(instance, path);
                    instance.videoDialog.show();
                } 
                else
                {
                	instance.videoDialog.playVideo(path);
                }
            }
        });
    }

    public static final void videoPlayClose() {
        instance.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Dismissing runs VideoDialog.onStop, which releases the player. Clearing the
                // field makes the next videoPlayStart build a fresh dialog.
                if (instance.videoDialog != null) {
                    instance.videoDialog.dismiss();
                    instance.videoDialog = null;
                }
            }
        });
    }

    public static final void videoPlayPause() {
        // Unlike start and close, pause and resume act on the calling thread and are not posted to
        // the UI thread.
        if (instance.videoDialog != null) {
            instance.videoDialog.onPause();
        }
    }

    public static final void videoPlayResume() {
        if (instance.videoDialog != null) {
            instance.videoDialog.onResume();
        }
    }

    /**
     * Receives 0 when the positive button of the showMessage dialog is tapped.
     */
    public static native void messageCallBack(int opt);

    public static final void showMessage(final String title, final String msg) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // Built inside the posted runnable because dialogs must be created on the UI thread. The
        // negative button only dismisses and makes no native call.
        Dialog alertDialog =
                new AlertDialog.Builder(instance).setTitle(title).setMessage(msg).setPositiveButton("跳过动画",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                messageCallBack(0);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                }).create();

        alertDialog.show();
            }
        });
    }
}
