package com.lorberia.watch.smartwatch.api.v1.deckofcards.model;

import android.os.Parcel;
import android.text.TextUtils;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleParcelable;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class Card extends BundleParcelable {

    protected Card(String id) {
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("id must not be null or zero length");
        }
        bundle.putString("id", id);
        bundle.putBoolean("isReceivingEvents", false);
        bundle.putStringArrayList("menuOptions", new ArrayList<String>());
    }

    protected Card(Parcel in) {
        super(in);
    }

    public String getId() {
        return bundle.getString("id");
    }

    public void setReceivingEvents(boolean receivingEvents) {
        bundle.putBoolean("isReceivingEvents", receivingEvents);
    }

    public void setMenuOptions(String[] options) {
        ArrayList<String> optionList = (options != null) ? new ArrayList<String>(Arrays.asList(options))
                : new ArrayList<String>();
        bundle.putStringArrayList("menuOptions", optionList);
    }
}
