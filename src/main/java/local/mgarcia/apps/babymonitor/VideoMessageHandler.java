package local.mgarcia.apps.babymonitor;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import local.mgarcia.apps.babymonitor.demo.FiAnormal;

import org.json.JSONArray;

/**
 * Runs the service's UI messages for the video screen; what selects the group and arg1 selects the
 * action within group 4.
 */
final class VideoMessageHandler extends Handler
{
    final BMVideoWalkieTalkie talkie;

    VideoMessageHandler(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

	@Override
	final public void handleMessage(Message msg)
	{
        String[] tmpSongs;
        String filesJSON;

        switch(msg.what)
        {
	        case 1:
	        	// Every link state except 3 ends the session.
	        	if(msg.arg1 != 3)
	        	{
	        		this.talkie.closeSession();
	        	}
	        	break;
	        case 4:
	        	switch(msg.arg1)
                {
	        		case 1:
	        			BMVideoWalkieTalkie.setFlashOn(this.talkie, true);
                        this.talkie.flashToggle.setChecked(true);
	        			break;
	        		case 2:
	        			BMVideoWalkieTalkie.setFlashOn(this.talkie, false);
                        this.talkie.flashToggle.setChecked(false);
	        			break;
	        		case 4:
	    				// obj holds the charging flag as a string, and a null or non-"true" value
	    				// reads as false.
	    				BMVideoWalkieTalkie.updateBattery(this.talkie, msg.arg2, Boolean.valueOf((String)msg.obj));
	        			break;
	        		case 6:
	        			this.talkie.flashToggle.setEnabled(true);
                        this.talkie.flashToggle.setChecked(true);
                        this.talkie.flashToggle.getBackground().setAlpha(255);
	        			break;
	        		case 7:
                        this.talkie.flashToggle.setEnabled(true);
                        this.talkie.flashToggle.setChecked(false);
                        this.talkie.flashToggle.getBackground().setAlpha(255);
	        			break;
	        		case 15:
	        			filesJSON = (String)msg.obj;
	        			
	        			// An empty list opens dialog 5 and turns play off instead of showing the
	        			// song picker.
	        			if(filesJSON.equalsIgnoreCase("[]"))
	        			{
                            this.talkie.showDialog(5);
                            this.talkie.playToggle.setChecked(false);
	        				break;
	        			}

						tmpSongs = null;
						
	        			try
						{
							JSONArray arrayFiles = new JSONArray(filesJSON);
							tmpSongs = new String[arrayFiles.length()];
							// If parsing fails, tmpSongs may be null or partly filled, and it is
							// still passed to showSongs.
							for(int i = 0 ; i < arrayFiles.length() ; i ++)
							{
								tmpSongs[i] = new String(arrayFiles.getString(i));
							}
						}
						catch (Exception e) {}

                        BMVideoWalkieTalkie.showSongs(this.talkie, tmpSongs);
	        			break;
	        		case 16:
	        		case 17:
	        			String selectedSong = (String)msg.obj;
                        this.talkie.dismissSongDialog();
                        this.talkie.setBannerText(selectedSong);
                        // 16 marks a song as playing and 17 as stopped, and both update the
                        // banner.
                        this.talkie.playToggle.setChecked(msg.arg1==16);
	        			break;
	        		case 18:
	        			this.talkie.playToggle.setChecked(false);
                        this.talkie.setBannerText("");
	        			break;
	        		case 40:
	        			// backPressed is set before closeSession, so closing treats this as a user
	        			// exit.
	        			this.talkie.backPressed = true;
                        this.talkie.closeSession();
	        			break;
	        		case 47:
	        			this.talkie.rotateStream();
	        			break;
	        		case 48:
	        			BMVideoWalkieTalkie.switchCamera(this.talkie);
	        			break;
	        		case 52:
	        			if(BMVideoWalkieTalkie.mode==ServeiWalkieTalkie.modeSender)
	        			{
	        				// The warning dialog 9 appears only when more than one connection is
	        				// active, and otherwise any open alert is dismissed.
	        				if(msg.arg2 > 1)
	        				{
                                this.talkie.showDialog(9);
	        				}
	        				else
	        				{
                                this.talkie.dismissAlertDialog();
	        				} 
	        			}
	        			break;
	        		case 100:
                        BMVideoWalkieTalkie.showStatusCode(this.talkie, msg.arg2);
	        			break;
	        		case 101:
	        		case 102:
	        			// Results 101 and 102 open the FiAnormal screen and end the session.
	        			Intent warnings = new Intent();
	        			warnings.setClass(this.talkie, FiAnormal.class);
	        			this.talkie.startActivity(warnings);
	        			this.talkie.closeSession();
	        			break;
                    default:
                        break;
	        	}
	        	break;
	        case 20:
                this.talkie.talkToggle.setEnabled(true);
                this.talkie.talkToggle.getBackground().setAlpha(255);
                BMVideoWalkieTalkie.setToggleChecked(this.talkie, this.talkie.talkToggle, false);
                this.talkie.showDialog(6);
	        	break;
	        case 37:
	        	Intent videoService = new Intent();
                // The activity relaunches itself with the current mode in the "MODE" extra.
                videoService.putExtra("MODE", BMVideoWalkieTalkie.mode);
                videoService.setClass(this.talkie, BMVideoWalkieTalkie.class);
                this.talkie.startActivity(videoService);
	        	break;
	        case 39:
	        	// Message 39 closes the connection only in listener mode, and the service is told
	        	// first if it is bound.
	        	if(BMVideoWalkieTalkie.mode==ServeiWalkieTalkie.modeListener)
	        	{
	        		if(this.talkie.service!=null)
	        		{
	        			this.talkie.service.handleConnection(false);
	        		}
	        		this.talkie.closeSession();
	        	}
	        	break;
	        case 51:
                this.talkie.talkToggle.setEnabled(true);
                this.talkie.talkToggle.setChecked(true);
                this.talkie.talkToggle.getBackground().setAlpha(255);
                BMVideoWalkieTalkie.setToggleChecked(this.talkie, this.talkie.talkToggle, true);
	        	break;
            default:
                break;
        }
	}
}
