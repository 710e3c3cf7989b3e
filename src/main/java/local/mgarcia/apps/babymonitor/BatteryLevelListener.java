/*
 * Watches the battery for ServeiCangur: it stores the new level, refreshes the charging flag and
 * sends the level to the bound screen as message 3. While watching (state 2), a level that drops
 * below 10 stops playback and runs callParents. For example, a fall from 11 to 9 triggers this.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.battery.BatteryListener;

final class BatteryLevelListener implements BatteryListener
{
	final ServeiCangur service;

	BatteryLevelListener(ServeiCangur serveicangur)
	{
		service = serveicangur;
	}

	/**
	 * previousBatteryLevel holds the previous reading. Charging sets it to 9999999, so the next
	 * reading always compares as lower.
	 */
	public final void onLevelChanged(int i)
	{
		if (!service.charging)
			service.previousBatteryLevel = service.batteryLevel;
		service.batteryLevel = i;
		try
		{
			if (service.batteryMonitor != null)
				service.charging = service.batteryMonitor.isCharging();
			if (service.clientHandler != null)
				service.clientHandler.obtainMessage(3, service.batteryLevel, 0).sendToTarget();
			if (service.charging)
			{
				service.previousBatteryLevel = 9999999;
			} else
			if (service.batteryLevel < service.previousBatteryLevel && i < 10 && service.state == 2)
			{
				service.stopPlaybackIfRunning();
				service.callParents();
			}
		}
		catch (Exception exception) { }
	}
}
