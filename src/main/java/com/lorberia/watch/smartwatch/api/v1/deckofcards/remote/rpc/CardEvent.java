/*
 * Read-only view of an event about a card, rebuilt from a Parcel, with the card id, event type and
 * selected menu option read from one Bundle. Parcelling, equality, hashing and toString all
 * delegate to that bundle through BundleUtils, with the same exact-class rule and class-name hash
 * as IdentifiedItem.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleUtils;

public class CardEvent implements Parcelable {

   protected Bundle extras = new Bundle();


    /**
     * This is the only constructor, so instances come only from a Parcel, through CREATOR or a
     * subclass.
     */
    protected CardEvent(Parcel in) {
        readFromParcel(in);
    }

    public String getCardId() {
        return extras.getString("cardId");
    }

    public int getEventType() {
        // Bundle.getInt yields 0 when "eventType" is absent, so a missing type cannot be told
        // apart from type 0.
        return extras.getInt("eventType");
    }

    public String getSelectedMenuOption() {
        return extras.getString("selectedMenuOption");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(extras);
    }

    protected void readFromParcel(Parcel in) {
        // This replaces, rather than merges into, the initially empty bundle.
        extras = in.readBundle(CardEvent.class.getClassLoader());
    }

    public static final Creator<CardEvent> CREATOR = new Creator<CardEvent>() {
        @Override
        public CardEvent createFromParcel(Parcel in) {
            return new CardEvent(in);
        }

        @Override
        public CardEvent[] newArray(int size) {
            return new CardEvent[size];
        }
    };

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (rhs == null || rhs.getClass() != getClass()) return false;

        return BundleUtils.areEqual(
                extras,
                ((CardEvent) rhs).extras
        );
    }

    @Override
    public int hashCode() {
        int hash = 5;

        //noinspection PointlessArithmeticExpression
        hash = hash * 37 + getClass().getName().hashCode();
        hash = hash * 37 + BundleUtils.computeHash(extras);
        return hash;
    }

    @Override
    public String toString() {
        return BundleUtils.describe(extras);
    }
}
