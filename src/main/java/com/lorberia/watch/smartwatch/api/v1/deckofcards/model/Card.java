package com.lorberia.watch.smartwatch.api.v1.deckofcards.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleUtils;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class Card implements Parcelable {

    protected Bundle bundle = new Bundle();

    protected Card(String id) {
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("id must not be null or zero length");
        }
        bundle.putString("id", id);
        bundle.putBoolean("isReceivingEvents", false);
        bundle.putStringArrayList("menuOptions", new ArrayList<String>());
    }

    protected Card(Parcel in) {
        readFromParcel(in);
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    protected void readFromParcel(Parcel in) {
        bundle = in.readBundle(Card.class.getClassLoader());
    }

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (rhs == null || rhs.getClass() != getClass()) return false;

        return BundleUtils.areEqual(
                bundle,
                ((Card) rhs).bundle
        );
    }

    @Override
    public int hashCode() {
        int hash = 5;

        //noinspection PointlessArithmeticExpression
        hash = hash * 37 + getClass().getName().hashCode();
        hash = hash * 37 + BundleUtils.computeHash(bundle);
        return hash;
    }

    @Override
    public String toString() {
        return BundleUtils.describe(bundle);
    }
}
