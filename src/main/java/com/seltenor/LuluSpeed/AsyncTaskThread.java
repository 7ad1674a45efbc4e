/*
 * Fetches the server's current information message off the UI thread and then, on the UI thread,
 * decides from counters in the PREF_KEY preferences file whether to show it. doInBackground calls
 * GCMCommonUtilities.getInfo. onPostExecute parses the comma-separated reply, resets the counters
 * when a higher message number arrives, and shows a dialog on fixed counts. The dialog's buttons
 * open the message URL or set flags that stop later showings.
 */
package com.seltenor.LuluSpeed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

/**
 * スレッド処理
 *
 */
public class AsyncTaskThread extends AsyncTask<Context, Void, String> {
	/**
	 * Receives the dialog and the browser intent; AbstractActivity cancels the task in onDestroy,
	 * so onPostExecute does not run for a destroyed activity.
	 */
	private AbstractActivity m_Activity;

	public AsyncTaskThread(AbstractActivity activity) {
		m_Activity = activity;
	}

	/**
	 * ワーカースレッド
	 */
	@Override
	protected String doInBackground(Context... params) {
		// Only the first parameter is used. getInfo returns an empty string on any failure, never
		// null.
		return GCMCommonUtilities.getInfo(params[0]);
	}

	/**
	 * UIスレッド
	 */
	@Override
	protected void onPostExecute(String resString) {
		// An empty reply means the request failed, so nothing is counted or shown; any other
		// reply, including "0", bumps INFOCOUNT.
		if (!resString.equals("")) {
			// カウントアップ
			GCMCommonUtilities.InfoCountUp(m_Activity);
			// PreMsgNumが前回より大きい場合には、情報ポップアップ表示済みフラグをクリアし、カウントを1に戻す
			// カウントが1、2、5となった場合に、ダイアログ表示（ポップアップ表示済みフラグ=falseの場合）
			SharedPreferences pref = m_Activity.getSharedPreferences(GCMCommonUtilities.PREF_KEY, Context.MODE_PRIVATE);
			// Read after the increment, so it already includes this fetch.
			int intInfoCount = pref.getInt(GCMCommonUtilities.INFOCOUNT, 0);

			// Stringから変換　レスポンスデータの分析
			if (!resString.equals("0")) {
				// Index 0 holds the message number, 2 the title, 3 the body and 5 the URL; indexes
				// 1 and 4 are not read.
				String[] strRecord = resString.split(",", 0);
				int intMsgNum = Integer.parseInt(strRecord[0]);
				// A new message is detected by a larger number. With PREMSGNUM 3 stored, a reply
				// of 4 stores 4, clears INFOPOPUPFLG and sets INFOCOUNT to 1, so the message shows
				// at once. An equal or smaller number changes nothing.
				if (pref.getInt(GCMCommonUtilities.PREMSGNUM, 0) < intMsgNum) {
					// 更新有りの場合
					SharedPreferences.Editor e = pref.edit();
					e.putInt(GCMCommonUtilities.PREMSGNUM, intMsgNum);
					e.putInt(GCMCommonUtilities.INFOPOPUPFLG, 0);
					e.putInt(GCMCommonUtilities.INFOCOUNT, 1);
					e.commit();
					// The local copy was read before the reset, so it is updated to match the
					// stored value.
					intInfoCount = 1;
				}

				// Counts 1, 2 and 5 show the dialog, that is, a message's first, second and fifth
				// fetch. INFOPOPUPFLG blocks only the current message and is cleared by the next
				// new one, while nothing in this code clears INFONOTPOPUPFLG once it is set.
				if (pref.getInt(GCMCommonUtilities.INFOPOPUPFLG, 0) == 0
						&& pref.getInt(GCMCommonUtilities.INFONOTPOPUPFLG, 0) == 0
						&& (intInfoCount == 1
						|| intInfoCount == 2
						|| intInfoCount == 5)) {
					// 各項目の表示
					String strTitle =strRecord[2];
					String strMessage = strRecord[3];
					// Final so the click handlers can capture it.
					final String strURL = strRecord[5];
					//メッセージダイアログ生成
					AlertDialog.Builder InfoDialog = new AlertDialog.Builder(m_Activity);
					InfoDialog.setTitle(strTitle);
					InfoDialog.setMessage(strMessage);

					// APIレベルによる処理分け　RearrangeButtons
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// As in AbstractActivity, yes and no swap between the positive and
						// negative slots by API level; the handlers in each pair do the same work.
						InfoDialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// ポップアップ表示済みフラグセット
								SharedPreferences pref = m_Activity.getSharedPreferences(GCMCommonUtilities.PREF_KEY, Context.MODE_PRIVATE);
								// Once marked, this message stays hidden until a larger message
								// number arrives.
								if (pref.getInt(GCMCommonUtilities.INFOPOPUPFLG, 0) == 0) {
									SharedPreferences.Editor e = pref.edit();
									e.putInt(GCMCommonUtilities.INFOPOPUPFLG, 1);
									e.commit();
								}
								//メッセージで指定されたURLにブラウザジャンプする
								Uri uri = Uri.parse(strURL);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
								m_Activity.startActivity(intent);
							}
						});
					} else {
						InfoDialog.setPositiveButton("いいえ", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//5回だった場合は、ポップアップ表示済みフラグをセットする
								SharedPreferences pref = m_Activity.getSharedPreferences(GCMCommonUtilities.PREF_KEY, Context.MODE_PRIVATE);
								int intInfoCount = pref.getInt(GCMCommonUtilities.INFOCOUNT, 0);
								// Declining ends showing only at count 5, the last scheduled one;
								// at 1 or 2 the dialog returns on a later fetch.
								if (intInfoCount == 5) {
									if (pref.getInt(GCMCommonUtilities.INFOPOPUPFLG, 0) == 0) {
										SharedPreferences.Editor e = pref.edit();
										e.putInt(GCMCommonUtilities.INFOPOPUPFLG, 1);
										e.commit();
									}
								}
							}
						});
					}

					InfoDialog.setNeutralButton("以降表示しない", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 以降表示しないフラグセット
							SharedPreferences pref = m_Activity.getSharedPreferences(GCMCommonUtilities.PREF_KEY, Context.MODE_PRIVATE);
							// Stops every later message, not just this one, because the show check
							// requires this flag to be 0.
							if (pref.getInt(GCMCommonUtilities.INFONOTPOPUPFLG, 0) == 0) {
								SharedPreferences.Editor e = pref.edit();
								e.putInt(GCMCommonUtilities.INFONOTPOPUPFLG, 1);
								e.commit();
							}
						}
					});

					// APIレベルによる処理分け　Rearrange Buttons
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						InfoDialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//5回だった場合は、ポップアップ表示済みフラグをセットする
								SharedPreferences pref = m_Activity.getSharedPreferences(GCMCommonUtilities.PREF_KEY, Context.MODE_PRIVATE);
								int intInfoCount = pref.getInt(GCMCommonUtilities.INFOCOUNT, 0);
								if (intInfoCount == 5) {
									if (pref.getInt(GCMCommonUtilities.INFOPOPUPFLG, 0) == 0) {
										SharedPreferences.Editor e = pref.edit();
										e.putInt(GCMCommonUtilities.INFOPOPUPFLG, 1);
										e.commit();
									}
								}
							}
						});
					} else {
						InfoDialog.setNegativeButton("はい", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// ポップアップ表示済みフラグセット
								SharedPreferences pref = m_Activity.getSharedPreferences(GCMCommonUtilities.PREF_KEY, Context.MODE_PRIVATE);
								if (pref.getInt(GCMCommonUtilities.INFOPOPUPFLG, 0) == 0) {
									SharedPreferences.Editor e = pref.edit();
									e.putInt(GCMCommonUtilities.INFOPOPUPFLG, 1);
									e.commit();
								}
								//メッセージで指定されたURLにブラウザジャンプする
								Uri uri = Uri.parse(strURL);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
								m_Activity.startActivity(intent);
							}
						});
					}

					//外側クリックによる終了許可
					InfoDialog.setCancelable(true);
					//作成
					InfoDialog.create();
					//表示
					InfoDialog.show();
				}
			}
		}
	}
}
