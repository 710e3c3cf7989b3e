/*
 * Resolves a contact's display name from the device contacts provider, either by phone number or
 * by a phone-data row URI, and keeps the result in fields that the getters read back. Each load
 * call first clears displayName and then fills it from the first matching row, so a lookup with no
 * match leaves it null. Callers run a load method before reading getDisplayName or getPhoneNumber.
 */
package local.mgarcia.apps.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

/**
 * Utils to obtain contact data from its phone number
 */
public final class ContactLookup {

	/**
	 * Null until a load finds a row, and reset to null at the start of each load.
	 */
	String displayName;
	Context context;
	String phoneNumber;

	public ContactLookup(Context context) {
		this.context = context;
	}

	public final void loadByNumber(String incomingNumber) {
		Cursor cursor = null;
		displayName = null;
		phoneNumber = incomingNumber;

		// A null number skips the query, so both fields end up null.
		if (phoneNumber != null) {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(incomingNumber));
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { Contacts.DISPLAY_NAME }, null, null,
						null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToNext();
					displayName = cursor.getString(cursor
							.getColumnIndex(Contacts.DISPLAY_NAME));
					cursor.close();
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
	}

	public final void loadByUri(Uri uri) {
		// The last path segment is used as a Phone row id; a URI with no path segment makes this
		// line throw.
		String value = new String(uri.getLastPathSegment());
		Cursor cursor = null;
		displayName = null;
		// Unlike loadByNumber, query errors are not caught here and reach the caller; phoneNumber
		// keeps its previous value when no row matches.
		try {
			cursor = context.getContentResolver().query(Phone.CONTENT_URI, null,
					Phone._ID + " = ?", new String[] { value }, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				this.displayName = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
				this.phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER));
				cursor.close();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public final String getDisplayName() {
		return this.displayName;

	}

	public final String getPhoneNumber() {
		return this.phoneNumber;

	}
}
