/*
 * Passes popup menu clicks to the activity's onOptionsItemSelected, so popup entries are handled
 * exactly like options menu entries and return the same consumed flag.
 */
package local.mgarcia.apps.babymonitor;

import android.view.MenuItem;

final class MenuItemListener2 implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener {
  final BMCangur activity;

  MenuItemListener2(BMCangur activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onMenuItemClick(MenuItem item) {
    return activity.onOptionsItemSelected(item);
  }
}
