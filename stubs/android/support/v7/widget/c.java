package android.support.v7.widget;

import android.view.MenuItem;

/**
 * Stand-in for the support library's PopupMenu item click listener (appcompat is not on Maven
 * Central), under its obfuscated names: a(MenuItem) is onMenuItemClick.
 */
public interface c {
	boolean a(MenuItem item);
}
