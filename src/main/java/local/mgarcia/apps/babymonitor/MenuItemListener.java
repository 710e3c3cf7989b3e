/*
 * Sends popup menu item clicks to the activity's onOptionsItemSelected, so popup and options menu
 * items share one handler and its return value.
 */
package local.mgarcia.apps.babymonitor;

import android.view.MenuItem;

final class MenuItemListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener {
   final BMWalkieTalkie talkie;

   MenuItemListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      return this.talkie.onOptionsItemSelected(item);
   }
}
