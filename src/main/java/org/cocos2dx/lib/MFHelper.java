/*
 * Static helpers that reach device details and system actions through the running Cocos2dxActivity
 * instance. init lazily caches the activity and wifi managers for the memory and MAC queries,
 * while the other methods fetch their services on each call. Several queries catch failures and
 * return a fallback such as an empty string, 0, 255 or null. The remaining helpers cover screen
 * brightness, opening a URL or the Wi-Fi settings, an emulator check, RSA encryption to hex, a
 * class-existence check and the network type.
 */
package org.cocos2dx.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class MFHelper {
	
	private static ActivityManager mActivityManager = null;
	private static WifiManager mWifiMgr = null;
	/**
	 * Each manager is fetched on the first call and kept for later ones.
	 */
	private static void init() {
		if (mActivityManager == null) {
			mActivityManager =(ActivityManager) Cocos2dxActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		}
		
		if (mWifiMgr == null) {
			mWifiMgr = (WifiManager) Cocos2dxActivity.getInstance().getSystemService(Context.WIFI_SERVICE);			
		}
	};	
	
	public static String getLocalMacAddress() {
		try {
			init();
			// No wifi manager or no connection info gives an empty string.
			WifiInfo info = (mWifiMgr == null ? null : mWifiMgr.getConnectionInfo());
			return (info != null ? info.getMacAddress() : "");	
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}	
	}
	
	public static long getSystemAvaialbeMemorySize(){
		try {
			init();
			if(mActivityManager != null){
				ActivityManager.MemoryInfo memoryInfo=new ActivityManager.MemoryInfo();
				mActivityManager.getMemoryInfo(memoryInfo);
				return memoryInfo.availMem;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public static long getProcessMemoryUsed(){
		try {
			init();			
			if(mActivityManager != null){
				int[] myMempid = new int[]{android.os.Process.myPid()};
				mActivityManager.getProcessMemoryInfo(myMempid);
				android.os.Debug.MemoryInfo[] memoryInfo=mActivityManager.getProcessMemoryInfo(myMempid);
				long memSize=0;					
				// Adds the private dirty, PSS and shared dirty totals, which are in KB, then
				// scales to bytes; for example, 10,000 + 20,000 + 5,000 KB gives 35,840,000 bytes.
				memSize+=memoryInfo[0].getTotalPrivateDirty();
				memSize+=memoryInfo[0].getTotalPss();
				memSize+=memoryInfo[0].getTotalSharedDirty();
				memSize*=1024;
				return memSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	
	public static void setScreenBrightness(final int screenBrightness) {
		// Window attributes are changed on the UI thread, so the work is posted there.
		Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				try {
					int brig_value= screenBrightness;
					// The value is clamped to 1..255 and then scaled to 0..1 for the window; for
					// example, 128 becomes about 0.502 and 300 becomes 1.0.
					if (brig_value < 0x01) {
						brig_value = 0x01;
					}
					if (brig_value > 0xFF) {
						brig_value = 0xFF;
					}
					// Switches the system brightness mode to manual, then applies the value to
					// this window's attributes.
					Settings.System.putInt(Cocos2dxActivity.getInstance().getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					
					WindowManager.LayoutParams lp = Cocos2dxActivity.getInstance().getWindow().getAttributes();
					lp.screenBrightness = brig_value * (1f / 255f);
					Cocos2dxActivity.getInstance().getWindow().setAttributes(lp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static int getScreenBrightness() {
		// 255 is returned if the setting can't be read.
		int brig_value = 255;
		try {
			brig_value=Settings.System.getInt(Cocos2dxActivity.getInstance().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
		}
		return brig_value;
	};
	
	public static void openURL(String address){
		Intent it=new Intent(Intent.ACTION_VIEW,Uri.parse(address));
		Cocos2dxActivity.getInstance().startActivity(it);
	};
	
	public static boolean isEmulator() {
		TelephonyManager tm = (TelephonyManager) Cocos2dxActivity.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// A missing or empty device ID, or one equal to the fixed string, counts as an emulator;
		// otherwise only the listed Build.PRODUCT names do.
		if (imei != null && imei.length() != 0 && !imei.equals("000000000000000")) {
			return  Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("google_sdk")
				    || Build.PRODUCT.equals("generic_x86");
		} else {
			return true;
		}
	};
	
	public static String RSAEnCrypto(String data ,String publicKeyE,String publicKeyN){
		 try {
			 // Both key parts are parsed as decimal strings, with publicKeyN as the modulus and
			 // publicKeyE as the exponent; any failure in parsing or encryption returns null.
			 BigInteger modulus=new BigInteger(publicKeyN);		 
			 		 
			 /**等同公钥构造方式 */  
			 BigInteger publicExponent=new BigInteger(publicKeyE);
			 RSAPublicKeySpec rsaPublicKeySpec=new RSAPublicKeySpec(modulus, publicExponent);  
			 KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			 
			 PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);

			 Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			 cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			 // getBytes encodes with the platform default charset.
			 byte[] databs = data.getBytes();
			 byte[] src = cipher.doFinal(databs);
	         StringBuffer sb = new StringBuffer();  
	         for (int i = 0; i < src.length; i++) {  
	               // Each ciphertext byte becomes two uppercase hex digits, with single digits
	               // padded by a leading 0; for example, 0x0a becomes 0A.
	               String hex = Integer.toHexString(src[i] & 0xFF);  
	               if (hex.length() == 1) {  
	                 hex = '0' + hex;  
	               }  
	             sb.append(hex.toUpperCase());  
	         }
	         
	         String jiami=sb.toString();
	         Log.i("Rsa ", "RSA " + jiami);
	         	         
	         return jiami;
	     } catch (Exception ex) {		             
	    	 return null;
	     }	     
	}
	
	public static boolean checkClass(String sClass) {
		boolean result = false;
		try {
			// Class.forName also initializes the class when it is found; a missing class is logged
			// and gives false.
			Class<?> clazz = Class.forName(sClass);
			if (clazz != null) {
				result = true;
			}
		} catch (ClassNotFoundException e) {
			Log.e("MFHelper", "could not find class " + sClass);
		}
		return result;
	}
	
	/**
	 * 1: wifi
	 * 2: 3g/3.5g
	 * 3: outline
	 */
	public static int getNetworkConnectedType() {
		int type = 3;
		ConnectivityManager connectivityManager = (ConnectivityManager) Cocos2dxActivity
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			boolean isAvailable = mNetworkInfo.isAvailable();
			if (isAvailable) {
				// A connected Wi-Fi network wins, and mobile is checked only otherwise; an active
				// network that is neither, or no active network, gives 3.
				NetworkInfo.State isWifiConn = connectivityManager.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI).getState();
				if (NetworkInfo.State.CONNECTED == isWifiConn) {
					type = 1;
				} else {
					NetworkInfo.State isWifiData = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
							.getState();
					if (NetworkInfo.State.CONNECTED == isWifiData) {
						type = 2;
					}
				}
			}
		}
		return type;
	}
	
	public static void openWIFI() {
		Cocos2dxActivity.getInstance().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}
	
}
