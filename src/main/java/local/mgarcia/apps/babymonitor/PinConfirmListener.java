/*
 * Reads a PIN typed into the dialog, converts it to a number and asks the service to connect with
 * it; an entry that cannot be used shows an error toast and turns the connect switch off.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import local.mgarcia.apps.babymonitor.demo.R;

final class PinConfirmListener implements DialogInterface.OnClickListener {
   private final View view;
   final BMWalkieTalkie talkie;

   PinConfirmListener(BMWalkieTalkie talkie, View view) {
      super();
      this.talkie = talkie;
      this.view = view;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      // The constructor's view must hold an AutoCompleteTextView with id dialog_text; it is looked
      // up on each click.
      EditText text = (AutoCompleteTextView)this.view.findViewById(R.id.dialog_text);

      // Every failure inside lands in the catch: an entry like "abc" or "" makes Long.valueOf
      // throw, and a null service throws on connectPin.
      try {
         String pin = text.getText().toString();
         // The entry is passed through decodePin ('*' back to '-') before parsing;
         // Long.valueOf then needs a plain decimal string.
         String digits = BMWalkieTalkie.decodePin(pin);
         this.talkie.service.connectPin(Long.valueOf(digits).longValue());
      } catch (Exception e) {
         // Short error toast, followed by switching the connect switch off.
         Toast toast = Toast.makeText(this.talkie.getApplicationContext(), R.string.err_pinIncorrecte, Toast.LENGTH_SHORT);
         toast.show();
         this.talkie.connectSwitch.setOn(false);
      }
   }
}
