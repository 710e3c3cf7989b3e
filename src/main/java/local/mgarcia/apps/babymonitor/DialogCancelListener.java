/*
 * On cancel of its dialog, unchecks mBtnReproduir and empties the banner through fixarTextBanner,
 * so neither keeps showing a choice that was never made.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
    final BMVideoWalkieTalkie talkie;

    DialogCancelListener(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        this.talkie.mBtnReproduir.setChecked(false);
        this.talkie.fixarTextBanner("");
    }
}
