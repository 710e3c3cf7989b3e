/*
 * Turns MediaRecorder info callbacks into AudioRecorder.onEvent codes: unknown gives 0 (the error
 * code), max duration gives 2, and max file size gives 1. Any other info code is ignored.
 */
package local.mgarcia.apps.b;

import android.media.MediaRecorder;

//=============================================================================
//helper class just tranlates hardware events into a friendlier format
// for the user interface
//
final class AudioRecorderInfoListener implements MediaRecorder.OnInfoListener {
	
	final AudioRecorder recorder;
	
	AudioRecorderInfoListener(AudioRecorder recorder){
		this.recorder = recorder;
	}

	@Override
	public final void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
		switch (what) {
		case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
			recorder.onEvent(0);
			break;
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
			recorder.onEvent(2);
			break;
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
			recorder.onEvent(1);
			break;
		}
	}
}
