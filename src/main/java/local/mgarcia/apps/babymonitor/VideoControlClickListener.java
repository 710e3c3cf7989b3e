package local.mgarcia.apps.babymonitor;

import android.view.View;

import local.mgarcia.apps.babymonitor.demo.R;

/**
 * Dispatches the video screen's button clicks; most actions need a bound service.
 */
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
                if(this.talkie.service!=null)
                {
                    // A sender forwards the request to the service, while any other mode feeds
                    // message 4/48 to its own handler, which switches the local camera.
                    if(ServeiWalkieTalkie.getMode()==ServeiWalkieTalkie.modeSender){
                        this.talkie.service.sendMessage(48);
                    }
                    else{
                        this.talkie.handler.obtainMessage(4, 48,0).sendToTarget();
                    }
                }
                break;
            case R.id.btnReproduirVideo:
                if(this.talkie.service!=null)
                {
                    if(this.talkie.playToggle.isChecked()){
                        this.talkie.service.sendMessage(14);
                    }
                    else{
                        this.talkie.service.sendMessage(17);
                    }
                    this.talkie.setBannerText("");
                }
                break;
            case R.id.btnParlarVideo:
                // Passes the toggle's new checked state straight through.
                BMVideoWalkieTalkie.setTalkToggle(this.talkie, this.talkie.talkToggle.isChecked());
                break;
            case R.id.btnFlashVideo:
                if(this.talkie.service!=null)
                {
                    this.talkie.service.setTalking(this.talkie.flashToggle.isChecked());
                    // The flash button stays disabled and dimmed to alpha 100 until the handler
                    // receives result 6 or 7 and enables it again.
                    this.talkie.flashToggle.setEnabled(false);
                    this.talkie.flashToggle.getBackground().setAlpha(100);
                }
                break;
            case R.id.btnRotarVideo:
                if(this.talkie.service!=null)
                {
                    if(ServeiWalkieTalkie.getMode()==ServeiWalkieTalkie.modeSender)
                    {
                        this.talkie.service.sendMessage(47);
                    }
                    else
                    {
                        // The preview has to stop before rotation is applied, and a failure here
                        // is ignored.
                        try {
                            this.talkie.camera.stopPreview();
                        }
                        catch(Exception e) {}

                        // Rotation only ever increases in 90-degree steps, so 0 becomes 90, then
                        // 180 and 270.
                        this.talkie.previewRotation = this.talkie.previewRotation + 90;

                        this.talkie.applyCameraRotation(this.talkie.camera);

                        try
                        {
                            // The preview callback is set again before the restart, and if
                            // restarting fails the click still returns without going to break.
                            this.talkie.camera.setPreviewCallback(this.talkie.cameraPreviewCallback);
                            this.talkie.camera.startPreview();

                            return;
                        }
                        catch(Exception exception1) {}
                        return;
                    }
                }
                break;
            case R.id.btnMuteVideo:
                if(this.talkie.service!=null)
                {
                    this.talkie.service.setVoiceActivated(this.talkie.muteToggle.isChecked());
                    BMVideoWalkieTalkie.setToggleChecked(this.talkie, this.talkie.muteToggle, this.talkie.muteToggle.isChecked());
                }
                break;
        }
    }
}
