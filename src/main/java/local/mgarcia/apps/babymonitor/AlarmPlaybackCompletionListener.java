/*
 * When the alarm's media player finishes a track, this asks the service to stop playback, unless
 * the service has already stopped.
 */
package local.mgarcia.apps.babymonitor;

import android.media.MediaPlayer;

final class AlarmPlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{
	final ServeiCangur service;

	AlarmPlaybackCompletionListener(ServeiCangur serveicangur)
	{
		service = serveicangur;
	}

	public final void onCompletion(MediaPlayer mediaplayer)
	{
		if (!service.stopped)
			service.stopPlayback();
	}
}
