package local.mgarcia.apps.babymonitor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;

import local.marc.flash.FlashController;
import local.mgarcia.apps.babymonitor.demo.BabyMonitorApp;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.mjpeg.MJPEGView;
import local.mgarcia.apps.mjpeg.MjpegServer;
import local.mgarcia.apps.mjpeg.Quality;
import local.mgarcia.apps.storage.FileUtils;
import local.mgarcia.apps.util.CameraUtils;
import local.mgarcia.apps.util.ScreenHelper;
import local.mgarcia.apps.views.Preview;
import local.mgarcia.apps.views.StateListener;
import local.mgarcia.apps.views.ToggleSeekBar;

public class BMVideoWalkieTalkie extends ActionBarActivity{

	private static final String TAG = BMVideoWalkieTalkie.class.getSimpleName();

	/*****************
	 *    FIELDS     *
	 *****************/
	private Window mWindow;
	ServeiWalkieTalkie mService = null;
	
	private TextView mEtqEstatConnexio;
	private TextView mEtqPercentatgeBateria;
	private ImageView mImgBateriaCentral;
	ToggleButton mBtnParlar;
	ToggleButton mBtnFlash;
	ToggleButton mBtnMute;
	ToggleButton mBtnReproduir;
	TextView tempsDemoLabel;
	private TextView mEtqBannerReproduint;
	ToggleSeekBar mSelectorNadoVOnOff;
	private ImageButton mBtnRotacioCamera;
	private ImageButton mBtnAlternarCamera;
	ProgressBar progressBar;
	
	Preview surfaceview;
	@SuppressWarnings("deprecation")
	android.hardware.Camera.Size previewSize;
	
	private String mClauPreferenciaRotacioPreview;
	private String mClauPreferenciaRotacioServida;

	private Quality videoQuality;
	int cameraVideo;
	private int mTempsMaximFlashActivat;
	private int mTempsLimitStream = 2;
	boolean backPressed = false;
	boolean streamRequested = false;
	private boolean timeLimited = true;
	/**
	 * Mode de funcionament de l'Activity: ServeiWalkieTalkie.modeSender o el mode receptor.
	 */
	static int mode;

	Camera mCamera;
	private PreviewConfigThread mCameraThread = null;
	
	//El generador de flash, si correspon
	FlashController mFlashController = null;

	CharSequence[] llistaCancons;
	String[][] songTable;
	
	Dialog mDlgLlistaCancons = null;
	private Dialog mDlgAlerta= null;
	
	private boolean resumed = false;
	
	boolean isStoping = false;
	boolean isSamsungWorkaround = false;
	
	MjpegServer server = null;
	MJPEGView mjpegView = null;
	//Internal indicators
	private int nStreams = 0;
	private String mUrlCamera;
	int mRotacionPreview = 90;
	private int mRotacionServida = 0;
	final private BroadcastReceiver mActDesactReceptorExtras = new DeactivateExtraReceiver(this);
	//Runnable
	private Runnable stopStreamTask = new StopStreamRunnable(this);	
	DialogInterface.OnClickListener songClickListener = new SongSelectListener(this);
	DialogInterface.OnCancelListener songCancelListener = new DialogCancelListener(this);
	private View.OnTouchListener parlarTouchListener = new TalkTouchListener(this);
	private View.OnClickListener btnUniversalOnclick = new VideoControlClickListener(this);
	private View.OnTouchListener conexioTouchListener = new ConnectTouchListener(this);
	Handler handler = new VideoMessageHandler(this);
	private ServiceConnection mConnexioServei = new VideoServiceConnection(this);
	StateListener previewListener = new SurfaceReadyListener(this);
	Camera.PreviewCallback previewCallback = new PreviewFrameCallback(this);


	/**********************
	 *    EVENT CAPS      *
	 **********************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	 	
		// The mode is taken from the intent only on a fresh start. Being static, it keeps its
		// value when the activity is recreated. Without extras it defaults to sender.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				mode = ServeiWalkieTalkie.modeSender;
			} else {
				mode = extras.getInt("MODE");
			}
		}
		// Registra el receiver per rebre l'ordre de tancar l'Activity
		IntentFilter filters = new IntentFilter("local.mgarcia.apps.babymonitor.tancarBMVideoWalkieTalkie");
		registerReceiver(mActDesactReceptorExtras, filters);

		mWindow = getWindow();
		mWindow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		mWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		mWindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mWindow.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// Carreguem les preferencies de l'Activity. O bé els valors per defecte o bé els que l'usuari també ha establert amb anterioritat.
		loadPreferences();
		
		// A failed layout inflation is retried once; a second failure propagates.
		try {
			setContentView(R.layout.bm_videowalkietalkie);//Estableix el layout de la Activity
		}catch(Exception e) {
			setContentView(R.layout.bm_videowalkietalkie);
		}
		getSupportActionBar().hide();
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC); //Estableix el canal del Audio a musica per defecte.

		
		BabyMonitorApp appState = ((BabyMonitorApp)this.getApplicationContext());
		// The demo limit applies under the same test as the other screens' demo mode.
		timeLimited = !appState.isTrialActive() || appState.isPromoActive();
		
		bindViews();
		posarTipografia();
		BMWalkieTalkie.applyOrientation(this);
		
	} // Final del onCreate



	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		backPressed = false;
		tancarPrograma();
		
	}

	private void stopMjpegView(){
		if(handler != null){
			try {
				handler.removeCallbacks(stopStreamTask);
			}catch(Exception e){}
		}
		if(mjpegView != null){
			mjpegView.stopStreaming();
			mjpegView = null;
		}

	}

	final void releaseCamera(){
		try {
			if (server!= null){
				server.stop();
				server = null;	
			}
		}catch (Exception e){}

		if (mCamera!= null) //Llibera la camara.
		{
			// The preview is stopped and its callback cleared before the flash controller and
			// camera are released. When a flash exists, mCamera is the controller's camera, so
			// both share one device.
			synchronized (mCamera) {
				try{ 
					mCamera.stopPreview();
					setPreviewCallback(null);
				}catch(Exception e){}

				if (mFlashController != null){
					synchronized (mFlashController){
						try	{
							mFlashController.release();
							mFlashController= null;
						}catch(Exception e){}
					}
				}
				try{if (mCamera != null) {
					mCamera.release();
					mCamera= null;
				}
				}catch(Exception e){}
			}	
		}

		// The camera thread is interrupted only after the camera is gone, so it can no longer
		// reach a live camera.
		if (mCameraThread != null){ //Interromple el thread que fa la gestió de la camara.
			mCameraThread.interrupt();
			mCameraThread= null;
		}	
	}
	
	@Override
	public synchronized void onResume(){
		super.onResume();
		isStoping = false;
		resumed = true;
		//Indicar que el servei pot mostrar Notifications a la barra d'estat
		if (mService == null){
			startService(new Intent(this,ServeiWalkieTalkie.class));
			bindService(new Intent(this,ServeiWalkieTalkie.class),mConnexioServei, Context.BIND_AUTO_CREATE);
		}else{
			mService.setNotifyEnabled(resumed);
		}
	}
	


	@Override
	public synchronized void onPause(){
		super.onPause();
		resumed = false;
		if (mService != null)
			mService.setNotifyEnabled(resumed);
	}

	/**
	 * The old view and camera are torn down before the new layout replaces the surface they draw
	 * on.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		stopMjpegView();
		releaseCamera();
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.bm_videowalkietalkie); //Estableix el layout de la Activity.
		bindViews();
		posarTipografia();
		BMWalkieTalkie.applyOrientation(this);
		refrescarControls();
		if (mService != null){		

			//Comprobamos si somos emisores o recibidores
			if (ServeiWalkieTalkie.getMode() == ServeiWalkieTalkie.modeSender){
				showStreamView();
			}else{
				if (mCameraThread != null){
					mCameraThread.interrupt();
					mCameraThread = null;
				}

				// In receiver mode a running server is kept and only gets the rotation for the new
				// orientation; otherwise a new stream is started.
				if (server == null){
					startStream();	
				}else{
					if (server != null)
						server.setRotation(mRotacionServida);
				}
			}	
		
		
		}
		
		sincronizarCaixesDeTextAmbElServei();
		// The switch is always shown as on here, whatever refrescarControls derived from the link
		// state.
		mSelectorNadoVOnOff.setOn(true);
		
	}


	///////////////////////////////////////Carga y almacenaje de datos/////////////////////////////
	/** Carrega les preferencies que el usuari havia establert en la Activity. 
	 *  Si no existeixen, carrega valors per defecte.
	 */
	final void loadPreferences() 
	{
 
		// Estableix els valors per defecte de les preferencies utilitzant el fitxer xml.
		PreferenceManager.setDefaultValues(this, R.xml.preferencies, false);
		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(this);

		mTempsMaximFlashActivat= Integer.valueOf(
				(settings.getString("tempsMaximFlashActivat", String.valueOf(30000))));

		// Quality defaults to 2. A non-numeric value keeps 2; a number other than 1 to 3 leaves
		// videoQuality as it was.
		int qualitatSeleccionada=2;
		try	{qualitatSeleccionada = Integer.valueOf(settings.getString("qualitatVideo", "2"));
		}catch(Exception e){}
		switch (qualitatSeleccionada){
		case 1: videoQuality = Quality.ALTA; break;
		case 2: videoQuality = Quality.MITJANA; break;
		case 3: videoQuality = Quality.BAIXA; break;
		}
		
		cameraVideo = settings.getInt("cameraVideoSeleccionada", 0);
		
		mTempsLimitStream = Integer.valueOf(
				(settings.getString("tempsVideo", "2")));
	}
	
	private void loadRotationPreferences(){
	
		// Estableix els valors per defecte de les preferencies utilitzant el fitxer xml.
		PreferenceManager.setDefaultValues(this, R.xml.preferencies, false);
		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(this);
		
		int rotation = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay()
				.getOrientation();
		//Trobar el angle de l'orientació i carregar les preferencies adients
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
			// Index 0 selects back-camera keys; any other value selects front-camera keys. Each
			// orientation keeps its own angles.
			if (cameraVideo == 0){
				mClauPreferenciaRotacioPreview = "angleRotacioInicial_CameraPosteriorPreview_portrait";
				mClauPreferenciaRotacioServida = "angleRotacioInicial_CameraPosteriorServida_portrait";					
			}else{
				mClauPreferenciaRotacioPreview = "angleRotacioInicial_CameraFrontalPreview_portrait"; 
				mClauPreferenciaRotacioServida = "angleRotacioInicial_CameraFrontalServida_portrait"; 
			}
			mRotacionPreview = settings.getInt(mClauPreferenciaRotacioPreview, 90);
			// Default served angle in portrait is 90 for the back camera and 270 for the front; in
			// landscape it is 0.
			mRotacionServida = settings.getInt(mClauPreferenciaRotacioServida, (cameraVideo == 0 ? 90: 270));
			
		}else{
			if (cameraVideo == 0){
				mClauPreferenciaRotacioPreview = "angleRotacioInicial_CameraPosteriorPreview_landscape"; 
				mClauPreferenciaRotacioServida = "angleRotacioInicial_CameraPosteriorServida_landscape"; 
			}else{
				mClauPreferenciaRotacioPreview = "angleRotacioInicial_CameraFrontalPreview_landscape"; 
				mClauPreferenciaRotacioServida = "angleRotacioInicial_CameraFrontalServida_landscape"; 
			}			
			mRotacionPreview = settings.getInt(mClauPreferenciaRotacioPreview,90);
			mRotacionServida = settings.getInt(mClauPreferenciaRotacioServida,0);
		}
	}

	/** Comprova si el servei està funcionant i connectat.
	 * Si l'estat no és el correcte es tanca la Activity.
	 * @return Retorna true si l'estat és correcte. */
	final boolean checkServiceReady() {
		boolean isok = true;
		if (mService != null){
			// The activity stays open only while the link state is 3 and the service state is
			// non-zero; otherwise it closes itself. With no service bound it reports ready.
			if (mService.getLinkState() != 3 || mService.getServiceState() == 0)
			{
				isok= false;
				tancarPrograma(); //Tanca l'Activity
			}
		}
		return isok;
	}

	/** Tanca el dialeg de la llista de cançons si es troba obert. **/
	final void tancarDlgLlistaCancons() {
		if (mDlgLlistaCancons != null){
			try {
				mDlgLlistaCancons.dismiss(); 
				mDlgLlistaCancons = null;
			}catch(Exception e){}
		}
	}



	/** Tanca el dialeg d'alerta si es troba obert. **/
	final void tancarDlgAlerta() {
		if (mDlgAlerta != null){
			try {
				mDlgAlerta.dismiss(); 
				mDlgAlerta = null;
			}catch(Exception e){}
		}	
	}

	/////////////////////////////////////////METODOS DE INICIACIÓN/////////////////////////////////
	
	/** Assigna a cada element gràfic la seva variable i els seus listeners. */
	private void bindViews() 
	{
		

		//Interruptor Connexió/Desconnexió
		mSelectorNadoVOnOff= ((ToggleSeekBar)findViewById(R.id.selectorConnectarDesconnectarVideo));
		mSelectorNadoVOnOff.setOnTouchListener(conexioTouchListener);
		mSelectorNadoVOnOff.setThumbOffset(Math.round(ScreenHelper.dpToPx(getResources().getDimension(R.dimen.seekbarSwitchOnOff_thumbOffset))));

		//Toggle Botó Parlar
		mBtnParlar = (ToggleButton) findViewById(R.id.btnParlarVideo);
		mBtnParlar.setOnClickListener(btnUniversalOnclick);
		mBtnParlar.setOnTouchListener(parlarTouchListener);

		//Toggle Botó Flash
		mBtnFlash = (ToggleButton) findViewById(R.id.btnFlashVideo);
		mBtnFlash.setOnClickListener(btnUniversalOnclick);

		//Toggle Botó Mute
		mBtnMute = (ToggleButton) findViewById(R.id.btnMuteVideo);
		mBtnMute.setOnClickListener(btnUniversalOnclick);
		
		//Toggle Botó Reproduir
		mBtnReproduir = (ToggleButton) findViewById(R.id.btnReproduirVideo);
		mBtnReproduir.setOnClickListener(btnUniversalOnclick);
		
		// Etiqueta estat central
		mEtqEstatConnexio = (TextView) findViewById(R.id.etqExtremVideoWalkieTalkie);

		//Referencia al TextView nivell de la bateria
		mEtqPercentatgeBateria = (TextView) findViewById(R.id.etqTpcNivellBateriaNadoVideo);
		mImgBateriaCentral = (ImageView) findViewById(R.id.imgTpcNivellBateriaNadoVideo);
		
		surfaceview = (Preview) findViewById(R.id.surfaceviewVideo);
		//Toggle botó rotar la camara
		mBtnRotacioCamera = (ImageButton) findViewById(R.id.btnRotarVideo);
		mBtnRotacioCamera.setOnClickListener(btnUniversalOnclick);
		//Botó alternar camara
		mBtnAlternarCamera = (ImageButton) findViewById(R.id.btnAlternarCameraVideo);
		mBtnAlternarCamera.setOnClickListener(btnUniversalOnclick);
		
		//Caixa de text reproduint amb banner
		mEtqBannerReproduint = (TextView) findViewById(R.id.etqBannerVideo);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar_EsperantVideo);
		
		tempsDemoLabel = (TextView) findViewById(R.id.etqTempsDemoVideoTalkie);
		
		if (mode == ServeiWalkieTalkie.modeSender){
			mEtqEstatConnexio.setText(R.string.etq_DispositiuResponsable);
		}else{
			mEtqEstatConnexio.setText(R.string.etq_DispositiuNado);
			surfaceview.ensurePushBuffers();
			surfaceview.setStateListener(previewListener);
		}
	}

	/** Posa tipografia especial a unes determinades etiquetes. */
	private void posarTipografia() {
		Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/Roboto-LightItalic.ttf");
		mEtqEstatConnexio.setTypeface(typeface);
		mEtqPercentatgeBateria.setTypeface(typeface);
		
	}

	/** Refresca el estado que muestran los controles en funcion del estado del servicio **/
	final void refrescarControls() {
		int linkState = 0;
		if (mService != null)
			linkState = mService.getLinkState();
		// The switch shows on for any non-zero link state, and off when no service is bound.
		mSelectorNadoVOnOff.setOn(linkState != 0);
		mEtqPercentatgeBateria.setVisibility(View.VISIBLE);
		mImgBateriaCentral.setVisibility(View.VISIBLE);
		mBtnFlash.setChecked(false);
		fixarBoolToggleButton(mBtnMute,false);
		fixarBoolToggleButton(mBtnParlar, false);
		
		
		// Comprova el tipus de mode de Activity.
		if (mode == ServeiWalkieTalkie.modeSender) 
		{
			mBtnFlash.setVisibility(View.VISIBLE);
			mBtnMute.setVisibility(View.VISIBLE);
			mBtnReproduir.setVisibility(View.VISIBLE);
			mBtnParlar.setVisibility(View.VISIBLE);
			mEtqPercentatgeBateria.setVisibility(View.VISIBLE);
			mImgBateriaCentral.setVisibility(View.VISIBLE);
			
		
		}else //Mode receptor
		{	
			mBtnFlash.setVisibility(View.INVISIBLE);
			mBtnMute.setVisibility(View.INVISIBLE);
			mBtnReproduir.setVisibility(View.INVISIBLE);
			mBtnParlar.setVisibility(View.INVISIBLE);
			//El indicador grafico solo para emisor
			mEtqPercentatgeBateria.setVisibility(View.INVISIBLE);
			mImgBateriaCentral.setVisibility(View.INVISIBLE);
			
		}
		// Si el servei no és null, sincronitza els controls de la Activity amb el servei
		if (mService != null) 
		{
			mBtnFlash.setChecked(mService.isScreenBlank());
			fixarBoolToggleButton(mBtnMute, mService.isMuted());
			fixarBoolToggleButton(mBtnParlar, mService.isOutgoing());
			if (timeLimited)
				tempsDemoLabel.setVisibility(View.VISIBLE);
			else
				tempsDemoLabel.setVisibility(View.INVISIBLE);		
			
			if (mService.hasStatusText()) {
				mBtnReproduir.setChecked(true);
				fixarTextBanner(mService.getStatusText());
			}else{
				mBtnReproduir.setChecked(false);
				fixarTextBanner("");
			}
		}
		
		// Rotation keys and angles are reloaded on every refresh, so they follow the current
		// orientation and camera.
		loadRotationPreferences();
		
	}


	/**Sincronitza els controls de la Activity amb els valors del objecte servei.**/
	final void sincronizarCaixesDeTextAmbElServei() 
	{
		if (mService != null) 
		{
			mBtnFlash.setChecked(mService.isScreenBlank());
			fixarBoolToggleButton(mBtnMute, mService.isMuted());
			mBtnReproduir.setChecked(mService.hasStatusText());
			fixarBoolToggleButton(mBtnParlar, mService.isOutgoing());
			if (mode == ServeiWalkieTalkie.modeSender)
				fixarValorBateria(mService.getBatteryLevel(), mService.isCharging());		
		}
	}

	/** Posa l'interruptor en desconnectat i desconnecta el servei. */
	final void desconnectar() {
		mSelectorNadoVOnOff.setOn(false);
		if (mService != null)
			mService.resetSession();
	}


	///////////////////////////////////////GESTIÓ DE DIALEGS////////////////////////////////////
	/**Es crida una vegada per Activity quan un dialeg és creat per primera vegada.
	 * @param int id - El identificador del dialeg a crear.
	 * @return Retorna un Dialog que és mostrat o null.*/
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch (id) {
		case 5: //Llista de cançons buida
			try {
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog)
				.setTitle(R.string.dlg_Titol_LlistaBuidaCancons)
				.setMessage(R.string.dlg_Desc_LlistaBuidaCancons)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {

						try {
							dialog.dismiss();
						}catch(Exception e){
						}
					}			
						})
						.setCancelable(false)
						.create();						
			}catch (Exception e){
			}
			break;


		case 6: //Problema al iniciar la grabación de audio
			try {
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog)
				.setTitle(R.string.dlg_Titol_ErrorIniciGravador)
				.setMessage(R.string.dlg_Desc_ErrorIniciGravador)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						try {
							dialog.dismiss();
						}catch(Exception e){
						}
					}			
						})
						.setCancelable(false)
						.create();
				dialog.setCanceledOnTouchOutside(false);
			}catch(Exception e){
			}
			break;

		case 9: //Alerta de nova connexió
			try {
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog)
				.setTitle(R.string.dlg_Titol_Alerta)
				.setMessage(R.string.dlg_Desc_Alerta_NovaConnexioNado)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						try {
							dialog.dismiss();
							tancarPrograma();
						}catch(Exception e){
						}
					}			
						})
						.setCancelable(false)
						.create();
				dialog.setCanceledOnTouchOutside(false);
			}catch(Exception e){
			}
			mDlgAlerta=dialog;
			break;
		}
		return dialog;
	}

	/**Es crida sempre justo abans que el dialeg sigui mostrat.
	 * El propòsit d'aquest mètode és canviar alguns aspectes del dialeg si és necessari.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) 
		{	
		case 9: // Alerta de nova connexió
			mDlgAlerta= dialog;		
			break;
		}
	}

	/** Mostra el dialeg amb la llista de cançons ordenada per nom. */
	final void mostrarLlistaCancons(String[] cancons) {
		songTable = new String[cancons.length][2];
		llistaCancons = new String[cancons.length];
		int i = 0;
		for (String canco : cancons) {
			songTable[i][0] = FileUtils.getFileName(canco);
			songTable[i][0] = FileUtils.removeExtension(songTable[i][0]);
			songTable[i][1] = canco;
			i++;
		}
		// Rows pair the normalised display name with the original entry. They are sorted by name,
		// and the names are copied out in that order, so an item index maps to a row of
		// songTable.
		Arrays.sort(songTable, new FirstElementComparator3(this));
		for (int j = 0; j < cancons.length; j++) {
			llistaCancons[j] = songTable[j][0];
		}
		tancarDlgLlistaCancons();
		mDlgLlistaCancons = new AlertDialog.Builder(this)
				.setTitle(getText(R.string.etq_SeleccionarMusicaNado))
				.setItems(llistaCancons, songClickListener)
				.setCancelable(true)
				.setOnCancelListener(songCancelListener)
				.create();
		mDlgLlistaCancons.show();
	}

	/** Inicia o atura la transmissió de veu al servei. */
	final void canviarParlar(boolean parlar) {
		// Starting disables, unchecks and dims the talk button to alpha 100 until the service
		// answers 51 or 20. Stopping only unchecks it and clears its animation.
		if (mService != null) {
			if (parlar) {
				mService.startTalking();
				mBtnParlar.setEnabled(false);
				mBtnParlar.setChecked(false);
				mBtnParlar.getBackground().setAlpha(100);
			} else {
				mService.stopTalking();
				fixarBoolToggleButton(mBtnParlar, false);
			}
		}
	}

	////////////////// METODOS PARA MANERRA GRAFICA /////////////////////
	
	/**
	 * Centralizes calls to version-depending setPreviewCallback methods
	 * @param previewCallback
	 */
	@SuppressLint("NewApi")
	void setPreviewCallback(PreviewCallback previewCallback) {
		// Before API 8 the plain callback is used. Later, two 1024000-byte buffers are queued so
		// frames larger than the preview fit. No buffers are added when the callback is being
		// removed.
		if (Build.VERSION.SDK_INT< 8){
			mCamera.setPreviewCallback(previewCallback);
		}else{
			/* Setup buffer if not removing callback */
			if (previewCallback != null)
				for (int i = 0; i < 2; ++i)
					//Buffer mas grande que el frame
					mCamera.addCallbackBuffer(new byte[1024000]);
			mCamera.setPreviewCallbackWithBuffer(previewCallback);
		}
	}

	/** Canvia entre la camara posterior i la frontal si el dispositiu en té. */
	final void alternarCamera() {
		boolean canviar = true;
		int novaCamera = 0;
		PreferenceManager.setDefaultValues(this, R.xml.preferencies, false);
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (cameraVideo == 1) {
			if (CameraUtils.hasBackCamera(getApplicationContext())) {
				prefsEditor.putInt("cameraVideoSeleccionada", 0);
			} else {
				canviar = false;
			}
		} else {
			if (CameraUtils.hasFrontCamera()) {
				prefsEditor.putInt("cameraVideoSeleccionada", 1);
				novaCamera = 1;
			} else {
				canviar = false;
			}
		}
		prefsEditor.commit();
		if (canviar) {
			releaseCamera();
			cameraVideo = novaCamera;
			// Rebuilds the layout and restarts the camera or stream with the new camera index. The
			// camera is released just before, so no old handle is reused.
			onConfigurationChanged(getResources().getConfiguration());
		}
	}
	
	void fixarValorBateria(int nivellBateria, boolean charging) {
		BMWalkieTalkie.showBattery(this, mImgBateriaCentral, mEtqPercentatgeBateria, nivellBateria, charging);
	}

		
		
	/**Escriu el text cadenaBanner en el Banner de la Activity.
	 * @param cadena */
	final void fixarTextBanner(String cadena) 
	{
		// Null or empty text clears the banner rather than formatting an empty song name.
		if (cadena==null || cadena.equalsIgnoreCase("")){
			mEtqBannerReproduint.setText("");
		} else{
			mEtqBannerReproduint.setText(String.format((String)getText(R.string.bannerReproduint),cadena));
		}
	}

	/**Marca el ToggleButton com a activat i fixa l'animació en el fons del botó.
	 * @param ToggleButton tb
	 * @param boolean checked(true or false)*/
	void fixarBoolToggleButton(ToggleButton tb, boolean checked) {	
		// Checking starts a fresh blink animation; unchecking stops it. The checked state is set
		// either way.
		if (checked){	 
			//Crea una variable que conté l'animació per als botons
			Animation animacio = AnimationUtils.loadAnimation(this,R.anim.anim_blink_fadding_parcialment_ocult);
			//Esborra possibles animacions anteriors
			animacio.reset();
			//Comença l'animació
			tb.startAnimation(animacio);
		}
		else
		{
			tb.clearAnimation();
		}
		tb.setChecked(checked);

	}

	/** Mostra el temps de demo restant en format mm:ss. */
	final void fixarTempsDemo(int tempsRestant) {
		BMWalkieTalkie.showDemoTime(this, tempsDemoLabel, tempsRestant);
	}

	
	////////////////////////////// GESTIÓ DE CONNEXIÓ//////////////////////////////////
	
	//Allibera els recursos, es desvincula del servei i tanca l'Activity
	final void tancarPrograma() 
	{
		// Set first so other code can see a shutdown in progress. Unregistering may throw if
		// already done, so errors are ignored.
		isStoping = true;
		try {
			unregisterReceiver(mActDesactReceptorExtras);
		}catch(Exception e){}
		
		if (mService != null)
			mService.setUiHandler(null);
		try {
			if (handler!=null) {
				// All pending messages and the stop-stream task are dropped, and the handler is
				// nulled. Later code checks for null before posting.
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
		}catch(Exception e){}

		//Parte de cerrar camara y server	
		stopMjpegView();
		releaseCamera();
		
		//Treu els flags de la finestra
		if (mWindow != null){
			mWindow.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			mWindow.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			mWindow.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			mWindow= null;

		}	
		// Dialogs are dismissed only when the activity is really finishing.
		if (this.isFinishing()){
			tancarDlgLlistaCancons();
			tancarDlgAlerta();
		}
		
		if (mService != null){			
			mService.setUiHandler(null);
			mService.setFlashDisabled(false);
			// Standby is requested unless backPressed is true; onBackPressed clears it before
			// calling here.
			mService.stopVideo(!backPressed);	
			try{
			unbindService(mConnexioServei);
			}catch(Exception e){}
			mService = null;
		}
		
		finish();
	}
	
	final void startStream() {
		
		boolean streamStarted = true;
		try {
			if (server == null){
				// The service's flash handling is turned off while this device serves video.
				mService.setFlashDisabled(true);
				isSamsungWorkaround = false;
				String manufacturer = Build.MANUFACTURER;
				if ("SAMSUNG".equalsIgnoreCase(manufacturer) && "GT-S5830,GT-S5839i".indexOf(Build.MODEL)!=-1){
					isSamsungWorkaround = true;
				}
				isSamsungWorkaround = !isSamsungWorkaround;
				previewSize = null;
				loadRotationPreferences();
				server = new MjpegServer(new VideoOverlayListener (this));
				server.setRotation(mRotacionServida);
				server.start();
				// The camera starts here only if the preview surface already reports state 3.
				// Otherwise the surface state listener is left to start it later.
				if (surfaceview != null && mCamera == null && surfaceview.getState() == 3){
	
					startCamera();
				}
				streamRequested = false;
			}else{
				streamStarted = false;
			}
		}catch (Exception e){
			streamStarted = false;
		}
		
		// A second call with a server already running, or any exception, counts as failure. The
		// connection is dropped and the activity closed.
		if (!streamStarted){
			mService.answerVideo(false);
			tancarPrograma();
		}
		
	}


	private boolean openFlashCamera() {
		boolean isok = false;
		if (mFlashController != null){
			try	{
				mFlashController.release();
				mFlashController= null;
			}catch(Exception e){}
		}
		if (mFlashController == null)
			mFlashController = new FlashController(getApplicationContext(),new CameraStateListener(this));
		try {
			if (mFlashController != null){
				mFlashController.setMaxOnTime(mTempsMaximFlashActivat);
				// Without a flash the controller is discarded and the default camera is opened
				// directly; with one, its camera is reused.
				if (!mFlashController.hasFlash()){
					mFlashController.release();
					mFlashController= null;
					mCamera = Camera.open();
				}else{
					mCamera = mFlashController.getCamera();
				}
	            isok = true;
			}
		}catch(Exception e){}
        return isok;
	}
	
	private boolean openFrontCamera(){
		boolean isok = false;
		try{
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	            CameraInfo cameraInfo = new CameraInfo();
	                // The first front-facing camera found is opened. Before API 9 nothing is opened
	                // and false is returned.
	                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
	                        Camera.getCameraInfo(i, cameraInfo);
	                        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
	                        	mCamera = Camera.open(i);
	                        	isok = true;
	                        	break;
	                        }
	                }
	        }
		} catch (Exception e) {
		}
		return isok;
	}
	
	final void showStreamView(){
		mUrlCamera = "http://"+ mService.getRemoteIp() + ":9085"+ "?qualitat=" + videoQuality.getLabel();
		// On the first call this only re-runs onConfigurationChanged. In sender mode with a bound
		// service that calls showStreamView again, now with nStreams at 1, and the view is created
		// there.
		if (nStreams == 0) {
			nStreams++;			
			//Check our orientation
			onConfigurationChanged(getResources().getConfiguration());

		} else {
			nStreams++;
			if (mjpegView == null) {
				// Initialize mjpeg view if it doesn't exist 
				
				mjpegView = new MJPEGView(getApplicationContext(), surfaceview.getHolder(),new OverlayVisibilityListener(this));
				mjpegView.setFillScreen();

			} 
			if (mjpegView != null) {
				// Set source for the mjpeg view
				mjpegView.setSource(mUrlCamera);
				//Start a task to stop the stream
				if (mTempsLimitStream>0 && handler!=null) {
					// The limit is stored in minutes, so the default 2 stops the stream after
					// 120000 ms. A value of 0 or less means no limit.
					handler.postDelayed(stopStreamTask, 60000*(mTempsLimitStream));
				}				
			}
		}
	}

	/**
	 * Do everything necessary to open camera (if necessary) and start preview
	 * @return true if camera started ok
	 */
	final synchronized boolean startCamera() {
		boolean isok = true;
		if (mCameraThread == null ){
			boolean hasMyCamera = true;
			//Obre la camara indicada a les preferencies, si el dispositiu en té
			if(mCamera == null) {
				try {
					if (cameraVideo == 1){
						if (!CameraUtils.hasFrontCamera()){
							hasMyCamera = false;
						}
						else if (!openFrontCamera()){
							throw new Exception();
						}
					}else{
						if (!CameraUtils.hasBackCamera(getApplicationContext())){
							hasMyCamera = false;
						}
						else if (!openFlashCamera()){
							throw new Exception();
						}					
					}
				} catch (Exception e) {
					if (handler!= null) handler.obtainMessage(39).sendToTarget();
					isok = false;
				}
			}
			// A missing camera posts message 4 with argument 48 and returns false. An open failure
			// posts message 39 instead and also returns false.
			if (!hasMyCamera){
				if (handler != null) {
					handler.obtainMessage(4, 48, 0).sendToTarget();
				}
				return false;
			}
			// The camera thread starts only once; while it exists, further calls return true
			// without reopening.
			if (isok) {
				// Start preview
				mCameraThread = new PreviewConfigThread(this);
				mCameraThread.start();
			}
		}
		return isok;
	}

	/** Marca l'stream com a demanat i torna a configurar la preview de la camara. */
	final void reconfigureCamera() {
		streamRequested = true;
		mCameraThread = null;
		startCamera();
	}

	/** Marca l'stream com a demanat i avisa l'altre extrem que el video esta llest. */
	final void requestStream() {
		streamRequested = true;
		if (mService != null)
			mService.answerVideo(true);
	}

	/** Cerca la mida de preview amb la relació d'aspecte més propera i l'alçada més semblant. */
	static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		double targetRatio = (double) width / height;
		if (sizes != null) {
			double minHeightDiff = Double.MAX_VALUE;
			optimalSize = null;
			for (Camera.Size size : sizes) {
				// A size qualifies only if its width/height ratio is within 0.05 of the target;
				// among those, the one with the closest height wins. For a 640x480 target, 800x600
				// (ratio 1.333) qualifies, but 1280x720 (1.778) does not.
				if (!(Math.abs((double) size.width / size.height - targetRatio) > 0.05) && Math.abs(size.height - height) < minHeightDiff) {
					minHeightDiff = Math.abs(size.height - height);
					optimalSize = size;
				}
			}
			// If no size matches the ratio, fall back to the size with the closest height,
			// whatever its ratio.
			if (optimalSize == null) {
				for (Camera.Size size : sizes) {
					if (Math.abs(size.height - height) < minDiff) {
						minDiff = Math.abs(size.height - height);
						optimalSize = size;
					}
				}
				return optimalSize;
			}
			return optimalSize;
		}
		return optimalSize;
	}

	    /** Sets the rotation of the preview according to the angulo in preferences **/
    public final void applyCameraRotation(Camera camera){
    	PreferenceManager.setDefaultValues(this, R.xml.preferencies, false);
		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = settings.edit();
		boolean preferenceChanged = false;
		
		int rotacion = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay()
				.getOrientation();
		
		if (camera != null) {
			// The display orientation read above is discarded; only the stored preview angle is
			// applied. Adding 360 and taking the modulus keeps it in 0..359, so -90 becomes 270
			// and 450 becomes 90.
			rotacion = 0;
			rotacion += mRotacionPreview;
			rotacion +=360;
			rotacion %= 360;
			mRotacionPreview= rotacion;
			if (Build.VERSION.SDK_INT >= 8) {
				camera.setDisplayOrientation(rotacion);
				preferenceChanged = true;
			} else {
				Camera.Parameters params = camera.getParameters();

				if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				    params.set("orientation", "portrait");
				    params.set("rotation", rotacion);
				}
				if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				    params.set("orientation", "landscape");
				    params.set("rotation", rotacion);
				} 
				camera.setParameters(params);
				preferenceChanged = true;
			}
			// The normalised angle is written back under the key chosen by
			// loadRotationPreferences, so it must have run first.
			if (preferenceChanged){
				prefsEditor.putInt(mClauPreferenciaRotacioPreview,mRotacionPreview);   
				prefsEditor.commit();
			}
		}
    }
    
    public final void rotateStream(){
    	PreferenceManager.setDefaultValues(this, R.xml.preferencies, false);
		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = settings.edit();
		boolean preferenceChanged = false;
		
    	if (server != null){
    		// Each call turns the served image a further quarter turn: 0, 90, 180, 270, then back
    		// to 0. Without a server nothing changes or is saved.
    		mRotacionServida= (mRotacionServida+90) % 360;
    		server.setRotation(mRotacionServida);
    		preferenceChanged = true;
    	}
    	if (preferenceChanged){
			prefsEditor.putInt(mClauPreferenciaRotacioServida,mRotacionServida);   
			prefsEditor.commit();
		}
    }

	/** Encén o apaga el flash local; si no n'hi ha, envia l'ordre al servei. */
	final void activarFlash(boolean encendre) {
		// With a flash controller but no flash, the request goes to the service as command 6 (on)
		// or 7 (off). With no controller at all, command 7 is always sent, whatever was asked.
		if (mFlashController != null) {
			if (mFlashController.hasFlash()) {
				if (encendre) {
					mFlashController.setFlash(true);
				} else {
					mFlashController.setFlash(false);
				}
			} else if (mService != null) {
				if (encendre) {
					mService.sendMessage(6);
				} else {
					mService.sendMessage(7);
				}
			}
		} else if (mService != null) {
			mService.sendMessage(7);
		}
	}

}
