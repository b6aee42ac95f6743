/*
 * Polls the native download state once a second on a new background thread. When the state reads
 * 1, it posts a notification through MFNotification and stops polling; any other value keeps the
 * loop going.
 */
package com.lanvezo.tools;

import com.lanvezo.KingII2X;
import com.lanvezo.R;

public class DownLoadResources
{
    public static native int getDownLoadState();
    
    // 轮询资源下载状态，完成后发出通知
    public static void startCheckDownLoadState()
    {
        new Thread() {
            public void run() 
            {
                while(true)
                {
                    try
                    {
                        int state = getDownLoadState();
                        if(state == 1)
                        {
                            MFNotification.setNotification("资源下载完毕", KingII2X.getInstance().getString(R.string.app_name), "资源下载完毕,点击开始游戏!",0,0);
                            break;
                        }
                        // An exception, including an interrupted sleep, is only logged, and
                        // polling continues.
                        sleep(1000); 
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

}
