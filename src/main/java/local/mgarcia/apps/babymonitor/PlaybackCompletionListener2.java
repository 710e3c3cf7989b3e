/*
 * Stops the service's player when the MediaPlayer reports playback completion; the player passed
 * in is ignored.
 */
package local.mgarcia.apps.babymonitor;

import android.media.MediaPlayer;

final class PlaybackCompletionListener2 implements MediaPlayer.OnCompletionListener {

	private final ServeiWalkieTalkie service;
	
	PlaybackCompletionListener2(ServeiWalkieTalkie service) {
		this.service = service;
	}
	
	@Override
	public void onCompletion(MediaPlayer arg0) {
		service.stopPlayer();
	}
}
