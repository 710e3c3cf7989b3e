/*
 * Reacts to network state changes. State 4 records Wi-Fi as the channel with its IP value and SSID
 * and, in listener mode, starts a session; state 5 may tear the session down; other states are
 * ignored.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.netstate.StateListener;

final class StatusListener implements StateListener {

	final ServeiWalkieTalkie service;
	
	StatusListener(ServeiWalkieTalkie service) {
		this.service = service;
	}
	
	@Override
	public void onStateChanged(int state) {
		switch (state) {
			case 4:
				service.setChannelType(ServeiWalkieTalkie.canalWifi);
				service.setLastPin(service.wifiHelper.getIpValue());
				service.setSsid(service.wifiHelper.getSsid());
				if (ServeiWalkieTalkie.mode==ServeiWalkieTalkie.modeListener) {
					service.startSession(service.channelType);
				}	
				break;

			case 5:
				// The reset happens only when a link existed (linkState not 0) and Wi-Fi is no
				// longer active; with keepAwake, event 13 then restarts the streamer.
				if (service.linkState!=0 && !service.wifiHelper.isActive()) {
					service.resetSession();
					if (service.keepAwake) {
						service.eventHandler.obtainMessage(13).sendToTarget();
					}
				}	
				break;	

			default:
				break;
		}
	}
}
