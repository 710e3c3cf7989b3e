/*
 * Orders StringListStore items alphabetically, ignoring case. Both arguments must be Strings, or
 * the casts throw ClassCastException.
 */
package local.mgarcia.apps.storage;

import java.util.Comparator;

@SuppressWarnings("unchecked")
final class CaseInsensitiveComparator implements Comparator {
	final StringListStore owner;

	CaseInsensitiveComparator(StringListStore o) {
		this.owner = o;
	}

	public final int compare(Object o1, Object o2) {
		return ((String)o1).compareToIgnoreCase((String)o2);
	}
}
