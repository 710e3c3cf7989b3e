/*
 * Turns newlines into <br> so plain text keeps its line breaks when parsed as HTML into styled
 * text.
 */
package local.mgarcia.apps.util;

import android.text.Html;

public final class HtmlUtils {
	public static CharSequence toHtml(String text){
		return Html.fromHtml(text.replace("\n", "<br>"));	
	}
}
