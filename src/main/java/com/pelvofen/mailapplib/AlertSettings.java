package com.pelvofen.mailapplib;

/*
 * Sound, vibration and speech settings of one alert, as SoundAlertManager queues and plays it.
 */
public class AlertSettings {
	// the "enabled" state of the alert last queued, shared by the queue (3 = blocks the queue)
	public static int enabled;

	public int id;
	public int overrideDowntime;
	public boolean overrideSilent;
	public int overrideVolume;
	public int volume;
	public boolean repeat;
	public int repeatCount;
	public int repeatInterval;
	public String soundFile;
	public int soundType;
	public String displayName;
	public String source;
	public int vibrateOnSound;
	public String pattern;
	public int repeatIndex;
	public int ttsOn;
	public int ttsSpeed;
	public int ttsPauses;
	public int ttsPitch;
	public long lastPlayed;
}
