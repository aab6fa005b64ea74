package com.lorberia.watch.smartwatch.api.v1.deckofcards.model;

import android.os.Parcel;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleParcelable;

import java.util.ArrayList;

/**
 * The list of cards of a deck, first card first.
 */
public class CardConfig extends BundleParcelable {

    public CardConfig() {
        bundle.putParcelableArrayList("cards", new ArrayList<Card>());
    }

    protected CardConfig(Parcel in) {
        super(in);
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
}
