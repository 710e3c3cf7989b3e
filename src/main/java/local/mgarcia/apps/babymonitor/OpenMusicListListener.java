/*
 * Dialog button handler that opens the LlistaMusiques activity. It builds the intent from the
 * application context and starts it from the BMCangur activity.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenMusicListListener implements DialogInterface.OnClickListener {
  final BMCangur activity;
  
  OpenMusicListListener (BMCangur activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    activity.startActivity(new Intent(activity.getApplicationContext(), LlistaMusiques.class));
  }
}
