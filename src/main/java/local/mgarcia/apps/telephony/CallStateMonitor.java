/*
 * Turns call-state changes into CallStateListener events and forwards them to an optional
 * listener. It also tracks network service state through ServiceStateListener and changes the
 * ringer and speakerphone. onCallStateChanged acts only when the state differs from the last one.
 * init saves the audio and ringer modes that restoreRingerMode and setSpeakerphone return to, and
 * starts service-state updates that release stops.
 */
package local.mgarcia.apps.telephony;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

public class CallStateMonitor extends PhoneStateListener implements CallStateListener {
	
	private static final String TAG = CallStateMonitor.class.getSimpleName();

	/**
	 * Set on ringing and cleared by an outgoing off-hook. It makes idle report onCallEnded after
	 * an incoming call and onIdle after an outgoing one.
	 */
	private boolean inCall = false;
	/**
	 * Starts idle, so a first IDLE callback is ignored.
	 */
	private int lastState = TelephonyManager.CALL_STATE_IDLE;
	private Handler handler = null;
	private ActivityManager activityManager = null;
	private AudioManager audioManager = null;
	/**
	 * Replaced by init before any use.
	 */
	private int originalRingerMode = 123457890;
	private int originalAudioMode = 0;
	private Context context;
	/**
	 * Written by ServiceStateListener; until the first update, isInService is false.
	 */
	int serviceState = -99999;
	private CallStateListener callListener;
	private TelephonyManager telephonyManager = null;
	PhoneStateListener serviceStateListener = new ServiceStateListener(this);
	
	
	public CallStateMonitor(Context context) {
		this.context = context;
		callListener = null;
		telephonyManager = null;
		init();
	}
	
	public CallStateMonitor(Context context, TelephonyManager telephonyManager) {
		this.context = context;
		callListener = null;
		this.telephonyManager = telephonyManager;
		init();
	}
	
	public CallStateMonitor(Context context, TelephonyManager telephonyManager, CallStateListener callListener) {
		this.context = context;
		this.callListener = callListener;
		this.telephonyManager = telephonyManager;
		init();
	}
	
	private void init() {
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		originalAudioMode = audioManager.getMode();
		originalRingerMode = audioManager.getRingerMode();
		
		if (telephonyManager != null) {
			telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
		}
	}
	
	/**
	 * Stops following the service state, which init started; called when the monitor is dropped.
	 */
	public final void release() {
		if (telephonyManager != null) {
			telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	public final boolean isInService() {
		// True only with a telephony manager, a phone radio, and a last reported state of in
		// service.
		return ((telephonyManager != null) && (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) && (serviceState == ServiceState.STATE_IN_SERVICE));
	}
	
	public final void restoreRingerMode() {
		audioManager.setRingerMode(originalRingerMode);
	}
	
	public final void silenceRinger() {
		
		// Does nothing when the ringer is already silent.
		if ((audioManager != null) && (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT))
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}
	
	public final void setSpeakerphone(boolean state) {
		// The mode is switched to in-call before the speaker is toggled. Turning it off restores
		// the mode saved by init, while turning it on leaves MODE_IN_CALL.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(state);
		
		if (state == false) {
			audioManager.setMode(originalAudioMode);
		}
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {

		// Example: RINGING, OFFHOOK, IDLE gives onRinging, onCallAnswered, onCallEnded. IDLE,
		// OFFHOOK, IDLE gives onCallStarted, then onIdle.
		if (state != lastState) {
			switch (state) {
				
				case TelephonyManager.CALL_STATE_IDLE:
					
					if (inCall)
						onCallEnded();
					else
						onIdle();
					break;
					
				case TelephonyManager.CALL_STATE_OFFHOOK:
					
					// Off-hook straight from idle is an outgoing call; after ringing it is an answered one
					if (lastState != TelephonyManager.CALL_STATE_RINGING) {
						inCall = false;
						onCallStarted();
					} else
						onCallAnswered();
					
					break;
					
				case TelephonyManager.CALL_STATE_RINGING:
					inCall = true;
					onRinging(incomingNumber);
					break;
			}
			
			lastState = state;
		}
	}
	
	@Override
	public final void onCallStarted() {
		
		// The constructors without a listener leave it null, so events are dropped.
		if (callListener != null)
			callListener.onCallStarted();
	}
	
	@Override
	public final void onCallAnswered() {
		
		if (callListener != null)
			callListener.onCallAnswered();
	}
	
	@Override
	public final void onIdle() {
		
		if (callListener != null)
			callListener.onIdle();
	}
	
	@Override
	public final void onCallEnded() {
		
		if (callListener != null)
			callListener.onCallEnded();
	}
	
	@Override
	public final void onRinging(String incoming) {
		
		if (callListener != null)
			callListener.onRinging(incoming);
	}
}
