/*
 * Lets the user choose the phone number used for alerts. The number starts from the default
 * SharedPreferences key "numTelefonAvis". ContactLookup turns the number into a contact name,
 * shown upper-cased. A picked contact coming back with request code 1 fills both the name and the
 * number. A TextWatcher follows edits to the number, and the save and cancel buttons delegate to
 * listener objects.
 */
package local.mgarcia.apps.babymonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.contacts.ContactLookup;

/**
 * Gestiona el comportament principal del quadre de diàleg 'dialog_seleccionarcontacte'
 */
public class DialogSeleccionarContacte extends Activity {
    
    TextView nameView;
    EditText numberInput;
    Button selectButton;
    Button okButton;
    Button cancelButton;

    /**
     * Created in onCreate with the application context; updateName and onActivityResult rely on it
     * being set first.
     */
    ContactLookup contactLookup = null;

    @Override
    public void onCreate(Bundle icicle) {
	super.onCreate(icicle);
	contactLookup = new ContactLookup(getApplicationContext()); 

	setContentView(R.layout.dialog_seleccionarcontacte);
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
     	setTitleColor(this.getResources().getColor(R.color.colorClick));	
	}
	
	// Set text fields
	nameView = (TextView) findViewById(R.id.dialogContacte_nom);
	numberInput = (EditText) findViewById(R.id.dialogContacte_numero);
	// The watcher is attached before the saved number is set below, so that setText also reaches
	// it.
	numberInput.addTextChangedListener(numberWatcher);

	// Set buttons
	selectButton = (Button) findViewById(R.id.dialogContacte_seleccionar);
	selectButton.setOnClickListener(selectListener);

	okButton = (Button) findViewById(R.id.dialogContacte_ok);
	okButton.setOnClickListener(okListener);

	cancelButton = (Button) findViewById(R.id.dialogContacte_cancelar);
	cancelButton.setOnClickListener(cancelListener);
	
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	numberInput.setText(settings.getString("numTelefonAvis", null));
	// Called explicitly so the name label matches the restored number.
	updateName();
    }
    
    // Updates the displayed contact name from the entered phone number
    final void updateName() {
	// An empty field leaves name null and clears the label. Otherwise it looks up the number, and
	// a failed lookup also yields null and clears the label.
	String name = null;
	String number = null;
	if (numberInput.getText().length() == 0){
	} else {
	    number = numberInput.getText().toString();
	    contactLookup.loadByNumber(number);
	    name = contactLookup.getDisplayName();
	}
	if (name == null){
	    nameView.setText("");		
	}
	else{
	    nameView.setText(name.toUpperCase());
	}
    }
       
    /**
     * Listener for the select contact button.
     */
    private View.OnClickListener selectListener = new PickContactClickListener(this);
    
    /**
     * Responds to the result of the contact selection operation
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
	// Only successful results with request code 1 are handled; cancelled picks leave both fields
	// unchanged.
	if (resultCode == Activity.RESULT_OK){
	    switch (requestCode){
	    case 1:
		Uri uri= data.getData();
		contactLookup.loadByUri(uri);
		if (contactLookup.getDisplayName() == null){
		    nameView.setText("");
		}else{
		    nameView.setText(contactLookup.getDisplayName().toUpperCase());
		}
		if (contactLookup.getPhoneNumber() == null){
		    numberInput.setText("");
		}else{
		    // Setting the number also fires the watcher, just as the restored number did.
		    numberInput.setText(contactLookup.getPhoneNumber());
		}
	    }
	}
    }
    
    /**
     * Responds to the save button click
     */
    private View.OnClickListener okListener = new SaveNumberClickListener(this);
    
    /**
     *  Respond to the cancel button click
     */
    private View.OnClickListener cancelListener = new CancelResultClickListener(this);
    
    /**
     * Monitors for changes in the number text field
     */
    TextWatcher numberWatcher = new ContactFilterWatcher(this);

}
