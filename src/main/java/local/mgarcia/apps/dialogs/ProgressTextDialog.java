/*
 * Extends ProgressDialog with methods that hide its number and percent text views through
 * reflection on the parent class's fields.
 */
package local.mgarcia.apps.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class allows removing text fields from ProgressDialog
 */

@SuppressWarnings("deprecation")
public class ProgressTextDialog extends ProgressDialog {

	private static final String TAG = ProgressTextDialog.class.getSimpleName();

	public ProgressTextDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public final void hideProgressNumber() {
		hideView("setVisibility", "mProgressNumber");
	}

	public final void hideProgressPercent() {
		hideView("setVisibility", "mProgressPercent");
	}
	
	/**
	 * Scans the fields declared by the runtime class's direct superclass for one whose name
	 * matches viewString ignoring case, then calls TextView.setVisibility(View.GONE) on its value.
	 * Reflection errors, a missing field, or a null or non-TextView value are all swallowed and
	 * leave the view as it was.
	 */
	private void hideView(String methodName, String viewString) {
		try {
			Class<?> types[] = new Class[] { int.class };
			Method method = TextView.class.getMethod(methodName, types);
			Field[] declaredFields = this.getClass().getSuperclass()
					.getDeclaredFields();
			for (Field field : declaredFields) {
				String name = field.getName();
				if (name.equalsIgnoreCase(viewString)) {
					field.setAccessible(true);
					method.invoke(field.get(this), View.GONE);
				}
			}
		} catch (Exception e) {
		}
	}

}
