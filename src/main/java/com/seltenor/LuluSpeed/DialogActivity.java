/*
 * Shows a received push as a title-less screen with the push icon, title and text, then either
 * opens the app's start activity or just closes. onCreate fills the layout from GCMIntentService's
 * current push title and text. onClick handles both buttons, and every path ends in finish.
 */
package com.seltenor.LuluSpeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * メッセージダイアログクラス
 *
 */
public class DialogActivity extends Activity implements View.OnClickListener {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature below must run before setContentView, or Android throws.
		super.onCreate(savedInstanceState);

		// 　ウィンドウタイトル無効
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// ダイアログ用のレイアウトを読み込む
		setContentView(R.layout.popupdialog);

		// OKボタンを取得
		Button btnOk = findViewById(R.id.btnShow);
		// アタッチ
		btnOk.setOnClickListener(this);

		// Cancelボタンを取得
		Button btnNo = findViewById(R.id.btnClose);
		// アタッチ
		btnNo.setOnClickListener(this);

		// アイコンの貼り付け
		ImageView imgIcon = findViewById(R.id.imgIcon);
		imgIcon.setImageResource(GCMCommonUtilities.NOTIFICATION_ICON);
		// タイトル貼り付け
		TextView textTitle = findViewById(R.id.txtTitle);
		textTitle.setText(GCMIntentService.getPushTitle());

		// 内容貼り付け
		TextView textBody = findViewById(R.id.txtText);
		textBody.setText(GCMIntentService.getPushText());
	}

	/*
	 * クリックリスナー
	 *
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnShow:
				try {
					Log.v("class名", GCMCommonUtilities.STARTUSINGACTIVITY.getName());
					// Intent・フラグの追加
					Intent intent = new Intent(this, GCMCommonUtilities.STARTUSINGACTIVITY);
					// setFlags replaces any earlier flags, so the extra flag is added after it.
					// NEW_TASK with CLEAR_TOP reuses a running instance of the start activity and
					// drops the screens above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					// アプリを開く
					startActivity(intent);
				} catch (Exception e) {
					// A failed launch is only printed; the screen still closes below.
					e.printStackTrace();
				}
				// 終了
				finish();
				break;
			case R.id.btnClose:
				finish();
				break;
			default:
				finish();
				break;
		}
	}
}
