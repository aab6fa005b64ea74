package com.lorberia.watch.smartwatch.api.v1.deckofcards;

import android.os.Parcel;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.model.AppKind;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleParcelable;

/**
 * A notification of an app: the app's package and label with the notification card.
 */
public class AppInfoBase extends BundleParcelable {

    protected AppInfoBase(String packageName, String appLabel, AppKind card) {
        bundle.putString("packageName", packageName);
        bundle.putString("appLabel", appLabel);
        bundle.putParcelable("card", card);
    }

    protected AppInfoBase(Parcel in) {
        super(in);
    }

    public AppKind getCard() {
        return bundle.getParcelable("card");
    }
}
