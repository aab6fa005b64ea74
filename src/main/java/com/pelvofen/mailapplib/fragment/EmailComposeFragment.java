/*
 * Builds a screen for composing an email from a stored notification, and sends it or passes it to
 * another email app. onCreate reads the command, ids and preset addresses from the arguments
 * before onCreateView fills the To and Cc token fields from them. A CursorLoader then fetches the
 * notification row, decrypts its subject and body, and fills the subject (with a prefix) and the
 * original-body field. The send menu item runs SendMailTask in the background with an HTML body.
 * The switch-to-app button hands the fields to an email intent as plain text and closes the
 * activity.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.crypto.StringCipher;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.MailAppApplication;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.emaileditor.ContactsCompletionView;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.model.Contact;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;
import java.util.List;

public class EmailComposeFragment extends android.support.v4.app.Fragment implements
    LoaderManager.LoaderCallbacks<Cursor>, com.tokenautocomplete.TokenCompleteTextView.TokenListener<Contact> {

  private static final String TAG = "EmailComposeFragment";

  /**
   * Derived from the class name's hash, so every instance uses the same id; the same constant is
   * checked in onCreateLoader and onLoadFinished.
   */
  private static final int LOADER_ID = EmailComposeFragment.class.getName().hashCode();

  private int command;
  /**
   * Both ids stay -1 when the argument is missing; accountId is later sent as a string, so -1
   * becomes "-1".
   */
  private int notificationInfoId = -1;
  private int accountId = -1;
  /**
   * Null only on a fresh start, which is how onLoadFinished tells a first load from a recreation.
   */
  private Bundle savedState = null;
  private ContactsCompletionView toView;
  private ContactsCompletionView ccView;
  private EditText subjectField;
  private EditText bodyField;
  private EditText originalBodyField;
  private CheckBox attachBodyCheckBox;
  /**
   * Remain null when the "to" or "cc" keys are absent; populateTokens then adds nothing.
   */
  private String[] toAddresses;
  private String[] ccAddresses;

  private ArrayAdapter<Contact> contactsAdapter;

  /**
   * Non-null while a send is pending, which blocks a second send; onPostExecute clears it.
   */
  private SendMailTask sendTask = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    savedState = savedInstanceState;
    Bundle args = getArguments();
    if (args != null) {
      command = args.getInt("cmd");
      notificationInfoId = args.getInt("notification_info_id", -1);
      accountId = args.getInt("accountId", -1);
      if (args.containsKey("to")) {
        toAddresses = args.getStringArray("to");
      }
      if (args.containsKey("cc")) {
        ccAddresses = args.getStringArray("cc");
      }
    } else {
      Logger.error(TAG, "Email composer called with no arguments");
    }
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(TAG, "onCreateView()");
    View view = inflater.inflate(R.layout.fragment_email_compose, null);

    // Refreshed before reading so the suggestion list reflects the current contacts.
    MailAppApplication.appServices.refresh();
    List<Contact> contacts = MailAppApplication.appServices.getContacts();

    // One adapter serves both token fields, so contacts added by populateTokens are suggested in
    // To and Cc alike.
    contactsAdapter = new com.tokenautocomplete.FilteredArrayAdapter<Contact>(getActivity(),
        R.layout.person_layout, contacts) {

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
          LayoutInflater l = (LayoutInflater) getContext().getSystemService(
              Context.LAYOUT_INFLATER_SERVICE);
          convertView = l.inflate(R.layout.person_layout, parent, false);
        }
        Contact p = getItem(position);
        if (p != null) {
          ((TextView) convertView.findViewById(R.id.name)).setText(p.getName());
          ((TextView) convertView.findViewById(R.id.email)).setText(p.getEmail());
        }

        return convertView;
      }

      @Override
      protected boolean keepObject(Contact contact, String constraint) {
        // The match ignores case and needs a prefix of the name or email: the constraint "Ma"
        // keeps a contact named "maria", but not one named "Anna Ma".
        String apattern = constraint.toLowerCase();
        return contact.getName().toLowerCase().startsWith(apattern)
            || contact.getEmail().toLowerCase()
                .startsWith(apattern);
      }
    };

    toView = (ContactsCompletionView) view.findViewById(R.id.edt_to);
    toView.setAdapter(contactsAdapter);
    toView.setTokenListener(this);
    toView.setTokenClickStyle(com.tokenautocomplete.TokenCompleteTextView.TokenClickStyle.Select);
    toView.setPrefix("To: ");
    // Requires toAddresses from onCreate and the adapter built above, because populateTokens adds
    // each preset address to that adapter.
    populateTokens(toView, toAddresses);

    ccView = (ContactsCompletionView) view.findViewById(R.id.edt_cc);
    ccView.setAdapter(contactsAdapter);
    ccView.setTokenListener(this);
    ccView.setTokenClickStyle(com.tokenautocomplete.TokenCompleteTextView.TokenClickStyle.Select);
    ccView.setPrefix("Cc: ");
    populateTokens(ccView, ccAddresses);

    subjectField = (EditText) view.findViewById(R.id.edt_subject);
    bodyField = (EditText) view.findViewById(R.id.edt_body);
    originalBodyField = (EditText) view.findViewById(R.id.edt_original_body);
    attachBodyCheckBox = (CheckBox) view.findViewById(R.id.chk_attach_body);
    // The check state decides inclusion in composeBody; visibility here only lets the user see or
    // edit the quoted text.
    attachBodyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView,
          boolean isChecked) {
        if(isChecked){
          originalBodyField.setVisibility(View.VISIBLE);
        } else {
          originalBodyField.setVisibility(View.GONE);
        }
      }
    });
    
    Button closeButton = (Button) view.findViewById(R.id.btn_close);
    closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Logger.info(TAG, "Email Viewer: Closing email viewer");
        getActivity().finish();
      }
    });

    Button openInAppButton = (Button) view.findViewById(R.id.btn_switch_to_app);
    openInAppButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Passes a plain-text body (composeBody(false)), unlike the HTML body used by sendMail.
        String[] toAddrs = getAddresses(toView);
        String[] ccAddrs = getAddresses(ccView);
        String subject = subjectField.getText().toString();
        String body = composeBody(false);
        AppHelper.startEmailIntent(getActivity(), toAddrs, ccAddrs, subject, body);
        getActivity().finish();
      }
    });

    // Results arrive in onCreateLoader and onLoadFinished below, keyed by LOADER_ID.
    getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null,
        this);

    return view;
  }

  private String[] getAddresses(ContactsCompletionView tokenView) {
    // With no tokens it returns an empty array rather than null; otherwise it returns one email
    // per token, in field order.
    if (tokenView.getObjects().size() <= 0) {
      return new String[0];
    }
    String[] addresses = new String[tokenView.getObjects().size()];
    int i = 0;
    for (Contact contact : tokenView.getObjects()) {
      addresses[i] = contact.getEmail();
      i++;
    }
    return addresses;
  }

  @Override
  public void onPause() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Only logs; the pending task is not cancelled here.
    if ((sendTask != null) && (!sendTask.isCancelled())) {
      Logger.warn(TAG, "Exiting activity before send mail task complete");
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    android.support.v7.app.ActionBar actionBar;
    actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
    assert actionBar != null;
    actionBar.setSubtitle(R.string.simple_email_composer);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_email_compose, menu);
  }
  
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_send) {
      sendMail();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  private void sendMail() {
    List<String> toList = new ArrayList<String>();
    for (Contact contact : toView.getObjects()) {
      Log.i(TAG, contact.getEmail());
      toList.add(contact.getEmail());
    }
    List<String> ccList = new ArrayList<String>();
    for (Contact contact : ccView.getObjects()) {
      Log.i(TAG, contact.getEmail());
      ccList.add(contact.getEmail());
    }
    String subject = subjectField.getText().toString();
    Log.i(TAG, subject);
    String body = composeBody(true);
    // A tap while a task is pending collects the fields but starts nothing.
    if (sendTask == null || sendTask.isCancelled()) {
      sendTask = new SendMailTask(getActivity(), toList, ccList, subject, body);
      sendTask.execute();
    }
  }
  
  /**
   * Example with the box checked: body "Hi" and original "a\nb" give "Hi<BR><BR>&gt;a<BR>&gt;b"
   * for HTML, or "Hi\n\n>a\n>b" for text.
   */
  private String composeBody(boolean isHTML) {
    String body = bodyField.getText().toString();
    if(attachBodyCheckBox.isChecked()){
      String originalBody = originalBodyField.getText().toString();
      if(isHTML){
        body += "<BR><BR>" + quoteHtml(originalBody);
      } else {
        body += "\n\n" + quoteText(originalBody);
      }
    }
    return body;
  }
  
  /**
   * Marks every line as quoted: "a\nb" becomes "&gt;a<BR>&gt;b". The input is not otherwise
   * HTML-escaped.
   */
  private String quoteHtml(String input){
    String result = "&gt;" + input;
    result = result.replace("\n", "<BR>&gt;");
    return result;
  }
  
  /**
   * Prefixes the first line and each line after a newline: "a\nb" becomes ">a\n>b".
   */
  private String quoteText(String input){
    String result = ">" + input;
    result = result.replace("\n", "\n>");
    return result;
  }
  
  /**
   * Shows a progress dialog on the UI thread, sends on a background thread, then reports the
   * result back on the UI thread.
   */
  private class SendMailTask extends AsyncTask<Void, Void, Void> {
    final Context context;
    final List<String> toList;
    final List<String> ccList;
    final String subject;
    final String body;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
     */
    private boolean sent;

    ProgressDialog progressDialog;

    SendMailTask(
        final Context context, List<String> toList, List<String> ccList, String subject, String body) {
      this.context = context;
      this.toList = toList;
      this.ccList = ccList;
      this.subject = subject;
      this.body = body;
    }

    @Override
    protected void onPreExecute() {
      progressDialog = new ProgressDialog(EmailComposeFragment.this.getActivity());
      progressDialog.setMessage("Sending");
      progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Blocks until the send finishes and records only success or failure; accountId is converted
      // to its decimal string.
      sent = AppHelper.sendReplyWithRecipients(context, null, Integer.toString(accountId),
          toList, ccList, subject, body, notificationInfoId);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // When the activity is gone or finishing, this returns before the dialog is dismissed or
      // sendTask is cleared.
      if (EmailComposeFragment.this.getActivity() == null
          || EmailComposeFragment.this.getActivity().isFinishing()) {
        return;
      }
      progressDialog.dismiss();
      if (sent) {
        IntentHelper.showToast(context, getString(R.string.sent), Toast.LENGTH_SHORT);
        // Success closes the screen. On failure the screen stays open, and the clearing below lets
        // the user send again.
        EmailComposeFragment.this.getActivity().finish();
      } else {
        IntentHelper.showToast(context, getString(R.string.failed), Toast.LENGTH_SHORT);
      }
      sendTask = null;
    }

  }

  @Override
  public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Log.i(TAG, "onCreateLoader: Loading");
    if (id == LOADER_ID) {
      // Selects the row whose _id equals notificationInfoId. With the default -1, the query asks
      // for _id "-1".
      return new android.support.v4.content.CursorLoader(getActivity(), MailProvider.notificationUri,
          null, "_id=?", new String[] {
            Integer.toString(notificationInfoId)
          }, null);

    }
    return null;
  }

  public void onLoadFinished(
      android.support.v4.content.Loader<Cursor> loader,
      Cursor data) {
    Log.i(TAG, "onLoadFinished(): Finishing");
    if (loader.getId() == LOADER_ID) {
      // A null or empty cursor leaves every field as the user or restore left it.
      if ((data != null) && (data.getCount() != 0)) {
        data.moveToFirst();
        try {
          // Only on a fresh start, so a restored choice on recreation is not overridden; command 2
          // is the case that also gets the "Fwd: " prefix.
          if ((savedState == null) && (command == 2)) {
            // by default include original message in forward
            attachBodyCheckBox.setChecked(true);
          }
        } catch(Exception e){
          e.printStackTrace();
        }
        // Column data4 holds the subject and data3 the body. Each is decrypted in its own try, so
        // a subject failure still lets the body load, and a failed field stays unchanged.
        String subjectRaw = data.getString(data.getColumnIndex("data4"));
        try {
          String subject = StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", subjectRaw);
          subject = addSubjectPrefix(subject);
          subjectField.setText(subject);
        } catch(Exception e){
          e.printStackTrace();
        }
        String bodyRaw = data.getString(data.getColumnIndex("data3"));
        try{
          String body = StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", bodyRaw);
          originalBodyField.setText(body);
        } catch(Exception e){
          e.printStackTrace();
        }
      }
      
    }
  }

  /**
   * With subject "Hello", command 2 gives "Fwd: Hello", command 0 or 1 gives "Re: Hello", and any
   * other value leaves it unchanged.
   */
  private String addSubjectPrefix(String subject){
    if(command == 2){
      subject = "Fwd: " + subject;
    } else if(command == 0 || command == 1){
      subject = "Re: " + subject;
    }
    return subject;
  }
  
  @Override
  public void onLoaderReset(
      android.support.v4.content.Loader<Cursor> loader) {
    Log.i(TAG, "onLoadFinished(): reset");
  }

  // Token listener callbacks; log the current recipient tokens
  private void logCurrentTokens() {
    // Lists only the To field's tokens through toString, although the Cc field's changes also call
    // it, since both fields register this fragment as listener.
    StringBuilder sb = new StringBuilder("Current tokens:\n");
    for (Object token : toView.getObjects()) {
      sb.append(token.toString());
      sb.append("\n");
    }
    Log.d(TAG, "updateTokenConfirmation: " + sb.toString());
  }

  public void onTokenAdded(Contact token) {
    logCurrentTokens();
  }

  public void onTokenRemoved(Contact token) {
    logCurrentTokens();
  }
  
  /**
   * Each address becomes a Contact with the address as both fields. It is also added to the shared
   * adapter, so it shows up as a suggestion.
   */
  private void populateTokens(ContactsCompletionView view, String[] addresses){
    if(addresses == null){
      return;
    }
    for(String address : addresses){
      Contact contact = new Contact(address, address);
      contactsAdapter.add(contact);
      view.addObject(contact);
    }
  }
}
