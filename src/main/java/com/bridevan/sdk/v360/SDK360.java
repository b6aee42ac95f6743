/*
 * Bridges the game to the 360 game-center SDK for login, payment and exit. Login and exit post
 * their work to the UI thread, open the SDK's ContainerActivity through Matrix with a function
 * code, and parse the JSON the SDK returns. When login succeeds, or the exit callback reports
 * which 2, the result is passed on the GL thread to a native method. A successful login stores the
 * token in the static accessToken, and pay360SDK later puts that token in its payment request, so
 * payment depends on an earlier login.
 */
package com.bridevan.sdk.v360;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvezo.KingII2X;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

public class SDK360 {
    /**
     * Implemented in native code; the shown code calls both natives only from runnables posted
     * with runOnGLThread.
     */
    public static native void req360Exit();    // 退出
    public static native void req360Login(String accessToken); 
    public static final boolean DEBUG_MODE = true;
    /**
     * Shared between threads: it is written on the GL thread after a valid login and read by
     * pay360SDK, and it stays empty until then, so a payment made before login sends an empty
     * token.
     */
    public static String accessToken = "";

    // 拉取登录框进行登录
    public static void login360SDK() {
        // The SDK activity is launched from a runnable on the UI thread, so this method can be
        // called from any thread.
        KingII2X.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 
                Intent intent = new Intent(KingII2X.getInstance(), ContainerActivity.class);
                intent.putExtra("screen_orientation", true);
                intent.putExtra("function_code", 257);
                Matrix.execute(KingII2X.getInstance(), intent, new IDispatcherCallback() {
                    @Override
                    public void onFinished(String data) {
                        // Set only on the errno 0 path with a valid token; every other outcome
                        // except the cancel return reaches the failure log below.
                        boolean isCallbackParseOk = false;
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                final JSONObject jsonRes = new JSONObject(data);
                                final int errorCode = jsonRes.optInt("errno");
                                String dataString = jsonRes.optString("data");
                                // Only whether data is present is logged, never its content;
                                // tokens are masked the same way elsewhere in this class.
                                System.out.println("360 login dataString:" + (TextUtils.isEmpty(dataString) ? "" : "***"));
                                switch (errorCode) {
                                case 0:
                                    //授权登录成功，并返回授权信息TokenInfo  
                                    final TokenInfo tokenInfo = TokenInfo.parseJson(dataString);
                                    // A null or invalid token counts as a failure: the flag stays
                                    // false and the failure log runs.
                                    if (null != tokenInfo && tokenInfo.isValid()) {
                                        isCallbackParseOk = true;
                                        // The token is stored and handed to native code on the GL
                                        // thread, not on the thread that runs the SDK callback.
                                        KingII2X.getInstance().runOnGLThread(new Runnable() {
	                                   		@Override
	                                   		public void run() {         
	                                              accessToken = tokenInfo.getAccessToken(); 
	                                              System.out.println("360 login accessToken code:" + (TextUtils.isEmpty(accessToken) ? "" : "***"));  
	                                              req360Login(accessToken);
	                                          }
	                                   	});
                                        
                                    }
                                    break;
                                case -1:
                                    //用户关闭登录界面  
                                    Toast.makeText(KingII2X.getInstance(), "登录取消", Toast.LENGTH_SHORT).show();
                                    // Returning here skips the failure log, so a user cancel is
                                    // not reported as a login failure.
                                    return;
                                default:
                                    // Other errno values show a toast only when the SDK sent a
                                    // data payload; either way they fall through to the failure
                                    // log.
                                    if (!TextUtils.isEmpty(dataString)) {
                                        Toast.makeText(KingII2X.getInstance(), "登录失败", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached for empty data, a JSON parse error, an invalid token or an
                        // unknown errno; the full raw response is printed.
                        if (!isCallbackParseOk) {
                            System.out.println("360 login code failure:" + data);
                            //登录失败  
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Returns the part of note before its last ".360", so "10086.360" gives "10086" and
     * "a.360.360" gives "a.360"; a note without the suffix gives "error_id", and a null note
     * throws NullPointerException.
     */
    private static String get360Id(String note) {
    	String id_360;
    	int index = note.lastIndexOf(".360");
    	if(index == -1){
    		id_360 = "error_id"; // 传入的id没有 ".360"
    	}else{
    		id_360 = note.substring(0, index);
    		System.out.println("note = " + note);
    		System.out.println("id_360 = " + id_360);
    	}
    	return id_360;
    }

    /**
     * Unlike login and exit, this does not post to the UI thread; Matrix.invokeActivity runs on
     * the caller's thread.
     */
    public static void pay360SDK(String userID, String orderID, String token, String callURL, int money) {    
        System.out.println("pay360SDK userID:" + userID);
        System.out.println("pay360SDK orderID:" + orderID);
        System.out.println("pay360SDK token:" + (TextUtils.isEmpty(token) ? "" : "***"));
        System.out.println("pay360SDK accessToken:" + (TextUtils.isEmpty(accessToken) ? "" : "***"));
        System.out.println("pay360SDK callURL:" + callURL);        
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", true);
        bundle.putString("access_token", accessToken);
        bundle.putString("qihoo_user_id", get360Id(userID));
        // The amount is money times 100, so money 6 is sent as "600".
        bundle.putString("amount", String.valueOf(money * 100));
        bundle.putString("rate", "10");
        bundle.putString("product_name", "钻石币");
        bundle.putString("product_id", "100");
        bundle.putString("notify_uri", callURL);
        bundle.putString("app_name", "君王3");
        // The same derived id is sent as the 360 user id and as the app user's name and id.
        bundle.putString("app_user_name", get360Id(userID));        
        bundle.putString("app_user_id", get360Id(userID));
        bundle.putString("app_order_id", orderID);
        bundle.putString("app_ext_1", orderID);
        bundle.putInt("function_code", 1025);
        
        Intent intent = new Intent(KingII2X.getInstance(), ContainerActivity.class);
        intent.putExtras(bundle);
        Matrix.invokeActivity(KingII2X.getInstance(), intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                // getInt and getString throw when error_code or error_msg is missing; the
                // exception is caught and printed, and the result is only logged, never passed on.
                try {
                    JSONObject jsonRes = new JSONObject(data);
                    int errorCode = jsonRes.getInt("error_code");
                    String errorMsg = jsonRes.getString("error_msg");
                    System.out.println("pay360SDK errorCode:" + errorCode);
                    System.out.println("pay360SDK errorMsg:" + errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Opens the SDK exit dialog on the UI thread; the game is told to exit only from the callback.
     */
    public static void exit360SDK() {
    	System.out.println("360 exit360SDK------------- ");
         KingII2X.getInstance().runOnUiThread(new Runnable() {
         	@Override
         	public void run() {
             	Bundle bundle = new Bundle();
                 bundle.putBoolean("screen_orientation", true);
                 bundle.putInt("function_code", 2050);
                 Intent intent = new Intent(KingII2X.getInstance(), ContainerActivity.class);
                 intent.putExtras(bundle);
                 Matrix.invokeActivity(KingII2X.getInstance(), intent, new IDispatcherCallback() {
                     @Override
                     public void onFinished(String data) {
                         if (!TextUtils.isEmpty(data)) {
                             try {
                                 JSONObject jsonRes = new JSONObject(data);
                                 // A missing which key reads as -1; only the value 2 leads to
                                 // req360Exit, and any other value, or empty data, just logs.
                                 int which = jsonRes.optInt("which", -1);
                                 System.out.println("360 exit :" + which);
                                 if (which == 2) {
                                     // 退出360运行时
                                     KingII2X.getInstance().runOnGLThread(new Runnable() {
                                    		@Override
                                    		public void run() {                                         	
                                            	req360Exit();
                                            }
                                    });
                                 }
                             } catch (JSONException e) {
                                 e.printStackTrace();
                             }
                         }
                     }
                 });
         	}
         });
    }
}
