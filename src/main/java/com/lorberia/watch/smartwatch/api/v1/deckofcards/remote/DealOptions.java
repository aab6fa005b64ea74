package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote;

import android.os.Parcel;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.model2.IdentifiedItem;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleParcelable;

import java.util.ArrayList;

/**
 * The resources (icons, ...) that go to the Toq app with a deck of cards.
 */
public class DealOptions extends BundleParcelable {

    public DealOptions() {
        bundle.putParcelableArrayList("resources", new ArrayList<IdentifiedItem>());
    }

    protected DealOptions(Parcel in) {
        super(in);
    }

    public void addResource(IdentifiedItem resource) {
        ArrayList<IdentifiedItem> resources = bundle.getParcelableArrayList("resources");
        resources.add(resource);
    }

    public static final Creator<DealOptions> CREATOR = new Creator<DealOptions>() {
        @Override
        public DealOptions createFromParcel(Parcel in) {
            return new DealOptions(in);
        }

        @Override
        public DealOptions[] newArray(int size) {
            return new DealOptions[size];
        }
    };
}
