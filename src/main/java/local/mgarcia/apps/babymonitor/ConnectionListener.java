/*
 * Turns LAN scan callbacks into UI messages 28, 29 and 30 and into Wi-Fi connection attempts; each
 * UI post is skipped while uiHandler is null, but connection attempts still happen.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.lan.ClientChannel;

final class ConnectionListener implements ClientChannel.Listener {

	private final ServeiWalkieTalkie service;
	
	ConnectionListener(ServeiWalkieTalkie service) {
		this.service = service;
	}
	
	@Override
	public void onScanStart() {
	}

	@Override
	public void onScanFinish() {
		if (service.uiHandler!=null) {
			service.uiHandler.obtainMessage(30).sendToTarget();
		}
		// If the scan finishes without a device having been found and the streamer is in state 2,
		// it falls back to dialling the remembered remoteIp.
		if (service.getStreamerState()== 2) {
			service.connectWifi(service.remoteIp);
		}
	}

	@Override
	public void onScanProgress(int position, int progress) {
		if (service.uiHandler!=null) {
			service.uiHandler.obtainMessage(28, position, progress).sendToTarget();
		}	
	}

	@Override
	public void onDeviceFound(String address) {
		if (service.uiHandler!=null) {
			service.uiHandler.obtainMessage(29).sendToTarget();
		}
		service.connectWifi(address);	
	}

}
