/*
 * Plays the default notification sound through a single reused MediaPlayer and drives the
 * vibrator. A sound played without looping registers CompletionListener, which calls stopRingtone
 * when it ends, so the player is reset and ready for the next play. release frees the player and
 * cancels and drops the vibrator.
 */
package local.mgarcia.apps.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

public final class Alarm {

	public Alarm(final Context context){
		this.context = context;
		this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public final void playRingtone(final boolean isLooping){
		try {
			final Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (player == null){player = new MediaPlayer();}
			// Returns without playing when the notification volume is zero, although the player
			// has already been created.
			if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0){return;}
			// setDataSource works only on an idle player, so a second call while a sound is
			// playing throws, and that exception is swallowed.
			player.setDataSource(context, alertSound);
			player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			player.setLooping(isLooping);
			if (!isLooping){
				player.setOnCompletionListener(completionListener);			
			}
			player.prepare();
			player.start();		
		} catch (final Exception e) { }
	}
	
	/**
	 * stop followed by reset returns the player to its idle state, so playRingtone can set a data
	 * source again.
	 */
	public final void stopRingtone(){
		try {
			this.player.stop();
			this.player.reset();
		} catch (final Exception e) { }
	}

	public final void stopVibrate(){
		if (vibrator != null){
			vibrator.cancel();
		}
	}

	public final void release() {
		if(player != null) {
			try{
				player.release();
				player = null;
			}catch(Exception e){
			}
		}

		if(vibrator != null) {			
			try {
				vibrator.cancel();
			}catch(Exception e){
			}
			vibrator = null;
		}
		
	}
	
	public final void vibratePattern(final long[] vibratePattern, final boolean isLooping) {
		// As the Vibrator repeat index, 0 repeats from the start of the pattern and -1 plays it
		// once.
		final int loopCount = isLooping ? 0 : -1;
		this.vibrator.vibrate(vibratePattern, loopCount);
	}
	
	MediaPlayer player = null;
	Vibrator vibrator;
	Context context;							   
	private MediaPlayer.OnCompletionListener completionListener = new CompletionListener(this);
}
