/*
 * Callbacks for phone call transitions: outgoing start, answer, ringing with the caller's number,
 * call end, and return to idle.
 */
package local.mgarcia.apps.telephony;

public interface CallStateListener {
	
	public void onCallStarted();
	
	public void onCallAnswered();
	
	public void onIdle();
	
	public void onCallEnded();
	
	public void onRinging(String incomingNumber);
}
