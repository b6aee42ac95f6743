/*
 * Stand-in for the 360 game-centre SDK's screen host, which can't be had here: an empty activity
 * that Matrix opens for login, pay and exit.
 */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
