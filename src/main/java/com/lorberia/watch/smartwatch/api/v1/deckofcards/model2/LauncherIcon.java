package com.lorberia.watch.smartwatch.api.v1.deckofcards.model2;

import android.graphics.Bitmap;
import android.os.Parcel;

/**
 * An icon of the deck in the watch's launcher.
 */
public class LauncherIcon extends IconItem {

    public static final int WHITE = 1;
    public static final int COLOR = 2;

    public LauncherIcon(String id, Bitmap icon, int type) {
        super(id, icon);
        data.putInt("type", type);
    }

    protected LauncherIcon(Parcel in) {
        super(in);
    }

    public static final Creator<LauncherIcon> CREATOR = new Creator<LauncherIcon>() {
        @Override
        public LauncherIcon createFromParcel(Parcel in) {
            return new LauncherIcon(in);
        }

        @Override
        public LauncherIcon[] newArray(int size) {
            return new LauncherIcon[size];
        }
    };
}
