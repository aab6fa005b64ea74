package com.lorberia.watch.smartwatch.api.v1.deckofcards;

/**
 * Receives what the user does with the app's cards on the watch.
 */
public interface DeckOfCardsEventListener {

    void onCardOpen(String cardId);

    void onCardVisible(String cardId);

    void onCardInvisible(String cardId);

    void onCardClosed(String cardId);

    void onMenuOptionSelected(String cardId, String menuOption);
}
