/*
 * Holds the push settings, preference key names and server endpoints the app shares, plus static
 * helpers for GCM registration, server posts and launch counters. insertRegIDtoDB,
 * insertDevStartLogtoDB and getInfo each post a UTF-8 form body over HttpURLConnection and treat
 * any status other than 200 as failure, reading the error body with streamToString.
 * registerOnServer links GCMRegistrar to the device registration post and stores the id in default
 * preferences only after the server accepts it. The counter helpers read, increment and commit
 * values in the PREF_KEY preferences file, which AbstractActivity and AsyncTaskThread read back.
 */
package com.seltenor.LuluSpeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * GCM共通ファンクション
 *
 */
public class GCMCommonUtilities {

    // 追加箇所 1 : GCM sender id を設定
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    // 追加箇所 2 : プッシュ通知を利用してるAppのActivity種類名を指定
    public static Class STARTUSINGACTIVITY = LuluSpeed.class;
    // 振動の秒数
    public static int VIBRATION_TIME = 2;
    // アイコンイメージの指定
    public static int NOTIFICATION_ICON = R.drawable.pushicon;
    // PUSHを利用しているか否かのフラグ
    public static boolean PUSH_FLG = true;
	/**
	 * These switch the rating prompt and the information fetch in AbstractActivity.onCreate;
	 * PUSH_FLG gates the push redirect in onStart.
	 */
	public static boolean REVIEW_FLG = true;
	public static boolean INFO_FLG = true;
	// 通知ID
    public static int NOTIFICATIONID = 0;

    /**
     * Each endpoint receives a form-encoded POST body built by the methods below.
     */
    public static final String SERVERREG_URL = "https://manage.example/and_manage/regdevice.php";
    public static final String DEVICELOG_URL = "https://manage.example/and_manage/logdevice.php";
    public static final String DEFAULT_URL = "https://manage.example/and_manage/defaulturl.php";
    /**
     * Sent as startflg to DEVICELOG_URL: 1 from onStart and 0 on leaving or destroy.
     */
    public static final int STARTAPPFLAG = 1;
    public static final int STOPAPPFLAG = 0;
    public static final String PREFERENCES_FILE_NAME = "PrefrencesFile";
    /**
     * This key lives in the default preferences, not in PREF_KEY; an empty value means the server
     * has not yet accepted a registration id.
     */
    public static final String REGISTRATIONID = "REGISTRATIONID";
    public static final String PUSHSTARTFLG = "PUSHSTARTFLG";
    /**
     * Stored as strings under PUSHSTARTFLG and compared with equals in AbstractActivity.onStart.
     */
    public static final String PUSHSTARTFROMPUSHFLG = "1";
    public static final String PUSHSTARTNOTFROMPUSHFLG = "0";

    /**
     * サーバーにレジストレーションIDを電文を送信する
     * @return 送信できた場合true
     */
    public static boolean insertRegIDtoDB(String regid, Context ctx) {
        // setDoOutput makes the connection a POST. The fields are duid, regid, pkgname, osver and
        // devmdl, each URL-encoded as UTF-8. Only HTTP 200 returns true; any exception, including
        // one raised while reading the error body, returns false, which makes registerOnServer
        // post again on a later call.
        try {
            URL url = new URL(SERVERREG_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);

            // ここにDB登録する内容を書く
            StringBuilder querySB = new StringBuilder();
            querySB.append("duid=").append(URLEncoder.encode(getUniqueDeviceID(ctx), CHARSET));
            querySB.append("&regid=").append(URLEncoder.encode(regid, CHARSET));
            querySB.append("&pkgname=").append(URLEncoder.encode(ctx.getPackageName(), CHARSET));
            querySB.append("&osver=").append(URLEncoder.encode(Build.VERSION.RELEASE,CHARSET));
            querySB.append("&devmdl=").append(URLEncoder.encode(Build.MODEL, CHARSET));

            PrintStream ps = new PrintStream(connection.getOutputStream());
            ps.print(querySB.toString());

            // getResponseCode sends the request and waits for the status; the success body is not
            // read.
            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != responseCode) {
                String responseMessage = streamToString(connection.getErrorStream());
                throw new IOException("status = " + responseCode + ", message = " + responseMessage);
            }
            // 応答はとれない
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * サーバーに起動・終了ログの電文を送信する
     */
    public static void insertDevStartLogtoDB(String regid, Context ctx, int startFlag) {
        // Same form as insertRegIDtoDB with startflg first. Failures are only printed and the
        // caller is not told, so a lost start or stop record is not sent again.
        try {
            URL url = new URL(DEVICELOG_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);

            // ここにDB登録する内容を書く
            StringBuilder querySB = new StringBuilder();
            querySB.append("startflg=").append(startFlag);
            querySB.append("&duid=").append(URLEncoder.encode(getUniqueDeviceID(ctx), CHARSET));
            querySB.append("&regid=").append(URLEncoder.encode(regid, CHARSET));
            querySB.append("&pkgname=").append(URLEncoder.encode(ctx.getPackageName(), CHARSET));
            querySB.append("&osver=").append(URLEncoder.encode(Build.VERSION.RELEASE,CHARSET));
            querySB.append("&devmdl=").append(URLEncoder.encode(Build.MODEL, CHARSET));

            PrintStream ps = new PrintStream(connection.getOutputStream());
            ps.print(querySB.toString());

            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != responseCode) {
                String responseMessage = streamToString(connection.getErrorStream());
                throw new IOException("status = " + responseCode + ", message = " + responseMessage);
            }
            // 応答はとれない
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Chunk size for streamToString; CHARSET is used both to encode form values and to decode
     * replies.
     */
    public static final int BUFFER_SIZE = 1024;
    public static final String CHARSET = "UTF-8";

    /**
     * Reads BUFFER_SIZE chunks until read returns -1, then decodes them as UTF-8, so an empty
     * stream gives an empty string. A null stream throws NullPointerException, which each caller's
     * catch block handles.
     */
    public static String streamToString(InputStream is) throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        int readBytes = is.read(bytes);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (readBytes > 0) {
            baos.write(bytes, 0, readBytes);
            readBytes = is.read(bytes);
        }

        return new String(baos.toByteArray(), CHARSET);
    }

    /*
     * 固有のIDを取得する
     */
    public static String getUniqueDeviceID(Context context) {
        // ANDROID_ID is sent as duid in every post.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // Returned unchanged when the package lookup throws, so callers get an empty string
        // instead of an exception.
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 登録
     */
    public static void registerOnServer(final Context ctx) {
        // デバイスが GCM を利用できるかチェックする、GCM を利用できない Android の場合は、例外が送出する
        GCMRegistrar.checkDevice(ctx);

        // マニフェストの設定をチェックする、開発者が正しく設定するようにするため、開発で利用
        GCMRegistrar.checkManifest(ctx);

        // Android 端末に登録された レジストレーション ID を取得
        final String regId = GCMRegistrar.getRegistrationId(ctx);
        // Reached only if checkDevice and checkManifest did not throw; their exceptions are not
        // caught here and go to the caller before any registration.
        Log.v("GCMCommonUtilities", "got regid");

        // regId が空
        if (TextUtils.isEmpty(regId)) {
            // プッシュ通知サーバにアプリの登録を行う
            GCMRegistrar.register(ctx, SENDER_ID);
            // プッシュ通知サーバの登録に成功した場合は、GCMIntentService の onRegistered()
            // を呼び出すので、プッシュ通知サーバに登録が成功したregIdを、アプリの持つサーバに送信
        } else {
            // An id already held by GCMRegistrar is posted only while REGISTRATIONID in the
            // default preferences is still empty.
            Log.v("GCMCommonUtilities", "Already registered.");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            if (TextUtils.isEmpty(settings.getString(GCMCommonUtilities.REGISTRATIONID, ""))) {
                // The post runs on a new thread because the main thread refuses network calls. The
                // id is stored only when insertRegIDtoDB returns true, so a failure leaves the key
                // empty and the next call posts again; after a success, later calls skip the post.
                Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // 送信できた場合だけ保存する（できなければ次回起動時に再送）
                                        if (insertRegIDtoDB(regId,ctx)) {
                                            // 新規インストール
                                            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                                                    .putString(GCMCommonUtilities.REGISTRATIONID, regId).commit();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                thread.start();
            }
        }
    }

    public static String getDefaultURL() {
        return DEFAULT_URL;
    }

    /**
     * 開始回数アップ
     */
    public static void ReviewCountUp(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(GCMCommonUtilities.PREF_KEY, Context.MODE_PRIVATE);
        // A missing key reads 0, so the first call stores 1. AbstractActivity.onCreate calls this
        // before reading the count, so the scheduled counts include the current launch.
        int intReviewCount = pref.getInt(GCMCommonUtilities.REVIEWCOUNT, 0);
        intReviewCount++;
        SharedPreferences.Editor e = pref.edit();
        e.putInt(GCMCommonUtilities.REVIEWCOUNT, intReviewCount);
        e.commit();
    }

    /**
     * 開始回数アップ
     */
    public static void InfoTotalCountUp(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(GCMCommonUtilities.PREF_KEY, Context.MODE_PRIVATE);
        // Same increment for TOTALCOUNT, which lets the information fetch run from the third
        // launch on.
        int intTotalCount = pref.getInt(GCMCommonUtilities.TOTALCOUNT, 0);
        intTotalCount++;
        SharedPreferences.Editor e = pref.edit();
        e.putInt(GCMCommonUtilities.TOTALCOUNT, intTotalCount);
        e.commit();
    }

    /**
     * 情報取得回数アップ
     */
    public static void InfoCountUp(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(GCMCommonUtilities.PREF_KEY, Context.MODE_PRIVATE);
        // Bumped once per non-empty getInfo reply; AsyncTaskThread may then set it back to 1 when
        // a new message arrives.
        int intInfoCount = pref.getInt(GCMCommonUtilities.INFOCOUNT, 0);
        intInfoCount++;
        SharedPreferences.Editor e = pref.edit();
        e.putInt(GCMCommonUtilities.INFOCOUNT, intInfoCount);
        e.commit();
    }

    // プリファレンスキー名
    public static final String INFOCOUNT = "InfoCount";
    /**
     * Key names inside the private preferences file named by PREF_KEY. Counters read 0 when
     * absent, and the flags use 0 for unset and 1 for set.
     */
    public static final String REVIEWCOUNT = "ReviewCount";
    public static final String TOTALCOUNT = "TotalCount";
    public static final String POPUPFLG = "PopupFlg";
    public static final String PREF_KEY = "Review";


    /**
     * INFOPOPUPFLG marks the current message as done and is reset when PREMSGNUM rises;
     * INFONOTPOPUPFLG stops all messages; PREMSGNUM holds the highest message number seen.
     */
    public static final String INFOPOPUPFLG = "InfoPopupFlg";
    public static final String INFONOTPOPUPFLG = "InfoNoPopupFlg";
    public static final String PREMSGNUM = "PreMsgNum";

    /**
     * 情報取得先URL
     */
    public static final String GETINFO_URL = "https://manage.example/and_manage/getnewinfo.php";

    /**
     * 情報取得の電文を送信する
     */
    public static String getInfo(Context ctx) {
        // Posts only pkgname and returns the reply body. Any error or non-200 status returns an
        // empty string, which AsyncTaskThread treats as no result.
        String strTemp = "";
        try {
            URL url = new URL(GETINFO_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);

            // 送信する内容を書く
            StringBuilder querySB = new StringBuilder();
            querySB.append("pkgname=").append(URLEncoder.encode(ctx.getPackageName(), CHARSET));

            PrintStream ps = new PrintStream(connection.getOutputStream());
            ps.print(querySB.toString());

            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != responseCode) {
                String responseMessage = streamToString(connection.getErrorStream());
                throw new IOException("status = " + responseCode + ", message = " + responseMessage);

            } else {
                // 応答をとる
                try {
                    // A failure while reading the body is caught here, so strTemp stays empty and
                    // the method still returns normally.
                    strTemp = streamToString(connection.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strTemp;
    }

}
