package com.pelvofen.mailapplib.toq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.model.AppKind;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.CardInfo;
import com.pelvofen.mailapplib.Screens;
import com.qualcomm.toq.DeckOfCardsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ToqManager installs its deck in the Toq app and sends it new-mail cards. */
@RunWith(RobolectricTestRunner.class)
public class ToqManagerTest {

    @Test
    public void installsDeckAndSendsNewMailCard() {
        Application app = RuntimeEnvironment.getApplication();
        DeckOfCardsService toqApp = Screens.toqApp();

        ToqManager manager = ToqManager.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.install(app));
        assertTrue(manager.isInstalled());

        manager.postNotification(app, "42", "Alice", "alice@example.com", "Lunch?");

        CardInfo deck = toqApp.decks.get(app.getPackageName());
        assertEquals("42", deck.getListCard().get(0).getId());
        AppKind card = toqApp.notifications.get(toqApp.notifications.size() - 1).getCard();
        assertEquals("Alice", card.getTitleText());
        assertArrayEquals(new String[]{"alice@example.com", "Lunch?"}, card.getMessageText());
    }
}
