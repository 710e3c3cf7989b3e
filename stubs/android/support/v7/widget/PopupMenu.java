package android.support.v7.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the support library's PopupMenu (appcompat is not on Maven Central): the platform
 * PopupMenu with the two members the app calls under their obfuscated names.
 */
public class PopupMenu extends android.widget.PopupMenu {

	public PopupMenu(Context context, View anchor) {
		super(context, anchor);
	}

	/** setOnMenuItemClickListener */
	public void a(final c listener) {
		setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return listener.a(item);
			}
		});
	}

	/** show */
	public void c() {
		show();
	}
}
