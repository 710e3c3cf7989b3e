/*
 * Holds state for the whole process: two flags that MenuBabyMonitor combines into its demo mode, a
 * display mode value, and a static reminder counter with its timer. restartTimer stamps the
 * current time and clears the shown flag; a later checkReminder bumps the counter once after more
 * than three minutes. MenuBabyMonitor reads the counter to gate new sessions, and the reminder
 * dialog's buttons reset it.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.app.Application;

/**
 * Custom application extending {@link android.app.Application}.
 * 
 * It keeps the demo session counter and the display settings.
 */
public class  BabyMonitorApp extends Application
{
    private static BabyMonitorApp instancia;

    private boolean modeProparlista = true;
    private boolean llistaProbes = true;
    
    private static long darrerRecordatoriMinuts;
    private boolean jaSHaMostrat = false;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        instancia = this;
    }
    
    public final boolean isTrialActive()
    {
    	return modeProparlista;
    }
    
    public final boolean isPromoActive()
    {
    	return llistaProbes;
    }
    
    /**
     * Static, so it outlives any activity but starts again at 0 when the process restarts.
     */
    private static int diesDesdeRecordatori = 0;
    
    public static int getSessionCount()
    {
    	return diesDesdeRecordatori;
    }
    
    /**
     * Resets the session counter used by the demo reminder.
     */
    public static void resetSessionCount() 
    {
    	diesDesdeRecordatori = 0;
    }
    
    public final void restartTimer()
    {
    	jaSHaMostrat = false;
    	darrerRecordatoriMinuts = System.currentTimeMillis();
    }
    
    public final void checkReminder()
    {
    	// Until restartTimer is first called the stored time is 0, so the elapsed value is the
    	// whole epoch time and passes the threshold at once.
    	long minuts = System.currentTimeMillis() - darrerRecordatoriMinuts;
    	if(minuts > 3 * 60 * 1000) // 3 minuts
    	{
    		if(!jaSHaMostrat)
        	{
        		jaSHaMostrat = true;
        		diesDesdeRecordatori++;
        	}
    	}
    }
    
    private int displayMode;
    
    public final void setDisplayMode(int mode)
    {
    	displayMode = mode;
    }
    public final int getDisplayMode()
    {
    	return displayMode;
    }
}
