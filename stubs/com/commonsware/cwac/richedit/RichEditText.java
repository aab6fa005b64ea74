// Stand-in for CommonsWare's cwac-richedit RichEditText (com.commonsware.cwac.richedit.RichEditText), which is not
// served by any registry. The app only shows styled (Spanned) text in it, which a plain EditText does.
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class RichEditText extends EditText {

	public RichEditText(Context context) {
		super(context);
	}

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RichEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
