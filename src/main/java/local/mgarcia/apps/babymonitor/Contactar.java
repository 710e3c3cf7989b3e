/*
 * Contact form screen with subject and body fields. onCreate sets the action bar subtitle from the
 * trial and promo state of BabyMonitorApp. It then wires the send and cancel buttons to listener
 * objects and styles the title with a bundled font. onCreateDialog builds the error alert for
 * DLG_ERROR.
 */
package local.mgarcia.apps.babymonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import local.mgarcia.apps.babymonitor.demo.BabyMonitorApp;
import local.mgarcia.apps.babymonitor.demo.R;

public class Contactar extends ActionBarActivity {
	
	TextView titleView;
	Button sendButton;
	Button cancelButton;
	EditText subjectField;
	EditText bodyField;
   
    /**
     * Defaults to true, but onCreate always recomputes it before it is read.
     */
    boolean demo = true;
    
    static final int DLG_ERROR = 1;
  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contactar);
		
		BabyMonitorApp app = (BabyMonitorApp) getApplicationContext();
		
		// With the trial active and no promo, demo is false and the full subtitle is shown. Any
		// other combination shows the demo subtitle.
		demo = !app.isTrialActive() || app.isPromoActive();
		
		ActionBar actionbar = getSupportActionBar();    
    	if (demo){
    			actionbar.setSubtitle(R.string.app_name_subtitolDemo);
    	}else{
    			actionbar.setSubtitle(R.string.app_name_subtitolFull);
    	}
    	actionbar.setDisplayHomeAsUpEnabled(true);
	    
		titleView = (TextView)findViewById(R.id.etqTitolContactar);
		sendButton = (Button)findViewById(R.id.btnContactarEnviar);
		// sendListener and cancelListener are field initializers, so they are already built when
		// onCreate runs.
		sendButton.setOnClickListener(sendListener);
		
		cancelButton = (Button)findViewById(R.id.btnContactarCancelar);
		cancelButton.setOnClickListener(cancelListener);
		
		subjectField = (EditText)findViewById(R.id.subjectContactar);
		bodyField =  (EditText)findViewById(R.id.textContactar);
		
		Typeface typeface = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-LightItalic.ttf");
		titleView.setTypeface(typeface);
		
		}
	
	
	// event handler: send feedback items
	//
	private View.OnClickListener sendListener = new SendFeedbackClickListener(this);
	
	// respon al botó 'Cancel·lar'
	private View.OnClickListener cancelListener = new FinishClickListener(this);
    
	
    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than DLG_ERROR return null.
        Dialog dialog = null;
        AlertDialog.Builder dialogBuilder = null;
        switch (id) {
        case DLG_ERROR:
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setIcon(R.drawable.ic_dialog);
            dialogBuilder.setTitle(R.string.dlg_Titol_errorContactar);
            dialogBuilder.setMessage(R.string.dlg_Desc_errorContactar);
            dialogBuilder.setPositiveButton(android.R.string.ok,  new DismissDialogListener(this));
            dialogBuilder.setCancelable(true);
            dialog = dialogBuilder.create();
            break;
        }
        return dialog;
}
}
