/*
 * Relays flash changes to the service as message 6 when the flash turns on and 7 when it turns
 * off. When it turns off, it also restarts the camera preview with the activity's preview
 * callback, but only if the activity can show it.
 */
package local.mgarcia.apps.babymonitor;

import local.marc.flash.FlashStateListener;

final class CameraStateListener implements FlashStateListener
{
    final BMVideoWalkieTalkie talkie;

    CameraStateListener(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

    @Override
	public final void onFlashChanged(final boolean statusFlash) {
		// mirem si hi ha activat el flash o no
		if(statusFlash){

            if(this.talkie.mService!=null){
                this.talkie.mService.sendMessage(6);
            }
        }
		else{
            if(talkie.mService!=null){
                this.talkie.mService.sendMessage(7);
                // The preview restarts only with a camera present, no stop in progress and the
                // surface view in state 3; the callback is attached before startPreview so the
                // restarted preview has it from the start.
                if(this.talkie.mCamera!=null && ! this.talkie.isStoping && this.talkie.surfaceview.getState()==3){
                    this.talkie.setPreviewCallback(this.talkie.previewCallback);
                    this.talkie.mCamera.startPreview();
                }
            }
		}
	}

}
