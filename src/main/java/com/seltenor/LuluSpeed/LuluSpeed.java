/*
 * Start-up activity: AbstractActivity's setup runs first, then push registration when PUSH_FLG is
 * set.
 */
package com.seltenor.LuluSpeed;

import android.os.Bundle;

/**
 * 起動アクティビティ
 *
 */
public class LuluSpeed extends AbstractActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// PUSH通知の登録
		if (GCMCommonUtilities.PUSH_FLG) {
			GCMCommonUtilities.registerOnServer(this);
		}
	}
}
