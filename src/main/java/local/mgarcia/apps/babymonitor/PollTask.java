/*
 * Runnable that, only when a vibration helper exists, stamps lastTimestamp with the current time
 * and then vibrates the static vibrationPattern.
 */
package local.mgarcia.apps.babymonitor;

final class PollTask implements Runnable {

	private final ServeiWalkieTalkie service;
	
	PollTask(ServeiWalkieTalkie service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		if (service.vibrationHelper!=null) {
			service.lastTimestamp = System.currentTimeMillis();
			service.vibrationHelper.vibratePattern(ServeiWalkieTalkie.vibrationPattern, false);
		}
	}
	
}
