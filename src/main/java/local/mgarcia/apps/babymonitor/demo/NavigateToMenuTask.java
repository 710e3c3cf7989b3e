/*
 * Runnable posted by Presentacio's handler; running it opens the menu by calling goToMenu.
 */
package local.mgarcia.apps.babymonitor.demo;

final class NavigateToMenuTask implements Runnable
{
	final Presentacio activity;
	NavigateToMenuTask(Presentacio activity) { this.activity = activity; }
	@Override
	public final void run() { activity.goToMenu(); }

}
