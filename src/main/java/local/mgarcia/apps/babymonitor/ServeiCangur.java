/*
 * Foreground service that watches a sound meter, plays a random track from a playlist and can
 * phone a configured number. applySettings must run before monitoring starts: it fills the
 * thresholds and, through setUseDetector, builds the recorder and integrity thread that setManual
 * and callParents use. setManual(true) puts the service in state 2 and starts the meter through
 * scheduleNext, which posts checkRunnable on uiHandler. stopPlayback and hangUp both return to
 * state 2 and check again after 2 s. State 0 means stopped and state 1 is set by startRecording;
 * every call to updateNotification redraws the notification for the current state. A bound
 * client's handler receives message 0 with a noise flag, 1 with the song name, 2 when a check
 * cannot be scheduled, and 3 with the battery level.
 */
package local.mgarcia.apps.babymonitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import local.marc.flash.FlashController;
import local.marc.flash.PantallaBlanca;
import local.mgarcia.apps.babymonitor.demo.BabyMonitorApp;
import local.mgarcia.apps.b.AmplitudeMeter;
import local.mgarcia.apps.battery.BatteryMonitor;
import local.mgarcia.apps.sensors.TemperatureSensor;
import local.mgarcia.apps.storage.FileUtils;
import local.mgarcia.apps.storage.StringListStore;
import local.mgarcia.apps.telephony.CallStateMonitor;
import local.mgarcia.apps.timer.CountdownTimer;
import local.mgarcia.apps.util.RandomUtils;

public class ServeiCangur extends Service 
{
	private static final String TAG = ServeiCangur.class.getSimpleName();

	/**
	 * Set in onCreate to the most recently created service instance.
	 */
	static ServeiCangur instance;
	
	private static int appNameResId = local.mgarcia.apps.babymonitor.demo.R.string.stat_notify_app_name;

	private NotificationManager notificationManager;
	
	private Notification notification;

	/**
	 * Default 50, replaced by applySettings from sensibilitatMicrofonCangur.
	 */
	int soundThreshold = 50;
	
	AmplitudeMeter meter = new AmplitudeMeter();
	Handler uiHandler = new Handler();
	
	Handler clientHandler;
	
	/**
	 * soundCount and soundMaxCount are zeroed by resetCounters. delayMs defaults to 10000 until
	 * applySettings reads tempsSorollAlarma.
	 */
	int soundCount, soundMaxCount, delayMs = 10000;
	
	/**
	 * Zeroed on a manual start and by hangUp.
	 */
	int episodeCount = 0;
	int callEpisode = 1;
	/**
	 * Kept within 0..100 by setMaxVolume.
	 */
	int maxVolume = 50;
	
	boolean silenceRinger = true;
	
	                    
	/**
	 * null means no number. setPhoneNumber turns an empty string into null, so callParents treats
	 * a blank setting as no number.
	 */
	String phoneNumber = null;
	
	boolean speakerOnCall = true;
	
	int state = 0;
	
	/**
	 * Count of filled playlist slots, which can be less than playlist.length.
	 */
	int trackCount = 0;
	
	private String currentSong;
	
	private MediaPlayer player = new MediaPlayer();
	
	private String[] playlist;
	
	private FlashController flash = null;
	
	boolean flashEnabled = false;
	
	private int flashTimeout = 30*1000;
	
	/**
	 * Cleared by startPlayback and set by stopPlayback, so the stop cleanup runs once per playback
	 * even if stopPlayback is called again.
	 */
	boolean stopped; 
	
	TelephonyManager telephony = null; 
	
	private PowerManager.WakeLock wakeLock = null;
	private PowerManager powerManager = null;
	
	private final IBinder binder = new ServiceBinder(this);
	
	boolean manual = false;
	
	CountdownThread recordThread;

	private boolean useDetector = true;
	
	/**
	 * Exists only while the detector is in use; see setUseDetector.
	 */
	private CountdownTimer recorder = null;

	BatteryMonitor batteryMonitor = null;
	
	
	boolean charging = false;
	
	CallStateMonitor callMonitor;
	
	/**
	 * Listens to call state after an outgoing call. It is replaced on each call and released by
	 * stopListening.
	 */
	CallStateMonitor secondCallMonitor;
	
	/**
	 * Rebuilt as a new, unstarted thread on every setUseDetector call.
	 */
	IntegrityCheckThread monitorThread;
	
	/**
	 * Large sentinels until the battery monitor reports a real level.
	 */
	int batteryLevel = 9999999;
	int previousBatteryLevel = 9999999;

	private TemperatureSensor temperatureSensor = null; 
	
	
	private int temperatureUnit = 0;
	
	int recordMode;
	
	
	
	
	/**
	 * Sentinel value until the temperature sensor reports.
	 */
	float temperature = -999999;
	
	boolean recordStopped = false;

	Runnable checkRunnable = new MonitorTickRunnable(this);

	private MediaPlayer.OnCompletionListener completionListener = new AlarmPlaybackCompletionListener(this);
	
	private Runnable resumeRunnable = new DelayedMessageRunnable(this);
	
	/**
	 * Carries resumeRunnable, posted after each track starts.
	 */
	final Handler handler = new MonitorServiceHandler(
			ServeiCangur.this);

	
	@Override
	public void onCreate() 
	{
		// The playlist is loaded once here and again on every manual start.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    
    	telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    	callMonitor = new CallStateMonitor(this.getApplicationContext(), telephony);

    	flash = new FlashController(getApplicationContext());
    	flash.setTimeout(flashTimeout);
    	
    	loadPlaylist(); 
    	
    	
    	ServeiCangur.instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Releasing first keeps repeated start commands from stacking wake locks. Because
		// releaseWakeLock also calls stopForeground, startForeground below must post the
		// notification again.
		releaseWakeLock();
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				getText(local.mgarcia.apps.babymonitor.demo.R.string.app_name_curt).toString());

		wakeLock.acquire();
		
		// The manager is needed only to create the lock.
		powerManager = null;
		
		notification = new Notification();
		buildNotification(state);
		
		startForeground(appNameResId, notification);
		
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// stopAll runs first so recording, playback, the meter and the call listener stop before
		// their objects are released.
		stopAll();

		if (recorder != null) {
			recorder.stop();
			recorder = null;
		}

		if (player != null) {
			try {
				player.release();
				
				player = null;
			} catch (Exception e) {
				;
			}

		}

		state = 0;

		if (flash != null) {
			// Called before flash is nulled; toggleScreen does nothing once flash is null.
			toggleScreen(false);

			flash = null;
		}

		if (batteryMonitor != null) {
			batteryMonitor.stopMonitoring();

			batteryMonitor = null;
		}

		if (temperatureSensor != null) {
			temperatureSensor.stop();
			temperatureSensor = null;
		}

		if (monitorThread != null) {
			monitorThread.interrupt();
			monitorThread = null;
		}

		releaseWakeLock();

		if (callMonitor != null) {
			callMonitor.release();
			callMonitor = null;
		}

		telephony = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Attaching a non-null client handler lazily creates the battery monitor and the temperature
	 * sensor, then pushes the battery level to the client (message 3). A null handler only detaches.
	 */
	public final void attachHandler(Handler client) {
		clientHandler = client;

		if (client != null) {
			if (batteryMonitor == null)
				batteryMonitor = new BatteryMonitor(this, new BatteryLevelListener(this));

			if (batteryMonitor != null) {
				try {
					// The level is read right after the request and sent as message 3. An
					// exception skips startMonitoring but keeps the handler attached.
					batteryMonitor.requestLevel();

					batteryLevel = batteryMonitor.getLevel();
					charging = batteryMonitor.isCharging();
					if (clientHandler != null) {
						clientHandler.obtainMessage(
								3, batteryLevel, 0).sendToTarget();
					}

					batteryMonitor.startMonitoring();
				} catch (Exception e) {
					;
				}

			}

			// Created only once and kept for the rest of the service's life.
			if (temperatureSensor == null) {
				temperatureSensor = new TemperatureSensor(this,
						new SensorLevelListener(this));
				temperatureSensor.startAmbient();
				temperatureSensor.enable();
			}
		}
	}

	void resetCounters() {
		soundCount = 0;
		soundMaxCount = 0;
	}


	/**
	 * Message 0 with the flag under the key "detectatSoroll"; nothing is sent when no client is
	 * attached.
	 */
	void notifyNoise(boolean noisy) {

		if (clientHandler != null) {

			Message msg = clientHandler.obtainMessage(0);
			Bundle b = new Bundle();
			b.putBoolean("detectatSoroll", noisy);
			msg.setData(b);

			clientHandler.sendMessage(msg);
		}
		

	}

	/**
	 * The playlist holds the files of the audio directory first, then stored paths that still
	 * exist. The array is sized for all stored entries, so missing files leave null slots at the
	 * end, past trackCount.
	 */
	private void loadPlaylist() {
		int total = 0;
		
    	File audioDirectory = new File(AppConstants.audioDir);

		StringListStore reproduccio = new StringListStore(
				this.getApplicationContext(), "llista_musiques");
		
		reproduccio.load();
		
		List fitxers = reproduccio.getItems();

		trackCount=0;
		
		File[] auxFiles = audioDirectory.listFiles();
		
		// listFiles returns null when the directory is missing. For example, 3 directory files and
		// 2 stored paths of which one exists give an array of length 5 and a trackCount of 4, with
		// slot 4 left null.
		if (auxFiles == null)
		{
			trackCount = fitxers.size();
			playlist = new String[trackCount];
		}
		else
		{
			trackCount = auxFiles.length + fitxers.size();
			playlist = new String[trackCount];
			
			for(int i=0; i<auxFiles.length;i++)
			{
				playlist[i] = auxFiles[i].getAbsolutePath();
				
				total++;
			}
		}
		
		Iterator it = fitxers.iterator();
		String filename;
		
		while(it.hasNext())
		{
			filename = (String) it.next();
			
			if(new File(filename).exists())
			{
				playlist[total] = filename;
				
				total++;
			}
		}

		trackCount = total;
	}
	
	/**
	 * Returns false, after showing a toast, when there are no tracks or any step throws. When
	 * silenceRinger is set, it first restores the ringer that stopPlayback and hangUp silenced.
	 */
	final boolean startPlayback() {
		boolean provat = true;
		FileUtils utility = new FileUtils();
		String song;
		
		stopped = false;
		
		try {
			if (silenceRinger)
			{
				callMonitor.restoreRingerMode();
			}
			
			if (trackCount > 0) 
			{
				try {
					player.reset();
				} catch (Exception e) {
					;
				}

				// Only the first trackCount slots hold paths, so the index bound is trackCount-1.
				song = playlist[RandomUtils.randomUpTo(trackCount-1)];

				this.currentSong = FileUtils.removeExtension(FileUtils.getFileName(song));

				if (clientHandler != null) 
				{
					clientHandler.obtainMessage(1,this.currentSong).sendToTarget();
				}
				
				player.setDataSource(song);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnCompletionListener(completionListener);
				player.prepare();

				player.start();

				if (handler != null) {
					// Posted 500 ms after the track's duration. stopPlayback removes it, so it
					// fires only if playback was not stopped before then.
					handler.postDelayed(resumeRunnable, player.getDuration() + 500);
				}
				
			} 
			else {
				Toast.makeText(this, local.mgarcia.apps.babymonitor.demo.R.string.err_0gravacions,
						Toast.LENGTH_SHORT).show();
				
				provat = false;
			}
		} catch (Exception e) {
			Toast.makeText(this, local.mgarcia.apps.babymonitor.demo.R.string.errReproduccio,
					Toast.LENGTH_SHORT).show();

			provat = false;
		}
		
		return provat;
	}

	/**
	 * Synchronized on the service. The pending resume callback is always removed; the rest runs
	 * only once per playback. It returns to state 2, tells the client there is no noise, silences
	 * the ringer if configured, and checks again after 2000 ms.
	 */
	final void stopPlayback() {
		synchronized (this) {
			if (handler != null) {
				handler.removeCallbacks(resumeRunnable);
			}

			if (!stopped) {
				stopped = true;
				currentSong = null;
				
				try {
					player.reset();
				} catch (Exception e) {
					;
				}
				
				toggleScreen(false);

				state = 2;
				updateNotification(state);

				notifyNoise(false);
				
				if (silenceRinger)
				{
					callMonitor.silenceRinger();
				}

				resetCounters();

				int delay = 2000;

				scheduleNext(delay);
			}
		}
	}

	/**
	 * With a camera flash, the flash itself is switched. Without one, a white-screen activity is
	 * opened, or a broadcast with the given action string is sent to close it.
	 */
	void toggleScreen(boolean enable) {
		
		if (flash != null)
		{
			if (flash != null ? flash.hasFlash() : false) 
			{
				if (enable) 
				{
					flash.turnOn();
					
					flash.setActive(true);
				} 
				else 
				{
					flash.turnOff();
				}
			} 
			else 
			{
				if (enable) 
				{
					Intent intent = new Intent();
					
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(this, PantallaBlanca.class);
	
					startActivity(intent);
				} 
				else 
				{
					sendBroadcast(new Intent("local.example.app.flash.tancarPantallaBlanca"));
				}
			}
		}
	}

	final public int getState() {
		return this.state;
	}

	final public int getSoundCount() {
		return soundCount;
	}

	final public int getEpisodeCount() {
		return episodeCount;
	}

	final public int getCallEpisode() {
		return callEpisode;
	}

	final public int getMaxVolume() {
		return maxVolume;
	}


	final public int getDelayMs() {
		return delayMs;
	}

	public final int getBatteryLevel() {
		return batteryLevel;
	}
	
	public final boolean isCharging() {
		return charging;
	}

	/**
	 * Returns 0 when the directory is missing.
	 */
	public static int countFiles() {
		int total;
		
		File dir =  new File(AppConstants.audioDir);
		File[] files = dir.listFiles();
		
		total = files == null? 0 : files.length;
		
		return total;
	}
	
	/**
	 * Counts every stored entry, including paths that no longer exist, unlike trackCount.
	 */
	public final int countSongs() {
		int total = 0;

		StringListStore fitxers = new StringListStore(this.getApplicationContext(),
				"llista_musiques");
		
		fitxers.load();
		
		total = fitxers.getItems().size();

		return total;
	}

	final public void setCallEpisode(int callEpisode) {

		this.callEpisode = callEpisode;
	}

	/**
	 * For example, 150 is stored as 100 and -5 is stored as 0.
	 */
	final public void setMaxVolume(int maxVolume) {

		if (maxVolume < 0)
			this.maxVolume = 0;
		else if (maxVolume > 100)
			this.maxVolume = 100;
		else
			this.maxVolume = maxVolume;
	}


	final public void setDelayMs(int delayMs) {

		this.delayMs = delayMs;
	}

	final public void setSilenceRinger(boolean silenceRinger) {

		this.silenceRinger = silenceRinger;
	}

	final public void setFlashEnabled(boolean enabled) {

		this.flashEnabled = enabled;
	}

	final public void setFlashTimeout(int timeout) {

		this.flashTimeout = timeout;
		if (flash != null) flash.setTimeout(flashTimeout);
	}

	final public String getPhoneNumber() {

		return phoneNumber;
	}
	
	final public void setPhoneNumber(String num) {

		this.phoneNumber = num != null && num.length() == 0 ? null : num; 
	}

	final public void setSpeakerOnCall(boolean speakerOnCall) 
	{
		this.speakerOnCall = speakerOnCall;
	}

	final public void setSoundThreshold(int soundThreshold) 
	{
		this.soundThreshold = soundThreshold;
	}

	/**
	 * false once the call monitor has been released.
	 */
	final public boolean hasService() 
	{
		return callMonitor != null ? callMonitor.isInService() : false;
	}

	public final void setTemperatureUnit(int temperatureUnit) {
		this.temperatureUnit = temperatureUnit;
	}

	public final int getTemperatureUnit() {
		return this.temperatureUnit;
	}

	public final float getTemperature() {
		return temperature;
	}

	final public String getCurrentSong() {
		return currentSong;
	}

	/**
	 * A new CountdownThread is started on each call. stopRecording does not touch the thread; it
	 * only sets recordStopped.
	 */
	public final void startRecording(int mode) {

		state = 1;
		recordMode = mode;
		recordStopped = false;
		currentSong = null;

		recordThread = new CountdownThread(this, (byte) 0);
		recordThread.start();
	}

	public final int getRecordMode() {

		return recordMode;

	}

	public final void stopRecording() {
		state = 0;
		recordMode = 0;
		recordStopped = true;

	}

	/**
	 * Playback is always stopped first. true starts watching, but only from state 0: recording
	 * stops, the playlist reloads so new tracks count, the recorder starts, the state becomes 2
	 * and a check runs at once. false sets state 0 and starts the integrity thread unless its
	 * mismatch flag is set.
	 */
	final public void setManual(boolean manual) {

		this.manual = manual;

		stopPlaybackIfRunning();

		if (manual) {

			if (state == 1)
				stopRecording();

			loadPlaylist();

			if (state == 0) {
				
				if (useDetector) {
					// recorder is made by setUseDetector(true), which applySettings runs before
					// any start.
					recorder.start();
				}

				state = 2;

				episodeCount = 0;

				resetCounters();
				scheduleNext(0);

				if (silenceRinger && callMonitor != null)
					callMonitor.silenceRinger();

				updateNotification(state);
			}
		} else {
			state = 0;

			if (monitorThread != null && !monitorThread.mismatch)
				monitorThread.start();

			updateNotification(state);

			scheduleNext(0);
		}
	}

	final void stopMeter() {
		if (meter != null) {
			meter.stop();

		}

	}

	/**
	 * Leaves state 0 with counters zeroed. When silenceRinger is set, the ringer is restored.
	 */
	final public void stopAll() {
		if (state == 1)
			stopRecording();

		stopPlaybackIfRunning();
		
		stopMeter();

		stopListening();

		state = 0;
		
		resetCounters();

		if (silenceRinger && callMonitor != null)
			callMonitor.restoreRingerMode();
		
	}

	public final void checkNoiseNow() {
		int delay = 0;

		scheduleNext(delay);
	}

	/**
	 * Runs the check 100 ms later only if the meter accepts the start. Otherwise the client gets
	 * message 2.
	 */
	private void scheduleNext(int delayMs) {
		if (meter != null && meter.start(delayMs) && uiHandler != null)
			uiHandler.postDelayed(checkRunnable, 100L);
		else if (clientHandler != null)
			clientHandler.obtainMessage(2).sendToTarget();
	}

	/**
	 * Removes any pending check. When a track is playing, stopPlayback schedules a new check 2 s
	 * later, so a check is still queued after this method returns.
	 */
	public final void stopPlaybackIfRunning() {
		if (uiHandler != null) 
		{
			uiHandler.removeCallbacks(checkRunnable);
		}

		if ((player != null) && player.isPlaying() ) 
		{
			stopPlayback();
		}
	}

	// Calls the configured phone number while the phone has service; otherwise goes back to listening
	final void callParents() {
		if (phoneNumber != null) {
			try {
				// The meter stops before dialing. A fresh call-state listener replaces the earlier
				// one, which is unregistered first.
				if (callMonitor != null && callMonitor.isInService()) {
					stopMeter();

					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse("tel:" + phoneNumber));
					startActivity(intent);

					if (secondCallMonitor != null)
						stopListening();

					secondCallMonitor = new CallStateMonitor(getApplicationContext(), telephony,
							new MonitorStateCallbackListener(this));
					telephony.listen(secondCallMonitor, PhoneStateListener.LISTEN_CALL_STATE);
				} else {
					// With no service, hangUp puts the service back into watching after 2 s.
					hangUp();
				}
			} catch (ActivityNotFoundException e) {
				hangUp();
			}
		} else {
			hangUp();
		}

		if (monitorThread != null && !monitorThread.mismatch)
			monitorThread.start();
	}

	/**
	 * Turns the speakerphone off, silences the ringer if configured, closes the flash or white
	 * screen, drops the call listener, zeroes the episode and counters, and watches again after
	 * 2000 ms in state 2.
	 */
	final public void hangUp() {

		if (callMonitor != null) {
			callMonitor.setSpeakerphone(false);

			if (silenceRinger)
				callMonitor.silenceRinger();
		}

		toggleScreen(false);

		stopListening();
		episodeCount = 0;
		resetCounters();

		final int delay = 2000;

		scheduleNext(delay);

		state = 2;
		updateNotification(state);
	}

	/**
	 * false stops and drops the recorder; true builds one if there is none. The integrity thread
	 * is replaced on each call.
	 */
	public final void setUseDetector(boolean useDetector) {

		if (!useDetector && recorder != null) {
			recorder.stop();
			recorder = null;
		}

		this.useDetector = useDetector;

		monitorThread = new IntegrityCheckThread(this,this);

		if (this.useDetector && recorder == null) {
			recorder = new CountdownTimer(900317,
						new ServiceAlarmCallbackListener(ServeiCangur.this));
		}
	}


	/**
	 * Takes the babysitter settings. The demo time limit and the integrity check are armed when
	 * the app runs as a demo.
	 */
	public final void applySettings(SharedPreferences settings) {
		BabyMonitorApp app = (BabyMonitorApp) getApplicationContext();

		setPhoneNumber(settings.getString("numTelefonAvis", null));
		// These preferences are stored as strings. Integer.valueOf throws NumberFormatException on
		// non-numeric text, which reaches the caller before the later settings are applied.
		setDelayMs(Integer.valueOf(settings.getString("tempsSorollAlarma", "10000")));
		setCallEpisode(Integer.valueOf(settings.getString("episodiTrucadaAvis", "1")));
		setSoundThreshold(Integer.valueOf(settings.getString("sensibilitatMicrofonCangur", "50")));
		setMaxVolume(Integer.valueOf(settings.getString("amplificacioMicrofonCangur", "50")));
		setSilenceRinger(settings.getBoolean("silenciarTelefonCangur", true));
		setSpeakerOnCall(settings.getBoolean("altaveuTrucadaAvis", true));
		setFlashEnabled(settings.getBoolean("flashAlarmaCangur", false));
		setFlashTimeout(Integer.valueOf(settings.getString("tempsMaximFlashActivat", "30000")));
		setTemperatureUnit(Integer.valueOf(settings.getString("unitatsTemperatura", "0")));
		setUseDetector((! app.isTrialActive()) || app.isPromoActive());
	}

	/**
	 * 0 when no recorder exists.
	 */
	public final int getRecorderLevel() {
		return recorder == null ? 0 : recorder.getRemaining();
	}

	
	/**
	 * Reposts under the same id used by startForeground, replacing the foreground notification.
	 */
	final private void updateNotification(int estado) 
	{
		buildNotification(estado);
		
		notificationManager.notify(appNameResId, notification);
	}

	/**
	 * Does nothing until onStartCommand has created the notification. States 0 and 1 share the
	 * same text and icon, state 2 shows the watching text, and any other state gets empty text and
	 * icon 0. The flags are reset on each build, and tapping the notification opens BMCangur.
	 */
	private void buildNotification(int estado) 
	{
		int icon = 0;
		CharSequence tickerText = null;
		String contentText = null;
		PendingIntent launchIntentPending;
		
		if (notification != null) 
		{
			switch (estado) {
			case 1:
				contentText = getString(local.mgarcia.apps.babymonitor.demo.R.string.stat_notify_parat);

				icon = local.mgarcia.apps.babymonitor.demo.R.drawable.ic_stat_notify_msg_sense_connexio;
				break;

			case 0:
				contentText = getString(local.mgarcia.apps.babymonitor.demo.R.string.stat_notify_parat);

				icon = local.mgarcia.apps.babymonitor.demo.R.drawable.ic_stat_notify_msg_sense_connexio;
				break;

			case 2:
				contentText = getString(local.mgarcia.apps.babymonitor.demo.R.string.stat_notify_vigilant);
				icon = local.mgarcia.apps.babymonitor.demo.R.drawable.ic_stat_notify_msg_amb_connexio;
				break;

			default:
				tickerText = "";
				contentText = "";
			}
			
			launchIntentPending = PendingIntent.getActivity(
					this,
					0,
					new Intent(this, BMCangur.class),
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	
			notification.flags = 0;
				
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			
	
			notification.when = System.currentTimeMillis();
	
			notification.icon = icon;
			notification.tickerText = tickerText;
	
			notification.setLatestEventInfo(
					ServeiCangur.this, 
					getText(local.mgarcia.apps.babymonitor.demo.R.string.stat_notify_app_name), 
					contentText,
					launchIntentPending);
		}
	}


	/**
	 * Also removes the foreground notification, so onStartCommand must promote the service again
	 * after calling it.
	 */
	private void releaseWakeLock() {

		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		if (powerManager != null)
			powerManager = null;

		this.stopForeground(true);
	}

	/**
	 * Only the call listener created by callParents is affected; callMonitor stays registered.
	 */
	final void stopListening() 
	{
		if (telephony != null && secondCallMonitor != null) 
		{
			telephony.listen(secondCallMonitor, PhoneStateListener.LISTEN_NONE);
			secondCallMonitor.release();
			secondCallMonitor = null;
		}
	}
}
