/*
 * Checks MFHelper's static device helpers against Robolectric shadows of the services they read:
 * Wi-Fi, memory, window brightness, system settings, started activities, telephony and
 * connectivity, plus an RSA round trip through the JCA. Each test relaunches the game first. The
 * helpers take no context, yet their effects land on the launched game's window and services.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bridevan.v360.Game;
import com.bridevan.v360.KingIII_360;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device helpers. */
@RunWith(RobolectricTestRunner.class)
public class MFHelperTest {
    private KingIII_360 game;

    @Before
    public void launch() {
        game = Game.launch();
    }

    @Test
    public void macAndMemoryComeFromTheDevice() {
        // The MAC comes from the Wi-Fi manager's connection info and available memory from
        // ActivityManager.MemoryInfo.availMem, here 123456789 bytes.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("12:34:56:78:9a:bc");
        shadowOf((WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 123456789L;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        assertEquals("12:34:56:78:9a:bc", MFHelper.getLocalMacAddress());
        assertEquals(123456789L, MFHelper.getSystemAvaialbeMemorySize());
        // The host gives no figures for the process, and a failed query reads as 0.
        assertEquals(0, MFHelper.getProcessMemoryUsed());
    }

    @Test
    public void brightnessIsClampedOntoTheWindowAndReadFromSettings() {
        // Brightness is given on a 0 to 255 scale and clamped: 300 becomes 255, giving 1.0; -5
        // becomes 1, giving 1/255 rather than 0; 128 gives 128/255, about 0.502.
        MFHelper.setScreenBrightness(300);
        assertEquals(1f, game.getWindow().getAttributes().screenBrightness, 0.001f);
        MFHelper.setScreenBrightness(-5);
        assertEquals(1f / 255, game.getWindow().getAttributes().screenBrightness, 0.001f);
        MFHelper.setScreenBrightness(128);
        assertEquals(128f / 255, game.getWindow().getAttributes().screenBrightness, 0.001f);

        // The getter reads the system setting, not the window value set above, so it returns 77.
        Settings.System.putInt(game.getContentResolver(), "screen_brightness", 77);
        assertEquals(77, MFHelper.getScreenBrightness());
    }

    @Test
    public void urlAndWifiSettingsOpen() {
        // openURL starts an ACTION_VIEW intent with the parsed URI, and openWIFI starts the Wi-Fi
        // settings screen; each shows up as the game's next started activity.
        MFHelper.openURL("http://www.example.com/news");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://www.example.com/news"), view.getData());
        MFHelper.openWIFI();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void emulatorIsKnownByItsDeviceId() {
        TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // The answer depends only on the device id the telephony service reports: the first id
        // reads as an emulator, the second does not.
        shadowOf(telephony).setDeviceId("000000000000000");
        assertTrue(MFHelper.isEmulator());
        shadowOf(telephony).setDeviceId("356938035643809");
        assertFalse(MFHelper.isEmulator());
    }

    @Test
    public void rsaGivesHexThatThePrivateKeyDecrypts() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        // RSAEnCrypto takes the exponent and modulus as decimal strings and returns upper-case hex
        // of the ciphertext, which PKCS#1 v1.5 decryption with the private key must turn back into
        // the input.
        String hex = MFHelper.RSAEnCrypto("user=7&pass=secret", publicKey.getPublicExponent().toString(),
                publicKey.getModulus().toString());
        assertEquals(hex.toUpperCase(), hex);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertEquals("user=7&pass=secret", new String(cipher.doFinal(HexFormat.of().parseHex(hex))));

        // A modulus that is not a number gives null rather than an exception.
        assertNull(MFHelper.RSAEnCrypto("data", "65537", "not a number"));
    }

    @Test
    public void classesAreChecked() {
        // checkClass reports whether a class of that name can be loaded.
        assertTrue(MFHelper.checkClass("org.cocos2dx.lib.MFHelper"));
        assertFalse(MFHelper.checkClass("org.cocos2dx.lib.NoSuchClass"));
    }

    /**
     * Builds a NetworkInfo of the given type; the one flag sets both the detailed state and the
     * connected argument.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    @Test
    public void networkTypeIsWifiMobileOrNone() {
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Codes: 1 when Wi-Fi is connected, 2 when only mobile is, 3 when neither is, and 3 as
        // well when there is no active network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(1, MFHelper.getNetworkConnectedType());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(2, MFHelper.getNetworkConnectedType());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        assertEquals(3, MFHelper.getNetworkConnectedType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(3, MFHelper.getNetworkConnectedType());
    }
}
