package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.DeckOfCardsEventListener;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.CardEvent;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.CardSession;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.ICallback;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.IInstallationCallback;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.CardLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's link to the Toq app: binds to its deck-of-cards service, installs and updates the app's
 * deck of cards, sends notifications and passes the watch's card events to the listeners.
 */
public final class DeckOfCardsManager {

    private static final String TOQ_PACKAGE = "com.qualcomm.toq";
    private static final String SERVICE_ACTION =
            "com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1";

    // event types of a CardEvent
    private static final int EVENT_CARD_OPEN = 1;
    private static final int EVENT_CARD_VISIBLE = 2;
    private static final int EVENT_CARD_INVISIBLE = 3;
    private static final int EVENT_CARD_CLOSED = 4;
    private static final int EVENT_MENU_OPTION_SELECTED = 5;

    private static DeckOfCardsManager instance;

    private final Context context;
    private final String packageName;
    private final String appLabel;

    private final List<DeckOfCardsManagerListener> managerListeners =
            new CopyOnWriteArrayList<DeckOfCardsManagerListener>();
    private final List<DeckOfCardsEventListener> eventListeners =
            new CopyOnWriteArrayList<DeckOfCardsEventListener>();

    private volatile IDeckOfCardsManager service;
    private boolean bound;

    public static synchronized DeckOfCardsManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeckOfCardsManager(context.getApplicationContext());
        }
        return instance;
    }

    private DeckOfCardsManager(Context context) {
        this.context = context;
        packageName = context.getPackageName();
        appLabel = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public void addDeckOfCardsManagerListener(DeckOfCardsManagerListener listener) {
        managerListeners.add(listener);
    }

    public void removeDeckOfCardsManagerListener(DeckOfCardsManagerListener listener) {
        managerListeners.remove(listener);
    }

    public void addDeckOfCardsEventListener(DeckOfCardsEventListener listener) {
        eventListeners.add(listener);
    }

    public void removeDeckOfCardsEventListener(DeckOfCardsEventListener listener) {
        eventListeners.remove(listener);
    }

    /** Binds to the Toq app; the listeners hear onConnected once it answers. */
    public synchronized void connect() throws CardException {
        if (bound) {
            return;
        }
        Intent intent = new Intent(SERVICE_ACTION).setPackage(TOQ_PACKAGE);
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            throw new CardException("Cannot bind to the Toq app", e);
        }
        if (!bound) {
            throw new CardException("Toq app not installed");
        }
    }

    public synchronized void disconnect() {
        if (!bound) {
            return;
        }
        IDeckOfCardsManager toq = service;
        if (toq != null) {
            try {
                toq.revoke(new CardSession(), packageName, appLabel);
            } catch (RemoteException e) {
                CardLog.logWarning("disconnect: cannot remove callback", e);
            }
        }
        context.unbindService(connection);
        bound = false;
        if (toq != null) {
            service = null;
            for (DeckOfCardsManagerListener listener : managerListeners) {
                listener.onDisconnected();
            }
        }
    }

    public boolean isConnected() {
        return service != null;
    }

    /** Whether the app's deck of cards is installed in the Toq app. */
    public boolean isInstalled() throws CardException {
        CardSession session = new CardSession();
        try {
            boolean installed = connected().isAllowed(session, packageName, appLabel);
            check(session);
            return installed;
        } catch (RemoteException e) {
            throw new CardException("isInstalled failed", e);
        }
    }

    public void installDeckOfCards(CardInfo deck, DealOptions options) throws CardException {
        CardSession session = new CardSession();
        try {
            connected().dealCards(session, packageName, deck, options, installationCallback);
        } catch (RemoteException e) {
            throw new CardException("installDeckOfCards failed", e);
        }
        if (session.getStatusCode() != CardSession.OK) {
            for (DeckOfCardsManagerListener listener : managerListeners) {
                listener.onInstallationDenied();
            }
        }
        check(session);
    }

    public void updateDeckOfCards(CardInfo deck, DealOptions options) throws CardException {
        CardSession session = new CardSession();
        try {
            connected().startDeal(session, packageName, appLabel, deck, options);
        } catch (RemoteException e) {
            throw new CardException("updateDeckOfCards failed", e);
        }
        check(session);
    }

    public void sendNotification(AppInfo notification) throws CardException {
        CardSession session = new CardSession();
        try {
            connected().registerApp(session, packageName, appLabel, notification);
        } catch (RemoteException e) {
            throw new CardException("sendNotification failed", e);
        }
        check(session);
    }

    private IDeckOfCardsManager connected() throws CardException {
        IDeckOfCardsManager toq = service;
        if (toq == null) {
            throw new CardException("Not connected to the Toq app");
        }
        return toq;
    }

    private static void check(CardSession session) throws CardException {
        if (session.getStatusCode() != CardSession.OK) {
            throw new CardException(session.getStatusCode(), session.getMessage());
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IDeckOfCardsManager toq = IDeckOfCardsManager.Stub.asInterface(binder);
            if (toq == null) {
                return;
            }
            try {
                toq.registerCallback(new CardSession(), packageName, appLabel, eventCallback);
            } catch (RemoteException e) {
                CardLog.logWarning("onServiceConnected: cannot add callback", e);
            }
            service = toq;
            for (DeckOfCardsManagerListener listener : managerListeners) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            for (DeckOfCardsManagerListener listener : managerListeners) {
                listener.onDisconnected();
            }
        }
    };

    private final IInstallationCallback.Stub installationCallback = new IInstallationCallback.Stub() {
        @Override
        public void onStatus(String status) {
            CardLog.logInfo("installation: " + status);
        }

        @Override
        public void onFinished() {
            for (DeckOfCardsManagerListener listener : managerListeners) {
                listener.onInstallationSuccessful();
            }
        }
    };

    private final ICallback.Stub eventCallback = new ICallback.Stub() {
        // the Toq app is done with the app's deck: it was uninstalled
        @Override
        public void onDone() {
            for (DeckOfCardsManagerListener listener : managerListeners) {
                listener.onUninstalled();
            }
        }

        @Override
        public void onResult(CardEvent event) {
            String cardId = event.getCardId();
            for (DeckOfCardsEventListener listener : eventListeners) {
                switch (event.getEventType()) {
                    case EVENT_CARD_OPEN:
                        listener.onCardOpen(cardId);
                        break;
                    case EVENT_CARD_VISIBLE:
                        listener.onCardVisible(cardId);
                        break;
                    case EVENT_CARD_INVISIBLE:
                        listener.onCardInvisible(cardId);
                        break;
                    case EVENT_CARD_CLOSED:
                        listener.onCardClosed(cardId);
                        break;
                    case EVENT_MENU_OPTION_SELECTED:
                        listener.onMenuOptionSelected(cardId, event.getSelectedMenuOption());
                        break;
                    default:
                        CardLog.logWarning("unknown card event: " + event);
                }
            }
        }
    };
}
