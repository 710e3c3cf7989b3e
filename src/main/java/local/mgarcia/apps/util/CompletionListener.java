/*
 * Resets the alarm's player through stopRingtone when a sound that does not loop finishes, so the
 * next playRingtone can set a new source.
 */
package local.mgarcia.apps.util;

import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {

    CompletionListener(final Alarm alarm){
		this.alarm = alarm;
	}
    
    @Override
    public final void onCompletion(final MediaPlayer player){
		this.alarm.stopRingtone();
	}
    
    final Alarm alarm;
}
