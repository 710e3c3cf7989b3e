/*
 * Wires the video activity to the service once bound. It stores the service, routes its UI
 * messages to the activity's handler and reloads preferences. If the service is ready, it then
 * starts the local stream or shows the remote one and syncs controls and text. Disconnect only
 * clears mService, so callers must tolerate null.
 */
package local.mgarcia.apps.babymonitor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class VideoServiceConnection implements ServiceConnection
{
    final BMVideoWalkieTalkie talkie;

    VideoServiceConnection(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // The cast means this connection works only with a service whose binder is a
        // ServiceBinder2.
        this.talkie.mService = ((ServiceBinder2)service).getService();

        this.talkie.mService.setUiHandler(this.talkie.handler);
        this.talkie.mService.setNotifyEnabled(true);

        // Reset before the rest of setup, so a close triggered from here is not treated as a user
        // exit.
        this.talkie.backPressed = false;
        this.talkie.loadPreferences();

        if(this.talkie.checkServiceReady())
        {
            // A listener serves its camera as a stream, while a sender shows the other end's stream.
            if(ServeiWalkieTalkie.getMode() == ServeiWalkieTalkie.modeListener)
            {
                talkie.startStream();
            }
            else
            {
                if(this.talkie.checkServiceReady())
                {
                    this.talkie.showStreamView();
                }
            }

            // Controls and text boxes sync only when checkServiceReady passes; otherwise they stay
            // as they were.
            this.talkie.refrescarControls();
            this.talkie.sincronizarCaixesDeTextAmbElServei();
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        this.talkie.mService = null;
    }
}
