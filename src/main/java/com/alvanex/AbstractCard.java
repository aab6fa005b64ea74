package com.alvanex;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.model.CardConfig;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.model2.LauncherIcon;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.DealOptions;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleUtils;

import java.util.ArrayList;

/**
 * A deck of cards: the app's id and name, its list of cards and its launcher icons.
 */
public abstract class AbstractCard implements Parcelable {

    protected Bundle bundle = new Bundle();

    protected AbstractCard(String id, String name, CardConfig listCard) {
        bundle.putString("id", id);
        bundle.putString("name", name);
        bundle.putParcelable("listCard", listCard);
        bundle.putStringArrayList("resourceIds", new ArrayList<String>());
    }

    protected AbstractCard(Parcel in) {
        readFromParcel(in);
    }

    public String getId() {
        return bundle.getString("id");
    }

    public String getName() {
        return bundle.getString("name");
    }

    public CardConfig getListCard() {
        return bundle.getParcelable("listCard");
    }

    /**
     * Puts the icons in the resources that go with the deck and names them as the deck's launcher icons.
     */
    public void setLauncherIcons(DealOptions options, LauncherIcon[] icons) {
        ArrayList<String> resourceIds = new ArrayList<String>();
        for (LauncherIcon icon : icons) {
            options.addResource(icon);
            resourceIds.add(icon.getId());
        }
        bundle.putStringArrayList("resourceIds", resourceIds);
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
        bundle = in.readBundle(AbstractCard.class.getClassLoader());
    }

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (rhs == null || rhs.getClass() != getClass()) return false;

        return BundleUtils.areEqual(
                bundle,
                ((AbstractCard) rhs).bundle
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
