/*
 * Does the same flash relay as FlashListener, but reaches the service through a
 * WalkieTalkieHandler: it sets screenBlank and sends message 6 for on, 7 for off.
 */
package local.mgarcia.apps.babymonitor;

import local.marc.flash.FlashStateListener;

final class HandlerFlashListener implements FlashStateListener {

	private final WalkieTalkieHandler handler;
	
	HandlerFlashListener(WalkieTalkieHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onFlashChanged(boolean state) {
		handler.service.screenBlank = state;
		if (state) {
			handler.service.sendMessage(6);
		} else {
			handler.service.sendMessage(7);
		}
	}
}
