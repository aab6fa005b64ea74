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

import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.c;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.d;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.e;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.f;
import com.e.a.a.a.a.a.b_2;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.commands.CommandMapper;
import com.pelvofen.mailapplib.logging.Logger;

public class ToqManager {
	private static final String TAG = "com.pelvofen.mailapplib.toq.a";

	// ------------- Members
	private final Context context;
	private final SharedPreferences preferences;

	private final ToqReceiver receiver = new ToqReceiver();

	@SuppressLint("StaticFieldLeak")
	private static ToqManager instance;	// singleton

	// id of the most recently posted notification
	private static String lastNotificationId = "";

	private com.e.a.a.a.a.a.b.a_2 api;				// Toq API instance

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// refresh in background
			new Thread(refreshTask).start();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean("show_accessory", false)
					&& prefs.getInt("current_accessory", -1) == 0) {
				verbose = true;
			}
		}
	};

	private boolean verbose = false;

	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			try {
				init();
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
		init();
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

		// start the recurring refresh after a minute
		handler.sendEmptyMessageDelayed(1, DateUtils.MINUTE_IN_MILLIS); // recurring task

	}

	private void init() {
		api =  com.e.a.a.a.a.a.b.a_2.a(context); // Get Toq API instance
		api.b(installListener);
		api.a(installListener);
		api.b(menuListener);
		api.a(menuListener);
		registerReceiver(context);
		api.d();
		connect();
	}

	private void registerReceiver(Context context) {
        // (re)register broadcast receiver
        try {
            context.unregisterReceiver(receiver);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // Register a broadcast receiver to receive intents from the toq app
        // (pairing/connection status, etc.)
        IntentFilter filter = new IntentFilter();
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

    private void deleteNotification(String notificationId) {
	    if (verbose) {
            Logger.info(TAG,"Toq: onDelete: notification ID: " + notificationId);
        }
        c deck = null;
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

        com.e.a.a.a.a.a.a.b cards = deck.a();
        com.e.a.a.a.a.a.a.a cardToDelete = null;
        for (int cardIndex = 0; cardIndex < cards.a(); cardIndex++) {
            com.e.a.a.a.a.a.a.a card = cards.a(cardIndex);
            String id = card.a();
            if (notificationId.equals(id)) {
                cardToDelete = card;
                break;
            }
        }
        if (cardToDelete != null) {
            cards.a(cardToDelete);
            try {
                e options = new e();
                api.b(deck, options);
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
		com.e.a.a.a.a.a.a.c notification =
				new com.e.a.a.a.a.a.a.c(System.currentTimeMillis(), "", new String[]{""});
		notification.a(true);

		// A title is set for the notification
		notification.a(title);
		notification.b(new String[] {message});
		f appInfo = new f(context, notification);
		try {
			// send the notification to the watch
			api.a(appInfo);
		} catch (d e) {
			Log.e(TAG, "Toq: sendNotification: " + e.getMessage());
		}
    }

	private void markAsRead(String notificationId) {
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

	public void deleteAll() {
        if (verbose) {
            Logger.info(TAG, "Toq: onDeleteAll");
        }
        connect();
		com.e.a.a.a.a.a.a.b newHand = new com.e.a.a.a.a.a.a.b();
		c deck = new c(context, newHand);
		try {
			e options = new e();
			api.b(deck, options);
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
        AppHelper.markReadWithPriority(context, notificationId);
    }

    private void archive(String notificationId) {
        boolean rc = AppHelper.moveToArchive(context, notificationId);
        AppHelper.vibrateOnSend(context, rc);
    }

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
	private c loadDeckOfCards(){
		// Check that the stored deck is valid
		if(!isDeckValid()) {
			Log.w("DeckOfCards", "ToqApiDemo.getStoredDeckOfCards - stored deck of cards " +
					"not valid for this version of the demo, recreating...");
			return null;
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences("toq_prefs_file",
				Context.MODE_PRIVATE);

		String deckOfCardsJson = sharedPreferences.getString("deck_of_cards_key", null);

		if(deckOfCardsJson == null) {
			// This is the case (i.e. deckOfCardsJson == null in the first run.
			return null;
		}

		return com.e.a.a.a.a.a.d.c.a(deckOfCardsJson, c.CREATOR);
	}

	private void saveDeckOfCards(c deck) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"toq_prefs_file", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString("deck_of_cards_key", com.e.a.a.a.a.a.d.c.a(deck));
		editor.putInt("deck_of_cards_version_key", 140);
		editor.apply();
	}

    private String[] getCommandNames(Context context) {
        String[] ret;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int command1 = prefs.getInt("command1", 0);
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

	public void postNotification(Context context, String notificationId, String title, String f, String count) {
        addCard(context, notificationId, title, f, count);
        ToqManager.lastNotificationId = notificationId;
        sendCard(context, title, f, count);

	}

    private void sendCard(Context context, String title, String f, String count) {
        com.e.a.a.a.a.a.a.c notification =
                new com.e.a.a.a.a.a.a.c(System.currentTimeMillis(), title, new String[]{f});
        notification.a(true);
        notification.a(getCommandNames(context));
        notification.b(true);
        notification.c(true);
        notification.a(title);
        notification.b(new String[] {f, count});
        f appInfo = new f(context, notification);
        try {
            // send the notification to the watch
            api.a(appInfo);
        } catch (d e) {
            Log.e(TAG, "Toq: sendNotification: " + e.getMessage());
        }
    }

	public boolean isConnected() {
		return api.b();
	}

	public void connect() {
        if (!isConnected()) {
            try {
                api.c();
            } catch (d e) {
                // ignored
            }
        }
	}

    private class ToqMenuListener implements b_2 {
        @Override
		public void a(String notificationId) {
			if (verbose) {
                Logger.info(TAG, "Toq: notification opened: " + notificationId);
            }
		}

		@Override
		public void b(String notificationId) {
			if (verbose) {
                Logger.info(TAG, "Toq: notification visible: " + notificationId);
            }
		}

		@Override
		public void c(String notificationId) {
			if (verbose) {
                Logger.info(TAG, "Toq: notification invisible: " + notificationId);
            }
		}

		@Override
		public void d(String notificationId) {
			if (verbose) {
                Logger.info(TAG, "Toq: notification closed: " + notificationId);
            }
		}

        @Override
        public void a(final String action, final String option) {
            Log.i(TAG, "onMenuOptionSelected: " + option);
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connect();

                    Runnable r = new Runnable() {
                    @Override
                    public void run() {

                        AppHelper.sendAccountBroadcast(context);
                        AppHelper.sendSyncBroadcast(context);

                        String notificationId = action;
                        if (action.equals("notification")) {
                            notificationId = lastNotificationId;
                        }


                        // open
                        if (option.equals(context.getString(R.string.open))) {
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
        connect();
        c deck;
        
        try {
        	deck = loadDeckOfCards();
        	
        		if (deck == null) {
	            	com.e.a.a.a.a.a.a.b cards = new com.e.a.a.a.a.a.a.b();
	            	deck = new c(context, cards);
        		}
        	} catch (Exception e) {
                if (verbose) {
                    Logger.error(TAG, "Toq: Exception: " + e.getMessage());
                }
        		return;
        	}
    		
        // get a limited number of cards that persist
        com.e.a.a.a.a.a.a.b handful = deck.a();
        int MAX_CARDS = 20;
        if (handful.a() == MAX_CARDS) {
            handful.b(handful.a() - 1);
        }
        com.e.a.a.a.a.a.a.d notification =
            new com.e.a.a.a.a.a.a.d(notificationId, from, System.currentTimeMillis(), fromEmail, new String[]{""});
        notification.a(true);
        notification.a(getCommandNames(context));
        notification.b(true);
        notification.a(from);
        notification.b(fromEmail);
        notification.b(new String[]{subject});
        notification.a(true);
        notification.b(true);
        notification.a(System.currentTimeMillis());
        handful.a(0, notification);

        try {
        	saveDeckOfCards(deck);
        } catch (Exception e) {
            if (verbose) {
                Logger.error(TAG, "Toq: Cannot store cards: " + e.getMessage());
            }
        }
    	
        e options = new e();
		try {

            if (!api.a()) {
                if (verbose) {
                    Logger.warn(TAG,
                            "Warning: Toq Applet deactivated: Go to Qualcomm Toq App -> 'More Applets' to reactivate");
                }
            } else {
                if (verbose) {
                    Logger.info(TAG, "Toq: installed: updating");
                }
				api.b(deck, options);
            }
		} catch (Exception e) {
            if (verbose) {
                Logger.info(TAG, "Toq: Cannot send notification: " + e.getMessage());
            }
		}
    }

    private class ToqInstallListener implements com.e.a.a.a.a.a.b.b {
		@Override
		public void a() {
		}

		@Override
		public void b() {
		}

		@Override
		public void c() {
            if (verbose) {
                Logger.info(TAG, "Toq: Installation Denied");
            }
		}

		@Override
		public void d() {
            if (verbose) {
                Logger.info(TAG, "Toq: Installation successful");
            }
		}

		@Override
		public void e() {
            if (verbose) {
                Logger.info(TAG, "Toq: Uninstalled");
            }
		}
	}

	public boolean isInstalled() {
		boolean ret = false;
		try {
			ret = api.a();
		}
		catch (d e) {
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
			boolean present = api.a();
			if (!present) {
		    	com.e.a.a.a.a.a.a.b newHand = new com.e.a.a.a.a.a.a.b();
	    		c deck = new c(context, newHand);
	    		com.e.a.a.a.a.a.c.a notificationIconWhite = new com.e.a.a.a.a.a.c.a("white", loadIcon("toq_white.png"), 1);
	    		com.e.a.a.a.a.a.c.a notificationIconColor = new com.e.a.a.a.a.a.c.a("color", loadIcon("toq_color.png"), 2);
	    		e dealOptions = new e();
	    		deck.a(dealOptions, new com.e.a.a.a.a.a.c.a[]{notificationIconWhite, notificationIconColor});
	    		api.a(deck, dealOptions);
        	}
			ret = true;
		}
		catch (d e) {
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
			return true;
		}
	}
