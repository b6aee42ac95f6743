/*
 * Adds 360 SDK setup to the inherited game activity: Matrix is initialised after the parent's
 * onCreate and released after its onDestroy.
 */
package com.bridevan.v360;

import android.os.Bundle;

import com.lanvezo.KingII2X;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class KingIII_360 extends KingII2X {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Matrix.init(this);
	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Matrix.destroy(this);
	}
}
