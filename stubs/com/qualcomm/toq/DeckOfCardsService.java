// Stand-in for the Qualcomm Toq phone app's deck-of-cards service, the host that serves IDeckOfCardsManager
// (bound with the action com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1).
// The Toq app is not rebuilt and no Toq watch connects here: this service keeps what apps give it (their decks
// of cards with resources, their notifications and their event callbacks) and answers every call as done.
package com.qualcomm.toq;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.AppInfo;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.CardInfo;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.DealOptions;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.CardSession;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.ICallback;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.IInstallationCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeckOfCardsService extends Service {

	/** Installed decks of cards by package name */
	public final Map<String, CardInfo> decks = new ConcurrentHashMap<>();
	/** Resources sent with each package's deck */
	public final Map<String, DealOptions> resources = new ConcurrentHashMap<>();
	/** Notifications in the order they were sent */
	public final List<AppInfo> notifications = new CopyOnWriteArrayList<>();
	/** Event callbacks by package name */
	public final Map<String, ICallback> callbacks = new ConcurrentHashMap<>();

	private final IDeckOfCardsManager.Stub binder = new IDeckOfCardsManager.Stub() {
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean isActive(CardSession session, String packageName) {
			done(session);
			return false; // no watch is connected
		}

		@Override
		public boolean isAllowed(CardSession session, String packageName, String appLabel) {
			done(session);
			return decks.containsKey(packageName);
		}

		@Override
		public void dealCards(CardSession session, String packageName, CardInfo deck, DealOptions options,
				IInstallationCallback callback) throws RemoteException {
			decks.put(packageName, deck);
			resources.put(packageName, options);
			done(session);
			if (callback != null) {
				callback.onFinished();
			}
		}

		@Override
		public void startDeal(CardSession session, String packageName, String appLabel, CardInfo deck,
				DealOptions options) {
			if (!decks.containsKey(packageName)) {
				session.setStatus(CardSession.FAILED, "Deck of cards not installed");
				return;
			}
			decks.put(packageName, deck);
			resources.put(packageName, options);
			done(session);
		}

		@Override
		public void dismiss(CardSession session, String packageName, String appLabel) {
			decks.remove(packageName);
			resources.remove(packageName);
			done(session);
		}

		@Override
		public void registerApp(CardSession session, String packageName, String appLabel, AppInfo notification) {
			notifications.add(notification);
			done(session);
		}

		@Override
		public void registerCallback(CardSession session, String packageName, String appLabel, ICallback callback) {
			callbacks.put(packageName, callback);
			done(session);
		}

		@Override
		public void revoke(CardSession session, String packageName, String appLabel) {
			callbacks.remove(packageName);
			done(session);
		}
	};

	private static void done(CardSession session) {
		if (session != null) {
			session.setStatus(CardSession.OK, "OK");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
