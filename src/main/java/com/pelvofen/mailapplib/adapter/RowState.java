package com.pelvofen.mailapplib.adapter;

/**
 * Tag of a row in the profile/alerts list: which section it belongs to and where.
 */
public class RowState {
    // 0 = data row, 1 = "add" row
    public int state;
    // id of the section (R.id.profile, R.id.email_alerts, R.id.sms_alerts, ...)
    public int profileId;
    // cursor position of the row, -1 for "add" rows
    public int position;
}
