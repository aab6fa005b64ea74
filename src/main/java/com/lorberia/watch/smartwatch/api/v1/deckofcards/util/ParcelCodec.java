/*
 * Turns a Parcelable into a string and back: its contents are written into a Parcel, the
 * marshalled bytes become two letters each, and decode reverses this and hands the Parcel to the
 * caller's Creator.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class ParcelCodec {

    public static String encode(Parcelable parcelable) {
        if (parcelable == null) {
            return null;
        }
        final Parcel parcel = Parcel.obtain();
        // Only the contents are written, not the class name, so decode needs the Creator of the
        // same class.
        parcelable.writeToParcel(parcel, 0);
        final byte[] bytes = parcel.marshall();
        parcel.recycle();

        return toHex(bytes);
    }

    public static <T extends Parcelable> T decode(String code, Parcelable.Creator<T> creator) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        final byte[] bytes = fromHex(code);

        final Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // After unmarshall the read position sits at the end of the data, so it is rewound before
        // the Creator reads.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    // Each nibble is written as a letter from 'a' to 'p'.
    private static String toHex(byte[] arr) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            result.append((char) (((arr[i] >> 4) & 0xF) + ((int) 'a')));
            result.append((char) ((arr[i] & 0xF) + ((int) 'a')));
        }
        return result.toString();
    }

    private static byte[] fromHex(String arg) {
        byte[] result = new byte[arg.length() / 2];
        for (int i = 0; i < arg.length(); i = i + 2) {
            // The input must have even length, or charAt(i + 1) throws; for "dm", 'd' gives 3 << 4
            // = 48 and 'm' adds 12, giving 0x3C.
            result[i / 2] = (byte) (((arg.charAt(i) - 'a') << 4));
            result[i / 2] += (arg.charAt(i + 1) - 'a');
        }
        return result;
    }

}
