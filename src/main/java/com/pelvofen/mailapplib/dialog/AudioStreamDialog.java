/*
 * Lets the user pick which Android audio stream to play on and reports it to an
 * AudioStreamListener as the matching AudioManager.STREAM_* constant. onCreateView wires seven
 * stream buttons and a cancel button. Each stream button sends the platform constant itself, not a
 * list position. Picking a stream does not close the dialog; the listener decides. Without a
 * listener only cancel has an effect, and it dismisses directly.
 */
package com.pelvofen.mailapplib.dialog;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

/**
 * Audio stream dialog.
 */
public class AudioStreamDialog extends AdDialogFragment {
	private static final String TAG = "AudioStreamDialog";
	
	/**
	 * Plain field set by newInstance or setListener. While null, the stream buttons do nothing.
	 */
	private AudioStreamListener listener;
	
	public interface AudioStreamListener {
		void onStreamSelected(DialogFragment dialog, int which);
		void onCancel(DialogFragment dialog);
	}
	
	public void setListener(AudioStreamListener listener) {
		this.listener = listener;
	}
	
	public static AudioStreamDialog newInstance(AudioStreamListener listener) {
		AudioStreamDialog f = new AudioStreamDialog();
		f.listener = listener;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Normal style and the default theme keep the title bar for the audio_stream title.
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		// The layout must contain every button ID used below, because each lookup is cast and used
		// at once.
		View rootView = inflater.inflate(R.layout.dialog_audio_stream, container, false);
		getDialog().setTitle(R.string.audio_stream);

		((Button) rootView.findViewById(R.id.btn_alarm)).setOnClickListener(new View.OnClickListener() {
		    // The value sent is the AudioManager constant, not the button's place in the layout,
		    // so reordering buttons in the layout needs no change here.
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_ALARM);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_dtmf)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_DTMF);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_music)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_MUSIC);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_notification)).setOnClickListener(new View.OnClickListener() {
		    // STREAM_NOTIFICATION is also the fallback VolumeDialog uses when nothing is stored
		    // under audio_stream.
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_NOTIFICATION);
		    	}
		    }
		});

		((Button) rootView.findViewById(R.id.btn_ring)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_RING);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_system)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_SYSTEM);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_voice_call)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_VOICE_CALL);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Without a listener, cancel dismisses here and prints and swallows any exception.
		    	// With a listener, onCancel must close the dialog.
		    	if (listener == null) {
		    		Log.w(TAG, "no listener");
		    		try {
		    			dismiss();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	} else {
		    		listener.onCancel(AudioStreamDialog.this);
		    	}
		    }
		});
		
		return rootView;
	}
	
}
