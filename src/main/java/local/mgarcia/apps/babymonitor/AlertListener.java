/*
 * Relays timer callbacks: each tick posts message 4 to uiHandler, if one exists, with arg1 100 and
 * the retry count as arg2, and completion posts event 101 to eventHandler.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.timer.TickListener;

final class AlertListener implements TickListener {
	
	final ServeiWalkieTalkie service;
	
	AlertListener(ServeiWalkieTalkie service) {
		this.service = service;
	}
	
	@Override
	public void onTick(int retries) {
		if (service.uiHandler!=null) {
			service.uiHandler.obtainMessage(4,
				100, 
				retries, "").sendToTarget();
		}
	}
	
	@Override
	public void onFinish() {
    	service.eventHandler.obtainMessage(101).sendToTarget();
	}
}
