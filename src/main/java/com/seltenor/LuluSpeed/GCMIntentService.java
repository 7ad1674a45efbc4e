/*
 * Handles the push service's callbacks for this app. A registration id is sent to the app's server
 * and kept in the default preferences only when insertRegIDtoDB returns true. A message's title
 * and text go to static fields that the getters read. The message also marks the next start as
 * coming from a push, posts a notification that opens STARTUSINGACTIVITY and starts
 * DialogActivity. Errors are only logged.
 */
package com.seltenor.LuluSpeed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * GCM受信サービス
 *
 */
public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Static so that activities started later can read the last message through the getters; each
	 * message overwrites them, with null when its intent lacks that extra.
	 */
	private static String pushTitle = "";
	private static String pushText = "";

	public GCMIntentService() {
		super(GCMCommonUtilities.SENDER_ID);
	}

	public static String getPushTitle() {
		return pushTitle;
	}

	public static String getPushText() {
		return pushText;
	}

	/**
	 * 登録完了：レジストレーションIDをアプリのサーバーに送信し、送信できたら保存する（できなければ次回起動時に再送）
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Because the id stays unsaved after a failed send, the next launch registers again and
		// resends it.
		if (GCMCommonUtilities.insertRegIDtoDB(registrationId, context)) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(GCMCommonUtilities.REGISTRATIONID, registrationId).commit();
		}
	}

	/**
	 * メッセージ受信：通知を出し、ポップアップを開く
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		pushTitle = intent.getStringExtra("title");
		pushText = intent.getStringExtra("message");

		// 次回起動はPUSHから
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(GCMCommonUtilities.PUSHSTARTFLG, GCMCommonUtilities.PUSHSTARTFROMPUSHFLG).commit();

		// 通知
		Intent intStart = new Intent(context, GCMCommonUtilities.STARTUSINGACTIVITY);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intStart, 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(GCMCommonUtilities.NOTIFICATION_ICON)
				.setContentTitle(pushTitle)
				.setContentText(pushText)
				.setVibrate(new long[] {0, GCMCommonUtilities.VIBRATION_TIME * 1000L})
				.setContentIntent(contentIntent)
				.getNotification();
		// Raised before notify, so each message gets a new id and earlier notifications are not
		// replaced.
		GCMCommonUtilities.NOTIFICATIONID++;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(GCMCommonUtilities.NOTIFICATIONID, notification);

		// ポップアップ表示
		Intent intDialog = new Intent(context, DialogActivity.class);
		// Required because the activity is started from a service, not from an activity.
		intDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intDialog);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCMIntentService", "error: " + errorId);
	}
}
