// Stand-in for the margaritov ColorPickerDialog under its obfuscated name (net.margaritov.preference.colorpicker.b),
// as PopupEditorFragment calls it: the same dialog with the listener named a / a(int).
package net.margaritov.preference.colorpicker;

import android.content.Context;

public class b extends ColorPickerDialog {

	/** OnColorChangedListener */
	public interface a {
		void a(int color);
	}

	public b(Context context, int initialColor) {
		super(context, initialColor);
	}

	/** setOnColorChangedListener */
	public void a(final a listener) {
		setOnColorChangedListener(new OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				listener.a(color);
			}
		});
	}
}
