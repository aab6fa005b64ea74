package com.lorberia.watch.smartwatch.api.v1.deckofcards.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable whose whole state is one Bundle: parcelled, compared, hashed and described through it.
 */
public abstract class BundleParcelable implements Parcelable {

    protected Bundle bundle = new Bundle();

    protected BundleParcelable() {
    }

    protected BundleParcelable(Parcel in) {
        readFromParcel(in);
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
        bundle = in.readBundle(BundleParcelable.class.getClassLoader());
    }

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (rhs == null || rhs.getClass() != getClass()) return false;

        return BundleUtils.areEqual(
                bundle,
                ((BundleParcelable) rhs).bundle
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
