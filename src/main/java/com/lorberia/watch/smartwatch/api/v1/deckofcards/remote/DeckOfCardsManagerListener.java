package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote;

/**
 * Receives the state of the connection to the Toq app and of the app's deck of cards.
 */
public interface DeckOfCardsManagerListener {

    void onConnected();

    void onDisconnected();

    void onInstallationDenied();

    void onInstallationSuccessful();

    void onUninstalled();
}
