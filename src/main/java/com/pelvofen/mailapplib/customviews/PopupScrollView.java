/*
 * ScrollView whose one- and two-argument constructors pass straight to the superclass, with no
 * added behavior.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PopupScrollView extends ScrollView {

	public PopupScrollView(Context context) {
		super(context);
	}
	
	public PopupScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
