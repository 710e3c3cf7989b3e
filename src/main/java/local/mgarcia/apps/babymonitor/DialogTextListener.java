/*
 * When the dialog's button is pressed, reads the text typed into the given view and asks the
 * service to connect over Wi-Fi with it.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import local.mgarcia.apps.babymonitor.demo.R;

final class DialogTextListener implements DialogInterface.OnClickListener {
   private final View view;
   final BMWalkieTalkie talkie;

   DialogTextListener(BMWalkieTalkie talkie, View view) {
      super();
      this.talkie = talkie;
      this.view = view;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      // The view passed to the constructor must contain an AutoCompleteTextView with id
      // dialog_text, or this cast fails.
      EditText text = (AutoCompleteTextView)this.view.findViewById(R.id.dialog_text);
      // service is dereferenced directly, so it must be set; the text is passed unchanged,
      // including when it is empty.
      this.talkie.service.connectWifi(text.getText().toString());
   }
}
