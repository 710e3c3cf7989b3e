/*
 * Wraps tancarPrograma in a Runnable so closing can be posted to run later.
 */
package local.mgarcia.apps.babymonitor;

final class StopStreamRunnable implements Runnable
{
    final BMVideoWalkieTalkie talkie;

    StopStreamRunnable(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

	@Override
    public final void run()
    {
        this.talkie.tancarPrograma();
    }
	
	
}
