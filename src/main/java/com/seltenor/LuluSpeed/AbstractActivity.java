/*
 * Base class for the app's Cocos2d-x activities that adds usage logging, a push-launch redirect, a
 * Google Play rating prompt and a server message fetch to the activity lifecycle. onStart logs a
 * start record, and onUserLeaveHint or onDestroy logs a stop record, each sent through
 * logDevStartToDB on a background thread. m_StopLogged keeps the stop to a single record per
 * stretch on screen. onCreate bumps counters in the PREF_KEY preferences file and, at fixed
 * counts, shows the rating dialog or starts an AsyncTaskThread whose result may open an
 * information dialog.
 */
package com.seltenor.LuluSpeed;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * ベースクラス
 *
 */
public abstract class AbstractActivity extends Cocos2dxActivity {
	// 情報取得スレッド（破棄時に止める）
	private AsyncTaskThread m_InfoThread;
	// 利用終了をログに残したか
	private boolean m_StopLogged = false;

	@Override
	public void onStart() {
		super.onStart();
		// 利用開始をログに残す
		logDevStartToDB(GCMCommonUtilities.STARTAPPFLAG);
		// Cleared on every start, including a return from the background, so that the next leave
		// or destroy logs one stop again.
		m_StopLogged = false;

		// PUSHからきた場合はBrowser立ち上げ
		if (GCMCommonUtilities.PUSH_FLG) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// This flag lives in the default preferences, not the PREF_KEY file; a missing value
			// reads as an empty string and counts as a normal launch.
			if (settings.getString(GCMCommonUtilities.PUSHSTARTFLG, "").equals(GCMCommonUtilities.PUSHSTARTFROMPUSHFLG)) {
				Intent intPush = new Intent(getApplicationContext(),GCMWebIntroActivity.class);
				// Intent・フラグの追加
				intPush.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

				// The commit just below sets the flag back to "0", so a later onStart, such as
				// returning from the web screen, does not open it again.
				startActivity(intPush);
				// Push起動フラグもとに戻す
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(GCMCommonUtilities.PUSHSTARTFLG,GCMCommonUtilities.PUSHSTARTNOTFROMPUSHFLG).commit();
				// 通知を消す
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancel must run before NOTIFICATIONID is zeroed, because the stored id
				// identifies the posted notification; zeroing first would cancel id 0 instead.
				mNotificationManager.cancel(GCMCommonUtilities.NOTIFICATIONID);
				GCMCommonUtilities.NOTIFICATIONID = 0;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (GCMCommonUtilities.REVIEW_FLG) {
			// 開始回数カウントアップ
			GCMCommonUtilities.ReviewCountUp(getApplicationContext());
			// カウントが5となった場合に、ダイアログ表示（ポップアップ表示済みフラグ=falseの場合）
			// カウントが15となった場合に、ダイアログ表示（ポップアップ表示済みフラグ=falseの場合）
			// カウントが25となった場合に、ダイアログ表示（ポップアップ表示済みフラグ=falseの場合）
			SharedPreferences pref = getSharedPreferences(GCMCommonUtilities.PREF_KEY, MODE_PRIVATE);
			// The counter was incremented just above, so the first onCreate reads 1 and the dialog
			// fires on the 5th, 15th and 25th creation while POPUPFLG is still 0.
			int intReviewCount = pref.getInt(GCMCommonUtilities.REVIEWCOUNT, 0);
			int intPopupFlg = pref.getInt(GCMCommonUtilities.POPUPFLG, 0);
			if (intPopupFlg == 0
					&& (intReviewCount == 5 || intReviewCount == 15 || intReviewCount == 25)) {
				AlertDialog.Builder PopupDialog = new AlertDialog.Builder(this);
				PopupDialog.setTitle("レビューのお願い");
				PopupDialog.setMessage("いつもご利用頂きましてありがとうございます！Google Playでこのアプリのレビューを頂けますと、アプリ開発の励みになります！\n何卒よろしくお願いいたします！");
				// APIレベルによる処理分け　Rearrange Buttons
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					PopupDialog.setPositiveButton("協力してあげる", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// ポップアップ表示済みフラグセット
							SharedPreferences pref = getSharedPreferences(GCMCommonUtilities.PREF_KEY, MODE_PRIVATE);
							// Setting POPUPFLG to 1 ends all further prompts, even when the
							// counter later reaches 15 or 25.
							if (pref.getInt(GCMCommonUtilities.POPUPFLG, 0) == 0) {
								SharedPreferences.Editor e = pref.edit();
								e.putInt(GCMCommonUtilities.POPUPFLG, 1);
								e.commit();
							}
							// マーケットジャンプ
							String strMarketURL =  "https://play.google.com/store/apps/details?id=" + getPackageName();
							Uri uri = Uri.parse(strMarketURL);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
							startActivity(intent);

						}
					});
				} else {
					PopupDialog.setPositiveButton("後で", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 後でボタン
							// 25回だった場合は、ポップアップ表示済みフラグセット
							SharedPreferences pref = getSharedPreferences(GCMCommonUtilities.PREF_KEY, MODE_PRIVATE);
							int intReviewCount = pref.getInt(GCMCommonUtilities.REVIEWCOUNT, 0);
							// Postponing ends the prompt only on the last scheduled count: at 5 or
							// 15 the flag stays 0 and the dialog returns at the next one, while at
							// 25 no later count could show it.
							if (intReviewCount == 25) {
								if (pref.getInt(GCMCommonUtilities.POPUPFLG, 0) == 0) {
									SharedPreferences.Editor e = pref.edit();
									e.putInt(GCMCommonUtilities.POPUPFLG, 1);
									e.commit();
								}
							}
						}
					});
				}
				// 表示しないボタン
				PopupDialog.setNeutralButton("以降表示しない", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// ポップアップ表示済みフラグセット
						SharedPreferences pref = getSharedPreferences(GCMCommonUtilities.PREF_KEY, MODE_PRIVATE);
						if (pref.getInt(GCMCommonUtilities.POPUPFLG, 0) == 0) {
							SharedPreferences.Editor e = pref.edit();
							e.putInt(GCMCommonUtilities.POPUPFLG, 1);
							e.commit();
						}
					}
				});
				// APIレベルによる処理分け　Rearrange Buttons
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					PopupDialog.setNegativeButton("後で", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 後でボタン
							// 25回だった場合は、ポップアップ表示済みフラグセット
							SharedPreferences pref = getSharedPreferences(GCMCommonUtilities.PREF_KEY, MODE_PRIVATE);
							int intReviewCount = pref.getInt(GCMCommonUtilities.REVIEWCOUNT, 0);
							if (intReviewCount == 25) {
								if (pref.getInt(GCMCommonUtilities.POPUPFLG, 0) == 0) {
									SharedPreferences.Editor e = pref.edit();
									e.putInt(GCMCommonUtilities.POPUPFLG, 1);
									e.commit();
								}
							}
						}
					});
				} else {
					PopupDialog.setNegativeButton("協力してあげる", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// ポップアップ表示済みフラグセット
							SharedPreferences pref = getSharedPreferences(GCMCommonUtilities.PREF_KEY, MODE_PRIVATE);
							if (pref.getInt(GCMCommonUtilities.POPUPFLG, 0) == 0) {
								SharedPreferences.Editor e = pref.edit();
								e.putInt(GCMCommonUtilities.POPUPFLG, 1);
								e.commit();
							}
							// マーケットジャンプ
							String strMarketURL =  "https://play.google.com/store/apps/details?id=" + getPackageName();
							Uri uri = Uri.parse(strMarketURL);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
							startActivity(intent);
						}
					});
				}
				//外側クリックによる終了許可
				PopupDialog.setCancelable(true);

				PopupDialog.create();
				// Back or an outside touch runs no button handler, so POPUPFLG stays 0 and the
				// next scheduled count prompts again.
				PopupDialog.show();
			}
		}

		// 情報取得
		if (GCMCommonUtilities.INFO_FLG) {
			// 起動回数カウントアップ
			GCMCommonUtilities.InfoTotalCountUp(getApplicationContext());
			// ３回目以降の起動に限定する
			SharedPreferences pref = getSharedPreferences(GCMCommonUtilities.PREF_KEY, MODE_PRIVATE);
			int intTotalCount = pref.getInt(GCMCommonUtilities.TOTALCOUNT, 0);
			// TOTALCOUNT was just incremented, so the first two launches read 1 and 2 and skip the
			// fetch; every launch from the third on fetches.
			if (intTotalCount > 2) {
				// スレッドから情報の取得
				AsyncTaskThread thread = new AsyncTaskThread(this);
				// The worker gets the application context for the network call, while the task
				// keeps this activity to build its dialog on the UI thread.
				thread.execute(getApplicationContext());
				m_InfoThread = thread;
			}
		}
	}


	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
        // 利用終了をログに残す
        logDevStartToDB(GCMCommonUtilities.STOPAPPFLAG);
        // Prevents onDestroy from sending a second stop for the same session; the next onStart
        // clears it.
        m_StopLogged = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 情報取得が終わっていなければ止める（破棄した画面にダイアログを出さない）
		if (m_InfoThread != null) {
			// With cancel(false) a running request may finish, but a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute, so no dialog is built on a destroyed activity.
			m_InfoThread.cancel(false);
		}
        // 利用終了をログに残す（ホームボタンで残していなければ）
        if (!m_StopLogged) {
            // Covers exits that skip onUserLeaveHint, such as back or finish, so each session
            // still ends with one stop record.
            logDevStartToDB(GCMCommonUtilities.STOPAPPFLAG);
        }
	}




    protected void logDevStartToDB(final int stFlg) {
        final AbstractActivity parentActivity = this;
        // The post runs on a new thread because Android refuses network access on the main thread;
        // this method returns at once and errors are only printed.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                	 SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(parentActivity.getApplicationContext());
                 	 // An empty string is sent until registerOnServer has stored a registration
                 	 // id.
                 	 String regid = pref.getString(GCMCommonUtilities.REGISTRATIONID, "");

                    GCMCommonUtilities.insertDevStartLogtoDB(regid,parentActivity.getApplicationContext() ,stFlg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
