/*
 * Plays mail alerts through one shared instance, using a MediaPlayer file or URI, TextToSpeech
 * text, vibration, or a mix of these. The schedule methods turn ContentValues into an
 * AlertSettings and pass it through playAlert to handleAlert, which drops, queues or plays the
 * alert. Before playing, the inner PriorityController may raise the volume, set the ringer to
 * normal, lift the priority interruption filter or move the alert to the music stream. Playback
 * end, player errors, TTS completion and cancellation all lead to onPlaybackFinished. That method
 * replays repeats, puts volume, ringer and filter back, and starts the next queued entry. The
 * binder stub and the call-state listener drive the same player directly, sharing streamType, the
 * saved volume and ringer values, repeatsLeft and the queue with the alert path.
 */
package com.pelvofen.mailapplib.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.AlertSettings;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SoundAlertManager {
    private static final String LOG_TAG = "SoundAlertManager";
    private PlaybackListener callback;

    /**
     * Told true by startPlayback once it has a non-empty sound to load, and false by
     * onPlaybackFinished after the player has been released.
     */
    interface PlaybackListener {
        void onPlay(boolean playing);
    }

    /**
     * Created by the first getInstance call and kept for the life of the process, together with
     * the Context passed on that first call.
     */
    @SuppressLint("StaticFieldLeak")
    private static SoundAlertManager instance;
    /**
     * Pre-incremented by every schedule method, so the first alert gets id 1.
     */
    private static int alertCounter;

    /**
     * Becomes null after closePlayer; startPlayback and handleAlert create a new player when they
     * need one.
     */
    private MediaPlayer player;
    /**
     * Set true only by the binder paths playSound and playTts, and cleared by handleAlert and
     * onPlaybackFinished; stopIfPlaying does nothing while it is false.
     */
    private boolean playing = false;

    private final Context context;
	private AudioManager audioManager = null;

    /**
     * Set just before the MediaPlayer starts and cleared at the end of onPlaybackFinished;
     * isQueueBlocked reads it to tell whether an alert is in progress.
     */
    private AlertSettings currentAlert;
    private CallStateListener phoneListener;
    /**
     * -1 means there is nothing to restore; otherwise restoreVolume writes this value back to
     * streamType after the alert and resets it to -1.
     */
    private int savedVolume = -1;
    /**
     * Ringer mode captured before an override switches the ringer to normal; -1 means
     * restoreVolume leaves the ringer alone.
     */
    private int savedRingerMode = -1;

	public void setCallback(PlaybackListener callback) {
        this.callback = callback;
    }

	/**
	 * BUSY holds an alert that arrived while something else was sounding and is replayed through
	 * handleAlert. SPLIT holds an alert whose source text is spoken once the current sound ends.
	 */
	private static class AlertQueueEntry {
		private enum PlayType { BUSY, SPLIT, }
		private AlertSettings alert;
		private PlayType type;
	}
	/**
	 * Maps a sound file to the elapsedRealtime millisecond value of its last play or vibration,
	 * for the 10-second cooldown.
	 */
	private final Hashtable<String, Long> lastPlayedTimes;
	private final ArrayList<AlertQueueEntry> queue;
	/**
	 * Guards queue where onPlaybackFinished dequeues and where handleAlert queues busy alerts;
	 * enqueue itself takes no lock.
	 */
	private final Object queueLock;
	private final SharedPreferences prefs;
	private final PriorityController priorityController;
    private final TextToSpeech tts;

	private boolean ttsReady = false;
	/**
	 * Re-read from the "audio_stream" preference at the start of every handleAlert.
	 * PriorityController may switch it to STREAM_MUSIC for the current alert, and playSound
	 * overwrites it with the caller's stream.
	 */
	private int streamType = AudioManager.STREAM_NOTIFICATION;
	/**
	 * True only while playAlert is inside handleAlert, so isAlertPlaying(false) reports busy while
	 * an alert is still being decided.
	 */
	private boolean inPriorityAlert = false;
    /**
     * Toggled through the binder's setMuted; when false, handleAlert logs each alert and plays
     * nothing.
     */
    private boolean soundEnabled = true;
    
    /**
     * One-shot request to run makeAudible; every place that honours it clears it straight after.
     */
    private boolean makeAudibleOnPlay;
    
    /**
     * Number of extra full replays that onPlaybackFinished still performs before it finishes the
     * alert; cancelPlayback zeroes it so a stop is not undone by a replay.
     */
    private int repeatsLeft = 0;

    /**
     * Per-alert state for volume, ringer and interruption-filter overrides. beginPriority starts
     * it from handleAlert, applyPriorityOverride or setVolumeForAlert change the device, and
     * restoreAfterAlert followed by resetPriority undo it from onPlaybackFinished.
     */
    private class PriorityController {
        /**
         * Stamped when requestPriorityFilter asks for a filter change; nonzero means a change is
         * pending. FILTER_LISTENER clears it when the change arrives, and requestPriorityFilter
         * treats a still-nonzero value after its wait as a slow change.
         */
        private long filterChangeStart = 0;
        /**
         * Interruption filter that restoreAfterAlert writes back after the alert; -1 means the
         * filter was not touched.
         */
        private int filterToRestore = -1;
        private AlertSettings alert;
        /**
         * Replaced in every beginPriority, because a CountDownLatch cannot be reset;
         * FILTER_LISTENER counts it down so requestPriorityFilter can stop waiting early.
         */
        private CountDownLatch filterLatch;

        final NotificationAccessService.Listener FILTER_LISTENER = new NotificationAccessService.Listener() {
            @Override
            public void onInterruptionChanged() {
                try {
                    // Only reacts while a change requested by this class is pending, so filter
                    // changes made elsewhere are ignored.
                    if (filterChangeStart != 0) {
                        filterLatch.countDown();
                        long measuredTime = System.currentTimeMillis() - filterChangeStart;
                        if (canAccessFilter())
                            Logger.info(LOG_TAG, "Interrupt filter change: " + MailAppService.notificationListener.getInterruptionFilter() + " required: " + measuredTime + " milliseconds");
                        filterChangeStart = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        /**
         * True only when the listener service instance exists and the platform is Lollipop or
         * newer, where the interruption-filter calls are available.
         */
        private boolean canAccessFilter() {
            if (MailAppService.notificationListener == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return true;
            return false;
        }

        public void beginPriority(AlertSettings alert) {
            this.alert = alert;
            // Registers only above Lollipop. On Lollipop itself the latch is never counted down,
            // so requestPriorityFilter waits the full 256 ms.
            if (canAccessFilter() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                MailAppService.notificationListener.setListener(FILTER_LISTENER);
            else
                Logger.warn(LOG_TAG, "Cannot register Interrupt Filter Changed Listener");
            this.filterLatch = new CountDownLatch(1);
        }

        /**
         * Clears the alert and any pending change stamp and detaches the listener; it runs after
         * restoreAfterAlert, which still needs filterToRestore.
         */
        public void resetPriority() {
            this.alert = null;
            filterChangeStart = 0;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    MailAppService.notificationListener.clearListener();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the volume of the current streamType, which handleAlert has just loaded from
         * preferences.
         */
        private boolean isVolumeZero() {
            int volume = audioManager.getStreamVolume(streamType);
            if (volume <= 0) {
                Logger.info(LOG_TAG, "Device volume 0, assume silent profile ON, only commonality between different manufacturers implementations");
                return true;
            }
            return false;
        }

        /**
         * Returns true only for the priority filter. Alarms-only and none count as not priority,
         * and an unknown filter is logged as missing notification access.
         */
        private boolean isPriorityOnly() {
            if (!canAccessFilter()) {
                Logger.info(LOG_TAG, "Warning notification listener service null");
                return false;
            }
            int filter = MailAppService.notificationListener.getInterruptionFilter();
            if (filter == NotificationListenerService.INTERRUPTION_FILTER_PRIORITY) {
                Logger.info(LOG_TAG, "Device is in priority interrupt only mode");
                return true;
            } else if (filter == NotificationListenerService.INTERRUPTION_FILTER_UNKNOWN) {
                Logger.info(LOG_TAG, "App does not have Settings -> 'Sounds & Notifications' -> 'Notification access' [Cannot determine if priority mode is on]");
            }
            return false;
        }

        /**
         * Both gates must pass: the app-wide "app_notifications_priority" preference and this
         * alert's overrideDowntime being exactly 1.
         */
        private boolean isPriorityAllowed(int downtimeAllowed) {
            if (prefs.getBoolean("app_notifications_priority", false) == false) {
                Logger.info(LOG_TAG, "** Warning **: The 'Downtime Priority Alerts' setting in the app is set to NO");
            } else if (downtimeAllowed != 1) {
                Logger.info(LOG_TAG, "** Warning **: This specific alert is set to OFF for priority downtime in the app settings");
            } else {
                Logger.info(LOG_TAG, "The app is cleared to send during priority mode");
                return true;
            }
            return false;
        }

		/**
		 * Makes the current alert audible on the notification stream, either by overriding
		 * a zero volume or by changing the priority interrupt filter.
		 */
		public void applyPriorityOverride() {
			// Overrides only apply to the notification stream; an alert routed to another stream
			// is left at that stream's volume.
			if (streamType != AudioManager.STREAM_NOTIFICATION) {
				Log.d(LOG_TAG, "User has changed the audio channel for alerts -- overrides unnecessary");
				return;
			}
			if (alert == null) return;

            int initialVolume = audioManager.getStreamVolume(streamType);
            boolean priorityMode = prefs.getBoolean("app_notifications_priority", false);

            // The silent override wins when the volume is zero and the alert may override silence.
            // Otherwise the priority filter is tried whenever the global priority preference is
            // on.
            if (initialVolume <= 0 && alert.overrideSilent == true) {
                applySilentOverride();
            } else if (priorityMode == true) {
                applyPriorityFilter();
            }
        }

		private void restoreAfterAlert() {
			// Volume and ringer go back first. The filter is restored only if an override recorded
			// one, after a 250 ms sleep on the calling thread.
			restoreVolume();
			if(filterToRestore != -1) {
				try {
					Thread.sleep(250);
				} catch(Exception e) {e.printStackTrace();}

                if (canAccessFilter())
                    MailAppService.notificationListener.setInterruptionFilter(filterToRestore);
				filterToRestore = -1;
			}
		}

		/**
		 * Ringer mode is restored only with notification-policy access, but both saved values are
		 * reset to -1 either way, so a failed restore is not retried.
		 */
		private void restoreVolume() {
			if(savedRingerMode >= 0) {
				if(hasPolicyAccess()) {
					audioManager.setRingerMode(savedRingerMode);
				}
				savedRingerMode = -1;
			}
			if(savedVolume >= 0) {
                try {
                    audioManager.setStreamVolume(streamType, savedVolume, 0);
                } catch (SecurityException se) {
					Logger.error(LOG_TAG, "Device is preventing eNotify from restoring the volume after an override: " + se.getMessage());
				}
				savedVolume = -1;
			}
		}

		/**
		 * Asks for INTERRUPTION_FILTER_ALL, then waits at most 256 ms on filterLatch. Success is
		 * judged by reading the filter back afterwards, not by whether the latch fired.
		 */
		private boolean requestPriorityFilter() {
			filterChangeStart = System.currentTimeMillis();
            if(!canAccessFilter()) return false;
            MailAppService.notificationListener.setInterruptionFilter(NotificationListenerService.INTERRUPTION_FILTER_ALL);
			Log.d(LOG_TAG, "Changing the interrupt filter: " + NotificationListenerService.INTERRUPTION_FILTER_ALL);
			try {
				// A timeout returns without throwing; the catch only covers an interrupted wait.
				filterLatch.await(256, TimeUnit.MILLISECONDS);
				if(filterChangeStart != 0) {
					long measuredTime = System.currentTimeMillis() - filterChangeStart;
					Logger.info(LOG_TAG, "Changing interrupt filter taking a long time: " + measuredTime + " milliseconds");
					filterChangeStart = 0;
				}
			} catch(Exception e) {
				Logger.warn(LOG_TAG, "Latch was interrupted");
			}

			if(MailAppService.notificationListener.getInterruptionFilter() == NotificationListenerService.INTERRUPTION_FILTER_ALL) {
				Log.d(LOG_TAG, "The app able to penetrate priority filter");
				return true;
			}
			Log.w(LOG_TAG, "The app unable to penetrate priority filter");
			return false;
		}

		/**
		 * Runs only when the device is actually in priority mode and the alert allows downtime. On
		 * success it sets the alert volume on the notification stream and records the priority
		 * filter for restoration. On failure it puts the original filter back and plays on the
		 * music stream instead.
		 */
		private void applyPriorityFilter() {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				Log.d(LOG_TAG, "Device is pre lollipop");
				return;
			}
			if(alert.overrideDowntime == 0) {
				Log.d(LOG_TAG, "Alert not set for priority downtime");
				return;
			}
			if(!canAccessFilter() || !MailAppService.notificationListener.hasNotificationAccess()) {
				Log.w(LOG_TAG, "The app is not checked under 'Notification Access': Alert sounds not possible in 'Priority' mode");
				return;
			}

			// Stays 0 when the filter cannot be read, which is not the priority value, so the
			// method returns below.
			int filterMode = 0;
			if(canAccessFilter())
				filterMode = MailAppService.notificationListener.getInterruptionFilter();

			Log.i(LOG_TAG, "The current notification interrupt filter: " + MailAppService.notificationListener.describeInterruptionFilter());
			if(filterMode != NotificationListenerService.INTERRUPTION_FILTER_PRIORITY) { //if not priority mode
				Logger.debug(LOG_TAG, "filter not set to priority mode");
				return;
			}

			if(!requestPriorityFilter()) {
				Logger.info(LOG_TAG, "Using alternate channel to ensure sound plays");
				if(canAccessFilter())
					MailAppService.notificationListener.setInterruptionFilter(filterMode);
				// Fall back to the music stream when the priority filter cannot be changed
				streamType = AudioManager.STREAM_MUSIC;
				// Example: alert.volume is -1 and the notification volume is 5, so the music
				// stream is set to 5 and sounds as loud as notifications would have.
				int userVolume = alert.volume != -1 ? alert.volume : audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				setVolumeForAlert(userVolume);
				return;
			}
			setVolumeForAlert(alert.volume);
			filterToRestore = filterMode;
		}

		/**
		 * Escalates in steps. It returns if the volume is already above zero. It then tries ringer
		 * normal plus an explicit volume, then lifting the priority filter. If the filter cannot
		 * be read or changed, it falls back to the music stream at overrideVolume.
		 */
		private void applySilentOverride() {

			if(!alert.overrideSilent) {
				Log.d(LOG_TAG, "Alert not set to override silent");
				return;
			}
			if(streamType != AudioManager.STREAM_NOTIFICATION) {
				Logger.info(LOG_TAG, "User has requested alerts on non-notification channel: " + streamType);
				return;
			}

			boolean preLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
			boolean notificationAccess = canAccessFilter() && MailAppService.notificationListener.hasNotificationAccess();

			// Stays -1 without notification access; restoreAfterAlert treats -1 as nothing to
			// restore.
			int priorityInterruptModeOn = -1; // If the device is pre-lollipop or the app isn't allowed notificationAccess
			if(notificationAccess && canAccessFilter())
				priorityInterruptModeOn = MailAppService.notificationListener.getInterruptionFilter();

			int currVolume = audioManager.getStreamVolume(streamType);

			Logger.info(LOG_TAG, "Pre Lollipop: " + preLollipop + ", Notification Access: " + notificationAccess + ", Current Downtime Setting: " + priorityInterruptModeOn + ", Alert Allowed in Priority: " + alert.overrideDowntime + ", Volume: " + currVolume);

			if(currVolume > 0) {
				Logger.info(LOG_TAG, "Notification volume is greater than 0, STREAM_NOTIFICATION ready to play");
				return;
			}

			tryOverrideSilent();
			int overrideVolume = audioManager.getStreamVolume(streamType);
			if(overrideVolume > 0) {
				Logger.info(LOG_TAG, "Silent profile successfully overridden, volume: " + overrideVolume);
				// The filter was not changed on this path, so restoring later writes back the same
				// value read above, or does nothing when it is -1.
				filterToRestore = priorityInterruptModeOn;
				return;
			}

			// Without notification access the filter cannot be lifted, so the alert moves to
			// STREAM_MUSIC, which the silent profile does not mute in the same way.
			if(!canAccessFilter() || !MailAppService.notificationListener.hasNotificationAccess()) {
				Log.w(LOG_TAG, "The app not checked under 'Notification Access': Alert sounds not possible in 'Priority' mode");
				streamType = AudioManager.STREAM_MUSIC;
				setVolumeForAlert(alert.overrideVolume);
				return;
			}

			if(!requestPriorityFilter()) {
				Logger.info(LOG_TAG, "Using alternative channel to ensure sound plays");
				if(canAccessFilter())
					MailAppService.notificationListener.setInterruptionFilter(priorityInterruptModeOn);
				streamType = AudioManager.STREAM_MUSIC;
				setVolumeForAlert(alert.overrideVolume);
				return;
			}
			// Success path: the filter is now ALL, so the notification stream gets overrideVolume
			// and the original filter is restored after playback.
			setVolumeForAlert(alert.overrideVolume);
			filterToRestore = priorityInterruptModeOn;
		}

		/**
		 * Swallows any exception from the override, so a refused ringer or volume change still
		 * lets applySilentOverride go on to its filter and music-stream fallbacks.
		 */
		private void tryOverrideSilent() {
			try {
				overrideSilentIfNeeded();
			} catch (Exception e) {
				Logger.error(LOG_TAG, "Handle override silent error: " + e.getMessage());
			}
		}

		private void overrideSilentIfNeeded() {
			if(alert.overrideSilent) {
				//if silent mode and volume at 0
				int volume = audioManager.getStreamVolume(streamType);
				// Acts only at a volume of exactly 0. The ringer mode is saved even without policy
				// access, and restoreVolume checks access again before writing it back.
				if(volume == 0) {
					Log.i(LOG_TAG, "Override silent on: Volume =  " + volume);
					savedRingerMode = audioManager.getRingerMode();
					if(hasPolicyAccess()) {
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					}

					int overrideVolume = alert.overrideVolume;
					// Example: overrideVolume 0 becomes 3, so the alert sounds at 3 and
					// restoreVolume later puts the stream back to 0 because savedVolume is 0.
					if(overrideVolume < 1) {
						overrideVolume = 3;
						Logger.info(LOG_TAG, "Overriding silent: Override volume: " + 0 + ", Changing to:  " + overrideVolume);
					}

					audioManager.setStreamVolume(streamType, overrideVolume, 0);
					savedVolume = 0;
					Logger.info(LOG_TAG, "Overriding silent: Volume = " + overrideVolume);
				}
			} else if(makeAudibleOnPlay) {
				makeAudible();
				makeAudibleOnPlay = false;
			}
		}

		/**
		 * Before Android N this is always true. From N on, changing the ringer mode needs the user
		 * to grant notification-policy access.
		 */
		private boolean hasPolicyAccess() {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if(!notificationManager.isNotificationPolicyAccessGranted()) {
					Logger.warn(LOG_TAG, "Cannot set ringer mode: user permission not granted");
					return false;
				}
			}
			return true;
		}

		/**
		 * A level of -1 keeps the current volume. Example: current 4, requested 7, read back 7, so
		 * savedVolume becomes 4 and is restored after the alert. If the device keeps 4, nothing is
		 * saved and nothing is restored.
		 */
		private void setVolumeForAlert(int volumeLevel) {
			int currentVolume = audioManager.getStreamVolume(streamType);

			String logLevel = "default";
			if(volumeLevel > -1)
					logLevel = volumeLevel + "";
			Logger.info(LOG_TAG, "volume set to: " + currentVolume + ", alert set to: " + logLevel);
			// -1 keeps the current volume
			if(volumeLevel != -1 && volumeLevel != currentVolume) {
				Logger.info(LOG_TAG, "adjusting volume to:  " + logLevel);
                audioManager.setStreamVolume(streamType, volumeLevel, 0);
				if(volumeLevel == audioManager.getStreamVolume(streamType)) {
					Logger.info(LOG_TAG, "Volume adjusted:  " + logLevel);
					savedVolume = currentVolume;
				} else {
					Log.d(LOG_TAG, "Cannot change volume. Silent profile on?");
				}
			}
			// A pending make-audible request is honoured only for alerts whose own volume is 0.
			if(makeAudibleOnPlay == true && alert.volume == 0) {
				makeAudible();
				makeAudibleOnPlay = false;
			}
		}
	}
	
	/**
	 * Synchronized so that two threads cannot both construct an instance; the context argument is
	 * ignored once an instance exists.
	 */
	public static synchronized SoundAlertManager getInstance(Context context)
	{
		SoundAlertManager instance = null;
        if(SoundAlertManager.instance != null)
            instance = SoundAlertManager.instance;

		if (instance == null) {
			instance = new SoundAlertManager(context);
            SoundAlertManager.instance = instance;
		}
		return instance;
	}

	private SoundAlertManager(Context context) {
        this.player = new MediaPlayer();
        this.lastPlayedTimes = new Hashtable<>();
        this.queue = new ArrayList<>();
        this.queueLock = new Object();

        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.priorityController = new PriorityController();
        // Engine setup is asynchronous. ttsReady turns true when onInit runs, whatever status it
        // reports, and until then isTtsSpeaking answers false.
        tts = new TextToSpeech(this.context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ttsReady = true;
            }
        });

		try {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			Logger.error(LOG_TAG, "Device error: Faulty media player framework");
		}
	}
	
	/**
	 * Starts call-state monitoring so CallStateListener can pause the player during calls; stop
	 * undoes it and does nothing if start was never called.
	 */
	void start() {
		Log.i(LOG_TAG, "MusicService::onCreate()");
		phoneListener = new CallStateListener();
		phoneListener.startListening();
	}
	
	void stop() {
		Log.i(LOG_TAG, "MusicService::onCreate()");
		if(phoneListener != null) {
            phoneListener.stopListening();
        }
	}
	
	/**
	 * Stops only a playing player, then releases it and drops the reference, so later code must
	 * create a new MediaPlayer.
	 */
	private void closePlayer() {
		if(this.player != null) {
            Logger.debug(LOG_TAG, "Closing Player");
            if(this.player.isPlaying()) {
                this.player.stop();
            }
			this.player.release();
			this.player = null;
		}
	}
	
	/**
	 * Counts an alert still being decided inside playAlert as active, in addition to sounding
	 * media or speech.
	 */
	public boolean isAlertActive() {
		try {
			return isAlertPlaying(false) || isTtsSpeaking();
		}
		catch (Exception e) {
			Log.i(LOG_TAG, e.getMessage());
		}
		return false; 
	}

    private void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    /**
     * Vibrates without any sound. Missing keys are caught and logged, leaving the defaults, and -1
     * is passed as the repeat index.
     */
    synchronized void applyVibration(ContentValues cvAlert, ContentValues cvAppSettings) {
        AlertSettings as = new AlertSettings();
		try
		{
			as.vibrateOnSound = cvAlert.getAsInteger("vibrateOnSound");
			as.pattern = cvAppSettings.getAsString("pattern");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if(AppHelper.shouldVibrate(context, as.vibrateOnSound, true)) {
			AppHelper.vibratePattern(context, as.pattern, -1);
		}
	}

    /*
     * Builds the alert settings from the given values and plays the alert.
     */
	synchronized void scheduleAlert(ContentValues cvAlert, ContentValues cvConfig, String alertLabel) {
		// Keys read outside the try block must be present. getAsInteger returns null for a missing
		// key, and unboxing that null throws NullPointerException out of this method.
		AlertSettings as = new AlertSettings();
        as.id = ++alertCounter;
        as.overrideDowntime = cvAlert.getAsInteger("overrideDowntime");
		as.overrideSilent = cvAlert.getAsInteger("overrideSilent") == 1;
		as.overrideVolume = cvAlert.getAsInteger("overrideVolume");
		as.volume = cvAlert.getAsInteger("volume");
		as.repeat = cvAlert.getAsInteger("repeat") == 1;
        as.repeatCount = cvAlert.getAsInteger("repeatCount");
		// A stored count of -1 is turned into Integer.MAX_VALUE so that a continuously repeating
		// alert keeps replaying until cancelled.
		if (as.repeatCount == -1)
			as.repeatCount = Integer.MAX_VALUE;
		as.repeatInterval = cvAlert.getAsInteger("repeatInterval");
		as.soundFile = cvAlert.getAsString("soundFile");
		as.soundType = cvAlert.getAsInteger("soundType");
		as.displayName = cvAlert.getAsString("displayName");
		as.source = alertLabel;
		
		try
		{
			as.vibrateOnSound = cvAlert.getAsInteger("vibrateOnSound");
			as.pattern = cvConfig.getAsString("pattern");
			as.repeatIndex = cvConfig.getAsInteger("repeat_index");
			// enabled is a static field, so each scheduled alert overwrites the single value that
			// isQueueBlocked later reads.
			AlertSettings.enabled = cvAlert.getAsInteger("enabled");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

        as.ttsOn = cvAlert.getAsInteger("ttsOn");
        as.ttsSpeed = cvAlert.getAsInteger("ttsSpeed");
        as.ttsPauses = cvAlert.getAsInteger("ttsPauses");
        as.ttsPitch = cvAlert.getAsInteger("ttsPitch");

        playAlert(as);
	}

    /**
     * Builds a one-shot alert: repeats are forced off, and overrideSilent and overrideVolume are
     * copied only when present. Volume, downtime and TTS fields are not set here.
     */
    synchronized void scheduleOverrideAlert(ContentValues cvAlert, ContentValues cvAppSettings, String alertLabel) {
        if(cvAlert == null) {
            Log.e(LOG_TAG, "SoundVibrateManager: RequestBatteryAlert: ContentValues null");
            return;
        }

        AlertSettings as = new AlertSettings();
        as.id = ++alertCounter;
        if(cvAlert.containsKey("overrideSilent")) {
            as.overrideSilent = cvAlert.getAsInteger("overrideSilent") == 1;
        }
        if(cvAlert.containsKey("overrideVolume")) {
            as.overrideVolume = cvAlert.getAsInteger("overrideVolume");
        }

        as.repeat = false;
        as.repeatCount = 0;
        as.repeatInterval = 0;
        as.soundFile = cvAlert.getAsString("soundFile");
        as.soundType = cvAlert.getAsInteger("soundType");
        as.displayName = cvAlert.getAsString("displayName");
        as.source = alertLabel;

        try
        {
            as.vibrateOnSound = cvAlert.getAsInteger("vibrateOnSound");
            as.pattern = cvAppSettings.getAsString("pattern");
            as.repeatIndex = cvAppSettings.getAsInteger("repeat_index");
            AlertSettings.enabled = cvAlert.getAsInteger("enabled");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        playAlert(as);
	}
	
	/**
	 * Copies only the silent-override fields and the sound. The per-alert volume, downtime, repeat
	 * and TTS fields are not set here.
	 */
	synchronized void scheduleAlertWithVolume(ContentValues cvAlert, ContentValues cvConfig, String source) {
		AlertSettings as = new AlertSettings();
        as.id = ++alertCounter;

		as.overrideSilent = cvAlert.getAsInteger("overrideSilent") == 1;
		as.overrideVolume = cvAlert.getAsInteger("overrideVolume");
		as.soundFile = cvAlert.getAsString("soundFile");
		as.soundType = cvAlert.getAsInteger("soundType");
		as.displayName = cvAlert.getAsString("displayName");
		as.source = source;
		
		try
		{
			as.vibrateOnSound = cvAlert.getAsInteger("vibrateOnSound");
			as.pattern = cvConfig.getAsString("pattern");
			as.repeatIndex = cvConfig.getAsInteger("repeat_index");
			AlertSettings.enabled = cvAlert.getAsInteger("enabled");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

        playAlert(as);

	}

	/**
	 * inPriorityAlert marks the whole decision and override phase as busy, and the finally clears
	 * it even if handleAlert throws.
	 */
	private synchronized void playAlert(AlertSettings as) {
		try {
			this.inPriorityAlert = true;
			handleAlert(as);
		}
		finally {
			this.inPriorityAlert = false;
		}
	}

    /**
     * Loads but does not start the sound; the caller calls start. Type 8 is resolved through
     * AppHelper, type 64 is parsed as a URI, and any other type is a file path. An empty name
     * returns before the callback fires, and an IOException goes straight to onPlaybackFinished.
     */
    private void startPlayback(String soundFile, int soundType) {
        try {
            if(TextUtils.isEmpty(soundFile))
                return;
            if(this.callback != null) {
                this.callback.onPlay(true);
            }
            if(this.player != null) {
                // The previous player is released before a new one is built, so only one
                // MediaPlayer holds resources at a time.
                this.player.release();
            }
            this.player = new MediaPlayer();
            this.player.reset();
            this.player.setAudioStreamType(streamType);
            this.player.setWakeMode(this.context, PowerManager.PARTIAL_WAKE_LOCK);
            if (soundType == 8) {
                Uri alert = AppHelper.resolveSoundUri(context, soundType, soundFile);
                this.player.setDataSource(this.context, alert);
            } else if(soundType == 64) {
                this.player.setDataSource(this.context, Uri.parse(soundFile));
            } else {
                File file = new File(soundFile);
                FileInputStream fis = new FileInputStream(file);
                // MediaPlayer takes its own reference to the descriptor, which allows the stream
                // to be closed right after setDataSource.
                this.player.setDataSource(fis.getFD());
                fis.close();
            }
            // prepare is synchronous, so the player is ready when this method returns and the
            // caller can start it immediately.
            this.player.prepare();
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.i(LOG_TAG, "onCompletion");
                    onPlaybackFinished();
                }
            });
            this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Log.i("", "");
                }
            });
            this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.w(LOG_TAG, "onError: " + what);
                    // Returning true marks the error as handled, so MediaPlayer does not also fire
                    // the completion listener and onPlaybackFinished runs only once for the
                    // failure.
                    onPlaybackFinished();
                    return true;
                }
            });

        } catch (IOException e) {
            this.onPlaybackFinished();
        }
    }

    /**
     * Every end of playback meets here: completion, player error, TTS done or error, load failure,
     * cancellation and the unplayable-type path. It either replays or tears down, then starts at
     * most one queued entry.
     */
    private void onPlaybackFinished() {
        if(audioManager.getStreamVolume(streamType) < 0) {
            Logger.warn(LOG_TAG, "Warning: Attempted to play alert, but volume was 0. Notifications silenced?");
        }

        // Example: repeatsLeft 2 gives three plays in total. Each replay seeks to 0 and returns
        // early, so volume, filter and queue are untouched until the last play ends.
        if(this.repeatsLeft > 0) {
            this.repeatsLeft--;
            try {
                player.seekTo(0);
                player.start();
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Problem with continuous repeating alert: " + e.getMessage());
                this.repeatsLeft = 0;
            }
            return;
        } else if(playing) {
            playing = false;
        }
        closePlayer();
        if(this.callback != null) {
            this.callback.onPlay(false);
        }
        // Overrides are undone only after the player is closed, so the restored lower volume never
        // cuts off the alert.
        if(priorityController != null) {
            priorityController.restoreAfterAlert();
            priorityController.resetPriority();
        }
        synchronized(queueLock) {
            if(this.queue.size() > 0) {
                // The queue is first in, first out. A BUSY entry goes back through handleAlert
                // with all its checks, and a SPLIT entry speaks the alert's source text; both
                // later return here when they finish.
                AlertQueueEntry entry = this.queue.remove(0);
                if(entry.type == AlertQueueEntry.PlayType.BUSY) {
                    Logger.info(LOG_TAG, "Playing: Tried to play before but player was busy");
                    handleAlert(entry.alert);
                } else if(entry.type == AlertQueueEntry.PlayType.SPLIT) {
                    Logger.info(LOG_TAG, "Playing TTS: ");
                    this.speak(entry.alert.source, entry.alert.ttsSpeed, entry.alert.ttsPauses, entry.alert.ttsPitch);
                } else {
                    Log.w(LOG_TAG, "Cannot determine why alert is in the TTS queue");
                }
            }
        }
        this.currentAlert = null;
    }

    /**
     * Appends without locking; callers that race with onPlaybackFinished wrap it in queueLock.
     */
    private void enqueue(AlertSettings as, AlertQueueEntry.PlayType type) {
        AlertQueueEntry entry = new AlertQueueEntry();
        entry.alert = as;
        entry.type = type;
        this.queue.add(entry);
    }

    /**
     * Since enabled is static, both branches read the same shared value, and entries added by
     * enqueue are never null. The result is 1 only when the queue is empty and no alert is
     * current. Example: one alert is playing and the last schedule call stored enabled 3, so a
     * busy non-TTS alert is queued instead of dropped.
     */
    private boolean isQueueBlocked() {
        //the shared enabled flag is used when there is a current or queued alert, otherwise 1
        int lastAlertEnabled = queue.isEmpty()
                ?
                currentAlert != null
                        ? AlertSettings.enabled
                        : 1
                :
                queue.get(queue.size()-1) != null
                        ? AlertSettings.enabled
                        : 1;
        return lastAlertEnabled == 3;
    }

    /*
     * Called by the manager to either play or schedule alert provided.
     */
	private void handleAlert(AlertSettings as)  {
		// Reloading the stream each time undoes any STREAM_MUSIC fallback chosen for the previous
		// alert.
		streamType = prefs.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION);
		// Runs before the checks below, so every alert, including one that is then skipped,
		// replaces the controller's alert and latch.
		priorityController.beginPriority(as);

		// If the user prohibits notifications, then obviously do nothing
		if (!AppHelper.canPostNotifications(context)) {
			Logger.warn(LOG_TAG, "Warning: Settings -> Sound & Notifications -> App Notifications -> "
			+ AppConstants.appName + " -> Disabled ON");
			return;
		}

		if(as == null) {
			return;
		}

		if(player == null) {
			Logger.warn(LOG_TAG, "Creating media player");			
			player = new MediaPlayer();
		}
		// Marks the alert path as not the binder-driven playback, so a later binder pause does
		// nothing until playSound or playTts runs again.
		playing = false;

        boolean alertDuringCall = prefs.getBoolean("alert_during_phone_call", false);

        if(soundEnabled == false) {
            Logger.info(LOG_TAG, "Not playing: " + as.displayName + "-- MediaPlayer disabled");
        } else if(alertDuringCall == false && isInCall(context) == true) { // ========     | Phone Call Active |     ===========
            Logger.info(LOG_TAG, "Not playing: " + as.displayName + "-- Phone Call Active");
        } else if(as.soundType == 2) {
            Log.w(LOG_TAG, "unplayable alert passed");
            if(as.ttsOn == 1)
                this.enqueue(as, AlertQueueEntry.PlayType.SPLIT);
            this.onPlaybackFinished();
        } else if(isAlertPlaying(true)) {
            Logger.info(LOG_TAG, "Not playing: " + as.displayName + "-- MediaPlayer active");
            // Alerts with speech are always kept for later. A plain sound alert is kept only when
            // isQueueBlocked says so and is otherwise dropped.
            if(as.soundType == 32 || as.ttsOn == 1) {
                synchronized (queueLock) {
                    Logger.info(LOG_TAG, "Queuing: TTS alert: Busy");
                    enqueue(as, AlertQueueEntry.PlayType.BUSY);
                }
            } else if(this.isQueueBlocked() == true) {
                synchronized (queueLock) {
                    Logger.info(LOG_TAG, "Queuing: Non Final Alert: Busy");
                    enqueue(as, AlertQueueEntry.PlayType.BUSY);
                }
            }
        } else if(!isCooldownElapsed(as.soundFile, as.soundType)) {
            Logger.info(LOG_TAG, "Not playing: " + as.displayName + "-- Played recently");
        } else {
            Logger.info(LOG_TAG, "Playing sound: " + as.displayName);
            boolean phoneIsMuted = priorityController.isVolumeZero();
            // && binds tighter than ||, so this reads (muted and allowed to override silent) or
            // (priority-only and allowed in downtime). isPriorityAllowed is evaluated only when
            // priority-only mode is on.
            if(phoneIsMuted && as.overrideSilent == true || priorityController.isPriorityOnly() && priorityController.isPriorityAllowed(as.overrideDowntime)) {
                priorityController.applyPriorityOverride(); //Handles both Volume 0 and Priority Mode
            } else if(phoneIsMuted == false) {
                priorityController.setVolumeForAlert(as.volume);
            }

            startAlertPlayback(as);
        }
    }

    /**
     * Vibration and sound are decided independently. Type 32 is pure speech of the source text;
     * anything else goes through the MediaPlayer, optionally followed by queued speech.
     */
    private void startAlertPlayback(AlertSettings as) {
        boolean vibrate = AppHelper.shouldVibrate(context, as.vibrateOnSound, false);
        boolean playSound = isAllowedByRinger(as);

        if(playSound == true) {
            if (as.soundType == 32) {
                this.speak(as.source, as.ttsSpeed, as.ttsPauses, as.ttsPitch);
            } else {
                if (audioManager.getStreamVolume(streamType) <= 2)
                    Logger.info(LOG_TAG, "Alert volume level low: " + audioManager.getStreamVolume(streamType));

                startPlayback(as.soundFile, as.soundType);

                try {
                    // startPlayback's load-failure path closes the player, so one more build and
                    // load is attempted here. If that fails as well, start throws and the catch
                    // below logs it.
                    if (player == null) recreatePlayer(as);

                    // Only a repeat interval of -1 enables replays, using repeatCount, which
                    // scheduleAlert has already mapped from -1 to MAX_VALUE. Example: interval -1
                    // and count 2 give repeatsLeft 2; any other interval gives 0.
                    int repeats = as.repeatInterval == -1
                            ? Integer.MAX_VALUE : 0;
                    if (repeats == Integer.MAX_VALUE && as.repeatCount != -1)
                        repeats = as.repeatCount;

                    this.repeatsLeft = repeats;

                    int volume = audioManager.getStreamVolume(streamType);
                    Log.i(LOG_TAG, "Calling start/play, stream volume is: " + volume);

                    currentAlert = as;
                    // Queued as SPLIT, the spoken text plays after the sound and all its repeats
                    // have finished.
                    if(as.ttsOn == 1) {
                        this.enqueue(as, AlertQueueEntry.PlayType.SPLIT);
                    }

                    player.start();
                } catch (Exception e) {
                    Logger.error(LOG_TAG, "error occurred while playing sound: " + e.getMessage());
                }
            }
        }

        if(vibrate) {
            AppHelper.vibratePattern(context, as.pattern, as.repeatIndex);
        }

        // The cooldown stamp is written whenever sound or vibration was allowed, even if the
        // player then threw.
        if(playSound || vibrate) {
            long now = SystemClock.elapsedRealtime();
            lastPlayedTimes.put(as.soundFile, now);
            as.lastPlayed = now;
        }
    }

    private void recreatePlayer(AlertSettings as) {
        Logger.error(LOG_TAG, "Media player has been destroyed -- recreating");
        if(player == null) {
            player = new MediaPlayer();
            priorityController.setVolumeForAlert(as.volume);
            startPlayback(as.soundFile, as.soundType);
        }
    }

    /**
     * QUEUE_FLUSH drops any speech still pending. Speech uses the current streamType, and the
     * utterance id lets the progress listener fire. The listener is replaced on every call and
     * sends both done and error to onPlaybackFinished.
     */
    private void speak(String ttsText, int speedInt, int pausesInt, int pitchInt) {
        ttsText = MailProvider.Alert.TextSpacing.applyTextSpacing(pausesInt, ttsText);
        applySpeechParams(speedInt, pausesInt, pitchInt);
        HashMap<String, String> callbackMap = new HashMap<>();
        callbackMap.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));
        callbackMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
        try {
            tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, callbackMap);
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "Cannot speak: " + e.getMessage());
        }
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.i(LOG_TAG, "onStart");
                }
                @Override
                public void onDone(String utteranceId) {
                    onPlaybackFinished();
                }
                @Override
                public void onError(String utteranceId) {
                    onPlaybackFinished();
                }
            });
        } else {
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    onPlaybackFinished();
                }
            });
        }
    }

    private void applySpeechParams(int speed, int pauses, int pitch) {
        tts.setSpeechRate(MailProvider.Alert.SpeechRate.getSpeechRateScale(speed));
        tts.setPitch(MailProvider.Alert.Priority.getPriorityScale(pitch));
    }

    /**
     * On a stream other than notifications, the alert is allowed outright unless the user asked
     * such streams to obey the silent profile, and the alert's overrideSilent can still allow it.
     * Otherwise the ringer decides: silent and vibrate block the sound, normal allows only types
     * 8, 16, 32 and 64, and any other ringer value allows it.
     */
    private boolean isAllowedByRinger(AlertSettings as) {
        boolean allowed = false;

        int stream = streamType;
        if(stream != AudioManager.STREAM_NOTIFICATION) {
            boolean obeySilent = prefs.getBoolean("stream_other_obey_silent_profile", false);
            if(obeySilent == false) {
                Logger.warn(LOG_TAG, "Audio stream is non-notification AND user requested that the silent profile be ignored");
                return true;
            }
            if(as.overrideSilent) {
                Logger.info(LOG_TAG, "Audio stream is non-notification and the alert is configured to override silent");
                return true;
            }
        }

        // After a successful silent override the ringer has already been set to normal, so this
        // check passes for the overriding alert.
        switch(audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if(as.soundType != 8 && as.soundType != 16 && as.soundType != 32 && as.soundType != 64) {
                    break;
                }
                // fall through
            default:
                allowed = true;
                break;
        }
        return allowed;
    }

    /**
     * Raises a quiet stream to three quarters of its maximum volume; the saved volume and
     * ringer mode are only recorded for the notification stream.
     */
    private void makeAudible() {
        int currVolume = audioManager.getStreamVolume(streamType);
        double maxVolume = audioManager.getStreamMaxVolume(streamType);
        double currPercentage = (double) currVolume / maxVolume;
        if(currPercentage < 0.5) {
            int saveVolume = currVolume;
            double desiredVolume = .75;
            int valueToSet = (int)(maxVolume * desiredVolume);
            Logger.info(LOG_TAG, "Make audible: Curr Volume, New Volume: " + currVolume + ", " + valueToSet);
            if(streamType == AudioManager.STREAM_NOTIFICATION) {
                savedRingerMode = audioManager.getRingerMode();
                audioManager.setStreamVolume(streamType, valueToSet, 0);
                savedVolume = saveVolume;
            }
        }

    }

    /**
     * Binder-driven playback that bypasses handleAlert's call, cooldown and override checks. Any
     * speech is stopped first, and the method returns false only when the volume read is negative.
     */
    private boolean playSound(String soundFile, int soundType, boolean makeAudibleOnPlay, int streamType) {
        playing = true;
        this.makeAudibleOnPlay = makeAudibleOnPlay;

        if(isTtsSpeaking())
            stopTts();

        this.startPlayback(soundFile, soundType);

		this.streamType = streamType;

		if(this.makeAudibleOnPlay) {
            this.makeAudible();
			this.makeAudibleOnPlay = false;
		}
        int volume = audioManager.getStreamVolume(this.streamType);
        Log.i(LOG_TAG, "Calling start/play, stream volume is: " + volume);
        if(volume < 0) {
            return false;
        }
		if(player != null) {
            player.start();
        }
		return true;
    }

    /**
     * Always raises a quiet stream first, because the flag is set and then consumed at once. It
     * stops current speech and any playing sound before speaking.
     */
    private void playTts(String speech, int speed, int pauses, int pitch) {
        playing = true;
        makeAudibleOnPlay = true;

        if(this.isTtsSpeaking())
            this.stopTts();
        if(player != null && player.isPlaying())
            player.stop();
        if(makeAudibleOnPlay) {
            makeAudible();
            makeAudibleOnPlay = false;
        }
        this.speak(speech, speed, pauses, pitch);
    }

    /**
     * repeatsLeft is zeroed first so onPlaybackFinished tears down instead of replaying. That
     * teardown also starts the next queued entry, so a queued alert may sound right after a
     * cancel. Vibration is cancelled in every case.
     */
    public void cancelPlayback() {
        repeatsLeft = 0;
        if(this.player != null && player.isPlaying()) {
            player.stop();
            this.onPlaybackFinished();
        } else if(isTtsSpeaking()) {
            stopTts();
            this.onPlaybackFinished();
        }
        AppHelper.cancelVibration(context);
    }

    /**
     * Acts only after a binder-started play has set the playing flag; the MediaPlayer is stopped
     * before speech is checked.
     */
    private void stopIfPlaying() {
        if(playing == false)
            return;
        if(player.isPlaying()) {
            player.stop();
            this.onPlaybackFinished();
        } else if(isTtsSpeaking()) {
            stopTts();
            this.onPlaybackFinished();
        }
        AppHelper.cancelVibration(context);
    }

    private boolean isTtsSpeaking() {
        try {
            // Until the engine's init callback has run this answers false without querying the
            // engine, and an engine exception also counts as not speaking.
            return this.ttsReady == true && tts.isSpeaking();
        }
        catch (Exception e) {
            Log.i(LOG_TAG, e.getMessage());
        }
        return false;
    }

    private void stopTts() {
        try {
            tts.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public boolean isAlertPlaying(boolean queue) {
		try {
			// With false, an alert still inside playAlert counts as playing. handleAlert passes
			// true because it is itself that alert.
			if(queue == false && inPriorityAlert)
				return true;
			if(this.isTtsSpeaking())
				return true;
            if(player == null)
                return false;
			return player.isPlaying();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	boolean isPlayingFlag() {
		return playing;
	}

    /**
     * To keep from over playing a sound, the same sound file waits 10 seconds before it plays again.
     */
	private boolean isCooldownElapsed(String soundFile, int soundType)  {
		// TTS alerts are never throttled
		if(soundType == 32) {
			return true;
		}
		// Keyed by file only, so different alerts that share a sound file also share the cooldown.
		Long lastPlayed = lastPlayedTimes.get(soundFile);
		if(lastPlayed == null) {
			return true;
		}
		long now = SystemClock.elapsedRealtime();
		// elapsedRealtime is unaffected by wall-clock changes. Example: last play at 100000 and
		// now 108000 gives 8000 ms, so the sound is skipped; at 110000 it plays.
		long delta = now - lastPlayed;
		return delta >= 10000;
	}
    
    /**
     * Direct controls that go around handleAlert: open plays a sound, play speaks, pause stops,
     * isPlaying reports including an alert being decided, and setMuted inverts into soundEnabled.
     */
    private final IPlayer.Stub playerListener = new IPlayer.Stub() {

        @Override
        public boolean open(String soundFile, int soundType, boolean makeAudibleOnPlay, int streamType) {
            return playSound(soundFile, soundType, makeAudibleOnPlay, streamType);
        }

        @Override
        public void play(String speech, int ttsRate, int ttsPauses, int ttsVolume) {
            // The fourth argument reaches speak in the pitch position.
            playTts(speech, ttsRate, ttsPauses, ttsVolume);
        }

        @Override
        public void pause() {
            stopIfPlaying();
        }

        @Override
        public boolean isPlaying() {
            return isAlertPlaying(false);
        }

        @Override
        public void setMuted(boolean muted) {
            setSoundEnabled(!muted);
        }
	};
	
	/**
	 * Returns the same stub instance on every call.
	 */
	public IPlayer.Stub getPlayerListener() {
		return playerListener;
	}
	
	/**
	 * Pauses the MediaPlayer when a call rings or is answered and resumes it when the line goes
	 * idle, but only while "alert_during_phone_call" is off.
	 */
	private class CallStateListener extends PhoneStateListener {
        private TelephonyManager telephony = null;
		boolean pausedForCall = false;
		
		private CallStateListener() {
			telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephony == null) {
				Log.e(LOG_TAG, "No telephony manager");
			}
		}
		private void startListening() {
			if(telephony != null) {
                telephony.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
            }
		}
		private void stopListening() {
			if(telephony != null) {
                telephony.listen(this, PhoneStateListener.LISTEN_NONE);
            }
		}
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber)  {
			// Between alerts closePlayer leaves the player null, so call changes are ignored then.
			if(player == null) {
                return;
            }
			boolean alertDuringCall = prefs.getBoolean("alert_during_phone_call", false);
			if (alertDuringCall == false) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// Resumes only a player this listener paused, so an idle event never starts a
					// sound that had already finished or been stopped.
					if(pausedForCall) {
						pausedForCall = false;
						player.start();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				// Both ringing and an active call pause the player, then fall through to the
				// default break.
				case TelephonyManager.CALL_STATE_RINGING:
					if (player.isPlaying()) {
						pausedForCall = true;
						player.pause();
					}
				default:
					break;
				}
			}
		}

	}

    /**
     * Only MODE_IN_CALL counts as a call, so a ringing phone or a MODE_IN_COMMUNICATION session
     * does not block alerts here. Any exception counts as not in a call.
     */
    private static boolean isInCall(Context context) {
        try {
            return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL;
        } catch (Exception e){
            return false;
        }
    }
}
