/*
 * Handles the walkie activity's messages by what. What 1 reports a link state in arg1, and what 4
 * carries a sub-command in arg1 with its payload in arg2 or obj. Those sub-commands drive flash,
 * seek bars, battery, songs, the mic label, temperature, connection count, demo time and abnormal
 * ends. Other what values drive error toasts, detection, reconnect and lost-connection dialogs,
 * search progress and the talk toggle. Several dialogs are shown at once when resumed is true and
 * otherwise recorded with markDialogPending.
 */
package local.mgarcia.apps.babymonitor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import local.mgarcia.apps.babymonitor.demo.FiAnormal;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.storage.StringListStore;

import org.json.JSONArray;
import org.json.JSONObject;

final class WalkieMessageHandler extends Handler
{
    final BMWalkieTalkie walkie;

    WalkieMessageHandler(final BMWalkieTalkie bmWalkieTalkie) {
        super();
        this.walkie = bmWalkieTalkie;
    }

    @Override
    public final void handleMessage(final Message message)
    {
        String filesJSON;

        switch(message.what)
        {
            case 1:
                // Each link state, including unknown ones, falls through to updateViewState after
                // its case.
                switch(message.arg1)
                {
                    // State 0 dismisses the alert, and in sender mode with the switch still on,
                    // connectLink is called again at once.
                    case 0:
                        this.walkie.dismissAlertDialog();
                        if(this.walkie.connectSwitch.isOn() && BMWalkieTalkie.walkieMode == ServeiWalkieTalkie.modeSender)
                        {
                            BMWalkieTalkie.connectLink(this.walkie);
                        }
                        break;
                    case 2:
                        this.walkie.dismissConnectingDialogs();
                        break;
                    // State 3 closes the connecting and reconnect dialogs and updates the mic
                    // label; in sender mode it also stores the link and reconfigures the service.
                    case 3:
                        this.walkie.dismissConnectingDialogs();
                        this.walkie.dismissReconnectDialog();

                        this.walkie.updateMicLabel();

                        if(BMWalkieTalkie.walkieMode == ServeiWalkieTalkie.modeSender)
                        {
                            StringListStore storage = new StringListStore(this.walkie.getApplicationContext(), "ips_nado");
                            storage.load();

                            // With readAgain false this fills defaults from
                            // preferencies_walkietalkie without overwriting stored values.
                            PreferenceManager.setDefaultValues(this.walkie.getApplicationContext(), R.xml.preferencies_walkietalkie, false);

                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.walkie.getApplicationContext()).edit();
                            // storage.load runs first, so the remote IP and encoded pin are added
                            // to the saved "ips_nado" list; the same pair is kept as the last used
                            // values.
                            storage.add(this.walkie.service.getRemoteIp());
                            storage.add(BMWalkieTalkie.encodePin(String.valueOf(this.walkie.service.getPinNumber())));
                            editor.putString("darreraIpUtilitzada", this.walkie.service.getRemoteIp());
                            editor.putString("darreraPinUtilitzat", BMWalkieTalkie.encodePin(String.valueOf(this.walkie.service.getPinNumber())));
                            // commit writes synchronously, and configureService runs only after
                            // both stores are saved.
                            editor.commit();
                            storage.save();

                            BMWalkieTalkie.configureService(this.walkie);
                        }
                        break;
                    default:
                        break;
                }
                this.walkie.updateViewState();
                break;
            case 2:
                this.walkie.dismissConnectingDialogs();
                // A connection error closes the connecting dialogs, shows a short toast and
                // refreshes the views.
                Toast.makeText(this.walkie.getApplicationContext(), this.walkie.getText(R.string.errorConnexio), Toast.LENGTH_SHORT).show();
                this.walkie.updateViewState();
                break;
            case 4:
                switch (message.arg1)
                {
                    case 1:
                        this.walkie.flashToggle.setChecked(true);
                        break;
                    case 2:
                        this.walkie.flashToggle.setChecked(false);
                        break;
                    case 3:
                        // arg1 3 and 5 copy arg2 straight into the sensitivity and volume bars.
                        this.walkie.sensitivitySeekBar.setProgress(message.arg2);
                        break;
                    case 4:
                        BMWalkieTalkie.updateBattery(this.walkie, message.arg2, Boolean.valueOf((String) message.obj));
                        break;
                    case 5:
                        this.walkie.volumeSeekBar.setProgress(message.arg2);
                        break;
                    case 6:
                        // Arg1 6 and 7 re-enable the flash toggle at full alpha, set it to the
                        // reported state and undo any earlier dimming.
                        this.walkie.flashToggle.setEnabled(true);
                        this.walkie.flashToggle.setChecked(true);
                        this.walkie.flashToggle.getBackground().setAlpha(255);
                        break;
                    case 7:
                        this.walkie.flashToggle.setEnabled(true);
                        this.walkie.flashToggle.setChecked(false);
                        this.walkie.flashToggle.getBackground().setAlpha(255);
                        break;
                    case 15:
                        filesJSON = (String) message.obj;

                        // Only the exact text "[]" in any case shows the empty-list dialog and
                        // unchecks play without parsing.
                        if(filesJSON.equalsIgnoreCase("[]"))
                        {
                            this.walkie.showDialog(BMWalkieTalkie.DIALOG_LLISTA_CANCONS_BUIDA);
                            this.walkie.playToggle.setChecked(false);
                            break;
                        }

                        // ["a","b"] opens the list with a and b; a parse error unchecks play and
                        // shows no list.
                        try
                        {
                            JSONArray arrayFiles = new JSONArray(filesJSON);

                            String[] songs = new String[arrayFiles.length()];

                            for(int i = 0; i < arrayFiles.length(); i ++)
                            {
                                songs[i] = arrayFiles.getString(i);
                            }

                            BMWalkieTalkie.showMusicList(this.walkie, songs);
                        } catch(Exception e) {
                            this.walkie.playToggle.setChecked(false);
                        }
                        break;
                    case 16:
                    case 17:

                        // 16 and 17 both close the song list and show obj as the banner; only 16
                        // leaves play checked.
                        String selectedSong = (String) message.obj;
                        this.walkie.dismissMusicDialog();
                        this.walkie.showBanner(selectedSong);
                        this.walkie.playToggle.setChecked(message.arg1 == 16);
                        break;
                    case 18:
                        this.walkie.playToggle.setChecked(false);
                        this.walkie.showBanner("");
                        break;
                    case 44:
                        this.walkie.updateMicLabel();
                        break;
                    case 45:
                        this.walkie.updateMicLabel();
                        break;
                    case 49:
                        this.walkie.showTemperature((String) message.obj);
                        break;
                    case 52:

                        // Bad JSON or missing keys leave count 0 and notify false, which in sender
                        // mode dismisses the alert.
                        boolean notify = false;
                        int connectionCount = 0;

                        try
                        {
                            JSONObject conn = new JSONObject((String) message.obj);

                            connectionCount = conn.optInt("CONN_ACTIVES", 0);
                            conn.optString("NOM_DARRERA_CONNEXIO", null);
                            notify = conn.optBoolean("NOTIFICACIO", false);
                        }
                        catch(Exception je) {}

                        if(BMWalkieTalkie.walkieMode==ServeiWalkieTalkie.modeSender)
                        {

                            // With two or more connections the persistent alert appears only when
                            // NOTIFICACIO is true; otherwise nothing changes.
                            if(connectionCount > 1)
                            {
                                if(notify)
                                {
                                    // A resumed activity shows the dialog directly, and otherwise
                                    // markDialogPending is used.
                                    if(this.walkie.resumed){
                                        this.walkie.showDialog(BMWalkieTalkie.DIALOG_ALERTA_PERSISTENT);
                                    }
                                    else{
                                        BMWalkieTalkie.markDialogPending(this.walkie, BMWalkieTalkie.DIALOG_ALERTA_PERSISTENT);
                                    }
                                }
                            }
                            else
                            {
                                this.walkie.dismissAlertDialog();
                            }
                        }

                        // Runs in either mode: when the service has no status text, the banner is
                        // cleared with null.
                        if(this.walkie.service != null)
                        {
                            if(!this.walkie.service.hasStatusText())
                            {
                                this.walkie.showBanner(null);
                            }
                        }
                        break;
                    case 54:
                        // Resyncs both seek bars and the camera button from the service's current
                        // values.
                        if(this.walkie.service != null)
                        {
                            this.walkie.volumeSeekBar.setProgress(this.walkie.service.getVolumeLevel());
                            this.walkie.sensitivitySeekBar.setProgress(this.walkie.service.getSensitivity());
                            this.walkie.updateCameraButton();
                        }
                        break;
                    case 100:
                        BMWalkieTalkie.updateDemoTime(this.walkie, message.arg2);
                        break;
                    case 101:
                    case 102:

                        // FiAnormal starts first, then the Wi-Fi and connecting dialogs close
                        // before finish, so none outlives the activity.
                        Intent warnings = new Intent();
                        warnings.setClass(this.walkie, FiAnormal.class);
                        this.walkie.startActivity(warnings);
                        this.walkie.dismissWifiDialog();
                        this.walkie.dismissConnectingDialogs();
                        this.walkie.finish();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // A channel change is saved and the views refreshed.
                this.walkie.saveConnectionType();
                this.walkie.updateViewState();
                break;
            case 7:
                // Detection is shown only for arg1 1; any other value passes false.
                this.walkie.showDetection(message.arg1==1);
                break;
            case 8:
                // Shown now if resumed, otherwise kept pending for later.
                if(this.walkie.resumed){
                    this.walkie.showDialog(BMWalkieTalkie.DIALOG_ACTUALITZACIO_NECESSARIA);
                }
                else{
                    BMWalkieTalkie.markDialogPending(this.walkie, BMWalkieTalkie.DIALOG_ACTUALITZACIO_NECESSARIA);
                }
                break;
            case 13:
                this.walkie.showReconnectDialog();
                break;
            case 20:

                // Talk is re-enabled at full alpha and set off, then the recorder-start error
                // dialog is shown.
                this.walkie.talkToggle.setEnabled(true);
                this.walkie.talkToggle.getBackground().setAlpha(255);
                BMWalkieTalkie.updateToggle(this.walkie, this.walkie.talkToggle, false);

                this.walkie.showDialog(BMWalkieTalkie.DIALOG_ERROR_INICIAR_GRAVADOR);
                break;
            case 22:
                this.walkie.dismissReconnectDialog();

                // Only canalBluetooth gets the Bluetooth-lost dialog; any other connection type
                // gets the Wi-Fi one, each deferred when not resumed.
                if(this.walkie.connectionType == ServeiWalkieTalkie.canalBluetooth)
                {
                    if(this.walkie.resumed){
                        this.walkie.showDialog(BMWalkieTalkie.DIALOG_ERROR_CONNEXIO_BLUETOOTH_PERDUDA);
                    }
                    else{
                        BMWalkieTalkie.markDialogPending(this.walkie, BMWalkieTalkie.DIALOG_ERROR_CONNEXIO_BLUETOOTH_PERDUDA);
                    }
                }
                else
                {
                    if(this.walkie.resumed)
                    {
                        this.walkie.showDialog(BMWalkieTalkie.DIALOG_ERROR_CONNEXIO_WIFI_PERDUDA);
                    }
                    else
                    {
                        BMWalkieTalkie.markDialogPending(this.walkie, BMWalkieTalkie.DIALOG_ERROR_CONNEXIO_WIFI_PERDUDA);
                    }
                }
                break;
            case 28:
                if(this.walkie.searchDialog != null)
                {
                    // Percent is arg1 * 100 / arg2 in integer math: 3 of 12 gives 25 and 1 of 3
                    // gives 33; multiplying first keeps small fractions from becoming 0.
                    this.walkie.searchDialog.setProgress(message.arg1 * 100 / message.arg2);
                }
                break;
            case 29:
                this.walkie.dismissConnectingDialogs();
                break;
            case 30:
                // The connect dialog replaces the connecting dialogs only while the service's
                // streamer state is 0.
                if(this.walkie.service != null && this.walkie.service.getStreamerState() == 0)
                {
                    this.walkie.dismissConnectingDialogs();
                    this.walkie.showConnectDialog();
                }
                break;
            case 33:
                if(this.walkie.service != null){
                    // Controls refresh only for link state 3.
                    if(this.walkie.service.getLinkState() == 3){
                        this.walkie.refreshControls();
                    }
                }
                break;
            case 34:
                // 34 and 36 both dismiss the reconnect dialog; 35 and 13 show it.
                this.walkie.dismissReconnectDialog();
                break;
            case 35:
                this.walkie.showReconnectDialog();
                break;
            case 36:
                this.walkie.dismissReconnectDialog();
                break;
            case 39:
                // A failed video start closes the video dialog and shows a short toast.
                this.walkie.dismissVideoDialog();
                Toast.makeText(this.walkie.getApplicationContext(), R.string.errorActivacioVideo, Toast.LENGTH_SHORT).show();
                break;
            case 51:

                // Talk is re-enabled at full alpha and left checked and on.
                this.walkie.talkToggle.setEnabled(true);
                this.walkie.talkToggle.setChecked(true);
                this.walkie.talkToggle.getBackground().setAlpha(255);
                BMWalkieTalkie.updateToggle(this.walkie, this.walkie.talkToggle, true);
                break;
            default:
                break;
        }
    }
	
}
