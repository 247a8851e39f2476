/*
 * Converts broadcasts carrying "Action" and "Status" extras into start intents for
 * ScreenONAndOFFService, copying the values under the extra keys the service reads. AUTO_ON and
 * AUTO_OFF forward the status flag, while STATUS_3G forwards only the action name. Any other
 * action leaves needService unset for a fresh instance, so no service is started.
 */
package com.ixlerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlerio.log.Log;

/************************************************************************
 * 介绍: 这是切换3G开关和自动化3G开关的接收器
 ************************************************************************/
public class ScreenReceiver extends BroadcastReceiver
{
	
	private boolean autoOn;
	private boolean autoOff;
	private boolean needService;
	private Context cxt;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		Log.d("ScreenReceiver","start ..");
		this.cxt = context;
		// A missing "Status" extra reads as false, which makes the service unregister the matching
		// receiver.
		boolean status = intent.getBooleanExtra("Status", false);
		String action = intent.getStringExtra("Action");
		Intent i = new Intent(context, ScreenONAndOFFService.class);
		
		// 根据接收到的Action，启动相应的Service
		if ("AUTO_ON".equals(action))
		{
			this.autoOn = status;
			this.needService = true;
			i.putExtra("screen_state_autoOn", this.autoOn);
			i.putExtra("screen_action_switch", "AUTO_ON");
		}
		else if("AUTO_OFF".equals(action))
		{
			this.autoOff = status;
			this.needService = true;
			i.putExtra("screen_state_autoOff", this.autoOff);
			i.putExtra("screen_action_switch", "AUTO_OFF");
		}
		else if("STATUS_3G".equals(action))
		{
			// No state flag is sent; the service only refreshes widgets and arms its one-second
			// alarm.
			needService = true;
			i.putExtra("screen_action_switch", "STATUS_3G");
		}
		
		if (i != null && needService) 
		{
		    context.startService(i);
		}
		
		Log.d("ScreenReceiver","end ..");
	}
	
}
