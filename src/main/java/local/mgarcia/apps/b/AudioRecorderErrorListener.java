package local.mgarcia.apps.b;

import android.media.MediaRecorder;

//=============================================================================
// helper class just tranlates hardware events into a friendlier format 
// for the user interface
//
final class AudioRecorderErrorListener implements MediaRecorder.OnErrorListener {
	
	final AudioRecorder recorder;
	
	AudioRecorderErrorListener(AudioRecorder recorder){
		this.recorder = recorder;
	}

	@Override
	public final void onError(MediaRecorder mediaRecorder, int what, int extra) {
		// Every recorder error becomes event 0, whatever the values of what and extra. This
		// deletes a recording still in progress.
		recorder.onEvent(0);
	}
}
