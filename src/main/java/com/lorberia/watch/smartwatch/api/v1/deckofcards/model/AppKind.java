package com.lorberia.watch.smartwatch.api.v1.deckofcards.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The card of a notification: it pops up on the watch and is not kept in the deck.
 * Menu options chosen on it are reported with the card id "notification".
 */
public class AppKind extends Card {

    public AppKind(long timeMillis, String title, String[] message) {
        super("notification");
        setTimeMillis(timeMillis);
        setTitleText(title);
        setMessageText(message);
        setShowDivider(false);
        setVibeAlert(false);
    }

    public void setTimeMillis(long millis) {
        bundle.putLong("timeMillis", millis);
    }

    public void setTitleText(String text) {
        bundle.putString("titleText", (text != null) ? text : "");
    }

    public String getTitleText() {
        return bundle.getString("titleText");
    }

    public void setMessageText(String[] text) {
        ArrayList<String> lineList = (text != null) ? new ArrayList<String>(Arrays.asList(text))
                : new ArrayList<String>();
        bundle.putStringArrayList("messageText", lineList);
    }

    public String[] getMessageText() {
        ArrayList<String> lineList = bundle.getStringArrayList("messageText");
        return lineList.toArray(new String[lineList.size()]);
    }

    public void setShowDivider(boolean show) {
        bundle.putBoolean("isShowDivider", show);
    }

    public void setVibeAlert(boolean vibe) {
        bundle.putBoolean("isVibeAlert", vibe);
    }

    @Override
    public String toString() {
        return "AppKind[" + super.toString() + "]";
    }

    protected AppKind(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AppKind> CREATOR = new Parcelable.Creator<AppKind>() {
        @Override
        public AppKind createFromParcel(Parcel in) {
            return new AppKind(in);
        }

        @Override
        public AppKind[] newArray(int size) {
            return new AppKind[size];
        }
    };
}
