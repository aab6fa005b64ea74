/*
 * Connects the mail app to a smartwatch deck-of-cards API: each new mail becomes a card in a
 * stored list of at most 20 cards plus a one-off alert, and menu choices made on the watch are
 * turned back into mail actions. getInstance creates one shared object, whose constructor wires
 * the listeners and broadcast receiver in init and then starts a cycle in which a main-looper
 * handler re-runs init on a background thread, first after one minute and then five minutes after
 * each run that does not throw. The current card list is stored as an encoded string in a private
 * preferences file. addCard, deleteNotification and deleteAll each load or build a deck, change
 * it, push it to the watch and store it. Menu handling maps the chosen option text back to an
 * action by comparing it with the same localized command and reply names that getCommandNames puts
 * on every card.
 */
package com.pelvofen.mailapplib.toq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.CardInfo;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.CardException;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.DealOptions;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.AppInfo;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.DeckOfCardsEventListener;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.model.AppKind;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.model.Card;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.model.CardConfig;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.model.SimpleTextCard;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.model2.LauncherIcon;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.DeckOfCardsManager;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.DeckOfCardsManagerListener;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.ParcelCodec;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.commands.CommandMapper;
import com.pelvofen.mailapplib.logging.Logger;

public class ToqManager {
	private static final String TAG = "ToqManager";

	// ------------- Members
	private final Context context;
	/**
	 * Default preferences, read for the confirmation_notification switch; the constructor assigns
	 * this only after init() has run, so nothing reached from init may read it.
	 */
	private final SharedPreferences preferences;

	/**
	 * A single receiver object is kept so registerReceiver can unregister exactly this instance
	 * before registering it again on each refresh.
	 */
	private final ToqReceiver receiver = new ToqReceiver();

	/**
	 * Holds the object built by the first getInstance call, together with the Context passed on
	 * that call; later callers' contexts are ignored.
	 */
	@SuppressLint("StaticFieldLeak")
	private static ToqManager instance;	// singleton

	// id of the most recently posted notification
	private static String lastNotificationId = "";

	/**
	 * Reassigned from DeckOfCardsManager.getInstance on every init, so each refresh works with
	 * whatever instance the API returns then.
	 */
	private DeckOfCardsManager api;				// Toq API instance

	/**
	 * Bound to the main looper; every message, whatever its what value, starts a refresh thread
	 * and re-reads the logging preferences.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// refresh in background
			new Thread(refreshTask).start();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Logging is turned on only when show_accessory is true and current_accessory is 0;
			// the -1 default keeps it off when the key is missing. Nothing in this code sets it
			// back to false.
			if (prefs.getBoolean("show_accessory", false)
					&& prefs.getInt("current_accessory", -1) == 0) {
				verbose = true;
			}
		}
	};

	/**
	 * Gates the Logger output used throughout; it starts false, so nothing is logged until the
	 * first handler message, one minute after construction.
	 */
	private boolean verbose = false;

	/**
	 * Re-running init re-attaches both listeners, re-registers the receiver and forces a fresh
	 * connection. The next run is queued only after init returns normally, so an exception from
	 * init ends the cycle.
	 */
	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			try {
				init();
				// 5 * 60 * 1000 = 300000 ms, five minutes between runs.
				handler.sendEmptyMessageDelayed(1, 5 * 60 * 1000); // recurring task
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private final ToqInstallListener installListener = new ToqInstallListener();

	private final ToqMenuListener menuListener = new ToqMenuListener();


	// ---------- public methods

	public static synchronized ToqManager getInstance(Context context) {
		ToqManager ret = null;
		if (instance != null) {
			ret = instance;
		}
		if (ret == null) {
			ret = new ToqManager(context);
			instance = ret;
		}
		return ret;
	}


	// ---------- 	private methods


	private ToqManager(Context context) {
		this.context = context;
		// init needs only context, which is why it can run before preferences is assigned on the
		// next line.
		init();
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

		// start the recurring refresh after a minute
		handler.sendEmptyMessageDelayed(1, DateUtils.MINUTE_IN_MILLIS); // recurring task

	}

	private void init() {
		api =  DeckOfCardsManager.getInstance(context); // Get Toq API instance
		// Each listener is removed before it is added, so the repeated init calls from the refresh
		// cycle do not stack up extra registrations.
		api.removeDeckOfCardsManagerListener(installListener);
		api.addDeckOfCardsManagerListener(installListener);
		api.removeDeckOfCardsEventListener(menuListener);
		api.addDeckOfCardsEventListener(menuListener);
		registerReceiver(context);
		// connect() does nothing while a connection is reported, so disconnecting first makes
		// every init open a new connection.
		api.disconnect();
		connect();
	}

	private void registerReceiver(Context context) {
        // (re)register broadcast receiver
        try {
            // Context.unregisterReceiver throws when the receiver is not registered, as on the
            // very first call; that throwable is caught and only printed.
            context.unregisterReceiver(receiver);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // Register a broadcast receiver to receive intents from the toq app
        // (pairing/connection status, etc.)
        IntentFilter filter = new IntentFilter();
        // Bluetooth on/off, pairing and connection actions broadcast by the watch's companion app;
        // ToqReceiver logs only the connected and disconnected ones.
        filter.addAction("com.qualcomm.toq.smartwatch.bluetooth.enabled");
        filter.addAction("com.qualcomm.toq.smartwatch.bluetooth.disabled");
        filter.addAction("com.qualcomm.toq.smartwatch.paired");
        filter.addAction("com.qualcomm.toq.smartwatch.unpaired");
        filter.addAction("com.qualcomm.toq.smartwatch.connected");
        filter.addAction("com.qualcomm.toq.smartwatch.disconnected");
        context.registerReceiver(receiver, filter);
    }

	private void openNotification(String notificationId) {
        AppHelper.processNotification(context, notificationId);
    }

    /**
     * Removes the card whose id equals notificationId from the stored deck, pushes the smaller
     * deck to the watch, stores it, and optionally sends a confirmation alert. If the stored deck
     * is missing or cannot be decoded, nothing changes.
     */
    private void deleteNotification(String notificationId) {
	    if (verbose) {
            Logger.info(TAG,"Toq: onDelete: notification ID: " + notificationId);
        }
        CardInfo deck = null;
        try {
            deck = loadDeckOfCards();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (deck == null) {
            if (verbose) {
                Logger.warn(TAG, "Toq: onDelete: no notifications found -- aborting: "
                        + notificationId);
            }
            return;
        }

        CardConfig cards = deck.getListCard();
        Card cardToDelete = null;
        // Linear search; only the first card with a matching id is removed.
        for (int cardIndex = 0; cardIndex < cards.size(); cardIndex++) {
            Card card = cards.get(cardIndex);
            String id = card.getId();
            if (notificationId.equals(id)) {
                cardToDelete = card;
                break;
            }
        }
        if (cardToDelete != null) {
            cards.remove(cardToDelete);
            try {
                DealOptions options = new DealOptions();
                // If the watch update throws, saveDeckOfCards and the confirmation are skipped, so
                // the stored deck still contains the card.
                api.updateDeckOfCards(deck, options);
                saveDeckOfCards(deck);

                // Send a toq notification using
                // utility method if confirmations are on
                if (preferences.getBoolean("confirmation_notification", true)) {
                    String t = context.getString(R.string.removed);
                    String m = context.getString(R.string.removed_toq);
                    sendNotification(context, t, m);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (verbose) {
                Logger.warn(TAG, "Toq: onDelete: cannot find notification to remove -- " +
                        "aborting: " + notificationId);
            }
        }
    }

	/**
	 * Sends a simple text notification with the given title and message to the watch.
	 */
	private void sendNotification(Context context, String title, String message) {
		// The alert is built with an empty title and one empty message line, then filled through
		// the setters; the current time is its timestamp.
		AppKind notification =
				new AppKind(System.currentTimeMillis(), "", new String[]{""});
		notification.setReceivingEvents(true);

		// A title is set for the notification
		notification.setTitleText(title);
		notification.setMessageText(new String[] {message});
		AppInfo appInfo = new AppInfo(context, notification);
		try {
			// send the notification to the watch
			api.sendNotification(appInfo);
		} catch (CardException e) {
			Log.e(TAG, "Toq: sendNotification: " + e.getMessage());
		}
    }

	private void markAsRead(String notificationId) {
        // The boolean result from AppHelper is passed on so vibrateOnSend can give success or
        // failure feedback.
        boolean rc = AppHelper.markRead(context, notificationId);
        AppHelper.vibrateOnSend(context, rc);
    }

    private void deleteMessage(String notificationId) {
        boolean rc = AppHelper.deleteMessage(context, notificationId);
        AppHelper.vibrateOnSend(context, rc);
    }

    private void handleDeleteAll() {
        deleteAll();
    }

	/**
	 * Replaces the whole watch deck with a new empty one instead of editing the stored deck. The
	 * empty deck is stored only when updateDeckOfCards succeeds; on failure the old stored deck
	 * remains.
	 */
	public void deleteAll() {
        if (verbose) {
            Logger.info(TAG, "Toq: onDeleteAll");
        }
        connect();
		CardConfig newHand = new CardConfig();
		CardInfo deck = new CardInfo(context, newHand);
		try {
			DealOptions options = new DealOptions();
			api.updateDeckOfCards(deck, options);
			saveDeckOfCards(deck);
			if (verbose) {
                Logger.info(TAG, "Toq: onDeleteAll: Success");
            }
		} catch (Exception e) {
			e.printStackTrace();
            if (verbose) {
                Logger.warn(TAG, "Toq: onDeleteAll: Failure: " + e.getMessage());
            }
		}
	}

    private void markHighPri(String notificationId) {
        // Unlike markAsRead, deleteMessage and archive, no vibration feedback is given here.
        AppHelper.markReadWithPriority(context, notificationId);
    }

    private void archive(String notificationId) {
        boolean rc = AppHelper.moveToArchive(context, notificationId);
        AppHelper.vibrateOnSend(context, rc);
    }

	/**
	 * replyId receives the reply text chosen in the menu handler, not an index. With confirmations
	 * on, a title and message for success or failure are sent to the watch depending on the
	 * result.
	 */
	private void sendReply(String notificationId, String replyId) {
        boolean rc;
        rc = AppHelper.replyToNotificationWithText(
                context, null, notificationId, replyId);
        if (preferences.getBoolean("confirmation_notification", true)) {
            if (rc) {
                String t = context.getString(R.string.sent);
                String m = context.getString(R.string.send_success_toq);
                sendNotification(context, t, m);
            } else {
                String t = context.getString(R.string.failed);
                String m = context.getString(R.string.send_fail_toq);
                sendNotification(context, t, m);
            }
        }
    }

	/** Gets the stored deck of cards which includes the currently showing notifications */
	private CardInfo loadDeckOfCards(){
		// Check that the stored deck is valid
		if(!isDeckValid()) {
			Log.w("DeckOfCards", "ToqApiDemo.getStoredDeckOfCards - stored deck of cards " +
					"not valid for this version of the demo, recreating...");
			return null;
		}

		// Reads the string stored under deck_of_cards_key in toq_prefs_file, the same file and key
		// saveDeckOfCards writes.
		SharedPreferences sharedPreferences = context.getSharedPreferences("toq_prefs_file",
				Context.MODE_PRIVATE);

		String deckOfCardsJson = sharedPreferences.getString("deck_of_cards_key", null);

		if(deckOfCardsJson == null) {
			// This is the case (i.e. deckOfCardsJson == null in the first run.
			return null;
		}

		// Decodes the stored text back into a CardInfo with its CREATOR; this is the only way a
		// previously saved deck is restored.
		return ParcelCodec.decode(deckOfCardsJson, CardInfo.CREATOR);
	}

	private void saveDeckOfCards(CardInfo deck) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"toq_prefs_file", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString("deck_of_cards_key", ParcelCodec.encode(deck));
		editor.putInt("deck_of_cards_version_key", 140);
		// apply() updates the in-memory preferences at once and writes the file in the background,
		// so a load right after this sees the new deck.
		editor.apply();
	}

    /**
     * Builds the five menu labels, in slot order 1 to 5, from the command numbers stored in
     * command1 to command5. A slot set to command 2 shows the user's reply name instead of the
     * generic command name. Example: with nothing stored, slot 3 defaults to 2, so its label is
     * accessory_action3_name or, if unset, canned_reply_name3.
     */
    private String[] getCommandNames(Context context) {
        String[] ret;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int command1 = prefs.getInt("command1", 0);
        // Defaults per slot are 0, 9, 2, 3 and 6; command5 is read before command4, but the array
        // below is still ordered 1 to 5.
        int command2 = prefs.getInt("command2", 9);
        int command3 = prefs.getInt("command3", 2);
        int command5 = prefs.getInt("command5", 6);
        int command4 = prefs.getInt("command4", 3);

        String a = context.getString(CommandMapper.commandName(command1));
        String b = context.getString(CommandMapper.commandName(command2));
        String c = context.getString(CommandMapper.commandName(command3));
        String d = context.getString(CommandMapper.commandName(command4));
        String e = context.getString(CommandMapper.commandName(command5));

        ret = new String[]{a, b, c, d, e};
        // Command number 2 is the one whose label is replaced by a configured reply name, which
        // the menu handler later matches to choose the reply text.
        if (command1 == 2) {
            ret[0]
                    = prefs.getString("accessory_action1_name",
                    this.context.getString(R.string.canned_reply_name1));
        }
        if (command2 == 2) {
            ret[1]
                    = prefs.getString("accessory_action2_name",
                    this.context.getString(R.string.canned_reply_name2));
        }
        if (command3 == 2) {
            ret[2]
                    = prefs.getString("accessory_action3_name",
                    this.context.getString(R.string.canned_reply_name3));
        }
        if (command4 == 2) {
            ret[3]
                    = prefs.getString("accessory_action4_name",
                    this.context.getString(R.string.canned_reply_name4));
        }
        if (command5 == 2) {
            ret[4]
                    = prefs.getString("accessory_action5_name",
                    this.context.getString(R.string.canned_reply_name5));
        }
        return ret;
    }

	/**
	 * Adds the mail as a persistent card through addCard, records its id for "notification" menu
	 * events, then sends a separate vibrating alert. title, f and count arrive in addCard as from,
	 * fromEmail and subject.
	 */
	public void postNotification(Context context, String notificationId, String title, String f, String count) {
        addCard(context, notificationId, title, f, count);
        // Set even when addCard returned early, so menu actions on the alert still refer to this
        // mail.
        ToqManager.lastNotificationId = notificationId;
        sendCard(context, title, f, count);

	}

    private void sendCard(Context context, String title, String f, String count) {
        AppKind notification =
                new AppKind(System.currentTimeMillis(), title, new String[]{f});
        notification.setReceivingEvents(true);
        // The alert carries the same menu labels as the cards, so a choice made on it is resolved
        // by the same matching code.
        notification.setMenuOptions(getCommandNames(context));
        notification.setShowDivider(true);
        notification.setVibeAlert(true);
        notification.setTitleText(title);
        // Two message lines: f first, then count.
        notification.setMessageText(new String[] {f, count});
        AppInfo appInfo = new AppInfo(context, notification);
        try {
            // send the notification to the watch
            api.sendNotification(appInfo);
        } catch (CardException e) {
            Log.e(TAG, "Toq: sendNotification: " + e.getMessage());
        }
    }

	public boolean isConnected() {
		return api.isConnected();
	}

	public void connect() {
        // A CardException from connect is swallowed, so callers cannot tell whether a connection
        // was made; check isConnected afterwards.
        if (!isConnected()) {
            try {
                api.connect();
            } catch (CardException e) {
                // ignored
            }
        }
	}

    /**
     * Card open, visible, invisible and closed events only log; all mail work starts in
     * onMenuOptionSelected.
     */
    private class ToqMenuListener implements DeckOfCardsEventListener {
        @Override
		public void onCardOpen(String notificationId) {
			if (verbose) {
                Logger.info(TAG, "Toq: notification opened: " + notificationId);
            }
		}

		@Override
		public void onCardVisible(String notificationId) {
			if (verbose) {
                Logger.info(TAG, "Toq: notification visible: " + notificationId);
            }
		}

		@Override
		public void onCardInvisible(String notificationId) {
			if (verbose) {
                Logger.info(TAG, "Toq: notification invisible: " + notificationId);
            }
		}

		@Override
		public void onCardClosed(String notificationId) {
			if (verbose) {
                Logger.info(TAG, "Toq: notification closed: " + notificationId);
            }
		}

        @Override
        public void onMenuOptionSelected(final String action, final String option) {
            // The API thread only posts to the main looper; connect() runs there, and the mail
            // action itself then runs on a new background thread.
            Log.i(TAG, "onMenuOptionSelected: " + option);
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connect();

                    Runnable r = new Runnable() {
                    @Override
                    public void run() {

                        // Account and sync broadcasts are sent before every option, including
                        // options that match nothing.
                        AppHelper.sendAccountBroadcast(context);
                        AppHelper.sendSyncBroadcast(context);

                        String notificationId = action;
                        // A menu choice on the alert comes with action "notification", so the id
                        // stored by postNotification stands in for it.
                        if (action.equals("notification")) {
                            notificationId = lastNotificationId;
                        }


                        // open
                        if (option.equals(context.getString(R.string.open))) {
                            // Options are matched by exact localized text in this order, so a
                            // custom reply name equal to a built-in label such as the open label
                            // runs the built-in action instead of a reply.
                            openNotification(notificationId);
                        }

                        // remove notification
                        else if (option.equals(context.getString(R.string.delete))
                                || option.equals(context.getString(R.string.remove_notice))) {
                            deleteNotification(notificationId);
                        }

                        // mark as read
                        else if (option.equals(context.getString(R.string.mark_as_read))) {
                            markAsRead(notificationId);
                        }

                        // delete email
                        else if (option.equals(context.getString(R.string.delete_message))) {
                            deleteMessage(notificationId);
                        }

                        // delete all
                        else if (option.equals(context.getString(R.string.delete_all))
                                || option.equals(context.getString(R.string.remove_all))) {
                            handleDeleteAll();
                        }

                        // mark high priority
                        else if (option.equals(context.getString(R.string.mark_high_pri))) {
                            markHighPri(notificationId);
                        }

                        // archive
                        else if (option.equals(context.getString(R.string.archive))) {
                            archive(notificationId);
                        }

                        // send reply
                        else {
                            // Any option not matched above is treated as a possible reply: it is
                            // compared with the five default reply names and the five configured
                            // ones.
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                            String string1 = context.getString(R.string.canned_reply_name1);
                            String string2 = context.getString(R.string.canned_reply_name2);
                            String string3 = context.getString(R.string.canned_reply_name3);
                            String string4 = context.getString(R.string.canned_reply_name4);
                            String string5 = context.getString(R.string.canned_reply_name5);
                            String string6 = sharedPreferences.getString("accessory_action1_name", "");
                            String string7 = sharedPreferences.getString("accessory_action2_name", "");
                            String string8 = sharedPreferences.getString("accessory_action3_name", "");
                            String string9 = sharedPreferences.getString("accessory_action4_name", "");
                            String string10 = sharedPreferences.getString("accessory_action5_name", "");

                            String data;
                            // Slot N's default name and its configured name both send
                            // accessory_actionN_data, falling back to canned_reply_default_N.
                            // Example: an option equal to accessory_action2_name sends
                            // accessory_action2_data.
                            if (option.equals(string1)) {
                                data = sharedPreferences.getString("accessory_action1_data",
                                        context.getString(R.string.canned_reply_default_1));
                                sendReply(notificationId, data);
                            }

                            // command 1
                            else if (option.equals(string6)) {
                                data = sharedPreferences.getString("accessory_action1_data",
                                        context.getString(R.string.canned_reply_default_1));
                                sendReply(notificationId, data);
                            }

                            else if (option.equals(string2)) {
                                data = sharedPreferences.getString("accessory_action2_data",
                                        context.getString(R.string.canned_reply_default_2));
                                sendReply(notificationId, data);
                            }

                            // command 2
                            else if (option.equals(string7)) {
                                data = sharedPreferences.getString("accessory_action2_data",
                                        context.getString(R.string.canned_reply_default_2));
                                sendReply(notificationId, data);
                            }

                            else if (option.equals(string3)) {
                                data = sharedPreferences.getString("accessory_action3_data",
                                        context.getString(R.string.canned_reply_default_3));
                                sendReply(notificationId, data);
                            }

                            // command 3
                            else if (option.equals(string8)) {
                                data = sharedPreferences.getString("accessory_action3_data",
                                        context.getString(R.string.canned_reply_default_3));
                                sendReply(notificationId, data);
                            }

                            else if (option.equals(string4)) {
                                data = sharedPreferences.getString("accessory_action4_data",
                                        context.getString(R.string.canned_reply_default_4));
                                sendReply(notificationId, data);
                            }

                            // command 4
                            else if (option.equals(string9)) {
                                data = sharedPreferences.getString("accessory_action4_data",
                                        context.getString(R.string.canned_reply_default_4));
                                sendReply(notificationId, data);
                            }

                            else if (option.equals(string5)) {
                                data = sharedPreferences.getString("accessory_action5_data",
                                        context.getString(R.string.canned_reply_default_5));
                                sendReply(notificationId, data);
                            }

                            // command 5
                            else if (option.equals(string10)) {
                                data = sharedPreferences.getString("accessory_action5_data",
                                        context.getString(R.string.canned_reply_default_5));
                                sendReply(notificationId, data);
                            }

                            // command not supported
                            else if (verbose) {
                                Logger.error(TAG, "Command not supported: " + option);
                            }
                        }

                        if (verbose) {
                            Logger.info(TAG, "Toq: option selected: " + option);
                        }
                    }
                };
                    // Each menu selection gets its own thread, so two quick selections can run at
                    // the same time.
                    new Thread(r).start();
                }
            });


        }
    }


    /**
	 * The card list holds up to 20 cards.  This method
	 * adds a new card to the front of the stored deck of cards.
	 * */
    private void addCard(Context context, String notificationId, String from,
                         String fromEmail, String subject) {
        // Loads the stored deck or starts an empty one, puts the new card at the front, stores the
        // deck and pushes it to the watch only when the applet is installed. If loading throws,
        // the method returns before touching anything.
        connect();
        CardInfo deck;
        
        try {
        	deck = loadDeckOfCards();
        	
        		if (deck == null) {
	            	CardConfig cards = new CardConfig();
	            	deck = new CardInfo(context, cards);
        		}
        	} catch (Exception e) {
                if (verbose) {
                    Logger.error(TAG, "Toq: Exception: " + e.getMessage());
                }
        		return;
        	}
    		
        // get a limited number of cards that persist
        CardConfig handful = deck.getListCard();
        // The list is capped at 20: when it holds exactly 20, the last (oldest) card is removed
        // before the new one goes in at index 0. Example: 20 cards, index 19 removed, new card
        // added at 0, still 20.
        int MAX_CARDS = 20;
        if (handful.size() == MAX_CARDS) {
            handful.remove(handful.size() - 1);
        }
        // notificationId becomes the card id that deleteNotification later searches for.
        SimpleTextCard notification =
            new SimpleTextCard(notificationId, from, System.currentTimeMillis(), fromEmail, new String[]{""});
        notification.setReceivingEvents(true);
        notification.setMenuOptions(getCommandNames(context));
        notification.setShowDivider(true);
        notification.setHeaderText(from);
        notification.setTitleText(fromEmail);
        notification.setMessageText(new String[]{subject});
        notification.setReceivingEvents(true);
        notification.setShowDivider(true);
        notification.setTimeMillis(System.currentTimeMillis());
        handful.add(0, notification);

        try {
        	// Stored before the watch update, so the stored deck includes the new card even if the
        	// applet is missing or the update fails.
        	saveDeckOfCards(deck);
        } catch (Exception e) {
            if (verbose) {
                Logger.error(TAG, "Toq: Cannot store cards: " + e.getMessage());
            }
        }
    	
        DealOptions options = new DealOptions();
		try {

            // When the applet is not installed the new deck stays only in storage and a warning is
            // logged.
            if (!api.isInstalled()) {
                if (verbose) {
                    Logger.warn(TAG,
                            "Warning: Toq Applet deactivated: Go to Qualcomm Toq App -> 'More Applets' to reactivate");
                }
            } else {
                if (verbose) {
                    Logger.info(TAG, "Toq: installed: updating");
                }
				api.updateDeckOfCards(deck, options);
            }
		} catch (Exception e) {
            if (verbose) {
                Logger.info(TAG, "Toq: Cannot send notification: " + e.getMessage());
            }
		}
    }

    /**
     * Connection callbacks do nothing; install and uninstall callbacks only log.
     */
    private class ToqInstallListener implements DeckOfCardsManagerListener {
		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onInstallationDenied() {
            if (verbose) {
                Logger.info(TAG, "Toq: Installation Denied");
            }
		}

		@Override
		public void onInstallationSuccessful() {
            if (verbose) {
                Logger.info(TAG, "Toq: Installation successful");
            }
		}

		@Override
		public void onUninstalled() {
            if (verbose) {
                Logger.info(TAG, "Toq: Uninstalled");
            }
		}
	}

	public boolean isInstalled() {
		boolean ret = false;
		try {
			// A CardException is reported as not installed.
			ret = api.isInstalled();
		}
		catch (CardException e) {
            if (verbose) {
                Logger.info(TAG, "Toq: isInstalled: Exception");
            }
		}
		return ret;
	}

	/**
	 * Installs the applet with its icons on the watch if it is not installed yet
	 * @return true if successful or already installed
	 */
	public boolean install(Context context) {
		boolean ret = false;
		try {
			// When absent, installs an empty deck with a white and a color launcher icon from the
			// app assets. Returns true also when already installed; any exception, including an
			// icon that fails to open, gives false.
			boolean present = api.isInstalled();
			if (!present) {
		    	CardConfig newHand = new CardConfig();
	    		CardInfo deck = new CardInfo(context, newHand);
	    		LauncherIcon notificationIconWhite = new LauncherIcon("white", loadIcon("toq_white.png"), LauncherIcon.WHITE);
	    		LauncherIcon notificationIconColor = new LauncherIcon("color", loadIcon("toq_color.png"), LauncherIcon.COLOR);
	    		DealOptions dealOptions = new DealOptions();
	    		deck.setLauncherIcons(dealOptions, new LauncherIcon[]{notificationIconWhite, notificationIconColor});
	    		api.installDeckOfCards(deck, dealOptions);
        	}
			ret = true;
		}
		catch (CardException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private Bitmap loadIcon(String icon) throws Exception {
		Bitmap ret = null;
		try {
			// BitmapFactory.decodeStream returns null for data it cannot decode, so ret can still
			// be null without an exception.
			ret = BitmapFactory.decodeStream(context.getAssets().open(icon));
		} catch (Exception ex) {
			throw new Exception("An error occurred getting the icon: " + icon, ex);
		}
		return ret;
	}

	/**
	 * Checks to see if the current deck of cards in the preferences is valid
	 * for this version of the demo. If not, a new one will be created.
	 */
	private boolean isDeckValid() {
			// Returns true unconditionally, so loadDeckOfCards returns null only when nothing is
			// stored.
			return true;
		}
	}
