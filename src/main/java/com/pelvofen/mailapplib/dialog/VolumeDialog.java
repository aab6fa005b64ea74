/*
 * Picks an alert volume with a seek bar and returns it through a VolumeListener, with -1 meaning
 * use the default volume when the caller allows that. The bar's range is the maximum volume of the
 * stream stored under audio_stream in default shared preferences, with the notification stream as
 * fallback. Arguments supply the starting "volume", and the mere presence of "default" turns on a
 * checkbox that stands for -1. The bar and checkbox keep each other consistent: dragging unchecks
 * the box, and checking the box resets the bar to 0.
 */
package com.pelvofen.mailapplib.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

/**
 * Get alert volume dialog.
 */
public class VolumeDialog extends AdDialogFragment {
	private static final String TAG = "VolumeDialog";
	
	private VolumeListener listener;
	/**
	 * Looked up in onCreate so onCreateView can read the chosen stream's maximum volume.
	 */
	private AudioManager audioManager;
	
	public interface VolumeListener {
		void onVolumeSelected(DialogFragment dialog, int volume);
		void onCancel(DialogFragment dialog);
	}
	
	public void setListener(VolumeListener listener) {
		this.listener = listener;
	}
	
	public static VolumeDialog newInstance(VolumeListener listener) {
		VolumeDialog dlg = new VolumeDialog();
		dlg.listener = listener;
		return dlg;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, 0);
		audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int stream = prefs.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION);
		
		final Bundle args = getArguments();
		// Only the key's presence matters, not its value.
		final boolean hasDefault = args.containsKey("default");
		
		getDialog().setTitle(R.string.volume);
		final View rootView = inflater.inflate(R.layout.dialog_volume, container, false);
		// getInt returns 0 for a missing "volume". -1 is the marker for the default volume.
		final int volume = getArguments().getInt("volume");
		final CheckBox chk = (CheckBox) rootView.findViewById(R.id.chk);
		final SeekBar sekVolume = (SeekBar) rootView.findViewById(R.id.sek_volume);
		
		// Example: a stream whose maximum is 7 gives a bar from 0 to 7. setProgress clamps a
		// starting volume outside that range.
		sekVolume.setMax(audioManager.getStreamMaxVolume(stream));
		sekVolume.setProgress(volume);
		sekVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags uncheck the box. The setProgress(0) calls below pass fromUser
				// false, so checking the box does not immediately uncheck it.
				if (fromUser) {
					chk.setChecked(false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
		});
		
		if (hasDefault) {
			chk.setVisibility(View.VISIBLE);
			chk.setText(R.string.use_default_volume);
			// A volume of -1 checks the box and puts the bar at 0. The earlier setProgress(-1) was
			// already clamped to 0.
			if (volume == -1) {
				chk.setChecked(true);
				sekVolume.setProgress(0);
			} else {
				chk.setChecked(false);
			}
			chk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						sekVolume.setProgress(0);
					}
				}
			});
		} else {
			chk.setVisibility(View.GONE);
		}
		
		((Button) rootView.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Unlike cancel, OK with no listener only logs and leaves the dialog open.
		    	if (listener == null) {
		    		Log.e(TAG, "no listener");
		    	} else {
		    		// Example: with "default" present and the box checked, OK sends -1. Dragging
		    		// to 4 unchecks the box and sends 4. Without "default" the box is ignored.
		    		int selectedVolume = sekVolume.getProgress();
		    		// -1 selects the default volume
		    		if (hasDefault && chk.isChecked()) {
		    			selectedVolume = -1;
		    		}
		    		listener.onVolumeSelected(VolumeDialog.this, selectedVolume);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (listener == null) {
		    		Log.w(TAG, "no listener");
		    		try {
		    			dismiss();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	} else {
		    		listener.onCancel(VolumeDialog.this);
		    	}
		    }
		});

		return rootView;
	}

}
