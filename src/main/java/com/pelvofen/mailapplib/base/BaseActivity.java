/*
 * Shared base for the app's AppCompat activities. On start it can end the activity when a license
 * check fails. In the lite build it runs a two-view ad area through delayed uiHandler messages. On
 * resume it handles a pending certificate-trust flag left in default preferences and may send
 * alert-related broadcasts. It also provides the common options menu, slide transitions on
 * startActivity(Intent), finish and back, and the welcome, hint and certificate dialogs;
 * dismissDialogs closes these together, and onDestroy destroys the web view and drops queued
 * handler messages.
 */
package com.pelvofen.mailapplib.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.obtetra.dialog.WelcomeDialog;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.MailAppApplication;
import com.pelvofen.mailapplib.activity.ApActivity;
import com.pelvofen.mailapplib.activity.FaqActivity;
import com.pelvofen.mailapplib.activity.GuideActivity;
import com.pelvofen.mailapplib.activity.LegalActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.ReleaseNotesActivity;
import com.pelvofen.mailapplib.activity.VideoActivity;
import com.pelvofen.mailapplib.dialog.HintDialog;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.AlertNotifier;
import com.pelvofen.mailapplib.service.SoundAlertManager;

/**
 * Base class for the application's activities.
 */
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Log tag for this class's Logger and Log calls; it is protected, so subclasses can use it
     * too.
     */
    protected static final String TAG = "BaseActivity";
    /**
     * Set in onCreate and read by maybeShowPromo for pending repeats; cancelRepeatNotification
     * fetches its own AlertNotifier instance instead of using this field.
     */
    private AlertNotifier reminders;
    
	/**
	 * Subclasses can clear this to skip the license check in onStart; it defaults to true.
	 */
	protected boolean licensed = true;
    /**
     * Looked up in onStart. hideAd destroys and nulls it, so showAd then does nothing and
     * onDestroy does not destroy it a second time.
     */
    private WebView adWebView;
    /**
     * Cached by showDefaultAd during a lite-build onStart; hideAd and showAd use it inside try
     * blocks that catch and print any exception.
     */
    private View defaultAdView;
    private DialogFragment hintDialog = null;
    private WelcomeDialog welcomeDialog;
    private AlertDialog certDialog;
    /**
     * Set in onCreate when getSupportActionBar returns null. It turns off the resume-time trust
     * and broadcast checks, selects the non-sliding enter animation and enables the 90 s hide-ad
     * message.
     */
    private boolean noActionBar = false;

    /**
     * Message codes: 1 hides the web ad and shows the default view, and 2 shows the web ad. Both
     * are posted only from onStart in the lite build, and onDestroy removes any that are still
     * queued.
     */
    private final Handler uiHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
                case 1:
                    hideAd();
                    break;
                case 2:
				    showAd();
				    break;
			}
		}
    };

    /**
     * One listener instance is passed to each new welcome dialog and attached again to a restored
     * one.
     */
    private final WelcomeListener welcomeListener = new WelcomeListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        reminders = AlertNotifier.getInstance(this);

        // An activity whose theme supplies no action bar is marked noActionBar here, and much of
        // the class branches on that flag.
        android.support.v7.app.ActionBar actionBar = BaseActivity.this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
        } else {
            noActionBar = true;
        }
        // After recreation the welcome dialog fragment is found under the same tag that
        // showWelcomeDialog uses. welcomeListener is attached again and welcomeDialog is pointed
        // at the live instance, so dismissDialogs and onButtonClick act on it.
        if (savedInstanceState != null) {
        	Fragment fragment = getFragmentManager().findFragmentByTag("dialog_welcome_tag");
        	if (fragment != null) {
        		welcomeDialog = (WelcomeDialog)fragment;
                welcomeDialog.setCallbacks(welcomeListener);
        	}
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checked only in the full build, only when CHECK_LICENSE is on and licensed is still set;
        // a null checker skips the check. When b() returns false the activity logs, shows a toast
        // and finishes, and the return stops the ad setup below from running.
        if (!AppConstants.liteVersion && AppConstants.CHECK_LICENSE && licensed) {
        	com.google.android.vending.licensing.d lc = MailAppApplication.getLicenseChecker();
        	if (lc != null) {
        		if (!lc.b()) {
                    Logger.error(TAG, "Cannot obtain license from Google Play");
        			IntentHelper.showToast(BaseActivity.this, "Cannot validate license", Toast.LENGTH_SHORT);
        			finish();
        			return;
        		}
        	}
        }
        // Lite build: the default ad view is shown at once, and the web view stays hidden while
        // WebViewHelper loads into it until message 2 reveals it. Full build: the web view, if the
        // layout has one, just stays hidden.
        try {
        	adWebView = (WebView)findViewById(R.id.wbv_ad);
        	if (AppConstants.liteVersion) {
            	showDefaultAd();
            	
            	adWebView = (WebView)findViewById(R.id.wbv_ad);
            	if (adWebView != null) {
            		try {
            			adWebView.setVisibility(View.GONE);
                    	WebViewHelper.loadAd(adWebView);
            		} catch (Exception ex) {
            			ex.printStackTrace();
            		}
            	}
        	} else if (adWebView != null) {
        		adWebView.setVisibility(View.GONE);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
		// Timing example: at 3000 ms message 2 replaces the default view with the web ad. With no
		// action bar, at 90000 ms message 1 destroys the web view and brings the default view
		// back. Each onStart posts these messages again.
		if (AppConstants.liteVersion) {
		    if (noActionBar) {
	            uiHandler.sendEmptyMessageDelayed(1, 90000);
		    }
		    uiHandler.sendEmptyMessageDelayed(2, 3000);
		}
    }

    /**
     * Reads the same preference that toggleHints flips; the default of true means hints are on
     * until first toggled.
     */
    public boolean areHintsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hints", true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // These three run only for activities with an action bar. checkCertificateTrust comes
        // first, so a pending trust warning appears on the first resume after the flag is set.
        if (!noActionBar) {
            checkCertificateTrust();
            maybeShowPromo();
            cancelRepeatNotification();
        }
        // afterResume has an empty body; the try keeps any exception it throws out of onResume.
        try {
        	afterResume();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
    	super.onPause();
    }

    /**
     * Runs for message 1, and only in the lite build. The web view is hidden, destroyed and
     * nulled, and the default view is made visible again.
     */
    private void hideAd() {
    	if (AppConstants.liteVersion) {
    		try {
	    		if (adWebView != null) {
	    			adWebView.setVisibility(View.GONE);
	    			adWebView.destroy();
	    			adWebView = null;
	    		}
				defaultAdView.setVisibility(View.VISIBLE);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
	}

	/**
	 * Runs for message 2. It swaps to the web ad only while adWebView is still set, so after
	 * hideAd it changes nothing until onStart looks the view up again.
	 */
	private void showAd() {
    	if (AppConstants.liteVersion) {
    		try {
	    		if (adWebView != null) {
					defaultAdView.setVisibility(View.GONE);
					adWebView.setVisibility(View.VISIBLE);
	    		}
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
	}

	/**
	 * Dialogs are dismissed here so none outlives the activity, and removing all handler messages
	 * stops a delayed 1 or 2 from reaching destroyed views.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adWebView != null) {
                adWebView.destroy();
            }
            dismissDialogs();
            uiHandler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The flag_trust preference holds an account _id, and -1 means nothing is pending. When the
     * flag is set, the account row is read and the flag is then reset to -1 whatever the outcome,
     * so each flagged id is handled once.
     */
    private void checkCertificateTrust() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int id;
        if ((id = prefs.getInt("flag_trust", -1)) != -1) {
            Cursor pc = null;
            try {
                int acceptAll = 0;
                int warnings = 0;
                pc = getContentResolver().query(MailProvider.accountUri, null, "_id=?", new String[] {Integer.toString(id)}, null);
                if ((pc != null) && pc.moveToFirst()) {
                    // Accept-all counts as set when either of the two columns is 1.
                    acceptAll = ((pc.getInt(pc.getColumnIndex("accept_all_certs")) == 1) || (pc.getInt(pc.getColumnIndex("accept_all_certs2")) == 1)) ? 1 : 0;
                    warnings = pc.getInt(pc.getColumnIndex("accept_all_certs_warnings"));
                }
                // Example: both accept columns 0 with warnings 2 shows the warning, while warnings
                // 3 or either column at 1 does not. A missing row leaves both values at 0, so the
                // warning still shows.
                if ((acceptAll == 0) && (warnings < 3)) {
                    String desc = prefs.getString("flag_trust_description", "");
                    // The stored description fills the placeholder in the warning message
                    // resource.
                    showCertWarning(String.format(getString(R.string.dialog_cert_warning_message), desc), id, warnings);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (pc != null) {
                    pc.close();
                }
            }

            // reset flag
            prefs.edit().putInt("flag_trust", -1).apply();
        }
    }

    /**
     * Both answers raise the warning count by writing warnings + 1 to the account row matched by
     * _id. An update that touches anything other than exactly one row is logged.
     */
    private void showCertWarning(String description, final int id, final int warnings) {
        // Kept in a field so dismissDialogs can close it.
        certDialog = new AlertDialog.Builder(this).create();
        certDialog.setTitle(R.string.dialog_cert_warning_title);
        certDialog.setMessage(description);
        
        // Yes also sets accept_all_certs to 1, which stops later warnings for this account in
        // checkCertificateTrust.
        certDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	try {
            		dialog.dismiss();
            	} catch (Exception ex) {
            		ex.printStackTrace();
            	}
                ContentResolver cr = getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put("accept_all_certs", 1);
                cv.put("accept_all_certs_warnings", (warnings + 1));
                if (cr.update(MailProvider.accountUri, cv, "_id=?", new String[] {Integer.toString(id)}) != 1) {
                    Logger.error(TAG, "failed to accept all certificates");
                }
            }
        });

        // No only raises the count. Starting from 0, three refusals reach 3 and
        // checkCertificateTrust stops asking.
        certDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	try {
            		dialog.dismiss();
            	} catch (Exception ex) {
            		ex.printStackTrace();
            	}
                ContentResolver cr = getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put("accept_all_certs_warnings", (warnings + 1));
                if (cr.update(MailProvider.accountUri, cv, "_id=?", new String[] {Integer.toString(id)}) != 1) {
                    Logger.error(TAG, "failed to accept all certificates");
                }
            }
        });
        
        certDialog.show();
    }

    @Override
	public void onBackPressed() {
    	super.onBackPressed();
    	applyTransition();
	}

	/**
	 * With an action bar the incoming screen slides in from the left; without one it enters with
	 * R.anim.nowt. The outgoing screen slides out to the right in both cases. It runs right after
	 * the start, finish or back call because overridePendingTransition applies to the transition
	 * just requested.
	 */
	private void applyTransition() {
		if (!noActionBar) {
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		} else {
			overridePendingTransition(R.anim.nowt, android.R.anim.slide_out_right);
		}
	}

	/**
	 * Every startActivity(Intent) made by this class or its subclasses, including the menu actions
	 * below, gets the transition.
	 */
	@Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        applyTransition();
    }

    @Override
    public void finish() {
    	super.finish();
    	applyTransition();
    }

    @Override
	public void onUserLeaveHint() {
    	super.onUserLeaveHint();

		if (!isPopupShownRecently()) {
			maybeShowPromo();
		}
    }

    @Override
    public void onUserInteraction() {

    	if (!isPopupShownRecently()) {
    		maybeShowPromo();
    	}
    }

	/**
	 * Returns true in two cases: the show_popup_nofications preference is on and
	 * PopupActivity.activeStartTime is 0, or at most 100 ms have passed since activeStartTime.
	 * Example: with the preference off and activeStartTime 0, the difference is the current epoch
	 * millis, far over 100, so the result is false. An activeStartTime set 50 ms ago gives true.
	 */
	private boolean isPopupShownRecently() {
		boolean isPopupShownRecently = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_popup_nofications", false);
		if (isPopupShownRecently && PopupActivity.activeStartTime == 0) {
			isPopupShownRecently = true;
		} else {
			isPopupShownRecently = ((System.currentTimeMillis() - PopupActivity.activeStartTime) > 100 ? false : true);
		}
		return isPopupShownRecently;
	}

	/**
	 * Sends the account broadcast through AppHelper when SoundAlertManager reports an alert
	 * playing (isAlertPlaying called with false) or reminders has pending repeats; otherwise
	 * nothing is sent.
	 */
	private void maybeShowPromo() {
        if (SoundAlertManager.getInstance(getApplicationContext()).isAlertPlaying(false) || reminders.hasPendingRepeats()) {
        	AppHelper.sendAccountBroadcast(this);
        }
	}
    /**
     * Checks hasPendingRepeatsSafely on a freshly fetched AlertNotifier and sends the sync
     * broadcast only when repeats are pending.
     */
    private void cancelRepeatNotification() {
        if (AlertNotifier.getInstance(getApplicationContext()).hasPendingRepeatsSafely()) {
            Logger.info(TAG, "cancelling repeat notification");
        	AppHelper.sendSyncBroadcast(this);
        }
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "Ignoring configuration changes -- initial version locked to portrait");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.framework, menu);

		return true;
	}

	/**
	 * Items are hidden, not removed, and only when present, so a menu that lacks an item still
	 * works. The upgrade item stays visible only in a lite build with an upgrade available. Share,
	 * release notes, in-app purchase and help follow their capability or billing flags. Any
	 * Throwable is logged and the menu is still shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    
	    try {
	    	if (!AppConstants.liteVersion || !AppConstants.isUpgradeAvailable()) {
	    		if (menu != null) {
	    			MenuItem mi = menu.findItem(R.id.menu_upgrade_to_full_app);
					if (mi != null) {
						mi.setVisible(false);
					}
	    		}
	    	}
	    	// hide items for disabled capabilities
    		if (menu != null && !AppConstants.Config.Capabilities.shareEnabled) {
    			MenuItem mi = menu.findItem(R.id.menu_share_app);
				if (mi != null) {
					mi.setVisible(false);
				}
    		}
    		if (menu != null && !AppConstants.Config.Capabilities.releaseNotesEnabled) {
    			MenuItem mi = menu.findItem(R.id.menu_release_notes);
				if (mi != null) {
					mi.setVisible(false);
				}
    		}
    		if (menu != null && !AppConstants.billingEnabled) {
    			MenuItem mi = menu.findItem(R.id.menu_iap);
				if (mi != null) {
					mi.setVisible(false);
				}
    		}
    		if (menu != null && !AppConstants.Config.Capabilities.helpEnabled) {
    			MenuItem mi = menu.findItem(R.id.menu_help);
				if (mi != null) {
					mi.setVisible(false);
				}
    		}
	    } catch (Throwable t) {
	    	Log.i(TAG, t.getMessage());
	    	t.printStackTrace();
	    }
		return true;
	}

	/**
	 * If an action throws, handled stays false and the item falls through to the superclass
	 * handler. Ids not listed here go there too.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
    	int id = item.getItemId();
    	try {
    		if (id == R.id.menu_contact_support) {
    			IntentHelper.sendEmail(BaseActivity.this, AppConstants.supportEmail, getString(R.string.app_support));
    			handled = true;
    		} else if (id == R.id.menu_share_app) {
    			shareApp();
    			handled = true;
    		} else if (id == R.id.menu_community) {
    			openCommunity();
    			handled = true;
    		} else if (id == R.id.menu_faq) {
    			openFaq();
    			handled = true;
    		} else if (id == R.id.menu_release_notes) {
    			openReleaseNotes();
    			handled = true;
    		} else if (id == R.id.menu_welcome) {
    			showWelcome();
    			handled = true;
    		} else if (id == R.id.menu_guide) {
    			openGuide();
    			handled = true;
    		} else if (id == R.id.menu_upgrade_to_full_app) {
    			openUpgradePage();
    			handled = true;
    		} else if (id == R.id.menu_videos) {
    			openVideos();
    			handled = true;
    		} else if (id == R.id.menu_check_now) {
    			checkForUpdates();
    			handled = true;
    		} else if (id == R.id.menu_iap) {
    			openIap();
    			handled = true;
    		} else if (id == R.id.menu_legal) {
    			openLegal();
    			handled = true;
            }
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    	if (!handled) {
    		handled = super.onOptionsItemSelected(item);
    	}
        return handled;
    }

	/**
	 * Uses the overridden startActivity, so the slide transition applies.
	 */
	private void openUpgradePage() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(AppConstants.storeMarketUrl));
		startActivity(intent);
	}

	private void openVideos() {
		IntentHelper.startActivity(this, VideoActivity.class);
	}

	/**
	 * The refresh broadcast goes out on the application context and a toast confirms it; no result
	 * is awaited.
	 */
	private void checkForUpdates() {
		AppHelper.sendRefreshBroadcast(getApplicationContext());
		IntentHelper.showToast(BaseActivity.this, getString(R.string.checking), Toast.LENGTH_SHORT);
    }

	private void openIap() {
    	IntentHelper.startActivity(BaseActivity.this, ApActivity.class);
	}

    private void openLegal() {
    	IntentHelper.startActivity(BaseActivity.this, LegalActivity.class);
    }

	private void openFaq() {
    	IntentHelper.startActivity(BaseActivity.this, FaqActivity.class);
	}

    /**
     * The share_message placeholders receive, in order, the app name, the store web URL and the
     * homepage URL.
     */
    private void shareApp() {
    	try {
	    	Intent intent = new Intent(Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
	        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_message), AppConstants.appName, AppConstants.storeWebUrl, AppConstants.homepageUrl));
	        startActivity(Intent.createChooser(intent, getString(R.string.choose_app)));
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }

    private void openCommunity() {
    	IntentHelper.openWebPage(BaseActivity.this, AppConstants.feedbackUrl);
    }

    private void openReleaseNotes() {
    	IntentHelper.startActivity(BaseActivity.this, ReleaseNotesActivity.class);
    }

    /**
     * Closes any open welcome, hint or certificate dialog before showing the welcome pages.
     */
    private void showWelcome() {
    	dismissDialogs();
    	showWelcomeDialog();
    }

    private void openGuide() {
    	IntentHelper.startActivity(BaseActivity.this, GuideActivity.class);
    }

	/**
	 * Callbacks for WelcomeDialog. The single instance is given at creation and attached again
	 * after recreation.
	 */
	private class WelcomeListener implements WelcomeDialog.WelcomeDialogCallbacks {

		@Override
		public void onButtonClick(WelcomeDialog dialog, View v) {
			// Opens the store page, then dismisses the dialog and clears welcomeDialog so
			// dismissDialogs does not act on it again.
			final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(AppConstants.storeMarketUrl));
			startActivity(intent);
			dialog.dismiss();
			welcomeDialog = null;
		}

		@Override
		public void onCreatePages(WelcomeDialog dialog) {
			// Only the lite build gives the first page a button label; every other page passes 0
			// instead.
			if (AppConstants.liteVersion) {
				dialog.addPage(R.string.dlg_lite_title, R.string.dlg_lite_msg, R.string.dlg_lite_button);
			} else {
				dialog.addPage(R.string.dlg_lite_title, R.string.dlg_lite_msg, 0);
			}
			dialog.addPage(R.string.dlg_getting_started_title, R.string.dlg_getting_started_msg, 0);
			dialog.addPage(R.string.dlg_tip_private_title, R.string.dlg_tip_private_msg, 0);
			dialog.addPage(R.string.dlg_tip_service_title, R.string.dlg_tip_service_msg, 0);
			dialog.addPage(R.string.dlg_enterprise_title, R.string.dlg_enterprise_msg, 0);
			dialog.addPage(R.string.dlg_tip_vibration_title, R.string.dlg_tip_vibration_msg, 0);
		}

		@Override
		public void onClosed() {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (!p.getBoolean("setup_accounts_shown", false)) {
				// only when there are no visible accounts
				ContentResolver cr = getContentResolver();
				Cursor ac = null;
				try {
					ac = cr.query(MailProvider.accountUri, null, "hidden=0", null, null);
					if (ac == null || ac.getCount() <= 0) {
						dismissDialogs();
						p.edit().putBoolean("setup_accounts_shown", true).apply();
					}
				} finally {
					if (ac != null) {
						ac.close();
					}
				}
			}
		}
    }

    /**
     * Any shown hint dialog is dismissed first, so only one exists. Title and hint travel in the
     * arguments bundle, and show commits the transaction; any exception from show is logged.
     */
    @SuppressLint("CommitTransaction")
	public void showHintDialog(String title, String hint) {
    	dismissHintDialog();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		hintDialog = HintDialog.newInstance();
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("hint", hint);
        hintDialog.setArguments(b);
        try {
        	hintDialog.show(ft, "dialog_tag_hint");
        } catch (Exception ex) {
        	Log.e(TAG, ex.toString());
        }
    }

	/**
	 * Finds the dialog by tag instead of using hintDialog, so it also reaches one restored after
	 * recreation.
	 */
	private void dismissHintDialog() {
		DialogFragment ld = (DialogFragment)getSupportFragmentManager().findFragmentByTag("dialog_tag_hint");
		if (ld != null) {
			try {
				ld.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

    /**
     * Uses the platform fragment manager under the same tag that onCreate searches after
     * recreation.
     */
    @SuppressLint("CommitTransaction")
	private void showWelcomeDialog() {
		dismissDialogs();
		welcomeDialog = WelcomeDialog.newInstance(welcomeListener);
		try {
    		welcomeDialog.show(getFragmentManager(), "dialog_welcome_tag");
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Each field is nulled only after its dismiss succeeds; if dismiss throws, the reference stays
	 * set for a later call.
	 */
	private void dismissDialogs() {
		if (welcomeDialog != null) {
			try {
				welcomeDialog.dismiss();
				welcomeDialog = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
    	if (hintDialog != null) {
    		try {
    			hintDialog.dismiss();
    			hintDialog = null;
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    	if (certDialog != null) {
    		try {
    			certDialog.dismiss();
    			certDialog = null;
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
	}

    /**
     * The view is looked up once and cached; a layout without it leaves the field null and nothing
     * is shown.
     */
    private void showDefaultAd() {
    	if (defaultAdView == null) {
    		defaultAdView = findViewById(R.id.ad_default);
    	}
    	if (defaultAdView != null) {
    		defaultAdView.setVisibility(View.VISIBLE);
    	}
	}

    /**
     * Flips the hints preference, treating a missing value as true, so the first call turns hints
     * off.
     */
    public void toggleHints() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (p.getBoolean("hints", true)) {
            p.edit().putBoolean("hints", false).apply();
        } else {
            p.edit().putBoolean("hints", true).apply();
        }
    }

    private void afterResume() {
	}

	/**
	 * Overrides the support-library callback with an empty body, so the superclass version is not
	 * called.
	 */
	@Override
    public void onAttachFragment(android.support.v4.app.Fragment fragment) {
    }
}
