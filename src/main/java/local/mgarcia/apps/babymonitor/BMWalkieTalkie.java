/*
 * Runs the walkie-talkie screen in sender or listener mode, taken from the launching intent's
 * "MODE" extra. Each onResume starts and binds ServeiWalkieTalkie. Each onPause unbinds it through
 * disconnectService, which also stops the service when no link, stream or client is active. While
 * bound, the service field is the state that every control and dialog reads. updateViewState maps
 * the service's link state (0 disconnected, 3 connected, other values waiting) onto layout
 * visibility and progress dialogs, and refreshControls syncs only toggles, seek bars, battery,
 * temperature and banner. Settings flow from SharedPreferences into the service through
 * configureService and then applyPreferencesToService.
 */
package local.mgarcia.apps.babymonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Set;

import local.mgarcia.apps.babymonitor.demo.BabyMonitorApp;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.a.Base64Codec;
import local.mgarcia.apps.sensors.TemperatureSensor;
import local.mgarcia.apps.util.ScreenHelper;
import local.mgarcia.apps.views.LongClickableSeekBar;
import local.mgarcia.apps.views.ToggleSeekBar;

/**
 * The activity is the change listener for both seek bars. Sensitivity is pushed to the service
 * while the user drags, and volume is pushed only when the drag ends; both branch on the bar's
 * view id.
 */
public class BMWalkieTalkie extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Dialog fields are package-private so other classes of the package can reach them. A non-null
     * field means a dialog of that kind is tracked, and the show helpers test it for null before
     * building another one. The dismiss helpers null the field only after dismiss returns without
     * throwing.
     */
    ProgressDialog wifiWaitDialog = null;
    ProgressDialog connectingDialog = null;
    private ProgressDialog reconnectDialog = null;
    ProgressDialog videoWaitDialog = null;
    /**
     * Created only by showSearchDialog and dropped by dismissConnectingDialogs or
     * clearSearchDialog. updateViewState builds its link-state-2 connecting dialog only while this
     * is null.
     */
    local.mgarcia.apps.dialogs.ProgressTextDialog searchDialog = null;
    /**
     * Shared by the IP-entry and PIN-entry dialogs, so building either one first dismisses
     * whichever is held here.
     */
    private Dialog ipInputDialog = null;
    /**
     * Shared by the enable-Bluetooth and enable-Wi-Fi prompts; building either dismisses the one
     * held here.
     */
    private Dialog enableRadioDialog = null;
    Dialog musicDialog = null;
    private Dialog alertDialog = null;
    private Dialog versionDialog = null;

    /**
     * Reflects whether a link is on. updateViewState sets it on for any link state other than 0,
     * and connectLink and disconnectLink set it at once, before the service reports a change.
     */
    ToggleSeekBar      connectSwitch;
    
    private ImageView   detectionIcon;
    LongClickableSeekBar    sensitivitySeekBar;
    SeekBar                 volumeSeekBar;
    private ImageButton videoModeButton;
    ToggleButton talkToggle;
    ToggleButton flashToggle;
    ToggleButton muteToggle;
    ToggleButton playToggle;
    private ImageView   batteryIcon;
    private ImageView   thermometerIcon;
    private TextView    demoTimeLabel;
    private TextView    micSensitivityLabel;
    private TextView    volumeLabel;
    private TextView    deviceLabel;
    private TextView    batteryLabel;
    private TextView    temperatureLabel;
    private TextView    bannerLabel;
    private TextView    connectionTypeWarning;
    private RelativeLayout connectionTypeLayout;
    private RelativeLayout actionLayout;
    private View           buttonBarView;
    
    /**
     * Either ServeiWalkieTalkie.canalWifi or canalBluetooth, set only by selectWifi and
     * selectBluetooth. It is saved as a boolean (true for Wi-Fi) so configureService can restore
     * it.
     */
    int connectionType; 
    ToggleSeekBar      connectionTypeSwitch;
    
    /**
     * Parallel to musicList: entry i is musicList[i][0]. The list dialog reports an index, and
     * this shared order lets the index address the file path in musicList[i][1].
     */
    CharSequence[] musicNames;
    String[][] musicList;
    
    local.mgarcia.apps.netstate.WifiMonitor wifiMonitor             = null;
    local.mgarcia.apps.netstate.BluetoothMonitor bluetoothMonitor = null;

    /**
     * Captured together in startConnection after wifiMonitor.refreshConnection succeeds. The
     * numeric value feeds service.setLastPin and the text address feeds service.setManualAddress,
     * depending on the PIN mode.
     */
    private String pendingAddress = null;
    private long   pendingId      = 0;
    private String pendingSsid = null;
    
    /**
     * Rows of [name, address] for bonded Bluetooth devices, rebuilt on each showBluetoothDevices
     * call. deviceNames holds the same names in the same sorted order.
     */
    CharSequence[] deviceNames;
    String[][] deviceList;

    /**
     * Set first thing in onDestroy. updateViewState tests it before building or dismissing
     * dialogs, so a late refresh after destruction touches no dialogs.
     */
    private boolean isDestroyed = false;
    /**
     * Static, so it outlives an activity instance. onCreate assigns it only when there is no saved
     * state, so a recreated screen keeps the mode of the instance it replaces.
     */
    static int walkieMode;
    
    /**
     * Null whenever the screen is paused, because onPause unbinds and disconnectService clears it.
     * Almost every method tests it before use. configureService and applyPreferencesToService
     * require it to be non-null.
     */
    ServeiWalkieTalkie service  = null;
    private BabyMonitorApp app;

    /**
     * Latches the video button once updateCameraButton has decided to show it, so later calls skip
     * the Wi-Fi, sender and peer-camera checks. connectLink resets it for each new connection.
     */
    boolean cameraButtonShown = false;
    /**
     * True between onResume and onPause. Its value is what is passed to service.setNotifyEnabled
     * in both methods.
     */
    boolean resumed           = false;

    /**
     * Read from the "modeNocturn" preference in applyPreferencesToService. onConfigurationChanged
     * reapplies the theme only while it is true.
     */
    private boolean nightMode = false;
    /**
     * Built lazily in onResume. applyPreferencesToService and onDestroy set it back to null after
     * turning night mode off, so the next resume builds a fresh one.
     */
    private ThemeSwitcher nightOverlay;
    /**
     * Computed in onCreate. It controls the demo timer, the demo-time label, the subtitle, the
     * banner on one layout type and the buy menu item.
     */
    boolean demoMode          = true;
    
    /**
     * Visibility flags read from preferences in applyPreferencesToService, all defaulting to true.
     * updateViewState applies them only in link state 3, and showCamera is applied in
     * updateCameraButton.
     */
    private boolean showMicSensitivity;
    private boolean showVolume;
    private boolean showCamera;
    private boolean showFlash;
    private boolean showMusic;
    private boolean showMute;
    private boolean showTalk;
    
    /**
     * 0 selects the Celsius text in showTemperature and any other value selects Fahrenheit. It is
     * read from the "unitatsTemperatura" preference, whose default is "0".
     */
    private int temperatureUnit        = 0;
    /**
     * Seconds between retransmissions in sender mode, read from "tempsRetransmissio" with a
     * default of 5. The value -1 means continuous retransmission; onStopTrackingTouch then leaves
     * retransmission on.
     */
    private int retransmitTime         = 0;
    
    /**
     * Registered in onCreate for a single custom action and unregistered in onDestroy; both calls
     * must stay paired across the activity's lifetime.
     */
    private final BroadcastReceiver closeReceiver = new FinishReceiver(this);

    local.mgarcia.apps.netstate.StateListener wifiMonitorListener = new WifiStateListener(this);
    local.mgarcia.apps.netstate.StateListener bluetoothMonitorListener = new TalkieStateListener(this);

    private View.OnTouchListener talkTouchListener = new ParlarTouchListener(this);
    private View.OnClickListener buttonClickListener = new ControlClickListener(this);
    private View.OnTouchListener switchTouchListener = new WalkieTouchListener(this);
    private local.mgarcia.apps.views.LongClickListener sensitivityListener = new SensitivityChangeListener(this);

    /**
     * disconnectService calls service.setUiHandler(null) so the service no longer reaches this
     * activity through a handler once it is unbound.
     */
    final Handler uiHandler = new WalkieMessageHandler(this);
    private ServiceConnection serviceConnection = new WalkieServiceConnection(this);

    /**
     * Drops the reference without calling dismiss. The next check for a null connectingDialog then
     * treats the dialog as gone and may build a new one.
     */
    static void clearConnectingDialog(BMWalkieTalkie talkie)
    {
        talkie.connectingDialog = null;
    }

    /**
     * Same as clearConnectingDialog, for the search dialog. A null field lets showSearchDialog
     * build another one, and lets updateViewState show its link-state-2 connecting dialog.
     */
    static void clearSearchDialog(BMWalkieTalkie talkie)
    {
        talkie.searchDialog = null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The receiver is registered before the layout is set. onDestroy unregisters it inside a
        // try block, so a failed unregister does not interrupt teardown.
        registerReceiver(closeReceiver, new IntentFilter("local.example.apps.babymonitor.tancarBMWalkieTalkie"));
        
        setContentView(R.layout.bm_walkietalkie);
        
        // Fresh launch only. With no extras the screen starts in sender mode; otherwise "MODE" is
        // read, and a missing key yields 0 from getInt.
        if (savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();
            if (extras == null)
                walkieMode = ServeiWalkieTalkie.modeSender;
            else
                walkieMode = extras.getInt("MODE");
        }
        
        // Hardware volume keys then adjust the music stream. onKeyUp relies on this to read the
        // changed level back into the volume seek bar.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        app = (BabyMonitorApp) getApplicationContext();
        // Demo mode is on when the trial is not active or a promotion is active. Example: trial
        // active and no promotion gives false, so the full subtitle is shown and no timer is
        // restarted.
        demoMode = (! app.isTrialActive()) || app.isPromoActive();
        app.setDisplayMode(2);
        
        final ActionBar actionBar = getSupportActionBar();
        if (demoMode)
            actionBar.setSubtitle(R.string.app_name_subtitolDemo);
        else
            actionBar.setSubtitle(R.string.app_name_subtitolFull);
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (demoMode) app.restartTimer();
        // bindViews must run before applyTypeface and updateViewState, because both dereference
        // the view fields it fills.
        bindViews();
        applyTypeface();
        applyOrientation(this);

        // The same help dialog, with the same preference key "walkie.ajuda", is opened from the
        // help menu item with the boolean set to true.
        new local.mgarcia.apps.dialogs.ConfirmDialog(this, false).show(R.string.dlg_Titol_AjudaWalkieTalkie, R.string.dlg_Desc_AjudaWalkieTalkie, "walkie.ajuda");
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Set before any dismissal, so a handler message processed later finds the flag and skips
        // dialog work in updateViewState.
        isDestroyed = true;
        
        // Each helper swallows its own exception, so a failed dismiss cannot stop the rest of this
        // teardown.
        dismissWifiDialog();
        dismissIpDialog();
        dismissEnableDialog();
        dismissMusicDialog();
        dismissAlertDialog();
        dismissReconnectDialog();
        dismissVideoDialog();
        
        // There is no dismiss helper for the version dialog, so it is handled inline with the same
        // pattern.
        if (versionDialog != null)
        {
            try
            {
                versionDialog.dismiss();
                versionDialog = null;
            }
            catch (Exception e) {}
        }
        
        // Connecting and search dialogs are dismissed when the service is already unbound (onPause
        // cleared it) or the link is idle (state 0). The read must happen before disconnectService
        // clears service.
        if ((service == null) || (service.getLinkState() == 0))
            dismissConnectingDialogs();
        
        // The service is unbound only after the link-state check above, because disconnectService
        // sets the service field to null.
        disconnectService();
        
        try
        {
            unregisterReceiver(closeReceiver);
        }
        catch (Exception e) {}
        
        // Night mode is switched off and the theme applied with false before the reference is
        // dropped, so the shared overlay state is left in day mode.
        if (nightOverlay != null)
        {
            nightOverlay.setNightMode(false);
            nightOverlay.applyTheme(false);
            nightOverlay = null;
        }
    }

    @Override
    public synchronized void onResume()
    {
        super.onResume();
        
        // Rebuilt here whenever applyPreferencesToService or onDestroy cleared it, so each resume
        // has an overlay bound to the current root layout.
        if (nightOverlay == null)
            nightOverlay = new ThemeSwitcher(getApplicationContext(), this, R.id.layout_root_bm_walkietalkie, getResources().getColor(R.color.fonsActionBar));

        resumed = true;
        
        // startService comes before bindService so the service stays started after an unbind.
        // disconnectService then decides whether to stop it, and a live link survives the screen
        // being paused.
        if (service == null)
        {
            startService(new Intent(this, ServeiWalkieTalkie.class));
            bindService(new Intent(this, ServeiWalkieTalkie.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // When a service is still bound, the views are refreshed directly because no
            // connection callback will arrive.
            updateViewState();
            service.setNotifyEnabled(resumed);
        }
        
        // With readAgain set to false, setDefaultValues writes the XML defaults only on the first
        // run and leaves values the user has changed.
        PreferenceManager.setDefaultValues(this, R.xml.preferencies_walkietalkie, false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // A pending flag records a dialog that could not be shown while the screen was away (see
        // markDialogPending). Each flag is cleared before its dialog is shown, so a dialog appears
        // once. The order is 9, 7, 8, then 10.
        if (preferences.getBoolean("dialogPendent_BMWalkieTalkie_9", false) == true)
        {
            setDialogPending(9, false);
            showDialog(9);
        }

        if (preferences.getBoolean("dialogPendent_BMWalkieTalkie_7", false) == true)
        {
            setDialogPending(7, false);
            showDialog(7);
        }

        if (preferences.getBoolean("dialogPendent_BMWalkieTalkie_8", false) == true)
        {
            setDialogPending(8, false);
            showDialog(8);
        }

        if (preferences.getBoolean("dialogPendent_BMWalkieTalkie_10", false) == true)
        {
            setDialogPending(10, false);
            showDialog(10);
        }
    }

    @Override
    public synchronized void onPause()
    {
        super.onPause();
        
        // In demo mode the app's reminder check runs on every pause.
        if (demoMode) app.checkReminder();
        
        // Cleared before the service is told, so notifications are enabled while the screen is
        // away.
        resumed = false;
        
        if (service != null)
            service.setNotifyEnabled(resumed);
        
        // Unbinding on every pause means service is null while paused; any code path running
        // during that time must tolerate the null.
        disconnectService();
        
        // Only the flag is cleared here, not the theme. onConfigurationChanged and
        // applyPreferencesToService apply the theme again when needed.
        if (nightOverlay != null)
            nightOverlay.setNightMode(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // Re-inflating the layout replaces every view, so all view fields and listeners are
        // rebound before the state refresh uses them.
        setContentView(R.layout.bm_walkietalkie);

        bindViews();
        applyTypeface();
        applyOrientation(this);
        // updateViewState redoes layout and dialogs, then refreshControls reapplies toggle, seek
        // bar, battery, temperature and banner values to the new views.
        updateViewState();
        refreshControls();

        // The new layout's switch position comes from updateViewState alone. While one of these
        // dialogs is open the switch is forced on, matching the connection attempt or prompt in
        // progress.
        if (
                 ((wifiWaitDialog     != null) && (wifiWaitDialog.isShowing()))
              || ((connectingDialog   != null) && (connectingDialog.isShowing()))
              || (     (searchDialog    != null)                                  && (searchDialog.isShowing()))
              || ((ipInputDialog      != null) && (ipInputDialog.isShowing()))
              || ((enableRadioDialog  != null) && (enableRadioDialog.isShowing()))
              || ((versionDialog      != null) && (versionDialog.isShowing()))
              || ((alertDialog        != null) && (alertDialog.isShowing()))
           )
            connectSwitch.setOn(true);
        
        if ((nightOverlay != null) && (nightMode == true))
            nightOverlay.applyTheme(ThemeSwitcher.isNightMode());
    }

    private void disconnectService()
    {
        // Nothing happens when no service is bound, so a second call in the same teardown, as in
        // onDestroy after onPause, is harmless.
        if (service != null)
        {
            // Both radio discoveries are stopped and the Wi-Fi wait dialog dismissed before the
            // binding is released.
            stopBluetoothDiscovery();
            stopDiscovery();
            
            dismissWifiDialog();
            
            // The link state is read before unbinding. The same value then decides whether the
            // service is stopped.
            int linkState = service.getLinkState();
            
            unbindService(serviceConnection);
            // The UI handler is detached so the service no longer reaches this activity after
            // unbinding.
            service.setUiHandler(null);
            
            // The service is stopped only when the link is idle (0), the streamer is idle (0) and
            // no client is connected. Otherwise it keeps running on its own, since onResume
            // started it as well as binding it.
            if (
                     (linkState == 0)
                  && (service.getStreamerState() == 0)
                  && (! service.isClientConnected())
               )
                stopService(new Intent(this, ServeiWalkieTalkie.class));

            service = null;
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The key is passed to the superclass first. Only afterwards, in listener mode with a
        // bound service, is the volume bar synced.
        boolean handled = super.onKeyUp(keyCode, event);
        
        if (
                 (walkieMode == ServeiWalkieTalkie.modeListener)
              && (service != null)
              && (
                     (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
                  || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
                 )
           )
        {
            // The bar is set from the service's volume percent, then that same value is sent back
            // through setVolume, so bar and service agree after a hardware key press.
            volumeSeekBar.setProgress(service.getVolumePercent());
            service.setVolume(volumeSeekBar.getProgress());
        }
        
        return handled;
    }

    /**
     * Called from onCreate and onConfigurationChanged; each call finds the views of the current
     * layout and attaches the shared listener objects to them again.
     */
    private void bindViews()
    {
        connectSwitch = (ToggleSeekBar) findViewById(R.id.selectorConnectarDesconnectar);
        connectSwitch.setOnTouchListener(switchTouchListener);
        // All three seek bars use the same thumb offset: the dimension is passed through
        // ScreenHelper.dpToPx and rounded to whole pixels.
        connectSwitch.setThumbOffset(Math.round(ScreenHelper.dpToPx(getResources().getDimension(R.dimen.seekbarSwitchOnOff_thumbOffset))));
        
        detectionIcon = (ImageView) findViewById(R.id.iconaDeteccio);
        
        sensitivitySeekBar = (LongClickableSeekBar) findViewById(R.id.selectorSensibilitatWalki);
        sensitivitySeekBar.setOnSeekBarChangeListener(this);
        sensitivitySeekBar.setLongClickListener(sensitivityListener);
        sensitivitySeekBar.setThumbOffset(Math.round(ScreenHelper.dpToPx(getResources().getDimension(R.dimen.seekbarSwitchOnOff_thumbOffset))));
        
        volumeSeekBar = (SeekBar) findViewById(R.id.selectorVolumAudioNado);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        volumeSeekBar.setThumbOffset(Math.round(ScreenHelper.dpToPx(getResources().getDimension(R.dimen.seekbarSwitchOnOff_thumbOffset))));

        videoModeButton  = (ImageButton) findViewById(R.id.btnActivarModeVideo);
        videoModeButton .setOnClickListener(buttonClickListener);

        talkToggle = (ToggleButton) findViewById(R.id.btnParlar);
        talkToggle.setOnClickListener(buttonClickListener);
        // The talk button gets both a click listener and a touch listener, which are separate
        // objects.
        talkToggle.setOnTouchListener(talkTouchListener);
        flashToggle = (ToggleButton) findViewById(R.id.btnFlash);
        flashToggle.setOnClickListener(buttonClickListener);
        muteToggle = (ToggleButton) findViewById(R.id.btnMute);
        muteToggle.setOnClickListener(buttonClickListener);
        playToggle = (ToggleButton) findViewById(R.id.btnReproduir);
        playToggle.setOnClickListener(buttonClickListener);
        
        connectionTypeSwitch = (ToggleSeekBar) findViewById(R.id.selectorTipusConnexio);
        connectionTypeSwitch.setOnTouchListener(switchTouchListener);
        connectionTypeSwitch.setThumbOffset(Math.round(ScreenHelper.dpToPx(getResources().getDimension(R.dimen.seekbarSwitchOnOff_thumbOffset))));
        
        connectionTypeWarning = (TextView) findViewById(R.id.etqAvisTipusConnexio);
        deviceLabel = (TextView) findViewById(R.id.etqExtremWalkieTalkie);
        batteryLabel  = (TextView ) findViewById(R.id.etqTpcNivellBateriaNado);
        batteryIcon = (ImageView) findViewById(R.id.imgTpcNivellBateriaNado);
        thermometerIcon = (ImageView) findViewById(R.id.imgTermometre);
        temperatureLabel  = (TextView ) findViewById(R.id.etqTemperaturaHabitacioNado);
        bannerLabel = (TextView ) findViewById(R.id.etqBanner);
        connectionTypeLayout = (RelativeLayout) findViewById(R.id.layout_walkietalkie_tipusConnexio);
        actionLayout = (RelativeLayout) findViewById(R.id.layout_walkietalkie_actuarNado);
        buttonBarView = findViewById(R.id.walkietalkie_layoutBotonera);
        
        micSensitivityLabel = (TextView) findViewById(R.id.etqSensibilitatMicrofon);
        volumeLabel = (TextView) findViewById(R.id.etqVolumAudioNado);
        
        // The label names the far end of the link: in sender mode a device-responsible label,
        // otherwise the baby device label. updateViewState replaces it in listener mode with
        // deviceName.
        if (walkieMode == ServeiWalkieTalkie.modeSender)
            deviceLabel.setText(R.string.etq_DispositiuResponsable);
        else
            deviceLabel.setText(R.string.etq_DispositiuNado);
    
        demoTimeLabel  = (TextView ) findViewById(R.id.etqTempsDemoWalkieTalkie);
    }

    private void applyTypeface()
    {
        // The font is loaded from assets on each call, which happens on create and on every
        // configuration change.
        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Roboto-LightItalic.ttf");
        
        deviceLabel.setTypeface(tf);
        batteryLabel.setTypeface(tf);
        temperatureLabel.setTypeface(tf);
        bannerLabel.setTypeface(tf);
    }
    
    final void updateViewState()
    {
        int linkState;
        
        // The demo label is only made visible here, never hidden, so outside demo mode it keeps
        // the layout's own visibility.
        if (demoMode) demoTimeLabel.setVisibility(View.VISIBLE);
        
        // With no bound service, the label shows a fixed time instead of the service value, and
        // the link is treated as state 0.
        if (service == null)
        {
            showDemoTime(this, demoTimeLabel, 900131);
            linkState = 0;
        }
        else
        {
            linkState = service.getLinkState();
            showDemoTime(this, demoTimeLabel, service.getMotionValue());
        }
        
        // The warning is hidden first. showBluetoothWarning can only show it, so it must be reset
        // on every pass.
        connectionTypeWarning.setVisibility(View.INVISIBLE);
        
        // Sender mode starts from a default layout of action area hidden and connection-type area
        // shown. Link state 1 has no case, so it keeps this default.
        if (walkieMode == ServeiWalkieTalkie.modeSender)
        {
            actionLayout.setVisibility(View.INVISIBLE);
            connectionTypeLayout.setVisibility(View.VISIBLE);
            buttonBarView.setVisibility(View.VISIBLE);
            
            batteryLabel.setVisibility(View.VISIBLE);
            batteryIcon.setVisibility(View.VISIBLE);
            videoModeButton.setVisibility(View.INVISIBLE);
            
            // On the layout type whose integer resource is 1, the banner is hidden in demo mode.
            if (
                   (demoMode)
                && (getResources().getInteger(R.integer.tipusLayoutUtilitzat) == 1)
               )
                bannerLabel.setVisibility(View.INVISIBLE);
            
            switch (linkState)
            {
                case 0: // disconnected
                    connectionTypeSwitch.setEnabled(true);
                    connectSwitch.setEnabled(true);
                    actionLayout.setVisibility(View.INVISIBLE);
                    connectionTypeLayout.setVisibility(View.VISIBLE);
                    showBluetoothWarning();
                    
                    // Disconnecting resets the flash toggle and clears the mute toggle together
                    // with its blink animation.
                    flashToggle.setChecked(false);
                    setToggleChecked(muteToggle, false);
                    break;
                case 2:
                    actionLayout.setVisibility(View.INVISIBLE);
                    connectionTypeLayout.setVisibility(View.VISIBLE);
                    showBluetoothWarning();
                    break;
                // Connected: dialogs are dismissed, switching the connection type is locked, the
                // action area replaces the type selector, and each control follows its preference
                // flag.
                case 3: // connected
                    dismissConnectingDialogs();
                    
                    connectSwitch.setOn(true);
                    connectSwitch.setEnabled(true);
                    connectionTypeSwitch.setEnabled(false);
                    actionLayout.setVisibility(View.VISIBLE);
                    connectionTypeLayout.setVisibility(View.INVISIBLE);
                    
                    // Alpha 255 restores full opacity after setTalkLocked dimmed a button to 100
                    // out of 255.
                    flashToggle.setEnabled(true);
                    flashToggle.getBackground().setAlpha(255);
                    if (showFlash) flashToggle.setVisibility(View.VISIBLE);
                    else flashToggle.setVisibility(View.INVISIBLE);

                    muteToggle.setEnabled(true);
                    muteToggle.getBackground().setAlpha(255);
                    if (showMute) muteToggle.setVisibility(View.VISIBLE);
                    else muteToggle.setVisibility(View.INVISIBLE);

                    if (showMusic) playToggle.setVisibility(View.VISIBLE);
                    else playToggle.setVisibility(View.INVISIBLE);

                    talkToggle.setEnabled(true);
                    talkToggle.getBackground().setAlpha(255);
                    if (showTalk) talkToggle.setVisibility(View.VISIBLE);
                    else talkToggle.setVisibility(View.INVISIBLE);

                    if (showMicSensitivity)
                    {
                        micSensitivityLabel.setVisibility(View.VISIBLE);
                        sensitivitySeekBar.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        micSensitivityLabel.setVisibility(View.INVISIBLE);
                        sensitivitySeekBar.setVisibility(View.INVISIBLE);
                    }
                    
                    if (showVolume)
                    {
                        volumeLabel.setVisibility(View.VISIBLE);
                        volumeSeekBar.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        volumeLabel.setVisibility(View.INVISIBLE);
                        volumeSeekBar.setVisibility(View.INVISIBLE);
                    }
                    
                    // The video button is decided last, once the other controls are set.
                    updateCameraButton();
                    updateMicLabel();
                    break;
            }
        }
        else
        {
            // Listener mode shows the stored baby device name. That value is null until
            // applyPreferencesToService has run.
            deviceLabel.setText(deviceName);
            actionLayout.setVisibility(View.INVISIBLE);
            connectionTypeLayout.setVisibility(View.VISIBLE);
            buttonBarView.setVisibility(View.INVISIBLE);
            batteryLabel.setVisibility(View.INVISIBLE);
            batteryIcon.setVisibility(View.INVISIBLE);
            videoModeButton.setVisibility(View.GONE);

            // Listener mode handles states 0, 1 and 3. State 2 keeps the default layout set above.
            switch (linkState)
            {
                case 0: // disconnected
                    connectSwitch.setEnabled(true);
                    actionLayout.setVisibility(View.INVISIBLE);
                    connectionTypeLayout.setVisibility(View.VISIBLE);
                    connectionTypeSwitch.setEnabled(true);
                    showBluetoothWarning();
                    break;
                case 1:
                    actionLayout.setVisibility(View.INVISIBLE);
                    connectionTypeLayout.setVisibility(View.VISIBLE);
                    showBluetoothWarning();
                    break;
                case 3: // connected
                    dismissConnectingDialogs();

                    connectSwitch.setOn(true);
                    connectSwitch.setEnabled(true);
                    connectionTypeSwitch.setEnabled(false);
                    actionLayout.setVisibility(View.VISIBLE);
                    connectionTypeLayout.setVisibility(View.INVISIBLE);
                    
                    // The seek bars are made visible first; the preference flags below may hide
                    // them again together with their labels.
                    sensitivitySeekBar.setVisibility(View.VISIBLE);
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    
                    updateMicLabel();
                    
                    if (showMicSensitivity)
                    {
                        micSensitivityLabel.setVisibility(View.VISIBLE);
                        sensitivitySeekBar.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        micSensitivityLabel.setVisibility(View.INVISIBLE);
                        sensitivitySeekBar.setVisibility(View.INVISIBLE);
                    }
                    
                    if (showVolume)
                    {
                        volumeLabel.setVisibility(View.VISIBLE);
                        volumeSeekBar.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        volumeLabel.setVisibility(View.INVISIBLE);
                        volumeSeekBar.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }

        if (service != null)
        {
            // Any nonzero link state counts as on. Example: state 1 during a handshake already
            // shows the switch on.
            connectSwitch.setOn(! (linkState == 0));
            
            // The type switch is on for Wi-Fi and off for any other channel type.
            if (service.getChannelType() == ServeiWalkieTalkie.canalWifi)
                connectionTypeSwitch.setOn(true);
            else
                connectionTypeSwitch.setOn(false);
            
            sensitivitySeekBar.setProgress(service.getSensitivity());
            volumeSeekBar.setProgress(service.getVolumeLevel());
            flashToggle.setChecked(service.isScreenBlank());
            setToggleChecked(muteToggle, service.isMuted());
            setToggleChecked(talkToggle, service.isOutgoing());
            // A status text means something is playing: the play toggle is checked and the banner
            // shows the text. Otherwise the banner falls back to the connection summary.
            if (service.hasStatusText() == true)
            {
                playToggle.setChecked(true);
                showBanner(service.getStatusText());
            }
            else
            {
                playToggle.setChecked(false);
                showBanner("");
            }

            // The detection icon blinks while the service reports a link.
            showDetection(service.isLinked());
            
            // The dialog section runs only while the activity is alive. It starts by dismissing
            // the connecting, search and video dialogs, then rebuilds the one the current state
            // needs.
            if (! isDestroyed)
            {
                dismissConnectingDialogs();
                dismissVideoDialog();
                
                // State 1 shows a cancelable spinner. On Bluetooth it shows a plain waiting text;
                // on Wi-Fi it shows the SSID plus either the remote address (PIN mode 2) or the
                // remote address with dashes shown as asterisks, for example "12-34" as "12*34".
                if (linkState == 1)
                {
                    try
                    {
                        if (
                                (service != null)
                             && (connectingDialog == null)
                           )
                        {
                            String sessionText = "";
                            
                            if (service != null)
                            {
                                if (service.getChannelType() == ServeiWalkieTalkie.canalBluetooth)
                                    sessionText = (String) getText(R.string.esperantConnexioBluetooth);
                                else
                                {
                                    if (service.getPinMode() == 2)
                                        sessionText = String.format((String) getText(R.string.esperantConnexioWifiIP), service.getSsid(), service.getRemoteAddress());
                                    else
                                        sessionText = String.format((String) getText(R.string.esperantConnexioWifiPIN), service.getSsid(), encodePin(service.getRemoteAddress()));
                                }
                            }
                            
                            connectingDialog = new ProgressDialog(this);
                            connectingDialog.setMessage(sessionText);
                            connectingDialog.setIndeterminate(true);
                            connectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            connectingDialog.setCancelable(true);
                            connectingDialog.setCanceledOnTouchOutside(false);
                            connectingDialog.setOnCancelListener(new CancelStateListener(BMWalkieTalkie.this));
                            connectingDialog.show();
                        }
                    } 
                    catch (Exception e) {}
                }
                
                // A nonzero streamer state wins over the link dialogs: the reconnect dialog is
                // created, or its message updated with the current status.
                if (service.getStreamerState() != 0)
                {
                    if      (reconnectDialog == null)    showReconnectDialog();
                    else
                        reconnectDialog.setMessage(getStatusText());
                }
                else
                {
                    dismissReconnectDialog();
                    
                    // With a client connected and the link idle, the search dialog is shown. With
                    // no client, state 2 gets a connecting dialog unless a search dialog is
                    // already open.
                    if (service.isClientConnected())
                    {
                        if (linkState == 0)
                            showSearchDialog();
                    }
                    else
                    {
                        try
                        {
                            if (
                                    (linkState == 2)
                                 && (searchDialog == null)
                                 && (service != null)
                               )
                            {
                                // The connecting dialog is indeterminate and cancelable. Its text
                                // names the SSID on Wi-Fi and uses a fixed Bluetooth text
                                // otherwise.
                                connectingDialog = ProgressDialog.show(
                                        BMWalkieTalkie.this,
                                        "",
                                        (service.getChannelType() == ServeiWalkieTalkie.canalWifi) ? 
                                                String.format((String) getText(R.string.connectantViaWifi), service.getSsid())
                                              : getString(R.string.connectantViaBluetooth),
                                        true,
                                        true,
                                        new DismissAndCloseOnCancelListener(BMWalkieTalkie.this)
                                );
                            }
                        }
                        catch (Exception e) {}
                    }
                }
            }
        }
    }

    /**
     * A lighter refresh than updateViewState: it touches no layout visibility and no dialogs, and
     * does nothing while unbound.
     */
    final void refreshControls()
    {
        if (service != null)
        {
            flashToggle.setChecked(service.isScreenBlank());
            setToggleChecked(muteToggle, service.isMuted());
            playToggle.setChecked(service.hasStatusText());
            setToggleChecked(talkToggle, service.isOutgoing());
            sensitivitySeekBar.setProgress(service.getSensitivity());
            volumeSeekBar.setProgress(service.getVolumeLevel());
            
            if (walkieMode == ServeiWalkieTalkie.modeSender)
            {
                showBattery(this, batteryIcon, batteryLabel, service.getBatteryLevel(), service.isCharging());
                // The float temperature is turned into text here and parsed back inside
                // showTemperature, which compares it with the missing-reading marker.
                showTemperature(Float.toString(service.getTemperature()));
            }
            
            if (service.hasStatusText() == true)
                showBanner(service.getStatusText());
            else
                showBanner("");
        }
    }
    
    private void styleInput(AutoCompleteTextView inputField)
    {
        // Below API 11 the field keeps its default look. From API 16 setBackground is used;
        // between 11 and 15 the older setBackgroundDrawable is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                inputField.setBackground(getResources().getDrawable(R.drawable.edit_text_holo_light));
            else
                inputField.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text_holo_light));
            
            inputField.setDropDownBackgroundResource(android.R.color.white);
        }
    }

    /**
     * Requires a bound service, because talkie.service is dereferenced without a check. The order
     * matters: mute, channel, identity and loopback are set here, then applyPreferencesToService
     * sets the remaining options.
     */
    static void configureService(BMWalkieTalkie talkie)
    {
        PreferenceManager.setDefaultValues(talkie, R.xml.preferencies_walkietalkie, false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(talkie);
        
        talkie.setToggleChecked(talkie.muteToggle, preferences.getBoolean("silenciarWalkieTalkieResponsable", false));
        // The same stored mute preference drives both the toggle, with its blink, and the service,
        // so the two start in agreement.
        talkie.service.setMuted(preferences.getBoolean("silenciarWalkieTalkieResponsable", false));
        
        // The stored boolean restores the channel: true means Wi-Fi. selectWifi or selectBluetooth
        // also writes the choice back and stops the other radio's discovery.
        if (preferences.getBoolean("tipusConnexioWalkieTalkie", false))
        {
            talkie.connectionTypeSwitch.setOn(true);
            talkie.selectWifi();
        }
        else
        {
            talkie.connectionTypeSwitch.setOn(false);
            talkie.selectBluetooth();
        }
        
        // Only the listener receives the auto-start setting, which defaults to true.
        if (walkieMode == ServeiWalkieTalkie.modeListener)
            talkie.service.setAutoStart(preferences.getBoolean("desactivarSo", true));
        
        String storedId = preferences.getString("walkie.id", null);
        String babyDeviceName = preferences.getString("nomDispositiuNado", talkie.getString(R.string.etq_DispositiuNado));
        // A device id is generated only on the first run; generateDeviceId stores it under
        // "walkie.id", so later runs reuse the same id.
        String walkieId = (storedId == null) ? talkie.generateDeviceId() : storedId;
        
        talkie.service.setSessionId(walkieId);
        talkie.service.setSessionKey(babyDeviceName);
        // Only the manufacturer is upper-cased. Example: manufacturer "abc" and model "X1" give
        // the token "ABC X1".
        talkie.service.setSessionToken(Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL);
        talkie.service.setLoopback(preferences.getBoolean("optimitzadorAmpleDeBanda", true));
        
        talkie.applyPreferencesToService();
    }

    /**
     * The id is a hex SHA-1 digest of the device name, a random number up to Integer.MAX_VALUE, a
     * '0' separator and the current time, stored under "walkie.id" before it is returned.
     */
    final String generateDeviceId()
    {
        String sha1;
        
        PreferenceManager.setDefaultValues(this, R.xml.preferencies_walkietalkie, false);
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        String manufacturerName = Build.MANUFACTURER + " " + Build.MODEL;
        String randomData  = String.valueOf(local.mgarcia.apps.util.RandomUtils.randomUpTo(Integer.MAX_VALUE)) + '0' + System.currentTimeMillis();

        try
        {
            String source = manufacturerName + randomData;
            
            // If SHA1 is not available, the catch block uses "00" followed by the random text
            // instead of a digest.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(source.getBytes());

            sha1 = "";
            byte[] sha1hash = md.digest();
            
            // Each byte is masked with 0xFF so it is read as 0 to 255 instead of a negative value,
            // then written in base 16. Example: byte -1 becomes 255, written "ff".
            for (byte b : sha1hash)
                sha1 += Integer.toString(b & 0xFF, 16);
            
            sha1 = sha1.toUpperCase();
        }
        catch (NoSuchAlgorithmException e)
        {
            sha1 = "00" + randomData;
        }

        // The digest was upper-cased above and is lower-cased here, so the stored id is in lower
        // case.
        String walkieId = sha1.toLowerCase();
        
        preferencesEditor.putString("walkie.id", walkieId);
        preferencesEditor.commit();
        
        return walkieId;
    }

    /**
     * Requires a bound service. The show flags are read at the end, so the next updateViewState
     * applies them.
     */
    final void applyPreferencesToService()
    {
        String currentValue;
        
        PreferenceManager.setDefaultValues(this, R.xml.preferencies_walkietalkie, false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        service.setEchoCancel(preferences.getBoolean("amplificarSenyalAudioMicrofon", false));
        service.setSessionActive(preferences.getBoolean("alertarParesVibracio", false));
        
        int gain = 0;
        
        // The sensitivity scale maps 1 to 5 onto gains 50, 25, 12, 6 and 2. The default "3" gives
        // 12, and any other number leaves the gain at 0.
        switch (Integer.valueOf(preferences.getString("escalaSensibilitatMicrofonNado", "3")))
        {
            case 1:
                gain = 50;
                break;
            case 2:
                gain = 25;
                break;
            case 3:
                gain = 12;
                break;
            case 4:
                gain = 6;
                break;
            case 5:
                gain = 2;
                break;
        }

        service.setGain(gain);
        
        // Stored as text; the default is 30000 and it is parsed with Integer.valueOf before
        // reaching the service.
        currentValue = preferences.getString("tempsMaximFlashActivat", String.valueOf(30000));
        service.setFlashTimeout(Integer.valueOf(currentValue));
        
        currentValue = preferences.getString("modeConnexioWifi", String.valueOf(1));
        // PIN mode 2 selects entry by IP address throughout this screen; the default is 1.
        service.setPinMode(Integer.valueOf(currentValue));
        
        service.setAutoConnectWifi(preferences.getBoolean("connexioAutomaticaWifi", true));
        service.setDeviceName(preferences.getString("pinConnexioAutomaticaWifi", (String)  getText(R.string.prefs_Default_PinConnexioAutomaticaWifi)));
        service.setKeepAwake(preferences.getBoolean("reconnexioAutomatica", true));
        service.setNetworkMode(NetworkCoverage.XARXA_MALA_COBERTURA);
        service.setAutoReconnect(preferences.getBoolean("alertarPersistentmentConnexioPerduda", true));
        
        // Kept in a field as well as sent to the service, because showTemperature uses the field
        // to pick the placeholder text when there is no reading.
        temperatureUnit = Integer.valueOf(preferences.getString("unitatsTemperatura", "0"));
        service.setTemperatureUnit(temperatureUnit);
        
        if (walkieMode == ServeiWalkieTalkie.modeSender)
        {
            showTemperature(Float.toString(service.getTemperature()));
            // The retransmission interval is read only in sender mode; a positive value is passed
            // to the service as seconds.
            retransmitTime = Integer.valueOf(preferences.getString("tempsRetransmissio", "5"));

            // -1 means continuous retransmission
            if (retransmitTime == -1)
                setRetransmitting(true);
            else
            {
                setRetransmitting(false);
                service.setIntervalSeconds(retransmitTime, true);
            }
            
            service.setNetworkMode(NetworkCoverage.XARXA_MALA_COBERTURA);
        }
        else
            service.setWifiMode(preferences.getBoolean("connexionsSimultanies", true));

        // With night mode on, the overlay is only flagged. With it off, the theme is reverted and
        // the overlay dropped; onResume builds a new one.
        nightMode = preferences.getBoolean("modeNocturn", false);

        if (nightOverlay != null)
        {
            if (nightMode == true)
            {
                nightOverlay.setNightMode(true);
            }
            else
            {
                nightOverlay.setNightMode(false);
                nightOverlay.applyTheme(false);
                nightOverlay = null;
            }
        }
        
        // Default is the baby device label. The listener branch of updateViewState displays this
        // value.
        deviceName = preferences.getString("nomDispositiuNado", (String) getText(R.string.etq_DispositiuNado));
        showMicSensitivity = preferences.getBoolean("mostrarSelectorSensibilitat", true);
        showVolume = preferences.getBoolean("mostrarSelectorVolum", true);
        showCamera = preferences.getBoolean("mostrarBotoCamera", true);
        showFlash = preferences.getBoolean("mostrarBotoLlum", true);
        showMusic = preferences.getBoolean("mostrarBotoMusica", true);
        showMute = preferences.getBoolean("mostrarBotoSilenciar", true);
        showTalk = preferences.getBoolean("mostrarBotoParlar", true);
    }
    
    /**
     * Stores true for Wi-Fi and false for any other type, in the key configureService reads on the
     * next bind.
     */
    final void saveConnectionType()
    {
        PreferenceManager.setDefaultValues(this, R.xml.preferencies_walkietalkie, false);
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferencesEditor.putBoolean("tipusConnexioWalkieTalkie", (connectionType == ServeiWalkieTalkie.canalWifi));
        preferencesEditor.commit();
    }

    /**
     * Marks a dialog to show on the next onResume, which clears the flag before calling
     * showDialog.
     */
    static void markDialogPending(BMWalkieTalkie talkie, int newDialog)
    {
        talkie.setDialogPending(newDialog, true);
    }

    /**
     * Pending flags live in preferences under "dialogPendent_BMWalkieTalkie_<id>", so they survive
     * the activity. onResume reads ids 7, 8, 9 and 10.
     */
    private void setDialogPending(int newDialog, boolean value)
    {
        PreferenceManager.setDefaultValues(this, R.xml.preferencies_walkietalkie, false);
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferencesEditor.putBoolean("dialogPendent_BMWalkieTalkie_" + newDialog, value);
        preferencesEditor.commit();
    }

    /**
     * The switch is turned on at once and the camera latch reset. Any work happens only when a
     * service is bound and its link is idle; otherwise the switch stays on without further action.
     */
    static void connectLink(BMWalkieTalkie talkie)
    {
        boolean bluetoothAvailable = true;
        
        talkie.cameraButtonShown = false;
        talkie.connectSwitch.setOn(true);
        
        if ((talkie.service != null) && (talkie.service.getLinkState() == 0))
        {
            // Bluetooth: with no monitor the switch goes back off. An inactive radio starts the
            // monitor and asks to enable it. Otherwise the listener starts a session and the
            // sender picks a paired device.
            if (talkie.service.getChannelType() == ServeiWalkieTalkie.canalBluetooth)
            {
                if (talkie.bluetoothMonitor != null)
                {
                    if (! talkie.bluetoothMonitor.isActive())
                    {
                        talkie.bluetoothMonitor.start();
                        talkie.showDialog(DIALOG_ACTIVAR_BLUETOOTH);
                    }
                    else if (walkieMode == ServeiWalkieTalkie.modeListener)
                        talkie.service.startSession(ServeiWalkieTalkie.canalBluetooth);
                    else
                        talkie.showBluetoothDevices();
                }
                else
                    bluetoothAvailable = false;
                
                if (! bluetoothAvailable)
                    talkie.connectSwitch.setOn(false);
            }
            else if (! talkie.startConnection())
                talkie.connectSwitch.setOn(false);
        }
    }

    /**
     * Dialogs are dismissed and the switch turned off even when no service is bound. With a
     * service, releaseAll runs before resetSession.
     */
    static void disconnectLink(BMWalkieTalkie talkie)
    {
        talkie.dismissConnectingDialogs();
        talkie.connectSwitch.setOn(false);
        
        if (talkie.service != null)
        {
            talkie.service.releaseAll();
            talkie.service.resetSession();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each case builds its dialog inside a try block. If building throws, dialog stays null,
        // the tracking field is set to null, and null is returned.
        Dialog dialog = null;
        // The inflater comes from the application context; the builders use the activity.
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View dialogView;
        AlertDialog.Builder alertBuilder;
        AutoCompleteTextView inputField;
        ArrayAdapter<String> arrayAdapter;
        local.mgarcia.apps.storage.StringListStore connectionHistory;
        DialogInterface.OnClickListener myListener;
        DialogInterface.OnCancelListener myCancelListener;
        
        switch (id)
        {
            // IP entry: suggestions come from the "ips_nado" list, the field is prefilled with the
            // last IP used, and the cursor is placed at the end of the text.
            case DIALOG_INPUT_NOM_CONNEXIO_NADO:
                try
                {
                    dismissIpDialog();
                    
                    dialogView = inflater.inflate(R.layout.dialog_edittext, null);
                    inputField = (AutoCompleteTextView) dialogView.findViewById(R.id.dialog_text);
                    connectionHistory = new local.mgarcia.apps.storage.StringListStore(getApplicationContext(), "ips_nado");
                    connectionHistory.load();
                    styleInput(inputField);
                    
                    PreferenceManager.setDefaultValues(this, R.xml.preferencies_walkietalkie, false);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    
                    arrayAdapter = new ArrayAdapter<String>(this, R.layout.element_autocompletetextview, connectionHistory.getItems());
                    
                    inputField.setAdapter(arrayAdapter);
                    inputField.setText(preferences.getString("darreraIpUtilitzada", ""));
                    inputField.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputField.setSelection(inputField.length());
                    
                    alertBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog)
                        .setTitle(R.string.dlg_Titol_ipConnexio)
                        .setMessage(R.string.dlg_Desc_ipConnexio)
                        .setView(dialogView)
                        .setPositiveButton(R.string.etq_Connectar, new DialogTextListener(this, dialogView))
                        .setNegativeButton(android.R.string.cancel, new DismissOnClickListener(this))
                        .setCancelable(true)
                        .setOnCancelListener(new DismissOnCancelListener(this));
                    
                    dialog = alertBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                } 
                catch (Exception e) {}
                
                ipInputDialog = dialog;
                break;

            // PIN entry uses the same "ips_nado" suggestion list as IP entry, is prefilled with
            // the last PIN used, and opens the phone keypad.
            case DIALOG_INPUT_PIN_CONNEXIO_NADO:
                try
                {
                    dismissIpDialog();
                    
                    dialogView = inflater.inflate(R.layout.dialog_edittext, null);
                    inputField = (AutoCompleteTextView) dialogView.findViewById(R.id.dialog_text);
                    connectionHistory = new local.mgarcia.apps.storage.StringListStore(getApplicationContext(), "ips_nado");
                    connectionHistory.load();
                    
                    styleInput(inputField);
                    
                    PreferenceManager.setDefaultValues(this, R.xml.preferencies_walkietalkie, false);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    
                    arrayAdapter = new ArrayAdapter<String>(this, R.layout.element_autocompletetextview, connectionHistory.getItems());
                    
                    inputField.setAdapter(arrayAdapter);
                    inputField.setText(preferences.getString("darreraPinUtilitzat", ""));
                    inputField.setInputType(InputType.TYPE_CLASS_PHONE);
                    inputField.setSelection(inputField.length());
                    
                    alertBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog)
                        .setTitle(R.string.dlg_Titol_pinConnexio)
                        .setMessage(R.string.dlg_Desc_pinConnexio)
                        .setView(dialogView)
                        .setPositiveButton(R.string.etq_Connectar, new PinConfirmListener(this, dialogView))
                        .setNegativeButton(android.R.string.cancel, new DismissOnClickListener2(this))
                        .setCancelable(true)
                        .setOnCancelListener(new DismissOnCancelListener2(this));
                    
                    dialog = alertBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                } 
                catch (Exception e) {}
                
                ipInputDialog = dialog;
                break;
                
            // Offered by connectLink when the Bluetooth monitor is not active. Each button and the
            // cancel action has its own listener.
            case DIALOG_ACTIVAR_BLUETOOTH:
                try
                {
                    dismissEnableDialog();
                    
                    alertBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog)
                        .setTitle(R.string.dlg_Titol_ActivarBluetooth)
                        .setMessage(R.string.dlg_Desc_ActivarBluetooth)
                        .setPositiveButton(android.R.string.yes, new BluetoothActivateListener(this))
                        .setNegativeButton(android.R.string.no, new StopAndDismissListener(this))
                        .setCancelable(true)
                        .setOnCancelListener(new StopAndDismissOnCancelListener(this));
                    
                        dialog = alertBuilder.create();
                        dialog.setCanceledOnTouchOutside(false);
                } 
                catch (Exception e) {}
                
                enableRadioDialog = dialog;
                break;
                
            // Offered by startConnection when Wi-Fi is neither active nor acting as a hotspot.
            case DIALOG_ACTIVAR_WIFI:
                try
                {
                    dismissEnableDialog();
                    
                    myListener = new ConfirmClickListener(this);
                    myCancelListener = new DismissAndResetOnCancelListener(this);
                    
                    alertBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog)
                        .setTitle(R.string.dlg_Titol_ActivarWifi)
                        .setMessage(R.string.dlg_Desc_ActivarWifi)
                        .setPositiveButton(android.R.string.yes, myListener)
                        .setNegativeButton(android.R.string.no, new DismissAndResetListener(this))
                        .setCancelable(true)
                        .setOnCancelListener(myCancelListener);

                    dialog = alertBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                } 
                catch (Exception e) {}
                
                enableRadioDialog = dialog;
                break;
                
            // Shown when refreshConnection fails. This dialog is not kept in any field, so
            // onDestroy does not dismiss it.
            case DIALOG_WIFI_NO_DISPONIBLE:
                try
                {
                    myListener = new StopAndDismissListener2(this);
                    alertBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog)
                        .setTitle(R.string.dlg_Titol_WifiNoDisponible)
                        .setMessage(R.string.dlg_Desc_WifiNoDisponible)
                        .setPositiveButton(android.R.string.yes, myListener)
                        .setNegativeButton(android.R.string.no, new DismissOnClickListener3(this))
                        .setCancelable(true)
                        .setOnCancelListener(new DismissOnCancelListener3(this));
                    
                    dialog = alertBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                } 
                catch (Exception e) {}
    
                break;

            // This dialog and the recorder error below only inform the user: a single OK button
            // and no cancel.
            case DIALOG_LLISTA_CANCONS_BUIDA:
                try
                {
                    myListener = new NoOpClickListener(this);
                    
                    alertBuilder = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog)
                    .setTitle(R.string.dlg_Titol_LlistaBuidaCancons)
                    .setMessage(R.string.dlg_Desc_LlistaBuidaCancons)
                    .setPositiveButton(android.R.string.ok, myListener)
                    .setCancelable(false);
                    
                    dialog = alertBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                }
                catch (Exception e) {}
    
                break;

            case DIALOG_ERROR_INICIAR_GRAVADOR:
                try
                {
                    myListener = new NoOpClickListener2(this);
                    
                    alertBuilder = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog)
                    .setTitle(R.string.dlg_Titol_ErrorIniciGravador)
                    .setMessage(R.string.dlg_Desc_ErrorIniciGravador)
                    .setPositiveButton(android.R.string.ok, myListener)
                    .setCancelable(false);
                    
                    dialog = alertBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                }
                catch (Exception e) {}
    
                break;

            // Dialog ids 7 and 8 can be marked pending and are shown again by onResume. Both block
            // cancel, and OK runs a playback-stopping listener.
            case DIALOG_ERROR_CONNEXIO_BLUETOOTH_PERDUDA:
                try
                {
                    myListener = new StopPlaybackListener(this);
                    
                    alertBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog)
                        .setTitle(R.string.dlg_Titol_ErrorPerduaConnexioBluetooth)
                        .setMessage(R.string.dlg_Desc_ErrorPerduaConnexioBluetooth)
                        .setPositiveButton(android.R.string.ok, myListener)
                        .setCancelable(false);
                    
                    dialog = alertBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                }
                catch (Exception e) {}
    
                break;
                
            case DIALOG_ERROR_CONNEXIO_WIFI_PERDUDA:
                try
                {
                    myListener = new StopPlaybackListener2(this);
                    
                    alertBuilder = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog)
                    .setTitle(R.string.dlg_Titol_ErrorPerduaConnexioWifi)
                    .setMessage(R.string.dlg_Desc_ErrorPerduaConnexioWifi)
                    .setPositiveButton(android.R.string.ok, myListener)
                    .setCancelable(false);
                    
                    dialog = alertBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                }
                catch (Exception e) {}
                
                break;
                
            // Kept in alertDialog so onDestroy can dismiss it. onPrepareDialog restores the
            // reference when the dialog is shown again.
            case DIALOG_ALERTA_PERSISTENT:
                try
                {
                    myListener = new NoOpClickListener4(this);
                    
                    alertBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog)
                        .setTitle(R.string.dlg_Titol_Alerta)
                        .setMessage(R.string.dlg_Desc_Alerta_NovaConnexioNado)
                        .setPositiveButton(android.R.string.ok, myListener)
                        .setCancelable(false);

                    dialog = alertBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                } 
                catch (Exception e) {}
                
                alertDialog = dialog;
                break;
                
            // Two choices: continue, or the update button, which opens a listener of its own.
            case DIALOG_ACTUALITZACIO_NECESSARIA:
                try
                {
                    myListener       = new NoOpClickListener3(this);
                    
                    alertBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog)
                        .setTitle(R.string.dlg_Titol_Alerta)
                        .setMessage(R.string.dlg_Desc_Alerta_VersionsDiferents)
                        .setPositiveButton(R.string.continuar, myListener)
                        .setNegativeButton(R.string.actualitzar, new OpenMarketListener(this))
                        .setCancelable(false);

                    dialog = alertBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                } 
                catch (Exception e) {}
                
                versionDialog = dialog;
                break;
        }
        
        // Ids that match no case return null.
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Android builds each id's dialog once in onCreateDialog and then calls onPrepareDialog on
        // every later show, so these reassignments restore references that the dismiss helpers set
        // to null.
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_ALERTA_PERSISTENT:
                this.alertDialog = dialog;
                break;
            case DIALOG_ACTUALITZACIO_NECESSARIA:
                this.versionDialog = dialog;
                break;
            default:
                break;
        }
    }

    private DialogInterface.OnClickListener bluetoothDeviceListener = new ListSelectListener(this);
    private DialogInterface.OnCancelListener bluetoothCancelListener = new DisableOnCancelListener(this);
    
    /**
     * Requires a non-null bluetoothMonitor. An empty bonded set produces a list dialog with no
     * items.
     */
    final void showBluetoothDevices()
    {
        Set<BluetoothDevice> pairedDevices = bluetoothMonitor.getBondedDevices();
        
        deviceList = new String[pairedDevices.size()][2];
        deviceNames = new String[pairedDevices.size()];

        int index = 0;
        
        for (BluetoothDevice newDevice : pairedDevices)
        {
            deviceList[index][0] = newDevice.getName();
            deviceList[index][1] = newDevice.getAddress();
            index++;
        }
        
        // deviceNames is copied after sorting, so the index chosen in the dialog addresses the
        // matching row of deviceList.
        Arrays.sort(deviceList, new FirstElementComparator(this));
        
        for (int i = 0; i < pairedDevices.size(); i++)
            deviceNames[i] = deviceList[i][0];
        
        new AlertDialog.Builder(this)
            .setTitle(getText(R.string.etq_SeleccionarDispositiuNado))
            .setItems(deviceNames, bluetoothDeviceListener)
            .setCancelable(true)
            .setOnCancelListener(bluetoothCancelListener)
            .create()
            .show();
    }

    /**
     * Wi-Fi discovery is stopped and the choice saved. The service is updated only when one is
     * bound, and configureService sets it again on the next bind.
     */
    final void selectBluetooth()
    {
        connectionType = ServeiWalkieTalkie.canalBluetooth;
        if (service != null) service.setChannelType(ServeiWalkieTalkie.canalBluetooth);
        showBluetoothWarning();
        stopDiscovery();
        saveConnectionType();
    }

    /**
     * Shows the notice only from API 11 with Bluetooth selected. It never hides it; callers hide
     * it first, as updateViewState and selectWifi do.
     */
    private void showBluetoothWarning()
    {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (connectionType == ServeiWalkieTalkie.canalBluetooth))
        {
            connectionTypeWarning.setText(R.string.avisBluetoothICS);    
            connectionTypeWarning.setVisibility(View.VISIBLE);
        }
    }
    
    final void stopBluetoothDiscovery()
    {
        try
        {
            if (bluetoothMonitor != null)
                bluetoothMonitor.stop();
        } 
        catch (Exception e) {}
    }
    
    /**
     * Returns false only when there is no Wi-Fi monitor. Every other outcome, including showing a
     * dialog, returns true. Requires a bound service once Wi-Fi is usable.
     */
    final boolean startConnection()
    {
        boolean startListening = false;
        boolean result = true;
        
        if (wifiMonitor != null)
        {
            stopDiscovery();
            
            // Wi-Fi is usable when it is active or when the device runs a hotspot; otherwise the
            // user is asked to enable it.
            if (
                    (! wifiMonitor.isActive())
                 && (! wifiMonitor.isHotspotOn())
               )
                showDialog(DIALOG_ACTIVAR_WIFI);
            else
            {
                // The numeric IP value, the IP text and the SSID are captured together only after
                // a successful refresh; a failed refresh shows the unavailable dialog.
                if (wifiMonitor.refreshConnection() != false)
                {
                    pendingId   = wifiMonitor.getIpValue();
                    pendingAddress = wifiMonitor.getIp();
                    pendingSsid = wifiMonitor.getSsid();
                    
                    startListening = true;
                }
                
                if (startListening != false)
                {
                    wifiMonitor.start();
                    service.setSsid(pendingSsid);

                    // The listener starts a Wi-Fi session and registers the peer by address in PIN
                    // mode 2, or by the numeric IP value otherwise.
                    if (walkieMode == ServeiWalkieTalkie.modeListener)
                    {
                        service.startSession(ServeiWalkieTalkie.canalWifi);
                        
                        if (service.getPinMode() == 2)
                                service.setManualAddress(pendingAddress);
                            else
                                service.setLastPin(pendingId);
                    }
                    else
                    {
                        // The sender either searches automatically, with the search dialog open
                        // while discovery runs, or asks for an IP or PIN by hand.
                        if (service.isAutoConnectWifi() != false)
                        {
                            showSearchDialog();
                            service.startDiscovery();
                        }
                        else
                            showConnectDialog();
                    }
                }
                else showDialog(DIALOG_WIFI_NO_DISPONIBLE);
            }
        }
        else result = false;
        
        return result;
    }
    
    /**
     * Hides the Bluetooth notice and stops Bluetooth discovery, then saves the choice.
     */
    final void selectWifi()
    {
        connectionType = ServeiWalkieTalkie.canalWifi;
        if (service != null) service.setChannelType(ServeiWalkieTalkie.canalWifi);
        connectionTypeWarning.setVisibility(View.INVISIBLE);    
        stopBluetoothDiscovery();
        saveConnectionType();
    }

    /**
     * The wait dialog is cancelable but not by touching outside. It is shown before the radio is
     * enabled, and dismissWifiDialog closes it.
     */
    static void activateWifi(BMWalkieTalkie talkie)
    {
        talkie.wifiWaitDialog = ProgressDialog.show(talkie, "", talkie.getText(R.string.activantWifi), true, true, new ReleaseOnCancelListener(talkie));
        talkie.wifiWaitDialog.setCanceledOnTouchOutside(false);
        talkie.wifiMonitor.enable();
        talkie.wifiMonitor.start();
    }

    final void openWifiSettings()
    {
        // The settings screen is started with request code RESULT_WIFI_CONFIG.
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), RESULT_WIFI_CONFIG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
    
    /**
     * Any exception from stopping the Wi-Fi monitor is dropped, so callers can invoke this during
     * teardown.
     */
    final void stopDiscovery()
    {
        try
        {
            if (wifiMonitor != null)
                wifiMonitor.stop();
        }
        catch (Exception e) {}
    }

    /**
     * Each row keeps a display name, the file name without its extension, and the full path. An
     * empty array gives a dialog with no items.
     */
    static void showMusicList(BMWalkieTalkie talkie, String[] files)
    {
        talkie.musicList = new String[files.length][2];
        talkie.musicNames = new String[files.length];
        
        int index = 0;
        
        for (String file : files)
        {
            talkie.musicList[index][0] = local.mgarcia.apps.storage.FileUtils.getFileName(file);
            talkie.musicList[index][0] = local.mgarcia.apps.storage.FileUtils.removeExtension(talkie.musicList[index][0]);
            talkie.musicList[index][1] = file;
            index++;
        }
        
        // Names are copied after sorting so the chosen index maps to the same row's path.
        Arrays.sort(talkie.musicList, new FirstElementComparator2(talkie));
        
        for (int i = 0; i < files.length; i++)
            talkie.musicNames[i] = talkie.musicList[i][0];
        
        // Any previous music dialog is dismissed before the new one replaces the field.
        talkie.dismissMusicDialog();
        
        talkie.musicDialog = new AlertDialog.Builder(talkie)
            .setTitle(talkie.getText(R.string.etq_SeleccionarMusicaNado))
            .setItems(talkie.musicNames, talkie.musicClickListener)
            .setCancelable(true)
            .setOnCancelListener(talkie.musicCancelListener)
            .create();
        talkie.musicDialog.show();
    }

    // PIN dashes are displayed as asterisks
    static String encodePin(String pin)
    {
        return pin.replace("-", "*");
    }

    /**
     * Reverses encodePin: "12*34" becomes "12-34".
     */
    static String decodePin(String pin)
    {
        return pin.replace("*", "-");
    }
    
    private void showSearchDialog()
    {
        try
        {
            // Built only when no search dialog exists and a service is bound, because the message
            // names the service's SSID.
            if (
                     (searchDialog == null)
                  && (service != null)
               )
            {
                searchDialog = new local.mgarcia.apps.dialogs.ProgressTextDialog(this);
                searchDialog.setTitle(R.string.dlg_Titol_BuscantNado);
                searchDialog.setMessage(String.format((String) getText(R.string.dlg_Desc_BuscantNado), service.getSsid()));
                searchDialog.setIcon(R.drawable.ic_dialog);
                searchDialog.setIndeterminate(false);
                searchDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                searchDialog.setCancelable(true);
                searchDialog.setCanceledOnTouchOutside(false);
                // A single button switches to manual connection mode through its own listener.
                // Cancel goes through a separate listener.
                searchDialog.setButton(getText(R.string.etq_ModeConnexioManual), new ResetSessionListener(this));

                searchDialog.setOnCancelListener(new CancelResetListener(BMWalkieTalkie.this));
                searchDialog.show();
                // The progress number is hidden only after show, once the dialog's views exist.
                searchDialog.hideProgressNumber();
            }
        }
        catch (Exception e) {}
    }

    final void showReconnectDialog()
    {
        try
        {
            if (service != null)
            {
                // The connecting and search dialogs are closed first so the reconnect dialog is
                // the only progress dialog open.
                dismissConnectingDialogs();
                
                if (
                        (reconnectDialog == null)
                     && (service != null)
                   )
                {
                    reconnectDialog = new local.mgarcia.apps.dialogs.ProgressTextDialog(this);
                    reconnectDialog.setTitle(R.string.dlg_Titol_Reconnexio);
                    reconnectDialog.setMessage(getStatusText());
                    reconnectDialog.setIcon(R.drawable.ic_dialog);
                    reconnectDialog.setIndeterminate(true);
                    reconnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // The back key cannot close this dialog; only its buttons can. The second
                    // button is added only while the service has pending playback.
                    reconnectDialog.setCancelable(false);
                    reconnectDialog.setCanceledOnTouchOutside(false);
                    reconnectDialog.setButton(getText(android.R.string.cancel), new StopSessionListener(this));
                    
                    if (service.isPendingPlay() == true)
                        reconnectDialog.setButton2(getText(R.string.btn_SilenciarAvisPersistentPerduaConnexio), new StopSessionListener2(this));

                    reconnectDialog.show();
                }
                else
                    reconnectDialog.setMessage(getStatusText());
            }
        }
        catch (Exception e) {}
    }
    
    private String getStatusText()
    {
        String result = "";
        
        if (service != null)
        {
            // Streamer state 1 gives the activating text for the channel. State 2 names the SSID
            // or remote device with the client count. Any other state gives an empty string.
            switch (service.getStreamerState())
            {
                case 1:
                    if  (service.getChannelType() == ServeiWalkieTalkie.canalWifi)
                        result = (String) getText(R.string.activantWifi);
                    else
                        result = (String) getText(R.string.activantBluetooth);
                    
                    break;
                case 2:
                    if  (service.getChannelType() == ServeiWalkieTalkie.canalWifi)
                        result = String.format((String) getText(R.string.dlg_Desc_Reconnexio_WifiActivada), service.getSsid(), Integer.valueOf(service.getStreamerClients()));
                    else
                        result = String.format((String) getText(R.string.dlg_Desc_Reconnexio_BluetoothActiu), service.getRemoteName(), Integer.valueOf(service.getStreamerClients()));
                    
                    break;
            }
        }
        
        return result;
    }

    /**
     * Created only when a service is bound and no video dialog is open. Cancel runs a pause
     * listener, and dismissVideoDialog closes it.
     */
    static void showVideoWaitDialog(BMWalkieTalkie talkie)
    {
        try
        {
            if (
                    (talkie.service != null)
                 && (talkie.videoWaitDialog == null)
               )
                talkie.videoWaitDialog = ProgressDialog.show(talkie, "", talkie.getText(R.string.esperantActivacioVideo), true, true, new PauseOnCancelListener(talkie));
        }
        catch (Exception e) {}
    }
    
    /**
     * PIN mode 2 asks for an IP; any other mode asks for a PIN. Nothing happens when no service is
     * bound.
     */
    final void showConnectDialog()
    {
        if (service != null)
        {
            if (service.getPinMode() == 2)
                showDialog(DIALOG_INPUT_NOM_CONNEXIO_NADO);
            else
                showDialog(DIALOG_INPUT_PIN_CONNEXIO_NADO);
        }
    }

    final void updateCameraButton()
    {
        // Returns early unless Wi-Fi is selected, a service is bound, the service's static mode is
        // sender and the peer has a camera, or the latch is already set.
        if (
                 (
                     (connectionType != ServeiWalkieTalkie.canalWifi)
                  || (service == null)
                  || (ServeiWalkieTalkie.getMode() != ServeiWalkieTalkie.modeSender)
                  || (! service.hasPeerCamera())
                 )
              && (! cameraButtonShown)
           )
            return;
        
        cameraButtonShown = true;
            
        // When showCamera is off the button becomes invisible, not gone, so it keeps its space in
        // the layout.
        if (showCamera)
            videoModeButton.setVisibility(View.VISIBLE);
        else
            videoModeButton.setVisibility(View.INVISIBLE);
    }

    static void setTalkLocked(BMWalkieTalkie talkie, boolean locked)
    {
        if (talkie.service != null)
        {
            // Locking starts talking but leaves the button unchecked, disabled and dimmed to alpha
            // 100. Unlocking stops talking and unchecks the button with its animation cleared;
            // state 3 in updateViewState enables it again.
            if (locked)
            {
                talkie.service.startTalking();
                talkie.talkToggle.setEnabled(false);
                talkie.talkToggle.setChecked(false);
                talkie.talkToggle.getBackground().setAlpha(100);
            }
            else
            {
                talkie.service.stopTalking();
                talkie.setToggleChecked(talkie.talkToggle, false);
            }
        }
    }

    static void enableRetransmission(BMWalkieTalkie talkie)
    {
        talkie.setRetransmitting(true);
    }

    /**
     * The speaker mode goes to the service when one is bound. The mic label is refreshed either
     * way, since it shows whether the service is listening.
     */
    private void setRetransmitting(boolean retransmitting)
    {
        if (service != null)
            service.setSpeakerMode(retransmitting);
        
        updateMicLabel();
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        switch (seekBar.getId())
        {
            case R.id.selectorSensibilitatWalki:
                // Only user drags reach the service. Calls to setProgress from updateViewState and
                // refreshControls pass fromUser false, so they do not echo back.
                if ((fromUser != false) && (service != null))
                    service.setSensitivity(progress);
                
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        switch (seekBar.getId())
        {
            case R.id.selectorVolumAudioNado:
                // Volume is sent once, when the user lifts the finger, not on every step.
                if (service != null)
                    service.setVolume(seekBar.getProgress());
                break;
                
            case R.id.selectorSensibilitatWalki:
                // Releasing the sensitivity bar turns retransmission off for a sender whose
                // interval is not -1, or for a listener with no alert playing. Example: sender
                // with interval 5 turns it off; interval -1 leaves it on.
                if (
                         (
                             (walkieMode == ServeiWalkieTalkie.modeSender)
                          && (retransmitTime != -1)
                         )
                      || (
                             (walkieMode == ServeiWalkieTalkie.modeListener)
                          && (service != null)
                          && (! service.isPlayingAlert())
                         )

                   )
                    setRetransmitting(false);
                
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.walkietalkie, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The buy item shows only in demo mode. The music and recording items are changed only in
        // listener mode; sender mode keeps the menu file's defaults.
        menu.findItem(R.id.opcio_walkietalkiecomprar).setVisible(demoMode);
        MenuItem currentMenuItem = menu.findItem(R.id.opcio_gestionarmusiques);
        
        if (walkieMode == ServeiWalkieTalkie.modeListener)
        {
            currentMenuItem.setVisible(true);
            
            currentMenuItem = menu.findItem(R.id.opcio_action_tipusmusica);
            currentMenuItem.setVisible(true);

            currentMenuItem = menu.findItem(R.id.opcio_gestionargravacions);
            // Recordings can be managed only while bound with an idle link.
            currentMenuItem.setVisible((service != null) && (service.getLinkState() == 0));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = true;
        
        switch (item.getItemId())
        {
            case R.id.opcio_action_tipusmusica:
            {
                // The popup is anchored on the action item's view and repeats the idle-link rule
                // for the recordings entry.
                final View v = findViewById(R.id.opcio_action_tipusmusica);
                final android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(this, v);
                popup.getMenuInflater().inflate(R.menu.popup_tipusmusica, popup.getMenu());
                MenuItem currentMenuItem = popup.getMenu().findItem(R.id.opcio_gestionargravacions);
                currentMenuItem.setVisible((service != null) && (service.getLinkState() == 0));

                popup.setOnMenuItemClickListener(new MenuItemListener(this));
                
                popup.show();
                
                break;
            }
            
            case R.id.opcio_action_preferencies:
                Intent intent= new Intent();
                intent.setClass(this, Preferencies.class);
                // The preferences screen receives screen mode 2 and the current walkie mode, so it
                // can show the matching settings.
                intent.putExtra("MODE", 2);
                intent.putExtra("MODE_WALKIETALKIE", walkieMode);
               
                startActivity(intent);
                break;
                
            case R.id.opcio_gestionargravacions:
                startActivity(new Intent(this, LlistaGravacions.class));
                
                break;
                
            case R.id.opcio_gestionarmusiques:
                startActivity(new Intent(this, LlistaMusiques.class));
                
                break;
                
            case R.id.configurar_bluetooth:
                Intent goBluetooth = new Intent();
                goBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity (goBluetooth);
                
                break;

            case R.id.configurar_wifi:
                openWifiSettings();
                
                break;
                
            case R.id.opcio_ajudawalkietalkie:
                new local.mgarcia.apps.dialogs.ConfirmDialog(this, true).show(R.string.dlg_Titol_AjudaWalkieTalkie, R.string.dlg_Desc_AjudaWalkieTalkie, "walkie.ajuda");
                
                break;
                
            case R.id.opcio_walkietalkiecomprar:
                try
                {
                    Uri addr = Uri.parse(new String(Base64Codec.decode("bWFya2V0Oi8vZGV0YWlscz9pZD1sb2NhbC5tZ2FyY2lhLmFwcHMuYmFieW1vbml0b3IuZnVsbA==")));
                    startActivity(new Intent(Intent.ACTION_VIEW, addr));
                }
                catch (Exception e) {}
                
                // finish runs after the view intent whether or not opening it threw.
                finish();
                
                break;
                
            default:
                // Unknown items return false so the superclass and fragments can handle them.
                consumed = false;
                break;
        }
        
        return consumed;
    }

    final void dismissWifiDialog()
    {
        if (wifiWaitDialog != null)
        {
            try
            {
                wifiWaitDialog.dismiss();
                wifiWaitDialog = null;
            } 
            catch (Exception e) {}
        }
    }
    
    /**
     * Each dialog has its own try block, so a failure dismissing one still lets the other close.
     */
    final void dismissConnectingDialogs()
    {
        if (connectingDialog != null)
        {
            try
            {
                connectingDialog.dismiss();
                connectingDialog = null;
            } 
            catch (Exception e) {}
        }
        
        if (searchDialog != null)
        {
            try
            {
                searchDialog.dismiss();
                searchDialog = null;
            }
            catch (Exception e) {}
        }
    }
    
    final void dismissReconnectDialog()
    {
        if (reconnectDialog != null)
        {
            try
            {
                reconnectDialog.dismiss();
                reconnectDialog = null;
            }
            catch (Exception e) {}
        }
    }

    private void dismissIpDialog()
    {
        if (ipInputDialog != null)
        {
            try
            {
                ipInputDialog.dismiss();
                ipInputDialog = null;
            }
            catch (Exception e) {}
        }
    }

    private void dismissEnableDialog()
    {
        if (enableRadioDialog != null)
        {
            try
            {
                enableRadioDialog.dismiss();
                enableRadioDialog = null;
            }
            catch (Exception e) {}
        }
    }

    final void dismissMusicDialog()
    {
        if (musicDialog != null)
        {
            try
            {
                musicDialog.dismiss();
                musicDialog = null;
            }
            catch (Exception e) {}
        }
    }

    final void dismissAlertDialog()
    {
        if (alertDialog != null)
        {
            try
            {
                alertDialog.dismiss();
                alertDialog = null;
            }
            catch (Exception e) {}
        }
    }
    
    final void dismissVideoDialog()
    {
        if (videoWaitDialog != null)
        {
            try
            {
                videoWaitDialog.dismiss();
                videoWaitDialog = null;
            }
            catch (Exception e) {}
        }
    }

    /**
     * Field initializers run before onCreate, so these listeners exist by the time showMusicList
     * uses them.
     */
    DialogInterface.OnClickListener musicClickListener = new RowSelectListener(this);
    DialogInterface.OnCancelListener musicCancelListener = new UncheckOnCancelListener(this);

    /**
     * Forwards to showBattery with this screen's own icon and label.
     */
    static void updateBattery(BMWalkieTalkie talkie, int percentatge, boolean charging)
    {
        showBattery(talkie, talkie.batteryIcon, talkie.batteryLabel, percentatge, charging);
    }
    
    /**
     * The level is shown in tens: level/10 selects the icon, and 100 falls into case 10. 9999999
     * means unknown. Values outside 0..109 match no case, so the icon keeps its previous image
     * while the text still shows the number. The babysitter and video screens show theirs with it.
     */
    static void showBattery(Context context, ImageView batteryIcon, TextView batteryLabel, int percentatge, boolean charging)
    {
        String batteryText;
        
        // 9999999 marks an unknown battery level
        if (percentatge == 9999999)
        {
            batteryText = context.getString(R.string.nivellBateriaDesconegut);
            batteryIcon.setImageResource(R.drawable.stat_sys_battery_unknown);
        }
        else
        {
            batteryText = String.valueOf(percentatge) + " %";
            
            // Integer division picks the icon band. Example: 47 gives 4, the 40 icon, or the third
            // charging frame while charging; 5 gives 0, the 10 icon.
            switch (percentatge / 10)
            {
                case 0:
                    if (charging)
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_charge_anim0);
                    else
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_10);
                    break;
                case 1:
                case 2:
                    if (charging)
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_charge_anim1);
                    else
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_20);
                    break;
                case 3:
                case 4:
                    if (charging)
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_charge_anim2);
                    else
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_40);
                    break;
                case 5:
                case 6:
                    if (charging)
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_charge_anim3);
                    else
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_60);
                    break;
                case 7:
                case 8:
                    if (charging)
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_charge_anim4);
                    else
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_80);
                    break;
                case 9:
                case 10:
                    if (charging)
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_charge_anim5);
                    else
                        batteryIcon.setImageResource(R.drawable.stat_sys_battery_100);
                    break;
            }
        }

        batteryLabel.setText(batteryText);
    }
    
    /**
     * Takes text and parses it to a Float, so a string that is not a number throws. With no
     * service, or with the marker value, a placeholder in the unit from the temperatureUnit field
     * is shown.
     */
    final void showTemperature(String temperatureText)
    {
        Float temperatureValue = Float.parseFloat(temperatureText);
        
        // -999999 marks a missing temperature reading
        if (
                 (service != null)
              && (temperatureValue.floatValue() != -999999.0F)
           )
        {
            // The icon and label are revealed only when the label is gone, which happens on the
            // first real reading.
            if (temperatureLabel.getVisibility() == View.GONE)
            {
                thermometerIcon.setVisibility(View.VISIBLE);
                temperatureLabel.setVisibility(View.VISIBLE);
            }
            
            // For a real reading the service's unit is used: 0 formats Celsius, anything else
            // converts the value to Fahrenheit first.
            if (service.getTemperatureUnit() == 0)
                temperatureLabel.setText(String.format((String) getText(R.string.etq_TemperaturaCelsius), temperatureValue));
            else
                temperatureLabel.setText(String.format((String) getText(R.string.etq_TemperaturaFahrenheit), Float.valueOf(TemperatureSensor.celsiusToFahrenheit(temperatureValue.floatValue()))));
        }
        else
            if (temperatureUnit == 0)
                temperatureLabel.setText(R.string.etq_TemperaturaInicialCelsius);
            else
                temperatureLabel.setText(R.string.etq_TemperaturaInicialFahrenheit);
    }
    
    /**
     * Acts only on a change of visibility, so repeated true calls do not restart the blink. The
     * icon is a speaker in sender mode and a microphone otherwise.
     */
    final void showDetection(boolean value)
    {
        if (value == true)
        {
            if (detectionIcon.getVisibility() != View.VISIBLE)
            {
                if (walkieMode == ServeiWalkieTalkie.modeSender)
                    detectionIcon.setImageResource(R.drawable.altaveu_on);
                else
                    detectionIcon.setImageResource(R.drawable.mic_on);
                
                Animation blink = AnimationUtils.loadAnimation(this, R.anim.anim_deteccio);
                blink.reset();
                detectionIcon.clearAnimation();
                detectionIcon.startAnimation(blink);
                detectionIcon.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (detectionIcon.getVisibility() != View.INVISIBLE)
            {
                detectionIcon.clearAnimation();
                detectionIcon.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    final void showBanner(String bannerText)
    {
        boolean centered = false;
        
        // Null or empty text shows a connection summary, and only on Wi-Fi; otherwise the text is
        // shown as the item being played.
        if ((bannerText == null) || (bannerText.equalsIgnoreCase("")))
        {
            if (
                    (service == null)
                 || (service.getChannelType() != ServeiWalkieTalkie.canalWifi)
               )
                bannerLabel.setText("");
            else
            {
                centered = true;
                int connections = service.getConnectionCount();
                
                // The sender shows the connection count only above one. Example: 1 gives a blank
                // banner and 3 gives the active-connections text.
                if (walkieMode == ServeiWalkieTalkie.modeSender)
                {
                    if (connections > 1)
                        bannerLabel.setText(String.format(getResources().getString(R.string.bannerConnexionsActives), Integer.valueOf(connections), null));
                    else
                        bannerLabel.setText("");
                }
                else
                {
                    // The listener shows the summary only when the service's Wi-Fi mode is on: the
                    // manual address in PIN mode 2, otherwise the last PIN with dashes as
                    // asterisks. Plurals follow the connection count.
                    if (service.isWifiMode())
                    {
                        if (service.getPinMode() == 2)
                            bannerLabel.setText(String.format(getResources().getQuantityString(R.plurals.bannerIP, connections), Integer.valueOf(connections), service.getManualAddress()));
                        else
                            bannerLabel.setText(String.format(getResources().getQuantityString(R.plurals.bannerPIN, connections), Integer.valueOf(connections), encodePin(String.valueOf(service.getLastPin()))));
                    }
                }
            }
        }
        else
            bannerLabel.setText(String.format((String) getText(R.string.bannerReproduint), bannerText));

        // Summaries are centered in the accent colour. Played text and blank banners are
        // left-aligned in the normal text colour.
        if (centered)
        {
            bannerLabel.setTextColor(getResources().getColor(R.color.startDegradatSeekbar_Background));
            bannerLabel.setGravity(Gravity.CENTER);
        }
        else
        {
            bannerLabel.setTextColor(getResources().getColor(R.color.lletra));
            bannerLabel.setGravity(Gravity.LEFT);
        }
    }

    final void updateMicLabel()
    {
        // While the service is listening, the label shows the forced-listen text with a fading
        // blink. Otherwise it shows the sensitivity title with no animation.
        if (
                 (service != null)
              && (service.isListening())
           )
        {
            micSensitivityLabel.setText(getText(R.string.etq_EscoltaForcada));
            Animation blink = AnimationUtils.loadAnimation(this, R.anim.anim_blink_fadding_completament_ocult);
            blink.reset();
            
            micSensitivityLabel.startAnimation(blink);
        }
        else
        {
            micSensitivityLabel.setText(getText(R.string.etq_SensibilitatMicNado));
            micSensitivityLabel.clearAnimation();
        }
    }

    /**
     * Sets a toggle with the blink rule of setToggleChecked.
     */
    static void updateToggle(BMWalkieTalkie talkie, ToggleButton toggle, boolean value)
    {
        talkie.setToggleChecked(toggle, value);
    }

    /**
     * A checked toggle blinks with a partial fade; an unchecked one has its animation cleared. The
     * checked state is set last either way.
     */
    private void setToggleChecked(ToggleButton toggle, boolean value)
    {
        if (value == false)
            toggle.clearAnimation();
        else
        {
            Animation blink = AnimationUtils.loadAnimation(this, R.anim.anim_blink_fadding_parcialment_ocult);
            blink.reset();
            toggle.startAnimation(blink);
        }
        
        toggle.setChecked(value);
    }
    
    /**
     * Request code for the Wi-Fi settings screen opened by openWifiSettings.
     */
    final static int RESULT_WIFI_CONFIG = 1;
   
    /**
     * Dialog ids passed to showDialog and onCreateDialog. Ids 7 to 10 are the ones onResume can
     * replay from pending flags.
     */
    final static int DIALOG_INPUT_NOM_CONNEXIO_NADO = 0;
    final static int DIALOG_INPUT_PIN_CONNEXIO_NADO = 1;
    final static int DIALOG_ACTIVAR_BLUETOOTH       = 2;
    final static int DIALOG_ACTIVAR_WIFI            = 3;
    final static int DIALOG_WIFI_NO_DISPONIBLE      = 4;
    final static int DIALOG_LLISTA_CANCONS_BUIDA    = 5;
    final static int DIALOG_ERROR_INICIAR_GRAVADOR  = 6;
    final static int DIALOG_ERROR_CONNEXIO_BLUETOOTH_PERDUDA  = 7;
    final static int DIALOG_ERROR_CONNEXIO_WIFI_PERDUDA = 8;
    final static int DIALOG_ALERTA_PERSISTENT       = 9;
    final static int DIALOG_ACTUALITZACIO_NECESSARIA = 10;
    
    /**
     * Baby device name from preferences, null until applyPreferencesToService runs.
     */
    private String deviceName;

    /**
     * Forwards to showDemoTime with this screen's label.
     */
    static void updateDemoTime(BMWalkieTalkie talkie, int percentatge)
    {
        showDemoTime(talkie, talkie.demoTimeLabel, percentatge);
    }

    /**
     * Converts milliseconds to mm:ss, with negatives clamped to 0. Example: 900131 → 900131/60000
     * = 15 minutes, (900131/1000) % 60 = 0 seconds, giving "15:00". Minutes wrap above 59. The
     * babysitter and video screens show theirs with it.
     */
    static void showDemoTime(Context context, TextView demoTimeLabel, int percentatge)
    {
        if (percentatge < 0) percentatge = 0;
        
        demoTimeLabel.setText(String.format(context.getString(R.string.tempsDemoRestant), String.format("%02d:%02d", ((percentatge / 60000) % 60), ((percentatge / 1000) % 60), percentatge)));
    }

    /**
     * Small screens are always portrait. Larger ones follow the sensor only when auto-rotate is
     * on, and stay portrait otherwise. The babysitter and video screens turn with it too.
     */
    static void applyOrientation(Activity activity)
    {
        int screenOrientation;
        int screenSize;
        ScreenHelper screenHelper = new ScreenHelper(activity.getApplicationContext());

        screenSize= screenHelper.getScreenLayout();
        
        // Only small screens are fixed to portrait. Normal, large and any other size count as able
        // to rotate. Example: a normal screen with auto-rotate off still gets portrait.
        switch (screenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenOrientation = Configuration.ORIENTATION_PORTRAIT;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
            default:
                screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
        }
        
        if (
                 (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
              && (screenHelper.isAutoRotateEnabled())
           )
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
