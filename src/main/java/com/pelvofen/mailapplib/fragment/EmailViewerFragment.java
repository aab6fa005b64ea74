/*
 * Shows one stored email notification and lets the user reply, reply to all, forward or open their
 * own mail client. Two cursor loaders on the activity's LoaderManager fetch the notification row
 * and its account row. onLoadFinished fills the sender, subject, date and WebView body from the
 * notification cursor, decrypting subject and body with StringCipher. When no account id came in
 * the arguments, it starts the account loader late. The reply and forward actions read emailCursor
 * and accountCursor, so they depend on those loads having finished. startCompose and forward pick
 * either EmailComposeActivity or an outside mail intent through useSimpleComposer, which weighs
 * the lite flag, the platform level, the account's server type and a shared preference.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetra.crypto.StringCipher;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.EmailComposeActivity;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.ocpsoft.pretty.time.PrettyTime;

public class EmailViewerFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "EmailViewerFragment";
	
	/**
	 * Both loader ids come from the class name's hash, so they are unlikely to clash with other
	 * loaders on the activity's shared LoaderManager. The account id is that hash plus one, which
	 * wraps to Integer.MIN_VALUE if the hash is Integer.MAX_VALUE, so the two ids stay distinct.
	 */
	private static final int LOADER_NOTIFICATION_ID = EmailViewerFragment.class.getName().hashCode();
	private static final int LOADER_ACCOUNT_ID = EmailViewerFragment.class.getName().hashCode() + 1;
	
	/**
	 * Row _id of the notification to show. It is -1 when the arguments lack it, and the loader
	 * then queries for _id=-1.
	 */
	private int notificationInfoId;
	private CheckBox useAppReplyCheckBox;
	private SharedPreferences prefs;
	private Cursor emailCursor;
	private Cursor accountCursor;
	/**
	 * Taken from the arguments, or from the notification row's accountId column in onLoadFinished
	 * when it is zero or negative.
	 */
	private int accountId;
	/**
	 * Set by initLoaders, so prefs and the loaders are set up once even though both onCreate and
	 * onActivityCreated call it.
	 */
	private boolean initialized;
	
	private ImageView iconView;
	private WebView webView;
	private View rootView;
	private final PrettyTime prettyTime = new PrettyTime();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// getArguments() must not be null here; a fragment created without arguments throws on
		// this line.
		notificationInfoId = args.getInt("notification_info_id", -1);
		accountId = args.getInt("account_id", -1);
		
		// This fragment adds menu items
		setHasOptionsMenu(true);
		
		// Initialize the loaders
		initLoaders(getActivity());
	}
	
	/**
	 * Whichever of onCreate or onActivityCreated first sees a non-null activity does the work.
	 * prefs is assigned here, and both onCreateView and useSimpleComposer read it.
	 */
	private void initLoaders(Activity activity) {
		if (initialized || activity == null) {
			return;
		}
		
		// Get the user's preference for using the App's Reply and Forward dialogs 
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        loaderManager.initLoader(LOADER_NOTIFICATION_ID, null, this);
        
        // We may not have an account id yet. In case we are viewing a bundled summary.
        if (accountId > -1) {
        	// When accountId is -1, onLoadFinished starts this loader after reading the id from
        	// the notification row. initLoader reuses a loader whose id already exists, so calling
        	// it again does not create a second one.
        	loaderManager.initLoader(LOADER_ACCOUNT_ID, null, this);
        }
		
        initialized = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		
		// Inflated with a null parent, so the root's layout params are not resolved against
		// container.
		rootView = inflater.inflate(R.layout.fragment_email_viewer, null);
		
		iconView = (ImageView) rootView.findViewById(R.id.img_icon);
		webView = (WebView) rootView.findViewById(R.id.wbv);
		useAppReplyCheckBox = (CheckBox) rootView.findViewById(R.id.chk_use_app_reply_forward);
		
		// Show a check box that the user can use to toggle the App's Compose window if Pro version
		// is enabled, otherwise, hide it
		if (!AppConstants.liteVersion) {
			// Defaults to true, the same default useSimpleComposer reads.
			boolean bUseSimpleComposer = prefs.getBoolean("use_simple_composer", true);
			
			// Set the listener and change the condition is the user has changed the preference
			// from the check box
			useAppReplyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					prefs.edit().putBoolean("use_simple_composer", isChecked).apply();
				}
				
			});
			// Now set the user's state
			useAppReplyCheckBox.setChecked(bUseSimpleComposer);
		}
		else {
			useAppReplyCheckBox.setVisibility(View.GONE);
		}
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initLoaders(getActivity());
		
		// Casts the host to AppCompatActivity; any other host throws ClassCastException.
		android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
		assert actionBar != null;
		
		actionBar.setSubtitle(R.string.simple_email_viewer);
	}

	@Override
	public void onPause() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Prevent memory leaks!
		iconView.setImageBitmap(null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_email_viewer, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		
		// Reply and forward finish the activity as soon as compose starts. Reply-all does not,
		// because ReplyAllTask finishes the activity itself once its recipient query returns.
		if (id == android.R.id.home) {
			closeViewer();
			return true;
		}
		else if (id == R.id.menu_reply) {
			reply();
			getActivity().finish();
			return true;
		}
		else if (id == R.id.menu_reply_all) {
			replyAll();
			return true;
		}
		else if (id == R.id.menu_forward) {
			forward();
			getActivity().finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Close the email viewer
	 */
	private void closeViewer() {
		getActivity().finish();
	}

	/**
	 * Reply only to the sender
	 */
	private void reply() {
		
		// Reads the current row of emailCursor, which onLoadFinished moved to the first row. It
		// needs the notification loader to have delivered a non-empty cursor.
		String replyTo = emailCursor.getString(emailCursor.getColumnIndex("replyTo"));
		
		// Start compose with replyTo as the only recipient
		startCompose(new String[] { replyTo }, null);
	}

	/**
	 * Reply to all 
	 */
	private void replyAll() {
		new ReplyAllTask(notificationInfoId).execute();
	}
	
	/**
	 * Fields carry results from the background query to the main-thread step. Both lists stay null
	 * when the query finds no rows. The Void result is always null and is passed along unused.
	 */
	private class ReplyAllTask extends AsyncTask<Void, Void, Void> {
		private final int notificationId;
		private List<String> ccAddresses;
		private List<String> toAddresses;
		
		ReplyAllTask(int notificationId) {
			this.notificationId = notificationId;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return loadRecipients(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			sendReply(result);
		}
		
		protected Void loadRecipients(Void... params) {
			Cursor allRecipientsCursor = null;
			
			try {
				Uri uri = MailProvider.emailUri;
	
				// Every row matching the notification id is one address, tagged by its addressType
				// column.
				allRecipientsCursor = getActivity().getContentResolver().query(uri, null, "notificationId=?", new String[] { Integer.toString(notificationId) }, null);
				
				if(allRecipientsCursor != null && allRecipientsCursor.getCount() > 0) {
					// Both lists are built from the same cursor; getAddressesByType rewinds it
					// before each scan.
					toAddresses = getAddressesByType(allRecipientsCursor, 2);
					ccAddresses = getAddressesByType(allRecipientsCursor, 4);
				}
			}
			finally {
				if (allRecipientsCursor != null) {
					allRecipientsCursor.close();
				}
			}
			
			return null;
		}
		
		protected void sendReply(Void result) {
			// The activity may have finished while the recipient query ran.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			
			// Get the account address from the account table
			accountCursor.moveToFirst();
			String emailAddress = getSenderAddress();
			
			toAddresses = removeAddress(toAddresses, emailAddress);
			ccAddresses = removeAddress(ccAddresses, emailAddress);
			
			// Add the sender to the TO list
			String replyTo = emailCursor.getString(emailCursor.getColumnIndex("replyTo"));
			if (toAddresses == null) {
				toAddresses = new ArrayList<String>();
			}
			toAddresses.add(replyTo);
			
			String[] toRecipients = new String[toAddresses.size()];
			toRecipients = toAddresses.toArray(toRecipients);
			
			// No CC recipients if none were found for this notification
			String[] ccRecipients = null;
			// A null list stays null here, and startCompose counts a null array as zero
			// recipients.
			if (ccAddresses != null) {
				ccRecipients = new String[ccAddresses.size()];
				ccRecipients = ccAddresses.toArray(ccRecipients);
			}
					
			startCompose(toRecipients, ccRecipients);
			getActivity().finish();
		}
		
		/**
		 * Decrypts the emailAddress column and falls back to userName when that is empty. A
		 * decryption failure returns "", which removeAddress treats as nothing to remove. If
		 * userName is empty too, that empty or null value is returned unchanged.
		 */
		private String getSenderAddress() {
			String emailAddress;
			String encEmailAddress = accountCursor.getString(accountCursor.getColumnIndex("emailAddress"));

			if (!TextUtils.isEmpty(encEmailAddress)) {
				try {
					emailAddress = StringCipher.decrypt(getActivity(),
							"YOUR_ENCRYPTION_KEY",
							encEmailAddress);
				} catch (Exception e) {
					return "";
				}
			}
			else {
				// Fall back to userName
				String encUserName = accountCursor.getString(accountCursor.getColumnIndex("userName"));
				emailAddress = encUserName;
				
				if (!TextUtils.isEmpty(encUserName)) {
					try {
						emailAddress = StringCipher.decrypt(getActivity(),
								"YOUR_ENCRYPTION_KEY",
								encUserName);
					} catch (Exception e) {
						return "";
					}
				}
			}
			
			return emailAddress;
		}
		
		private List<String> removeAddress(List<String> addresses, String address) {
			if (addresses == null) {
				return null;
			}
			
			if (TextUtils.isEmpty(address)) {
				return addresses;
			}
						
			address = address.toLowerCase();
			
			if (address.contains("googlemail")) {
				address = address.replace("googlemail", "gmail");
			}
			
			Iterator<String> iter = addresses.iterator();
			boolean isValidEmail = address.contains("@");
			
			while(iter.hasNext()) {
				String item = iter.next().toLowerCase();
				
				if (item.contains("googlemail")) {
					item = item.replace("googlemail", "gmail");
				}
				
				// A user name without a domain removes every address that contains it
				if (!isValidEmail && item.contains(address)) {
					iter.remove();
				} else {
					// Otherwise, remove only an exact match
					if(item.equals(address)) {
						iter.remove();
					}
				}
			}
			return addresses;
		}
	}
	
	/**
	 * Collects the addresses of the given type from the recipients cursor
	 */
	private List<String> getAddressesByType(Cursor emailCursor, int addressType) {
		List<String> addresses = new ArrayList<String>();
		if (emailCursor == null || emailCursor.getCount() == 0) {
			return addresses;
		}
		
		emailCursor.moveToPosition(-1);
		
		while (emailCursor.moveToNext()) {
			
			int type = emailCursor.getInt(emailCursor.getColumnIndex("addressType"));
			if(type == addressType) {
				addresses.add(emailCursor.getString(emailCursor.getColumnIndex("address")));
			}
		}
		
		return addresses;
	}
	
	private void startCompose(String[] to, String[] cc) {
		Logger.info(TAG, "Email Viewer: reply");
        
		// Example: a plain reply has one replyTo, so size is 1 and cmd is 0. Reply-all with two TO
		// addresses and one CC has size 3, so cmd is 1.
		int size = (to != null ? to.length : 0) + (cc != null ? cc.length : 0);
		
		if (useSimpleComposer()) {

			Bundle bundle = new Bundle();
			// Reply for a single recipient, reply all otherwise
			bundle.putInt("cmd", size == 1 ? 0 : 1);
			bundle.putInt("notification_info_id", notificationInfoId);
			bundle.putInt("accountId", accountId);
			bundle.putStringArray("to", to);
			bundle.putStringArray("cc", cc);
			IntentHelper.startActivityWithExtras(getActivity(), EmailComposeActivity.class, bundle);
		}
		else {
			
			try {
				final String subject;
				
				// The subject is stored encrypted in column data4. An empty value is passed on
				// without decrypting.
				String encSubject = emailCursor.getString(emailCursor.getColumnIndex("data4"));
				if(!TextUtils.isEmpty(encSubject)) {
					subject = StringCipher.decrypt(getActivity(), "YOUR_ENCRYPTION_KEY", encSubject);
				}
				else {
					subject = encSubject;
				}
				
				AppHelper.startEmailIntent(getActivity(),
						to,
						cc,
						"Re: " + subject,
						"");
			} catch (Exception e) {
				// A failure in decryption or in starting the intent is only logged, and no compose
				// screen opens.
				Logger.error(TAG, "Unable to open reply compose intent: " + e.getMessage());
			}
		}
	}

	/**
	 * The in-app path sends cmd 2 with no recipients. The outside path decrypts the subject
	 * (data4) and the body (data3), quotes the body with quoteText, and sends with an empty
	 * recipient.
	 */
	private void forward() {
		Logger.info(TAG, "Email Viewer: forward");
		
		if (useSimpleComposer()) {

			Bundle bundle = new Bundle();
			bundle.putInt("cmd", 2);
			bundle.putInt("notification_info_id", notificationInfoId);
			bundle.putInt("accountId", accountId);
			IntentHelper.startActivityWithExtras(getActivity(), EmailComposeActivity.class, bundle);
		}
		else {
			
			try {
				String encSubject = emailCursor.getString(emailCursor.getColumnIndex("data4"));
				final String decSubject;
				if (!TextUtils.isEmpty(encSubject)) {
					decSubject = StringCipher.decrypt(getActivity(), "YOUR_ENCRYPTION_KEY", encSubject);
				}
				else {
					decSubject = encSubject;
				}
				
				String encMessageBody = emailCursor.getString(emailCursor.getColumnIndex("data3"));

				final String quotedMessageBody;
				if (!TextUtils.isEmpty(encMessageBody)) {
					quotedMessageBody = StringCipher.decrypt(getActivity(), "YOUR_ENCRYPTION_KEY", encMessageBody);
				}
				else {
					quotedMessageBody = encMessageBody;
				}
				
				AppHelper.sendEmailIntent(getActivity(), 
						"", 
						"Fwd: " + decSubject,  quoteText(quotedMessageBody));
			}
			catch(Exception e) {
				Logger.error(TAG, "Unable to open forward compose intent: " + e.getMessage());
			}
		}
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		
		// Each loader selects a single row by _id. An unrecognised id returns null.
		if(id == LOADER_NOTIFICATION_ID) {
			Uri uri = MailProvider.notificationUri;
			return new android.support.v4.content.CursorLoader(getActivity(), uri, null, "_id=?", new String [] { Integer.toString(notificationInfoId) }, null);
		}
		else if(id == LOADER_ACCOUNT_ID) {
			Uri uri = MailProvider.accountUri;
			return new android.support.v4.content.CursorLoader(getActivity(), uri, null, "_id=?", new String [] { Integer.toString(accountId) }, null);
		}

		return null;
	}
	
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
    	Log.i(TAG, "onLoadFinished(): Finishing");

    	int id = loader.getId();
    	
	    if(id == LOADER_NOTIFICATION_ID && cursor != null) {
	    	// Returns before emailCursor is set and before the buttons get listeners.
	    	if(cursor.getCount() == 0) {
	    		Logger.warn(TAG, "Notification Cursor is empty");
	    		
	    		webView.loadData("No data", "text/html", "UTF-8");
	    		return;
	    	}
    		
			emailCursor = cursor;
			emailCursor.moveToFirst();
			
			// Without a valid account ID, take it from the notification and start
			// the account loader now
			if(accountId <= 0) {
				accountId = emailCursor.getInt(emailCursor.getColumnIndex("accountId"));
				getActivity().getSupportLoaderManager().initLoader(LOADER_ACCOUNT_ID, null, this);
			}
	    	
			// Try to load the sender's contact photo if it exists
			new ContactPhotoTask().execute();
			
			String encSendername = emailCursor.getString(emailCursor.getColumnIndex("senderName"));
			TextView view = (TextView) rootView.findViewById(R.id.txt_sender);
			// senderName is shown as stored, without the decryption applied to the subject and
			// body.
			view.setText(encSendername);
			
			String encSubject = emailCursor.getString(emailCursor.getColumnIndex("data4"));
			String subject; 
			
			// If decryption throws, the subject view keeps its layout text; the body below behaves
			// the same way.
			try {
				subject = StringCipher.decrypt(getActivity(),
						"YOUR_ENCRYPTION_KEY",
						encSubject);
				
				view = (TextView) rootView.findViewById(R.id.txt_subject);
				view.setText(subject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String time = emailCursor.getString(emailCursor.getColumnIndex("date"));
			// The date column holds epoch milliseconds as text, and PrettyTime renders it as
			// relative time. A non-numeric value throws here because nothing catches it.
			Date date = new Date(Long.parseLong(time));
			view = (TextView) rootView.findViewById(R.id.txt_date);
			view.setText(prettyTime.format(date));
		        
			String encMessage = emailCursor.getString(emailCursor.getColumnIndex("body"));
			String message;
			try {
				message = StringCipher.decrypt(getActivity(),
						"YOUR_ENCRYPTION_KEY",
						encMessage);
				
				webView.loadData(message, "text/html", "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Button closeBtn = (Button) rootView.findViewById(R.id.btn_close);
			closeBtn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Logger.info(TAG, "Email Viewer: Closing email viewer");
					getActivity().finish();
				}
			});
			
			Button openMailAppBtn = (Button) rootView.findViewById(R.id.btn_open_app);
			openMailAppBtn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Logger.info(TAG, "Email Viewer: Opening user's main email app");
					
					// Pass the account's secondary client package if the account is loaded,
					// otherwise "None"
					String launcherAppId = "None";
					
					// A launcher package is read only when exactly one account row came back.
					if (accountCursor != null && accountCursor.getCount() == 1) {
						accountCursor.moveToFirst();
						launcherAppId = accountCursor.getString(accountCursor.getColumnIndex("secondaryClientPackageName"));
					}
					
					AppHelper.launchEmailClientWithOptions(getActivity(), 
							accountId,
							launcherAppId, 
							notificationInfoId, 
							true);
				}
			});
	    }
	    else if(id == LOADER_ACCOUNT_ID) {
    		// The checkbox is hidden when the platform is below ICE_CREAM_SANDWICH_MR1 or the
    		// account is treated as Exchange, which are the cases where useSimpleComposer returns
    		// false.
    		accountCursor = cursor;
 
    		if (!isHtmlSupported()) {
    			useAppReplyCheckBox.setVisibility(View.GONE);
    		}
	    }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
    	// Only logs; emailCursor and accountCursor keep their references.
    	Log.i(TAG, "onLoadFinished(): reset");
    }
    
    /**
     * Determine if the user's current account is labeled as an Exchange account
     */
    private boolean isExchangeAccount() {
    	// Returns false when there is no account row or the column read throws. It returns true
    	// only for serverType 3.
    	boolean isExchange = false;

    	if(accountCursor == null || accountCursor.getCount() == 0) {
    		return isExchange;
    	}
    	
    	accountCursor.moveToFirst();
    	
    	try {
    		int serverType = accountCursor.getInt(accountCursor.getColumnIndex("serverType"));
    		isExchange = serverType == 3;
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return isExchange;
    }
    
    /**
     * Finds a contact photo for the sender's replyTo address on a background thread. onPostExecute
     * then shows it, or the ic_contact placeholder when none was decoded.
     */
    private class ContactPhotoTask extends AsyncTask<Void, Void, Void> {
    	private Bitmap photo;
    	private Uri photoUri;

		@Override
		protected Void doInBackground(Void... params) {
			return loadContactPhoto(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			showPhoto(result);
		}
		
		protected Void loadContactPhoto(Void... params) {
	    	try {
	    		// Guards against the loader having closed the cursor before this background step
	    		// runs.
	    		if(!emailCursor.isClosed()) {
					final String replyTo = emailCursor.getString(emailCursor.getColumnIndex("replyTo"));
					
					photoUri = AppHelper.getContactPhotoUri(getActivity(), replyTo);
	    		}
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    		Logger.error(TAG, "Error: " + e.getMessage());
	    	}

	    	try {
				InputStream is = null;
				
				if(photoUri != null) {
					is = getActivity().getContentResolver().openInputStream(photoUri);
				}

				// InputStream will be non-null if a contact photo URI exists
				if (is == null) {
					// With no URI or no stream, photo stays null and showPhoto falls back to the
					// placeholder.
					return null;
				}

				photo = BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				Logger.error(TAG, "Could not decode contact photo: " + e.getMessage());
			}

	    	return null;
		}
		
		protected void showPhoto(Void result) {
			Activity activity = getActivity();
			
			// Skips updating views after the activity has gone away.
			if(activity == null || activity.isFinishing()) {
				return;
			}
			
	    	try {
				if (photo != null) {
					iconView.setImageBitmap(photo);
				} else {
					iconView.setImageResource(R.drawable.ic_contact);
					Logger.debug(TAG, "No contact photo available");
				}
			} catch (Exception e) {
				Logger.error(TAG, "Error retrieving sender photo: " + e.getMessage());
			}
		}
    }

    /**
     * Determine if we are capable of using the App's Compose window
     */
    private boolean isHtmlSupported() {
    	// Example: API 15 or higher with an account whose serverType is not 3 gives true. API 14,
    	// or serverType 3, gives false.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isExchangeAccount();
    }
    
    /**
     * Determine if we are capable and configured to use the App's Compose window
     */
    private boolean useSimpleComposer() {
    	// Example: Pro build, supported platform and preference unset gives true through the
    	// preference default. Lite build gives false regardless of the preference.
    	if(AppConstants.liteVersion) {
    		// Always disable the App's Compose window for Lite version
    		return false;
    	}
    	
    	if (isHtmlSupported()) {
    		return prefs.getBoolean("use_simple_composer", true);
    	}
    	else {
        	return false;
        }
    }
    
    /**
     * Prefixes the text with ">" and replaces each line break with ">".
     */
    private String quoteText(String text) {
    	// Example: "a\nb" becomes ">a>b", so the result is one line with ">" only at the start and
    	// in place of each break. A null text yields ">null".
    	final String delim = "\n";
		String prefix = ">";
		prefix += text;
		
		return prefix.replace(delim, ">");
	}
}
