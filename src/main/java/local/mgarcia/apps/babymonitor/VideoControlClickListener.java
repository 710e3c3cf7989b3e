/*
 * Dispatches clicks from the video screen's buttons by view id. Every action except talk is
 * skipped while mService is null. The camera-switch and rotate buttons depend on
 * ServeiWalkieTalkie.getMode(): in sender mode they send a message through the service, otherwise
 * they act locally. Talk, play and mute pass the button's checked state on.
 */
package local.mgarcia.apps.babymonitor;

import android.view.View;

import local.mgarcia.apps.babymonitor.demo.R;

final class VideoControlClickListener implements android.view.View.OnClickListener
{
    final BMVideoWalkieTalkie talkie;

    VideoControlClickListener(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

    @Override
    public final void onClick(final View view) {
        switch(view.getId())
        {
            case R.id.btnAlternarCameraVideo:
                if(this.talkie.mService!=null)
                {
                    // In sender mode 48 goes through the service; otherwise it is posted to the
                    // activity's own handler as what 4 with arg1 48, the shape VideoMessageHandler
                    // routes to alternarCamera.
                    if(ServeiWalkieTalkie.getMode()==ServeiWalkieTalkie.modeSender){
                        this.talkie.mService.sendMessage(48);
                    }
                    else{
                        this.talkie.handler.obtainMessage(4, 48,0).sendToTarget();
                    }
                }
                break;
            case R.id.btnReproduirVideo:
                if(this.talkie.mService!=null)
                {
                    // A toggle button's checked state has already flipped when onClick runs, so
                    // checked sends 14 and unchecked sends 17; the banner is cleared either way.
                    if(this.talkie.mBtnReproduir.isChecked()){
                        this.talkie.mService.sendMessage(14);
                    }
                    else{
                        this.talkie.mService.sendMessage(17);
                    }
                    this.talkie.fixarTextBanner("");
                }
                break;
            case R.id.btnParlarVideo:
                this.talkie.canviarParlar(this.talkie.mBtnParlar.isChecked());
                break;
            case R.id.btnFlashVideo:
                if(this.talkie.mService!=null)
                {
                    this.talkie.mService.setFlash(this.talkie.mBtnFlash.isChecked());
                    // The flash button stays disabled and dimmed to alpha 100 until
                    // VideoMessageHandler re-enables it at alpha 255 on arg1 6 or 7.
                    this.talkie.mBtnFlash.setEnabled(false);
                    this.talkie.mBtnFlash.getBackground().setAlpha(100);
                }
                break;
            case R.id.btnRotarVideo:
                if(this.talkie.mService!=null)
                {
                    if(ServeiWalkieTalkie.getMode()==ServeiWalkieTalkie.modeSender)
                    {
                        this.talkie.mService.sendMessage(47);
                    }
                    else
                    {
                        try {
                            this.talkie.mCamera.stopPreview();
                        }
                        catch(Exception e) {}

                        // Each click adds 90, so 0 becomes 90, 180, 270 and then 360; no wrap is
                        // done here.
                        this.talkie.mRotacionPreview = this.talkie.mRotacionPreview + 90;

                        this.talkie.applyCameraRotation(this.talkie.mCamera);

                        try
                        {
                            // Errors while restarting are swallowed, and both paths return early
                            // instead of reaching the break.
                            this.talkie.mCamera.setPreviewCallback(this.talkie.previewCallback);
                            this.talkie.mCamera.startPreview();

                            return;
                        }
                        catch(Exception exception1) {}
                        return;
                    }
                }
                break;
            case R.id.btnMuteVideo:
                if(this.talkie.mService!=null)
                {
                    // The new mute state goes to the service and is mirrored on the button through
                    // fixarBoolToggleButton.
                    this.talkie.mService.setSessionMuted(this.talkie.mBtnMute.isChecked());
                    this.talkie.fixarBoolToggleButton(this.talkie.mBtnMute, this.talkie.mBtnMute.isChecked());
                }
                break;
        }
    }
}
