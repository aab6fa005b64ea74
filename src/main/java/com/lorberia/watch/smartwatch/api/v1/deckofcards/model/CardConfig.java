package com.lorberia.watch.smartwatch.api.v1.deckofcards.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleUtils;

import java.util.ArrayList;

/**
 * The list of cards of a deck, first card first.
 */
public class CardConfig implements Parcelable {

    protected Bundle bundle = new Bundle();

    public CardConfig() {
        bundle.putParcelableArrayList("cards", new ArrayList<Card>());
    }

    protected CardConfig(Parcel in) {
        readFromParcel(in);
    }

    public int size() {
        return cards().size();
    }

    public Card get(int index) {
        return cards().get(index);
    }

    public void add(int index, Card card) {
        cards().add(index, card);
    }

    public boolean remove(Card card) {
        return cards().remove(card);
    }

    public Card remove(int index) {
        return cards().remove(index);
    }

    private ArrayList<Card> cards() {
        return bundle.getParcelableArrayList("cards");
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
        bundle = in.readBundle(CardConfig.class.getClassLoader());
    }

    public static final Creator<CardConfig> CREATOR = new Creator<CardConfig>() {
        @Override
        public CardConfig createFromParcel(Parcel in) {
            return new CardConfig(in);
        }

        @Override
        public CardConfig[] newArray(int size) {
            return new CardConfig[size];
        }
    };

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (rhs == null || rhs.getClass() != getClass()) return false;

        return BundleUtils.areEqual(
                bundle,
                ((CardConfig) rhs).bundle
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
