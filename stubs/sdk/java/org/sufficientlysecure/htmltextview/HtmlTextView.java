// Small working replacement for HtmlTextView 1.x (org.sufficientlysecure.htmltextview), whose
// (String, boolean) form no registry serves: a TextView that shows HTML through Html.fromHtml, with
// working links. Images are not fetched; Html shows its placeholder for each <img>.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {

	public HtmlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param useLocalDrawables in the library, true takes <img> sources from the app's drawables
	 *            and false loads them by URL; neither is done here
	 */
	public void setHtmlFromString(String html, boolean useLocalDrawables) {
		setText(Html.fromHtml(html));
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
