/*
 * Runs a two-ended audio link as an Android service, in which the end started by startSession
 * (listener mode) waits for peers while the other end (sender mode) connects by Bluetooth device,
 * IP address or pin. onCreate builds the Bluetooth, WiFi and call monitors, and the first
 * onStartCommand takes a partial wake lock and puts the service in the foreground. startSession or
 * one of the connect methods then sets the shared static mode and channelType and calls
 * rebuildConversation, which replaces the Conversation; setters store each value in a field, push
 * it into the current Conversation and for some settings send a numbered message to the other end.
 * resetSession and shutdown tear this state down, and the notification helpers show the current
 * state in the status bar.
 */
package local.mgarcia.apps.babymonitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;

import local.marc.flash.FlashController;
import local.marc.flash.PantallaBlanca;
import local.mgarcia.apps.conversa.Channel;
import local.mgarcia.apps.conversa.Conversation;
import local.mgarcia.apps.conversa.ConversationListener;
import local.mgarcia.apps.conversa.Device;
import local.mgarcia.apps.storage.StringListStore;
import local.mgarcia.apps.timer.CountdownTimer;

import org.json.JSONObject;

/**
 * Holds a single session at a time: conversation, the beacon and server pair and the client
 * channel are each replaced, not added to, when a new session or search starts.
 */
public class ServeiWalkieTalkie extends Service {
    private static final String TAG = ServeiWalkieTalkie.class.getSimpleName();
    /**
     * Numeric ids of the two Channel values; channelType holds one of them and rebuildConversation
     * maps it back to the Channel.
     */
    public static final int canalWifi = Channel.CANAL_WIFI.getId();
    public static final int canalBluetooth = Channel.CANAL_BLUETOOTH.getId();
    /**
     * Static, so getMode returns the mode of the latest session on this process; the connect
     * methods set modeSender and startSession sets modeListener.
     */
    public static int modeSender = 1;
    public static int modeListener = 2;
    static int mode;
    /**
     * Set to the running service in onCreate.
     */
    static ServeiWalkieTalkie instance;
    /**
     * Used both as the id of the foreground notification and, together with the text as tag, as
     * the id of alert notifications.
     */
    static int notificationId = local.mgarcia.apps.babymonitor.demo.R.string.stat_notify_app_name;

    public static final long[] vibrationPattern = { 0, 200, 50, 200, 50, 200, 50, 200, 50, 200, 50 };
    /**
     * Nom del servei a la xarxa.
     */
    private static final String serviceName = new String("BMWALKIETALKIE");

    // Servei en foreground
    private Notification notification;
    /**
     * Obtained in onCreate; updateNotification and showAlertNotification post through it.
     */
    NotificationManager notificationManager;
    // Manejador de la UI
    Handler uiHandler;

    /**
     * Replaced with a new VerificationThread on every rebuildConversation and dropped by shutdown.
     */
    local.mgarcia.apps.babymonitor.VerificationThread stateTracker;

    // Nom d'aquest dispositiu
    private String deviceName;

    // Canal client (quan cal buscar el servidor)
    private local.mgarcia.apps.lan.ClientChannel clientChannel;

    // Beacon i Servidor (quan cal que el servidor sigui descobert per clients)
    local.mgarcia.apps.lan.ServerSession serverSession;
    /**
     * startBeacon creates this and serverSession together, and stopBeacons stops both, so they are
     * normally set or null as a pair.
     */
    local.mgarcia.apps.lan.BeaconSession beaconSender;

    // Listener genèric de busqueda de servidors
    private local.mgarcia.apps.lan.ClientChannel.Listener discoveryListener;

    boolean autoReconnect;

    /**
     * Cleared by stopAlarm and reported by isPendingPlay.
     */
    boolean pendingPlay;

    // Indica si l'altaveu està obert
    boolean speakerOn;

    // Interval en segons que es passa a la conversa
    int intervalSeconds;

    // Reproductor de música
    MediaPlayer player;
    /**
     * Song name and path set by playSong; resetState empties both, and a failed playFile empties
     * the name.
     */
    String statusText;
    String statusDetail;

    // Avisos de so i vibració de les notificacions
    local.mgarcia.apps.util.Alarm vibrationHelper;

    private String ssid;

    /**
     * Set to 1 by startSession and 2 by the connect methods; getLinkState reports 0 while there is
     * no conversation, and setFlash only acts at 3.
     */
    int linkState;
    int previousLinkState;
    /**
     * Video state: requestVideo sets 1, an accepted answer 2, a refusal or stopVideo 0;
     * buildNotification opens the video activity only at 2.
     */
    int serviceState;
    // Indica si s'ha demanat la pantalla blanca o el flaix
    boolean screenBlank;
    // Administrador de la connexió Bluetooth
    local.mgarcia.apps.netstate.BluetoothMonitor bluetoothHelper = null;
    // Últim BluetoothDevice al qual s'ha connectat
    BluetoothDevice remoteDevice = null;
    // Nom del destí de l'última connexió
    String remoteName = null;
    // Administrador genèric de la connexió WiFi
    local.mgarcia.apps.netstate.WifiMonitor wifiHelper = null;
    /**
     * Returned by getRemoteAddress when pinMode is 2.
     */
    private String manualAddress = null;
    // Adreça IP del destí
    String remoteIp = null;
    /**
     * Returned as decimal text by getRemoteAddress when pinMode is not 2.
     */
    private long lastPin = 0;
    // Últim pin que hem utilitzat
    long pinNumber = 0;
    // Amb quin mode s'ha generat el pinNumber: 1 si pin, 2 si adreça, 0 si cap
    int pinMode = 0;
    /**
     * Cleared by connectBluetooth, connectWifi and connectPin.
     */
    boolean pinRequested = false;
    // Canal amb què s'estableix la connexió amb l'altre extrem
    int channelType = canalBluetooth;
    // Controlador del flaix (només a l'extrem nadó)
    FlashController flashlight = null;
    /**
     * Passed to the flash controller by setFlashTimeout.
     */
    private int flashTimeout = 30000;
    // Indica que no es vol utilitzar el flaix
    boolean flashDisabled = false;
    /**
     * Reported to callers through hasPeerCamera.
     */
    boolean peerHasCamera = false;
    local.mgarcia.apps.battery.BatteryMonitor batteryMonitor = null;
    local.mgarcia.apps.sensors.TemperatureSensor temperatureSensor = null;
    // Informació de la sessió actual
    private Device sessionConfig = new Device();
    private String lastStatus = null;
    // Version Code de l'aplicació en execució
    int appVersionCode = 0;
    int peerVersionCode = 0;
    /**
     * Supplies the timeouts and retry counts for every new conversation (through setNetworkMode)
     * and the search parameters for startDiscovery.
     */
    private NetworkCoverage networkMode = NetworkCoverage.XARXA_MALA_COBERTURA;
    Conversation conversation = null;
    boolean talking = false;
    boolean listening = false;
    boolean playingAlert = false;
    private boolean echoCancel = false;
    /**
     * Reapplied by rebuildConversation through setWifiMode, so the connection limit survives a
     * session change.
     */
    private boolean wifiMode = true;
    private int gain = 50;
    /**
     * Returned to every binding client by onBind.
     */
    private final IBinder binder = new ServiceBinder2(this);
    boolean notifyEnabled = true;
    private boolean started = false;
    boolean connectedFlag = false;
    //volum del canal local
    int volumeLevel = 0;
    //nivell del detector de soroll
    int sensitivity = 0;
    private boolean muted = false;
    int batteryLevel = 9999999;
    int previousBatteryLevel = 9999999;
    boolean charging = false;
    boolean hasStatus = false;
    boolean autoStart = true;
    boolean checkConnection = true;
    boolean pendingSwitch = false;
    int connectionCount = 0;
    private boolean loopback = true;
    private int temperatureUnit = 0;
    float temperature = -999999;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    boolean keepAwake = false;
    MonitorController streamer = null;
    boolean sessionActive = false;
    long lastTimestamp = 0;
    boolean motionEnabled = true;
    CountdownTimer motionDetector = null;
    local.mgarcia.apps.telephony.CallStateMonitor callMonitor = null;
    //escolta quan es produeix una trucada
    private local.mgarcia.apps.telephony.CallStateMonitor phoneListener = null;
    private TelephonyManager telephony = null;
    private boolean autoConnectWifi = false;
    //notifica els missatges que ha rebut del dispositiu remot
    private final ConversationListener conversationListener = new WalkieTalkieListener(this);
    final Handler eventHandler = new WalkieTalkieHandler(this);
    Runnable restartTask = new PollTask(this);
    //escolta quan ha acabat de reproduir-se una música
    MediaPlayer.OnCompletionListener completionListener = new PlaybackCompletionListener2(this);
    local.mgarcia.apps.netstate.StateListener connectionCallback = new StatusListener(this);

    /**
     * The monitors are created before instance is published, so code reading instance finds them
     * ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //iniciem els administradors de connexions
        bluetoothHelper = new local.mgarcia.apps.netstate.BluetoothMonitor(getApplicationContext());
        wifiHelper = new local.mgarcia.apps.netstate.WifiMonitor(getApplicationContext());
        wifiHelper.setListener(connectionCallback);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        callMonitor = new local.mgarcia.apps.telephony.CallStateMonitor(getApplicationContext());
        instance = this;
        PackageManager pm = getPackageManager();
        String pn = getPackageName();
        try {
            // If the package lookup throws, appVersionCode stays 0 instead of failing service
            // creation.
            appVersionCode = Integer.valueOf(pm.getPackageInfo(pn, 0).versionCode);
        } catch (Exception e) {
            appVersionCode = 0;
        }
    }

    /**
     * Retorna el binder per comunicar-se amb l'Activity
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Assigna el Handler de la UI
     */
    public final void setUiHandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    /**
     * Notificacions. Fer això provoca que el servei no sigui eliminat per l'Android
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started makes this block run once per service object, although Android calls
        // onStartCommand for every startService call: one wake lock, one foreground notification,
        // one alarm helper.
        if (!started) {
            // Clears any earlier lock first; releaseWakeLock also calls stopForeground, which
            // startForeground below undoes.
            releaseWakeLock();
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getText(local.mgarcia.apps.babymonitor.demo.R.string.app_name_curt).toString());
            wakeLock.acquire();
            // Only the wake lock is kept; the PowerManager reference is not needed after
            // acquiring.
            powerManager = null;

            notification = new Notification();
            buildNotification(notification, (String) getText(local.mgarcia.apps.babymonitor.demo.R.string.stat_notify_parat), false, true, false, local.mgarcia.apps.babymonitor.demo.R.drawable.ic_stat_notify_msg_sense_connexio);
            startForeground(notificationId, notification);

            vibrationHelper = new local.mgarcia.apps.util.Alarm(getApplicationContext());
            started = true;
        }
        // START_STICKY asks Android to recreate the service after it is killed, in which case
        // onStartCommand gets a null intent.
        return START_STICKY;
    }

    /**
     * Allibera els recursos en destruir el servei
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdown runs before the wake lock is released, so the device stays awake while
        // connections and players close.
        shutdown();

        releaseWakeLock();
    }

    /**
     * Alliberar tots els recursos utilitzats (sessió iniciada, reproductor, connexions, alarmes...)
     */
    final void shutdown() {
        // Tears everything down in sequence; each resource is nulled after release, so a second
        // call finds nothing left to release.
        if (conversation != null) {
            conversation.close();
            conversation = null;
        }

        // applyScreenBlank needs flashlight, so the flash or white screen is switched off before
        // the reference is dropped.
        if (flashlight != null) {
            //apagar la pantalla
            applyScreenBlank(false);
            flashlight = null;
        }

        if (batteryMonitor != null) {
            batteryMonitor.stopMonitoring();
            batteryMonitor = null;
        }

        if (temperatureSensor != null) {
            temperatureSensor.stop();
            temperatureSensor = null;
        }

        if (bluetoothHelper != null) {
            bluetoothHelper.stop();
            bluetoothHelper = null;
        }

        if (wifiHelper != null) {
            wifiHelper.stop();
            wifiHelper = null;
        }

        if (vibrationHelper != null) {
            vibrationHelper.release();
            vibrationHelper = null;
        }

        if (player != null) {
            //aturar la reproducció
            stopPlayer();
            try {
                player.release();
                player = null;
            } catch (Exception e) {
                // s'ignora
            }
        }

        if (motionDetector != null) {
            motionDetector.stop();
            motionDetector = null;
        }

        if (callMonitor != null) {
            // Ringer is restored only under the same autoStart condition under which startSession
            // silenced it.
            if (autoStart) {
                callMonitor.restoreRingerMode();
            }
            callMonitor = null;
        }

        if (channelType == canalWifi) {
            stopClientChannel();
        }

        stopPhoneListener();

        // By now wifiHelper and bluetoothHelper are null, so releaseAll only closes the client
        // channel and the streamer.
        releaseAll();

        if (stateTracker != null) {
            stateTracker = null;
        }
    }

    /**
     * Prepara el sistema per executar una sessió
     */
    public final void startSession(int channelType) {
        // resetSession saves the settings while mode still holds the ending session's value, and
        // only then is mode switched to listener.
        resetSession();
        this.channelType = channelType;
        mode = modeListener;
        linkState = 1;

        if (autoStart && callMonitor != null) {
            callMonitor.silenceRinger();
        }
        //si es fa servir el sensor de moviment, iniciar-lo
        // motionEnabled starts out true while motionDetector starts out null, until
        // setMotionEnabled creates it.
        if (motionEnabled && motionDetector != null) {
            motionDetector.start();
        }

        // Any earlier call listener is unregistered first, so one listener is registered at a
        // time.
        if (phoneListener != null || telephony != null) {
            stopPhoneListener();
        }
        //iniciar el telephony i escoltar si hi ha trucades
        telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        phoneListener = new local.mgarcia.apps.telephony.CallStateMonitor(getApplicationContext(), telephony, new ContactLookupListener(this));
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        //recrear el conversation segons al tipus de canal que s'usi
        rebuildConversation();
        // Applies the current network timeouts to the conversation just created.
        setNetworkMode(networkMode);

        PreferenceManager.setDefaultValues(this, local.mgarcia.apps.babymonitor.demo.R.xml.preferencies_walkietalkie, false);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        //fem servir les configuracions desades de l'usuari
        if (mode == modeListener) {
            // Saved values are read with a default of 30 each; applySensitivity and applyVolume
            // also send them to the other end.
            sensitivity = pref.getInt("sensivilitatMicrofonNado", 30);
            applySensitivity(sensitivity, true);
            volumeLevel = pref.getInt("volumAudioNado", 30);
            applyVolume(volumeLevel, true);
        }

        // start comes before the filter and gain, which are applied to the running conversation;
        // connectionCount reads its connection count.
        conversation.start();
        conversation.setFilterEnabled(echoCancel);
        conversation.setGain(gain);
        connectionCount = conversation.getConnectionCount();
    }

    /**
     * Inicia el sistema per a que iniciï la conversa quan s'estableixi una connexió Bluetooth
     */
    public final void connectBluetooth(String remoteName, BluetoothDevice remoteDevice) {
        // Bluetooth client: the conversation is rebuilt in sender mode, which also reapplies the
        // stored muted value, before connecting to the device.
        channelType = canalBluetooth;
        mode = modeSender;
        linkState = 2;

        //recrear el conversation segons al tipus de canal que s'usi
        this.remoteName = remoteName;
        this.remoteDevice = remoteDevice;
        rebuildConversation();
        pinRequested = false;
        setNetworkMode(networkMode);

        conversation.connectToDevice(remoteDevice);
        conversation.setFilterEnabled(echoCancel);
        // Count starts at 0 here; the peer end takes it from the conversation instead.
        connectionCount = 0;
    }

    /**
     * Inicia el sistema per a que iniciï la conversa quan s'estableixi una connexió WiFi
     */
    public final void connectWifi(String remoteIp) {
        // Stops any server search first so the found or typed address is not raced by discovery
        // results.
        stopClientChannel();
        channelType = canalWifi;
        mode = modeSender;
        linkState = 2;
        // pinMode 2 marks that pinNumber was derived from an address, which getRemoteAddress and
        // saveSettings rely on.
        pinMode = 2;
        pinRequested = false;

        //recrear el conversation segons al tipus de canal que s'usi
        rebuildConversation();
        // pinNumber is derived from the address text so the address can also be saved and shown as
        // a pin.
        pinNumber = local.mgarcia.apps.netstate.StateMonitor.parseIp(remoteIp);
        this.remoteIp = remoteIp;
        setNetworkMode(networkMode);

        conversation.connectToHost(remoteIp);
        conversation.setFilterEnabled(echoCancel);
        connectionCount = 0;
    }

    /**
     * Inicia el sistema per a que iniciï la conversa a partir d'un pin
     */
    public final void connectPin(long ip) {
        pinRequested = false;
        // startPinSession is shared by connectPin and other callers that must not clear
        // pinRequested.
        startPinSession(ip);
    }

    void startPinSession(long ip) {
        stopClientChannel();
        channelType = canalWifi;
        mode = modeSender;
        linkState = 2;
        // pinMode 1 marks that remoteIp was derived from the pin, the reverse of connectWifi.
        pinMode = 1;

        //recrear el conversation segons al tipus de canal que s'usi
        rebuildConversation();
        pinNumber = ip;
        remoteIp = local.mgarcia.apps.netstate.StateMonitor.formatIp(pinNumber);

        conversation.connectToHost(remoteIp);
        conversation.setFilterEnabled(echoCancel);
        setNetworkMode(networkMode);
    }

    /**
     * Inicia la cerca de servidors
     */
    public final void startDiscovery() {
        // Starts a new search only for WiFi with a monitor; otherwise clientChannel stays null
        // after the stop, so isClientConnected reports false.
        stopClientChannel();
        discoveryListener = new ConnectionListener(this);

        if (channelType == canalWifi && wifiHelper != null) {
            if (wifiHelper.isHotspotOn()) {
                //punt d'accés actiu
                clientChannel = new local.mgarcia.apps.lan.ClientChannel(getApplicationContext(), wifiHelper.getActiveIp(), "255.255.255.0", serviceName, deviceName, discoveryListener);
            } else {
                clientChannel = new local.mgarcia.apps.lan.ClientChannel(getApplicationContext(), serviceName, deviceName, discoveryListener);
            }

            //establir els valors segons el mode de xarxa
            clientChannel.setParameters(networkMode.intervalMs, networkMode.retries, networkMode.threshold, networkMode.attempts);
        }
    }

    /**
     * Desfà la sessió anterior perquè en comenci una de nova, desant abans la configuració.
     */
    public final void resetSession() {
        // Settings are saved before anything is closed, so the values of the ending session are
        // the ones stored.
        saveSettings();

        if (conversation != null) {
            conversation.close();
            conversation = null;
        }

        // The flash controller is only disabled here, not dropped; shutdown and setFlashDisabled
        // drop it.
        if (flashlight != null) {
            flashlight.setEnabled(false);
        }

        if (player != null) {
            //aturar la reproducció
            stopPlayer();
        }

        if (channelType == canalWifi) {
            stopClientChannel();
        }

        resetState();
    }

    /**
     * Restableix l'estat de les variables
     */
    final void resetState() {
        // Only UI-facing flags are cleared; link state, pin and address fields keep their values
        // for the next session.
        screenBlank = false;
        talking = false;
        listening = false;
        playingAlert = false;
        hasStatus = false;
        statusDetail = "";
        statusText = "";
    }

    /**
     * Desa la configuració
     */
    final void saveSettings() {
        PreferenceManager.setDefaultValues(this, local.mgarcia.apps.babymonitor.demo.R.xml.preferencies_walkietalkie, false);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        // Listener mode stores sensitivity and volume unless both are 0; sender mode stores
        // address and pin only when pinNumber is set, e.g. after connectPin(5) it writes "5" and
        // the derived address.
        if (mode == modeListener) {
            if (sensitivity != 0 || volumeLevel != 0) {
                editor.putInt("sensivilitatMicrofonNado", sensitivity);
                editor.putInt("volumAudioNado", volumeLevel);
                // commit writes synchronously, so the values are on disk before resetSession goes
                // on to close the session.
                editor.commit();
            }
        } else {
            if (pinNumber != 0) {
                //desar l'última ip i pin utilitzats
                editor.putString("darreraIpUtilitzada", remoteIp);
                editor.putString("darreraPinUtilitzat", String.valueOf(pinNumber));
                editor.commit();
            }
        }
    }

    /**
     * Inicia el beacon i el servidor perquè els clients trobin aquest dispositiu
     */
    final void startBeacon() {
        // Stops any previous pair first, so repeated calls never leave two beacons or servers
        // running.
        stopBeacons();
        beaconSender = new local.mgarcia.apps.lan.BeaconSession(getApplicationContext(), serviceName, deviceName);
        beaconSender.start();
        serverSession = new local.mgarcia.apps.lan.ServerSession(getApplicationContext(), serviceName, deviceName);
        serverSession.start();
    }

    /**
     * Atura la cerca de servidors
     */
    final void stopClientChannel() {
        // Stops the beacon and server as well, so this ends both being found and finding.
        stopBeacons();

        if (clientChannel != null) {
            clientChannel.close();
            clientChannel = null;
        }
    }

    final void stopBeacons() {
        if (serverSession != null) {
            serverSession.stop();
            serverSession = null;
        }

        if (beaconSender != null) {
            beaconSender.stop();
            beaconSender = null;
        }
    }

    //PROPERTIES

    public final int getLinkState() {
        // Reports 0 with no conversation, regardless of the value last stored in linkState.
        return conversation == null ? 0 : linkState;
    }

    public final int getServiceState() {
        return serviceState;
    }

    public final int getChannelType() {
        return channelType;
    }

    public final void setChannelType(int value) {
        channelType = value;
    }

    public final boolean isMuted() {
        // With a conversation, this reports its muted flag; without one, it reports the last
        // muted value.
        return conversation != null ? conversation.isMuted() : muted;
    }

    public final boolean hasPeerCamera() {
        return peerHasCamera;
    }

    public final boolean isLinked() {
        return connectedFlag;
    }

    public final int getStreamerState() {
        return streamer == null ? 0 : streamer.getState();
    }

    /**
     * Without a conversation nothing changes, not even the stored flag; rebuildConversation calls
     * this right after creating the sender conversation to reapply the stored value.
     */
    public final void setSessionMuted(boolean value) {
        if (conversation != null) {
            muted = value;
            conversation.setMuted(muted);
        }
    }

    /**
     * Unlike setSessionMuted, the value is kept while there is no conversation, so
     * rebuildConversation applies it to the next one.
     */
    public final void setMuted(boolean value) {
        muted = value;
        if (conversation != null) {
            conversation.setMuted(value);
        }
    }

    public final boolean isClientConnected() {
        return clientChannel != null;
    }

    public final BluetoothAdapter getBluetoothAdapter() {
        return bluetoothHelper == null ? null : bluetoothHelper.getAdapter();
    }

    public final WifiManager getWifiManager() {
        return wifiHelper == null ? null : wifiHelper.getWifiManager();
    }

    public final int getPinMode() {
        return pinMode;
    }

    public final void setPinMode(int value) {
        pinMode = value;
    }

    public final String getRemoteName() {
        return remoteName;
    }

    public final String getRemoteAddress() {
        // For pinMode 2 returns the typed address, which may be null; otherwise the last pin as
        // text, e.g. "0" before any pin was set.
        return pinMode == 2 ? manualAddress : String.valueOf(lastPin);
    };

    /**
     * (Només l'utilitza el nadó)
     */
    public final void setFlash(boolean on) {
        // Only linkState 3 sends anything: message 1 turns the flash on, 2 turns it off.
        if (linkState == 3) {
            screenBlank = on;
            if (on) {
                sendMessage(1);
            } else {
                sendMessage(2);
            }
        }
    }

    /**
     * (Només l'utilitza el nadó)
     */
    public final boolean isScreenBlank() {
        return screenBlank;
    }

    /**
     * Disabling switches the light off and drops the controller; enabling creates one only in
     * listener mode and only if none exists.
     */
    public final void setFlashDisabled(boolean value) {
        flashDisabled = value;
        if (flashDisabled) {
            if (flashlight != null) {
                //Apagar el flaix quan el desactiven (només nadó)
                applyScreenBlank(false);
                flashlight = null;
            }
        } else {
            if (flashlight == null && mode == modeListener) {
                flashlight = new FlashController(getApplicationContext(), new FlashListener(this));
            }
        }
    }

    public final int getConnectionCount() {
        return connectionCount;
    }

    public final void setNotifyEnabled(boolean value) {
        notifyEnabled = value;
    }

    /**
     * Disabling stops and drops the timer; enabling creates one if missing but does not start it,
     * which startSession does.
     */
    public final void setMotionEnabled(boolean value) {
        if (!value && motionDetector != null) {
            motionDetector.stop();
            motionDetector = null;
        }
        motionEnabled = value;
        if (motionEnabled && motionDetector == null) {
            motionDetector = new CountdownTimer(900131, new AlertListener(this));
        }
    }

    /**
     * (Només l'utilitza el Pare/Mare)
     */
    public final int getMotionValue() {
        // Returns 0 while motion detection is off, otherwise the timer's remaining value.
        return motionDetector == null ? 0 : motionDetector.getRemaining();
    }

    //(Només l'utilitza l'extrem nadó)
    public final void setSensitivity(int value) {
        applySensitivity(value, true);
    }

    /**
     * Without a conversation the value is only stored, neither sent nor applied; the next session
     * applies it.
     */
    final void applySensitivity(int value, boolean sendRemote) {
        sensitivity = value;
        if (conversation != null) {
            if (sendRemote) {
                sendMessage(3, value, "");
            }
            conversation.setSensitivity(value);
        }
    }

    public final int getSensitivity() {
        return sensitivity;
    }

    //(Només l'utilitza el Mare/Pare)
    public final void setGain(int value) {
        gain = value;
        if (conversation != null) {
            conversation.setGain(value);
        }
    }

    public final void setEchoCancel(boolean value) {
        echoCancel = value;
        if (conversation != null) {
            conversation.setFilterEnabled(value);
        }
    }

    /**
     * (Només l'utilitza el nadó)
     */
    public final int getSoundLevel() {
        //indica el nivell de soroll que hi ha en el canal d'entrada
        return conversation == null ? 0 : conversation.getSoundLevel();
    }

    /**
     * Nivell de volum emès des de l'altaveu
     */
    public final int getVolumeLevel() {
        return volumeLevel;
    }

    public final void setVolume(int value) {
        applyVolume(value, true);
    }

    /**
     * Desa el nou valor de volum, l'aplica a l'altaveu a l'extrem nadó i, si cal, l'envia a l'altre extrem.
     */
    final void applyVolume(int value, boolean sendMessage) {
        // Only listener mode changes the system volume; the message is attempted in both modes and
        // is dropped while there is no conversation.
        volumeLevel = value;
        if (mode == modeListener) {
            setSystemVolume(value);
        }
        if (sendMessage) {
            sendMessage(5, value, "");
        }
    }

    /**
     * Retorna el volum actual del canal de música en percentatge
     */
    public final int getVolumePercent() {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int actualVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maximumVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales the music stream to 0..100 with integer division, e.g. volume 7 of 15 gives 700 /
        // 15 = 46.
        int result = actualVolume * 100;
        result /= maximumVolume;
        return result;
    }

    public final int getBatteryLevel() {
        return batteryLevel;
    }

    public final boolean isCharging() {
        return charging;
    }

    public final void setManualAddress(String value) {
        manualAddress = value;
    }

    public final String getManualAddress() {
        return manualAddress;
    }

    public final void setLastPin(long value) {
        lastPin = value;
    }

    public final long getLastPin() {
        return lastPin;
    }

    public final String getRemoteIp() {
        return remoteIp;
    }

    public final long getPinNumber() {
        return pinNumber;
    }

    public final void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public final String getSsid() {
        return ssid;
    }

    public final boolean hasStatusText() {
        return hasStatus;
    }

    public final boolean isOutgoing() {
        return talking;
    }

    public final boolean isListening() {
        return listening;
    }

    /**
     * Only records the song and asks the other end, with message 16 and the path, to play it;
     * nothing is played locally here.
     */
    public final void playSong(String name, String path) {
        hasStatus = true;
        statusText = name;
        statusDetail = path;

        sendMessage(16, 0, path);
    }

    public final String getStatusText() {
        return statusText;
    }

    public static int getMode() {
        return mode;
    }

    public final void setAutoStart(boolean value) {
        autoStart = value;
    }

    public final void setFlashTimeout(int value) {
        flashTimeout = value;
        if (flashlight != null) {
            flashlight.setTimeout(flashTimeout);
        }
    }

    /**
     * Identificador de la sessió
     */
    public final void setSessionId(String value) {
        // The session id, key and token are stored in the Device that rebuildConversation passes
        // to each new Conversation.
        sessionConfig.deviceId = value;
    }

    public final void setSessionKey(String value) {
        sessionConfig.name = value;
    }

    public final void setSessionToken(String value) {
        sessionConfig.description = value;
    }

    /**
     * Retorna en format json la llista de la música que hi ha, i elimina les referències que no tenen cap fitxer relacionat
     */
    public final String loadMusicList() {
        // Two stores share one name: the first is loaded from storage, the second starts with its
        // items and also gets every file now in the audio directory.
        StringListStore llista = new StringListStore(getApplicationContext(), "llista_musiques");
        llista.load();
        StringListStore assignacions = new StringListStore(getApplicationContext(), "llista_musiques", llista.getItems());

        File directori = new File(AppConstants.audioDir);
        File[] fitxers = directori.listFiles();

        // A missing or unreadable directory gives null from listFiles, so no files are added.
        int max = fitxers == null ? 0 : directori.listFiles().length;
        for (int i = 0; i < max; i++) {
            assignacions.add(fitxers[i].getAbsolutePath());
        }

        try {
            ArrayList<String> items = new ArrayList<String>(assignacions.getItems());
            final int length = items.size();
            // References whose file no longer exists are removed from the list read from storage
            // and from the assignment list, so the JSON returned leaves them out. The loop walks a
            // copy, since entries are removed as it goes.
            for (int i = 0; i < length; i++) {
                //si el fitxer ja no existeix el descartem
                String assignacioo = items.get(i);
                File fitxarr = new File(assignacioo);

                if (!fitxarr.exists()) {
                    llista.remove(assignacioo);
                    assignacions.remove(assignacioo);
                }
            }
            // Any exception while checking files yields an empty JSON array instead of a partial
            // list.
            return assignacions.toJson();
        } catch (Exception e) {
            return new String("[]");
        }
    }

    /**
     * (Només l'utilitza el nadó)
     */
    public final void setKeepAwake(boolean value) {
        keepAwake = value;
    }

    /**
     * (Només l'utilitza el Pare/Mare)
     */
    public final void setSessionActive(boolean value) {
        sessionActive = value;
    }

    /**
     * (Només l'utilitza el nadó)
     */
    public final void setAutoConnectWifi(boolean value) {
        autoConnectWifi = value;
    }

    /**
     * (Només l'utilitza el nadó)
     */
    public final boolean isAutoConnectWifi() {
        return autoConnectWifi;
    }

    /**
     * Nom d'aquest dispositiu
     */
    public final void setDeviceName(String value) {
        deviceName = value;
    }

    public final boolean hasServers() {
        // True only while a search is running and has found at least one server.
        return clientChannel != null && clientChannel.getServerCount() != 0;
    }

    public final int getStreamerClients() {
        return streamer == null ? 0 : streamer.getAttempts();
    }

    public final void setNetworkMode(NetworkCoverage value) {
        // The mode is stored even without a conversation; the rebuild paths call this again so the
        // new conversation gets it.
        networkMode = value;
        if (conversation != null) {
            conversation.setReadTimeout(value.pollMs);
            conversation.setConnectTimeout(value.timeoutMs);
            conversation.setRetryCount(value.retries);
        }
    }

    public final void setAutoReconnect(boolean value) {
        autoReconnect = value;
    }

    public final void stopAlarm() {
        pendingPlay = false;
        // Only sender mode stops sound and vibration, the same condition under which
        // buildNotification starts them.
        if (vibrationHelper != null && mode == modeSender) {
            vibrationHelper.stopRingtone();
            vibrationHelper.stopVibrate();
        }
    }

    public final boolean isPendingPlay() {
        return pendingPlay;
    }

    public final void setTemperatureUnit(int value) {
        temperatureUnit = value;
    }

    public final int getTemperatureUnit() {
        return temperatureUnit;
    }

    public final float getTemperature() {
        return temperature;
    }

    public final void setIntervalSeconds(int value, boolean sendRemote) {
        // The value is stored in seconds and passed in milliseconds, e.g. 5 becomes 5000; without
        // a conversation it is neither applied nor sent.
        intervalSeconds = value;
        if (conversation != null) {
            conversation.setIntervalMillis(value * 1000);
            if (sendRemote) {
                sendMessage(50, value);
            }
        }
    }

    /**
     * Envia a l'altre extrem la sensibilitat, el volum i si hi ha càmera
     */
    void sendConfiguration() {
        // Sends sensitivity, volume and whether this device has a camera as one JSON message 54; a
        // failure while filling it sends the keys added so far.
        JSONObject object = new JSONObject();
        try {
            object.put("SENSIBILITAT", sensitivity);
            object.put("VOLUM", volumeLevel);
            Context applicationContext = getApplicationContext();
            // From API 9 cameras are counted directly; older versions ask the package manager for
            // the camera feature.
            object.put("CAMERA",
                    Build.VERSION.SDK_INT >= 9 ? Camera.getNumberOfCameras() > 0
                    : applicationContext.getPackageManager().hasSystemFeature("android.hardware.camera"));
        } catch (Exception e) {
        }
        sendMessage(54, 0, object.toString());
    }

    public final void setLoopback(boolean value) {
        loopback = value;
    }

    /**
     * Inicialització de la sessió depenent del mode actual i del tipus de canal
     */
    private void rebuildConversation() {
        if (conversation != null) {
            conversation.close();
            conversation = null;
        }

        // A new VerificationThread is made for each conversation, tied to this service.
        stateTracker = new VerificationThread(this, this);

        Channel canal;
        if (channelType == canalBluetooth) {
            canal = Channel.CANAL_BLUETOOTH;
        } else {
            canal = Channel.CANAL_WIFI;
        }

        // Sender mode builds the conversation with type 1 and reapplies the muted flag; listener
        // mode uses type 0 and starts unmuted.
        if (mode == modeSender) {
            conversation = new Conversation(this, sessionConfig, conversationListener, 1, loopback, canal);
            setSessionMuted(muted);
        } else {
            conversation = new Conversation(this, sessionConfig, conversationListener, 0, loopback, canal);
        }

        if (conversation != null) {
            // setWifiMode sets the connection limit for the new channel and, in listener mode, may
            // start the beacon.
            setWifiMode(wifiMode);
            // Registers the message ids this conversation accepts.
            conversation.addAllowedId(14);
            conversation.addAllowedId(15);
            conversation.addAllowedId(43);
            conversation.addAllowedId(54);
            conversation.addAllowedId(37);
            conversation.addAllowedId(1);
            conversation.addAllowedId(2);
        }
    }

    //ACCIONS

    public final void startTalking() {
        // talking guards against starting or stopping sending twice in a row.
        if (conversation != null && !talking) {
            talking = true;
            conversation.startSending();
        }
    }

    public final void stopTalking() {
        if (conversation != null && talking) {
            talking = false;
            conversation.stopSending();
        }
    }

    /*
     * Estableix el nombre màxim de connexions segons el canal i, a l'extrem nadó amb WiFi,
     * inicia o atura el beacon segons si encara s'accepten connexions.
     */
    public final void setWifiMode(boolean value) {
        wifiMode = value;

        if (conversation != null) {
            if (wifiMode) {
                if (channelType == canalWifi) {
                    conversation.setMaxConnections(Channel.CANAL_WIFI.getMaxConnections());

                    // Beacon and server start only for a running listener conversation that can
                    // still take connections and lacks one of the pair.
                    if (mode == modeListener && conversation.getState() != 0
                            && conversation.getConnectionCount() < conversation.getMaxConnections()
                            && (beaconSender == null || serverSession == null)) {
                        startBeacon();
                    }
                } else {
                    conversation.setMaxConnections(Channel.CANAL_BLUETOOTH.getMaxConnections());
                }
            } else {
                // Limited to one connection; once a listener has a peer, the beacon and server are
                // stopped so no other device finds it.
                conversation.setMaxConnections(1);
                if (mode == modeListener && conversation.getState() != 0 && conversation.getConnectionCount() > 0) {
                    stopClientChannel();
                }
            }
        }
    }

    public final boolean isWifiMode() {
        return wifiMode;
    }

    //(només l'utilitza l'extrem nadó)
    public final void setSpeakerMode(boolean value) {
        applySpeakerMode(value, true);
    }

    /**
     * listening tracks the state on both ends, but only listener mode opens or closes the speaker;
     * messages 44 and 45 tell the other end when sendValues is set.
     */
    void applySpeakerMode(boolean value, boolean sendValues) {
        speakerOn = value;

        if (conversation != null) {
            if (value) {
                listening = true;
                if (mode == modeListener) {
                    conversation.openSpeaker();
                }
                if (sendValues) {
                    sendMessage(44);
                }
            } else {
                listening = false;
                if (mode == modeListener) {
                    conversation.closeSpeaker();
                }
                if (sendValues) {
                    sendMessage(45);
                }
            }
        }
    }

    public final boolean isPlayingAlert() {
        return playingAlert;
    }

    public final void sendMessage(int what) {
        sendMessage(what, 0, "");
    }

    public final void sendMessage(int what, int arg0) {
        sendMessage(what, arg0, "");
    }

    public final void sendMessage(int what, String value) {
        sendMessage(what, 0, value);
    }

    public final void sendMessage(int what, int arg0, String title) {
        // All sendMessage overloads end here and are silently dropped while there is no
        // conversation.
        if (conversation != null) {
            conversation.sendMessage(what, arg0, title);
        }
    }

    void sendTextMessage(int what, String value) {
        if (conversation != null) {
            conversation.sendMessageTo(what, value);
        }
    }

    private void stopPhoneListener() {
        if (telephony != null) {
            // LISTEN_NONE unregisters the listener; telephony itself is kept and replaced by
            // startSession.
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            if (phoneListener != null) phoneListener.release();
            phoneListener = null;
        }
    };

    void startTemperatureSensor() {
        // Creates and starts the sensor once; later calls do nothing until stopTemperatureSensor.
        if (temperatureSensor == null) {
            temperatureSensor = new local.mgarcia.apps.sensors.TemperatureSensor(this, new TemperatureListener(this));
            temperatureSensor.startAmbient();
        }
    }

    final void stopTemperatureSensor() {
        if (temperatureSensor != null) {
            temperatureSensor.stop();
            temperatureSensor = null;
        }
    }

    /**
     * Putting null removes the key in org.json, so e.g. (2, true) gives
     * {"CONN_ACTIVES":2,"NOTIFICACIO":true} with no name entry.
     */
    static String buildConnectionStatus(int activeConnections, boolean notify) {
        JSONObject object = new JSONObject();
        try {
            object.put("CONN_ACTIVES", activeConnections);
            object.put("NOM_DARRERA_CONNEXIO", null);
            object.put("NOTIFICACIO", notify);
        } catch (Exception e) {
        }
        return object.toString();
    }

    /**
     * Reuses the foreground notification object and id, so the status bar entry is updated, not
     * duplicated.
     */
    final void updateNotification(String text, boolean alert, boolean sound, int icon) {
        buildNotification(notification, text, alert, sound, true, icon);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * The text is the tag, so alerts with different texts stay side by side and a repeated text
     * replaces the earlier one.
     */
    void showAlertNotification(String text, Intent intent) {
        Notification alertNotification = new Notification();
        buildNotification(alertNotification, text, true, false, false,
                local.mgarcia.apps.babymonitor.demo.R.drawable.ic_stat_notify_msg_alerta, intent);
        notificationManager.notify(text, notificationId, alertNotification);
    }

    private void buildNotification(Notification notification, String text, boolean alert, boolean sound, boolean ongoing, int icon) {
        Intent intent = new Intent();
        // Tapping opens the video activity only while video is accepted, otherwise the audio one,
        // passing the current mode.
        if (serviceState == 2) {
            intent.setClass(this, BMVideoWalkieTalkie.class);
        } else {
            intent.setClass(this, BMWalkieTalkie.class);
        }
        intent.putExtra("MODE", mode);
        buildNotification(notification, text, alert, sound, ongoing, icon, intent);
    }

    final void buildNotification(Notification notification, String text, boolean alert, boolean sound, boolean ongoing, int icon, Intent intent) {
        if (notification != null && intent != null) {
            // No ticker when notifications are enabled and this is not an alert; otherwise it is
            // the app name, a colon and the text.
            String ticker = notifyEnabled && !alert ? null
                    : getText(local.mgarcia.apps.babymonitor.demo.R.string.stat_notify_app_name) + ": " + text;
            notification.flags = 0;
            PendingIntent activity;
            // Ongoing notifications can't be swiped away and replace their intent; others close on
            // tap and update theirs; mode is the request code.
            if (ongoing) {
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                activity = PendingIntent.getActivity(this, mode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                activity = PendingIntent.getActivity(this, mode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            // Ringtone and vibration only for alerts on the sender end with the alarm helper
            // created.
            if (alert && vibrationHelper != null && mode == modeSender) {
                vibrationHelper.playRingtone(sound);
                vibrationHelper.vibratePattern(new long[] { 0, 300, 50 }, sound);
            }
            notification.when = System.currentTimeMillis();
            notification.icon = icon;
            notification.tickerText = ticker;
            notification.setLatestEventInfo(this,
                    getText(local.mgarcia.apps.babymonitor.demo.R.string.stat_notify_app_name), text, activity);
        }
    }

    final void showConnected() {
        updateNotification((String) getText(local.mgarcia.apps.babymonitor.demo.R.string.stat_notify_connectat), false, false,
                local.mgarcia.apps.babymonitor.demo.R.drawable.ic_stat_notify_msg_amb_connexio);
    }

    /**
     * Encén o apaga el flaix; si no n'hi ha, obre o tanca la pantalla blanca
     */
    final void applyScreenBlank(boolean value) {
        // A device with a flash uses the LED; otherwise the white screen activity is opened or
        // closed by broadcast and the other end is told with message 6 or 7.
        screenBlank = value;
        if (flashlight != null) {
            if (flashlight.hasFlash()) {
                if (value) {
                    flashlight.turnOn();
                    flashlight.setEnabled(true);
                } else {
                    flashlight.turnOff();
                }
            } else if (value) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(this, PantallaBlanca.class);
                startActivity(intent);
                sendMessage(6, 0, "");
            } else {
                sendBroadcast(new Intent("local.example.app.flash.tancarPantallaBlanca"));
                sendMessage(7, 0, "");
            }
        }
    }

    private void setSystemVolume(int percent) {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Converts a percentage to the stream's scale with integer math, e.g. max 15 at 50 gives
        // 7.
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent / 100, 0);
    }

    final void closeVideoActivity(boolean fromRemote) {
        Intent intent = new Intent();
        intent.setAction("local.mgarcia.apps.babymonitor.tancarBMVideoWalkieTalkie");
        // The extra tells the receiver whether the close came from the other end.
        intent.putExtra("desactivatDesDAltreExtrem", fromRemote);
        sendBroadcast(intent);
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (powerManager != null) {
            powerManager = null;
        }
        // Also removes the foreground state and its notification, so Android may stop the service
        // after this.
        stopForeground(true);
    }

    /**
     * Expects player to have been created and reset. On any error, including a null player, no
     * volume is applied; playback is stopped as by stopPlayer, which tells the remote end and the
     * UI, and the song name is cleared.
     */
    void playFile(String path) {
        // Volume is applied only after start succeeds.
        try {
            player.setDataSource(path);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(completionListener);
            player.prepare();
            player.start();
            setSystemVolume(volumeLevel);
        } catch (Exception e) {
            stopPlayer();
            statusText = "";
        }
    }

    final void stopPlayer() {
        // The other end (message 18) and the UI are told before stopping; errors from the player,
        // including a null one, are ignored.
        hasStatus = false;
        sendMessage(18);
        if (uiHandler != null) {
            uiHandler.obtainMessage(4, 18, 0, "").sendToTarget();
        }
        try {
            player.stop();
            player.reset();
        } catch (Exception e) {
        }
    }

    public final void requestVideo() {
        // Marks the request as pending and asks the other end with message 37.
        pendingSwitch = true;
        serviceState = 1;
        sendMessage(37);
    }

    public final void answerVideo(boolean accept) {
        // When checkConnection is set the request is not answered: video is closed locally and the
        // activity told the close came from the other end.
        if (!checkConnection) {
            if (accept) {
                serviceState = 2;
                showConnected();
                sendMessage(38);
            } else {
                serviceState = 0;
                showConnected();
                sendMessage(39);
            }
        } else {
            serviceState = 0;
            showConnected();
            closeVideoActivity(true);
        }
    }

    public final void stopVideo(boolean notifyRemote) {
        serviceState = 0;
        if (notifyRemote) {
            sendMessage(40);
        }
    }

    void startStreamer() {
        // Creates a streamer only when none is running, bound to the current channel's monitor; if
        // it fails to start, message 34 goes to eventHandler.
        if (getStreamerState() == 0) {
            if (channelType == canalBluetooth) {
                streamer = new MonitorController(getApplicationContext(), mode, eventHandler, bluetoothHelper);
            } else {
                streamer = new MonitorController(getApplicationContext(), mode, eventHandler, wifiHelper);
            }
            if (!streamer.start() && eventHandler != null) {
                eventHandler.obtainMessage(34).sendToTarget();
            }
        }
    }

    void stopStreamer() {
        if (streamer != null) {
            streamer.resume();
        }
    }

    public final void releaseAll() {
        // Only sender mode stops the channel monitor, and for WiFi only when the device is not
        // tethering.
        if (mode == modeSender) {
            if (channelType == canalWifi && wifiHelper != null) {
                if (!wifiHelper.isTethering()) {
                    wifiHelper.stop();
                }
            } else if (channelType == canalBluetooth && bluetoothHelper != null) {
                bluetoothHelper.stop();
            }
        }
        if (channelType == canalWifi) {
            stopClientChannel();
        }
        if (streamer != null) {
            streamer.release();
            streamer = null;
        }
    }

}
