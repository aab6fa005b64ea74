package com.alvanex;

import android.os.Parcel;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.model.CardConfig;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.model2.LauncherIcon;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.DealOptions;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleParcelable;

import java.util.ArrayList;

/**
 * A deck of cards: the app's id and name, its list of cards and its launcher icons.
 */
public abstract class AbstractCard extends BundleParcelable {

    protected AbstractCard(String id, String name, CardConfig listCard) {
        bundle.putString("id", id);
        bundle.putString("name", name);
        bundle.putParcelable("listCard", listCard);
        bundle.putStringArrayList("resourceIds", new ArrayList<String>());
    }

    protected AbstractCard(Parcel in) {
        super(in);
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
}
