package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.model2.IdentifiedItem;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleUtils;

import java.util.ArrayList;

/**
 * The resources (icons, ...) that go to the Toq app with a deck of cards.
 */
public class DealOptions implements Parcelable {

    protected Bundle bundle = new Bundle();

    public DealOptions() {
        bundle.putParcelableArrayList("resources", new ArrayList<IdentifiedItem>());
    }

    protected DealOptions(Parcel in) {
        readFromParcel(in);
    }

    public void addResource(IdentifiedItem resource) {
        ArrayList<IdentifiedItem> resources = bundle.getParcelableArrayList("resources");
        resources.add(resource);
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
        bundle = in.readBundle(DealOptions.class.getClassLoader());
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

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (rhs == null || rhs.getClass() != getClass()) return false;

        return BundleUtils.areEqual(
                bundle,
                ((DealOptions) rhs).bundle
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
