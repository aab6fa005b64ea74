/*
 * Describes the calling app to the card system: the public constructor passes the app's package
 * name, its label loaded through the package manager and turned into a string, and the given
 * config to AbstractCard.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvanex.AbstractCard;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.model.CardConfig;

public final class CardInfo extends AbstractCard {
    public CardInfo(Context context, CardConfig config) {
        super(context.getPackageName(), context.getApplicationInfo().loadLabel(
                context.getPackageManager()).toString(), config);
    }

    private CardInfo(Parcel in) {
        super(in);
    }

    /**
     * Android calls this to rebuild a CardInfo from a parcel through the private constructor.
     */
    public static final Parcelable.Creator<CardInfo> CREATOR = new Parcelable.Creator<CardInfo>() {
        @Override
        public CardInfo createFromParcel(Parcel in) {
            return new CardInfo(in);
        }

        @Override
        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };
}
