package local.mgarcia.apps.babymonitor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds a managed dialog with onCreateDialog(int) only; this runs the
 * platform's own showDialog, which hands the Bundle to onCreateDialog(int, Bundle) as Android does.
 * Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class PlatformDialogShadow extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// @Direct calls Activity's own showDialog rather than this shadow, so the call does not
		// loop back here.
		return reflector(PlatformActivity.class, activity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface PlatformActivity {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
