/*
 * Handles messages for the video activity by what, calling back into it. What 4 carries a
 * sub-command in arg1, with its payload in arg2 or obj: a battery level with a boolean string, a
 * JSON song list, or a song name. Several branches end the screen through tancarPrograma, and for
 * 101 and 102 FiAnormal is started first. Message 39 from a failed PreviewConfigThread lands here
 * too.
 */
package local.mgarcia.apps.babymonitor;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import local.mgarcia.apps.babymonitor.demo.FiAnormal;

import org.json.JSONArray;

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
	        	// Any arg1 other than 3 closes the screen, and 3 leaves it open.
	        	if(msg.arg1 != 3)
	        	{
	        		this.talkie.tancarPrograma();
	        	}
	        	break;
	        case 4:
	        	switch(msg.arg1)
                {
	        		case 1:
	        			this.talkie.activarFlash(true);
                        this.talkie.mBtnFlash.setChecked(true);
	        			break;
	        		case 2:
	        			this.talkie.activarFlash(false);
                        this.talkie.mBtnFlash.setChecked(false);
	        			break;
	        		case 4:
	    				// Boolean.valueOf gives true only for "true" in any letter case, so any
	    				// other text or null reads as false.
	    				this.talkie.fixarValorBateria(msg.arg2, Boolean.valueOf((String)msg.obj));
	        			break;
	        		case 6:
	        			this.talkie.mBtnFlash.setEnabled(true);
                        this.talkie.mBtnFlash.setChecked(true);
                        this.talkie.mBtnFlash.getBackground().setAlpha(255);
	        			break;
	        		case 7:
                        this.talkie.mBtnFlash.setEnabled(true);
                        this.talkie.mBtnFlash.setChecked(false);
                        this.talkie.mBtnFlash.getBackground().setAlpha(255);
	        			break;
	        		case 15:
	        			filesJSON = (String)msg.obj;
	        			
	        			// Only the exact text "[]" in any case takes this path; the empty-list
	        			// dialog 5 is shown and play unchecked without parsing.
	        			if(filesJSON.equalsIgnoreCase("[]"))
	        			{
                            this.talkie.showDialog(5);
                            this.talkie.mBtnReproduir.setChecked(false);
	        				break;
	        			}

						// On a JSON error tmpSongs stays null or partly filled and is still passed
						// to mostrarLlistaCancons; ["a","b"] gives {"a","b"}.
						tmpSongs = null;
						
	        			try
						{
							JSONArray arrayFiles = new JSONArray(filesJSON);
							tmpSongs = new String[arrayFiles.length()];
							for(int i = 0 ; i < arrayFiles.length() ; i ++)
							{
								tmpSongs[i] = arrayFiles.getString(i);
							}
						}
						catch (Exception e) {}

                        this.talkie.mostrarLlistaCancons(tmpSongs);
	        			break;
	        		case 16:
	        		case 17:
	        			// 16 and 17 share this branch and only 16 leaves play checked; with obj
	        			// "x" both close the song list and show "x".
	        			String selectedSong = (String)msg.obj;
                        this.talkie.tancarDlgLlistaCancons();
                        this.talkie.fixarTextBanner(selectedSong);
                        this.talkie.mBtnReproduir.setChecked(msg.arg1==16);
	        			break;
	        		case 18:
	        			this.talkie.mBtnReproduir.setChecked(false);
                        this.talkie.fixarTextBanner("");
	        			break;
	        		case 40:
	        			// backPressed is set before tancarPrograma, so closing treats this as a user
	        			// exit.
	        			this.talkie.backPressed = true;
                        this.talkie.tancarPrograma();
	        			break;
	        		case 47:
	        			this.talkie.rotateStream();
	        			break;
	        		case 48:
	        			this.talkie.alternarCamera();
	        			break;
	        		case 52:
	        			// In sender mode more than one connection shows dialog 9 and one or none
	        			// closes the alert; in listener mode nothing happens.
	        			if(BMVideoWalkieTalkie.mode==ServeiWalkieTalkie.modeSender)
	        			{
	        				if(this.talkie.mService.getConnectionCount() > 1)
	        				{
                                this.talkie.showDialog(9);
	        				}
	        				else
	        				{
                                this.talkie.tancarDlgAlerta();
	        				} 
	        			}
	        			break;
	        		case 100:
                        this.talkie.fixarTempsDemo(msg.arg2);
	        			break;
	        		case 101:
	        		case 102:
	        			// FiAnormal is started from the still-open screen before tancarPrograma
	        			// closes it.
	        			Intent warnings = new Intent();
	        			warnings.setClass(this.talkie, FiAnormal.class);
	        			this.talkie.startActivity(warnings);
	        			this.talkie.tancarPrograma();
	        			break;
                    default:
                        break;
	        	}
	        	break;
	        case 20:
                this.talkie.mBtnParlar.setEnabled(true);
                this.talkie.mBtnParlar.getBackground().setAlpha(255);
                this.talkie.fixarBoolToggleButton(this.talkie.mBtnParlar, false);
                // Talk is re-enabled at full alpha but set off, then dialog 6 is shown.
                this.talkie.showDialog(6);
	        	break;
	        case 37:
	        	Intent videoIntent = new Intent();
                // Starts a new BMVideoWalkieTalkie carrying the current mode under "MODE".
                videoIntent.putExtra("MODE", BMVideoWalkieTalkie.mode);
                videoIntent.setClass(this.talkie, BMVideoWalkieTalkie.class);
                this.talkie.startActivity(videoIntent);
	        	break;
	        case 39:
	        	// Only listener mode reacts: the video is answered with false when the service is
	        	// bound, then the screen closes; sender mode ignores 39.
	        	if(BMVideoWalkieTalkie.mode==ServeiWalkieTalkie.modeListener)
	        	{
	        		if(this.talkie.mService!=null)
	        		{
	        			this.talkie.mService.answerVideo(false);
	        		}
	        		this.talkie.tancarPrograma();
	        	}
	        	break;
	        case 51:
                // Like what 20 it re-enables talk at full alpha, but leaves it checked and on.
                this.talkie.mBtnParlar.setEnabled(true);
                this.talkie.mBtnParlar.setChecked(true);
                this.talkie.mBtnParlar.getBackground().setAlpha(255);
                this.talkie.fixarBoolToggleButton(this.talkie.mBtnParlar, true);
	        	break;
            default:
                break;
        }
	}
}
