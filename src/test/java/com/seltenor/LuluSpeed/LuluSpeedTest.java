/*
 * Robolectric tests that drive the app's activities and push service against a local ManageServer.
 * setUp gives each test a new server and an empty info file, and sends HTTPS through that server
 * using the JVM's proxy and trust store properties. It also sets the device id and makes AsyncTask
 * work run at once, while the results wait for the main looper. The server queues each request it
 * answers in server.received, which received() polls by name. Start and dialog counters live in
 * the GCMCommonUtilities.PREF_KEY preferences; the registration id and push-start flag live in the
 * default preferences.
 */
package com.seltenor.LuluSpeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import manage.ManageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LuluSpeedTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ManageServer server;
	private Path infoFile;

	@Before
	public void setUp() throws Exception {
		infoFile = Files.createTempFile("info", ".txt");
		// The server comes first because its constructor writes ManageServer.KEYSTORE with keytool
		// when the file is missing, and that file then serves as the trust store.
		startServer();
		System.setProperty("javax.net.ssl.trustStore", ManageServer.KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", ManageServer.PASSWORD);
		// the device's part: its id, which the logs send
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// AsyncTaskThread's worker runs at once; its result waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		Files.delete(infoFile);
	}

	private void startServer() throws Exception {
		// Port 0 takes a free port, and the proxy port property follows it, so calling this again
		// after stop points the app at the new server.
		server = new ManageServer(0, infoFile);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.port()));
	}

	private ActivityController<LuluSpeed> launch() {
		// Cleared so that getLatestDialog gives null unless this launch showed a dialog; the null
		// checks on launchForDialog rely on it.
		ShadowDialog.reset();
		return Robolectric.buildActivity(LuluSpeed.class).setup();
	}

	private AlertDialog launchForDialog() {
		launch();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs whatever the click posted to the main looper before the test checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next request that the server received and that starts with the prefix. */
	private String received(String prefix) throws InterruptedException {
		// Waits up to 10 s for each record and drops records with other prefixes, so a later call
		// never sees them; 10 s with nothing new fails the test.
		for (String record; (record = server.received.poll(10, TimeUnit.SECONDS)) != null; ) {
			if (record.startsWith(prefix)) {
				return record;
			}
		}
		fail("no " + prefix);
		// fail throws, but Java still requires a return here.
		return null;
	}

	/** Runs the service that the app started, as the system would. */
	private void runService(Intent intent) {
		// Creates the service, then calls onHandleIntent on the test thread, so the callbacks
		// finish before the next line runs.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	private SharedPreferences review() {
		return app.getSharedPreferences(GCMCommonUtilities.PREF_KEY, Context.MODE_PRIVATE);
	}

	private SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void writeInfo(String lines) throws Exception {
		Files.write(infoFile, lines.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void launch_countsTheStart() {
		// The launcher entry resolves to LuluSpeed, and one full run from start to destroy counts
		// 1 in both REVIEWCOUNT and TOTALCOUNT.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LuluSpeed.class.getName(), launcher.getComponent().getClassName());
		launch().pause().stop().destroy();
		assertEquals(1, review().getInt(GCMCommonUtilities.REVIEWCOUNT, 0));
		assertEquals(1, review().getInt(GCMCommonUtilities.TOTALCOUNT, 0));
	}

	@Test
	public void launch_registersForPushOnce() throws Exception {
		launch();
		// The launch started GCMIntentService with the registration intent; running it calls
		// onRegistered, which posts regdevice.php and saves the id.
		runService(shadowOf(app).getNextStartedService());
		String regId = settings().getString(GCMCommonUtilities.REGISTRATIONID, "");
		assertTrue(received("regdevice.php").startsWith("regdevice.php {duid=device-1, regid=" + regId + ", pkgname=" + app.getPackageName()));
		assertTrue(regId.length() > 0);

		// With the id saved, a launch starts no registration service.
		launch();
		assertNull(shadowOf(app).getNextStartedService());

		// known to the registrar, not yet saved: not saved while the server can't be reached, then sent once
		settings().edit().remove(GCMCommonUtilities.REGISTRATIONID).commit();
		// The send fails while the server is down, so the preference stays empty.
		server.stop();
		launch();
		assertEquals("", settings().getString(GCMCommonUtilities.REGISTRATIONID, ""));
		// A new server on a new port; the next launch resends the id that the registrar kept.
		startServer();
		launch();
		assertTrue(received("regdevice.php").contains("regid=" + regId));
		// The id is saved after the reply, off the test thread, so this waits up to 100 × 100 ms =
		// 10 s.
		for (int i = 0; i < 100 && settings().getString(GCMCommonUtilities.REGISTRATIONID, "").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(regId, settings().getString(GCMCommonUtilities.REGISTRATIONID, ""));
	}

	@Test
	public void launch_logsStartAndStop() throws Exception {
		settings().edit().putString(GCMCommonUtilities.REGISTRATIONID, "reg-1").commit();
		ActivityController<LuluSpeed> controller = launch();
		// startflg is 1 when the screen starts and 0 when it stops; %d takes each value in turn.
		String log = "logdevice.php {startflg=%d, duid=device-1, regid=reg-1, pkgname=" + app.getPackageName();
		received(String.format(log, 1));
		controller.pause().stop().destroy();
		received(String.format(log, 0));
		controller = launch();
		received(String.format(log, 1));
		// Leaving by the user, without a destroy, also sends the stop log.
		controller.userLeaving();
		received(String.format(log, 0));
	}

	@Test
	public void pushMessage_notifiesAndOpensThePopup() {
		// This is the action that the base service routes to onMessage.
		runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "お知らせ").putExtra("message", "新曲です"));

		// NOTIFICATIONID now holds the id that onMessage just used.
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GCMCommonUtilities.NOTIFICATIONID);
		assertEquals("お知らせ", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("新曲です", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.pushicon, notification.getSmallIcon().getResId());
		// Index 0 is the delay before vibrating and index 1 the vibration in ms, so a
		// VIBRATION_TIME of 3 gives 3000.
		assertEquals(GCMCommonUtilities.VIBRATION_TIME * 1000L, notification.vibrate[1]);
		assertEquals(LuluSpeed.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(GCMCommonUtilities.PUSHSTARTFROMPUSHFLG, settings().getString(GCMCommonUtilities.PUSHSTARTFLG, ""));

		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), popup.getComponent().getClassName());
		assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The popup intent carries no extras, so the texts shown come from what onMessage kept.
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, popup).setup().get();
		assertEquals("お知らせ", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("新曲です", ((TextView) dialog.findViewById(R.id.txtText)).getText().toString());

		// Show opens LuluSpeed with NEW_TASK and CLEAR_TOP and finishes the popup; Close, below,
		// only finishes it.
		dialog.findViewById(R.id.btnShow).performClick();
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals(LuluSpeed.class.getName(), game.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, game.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		assertTrue(dialog.isFinishing());

		dialog = Robolectric.buildActivity(DialogActivity.class, popup).setup().get();
		dialog.findViewById(R.id.btnClose).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void startFromPush_opensTheDefaultPage() {
		runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "t").putExtra("message", "m"));
		// Drops the popup intent so that the next intent read is the one from the launch.
		shadowOf(app).getNextStartedActivity();
		// The flag set by the message makes this launch open GCMWebIntroActivity, reset the flag
		// and clear every notification, so the launch after it opens nothing.
		launch();

		Intent intro = shadowOf(app).getNextStartedActivity();
		assertEquals(GCMWebIntroActivity.class.getName(), intro.getComponent().getClassName());
		GCMWebIntroActivity browser = Robolectric.buildActivity(GCMWebIntroActivity.class, intro).setup().get();
		// The content view's only child is the WebView that onCreate set.
		WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(GCMCommonUtilities.getDefaultURL(), shadowOf(webView).getLastLoadedUrl());
		assertEquals(GCMCommonUtilities.PUSHSTARTNOTFROMPUSHFLG, settings().getString(GCMCommonUtilities.PUSHSTARTFLG, ""));
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

		launch();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void fifthLaunch_asksForAReview() {
		// This launch raises the count to 5, which shows the rating request.
		review().edit().putInt(GCMCommonUtilities.REVIEWCOUNT, 4).commit();
		AlertDialog dialog = launchForDialog();
		assertTrue(dialog.isShowing());
		// The negative button opens the store page and sets POPUPFLG, so the request does not show
		// again.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, review().getInt(GCMCommonUtilities.POPUPFLG, 0));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
	}

	@Test
	public void reviewRequest_laterAndNever() {
		// While POPUPFLG is 0, the request shows at counts 5, 15 and 25; counts 1 and 6 show
		// nothing.
		assertNull(launchForDialog());
		review().edit().putInt(GCMCommonUtilities.REVIEWCOUNT, 4).commit();
		// Positive at count 5 leaves POPUPFLG at 0; positive at 25 sets it, and so does neutral at
		// 15.
		click(launchForDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, review().getInt(GCMCommonUtilities.POPUPFLG, 0));
		assertNull(launchForDialog());

		review().edit().putInt(GCMCommonUtilities.REVIEWCOUNT, 24).commit();
		click(launchForDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, review().getInt(GCMCommonUtilities.POPUPFLG, 0));

		review().edit().putInt(GCMCommonUtilities.REVIEWCOUNT, 14).putInt(GCMCommonUtilities.POPUPFLG, 0).commit();
		click(launchForDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, review().getInt(GCMCommonUtilities.POPUPFLG, 0));
		review().edit().putInt(GCMCommonUtilities.REVIEWCOUNT, 24).commit();
		assertNull(launchForDialog());
	}

	@Test
	public void thirdLaunch_showsTheNewestInfo() throws Exception {
		// The server answers with the highest-numbered message for the package asked about, so
		// message 2 is expected and message 9 never appears.
		writeInfo("1," + app.getPackageName() + ",古い,前の話,2026-12-01,http://example.com/1\n"
				+ "2," + app.getPackageName() + ",新着,新しい話,2026-12-02,http://example.com/2\n"
				+ "9,other.app,他,他の話,2026-12-03,http://example.com/9\n");
		// The first two launches show no info dialog; the third does.
		launch();
		launch();
		assertNull(ShadowDialog.getLatestDialog());
		AlertDialog dialog = launchForDialog();
		assertTrue(received("getnewinfo.php").contains("pkgname=" + app.getPackageName()));
		assertEquals("新着", shadowOf(dialog).getTitle().toString());
		assertEquals("新しい話", shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		// The negative button opens the message's URL and sets INFOPOPUPFLG, so the same message
		// does not show again, while a higher-numbered one below still does.
		assertEquals("http://example.com/2", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals(1, review().getInt(GCMCommonUtilities.INFOPOPUPFLG, 0));
		assertNull(launchForDialog());

		writeInfo("3," + app.getPackageName() + ",次,次の話,2026-12-04,http://example.com/3\n");
		assertEquals("次", shadowOf(launchForDialog()).getTitle().toString());

		// the screen closed before the answer came: nothing shows on it
		List<Runnable> pending = new ArrayList<>();
		// Tasks are held until the screen is destroyed, and their results must then show nothing.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		launch().pause().stop().destroy();
		pending.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void info_showsAtCountsOneTwoFiveUntilDismissed() throws Exception {
		// past the review request's fifth launch
		review().edit().putInt(GCMCommonUtilities.TOTALCOUNT, 2).putInt(GCMCommonUtilities.REVIEWCOUNT, 5).commit();
		assertNull(launchForDialog());
		// With the info file empty the server answers 0 and no dialog shows, but INFOCOUNT still
		// becomes 1.
		assertEquals(1, review().getInt(GCMCommonUtilities.INFOCOUNT, 0));

		writeInfo("1," + app.getPackageName() + ",題,話,2026-12-01,http://example.com/1\n");
		// Once message 1 is in the file, the first, second and fifth launches show it and the
		// third and fourth do not; positive on the fifth sets INFOPOPUPFLG.
		click(launchForDialog(), AlertDialog.BUTTON_POSITIVE);
		click(launchForDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(launchForDialog());
		assertNull(launchForDialog());
		click(launchForDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, review().getInt(GCMCommonUtilities.INFOPOPUPFLG, 0));
		assertNull(launchForDialog());

		writeInfo("2," + app.getPackageName() + ",題,話,2026-12-02,http://example.com/2\n");
		// Neutral sets INFONOTPOPUPFLG, after which even a newer message shows nothing.
		click(launchForDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, review().getInt(GCMCommonUtilities.INFONOTPOPUPFLG, 0));
		writeInfo("3," + app.getPackageName() + ",題,話,2026-12-03,http://example.com/3\n");
		assertNull(launchForDialog());
	}
}
