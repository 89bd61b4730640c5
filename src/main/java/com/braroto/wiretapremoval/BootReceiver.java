/*
 * Starts WireTapRemovalService after the device finishes booting, but only when the protection
 * preference is on. The service is told it was started with a StartedByActivity value of 3.
 */
package com.braroto.wiretapremoval;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver
{
    /**
     * Kept separate so that the foreground-start call is reached only from the API 26 branch in
     * onReceive.
     */
    private void startServiceCompat(Context context, Intent intent){
        context.startForegroundService(intent);
    }
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ( !Prefs.isWiretapRemovalEnabled(context) ) {
			return;
		}
		
		//It is needed to check the action of the intent. The receiver can receive other actions.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				|| "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction()))
		{
			Intent i = new Intent(context, WireTapRemovalService.class);
            i.putExtra("StartedByActivity", 3);
            // From API 26 on, the service is started as a foreground service; older releases use a
            // plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startServiceCompat(context, i);
            }else{
                context.startService(i);
            }
		}
	}
}
