/*
 * Sends feedback by email.
 */
package local.mgarcia.apps.babymonitor;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import local.mgarcia.apps.babymonitor.demo.R;

final class SendFeedbackClickListener implements View.OnClickListener
{
    final Contactar contactar;

    SendFeedbackClickListener(Contactar contactar)
    {
        this.contactar = contactar;
    }

    public final void onClick(View v)
    {
        // Only when both subject and body are non-empty is a mailto intent built and the screen
        // closed; otherwise the DLG_ERROR dialog shows and the screen stays open.
        if ((contactar.subjectField.getText().length() != 0) && (contactar.bodyField.getText().length() != 0)) {
            // The prefix takes the form "[<app_name> DEMO:<versio>]: " in demo builds, and has no
            // " DEMO" otherwise. The typed subject follows it.
            String subjectString = "[" + contactar.getText(R.string.app_name);
            if (contactar.demo) {
                subjectString += " DEMO";
            }
            subjectString += (":" + contactar.getText(R.string.versio) + "]: ");

            // Subject and body are encoded into the URI, so characters like '&' or '?' in them reach
            // the mail as typed.
            String mailToURL = "mailto:" +
                contactar.getText(R.string.email_autor).toString() +
                "?subject=" + Uri.encode(subjectString + contactar.subjectField.getText().toString()) +
                "&body=" + Uri.encode(contactar.bodyField.getText().toString());
            Uri mailToURI = Uri.parse(mailToURL);
            Intent sendMail = new Intent(Intent.ACTION_SENDTO);
            sendMail.setData(mailToURI);
            // If no app handles mailto, startActivity throws and finish() is never reached.
            contactar.startActivity(sendMail);
            contactar.finish();
        } else{
            // Subject or body is empty
            contactar.showDialog(Contactar.DLG_ERROR);
        }
    }
}
