package local.mgarcia.apps.babymonitor;

import local.marc.flash.FlashStateListener;

/**
 * Reacts to flash state changes by notifying the service and, when the flash is off, restarting
 * the camera preview.
 */
final class CameraStateListener implements FlashStateListener
{
    final BMVideoWalkieTalkie talkie;

    CameraStateListener(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

    @Override
	public final void onFlashStateChanged(final boolean statusFlash) {
		// mirem si hi ha activat el flash o no
		if(statusFlash){

            // The service may be unbound at this point, so every send is guarded.
            if(this.talkie.service!=null){
                this.talkie.service.sendMessage(6);
            }
        }
		else{
            if(talkie.service!=null){
                this.talkie.service.sendMessage(7);
                // The preview restarts only while a camera exists, the activity is not stopping
                // and the preview view reports state 3.
                if(this.talkie.camera!=null && ! this.talkie.stopping && this.talkie.preview.getState()==3){
                    BMVideoWalkieTalkie.setPreviewCallback(this.talkie, this.talkie.cameraPreviewCallback);
                    this.talkie.camera.startPreview();
                }
            }
		}
	}

}
