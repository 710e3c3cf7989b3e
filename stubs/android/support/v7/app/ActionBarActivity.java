package android.support.v7.app;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the support library's ActionBarActivity (appcompat is not on Maven Central): the
 * platform Activity with the members the app calls. It overrides no lifecycle method.
 */
public class ActionBarActivity extends Activity {

	public ActionBar getSupportActionBar() {
		// Never null here, unlike appcompat, where a theme without an action bar gives null.
		return new ActionBar(getActionBar());
	}

	/** The manifest's parent unless a screen overrides it. */
	public Intent getSupportParentActivityIntent() {
		return super.getParentActivityIntent();
	}

	/** Up navigation of the platform Activity asks the screen's getSupportParentActivityIntent for its parent. */
	@Override
	public Intent getParentActivityIntent() {
		return getSupportParentActivityIntent();
	}
}
