/*
 * Copies the flash state into the service's screenBlank flag and tells the peer with message 6
 * when on and 7 when off.
 */
package local.mgarcia.apps.babymonitor;

import local.marc.flash.FlashStateListener;

final class FlashListener implements FlashStateListener {

	private final ServeiWalkieTalkie service;
	
	FlashListener(ServeiWalkieTalkie service) {
		this.service = service;
	}
	
	@Override
	public void onFlashChanged(boolean state) {
		service.screenBlank = state;
		if (state) {
			service.sendMessage(6);
		} else {
			service.sendMessage(7);
		}
	}
	
}
