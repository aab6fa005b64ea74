// Stand-in for the margaritov Android-Color-Picker ColorPickerDialog (net.margaritov.preference.colorpicker),
// which is not served by any registry: a dialog of colour swatches that starts at the given colour; tapping a
// swatch reports its colour to the OnColorChangedListener and closes the dialog.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final int COLUMNS = 6;

	private final int initialColor;
	private OnColorChangedListener listener;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		this.initialColor = initialColor;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		LinearLayout grid = new LinearLayout(getContext());
		grid.setOrientation(LinearLayout.VERTICAL);
		int[] colors = swatches();
		LinearLayout row = null;
		for (int i = 0; i < colors.length; i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				grid.addView(row);
			}
			final int color = colors[i];
			View swatch = new View(getContext());
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onColorChanged(color);
					}
					dismiss();
				}
			});
			row.addView(swatch, new LinearLayout.LayoutParams(size, size));
		}
		setContentView(grid);
	}

	/** The initial colour, then twelve hues bright and dark, then greys from white to black. */
	private int[] swatches() {
		int[] colors = new int[COLUMNS * 5];
		colors[0] = initialColor;
		for (int i = 0; i < 12; i++) {
			colors[1 + i] = Color.HSVToColor(new float[]{i * 30f, 1f, 1f});
			colors[13 + i] = Color.HSVToColor(new float[]{i * 30f, 1f, 0.6f});
		}
		for (int i = 0; i < 5; i++) {
			int v = 255 - i * 255 / 4;
			colors[25 + i] = Color.rgb(v, v, v);
		}
		return colors;
	}
}
