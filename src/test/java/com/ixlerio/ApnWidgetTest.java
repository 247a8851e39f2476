/*
 * Drives the APN widget under Robolectric from end to end. Each test seeds three APN rows into the
 * in-memory carriers provider, places or broadcasts to ApnWidget_1_3, then reads back APN values,
 * button drawables, toasts, started activities, services and alarms. Widget broadcasts run on the
 * main looper, so each send is followed by idle(). Services the widget starts are only recorded,
 * and press() feeds them into the one ServiceController built in setUp, so service state carries
 * from press to press within a test.
 */
package com.ixlerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixlerio.stubs.TelephonyCarriersProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApnWidgetTest.ShadowPartialAppWidgetManager.class)
public class ApnWidgetTest {

	/**
	 * Robolectric's AppWidgetManager drops partial updates; this plays the launcher's: merged into
	 * the widget's last full views, which a rebuilt widget shows, and applied to its view.
	 */
	@Implements(AppWidgetManager.class)
	public static class ShadowPartialAppWidgetManager extends ShadowAppWidgetManager {
		/**
		 * Keyed by widget id and holds the object passed in each full update, which later partial
		 * updates merge into; a partial update for an id with no full update finds null here and
		 * throws.
		 */
		private final Map<Integer, RemoteViews> fullViews = new HashMap<>();

		@Implementation
		@Override
		protected void updateAppWidget(int appWidgetId, RemoteViews views) {
			// Stored before delegating so that a later rebuild shows what partial updates merged
			// in, which resetTurnsApnsOnAndStopsAutoSwitching relies on after its rotation.
			fullViews.put(appWidgetId, views);
			super.updateAppWidget(appWidgetId, views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
			// Merging first keeps the stored views current for rebuilds; reapplying only the
			// partial actions then changes the live view without rebuilding it.
			fullViews.get(appWidgetId).mergeRemoteViews(views);
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
			// Each id goes through the single-id form, so every id needs a full update first.
			for (int appWidgetId : appWidgetIds) {
				partiallyUpdateAppWidget(appWidgetId, views);
			}
		}
	}

	/**
	 * Same URI that ApnDao queries and updates, so the tests read the table the code under test
	 * changes.
	 */
	private static final Uri CARRIERS = Uri.parse("content://telephony/carriers");
	/**
	 * Inserted in this order, so their _id values rise in this order too.
	 */
	private static final List<String> APNS = Arrays.asList("cmnet", "cmwap", "3gnet");
	private static final int WIDGET_ID = 7;

	private Application app;
	private ShadowAppWidgetManager widgets;
	/**
	 * One instance per test; every start command from press() reaches it, so receivers it
	 * registers persist across presses.
	 */
	private ServiceController<ScreenONAndOFFService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Registered before the inserts below so they land in this provider; the authority matches
		// CARRIERS.
		Robolectric.setupContentProvider(TelephonyCarriersProvider.class, "telephony");
		for (String apn : APNS) {
			ContentValues values = new ContentValues();
			values.put("apn", apn);
			app.getContentResolver().insert(CARRIERS, values);
		}
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		service = Robolectric.buildService(ScreenONAndOFFService.class).create();
	}

	private List<String> apns() {
		List<String> apns = new ArrayList<>();
		// Ordering by _id keeps the list aligned with APNS, so equality compares row by row.
		try (Cursor cursor = app.getContentResolver().query(CARRIERS, null, null, null, "_id")) {
			while (cursor.moveToNext()) {
				apns.add(cursor.getString(cursor.getColumnIndexOrThrow("apn")));
			}
		}
		return apns;
	}

	private void setMobile(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the mobile network's state is set; the tests expect CONNECTED to draw p01_3 and
		// DISCONNECTED p01_1 on the first button.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				null, ConnectivityManager.TYPE_MOBILE, 0, true, state));
	}

	/** Places the widget as a launcher does: binds an id, then sends APPWIDGET_UPDATE. */
	private void placeWidget() {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, ApnWidget_1_3.class);
		info.initialLayout = R.layout.widget_main_1_3;
		// The id is bound before the broadcast so the widget's update has a view to fill.
		widgets.addBoundWidget(WIDGET_ID, info);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(app, ApnWidget_1_3.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { WIDGET_ID }));
		idle();
	}

	/** Sends a button's action to the widget, then hands what ScreenReceiver started to the service. */
	private void press(String action) {
		app.sendBroadcast(new Intent(app, ApnWidget_1_3.class).setAction(action));
		idle();
		Intent started;
		// Drains every recorded start, oldest first, so a press that starts several commands
		// applies them all in order.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			service.withIntent(started).startCommand(0, 1);
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ImageView button(int id) {
		return widgets.getViewFor(WIDGET_ID).findViewById(id);
	}

	private void assertShows(int id, int drawable) {
		// Compares the resource the drawable was created from, which identifies the image the
		// button shows.
		assertEquals(drawable, shadowOf(button(id).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Expected table after switchApnState(0): each value with the mark appended, for example cmnet
	 * becomes cmnet_apnoff.
	 */
	private static List<String> marked() {
		List<String> marked = new ArrayList<>();
		for (String apn : APNS) {
			marked.add(apn + "_apnoff");
		}
		return marked;
	}

	@Test
	public void placedWidgetShowsStateAndEachButtonSendsItsAction() {
		setMobile(NetworkInfo.State.CONNECTED);
		// With AUTO_ON saved and mobile connected, placement is expected to draw the first two
		// buttons on (p01_3, p02_3) and the third off (p03_1).
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AUTO_ON", true).commit();
		placeWidget();

		assertShows(R.id.ImageView01, R.drawable.p01_3);
		assertShows(R.id.ImageView02, R.drawable.p02_3);
		assertShows(R.id.ImageView03, R.drawable.p03_1);
		int[] ids = { R.id.ImageView01, R.id.ImageView02, R.id.ImageView03, R.id.ImageView04, R.id.ImageView05 };
		List<String> sent = new ArrayList<>();
		for (int id : ids) {
			// The last recorded broadcast after each click is taken as that button's action, so a
			// button that sent nothing would repeat the previous action.
			button(id).performClick();
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			sent.add(broadcasts.get(broadcasts.size() - 1).getAction());
		}
		assertEquals(Arrays.asList(ApnWidget_1_3.Action_3G_CLOSE, ApnWidget_1_3.Action_AUTO_ON_CLOSE,
				ApnWidget_1_3.Action_AUTO_OFF_OPEN, ApnWidget_1_3.Action_RESET_DATA,
				ApnWidget_1_3.Action_HELP), sent);
	}

	@Test
	public void threeGOnTurnsApnsOnAndOpensSettingsWithoutMobileData() {
		// All APNs are marked first so the open action has marks to remove; with mobile
		// disconnected it is also expected to open wireless settings and ask the service for a
		// STATUS_3G refresh.
		new ApnDao(app.getContentResolver()).switchApnState(0);
		setMobile(NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(app, ApnWidget_1_3.class).setAction(ApnWidget_1_3.Action_3G_OPEN));
		idle();

		assertEquals(APNS, apns());
		assertEquals(app.getString(R.string.toast_3g_on), ShadowToast.getTextOfLatestToast());
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
		assertEquals("STATUS_3G", shadowOf(app).getNextStartedService().getStringExtra("screen_action_switch"));
	}

	@Test
	public void threeGOffMarksApnsAndShowsOff() {
		setMobile(NetworkInfo.State.CONNECTED);
		placeWidget();
		press(ApnWidget_1_3.Action_3G_CLOSE);

		assertEquals(marked(), apns());
		assertShows(R.id.ImageView01, R.drawable.p01_1);
		assertEquals(app.getString(R.string.toast_3g_off), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the auto switch, sets the table to state from, and fires screenAction; the table must
	 * become to. After closing, the table is reset to from, and the same broadcast must leave it
	 * unchanged. Example for auto-on: from 0 gives cmnet_apnoff and the rest, SCREEN_ON turns them
	 * back to APNS.
	 */
	private void assertAutoSwitch(String open, String close, String screenAction, int from, List<String> to) {
		ApnDao dao = new ApnDao(app.getContentResolver());
		press(open);
		dao.switchApnState(from);
		app.sendBroadcast(new Intent(screenAction));
		idle();
		assertEquals(to, apns());

		press(close);
		dao.switchApnState(from);
		List<String> before = apns();
		app.sendBroadcast(new Intent(screenAction));
		idle();
		assertEquals(before, apns());
	}

	@Test
	public void autoOnTurnsApnsOnAtScreenOnUntilClosed() {
		assertAutoSwitch(ApnWidget_1_3.Action_AUTO_ON_OPEN, ApnWidget_1_3.Action_AUTO_ON_CLOSE,
				Intent.ACTION_SCREEN_ON, 0, APNS);
	}

	@Test
	public void autoOffTurnsApnsOffAtScreenOffUntilClosed() {
		assertAutoSwitch(ApnWidget_1_3.Action_AUTO_OFF_OPEN, ApnWidget_1_3.Action_AUTO_OFF_CLOSE,
				Intent.ACTION_SCREEN_OFF, 1, marked());
	}

	@Test
	public void resetTurnsApnsOnAndStopsAutoSwitching() {
		placeWidget();
		press(ApnWidget_1_3.Action_AUTO_ON_OPEN);
		press(ApnWidget_1_3.Action_AUTO_OFF_OPEN);
		// Rebuilding from the stored full views checks that the partial updates from both presses
		// were merged, not just applied to the live view.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(WIDGET_ID);
		assertShows(R.id.ImageView02, R.drawable.p02_3);
		// Marks the APNs so the reset has marks to remove.
		new ApnDao(app.getContentResolver()).switchApnState(0);

		press(ApnWidget_1_3.Action_RESET_DATA);
		assertEquals(APNS, apns());
		assertShows(R.id.ImageView02, R.drawable.p02_1);
		assertShows(R.id.ImageView03, R.drawable.p03_1);
		assertEquals(app.getString(R.string.toast_reset), ShadowToast.getTextOfLatestToast());
		assertEquals(ScreenONAndOFFService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Receivers and flags are checked only after destroy. getBoolean defaults to true, so
		// these asserts pass only when each key is present and false.
		service.destroy();
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AUTO_ON", true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AUTO_OFF", true));
	}

	@Test
	public void serviceRestartedWithoutIntentStopsAndClearsSavedSwitch() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AUTO_ON", true).commit();
		// Called directly with a null intent, since the controller's startCommand supplies its own
		// intent.
		service.get().onStartCommand(null, 0, 1);
		service.destroy();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AUTO_ON", true));
	}

	@Test
	public void helpOpensHelpScreen() {
		placeWidget();
		press(ApnWidget_1_3.Action_HELP);
		assertShows(R.id.ImageView05, R.drawable.p05_1);

		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), help.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, help).setup().get();
		TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.help), text.getText().toString());
	}

	@Test
	public void statusRefreshRedrawsThreeGButtonAndSetsAlarm() {
		setMobile(NetworkInfo.State.DISCONNECTED);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AUTO_ON", true).commit();
		placeWidget();
		assertShows(R.id.ImageView01, R.drawable.p01_1);

		setMobile(NetworkInfo.State.CONNECTED);
		// Taken before the start command so the alarm window has a lower bound: with start at 5000
		// ms the trigger must fall between 6000 ms and one second after the check.
		long start = System.currentTimeMillis();
		service.withIntent(new Intent(app, ScreenONAndOFFService.class)
				.putExtra("screen_action_switch", "STATUS_3G")).startCommand(0, 1);
		// Rebuild so the assert sees the stored full views after the service's redraw.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(WIDGET_ID);
		assertShows(R.id.ImageView01, R.drawable.p01_3);
		assertShows(R.id.ImageView02, R.drawable.p02_3);
		AlarmManager alarm = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarm).getNextScheduledAlarm();
		assertTrue(next.triggerAtTime >= start + 1000L
				&& next.triggerAtTime <= System.currentTimeMillis() + 1000L);
		// The alarm must carry the same STATUS_3G extra, so the refresh repeats itself.
		assertEquals("STATUS_3G", shadowOf(next.operation).getSavedIntent().getStringExtra("screen_action_switch"));
	}

	@Test
	public void widgetRefreshRedrawsFromSavedState() {
		placeWidget();
		// AUTO_ON is unset at placement, so the second button starts off.
		assertShows(R.id.ImageView02, R.drawable.p02_1);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AUTO_ON", true).commit();

		// The static refresh redraws from saved preferences alone, so setting AUTO_ON after
		// placement turns p02_1 into p02_3.
		ApnWidget_1_3.updateAppWidget(app, AppWidgetManager.getInstance(app), WIDGET_ID);
		idle();
		assertShows(R.id.ImageView02, R.drawable.p02_3);
	}

	@Test
	public void removingWidgetStopsService() {
		placeWidget();
		// Explicit class and single-id extra, as the launcher sends on removal; the service must
		// then be stopped.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(app, ApnWidget_1_3.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID));
		idle();
		assertEquals(ScreenONAndOFFService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void switchApnStateMarksOnceAndGivesBackEachValue() {
		ApnDao dao = new ApnDao(app.getContentResolver());
		dao.switchApnState(0);
		// The second call with 0 changes nothing because each value already ends with the mark, so
		// none becomes cmnet_apnoff_apnoff.
		dao.switchApnState(0);
		assertEquals(marked(), apns());
		// Removing the mark restores each original value exactly, in _id order.
		dao.switchApnState(1);
		assertEquals(APNS, apns());
	}
}
