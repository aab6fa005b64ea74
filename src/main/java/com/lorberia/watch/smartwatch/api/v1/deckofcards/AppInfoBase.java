package com.lorberia.watch.smartwatch.api.v1.deckofcards;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.model.AppKind;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleUtils;

/**
 * A notification of an app: the app's package and label with the notification card.
 */
public class AppInfoBase implements Parcelable {

    protected Bundle bundle = new Bundle();

    protected AppInfoBase(String packageName, String appLabel, AppKind card) {
        bundle.putString("packageName", packageName);
        bundle.putString("appLabel", appLabel);
        bundle.putParcelable("card", card);
    }

    protected AppInfoBase(Parcel in) {
        readFromParcel(in);
    }

    public AppKind getCard() {
        return bundle.getParcelable("card");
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
        bundle = in.readBundle(AppInfoBase.class.getClassLoader());
    }

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (rhs == null || rhs.getClass() != getClass()) return false;

        return BundleUtils.areEqual(
                bundle,
                ((AppInfoBase) rhs).bundle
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
