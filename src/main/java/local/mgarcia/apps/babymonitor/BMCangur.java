/*
 * Runs the babysitter screen against the ServeiCangur service. onResume starts and binds the
 * service, onPause and onDestroy go through releaseService, and the service field is null between
 * those points, so every call to the service is guarded. Starting is a chain of checks
 * (startMonitoring, onConfirm, startWatching), and each failed check shows a warning dialog
 * instead of going on. A configuration change inflates the layout again, so bindViews must run
 * before any of the refresh methods touch a view.
 */
package local.mgarcia.apps.babymonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import local.mgarcia.apps.babymonitor.demo.BabyMonitorApp;
import local.mgarcia.apps.babymonitor.demo.FiAnormal;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.a.Base64Codec;
import local.mgarcia.apps.sensors.TemperatureSensor;
import local.mgarcia.apps.util.ScreenHelper;
import local.mgarcia.apps.views.ToggleSeekBar;

/**
 * Babysitter screen. It starts and binds ServeiCangur while resumed, arms and disarms the
 * monitoring with the selector, and shows what the service reports: noise, battery, temperature,
 * the track being played and the demo time left. Each dialog field is null whenever that dialog is
 * not held.
 */
public class BMCangur extends ActionBarActivity
{
    /**
     * Set only by startDelayed and cleared only by dismissCountdown; if dismiss throws, the field
     * keeps its old dialog.
     */
    ProgressDialog countdownDialog = null;
    /**
     * Holds only the DIALOG_REPRODUINT dialog, kept by onCreateDialog so dismissAlertDialog can
     * close it and make the next showDialog build it again.
     */
    private Dialog alertDialog = null;

    ToggleSeekBar startSelector;
    View          monitorPanel;

    private ImageView detectionIcon;
    private ImageView batteryIcon;
    private ImageView thermometerIcon;
    private TextView  demoTimeLabel;
    private TextView  batteryLabel;
    private TextView  temperatureLabel;
    private TextView  bannerLabel;

    ServeiCangur service = null;
    private BabyMonitorApp app;

    SharedPreferences settings;
    boolean autoStart = false;
    /**
     * Seconds of countdown before the monitoring is armed; 0 arms it at once.
     */
    int startDelay = 0;

    /**
     * Read from settings on each resume; the overlay is switched on only when this is true.
     */
    private boolean nightMode = false;
    /**
     * Created on the first resume and switched back to day look on pause and destroy.
     */
    private ThemeSwitcher nightOverlay;
    /**
     * Replaced in onCreate: true when the trial is not active, or when a promo is active even
     * during the trial.
     */
    boolean demoMode = true;

    /**
     * 0 picks the Celsius placeholder, any other value the Fahrenheit one; a real reading uses the
     * service's unit instead.
     */
    private int temperatureUnit = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it can close the screen while it is
     * in the background.
     */
    private final BroadcastReceiver closeReceiver = new FinishReceiver2(this);

    final Handler handler = new MonitorHandler(this);
    private ServiceConnection connection = new MonitorServiceConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The service sends this broadcast when it ends a session with no screen bound.
        registerReceiver(closeReceiver, new IntentFilter("local.mgarcia.apps.babymonitor.tancarBMCangur"));

        setContentView(R.layout.bm_cangur);

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        app = (BabyMonitorApp) getApplicationContext();
        demoMode = (! app.isTrialActive()) || app.isPromoActive();
        // Settings, recordings and music lists return here with Up while the mode is 1.
        app.setDisplayMode(1);

        final ActionBar actionBar = getSupportActionBar();
        if (demoMode)
            actionBar.setSubtitle(R.string.app_name_subtitolDemo);
        else
            actionBar.setSubtitle(R.string.app_name_subtitolFull);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Only the demo runs a timer, and it restarts on every creation of this screen.
        if (demoMode) app.restartTimer();
        bindViews();
        applyTypeface();
        BMWalkieTalkie.applyOrientation(this);

        // Closing the help starts the monitoring from a clean state, once the service is bound.
        new local.mgarcia.apps.dialogs.ConfirmDialog(this, new ReconnectListener(this)).show(R.string.dlg_Titol_AjudaCangur, R.string.dlg_Desc_AjudaCangur, "cangur.ajuda");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dialogs are closed before the service is released, so none of them is left attached to a
        // dying window.
        dismissCountdown();
        dismissAlertDialog();

        releaseService();

        try
        {
            // Unregistering a receiver that is not registered throws, and that exception is
            // swallowed here.
            unregisterReceiver(closeReceiver);
        }
        catch (Exception e) {}

        // The overlay is switched back to day look before it is dropped, so the night look does
        // not outlive the screen.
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

        if (nightOverlay == null)
            nightOverlay = new ThemeSwitcher(getApplicationContext(), this, R.id.layout_root_bm_cangur, getResources().getColor(R.color.fonsActionBar));

        // With false, the defaults are written only if they were never set, so the user's choices
        // stay.
        PreferenceManager.setDefaultValues(this, R.xml.preferencies_cangur, false);
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        autoStart = settings.getBoolean("iniciarVigilanciaAutomaticament", false);
        // The list settings are stored as strings; a value that is not a number makes
        // Integer.valueOf throw.
        startDelay = Integer.valueOf(settings.getString("tempsEsperaIniciVigilancia", "0"));
        temperatureUnit = Integer.valueOf(settings.getString("unitatsTemperatura", "0"));
        nightMode = settings.getBoolean("modeNocturn", false);

        // Day mode also applies the theme at once, while night mode only sets the flag on the
        // overlay.
        if (nightMode == true)
            nightOverlay.setNightMode(true);
        else
        {
            nightOverlay.setNightMode(false);
            nightOverlay.applyTheme(false);
        }

        // The service is started before it is bound, so it keeps running after unbind.
        // releaseService decides later whether to stop it.
        if (service == null)
        {
            // A later resume with the service still bound only refreshes the views.
            startService(new Intent(this, ServeiCangur.class));
            bindService(new Intent(this, ServeiCangur.class), connection, Context.BIND_AUTO_CREATE);
        }
        else
            updateUi();
    }

    @Override
    public synchronized void onPause()
    {
        super.onPause();

        if (demoMode) app.checkReminder();

        // Every pause unbinds, so each resume binds again; a running session stays in the service
        // meanwhile.
        releaseService();

        if (nightOverlay != null)
            nightOverlay.setNightMode(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Inflating the layout again leaves the old view fields stale, so bindViews and the
        // refreshes must follow in this order.
        setContentView(R.layout.bm_cangur);

        bindViews();
        applyTypeface();
        BMWalkieTalkie.applyOrientation(this);
        updateUi();
        updateControls();
        updateIndicators();
    }

    /**
     * While a session runs, Back asks first, because leaving ends it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // With no service or state 0, Back takes the normal path and closes the screen.
        if (
                 (keyCode == KeyEvent.KEYCODE_BACK)
              && (service != null)
              && (service.getState() != 0)
           )
        {
            showDialog(DIALOG_SORTIR);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unbinds from the service, and stops it only when it is idle (state 0). Otherwise it keeps
     * watching in the background and the notification brings the screen back.
     */
    final void releaseService()
    {
        if (service != null)
        {
            // The state is read first, because the field is cleared at the end and the unbind may
            // let the service go.
            int state = service.getState();

            // The client handler is detached so the service stops posting to this screen, and ends
            // a session on its own (FiAnormal) when no screen is bound.
            service.attachHandler(null);
            unbindService(connection);

            if (state == 0)
                stopService(new Intent(this, ServeiCangur.class));

            service = null;
        }
    }

    private void bindViews()
    {
        startSelector = (ToggleSeekBar) findViewById(R.id.selectorIniciarVigilancia);
        startSelector.setOnTouchListener(new StartWatchTouchListener(this));
        startSelector.setThumbOffset(Math.round(ScreenHelper.dpToPx(getResources().getDimension(R.dimen.seekbarSwitchOnOff_thumbOffset))));

        monitorPanel = findViewById(R.id.layout_cangur_vigilant);
        detectionIcon = (ImageView) findViewById(R.id.iconaDeteccio);
        batteryIcon = (ImageView) findViewById(R.id.imgTpcNivellBateria);
        batteryLabel = (TextView) findViewById(R.id.etqTpcNivellBateria);
        thermometerIcon = (ImageView) findViewById(R.id.imgTermometre);
        temperatureLabel = (TextView) findViewById(R.id.etqTemperaturaHabitacioNado);
        bannerLabel = (TextView) findViewById(R.id.etqBanner);
        demoTimeLabel = (TextView) findViewById(R.id.etqTempsDemoCangur);
        // INVISIBLE keeps the label's space in the layout when the app is not in demo mode.
        demoTimeLabel.setVisibility(demoMode ? View.VISIBLE : View.INVISIBLE);
    }

    private void applyTypeface()
    {
        // The font is loaded from the assets each time the views are bound, which includes every
        // configuration change.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-LightItalic.ttf");

        batteryLabel.setTypeface(tf);
        temperatureLabel.setTypeface(tf);
        bannerLabel.setTypeface(tf);
    }

    /**
     * Shows the screen for the service state: the watching panel only while watching (state 2),
     * the selector on while a session runs, and the track being played with its stop dialog.
     */
    final void updateUi()
    {
        // When unbound, state 0 and no song give a hidden panel, the selector off and an empty
        // banner.
        int state = (service == null) ? 0 : service.getState();
        String song = (service == null) ? null : service.getCurrentSong();

        monitorPanel.setVisibility((state == 2) ? View.VISIBLE : View.INVISIBLE);
        startSelector.setOn(state != 0);

        // No song playing also closes the stop dialog, so the dialog cannot outlive the track.
        if (song == null)
        {
            bannerLabel.setText("");
            dismissAlertDialog();
        }
        else
        {
            bannerLabel.setText(String.format((String) getText(R.string.bannerReproduint), song));
            // The dialog message is taken from the banner when the dialog is built, so it is set
            // before showDialog.
            showDialog(DIALOG_REPRODUINT);
        }
    }

    final void updateControls()
    {
        if (service != null)
            startSelector.setOn(service.getState() != 0);
    }

    /**
     * Battery, temperature and demo time as the service holds them now; later changes come by
     * message.
     */
    final void updateIndicators()
    {
        if (service != null)
        {
            showBattery(service.getBatteryLevel(), service.isCharging());
            // The float goes out as text and showTemperature parses it back.
            showTemperature(Float.toString(service.getTemperature()));
            if (demoMode) showStatus(service.getRecorderLevel());
        }
    }

    /**
     * The checked start: an empty playlist, then a missing alarm number, are told first.
     */
    final void startMonitoring()
    {
        if (service == null) return;

        // The warning shows only when both counts are zero; for example, 0 recordings and 3 songs
        // go straight on to onConfirm.
        if ((ServeiCangur.countFiles() == 0) && (service.countSongs() == 0))
            showDialog(DIALOG_LLISTA_CANCONS_BUIDA);
        else
            onConfirm();
    }

    /**
     * Goes on past the empty playlist warning.
     */
    final void onConfirm()
    {
        // With no service, the call still reaches startWatching, which returns at once.
        if ((service != null) && (service.getPhoneNumber() == null))
            showDialog(DIALOG_SENSE_NUMERO);
        else
            startWatching();
    }

    /**
     * Goes on past the missing number warning: arms now, or after the start delay.
     */
    final void startWatching()
    {
        // An already running session is left as it is, so a second start does not arm it again.
        if ((service == null) || (service.getState() != 0)) return;

        // For example, a delay setting of 10 arms through a 10-second countdown; 0 arms at once.
        if (startDelay > 0)
            startDelayed(startDelay);
        else
            startNow();
    }

    final void startNow()
    {
        if (service != null)
            service.setManual(true);
    }

    final void startDelayed(int seconds)
    {
        if (service != null)
        {
            // The service is told first, and then any older countdown is closed so that only one
            // dialog is held.
            service.startRecording(seconds);

            dismissCountdown();
            // The dialog can be cancelled; cancelling it goes to StopOnCancelListener.
            countdownDialog = ProgressDialog.show(this, "", String.format((String) getText(R.string.compteEnrera), Integer.valueOf(seconds)), true, true, new StopOnCancelListener(this));
        }
    }

    /**
     * Disarms: the session ends and the noise meter goes on, as on a fresh start.
     */
    final void stopMonitoring()
    {
        if (service != null)
        {
            // The session is ended before manual mode is turned off.
            service.stopAll();
            service.setManual(false);
        }

        // The selector is turned off even when no service is bound, so the switch never stays on
        // by itself.
        startSelector.setOn(false);
        updateUi();
    }

    /**
     * A running session is ended, so the next start begins clean.
     */
    final void resetState()
    {
        dismissCountdown();

        // An idle service (state 0) is left alone.
        if ((service != null) && (service.getState() != 0))
            service.stopAll();
    }

    final void retry()
    {
        if (service != null)
            service.checkNoiseNow();
    }

    /**
     * Ends the session in the service; the screen stays bound.
     */
    final void disconnect()
    {
        dismissCountdown();

        if (service != null)
            service.stopAll();
    }

    /**
     * The service ended the session (end of the demo time or failed check): the end screen opens
     * and this one closes.
     */
    final void showDisconnected()
    {
        // The end screen starts before finish, so the task does not come back to an empty stack.
        Intent warnings = new Intent();
        warnings.setClass(this, FiAnormal.class);
        startActivity(warnings);
        dismissCountdown();
        dismissAlertDialog();
        finish();
    }

    final void dismissCountdown()
    {
        if (countdownDialog != null)
        {
            // dismiss can throw when the window is already gone; that exception is swallowed.
            try
            {
                countdownDialog.dismiss();
                countdownDialog = null;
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
                // removeDialog drops the cached instance, so the next DIALOG_REPRODUINT build
                // reads the current banner text.
                removeDialog(DIALOG_REPRODUINT);
            }
            catch (Exception e) {}
        }
    }

    final static int DIALOG_SORTIR                 = 0;
    final static int DIALOG_LLISTA_CANCONS_BUIDA   = 1;
    final static int DIALOG_SENSE_NUMERO           = 2;
    final static int DIALOG_REPRODUINT             = 3;
    final static int DIALOG_ERROR_INICIAR_GRAVADOR = 5;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder alertBuilder = null;

        switch (id)
        {
            case DIALOG_SORTIR:
                alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_Titol_SortirCangur)
                    .setMessage(R.string.dlg_Desc_SortirCangur)
                    .setPositiveButton(android.R.string.yes, new ExitConfirmListener(this))
                    .setNegativeButton(android.R.string.no, new DismissClickListener(this));
                break;

            case DIALOG_LLISTA_CANCONS_BUIDA:
                alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_Titol_LlistaBuidaCancons)
                    .setMessage(R.string.dlg_Desc_LlistaBuidaCancons)
                    .setPositiveButton(android.R.string.ok, new CangurDialogListener(this))
                    .setNeutralButton(R.string.etq_Gravacions, new OpenRecordingsClickListener(this))
                    .setNegativeButton(R.string.etq_Musiques, new OpenMusicListListener(this));
                break;

            case DIALOG_SENSE_NUMERO:
                alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_Titol_SenseNumeroAvis)
                    .setMessage(R.string.dlg_Desc_SenseNumeroAvis)
                    .setPositiveButton(android.R.string.ok, new StartWatchClickListener(this))
                    .setNegativeButton(android.R.string.cancel, new DismissClickListener(this));
                break;

            case DIALOG_REPRODUINT:
                // Stopping by hand, with the button or Back, returns the service to watching.
                alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_Titol_AlarmaCangur)
                    .setMessage(bannerLabel.getText())
                    .setPositiveButton(R.string.etq_Aturar, new StopClickListener2(this))
                    .setOnCancelListener(new StopCancelListener(this));
                break;

            case DIALOG_ERROR_INICIAR_GRAVADOR:
                alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_Titol_ErrorIniciGravador)
                    .setMessage(R.string.dlg_Desc_ErrorIniciGravador)
                    .setPositiveButton(R.string.etq_Reintentar, new ResetClickListener(this))
                    .setNegativeButton(android.R.string.cancel, new FinishClickListener2(this))
                    .setCancelable(false);
                break;
        }

        // An unknown id leaves the builder null, and the method returns null.
        if (alertBuilder != null)
        {
            dialog = alertBuilder.setIcon(R.drawable.ic_dialog).create();
            // A tap outside a dialog does not close it; only its buttons, or Back where the dialog
            // allows it, do.
            dialog.setCanceledOnTouchOutside(false);
        }

        if (id == DIALOG_REPRODUINT)
            alertDialog = dialog;

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.cangur, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The buy item is shown only in demo mode, and it is set again each time the menu is
        // prepared.
        menu.findItem(R.id.opcio_cangurcomprar).setVisible(demoMode);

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
                // The popup is anchored to the action view of the menu item.
                final View v = findViewById(R.id.opcio_action_tipusmusica);
                final android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(this, v);
                popup.getMenuInflater().inflate(R.menu.popup_tipusmusica, popup.getMenu());

                popup.setOnMenuItemClickListener(new MenuItemListener2(this));

                popup.show();

                break;
            }

            case R.id.opcio_action_preferencies:
                Intent intent = new Intent();
                intent.setClass(this, Preferencies.class);
                // Carries the same mode value that onCreate gives to setDisplayMode.
                intent.putExtra("MODE", 1);

                startActivity(intent);
                break;

            case R.id.opcio_gestionargravacions:
                startActivity(new Intent(this, LlistaGravacions.class));

                break;

            case R.id.opcio_gestionarmusiques:
                startActivity(new Intent(this, LlistaMusiques.class));

                break;

            case R.id.opcio_ajudacangur:
                // Uses the same help key as the dialog shown in onCreate.
                new local.mgarcia.apps.dialogs.ConfirmDialog(this, true).show(R.string.dlg_Titol_AjudaCangur, R.string.dlg_Desc_AjudaCangur, "cangur.ajuda");

                break;

            case R.id.opcio_cangurcomprar:
                // Any failure to build or open the address is swallowed, and the screen closes
                // either way.
                try
                {
                    Uri addr = Uri.parse(new String(Base64Codec.decode("bWFya2V0Oi8vZGV0YWlscz9pZD1sb2NhbC5tZ2FyY2lhLmFwcHMuYmFieW1vbml0b3IuZnVsbA==")));
                    startActivity(new Intent(Intent.ACTION_VIEW, addr));
                }
                catch (Exception e) {}

                finish();

                break;

            default:
                // Any other item, Up included, returns false.
                consumed = false;
                break;
        }

        return consumed;
    }

    /**
     * Battery level in percent; 9999999 means unknown.
     */
    final void showBattery(int percentatge, boolean charging)
    {
        BMWalkieTalkie.showBattery(this, batteryIcon, batteryLabel, percentatge, charging);
    }

    /**
     * Room temperature as text; -999999 means no reading, and a placeholder in the set unit is
     * shown.
     */
    final void showTemperature(String temperatureText)
    {
        float temperatureValue = Float.parseFloat(temperatureText);

        // When no service is bound, or the reading is -999999, a placeholder is shown instead of a
        // reading.
        if (
                 (service != null)
              && (temperatureValue != -999999.0F)
           )
        {
            thermometerIcon.setVisibility(View.VISIBLE);
            temperatureLabel.setVisibility(View.VISIBLE);

            // The reading follows the service's unit, not the unit this screen read from settings.
            if (service.getTemperatureUnit() == 0)
                temperatureLabel.setText(String.format((String) getText(R.string.etq_TemperaturaCelsius), Float.valueOf(temperatureValue)));
            else
                temperatureLabel.setText(String.format((String) getText(R.string.etq_TemperaturaFahrenheit), Float.valueOf(TemperatureSensor.celsiusToFahrenheit(temperatureValue))));
        }
        else
            if (temperatureUnit == 0)
                temperatureLabel.setText(R.string.etq_TemperaturaInicialCelsius);
            else
                temperatureLabel.setText(R.string.etq_TemperaturaInicialFahrenheit);
    }

    final void showNoise(boolean value)
    {
        // The blink starts only when the icon turns visible, so repeated true calls do not restart
        // the animation.
        if (value == true)
        {
            if (detectionIcon.getVisibility() != View.VISIBLE)
            {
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
            // The animation is cleared only when the icon goes from visible to hidden.
            if (detectionIcon.getVisibility() != View.INVISIBLE)
            {
                detectionIcon.clearAnimation();
                detectionIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Demo time left in milliseconds.
     */
    final void showStatus(int percentatge)
    {
        BMWalkieTalkie.showDemoTime(this, demoTimeLabel, percentatge);
    }
}
