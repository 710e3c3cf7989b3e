package local.mgarcia.apps.b;

import android.media.MediaRecorder;

/**
 * Encapsula el processament del volum d'audio desde micro
 */
public class AmplitudeMeter {
    
    private static final String LOG_TAG = AmplitudeMeter.class.getSimpleName();

    /**
     * Objecte que representa el gravador d'audio
     */
    private MediaRecorder recorder = null;
    
    private double level = 0.0;
    private long lastPeakTime;
    private int holdMillis;
    private Boolean running = false;

    /**
     * Constructor
     */
    public AmplitudeMeter(){
    }

    /**
     * Inicia la captura d'audio per mesurar el volum.
     *  
     */
    public final boolean start(int holdMillis) {
        // A meter that is already running is reused: it skips setup and only resets the hold
        // timing.
        if (recorder == null) {
        	recorder = new MediaRecorder();
	        try {
	  	        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	       		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		        // Output goes to /dev/null, because only the amplitude is read and nothing is
		        // kept.
		        recorder.setOutputFile("/dev/null"); 
	       
	       // Preparem el gravador per entrar en un estat apte per iniciar la gravacio (la captura amb el micro comencará)
		        recorder.prepare();

	       // Arrenquem la gravacio
		        recorder.start();
		        running = true;
	        } catch (Exception ex) {
	        	// A recorder that failed to start is dropped, so the next start tries again.
	        	stop();
	        	return false;
	        }
	        level = 0.0;
        } 
        
        // Reading the amplitude discards the peak accumulated before this start.
        recorder.getMaxAmplitude();
        lastPeakTime = 0;
        this.holdMillis = holdMillis;
        
        // A holdMillis of 0 disables the hold. Otherwise readings are ignored until holdMillis has
        // passed.
        if (holdMillis != 0) {
        	lastPeakTime = System.currentTimeMillis();
        }

        return running;
    }

    /**
     * Finalitza la gravació d'audio
     */
    public final void stop() {
        if (recorder != null)
        {
            //fica fi a la gravaió al micro (encara que les ultimes dades resten en un buffer)
            try {
            	recorder.stop();
            } catch (Exception ex) { }

            // Every step runs even if the previous one threw, so the recorder is always dropped
            // and running cleared.
            try {
            	recorder.reset();
            } catch (Exception ex) { }

        
	        try{
	        	recorder.release();
	        } catch(Exception ex) { }
	            
	        recorder = null;
	        running = false;
        }
    }
 
   
    public final double getLevel() {
    	int amp = 0;
    	if (recorder != null) {
    		// During the hold the peak is still read, so it resets, but 0 is fed into the average.
    		if (lastPeakTime == 0 || (lastPeakTime + holdMillis) <= System.currentTimeMillis()) {
    			lastPeakTime = 0;
    			amp = recorder.getMaxAmplitude();
    		} else {
    			recorder.getMaxAmplitude();
    		}
    	}
    	// Exponential smoothing with 0.6 on the new peak, scaled by 2700: amp 5000 gives
    	// level = 0.6 × 1.85 + 0.4 × the previous level.
    	level = 0.6 * (((double) amp) / 2700) + 0.4 * level;
    	
    	return level;
    }
}
