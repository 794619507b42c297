/*
 * Passes each broadcast intent to MainActivity. It is handled at once if the activity has started;
 * otherwise it is stored and flagged as pending.
 */
package led.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import led.app2.AppLogger;

public class MessageReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		AppLogger.getInstance().debug("MessageReciever", "onRecieve");

		MainActivity.setMessageIntent(intent);

		if (MainActivity.started)
		{
			MainActivity.handlePendingMessage();
		}
		else if(!MainActivity.pendingMessage)
		{
			MainActivity.setPendingMessage(true);
		}
	}

}
