package local.mgarcia.apps.babymonitor;

/**
 * Runnable that closes the session of the activity it was built with.
 */
final class ConnectRunnable implements Runnable
{
    final BMVideoWalkieTalkie talkie;

    ConnectRunnable(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

	@Override
    public final void run()
    {
        this.talkie.tancarPrograma();
    }
	
	
}
