/*
 * Closes the Contactar screen on click, without sending anything.
 */
package local.mgarcia.apps.babymonitor;

import android.view.View;

final class FinishClickListener implements View.OnClickListener
{
    final Contactar contactar;

    FinishClickListener(Contactar contactar)
    {
        this.contactar = contactar;
    }

    public final void onClick(View v)
    {
        contactar.finish();
    }
}
