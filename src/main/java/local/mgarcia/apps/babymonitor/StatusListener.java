package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.netstate.NetworkStateListener;

/**
 * State 4 records the Wi-Fi channel, pin and address. Only listener mode then opens a session on
 * that channel.
 */
final class StatusListener implements NetworkStateListener {

	final ServeiWalkieTalkie service;
	
	StatusListener(ServeiWalkieTalkie service) {
		this.service = service;
	}
	
	@Override
	public void onStateChanged(int state) {
		switch (state) {
			case 4:
				service.setChannelType(service.wifiHelper.getChannelType());
				service.setLastPin(service.wifiHelper.getPin());
				service.setLastAddress(service.wifiHelper.getAddress());
				if (ServeiWalkieTalkie.mode==ServeiWalkieTalkie.modeListener) {
					service.startSession(service.channelType);
				}	
				break;

			case 5:
				// A Wi-Fi drop resets the session only if a link existed, then restarts beacons
				// when keepAwake is set.
				if (service.linkState!=0 && service.wifiHelper.isDisconnected()) {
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
