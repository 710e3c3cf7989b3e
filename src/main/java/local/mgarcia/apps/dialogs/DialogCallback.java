package local.mgarcia.apps.dialogs;

public interface DialogCallback {
	
	/** 
	 * Result of the user interaction with the dialog 
	 * 
	 * @param result
	 * 	0 : ok
	 * 	1	: cancel
	 *  2 : dismissed (eg. HOME, BACK)
	 *  3 : hidden, no action invoked
	 */
	public abstract void onResult(int result);
	
}
