/*
 * Public mutable fields describing a repeating scheduled item, with no behavior; callers read and
 * set them directly.
 */
package com.pelvofen.mailapplib;

public class RepeatInfo {
	public int 	repeatHours;
	public int 	repeatCount;
	public long startDate;
	public long endDate;
	public int hour;
	public int minute;
	public String label;
	public int notificationId;
	public int rowId;
	public long intervalMs;
	public long lastShownAt;
	public long scheduledAt;
	public String soundUri;
}
