/*
 * Drives a home-screen widget with five image buttons: mobile data (ImageView01), two toggles
 * stored as AUTO_ON and AUTO_OFF (ImageView02, ImageView03), reset (ImageView04) and help
 * (ImageView05). Each button's click is a broadcast back to this class whose action names the step
 * to take next. onReceive fills the instance fields through setup, then buildUpdate dispatches on
 * the action: it flips a preference, swaps the image, rebinds the click to the opposite action,
 * and may broadcast the new state. Mobile data goes through ApnDao.switchApnState, and
 * initButtonAction rebuilds every button from live connectivity and the stored preferences.
 */
package com.ixlerio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixlerio.log.Log;

public class ApnWidget_1_3 extends AppWidgetProvider {

	/**
	 * Default shared preferences holding the STATUS_3G, AUTO_ON and AUTO_OFF flags; the editor is
	 * opened fresh in each setup call and written once at the end of buildUpdate.
	 */
	private SharedPreferences mPerferences;
	private SharedPreferences.Editor mEditor;
	
	/**
	 * Ids of every instance of this provider, so each update reaches all placed widgets.
	 */
	private int[] mWidgetIds;
	private AppWidgetManager mWidgetManager = null;
	private Context mContext;
	
	private static final String TAG = ApnWidget_1_3.class
			.getSimpleName();

	public static final String Action_3G_OPEN = "com.ixlerio.3g_open";

	public static final String Action_3G_CLOSE = "com.ixlerio.3g_close";

	public static final String Action_AUTO_ON_OPEN = "com.ixlerio.auto_on_open";

	public static final String Action_AUTO_ON_CLOSE = "com.ixlerio.auto_on_close";

	public static final String Action_AUTO_OFF_OPEN = "com.ixlerio.auto_off_open";

	public static final String Action_AUTO_OFF_CLOSE = "com.ixlerio.auto_off_close";

	public static final String Action_RESET_DATA = "com.ixlerio.reset_data";

	public static final String Action_HELP = "com.ixlerio.help";
	
	/**
	 * Must run before initButtonAction, buildUpdate, resetData or turn3GONOFF, because they all
	 * read these fields and none of them sets the fields itself.
	 */
	private void setup(Context context) {
		mContext = context;
		mWidgetManager = AppWidgetManager.getInstance(context);
		mWidgetIds = mWidgetManager.getAppWidgetIds(new ComponentName(context, ApnWidget_1_3.class));
		mPerferences = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mPerferences.edit();		
	}

	/**
	 * Builds a view in which only the data button is set, taken from the live mobile connection
	 * state rather than the stored STATUS_3G flag. If connected, it shows p01_3 and a click sends
	 * 3G_CLOSE; otherwise it shows p01_1 and a click sends 3G_OPEN.
	 */
	public static RemoteViews getView(Context context) {
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_main_1_3);
		Intent i = new Intent(context, ApnWidget_1_3.class);

		boolean isMobConnected = false;
		
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		isMobConnected = mobNetInfo != null && NetworkInfo.State.CONNECTED.equals(
				mobNetInfo.getState());

		if (isMobConnected) {
			view.setImageViewResource(R.id.ImageView01, R.drawable.p01_3);
			i.setAction(Action_3G_CLOSE);
			Log.d(TAG, "STATUS_3G:" + isMobConnected);
		} else {
			view.setImageViewResource(R.id.ImageView01, R.drawable.p01_1);
			i.setAction(Action_3G_OPEN);
			Log.d(TAG, "STATUS_3G:" + isMobConnected);
		}

		// Request code 0 and flags 0 are shared by every button; the PendingIntents stay apart
		// only because their actions differ, and an existing one with the same action is reused.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i,
				0);
		view.setOnClickPendingIntent(R.id.ImageView01, pendingIntent);

		return view;
	}

	/**
	 * Pushes a bare layout with no click bindings, then broadcasts WIDGET_RECEIVER; buildUpdate
	 * answers that action by calling initButtonAction, which binds all the buttons again.
	 */
	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		Log.d(TAG, "updateAppWidget : start------");
		Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId);
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_main_1_3);
		appWidgetManager.updateAppWidget(appWidgetId, views);
		Intent intent = new Intent("android.intent.action.WIDGET_RECEIVER");
		context.sendBroadcast(intent);
		Log.d(TAG, "updateAppWidget : end------");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "onUpdate-----start--------");
		// The base class's onUpdate does nothing here, so all the work is in initButtonAction.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		initButtonAction(context, appWidgetManager, appWidgetIds);
		Log.d(TAG, "onUpdate-----end--------");
	}

	/**
	 * Replaces the whole widget with a view that has all five buttons bound. It depends on
	 * mPerferences and mContext already being set by setup; onReceive does this before
	 * super.onReceive can dispatch to onUpdate.
	 */
	public void initButtonAction(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Log.d(TAG, "initButtonAction-----start--------");
		RemoteViews view = new RemoteViews(context.getPackageName(),
				R.layout.widget_main_1_3);
		Intent i = new Intent(context, ApnWidget_1_3.class);
		Intent i2 = new Intent(context, ApnWidget_1_3.class);

		boolean isMobConnected = mPerferences.getBoolean("STATUS_3G",
				false);

		ConnectivityManager connManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// The live connection state decides the data button, whatever STATUS_3G holds.
		isMobConnected = mobNetInfo != null && NetworkInfo.State.CONNECTED.equals(
				mobNetInfo.getState());

		if (isMobConnected) {
			view.setImageViewResource(R.id.ImageView01, R.drawable.p01_3);
			i2.setAction(Action_3G_CLOSE);
			Log.d(TAG, "STATUS_3G:" + isMobConnected);
		} else {
			// When there is no connection, no image is set, so the image from the layout resource
			// is shown.
			i2.setAction(Action_3G_OPEN);
			Log.d(TAG, "STATUS_3G:" + isMobConnected);
		}
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i2, 0);
		view.setOnClickPendingIntent(R.id.ImageView01, pendingIntent);

		i2 = new Intent(context, ApnWidget_1_3.class);
		// For example, AUTO_ON true gives the p02_3 image and a click that sends AUTO_ON_CLOSE;
		// false leaves the layout image and a click that sends AUTO_ON_OPEN.
		boolean isAutoOn = mPerferences.getBoolean("AUTO_ON", false);
		if (isAutoOn) {
			view.setImageViewResource(R.id.ImageView02, R.drawable.p02_3);
			i2.setAction(Action_AUTO_ON_CLOSE);
			Log.d(TAG, "AUTO_ON:" + isAutoOn);
		} else {
			i2.setAction(Action_AUTO_ON_OPEN);
			Log.d(TAG, "AUTO_ON:" + isAutoOn);
		}
		pendingIntent = PendingIntent.getBroadcast(context, 0, i2, 0);
		view.setOnClickPendingIntent(R.id.ImageView02, pendingIntent);

		i2 = new Intent(context, ApnWidget_1_3.class);
		boolean isAutoOff = mPerferences.getBoolean("AUTO_OFF", false);
		if (isAutoOff) {
			view.setImageViewResource(R.id.ImageView03, R.drawable.p03_3);
			i2.setAction(Action_AUTO_OFF_CLOSE);
			Log.d(TAG, "AUTO_OFF:" + isAutoOff);
		} else {
			i2.setAction(Action_AUTO_OFF_OPEN);
			Log.d(TAG, "AUTO_OFF:" + isAutoOff);
		}
		pendingIntent = PendingIntent.getBroadcast(context, 0, i2, 0);
		view.setOnClickPendingIntent(R.id.ImageView03, pendingIntent);

		// Reset and help always send the same action, so their images and targets never depend on
		// state.
		i.setAction(Action_RESET_DATA);
		view.setOnClickPendingIntent(R.id.ImageView04, PendingIntent.getBroadcast(context, 0, i, 0));
		i2 = new Intent(context, ApnWidget_1_3.class);
		i2.setAction(Action_HELP);
		view.setOnClickPendingIntent(R.id.ImageView05, PendingIntent.getBroadcast(context, 0, i2, 0));

		appWidgetManager.updateAppWidget(appWidgetIds, view);
		Log.d(TAG, "initButtonAction-------end------");
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive-----start--------");
		Log.d(TAG, "----intent.getAction():" + intent.getAction());
	    // setup has to come before both buildUpdate and super.onReceive, because both can reach
	    // code that reads the instance fields.
	    setup(context);
		buildUpdate(context, intent);
		super.onReceive(context, intent);
		Log.d(TAG, "onReceive-----end--------");
	}


	/**
	 * Every incoming intent needs a non-null action, because equals is called on it directly. The
	 * id of the button that was handled and the rebound intent i are applied together after the
	 * branch chain. isUpdate decides whether iStatusReceiver goes out, and val becomes both the
	 * stored flag and its Status extra.
	 */
	public RemoteViews buildUpdate(Context context, Intent intent) {
		Log.d(TAG, "buildUpdate-----start--------");
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_main_1_3);
		Intent i = new Intent(context, ApnWidget_1_3.class);
		Intent iStatusReceiver = new Intent("android.intent.action.SCREEN_RECEIVER");
		
		boolean isUpdate = false;
		boolean val = false;
		int id = -1;
		Log.d(TAG, "intent.getAction():" + intent.getAction());
		// Turning data on stores STATUS_3G true and rebinds the button to 3G_CLOSE, but sets no
		// image on updateViews. turn3GONOFF may block for one second here.
		if (intent.getAction().equals(Action_3G_OPEN)) {
			Toast.makeText(context, R.string.toast_3g_on, Toast.LENGTH_SHORT).show();
			isUpdate = true;					
			val = true;
			iStatusReceiver.putExtra("Action", "STATUS_3G");
			turn3GONOFF(true);
			id = R.id.ImageView01;
			i.setAction(Action_3G_CLOSE);			
			mEditor.putBoolean("STATUS_3G", val);
		} else if (intent.getAction().equals(Action_3G_CLOSE)) {
			Toast.makeText(context, R.string.toast_3g_off, Toast.LENGTH_SHORT).show();
			isUpdate = false;					
			val = false;
			turn3GONOFF(false);
			updateViews.setImageViewResource(R.id.ImageView01, R.drawable.p01_1);
			id = R.id.ImageView01;
			i.setAction(Action_3G_OPEN);
			mEditor.putBoolean("STATUS_3G", val);
		} else if (intent.getAction().equals(Action_AUTO_ON_OPEN)) {
			Toast.makeText(context, R.string.toast_auto_on_open, Toast.LENGTH_SHORT).show();
			isUpdate = true;								
			val = true;
			iStatusReceiver.putExtra("Action", "AUTO_ON");
			updateViews.setImageViewResource(R.id.ImageView02, R.drawable.p02_3);
			id = R.id.ImageView02;
			i.setAction(Action_AUTO_ON_CLOSE);
			mEditor.putBoolean("AUTO_ON", val);
		} else if (intent.getAction().equals(Action_AUTO_ON_CLOSE)) {
			Toast.makeText(context, R.string.toast_auto_on_close, Toast.LENGTH_SHORT).show();
			isUpdate = true;								
			val = false;
			iStatusReceiver.putExtra("Action", "AUTO_ON");
			updateViews.setImageViewResource(R.id.ImageView02, R.drawable.p02_1);
			id = R.id.ImageView02;
			i.setAction(Action_AUTO_ON_OPEN);
			mEditor.putBoolean("AUTO_ON", val);
		} else if (intent.getAction().equals(Action_AUTO_OFF_OPEN)) {
			Toast.makeText(context, R.string.toast_auto_off_open, Toast.LENGTH_SHORT).show();
			isUpdate = true;								
			val = true;
			iStatusReceiver.putExtra("Action", "AUTO_OFF");
			updateViews.setImageViewResource(R.id.ImageView03, R.drawable.p03_3);
			id = R.id.ImageView03;
			i.setAction(Action_AUTO_OFF_CLOSE);
			mEditor.putBoolean("AUTO_OFF", val);
		} else if (intent.getAction().equals(Action_AUTO_OFF_CLOSE)) {
			Toast.makeText(context, R.string.toast_auto_off_close, Toast.LENGTH_SHORT).show();
			isUpdate = true;								
			val = false;
			iStatusReceiver.putExtra("Action", "AUTO_OFF");
			updateViews.setImageViewResource(R.id.ImageView03, R.drawable.p03_1);
			id = R.id.ImageView03;
			i.setAction(Action_AUTO_OFF_OPEN);
			mEditor.putBoolean("AUTO_OFF", val);
		} else if (intent.getAction().equals(Action_RESET_DATA)) {
			// RemoteViews builds up its actions: the pressed image p04_3 is pushed at once, and
			// the later partial update applies both image actions in order, so the button ends on
			// p04_1.
			Toast.makeText(context, R.string.toast_reset, Toast.LENGTH_SHORT).show();
			Log.d(TAG, Action_RESET_DATA);
			updateViews.setImageViewResource(R.id.ImageView04, R.drawable.p04_3);
			mWidgetManager.partiallyUpdateAppWidget(mWidgetIds, updateViews);
			updateViews.setImageViewResource(R.id.ImageView04, R.drawable.p04_1);
			id = R.id.ImageView04;
			isUpdate = false;
			i.setAction(Action_RESET_DATA);
			
			resetData();
			
		} else if (intent.getAction().equals(Action_HELP)) {
			Log.d(TAG, Action_HELP);
			updateViews.setImageViewResource(R.id.ImageView05, R.drawable.p05_3);
			mWidgetManager.partiallyUpdateAppWidget(mWidgetIds, updateViews);
			updateViews.setImageViewResource(R.id.ImageView05, R.drawable.p05_1);
			id = R.id.ImageView05;
			isUpdate = false;
			i.setAction(Action_HELP);
			
			Intent helpAc = new Intent();
			helpAc.setClass(context, MainActivity.class);
			helpAc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			mContext.startActivity(helpAc);
		} else if (intent.getAction().equals(
				"android.intent.action.WIDGET_RECEIVER")) {
			
			id = -1;
			isUpdate = false;
			initButtonAction(context, mWidgetManager, mWidgetIds);
			
		} else if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)){

			id = -1;
			isUpdate = false;
			
			Intent iScreenOnOFF = new Intent(mContext, ScreenONAndOFFService.class);
			mContext.stopService(iScreenOnOFF);
		}
		// Writes whatever flag the matched branch put. If nothing was put, for example for an
		// action no branch matches, the commit writes nothing.
		mEditor.commit();
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i,
				0);
		
		// An id of -1 means no branch matched, or the branch handled its own views. Only the
		// clicked button's image and binding are changed, using a partial update, so the other
		// buttons keep their bindings.
		if (id != -1) {
			updateViews.setOnClickPendingIntent(id, pendingIntent);
			for (int widgetId : mWidgetIds) {
				mWidgetManager.partiallyUpdateAppWidget(widgetId, updateViews);
			}
		}
		
		// Status is true for the open actions and false for the close actions. The broadcast goes
		// out only for data-on and the four AUTO_ON/AUTO_OFF actions.
		iStatusReceiver.putExtra("Status", val);
		if(isUpdate){
			context.sendBroadcast(iStatusReceiver);
		}
		
		Log.d(TAG, "buildUpdate-----end--------");
		return updateViews;
	}

	/**
	 * Returns both toggle buttons to their p02_1 and p03_1 images and binds them to the open
	 * actions. It then calls switchApnState(1), the same value turn3GONOFF uses for on, and stops
	 * ScreenONAndOFFService.
	 */
	private void resetData(){

		RemoteViews updateViews = new RemoteViews(mContext.getPackageName(),
				R.layout.widget_main_1_3);
		
		Intent i;
		PendingIntent pendingIntent;

		i = new Intent(mContext, ApnWidget_1_3.class);
		i.setAction(Action_AUTO_ON_OPEN);
		pendingIntent = PendingIntent.getBroadcast(mContext, 0, i, 0);
		updateViews.setImageViewResource(R.id.ImageView02, R.drawable.p02_1);
		updateViews.setOnClickPendingIntent(R.id.ImageView02, pendingIntent);

		i = new Intent(mContext, ApnWidget_1_3.class);
		i.setAction(Action_AUTO_OFF_OPEN);
		pendingIntent = PendingIntent.getBroadcast(mContext, 0, i, 0);
		updateViews.setImageViewResource(R.id.ImageView03, R.drawable.p03_1);
		updateViews.setOnClickPendingIntent(R.id.ImageView03, pendingIntent);

		mWidgetManager.partiallyUpdateAppWidget(mWidgetIds, updateViews);
		
		new ApnDao(mContext.getContentResolver()).switchApnState(1);
		
		Intent iScreenOnOFF = new Intent(mContext, ScreenONAndOFFService.class);
		mContext.stopService(iScreenOnOFF);
	}	
	
	/**
	 * Switches mobile data through ApnDao, with 1 for on and 0 for off.
	 */
	protected void turn3GONOFF(boolean ON) {
		ApnDao mApnDao = new ApnDao(mContext.getContentResolver());

		if (ON) {
			mApnDao.switchApnState(1);
			
			// give the mobile connection a moment before checking its state
			try {
				// This sleep blocks the thread running onReceive for one second before the state
				// is read.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			ConnectivityManager connManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			Log.d(TAG, "mobNetInfo.getState():" + (mobNetInfo == null ? null : mobNetInfo.getState()));
			// CONNECTING also counts as success, so the settings screen opens only when the mobile
			// network is missing, or neither connected nor connecting, one second after the
			// switch.
			if (mobNetInfo != null && (NetworkInfo.State.CONNECTED.equals(mobNetInfo.getState())
					|| NetworkInfo.State.CONNECTING.equals(mobNetInfo.getState()))) {
				Log.d(TAG, "mobNetInfo.getState():" + mobNetInfo.getState());
			} else {
				Intent iAC = new Intent("android.settings.WIRELESS_SETTINGS");
				iAC.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(iAC);
			}
			
			Log.d(TAG, "mobNetInfo.getState():" + (mobNetInfo == null ? null : mobNetInfo.getState()));
		} else {
			mApnDao.switchApnState(0);
		}
	}
}
