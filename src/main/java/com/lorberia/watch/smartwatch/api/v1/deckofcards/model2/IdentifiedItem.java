/*
 * Keeps an item's identifier, and any further values subclasses add, in one Bundle, so parcelling,
 * equality, hashing and toString all work on that bundle through BundleUtils. Equality demands the
 * exact same runtime class, and the hash mixes in the class name to stay consistent with that.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.model2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleUtils;

public class IdentifiedItem implements Parcelable {

    /**
     * Holds the identifier under the "id" key; readFromParcel replaces this whole object rather
     * than merging into it.
     */
    protected Bundle data = new Bundle();

    protected IdentifiedItem(String id) {
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("id must not be null or zero length");
        }
        data.putString("id", id);

    }

    /**
     * Used by CREATOR and subclasses; readFromParcel is overridable, so a subclass's version runs
     * here before that subclass's own field initializers.
     */
    protected IdentifiedItem(Parcel in) {
        readFromParcel(in);
    }

    public String getId() {
        return data.getString("id");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(data);
    }

    protected void readFromParcel(Parcel in) {
        // The class loader lets the bundle unmarshal any Parcelable values stored in it.
        data = in.readBundle(IdentifiedItem.class.getClassLoader());
    }

    public static final Creator<IdentifiedItem> CREATOR = new Creator<IdentifiedItem>() {
        @Override
        public IdentifiedItem createFromParcel(Parcel in) {
            return new IdentifiedItem(in);
        }

        @Override
        public IdentifiedItem[] newArray(int size) {
            return new IdentifiedItem[size];
        }
    };

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (rhs == null || rhs.getClass() != getClass()) return false;

        return BundleUtils.areEqual(
                data,
                ((IdentifiedItem) rhs).data
        );
    }

    @Override
    public int hashCode() {
        int hash = 5;

        //noinspection PointlessArithmeticExpression
        hash = hash * 37 + getClass().getName().hashCode();
        hash = hash * 37 + BundleUtils.computeHash(data);
        return hash;
    }

    @Override
    public String toString() {
        return BundleUtils.describe(data);
    }
}
