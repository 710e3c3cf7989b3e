/*
 * Runs the service's reactions to internal messages on the handler's thread. Messages 101 and 10
 * shut everything down, 4 forwards a countdown tick and re-arms monitoring once the count is
 * spent, and 5 stops playback.
 */
package local.mgarcia.apps.babymonitor;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import local.mgarcia.apps.babymonitor.demo.FiAnormal;

final class MonitorServiceHandler extends Handler
{

	final ServeiCangur service;

	MonitorServiceHandler(ServeiCangur serveicangur)
	{
		service = serveicangur;
	}

	public final void handleMessage(Message message) {
		Intent intent;
		switch (message.what) {

		case 101:
			// If a client is bound, its handler gets the same code. Otherwise the service opens
			// FiAnormal itself, broadcasts the close action and stops.
			service.stopAll();
			if (service.clientHandler != null)
			{
				service.clientHandler.obtainMessage(101).sendToTarget();
			} else
			{
				intent = new Intent();
				// 0x54000000 combines FLAG_ACTIVITY_NO_HISTORY, FLAG_ACTIVITY_NEW_TASK and
				// FLAG_ACTIVITY_CLEAR_TOP; starting an activity from a service needs NEW_TASK.
				intent.setFlags(0x54000000);
				intent.setClass(service, FiAnormal.class);
				service.startActivity(intent);
				service.sendBroadcast(new Intent("local.mgarcia.apps.babymonitor.tancarBMCangur"));
                ServeiCangur.instance.stopSelf();
			}
			break;
			
		case 4:
			if (service.clientHandler != null)
				service.clientHandler.obtainMessage(4).sendToTarget();
			// Only a countdown that reached 0 or less without being stopped resets the counters,
			// sets state 0 and turns monitoring back on through setManual(true).
			if (service.recordMode <= 0 && !service.recordStopped) {
				service.resetCounters();
				service.state = 0;
				service.setManual(true);
			}
			break;
		case 5:
			if (!service.stopped)
				service.stopPlayback();
			break;
		case 10:
			service.stopAll();
			if (service.clientHandler != null)
			{
				service.clientHandler.obtainMessage(10).sendToTarget();
			} else
			{
				intent = new Intent();
				intent.setFlags(0x54000000);
				intent.setClass(service, FiAnormal.class);
				service.startActivity(intent);
				service.sendBroadcast(new Intent("local.mgarcia.apps.babymonitor.tancarBMCangur"));
                ServeiCangur.instance.stopSelf();
			}
			break;
		}
	}
}
