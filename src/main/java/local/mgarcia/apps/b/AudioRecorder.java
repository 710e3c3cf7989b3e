package local.mgarcia.apps.b;

import android.media.MediaRecorder;

import local.mgarcia.apps.storage.FileUtils;

/**
 * Encapsula el proceso de obtencion de audio desde micro y persistencia en un fichero
 */
public class AudioRecorder implements RecorderListener {
    
    private static final String LOG_TAG = AudioRecorder.class.getSimpleName();
    private static final Boolean DEBUG_ENABLED = false;

    /**
     * Objecte que representa el gravador d'audio
     */
    private MediaRecorder recorder = null;
    
    /**
     * Utilitats de fitxers.
     */
    private FileUtils storage =  new FileUtils();
 
    private String outputPath;

    // 0 = aturat, 1 = gravant
    private int state;

    private RecorderListener listener;

    /**
     * Constructor
     */
    public AudioRecorder(){
    }

    /**
     * Inicia la gravacio d'audio.
     *  
     * @param outputPath ruta al fitxer on gravar l'audio
     */
    public final boolean start(String outputPath, RecorderListener listener) {
        // Returns true only when prepare and start both succeed and state becomes 1.
        Boolean result = false;
        // Releases any earlier session first. If it was still recording, its file is deleted.
        release();
        this.state = 0;
        this.listener = listener;
        this.outputPath = outputPath;
        recorder = new MediaRecorder();
        try {
  	        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
       		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
       		// 150000 ms is 150 s, matching the 02:30 limit shown by GravadorVeu.
       		recorder.setMaxDuration(150000); 
	        recorder.setOutputFile(outputPath);
	        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	        recorder.setOnInfoListener(new AudioRecorderInfoListener(this));
	        recorder.setOnErrorListener(new AudioRecorderErrorListener(this));
        } catch (Exception e) { 
        	// A setup failure reports error 0 to the listener, which also releases the recorder.
        	onEvent(0);
        	return result;
        }
       
       try {
    	   // Preparem el gravador per entrar en un estat apte per iniciar la gravacio (la captura amb el micro comencará)
    	   recorder.prepare();

    	   // Arrenquem la gravacio
    	   recorder.start();
    	   state = 1;
    	   result = true;
       } catch (Exception e) { 
       		onEvent(0);
       }
       return result;
    }

    /**
     * Finalitza la gravació d'audio
     */
    public final void stop()
    {
        // stop() sets state to 0 before release(), so a normally stopped recording keeps its file.
        if (recorder != null)
        {
            //fica fi a la gravaió al micro (encara que les ultimes dades resten en un buffer)
            try {
            	recorder.stop();
            } catch (Exception e) { 
            }
        }
        state = 0;
        release();
    }
 
    // allows the caller to discard the recorder without immediately raising listener events (otherwise only called internally)
    //
    public final void release(){
        boolean eliminarFitxerTemporal = false;

        if (recorder != null)
        {
        	// Only a release while still recording (state 1) deletes the output file, discarding a
        	// partial recording.
        	if (state == 1) {
        		// finalitza la gravació (fica fi a l'emmagatzematge final de les dades del micro al fitxer)
        		stop();
        		eliminarFitxerTemporal = true;
        	}
   	        try{
   	        	recorder.release();
   	        } catch(Exception e) {
   	        }
   	        recorder = null;
        }
        
        // elimina el fitxer final (encara que hagi gravat contingut res o poc/erroni)
        if (eliminarFitxerTemporal)
       		storage.delete(outputPath);
    }

    
    // responds to hardware events and and notifies the user interface
    // (0 = error; any other value means a recording limit was reached)
    //
	@Override
	public final void onEvent(int eventType) {
		// A limit event (non-zero) ends the recording normally and keeps the file. Error 0 goes
		// straight to release(), which deletes a partial file.
		if (eventType != 0)
			stop();
		release();
		// The listener is notified only after the recorder has been released.
		listener.onEvent(eventType);
	}    

}
