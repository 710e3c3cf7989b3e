package local.mgarcia.apps.timer;

/**
 * Core listener for CountdownTimer events
 */
public interface TickListener {
		/**
		 * Receives milliseconds still left, on the worker thread, not the UI thread.
		 */
		public void onTick(int timeRemaining);
		public void onFinish();
}
