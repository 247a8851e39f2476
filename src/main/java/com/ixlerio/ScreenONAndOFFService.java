/*
 * Turns automatic data switching on or off as the screen wakes or sleeps, and keeps three
 * home-screen widget types refreshed once a second. ScreenReceiver starts this service with a
 * "screen_action_switch" extra of AUTO_ON, AUTO_OFF or STATUS_3G, and onStart handles exactly one
 * of these per call. The filters and receivers are built in onCreate, which must run before
 * onStart uses them. The inner receivers then call ApnDao.switchApnState on every matching
 * broadcast. onDestroy reads the AUTO_ON and AUTO_OFF preference flags, unregisters the receivers
 * they name and resets both flags to false.
 */
package com.ixlerio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.ixlerio.log.Log;

/************************************************************************
 * 介绍: 根据手机的休眠和点亮状态实现数据连接和断开的自动切换
 ************************************************************************/
@SuppressWarnings("deprecation")
public class ScreenONAndOFFService extends Service {
		
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null means nothing can bind; the service is driven only by startService
		// intents.
		return null;
	}

	/**
	 * Built once per service instance, so a later intent unregisters the same receiver object an
	 * earlier intent registered.
	 */
	IntentFilter onFilter;
	IntentFilter offFilter;
	BroadcastReceiver onReceiver;
	BroadcastReceiver offReceiver;
	/**
	 * Alarm used by the STATUS_3G branch to reschedule itself; pintent holds the most recently
	 * scheduled pending intent.
	 */
	AlarmManager alarm;
	PendingIntent pintent;
	

	@Override
	public void onCreate() 
	{
		
		Log.d("ScreenONAndOFFService","onCreate start");
		super.onCreate();
		
		// 创建开屏和关屏广播的过滤器和接收器
		onFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		offFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Inner-class instances, so each keeps a reference to this service while registered.
		onReceiver = new ScreenONReceiver();
		offReceiver = new ScreenOFFReceiver();	
		
		// 用于定时更新widget的定时器
		alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		Log.d("ScreenONAndOFFService","onCreate end");
	}

	/**
	 * Called once for each startService call; the deprecated overload is allowed by the
	 * class-level SuppressWarnings.
	 */
	@Override
	public void onStart(Intent intent, int startId) 
	{
		
		Log.d("ScreenONAndOFFService","onStart start");
		
		// A sticky restart after the process was killed delivers a null intent: nothing to do.
		if (intent == null)
		{
			return;
		}
		
		// 获取Intent中的参数
		boolean autoOn = intent.getBooleanExtra("screen_state_autoOn", false);
		boolean autoOff = intent.getBooleanExtra("screen_state_autoOff", false);
	    String action = intent.getStringExtra("screen_action_switch");
	    
	    try
	    {
	    	
	    	// 根据广播来注册和取消注册自动开关数据连接的广播
	    	if("AUTO_ON".equals(action)) 
		    {
			    if (autoOn) 
			    {
				    registerReceiver(onReceiver, onFilter);
				    Log.d("ScreenONAndOFFService","registerReceiver screenOn");
			    } 
			    else 
			    {
			    	// If onReceiver was never registered, this throws IllegalArgumentException,
			    	// and the catch at the end logs it.
			    	unregisterReceiver(onReceiver);
			    	Log.d("ScreenONAndOFFService","unregisterReceiver screenOn");
			    }
		    }
		    else if("AUTO_OFF".equals(action)) 
		    {
			    if (autoOff) 
			    {
				    registerReceiver(offReceiver, offFilter);
				    Log.d("ScreenONAndOFFService","registerReceiver screenOff");
			    } 
			    else 
			    {			    	
			    	unregisterReceiver(offReceiver);
			    	Log.d("ScreenONAndOFFService","unregisterReceiver screenOff");
			    }		    	
		    	Log.d("ScreenONAndOFFService","onStart end");
		    }
		    else if("STATUS_3G".equals(action)) 
		    {
		    	    // 每隔1秒更新一次widget
		    	    AppWidgetManager wManager = AppWidgetManager.getInstance(this);
		    	    
		    	    // Each widget provider supplies its views through its static getView, and the
		    	    // partial update is applied to every placed instance of that provider.
		    	    RemoteViews rVS = ApnWidget_1_5.getView(this);
		    	    int[] widgetIds = wManager.getAppWidgetIds(new ComponentName(this, ApnWidget_1_5.class));
		    		wManager.partiallyUpdateAppWidget(widgetIds, rVS);
		    		
		    		rVS = ApnWidget_1_3.getView(this);
		    	    widgetIds = wManager.getAppWidgetIds(new ComponentName(this, ApnWidget_1_3.class));
		    		wManager.partiallyUpdateAppWidget(widgetIds, rVS);
		    		
		    		rVS = ApnWidget_1_1.getView(this);
		    	    widgetIds = wManager.getAppWidgetIds(new ComponentName(this, ApnWidget_1_1.class));
		    		wManager.partiallyUpdateAppWidget(widgetIds, rVS);
		    		
		    		// 倒计时1秒
		    	    long time1 = System.currentTimeMillis() + 1000L;
		    		// Wraps the same STATUS_3G intent, so when the alarm fires onStart runs this
		    		// branch again and reschedules itself: started at t, it repeats at t+1000 ms,
		    		// t+2000 ms and so on until the alarm is cancelled. An RTC alarm does not wake
		    		// a sleeping device.
		    		pintent = PendingIntent.getService(this, 0, intent, 0);
		    		alarm.set(AlarmManager.RTC, time1, pintent);
		    }
	    }
	    catch(Exception ex)
	    {
	    	// Any failure in the branches above is logged here, and onStart still reaches its
	    	// closing log line.
	    	Log.e("ScreenONAndOFFService--Exception:", ex.getMessage());
	    }
	    
	    Log.d("ScreenONAndOFFService","onStart end");
	}

	@Override
	public void onDestroy() 
	{
		
		Log.d("ScreenONAndOFFService","onDestroy start");
		
		// 取消注册并重置存储的自动开关状态
		SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPerferences.edit();
		boolean isONChecked=mPerferences.getBoolean("AUTO_ON", false);
		boolean isOFFChecked=mPerferences.getBoolean("AUTO_OFF", false);
		Log.d("ScreenONAndOFFService","isONChecked:" + isONChecked);
		Log.d("ScreenONAndOFFService","isOFFChecked:" + isOFFChecked);
		
		if (isONChecked)
		{
			// A restarted service never registered the receiver that the saved flag names.
			try
			{
				unregisterReceiver(onReceiver);
			}
			catch(IllegalArgumentException ex)
			{
				Log.e("ScreenONAndOFFService--Exception:", ex.getMessage());
			}
			editor.putBoolean("AUTO_ON", false);		
		}
		
		if (isOFFChecked)
		{
			try
			{
				unregisterReceiver(offReceiver);
			}
			catch(IllegalArgumentException ex)
			{
				Log.e("ScreenONAndOFFService--Exception:", ex.getMessage());
			}
			editor.putBoolean("AUTO_OFF", false);		
		}
		
		// commit writes the reset flags synchronously before the service finishes tearing down.
		editor.commit();
		super.onDestroy();
		
		Log.d("ScreenONAndOFFService","onDestroy end");
	}

	class ScreenOFFReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d("ScreenOFFReceiver","start ..");
			// Uses the broadcast's own context and a fresh ApnDao for each screen-off event,
			// passing 0.
			new ApnDao(context.getContentResolver()).switchApnState(0);
			Log.d("ScreenOFFReceiver","end ..");
		}
	}

	class ScreenONReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d("ScreenONReceiver","start ..");
			// Same as the screen-off receiver, but passes 1 on each screen-on event.
			new ApnDao(context.getContentResolver()).switchApnState(1);
			Log.d("ScreenONReceiver","end ..");
		}
	}	
	
}
