package local.mgarcia.apps.babymonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import local.mgarcia.apps.b.AudioRecorder;
import local.mgarcia.apps.b.RecorderListener;
import local.mgarcia.apps.babymonitor.demo.BabyMonitorApp;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.storage.FileUtils;
import local.mgarcia.apps.util.ScreenHelper;

/**
 * Gestiona el comportament principal de l'activitat 'gravador_audio'
 */
public class GravadorVeu extends ActionBarActivity {
	
	TextView titleView;
	TextView nameLabel;
	EditText nameInput;
	TextView statusView;
	ProgressBar progressBar;
	RelativeLayout statusLayout;
	TextView elapsedView;
	TextView maxTimeView;

	Button primaryButton;
	Button secondaryButton;
	Button tertiaryButton;

	Dialog errorDialog = null;	

	// estat: 0 = demanant nom, 1 = gravant, 2 = reproduint, 3 = gravació acabada, 4 = error
	int state;
	String recordingName;
	String outputPath;

	AudioRecorder recorder = new AudioRecorder();
	MediaPlayer player = new MediaPlayer();
	FileUtils storage = new FileUtils();
	Handler handler = new Handler();
	
	
	// Respon quan un usuari fa click sobre el botó 'Reintentar'
	private View.OnClickListener retryListener = new RestartRecordingClickListener(this);

	// Respon quan un usuari fa click sobre el botó 'Inici'
	private View.OnClickListener startListener = new SaveNameClickListener(this);
	
	// Respon quan un usuari fa click sobre el botó 'Finalitzar' (per grabacio)
	private View.OnClickListener stopListener = new ToggleRecordClickListener(this);
	      
	// Respon quan un usuari fa click sobre el botó 'Finalitzar' (per reproducció)
	private View.OnClickListener playbackStopListener = new StopClickListener(this);

	// Respon quan un usuari fa click sobre el botó 'Cancelar'
	private View.OnClickListener cancelListener = new ExitRecorderClickListener(this);

	// Respon quan un usuari fa click sobre el botó 'Reproduir'
	private View.OnClickListener playListener = new PlayClickListener(this);

	// Respon quan un usuari fa click sobre el botó 'Ok'
	private View.OnClickListener keepListener = new CloseRecorderClickListener(this);
	
	// donem 'tick' a la barra de progrés passa un segon
	Runnable timerRunnable = new ProgressTicker(this);
	
	// respon als events de la gravadora d'audio
	RecorderListener recorderListener = new RecordChoiceListener(this);
	
	// respon als events del reproductor d'audio
	MediaPlayer.OnCompletionListener completionListener = new PlaybackCompletionListener(this);


	/**
	 * Recollim la configuració facilitada per l'entorn d'execució (aparell Android) i 
	 * construim l'estat necessari per representar l'activitat.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gravador_audio);
		ActionBar abar = getSupportActionBar();    
	    	BabyMonitorApp app = (BabyMonitorApp) getApplicationContext();
	    	// Full subtitle only while a trial is active and no promo is active.
	    	if ( app.isTrialActive() && !app.isPromoActive()) {
	    			abar.setSubtitle(R.string.app_name_subtitolFull);
	    	} else {
	    			abar.setSubtitle(R.string.app_name_subtitolDemo);
	    	}
		abar.setDisplayHomeAsUpEnabled(true);

		// Starts in state 0, asking for a name, before the views are first laid out.
		state = 0;
		// carreguem els 'views' de la interfície gràfica amb la que pot interaccionar l'usuari
		titleView = (TextView) findViewById(R.id.etqTitolGravadorAudio);
		nameLabel = (TextView) findViewById(R.id.etqNomGravacioAudio);
		nameInput = (EditText) findViewById(R.id.nomGravacioAudio);

		statusView = (TextView) findViewById(R.id.etqEstatGravacioAudio);
		progressBar = (ProgressBar) findViewById(R.id.progressGravadorAudio);
		statusLayout = (RelativeLayout) findViewById(R.id.layout_EstatGravadorAudio);

		elapsedView = (TextView) findViewById(R.id.tempsActualGravacioAudio);
		maxTimeView = (TextView) findViewById(R.id.tempsMaximGravacioAudio);

		primaryButton = (Button) findViewById(R.id.btnGravadorAudio1);
		secondaryButton = (Button) findViewById(R.id.btnGravadorAudio2);
		tertiaryButton = (Button) findViewById(R.id.btnGravadorAudio3);

		// seleccionem quins 'views' es visualitzen i actualitzem la 
		// seva presentació.
		updateUi();
		
		Typeface tfl = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-LightItalic.ttf");

		titleView.setTypeface(tfl);
		
		// configurem l'orientació de l'activitat segons la mida de pantalla:
		// en pantalles petites forcem orientació portrait; en la resta seguim
		// el sensor si l'autorotació està activada
		//
		// agafem el 'controlador' d'accés al hardware de pantalla
		ScreenHelper screenChecker = new ScreenHelper(getApplicationContext());
		// Layout 1 always forces portrait. Other layouts follow the sensor only when auto-rotate is
		// on, and are portrait otherwise.
		boolean useSensor = true;
		switch (screenChecker.getScreenLayout())
		{
			case 1: useSensor = false; break;
			case 2: useSensor = true; break;
			case 3: useSensor =true; break;
			default: useSensor = true; break;
		}
		if (useSensor && screenChecker.isAutoRotateEnabled())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Volume keys control the media stream used for playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	
	/**
	 * Respons them the activity is shutting down
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// ensure we stop the recorder
		handler.removeCallbacks(timerRunnable);
		if(recorder!=null) {
			// release(), unlike stop(), deletes the file if recording was still in progress.
			recorder.release();
			recorder = null;
		}
		
		// release the player
		try {
            // If the player was already released or nulled, the exception is swallowed.
            player.release();
        	player = null;
        } catch (Exception e) { }
        
		if (errorDialog != null) {
			errorDialog.cancel();
			errorDialog.dismiss();
			errorDialog = null;
		}		
	}
	
	/**
	 * Respons as soons the activity (lifecycle) loses focus
	 */
	@Override
    protected void onPause() {
        super.onPause();

        // if the user leaves the activity while recording, finish the recording 
        if (state == 1) {
	        finishRecording();
        } else {
        	stopRecorder();
        }
   
        // Also moves state 2 (playing) to 3 and refreshes the views.
        stopPlayer();
	}
		
	/**
	 * Actualitzem la presentacio de la gui (aquesta activitat) en funcio de la regla apropiada al estat del sistema i/o comandes
	 * de l'usuari sobre la gui.
	 */
	final void updateUi()
	{
		switch (state)
		{
			case 0:
				nameLabel.setVisibility(View.VISIBLE);
				nameInput.setVisibility(View.VISIBLE);
				statusLayout.setVisibility(View.GONE);
				
				primaryButton.setText(R.string.etq_IniciarGravacioAudio);
				primaryButton.setVisibility(View.VISIBLE);
				primaryButton.setOnClickListener(startListener);
				
				secondaryButton.setText(android.R.string.cancel);
				secondaryButton.setVisibility(View.VISIBLE);
				secondaryButton.setOnClickListener(cancelListener);
				
				tertiaryButton.setVisibility(View.GONE);
				break;
		
			case 1:
				nameLabel.setVisibility(View.GONE);
				nameInput.setVisibility(View.GONE);
				statusLayout.setVisibility(View.VISIBLE);
				
				statusView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				
				elapsedView.setVisibility(View.VISIBLE);
				maxTimeView.setVisibility(View.VISIBLE);
				
				primaryButton.setText(R.string.etq_FinalitzarGravacioAudio);
				primaryButton.setVisibility(View.VISIBLE);
				primaryButton.setOnClickListener(stopListener);
				
				secondaryButton.setVisibility(View.GONE);
				tertiaryButton.setVisibility(View.GONE);
				break;
	
			case 2:
				nameLabel.setVisibility(View.GONE);
				nameInput.setVisibility(View.GONE);
				statusLayout.setVisibility(View.VISIBLE);
				
				statusView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				// display status of the recording 
				statusView.setText(String.format((String)getText(R.string.estatGravadorAudio_reproduint),recordingName));
				
				elapsedView.setVisibility(View.VISIBLE);
				maxTimeView.setVisibility(View.VISIBLE);
				
				// building stop button
				primaryButton.setText(R.string.etq_FinalitzarGravacioAudio);
				primaryButton.setVisibility(View.VISIBLE);
				primaryButton.setOnClickListener(playbackStopListener);

				secondaryButton.setVisibility(View.GONE);
				tertiaryButton.setVisibility(View.GONE);
				break;

			case 3:
				nameLabel.setVisibility(View.GONE);
				nameInput.setVisibility(View.GONE);
				statusLayout.setVisibility(View.VISIBLE);
				
				statusView.setVisibility(View.VISIBLE);
				
				progressBar.setVisibility(View.INVISIBLE);
				
				elapsedView.setVisibility(View.INVISIBLE);
				maxTimeView.setVisibility(View.INVISIBLE);
				// display status of the recording 
				statusView.setText(R.string.estatGravadorAudio_gravacioFinalitzadaOK);
				
				// build play button
				primaryButton.setText(R.string.etq_ReproduirGravacioAudio);
				primaryButton.setVisibility(View.VISIBLE);
				primaryButton.setOnClickListener(playListener);
				
				// build OK button
				secondaryButton.setText(R.string.etq_ConservarGravacioAudio);
				secondaryButton.setVisibility(View.VISIBLE);
				secondaryButton.setOnClickListener(keepListener);
				
				// build Cancel/Discard button
				tertiaryButton.setText(android.R.string.cancel);
				tertiaryButton.setVisibility(View.VISIBLE);
				tertiaryButton.setOnClickListener(cancelListener);
				break;
	
			case 4:
				nameLabel.setVisibility(View.GONE);
				nameInput.setVisibility(View.GONE);
				statusLayout.setVisibility(View.VISIBLE);
				
				statusView.setVisibility(View.VISIBLE);
				
				progressBar.setVisibility(View.INVISIBLE);
				
				elapsedView.setVisibility(View.INVISIBLE);
				maxTimeView.setVisibility(View.INVISIBLE);

				statusView.setText(R.string.estatGravadorAudio_gravacioFinalitzadaERROR);

				// display try again button
				primaryButton.setText(R.string.etq_IniciarGravacioAudio);
				primaryButton.setVisibility(View.VISIBLE);
				primaryButton.setOnClickListener(retryListener);
				
				// let's give the user a way to quit the recorder
				secondaryButton.setText(android.R.string.cancel);
				secondaryButton.setVisibility(View.VISIBLE);
				secondaryButton.setOnClickListener(cancelListener);

				tertiaryButton.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Inicia una gravació nova amb el nom introduït (o la data i hora si és buit)
	 */
	final void startRecording(){
		// An empty name is replaced by a timestamp, for example 20240101_093000 becomes
		// 20240101_093000.3ga.
		recordingName = nameInput.getText().toString().trim();
		String directory = AppConstants.audioDir + FileUtils.separatorChar;
		Calendar now = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		if (recordingName == null || recordingName.equals("")) {
			recordingName = format.format(now.getTime());
		}
		outputPath = directory + recordingName + ".3ga";
		statusView.setText(String.format((String)getText(R.string.estatGravadorAudio_gravant), recordingName));
		progressBar.setProgress(0);
		showElapsed(0);
		// 150 s matches the recorder's 150000 ms maximum duration.
		showMaxTime(150);
		// State, the ticker and the views change only if the recorder really started. On failure
		// the listener receives event 0.
		if (recorder.start(outputPath, recorderListener)) {
			state = 1;
			// The first tick comes after one second, matching one progress step per second.
			handler.postDelayed(timerRunnable, 1000L);
			updateUi();
		}
	}

	/** 
	 * Decanta l'estat del gravador a complet i ho indica a l'usuari 
	 */
	final void finishRecording(){
		// State is set before stopRecorder() so updateUi() shows the finished screen.
		state = 3;
		stopRecorder();
		updateUi();
	}

	/** 
	 * Decanta l'estat del gravador a error i ho indica a l'usuari 
	 */
	final void recordingFailed(){
		// State 4 shows the retry and cancel buttons.
		state = 4;
		stopRecorder();
		updateUi();
	}
   
	/**
	 * Detenim el proces de gravacio al intentar detenir el gravador instal·lat.
	 */
	final void stopRecorder()
	{
		// Removing the ticker stops progress updates before the recorder stops.
		handler.removeCallbacks(timerRunnable);
		// stop the recorder (if it's still running)
		if(recorder != null) { recorder.stop(); }
	}	


	/** 
	 * Detenim el proceso de reproducció d'audio.
	 */
	final void stopPlayer(){
		// Only playback returns to state 3; other states are left as they are.
		if (state == 2) 
			state = 3;
			
		handler.removeCallbacks(timerRunnable);
		try{
 			// reset() returns the player to idle so it can be prepared again. Failures when it is
 			// not playing are ignored.
 			player.stop();
 			player.reset();
 		} catch (Exception e) {}
 		
 		updateUi();
	}

	//======================
	// Dialog handling
	
	// Create dialog boxes for the application
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		try
		{		
			// Every id builds the same name-confirmation dialog. On failure the previous
			// errorDialog is returned.
			errorDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog)
					.setTitle(R.string.etq_TitolGravadorAudio)
					.setMessage(R.string.dlg_Desc_errorNomGravacio)
					.setPositiveButton(android.R.string.yes, new ConfirmSaveListener(this))
					.setNegativeButton(android.R.string.no, new DismissRecorderDialogListener(this))
					.setCancelable(true)
					.create();
		}
		catch (Exception e) {  } // No es possible crear el quadre de diàleg
		return errorDialog;
	}
	
	//=============================
	// formating methods
	// display the elapsed time on the gui starting from zero
	//
	final void showElapsed(int currentPosition){
		// Negative values show as 00:00.
		if (currentPosition < 0)
			currentPosition = 0;
		
		// Example: 125 s gives "02:05". Minutes wrap at 60, and the extra format argument is
		// ignored.
		int minutes = (currentPosition / 60) % 60;
		int seconds = (currentPosition % 60);
		String timeStamp = String.format("%02d:%02d", minutes, seconds, currentPosition);
		elapsedView.setText(timeStamp);
	}
		
	// mostra el temps màxim de gravació, p.ex. '02:30'
	final void showMaxTime(int maxSeconds){
		if (maxSeconds < 0)
			maxSeconds = 0;
		// The progress maximum is in seconds, so each one-second tick advances one step.
		progressBar.setMax(maxSeconds);	
		// Example: 150 gives "02:30".
		int minutes = (maxSeconds / 60 ) % 60;
		int seconds = (maxSeconds % 60);
		String formatedSeconds = String.format("%02d:%02d", minutes, seconds, maxSeconds);
		maxTimeView.setText(formatedSeconds);
	}

}
