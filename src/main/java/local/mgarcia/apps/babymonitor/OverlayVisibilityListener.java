/*
 * Ties the progress bar to the stream: onStreamStart hides it and onStreamStop shows it again.
 */
package local.mgarcia.apps.babymonitor;

import android.view.View;

import local.mgarcia.apps.mjpeg.ViewListener;

final class OverlayVisibilityListener implements ViewListener
{
    final BMVideoWalkieTalkie talkie;

    OverlayVisibilityListener(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

    @Override
    public final void onStreamStart()
    {
        // A null progressBar is skipped, and the visibility test makes repeated start calls
        // no-ops.
        if(this.talkie.progressBar != null && this.talkie.progressBar.getVisibility()== View.VISIBLE){
            this.talkie.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onStreamStop()
    {
        // Only a bar in GONE is made visible, so a bar set INVISIBLE elsewhere stays hidden.
        if(this.talkie.progressBar != null && this.talkie.progressBar.getVisibility() == View.GONE){
            this.talkie.progressBar.setVisibility(View.VISIBLE);
        }
    }
}
