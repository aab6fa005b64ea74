/*
 * Scans one mail account on its own thread and passes each newly found message to an AlertManager,
 * which checks it against the alert triggers through an adapter object. The constructor copies the
 * account row from ContentValues and decrypts the credentials. run() connects through MailHelper.
 * Server type 3 goes through EwsDriver, with its subscription state stored in MailProvider. Other
 * types scan every folder marked for scanning, keep message keys in the provider so a message
 * triggers alerts at most once, and can then block in IMAP IDLE on the primary folder, rescanning
 * when the server reports new messages. The scan thread, the cancel helper thread and mail event
 * listeners share the cancelled flag, the idle folder, the wake lock and one reused ContentValues.
 */
package com.pelvofen.mailapplib.service.scheduling;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.HtmlUtils;
import com.pelvofen.mailapplib.MailAppApplication;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.ews.EwsMessage;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.mail.MailUtil;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.AlertManager;
import com.pelvofen.mailapplib.spam.ContactsHelper;
import com.obtetra.crypto.StringCipher;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.pop3.POP3Message;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import javax.mail.internet.MimeMessage;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import org.jsoup.Jsoup;

/**
 * Lifecycle seen in this class: construct it, optionally call startAccount to take a wake lock,
 * call start(), and later use cancelScan or poll isFinished. The thread runs once: runScan always
 * ends by releasing resources and nulling mailHelper and alertService, so a finished instance
 * cannot scan again.
 */
public class MailAccountThread extends Thread {

    private static final String logTag = "MailAccountThread";

    /**
     * Default shared preferences, read on every scan for options such as alerts_enabled,
     * ignore_read_emails, optimize_engine, to, cc, body and body_n.
     */
    private final SharedPreferences prefs;
    private final Context context;
    private final AccountListener listener;

    /**
     * One ContentValues reused by updateFolderCount, saveEwsSessionState and recordNewMessage.
     * Each of them clears it before filling it, so no values carry over from one provider call to
     * the next.
     */
    private final ContentValues cv = new ContentValues();

    private MessageCountHandler messageCountListener;
    private ConnectionStateHandler connectionListener;
    private FolderChangeHandler folderListener;
    private MessageChangedHandler messageChangedListener;

    /**
     * Folder currently blocked in IDLE. It is set in idleOnFolder and nulled there or by the
     * cancel helper thread, which closes it to end the idle wait.
     */
    private Folder idleFolder;

    /**
     * Null means this thread holds no primary wake lock. messagesAdded checks this to decide
     * whether it needs a temporary lock of its own.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Set to true as the last step of runScan's finally block, so once isFinished reports true,
     * onFinished has already been called.
     */
    private boolean finished = false;
    /**
     * Volatile because cancelScan and the connection listener set it from other threads while the
     * scan and idle loops read it between steps.
     */
    private volatile boolean cancelled;

    private final AccountSettings account = new AccountSettings();
    private MailHelper mailHelper;

    /**
     * Adapter the alert engine queries for each message. Before processAlerts the scan loop calls
     * refresh and then the setters, and they fill the fields with account values rather than
     * message values: setSubject gets the account description, setSenderAddress the client package
     * name, setStatus the account id and setReplyTo the spam folder name. The getters then hand
     * these back under the names shown below.
     */
    private final AlertManager.AlertSource triggerHandler = new AlertManager.AlertSource() {

        private Message message;
        // Cached result of fetchContent for the current message, so that getBody and getChangeKey
        // read the content from the server at most once per message.
        private Object content;

        private String subject;
        private String senderAddress;
        private String senderEmail;
        private int status;
        private String replyTo;

        private EwsDriver ewsDriver;

        @Override
        public void refresh() {
            // Clears the per-message state before the next message. replyTo is not reset, so it
            // keeps the last value passed to setReplyTo.
            message = null;
            subject = null;
            senderAddress = null;
            senderEmail = null;
            status = 0;
            content = null;
        }

        @Override
        public void setReplyTo(String replyTo) { this.replyTo = replyTo; }

        // Returns the value stored by setReplyTo, which the folder scan fills with the account's
        // spam folder name.
        @Override
        public String getMessageUid() { return replyTo; }

        @Override
        public void setMessage(Message message) {
            this.message = message;
        }

        @Override
        public void setSubject(String subject) {
            this.subject = subject;
        }

        @Override
        public void setSenderAddress(String senderAddress) { this.senderAddress = senderAddress; }

        @Override
        public void setSenderEmail(String senderEmail) { this.senderEmail = senderEmail; }

        @Override
        public String getSubject() {
            return null;
        }

        @Override
        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public String getReplyTo() {
            // Returns the value stored by setSenderAddress, which both scan paths fill with the
            // account's client package name.
            return senderAddress;
        }

        @Override
        public int getAlertType() {
            return 0;
        }

        // Returns the value stored by setStatus, which the scan loops fill with account.id.
        @Override
        public int getAccountId() { return status; }

        @Override
        public boolean matchesAccount(String pattern) {
            try {
                // Exact, case-sensitive comparison against the account description that was stored
                // through setSubject. A null pattern throws inside the try, so the method logs and
                // returns false.
                if (pattern.equals(subject)) {
                    Logger.info(logTag, "matched trigger: account");
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Logger.debug(logTag, "trigger not matched: account");
            return false;
        }

        @Override
        @SuppressLint("DefaultLocale")
        public boolean matchesDomain(String pattern) {
            try {
                // A leading '@' is removed unless it is the whole pattern. "@example.com" becomes
                // "example.com". A lone "@" is kept and can never match, because the extracted
                // domain is the text after the last '@' and so contains none.
                String pattern1 = pattern;
                if (pattern.startsWith("@")) {
                    if (pattern.length() > 1) {
                        pattern1 = pattern.substring(1, pattern.length());
                    }
                }

                javax.mail.Address[] froms = message.getFrom();
                String address = ((javax.mail.internet.InternetAddress) froms[0]).getAddress();
                String domain = address.substring(address.lastIndexOf("@") + 1, address.length());
                if (domain.toLowerCase(Locale.getDefault()).contains(pattern1.toLowerCase())) {
                    Logger.info(logTag, "matched trigger: domain");
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Logger.debug(logTag, "trigger not matched: domain");
            return false;
        }

        @Override
        public boolean isHighPriority() {
            try {
                // No X-Priority header, or only an empty first value, means not high priority.
                String[] headers = message.getHeader("X-Priority");
                if (headers == null || headers.length == 0) {
                    Logger.debug(logTag, "trigger not matched: priority");
                    return false;
                }

                String header = headers[0];
                if (TextUtils.isEmpty(header)) {
                    Logger.debug(logTag, "trigger not matched: priority");
                    return false;
                }

                // Only the first header value is checked. "1" matches exactly, and a value such as
                // "2 (High)" matches because its lower-cased text contains "high". A value like "1
                // (Highest)" also matches through the substring test.
                if (header.equals("1") || header.toLowerCase(Locale.getDefault()).contains("high")) {
                    Logger.info(logTag, "matched trigger: priority");
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Logger.debug(logTag, "trigger not matched: priority");
            return false;
        }

        @Override
        public boolean matchesRecipient(String pattern) {
            try {
                // Checks To, then CC, then BCC, and returns on the first list that matches, so the
                // log names the line that matched.
                if (MailUtil.matchAddressList(message.getRecipients(Message.RecipientType.TO), pattern)) {
                    Logger.info(logTag, "matched trigger: recipient (To line)");
                    return true;
                }

                if (MailUtil.matchAddressList(message.getRecipients(Message.RecipientType.CC), pattern)) {
                    Logger.info(logTag, "matched trigger: recipient (CC line)");
                    return true;
                }

                if (MailUtil.matchAddressList(message.getRecipients(Message.RecipientType.BCC), pattern)) {
                    Logger.info(logTag, "matched trigger: recipient (BCC line)");
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Logger.debug(logTag, "trigger not matched recipient");
            return false;
        }

        @Override
        public boolean matchesSender(String pattern) {
            try {
                // Only the first From address is matched. A missing From throws, which is caught
                // and gives false.
                if (MailUtil.matchAddress((javax.mail.internet.InternetAddress) message.getFrom()[0], pattern)) {
                    Logger.info(logTag, "matched trigger: sender (From line)");
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Logger.debug(logTag, "trigger not matched sender");
            return false;
        }

        @Override
        @SuppressLint("DefaultLocale")
        public boolean matchesSubject(String pattern) {
            try {
                String messageSubject = message.getSubject();

                try {
                    Logger.debug(logTag, "Matching subject: " +
                            messageSubject + " against alarm subject:  " + pattern);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // All good if both empty
                if (TextUtils.isEmpty(pattern) && TextUtils.isEmpty(messageSubject)) {
                    Logger.info(logTag, "matched trigger: subject (both empty)");
                    return true;
                }

                if (messageSubject.toLowerCase(Locale.getDefault()).contains(pattern.toLowerCase())) {
                    Logger.info(logTag, "matched trigger: subject");
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Logger.debug(logTag, "trigger not matched subject");
            return false;
        }

        @Override
        public boolean isSenderContact() {

            boolean isMatch = false;

            Cursor contactsCursor = null;
            try {
                // Selects only contacts in visible groups, then hands the cursor to
                // ContactsHelper, which compares it with the From addresses. The finally block
                // closes the cursor whether the match succeeded or threw.
                contactsCursor = context.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        null,
                        ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?",
                        new String[] {"1" },
                        null);

                // A negative position means no contact matched. Any failure leaves isMatch false.
                isMatch = ContactsHelper.findMatchingPosition(context, message.getFrom(), contactsCursor) >= 0;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (contactsCursor != null) {
                    contactsCursor.close();
                }
            }

            return isMatch;
        }

        @Override
        public boolean isSenderStarredContact() {
            try {
                javax.mail.Address[] froms = message.getFrom();
                return ContactsHelper.isStarredAddressMatch(context, froms);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        @Override
        public boolean matchesPhoneNumber(String pattern) {
            // Phone number triggers do not apply to email, so this always reports no match.
            Logger.error(logTag, "Error trigger phone number applied to email");
            return false;
        }

        @Override
        @SuppressLint("DefaultLocale")
        public boolean matchesBody(String pattern) {

            try {
                // getSenderName returns the message subject, and here it is used only in the log
                // line. The test itself uses the same empty and containment rules as
                // matchesSubject, applied to the plain-text body from getBody.
                String subject = getSenderName();
                String body = getBody();

                try {
                    Logger.debug(logTag, "Matching message body for subject: " +
                            subject + " against body trigger:  " + pattern);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // All good if both empty
                if (TextUtils.isEmpty(pattern) && TextUtils.isEmpty(body)) {
                    Logger.info(logTag, "matched trigger: subject (both empty)");
                    return true;
                }

                if (body.toLowerCase(Locale.getDefault()).contains(pattern.toLowerCase())) {
                    Logger.info(logTag, "matched trigger: body");
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Logger.debug(logTag, "trigger not matched subject");
            return false;
        }

        @Override
        public String getSenderName() {
            String result = "";

            try {
                // Reads the message subject. This is "" if reading fails, and it can be null when
                // the message has no subject.
                result = message.getSubject();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        public String getSenderEmail() {
            return senderEmail;
        }

        @Override
        public String getSenderAddress() {

            String result = "";

            try {
                javax.mail.Address[] addresses = message.getFrom();
                // Prefers the display name of the first From address and falls back to the bare
                // address when that name is empty. On any exception it returns "".
                result = ((javax.mail.internet.InternetAddress) addresses[0]).getPersonal();
                if (TextUtils.isEmpty((result))) {
                    result = ((javax.mail.internet.InternetAddress) addresses[0]).getAddress();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        public String getChangeKey() {

            // Takes the body through loadBody without breakOnFirst, so within
            // multipart/alternative the HTML part wins over text/plain. Plain text is then wrapped
            // as HTML, so the caller always gets markup.
            String bodyText = loadBody(false);
            if (!HtmlUtils.isHtml(bodyText)) {
                // On API 24 and above, TO_HTML_PARAGRAPH_LINES_CONSECUTIVE is used, which wraps
                // each line in its own paragraph. Older versions use the single-argument form.
                SpannableString ss = new SpannableString(bodyText);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // a function which is available since Android 24 (Nougat)
                    bodyText = Html.toHtml(ss, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
                } else {
                    // a function which is deprecated since Android 24 (Nougat)
                    bodyText = Html.toHtml(ss);
                }
            }

            return bodyText;
        }

        @Override
        public String getBody() {

            String result = "";
            // Type 3 messages are read straight through getContent().toString(), bypassing
            // loadBody and its cache. On failure the result stays "".
            if (account.serverType == 3) {
                try {
                    result = message.getContent().toString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.info(logTag, "exception: " + ex.getMessage());
                }
            } else {
                result = loadBody(false);
            }

            if (HtmlUtils.isHtml(result)) {
                // Parses twice because the text of the first parse can still hold markup that was
                // written as entities. For example, "&lt;b&gt;hi&lt;/b&gt;" gives "<b>hi</b>"
                // after the first parse and "hi" after the second.
                org.jsoup.nodes.Document doc1 = Jsoup.parse(Jsoup.parse(result).text());
                result = doc1.text();
            }

            // For type 3 only, the literal "&#xD;" entity text left in the body is removed.
            return (account.serverType == 3) ? result.replace("&#xD;", ""): result;
        }

        private Object fetchContent() {

            Object result = null;
            // The message must be a MimeMessage. Any other type throws ClassCastException, which
            // this catch does not handle, so it propagates to the caller.
            MimeMessage mimeMessage = (MimeMessage) message;
            try {
                if (mimeMessage instanceof IMAPMessage) {
                    IMAPMessage imapMessage = (IMAPMessage) mimeMessage;

                    // Peek so that the server does not mark the message as read
                    imapMessage.setPeek(true);
                    Logger.debug(logTag, "Setting peek to true to ensure the server does not mark as read");
                } else {
                    Logger.info(logTag, "not instance of imap msg");
                }

                Logger.info(logTag, "getting content");
                // The content can be a Multipart, a String or another object such as a stream.
                // loadBody handles each of these cases.
                result = mimeMessage.getContent();
            } catch (MessagingException | IOException exception) {
                exception.printStackTrace();
                Logger.error(logTag, exception.getMessage());
                exception.getStackTrace();
            }
            return result;
        }

        private String loadBody(boolean breakOnFirst) {

            // Content is fetched only on the first call for each message. refresh resets the
            // cache.
            if (content == null) {
                content = fetchContent();
            } else {
                Logger.info(logTag, "Content already pulled down off server");
            }

            // A failed fetch is not cached, so the next call tries the server again.
            if (content == null) {
                Logger.error(logTag, "message content not available");
                return "";
            }

            String result = "";
            try {
                // Each top-level part goes through extractText. For non-alternative multiparts, or
                // when breakOnFirst is set, the loop stops at the first non-null text.
                if (content instanceof Multipart) {
                    Multipart mp = (Multipart) content;

                    String contentType = mp.getContentType();
                    boolean multipartAlternative = false;
                    if (contentType != null) {
                        multipartAlternative = contentType.toLowerCase().startsWith("multipart/alternative");
                    }

                    result = "";
                    for (int i = 0; i < mp.getCount(); i++) {
                        Part bp = mp.getBodyPart(i);
                        result = extractText(bp, breakOnFirst);
                        if (result != null) {
                            // In multipart/alternative without breakOnFirst, the loop keeps going
                            // after a hit, so a later part overwrites the result. With parts
                            // [text/plain, text/html], the HTML text is returned. If the last part
                            // yields null, the result ends up null.
                            if (!multipartAlternative || breakOnFirst) {
                                break;
                            }
                        }
                    }
                } else if (content instanceof String) {
                    result = (String) content;
                } else {
                    // Unexpected content types, for example a stream, are logged and turned into
                    // text with toString.
                    Logger.warn(logTag, "Bad email: type = " + content.toString());
                    result = content.toString();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Caps the body at AppConstants.MAX_MESSAGE_LENGTH characters. A null result passes
            // through unchanged.
            if (result != null && result.length() > AppConstants.MAX_MESSAGE_LENGTH) {
                Logger.warn(logTag, "Shortening excessively long email");
                result = result.substring(0, AppConstants.MAX_MESSAGE_LENGTH);
            }
            return result;
        }

        private String extractText(Part bp, boolean breakOnFirst) throws MessagingException, IOException {

            if (bp.isMimeType("text/*")) {
                return (String) bp.getContent();
            }

            // Within multipart/alternative, the first text/plain part is remembered. The first
            // HTML part that yields text is returned at once, and any other part type is returned
            // through recursion. The plain text is returned only when no HTML part wins.
            // breakOnFirst returns the plain text as soon as it is found.
            if (bp.isMimeType("multipart/alternative")) {
                Multipart mp = (Multipart) bp.getContent();
                String text = null;
                for (int i = 0; i < mp.getCount(); i++) {
                    bp = mp.getBodyPart(i);
                    if (bp.isMimeType("text/plain")) {
                        if (text == null) {
                            text = extractText(bp, breakOnFirst);
                            if (breakOnFirst) {
                                return text;
                            }
                        }
                        continue;
                    } else if (bp.isMimeType("text/html")) {
                        String s = extractText(bp, breakOnFirst);
                        if (s != null)
                            return s;
                    } else {
                        return extractText(bp, breakOnFirst);
                    }
                }
                return text;
            } else if (bp.isMimeType("multipart/*")) {
                // Other multipart kinds return the text of the first part, searched depth first,
                // that has any.
                Multipart mp = (Multipart) bp.getContent();
                for(int i = 0; i < mp.getCount(); i++) {
                    String s = extractText(mp.getBodyPart(i), breakOnFirst);
                    if (s != null) {
                        return s;
                    }
                }
            }

            // Parts that are neither text nor multipart, such as attachments or images, give null.
            return null;
        }

        @Override
        public Message getMessage() {
            return message;
        }

        @Override
        public String getMessageId(boolean useSubject) {

            // Builds display text for the message rather than an ID. It holds the subject unless
            // useSubject is set, then the optional To and CC lines, and finally the body. A blank
            // line separates the body from the header lines.
            StringBuilder messageBuilder = new StringBuilder();
            String senderName = "";
            if (!useSubject) {
                // getSenderName returns the message subject, so useSubject set to true leaves the
                // subject out.
                senderName = triggerHandler.getSenderName();
                messageBuilder.append(senderName);
            }

            // To and CC lines are added only when their preferences are on, and both default to
            // off. A failed recipient lookup skips that line.
            if (prefs.getBoolean("to", false)) {
                javax.mail.Address[] toAddresses = null;
                try {
                    toAddresses = message.getRecipients(Message.RecipientType.TO);
                } catch (MessagingException ex) {
                    ex.printStackTrace();
                }

                if (toAddresses != null) {
                    String toNames = javax.mail.internet.InternetAddress.toString(toAddresses);
                    if (!TextUtils.isEmpty(toNames)) {
                        if (messageBuilder.length() != 0) {
                            messageBuilder.append("\n");
                        }
                        // The To addresses are joined by InternetAddress.toString and inserted
                        // through the format_to string resource.
                        messageBuilder.append(String.format(context.getString(R.string.format_to), toNames));
                    }
                }
            }

            if (prefs.getBoolean("cc", false)) {
                javax.mail.Address[] ccAddresses = null;
                try {
                    ccAddresses = message.getRecipients(Message.RecipientType.CC);
                } catch (MessagingException ex) {
                    ex.printStackTrace();
                }

                if (ccAddresses != null) {
                    String ccNames = javax.mail.internet.InternetAddress.toString(ccAddresses);
                    if (!TextUtils.isEmpty(ccNames)) {
                        if (messageBuilder.length() != 0) {
                            messageBuilder.append("\n");
                        }
                        messageBuilder.append(String.format(context.getString(R.string.format_cc), ccNames));
                    }
                }
            }

            // body_n defaults to -1, meaning no limit. Otherwise the body is cut to at most body_n
            // characters. With body_n 20 and an 8-character body, all 8 characters are appended.
            // body_n must be -1 or non-negative, because any other negative end index makes
            // StringBuilder.append throw.
            boolean showBody = prefs.getBoolean("body", true);
            int bodyLength = prefs.getInt("body_n", -1);
            if (showBody) {
                if (messageBuilder.length() != 0) {
                    messageBuilder.append("\n\n");
                }

                if (bodyLength == -1) {
                    messageBuilder.append(triggerHandler.getBody());
                } else {
                    String body = triggerHandler.getBody();
                    messageBuilder.append(body, 0, bodyLength > body.length() ? body.length() : bodyLength);
                }
            }

            return messageBuilder.toString();
        }

        @Override
        public EwsDriver getSettings() {
            return ewsDriver;
        }
    };

    /**
     * Volatile so that other threads can read, through getLastActivityTime, how recently this
     * thread connected or handled a message. It is updated after connect and after each processed
     * message.
     */
    private volatile long lastActivityTime = SystemClock.elapsedRealtime();
    private AlertManager alertService;

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public int getCheckInterval() {
        return account.checkInterval;
    }

    public String getAccountName() {
        return account.description;
    }

    public int getAccountId() {
        return account.id;
    }

    /**
     * Takes a partial wake lock for the scan if AppHelper allows it for this account's wakelock
     * setting and check interval. It does nothing when a lock is already held. It does not start
     * the thread.
     */
    public void startAccount() {
        if (wakeLock != null) {
            Logger.warn(logTag, "Warning account already open");
            return;
        }

        if (AppHelper.isAllowedState(account.wakelock, account.checkInterval)) {
            acquireWakeLock();
        } else {
            Logger.debug(logTag, "Not acquiring WakeLock");
        }
    }

    /**
     * Releases the primary wake lock and only prints any exception, so a failed release cannot
     * interrupt the cleanup in runScan.
     */
    public void releaseWakeLockSafely() {
        try {
            releaseWakeLock();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Carries the account id and name from the constructor arguments. Only the name is passed on,
     * to the AlertManager.
     */
    public class ConnectionParams {

        private int accountId;
        private String accountName;
    }

    /**
     * Account settings copied once in the constructor and read later by the scan, connect and
     * key-building code.
     */
    public class AccountSettings {

        private int id;
        private String description;
        private String userName;
        private String password;
        private String host;
        private int serverType;
        private boolean useTls;
        private boolean acceptAllCerts;
        private boolean acceptAllCerts2;
        private boolean disableAuthPlain;
        private boolean disableAuthNtlm;
        private int checkInterval;
        private String primaryFolderName;
        private String domain;
        private String serviceUrl;
        private String clientPackageName;
        private int wakelock;
        private String spamFolderName;
        private boolean usePassword;
    }

    public MailAccountThread(Context context,
                             ContentValues values,
                             int accountId, String accountName,
                             Handler alertHandler, AccountListener listener) {
        // Every instance gets the same thread name, so threads for different accounts cannot be
        // told apart by name.
        super("AccountThread");

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        this.context = context;

        ConnectionParams conn = new ConnectionParams();
        conn.accountId = accountId;
        conn.accountName = accountName;

        // Integer columns are unboxed, so a missing _id, serverType, checkInterval, wakelock or
        // flag column throws NullPointerException from the constructor.
        account.id = values.getAsInteger("_id");
        account.description = values.getAsString("description");

        // Credentials are stored encrypted. An empty value or a failed decrypt leaves the field
        // null, and the failure is only printed, so connect later receives null.
        try {
            String value = values.getAsString("userName");
            if (!TextUtils.isEmpty(value)) {
                account.userName  = StringCipher.decrypt(context, "YOUR_CIPHER_KEY", value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String value = values.getAsString("password");
            if (!TextUtils.isEmpty(value)) {
                account.password = StringCipher.decrypt(context, "YOUR_CIPHER_KEY", value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        account.host = values.getAsString("host");
        account.serverType = values.getAsInteger("serverType");
        account.checkInterval =  values.getAsInteger("checkInterval");
        // Flag columns are true only when they hold 1. Any other value means false.
        account.useTls = (values.getAsInteger("use_tls") == 1);
        account.acceptAllCerts = (values.getAsInteger("accept_all_certs") == 1);
        account.acceptAllCerts2 = (values.getAsInteger("accept_all_certs2") == 1);
        account.disableAuthPlain = (values.getAsInteger("disable_auth_plain") == 1);
        account.disableAuthNtlm = (values.getAsInteger("disable_auth_ntlm") == 1);
        account.primaryFolderName = values.getAsString("primaryFolderName");
        account.domain = values.getAsString("domain");
        account.serviceUrl = values.getAsString("serviceUrl");
        account.clientPackageName = values.getAsString("clientPackageName");
        account.wakelock = values.getAsInteger("wakelock");
        account.spamFolderName = values.getAsString("spamFolderName");
        account.usePassword = (values.getAsInteger("use_password") == 1);

        this.listener = listener;

        // The AlertManager is given the accountName argument rather than the stored description,
        // and its alerts are loaded here, before the thread starts.
        alertService = new AlertManager(this.context, alertHandler, conn.accountName, 0);
        alertService.reloadAlerts();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void run() {

        // runScan already catches Throwable during the scan itself. This catch covers only
        // failures outside that block, such as the start log or the license check.
        try {
            runScan();
        } catch (Exception ex) {
            Logger.error(logTag, "Exception scanning account: " + ex.getMessage());
        }
    }

    private void runScan() {

        Logger.info(logTag, "Starting scan: " + account.description);

        // When the license constants require a check and a checker exists, a failed check returns
        // here, before the try. The finally block therefore does not run: onFinished is not
        // called, finished stays false and any wake lock stays held.
        if (!AppConstants.SKIP_LICENSE_CHECK && AppConstants.USE_LICENSE_CHECK) {
            com.google.android.vending.licensing.d licenseChecker = MailAppApplication.getLicenseChecker();
            if (licenseChecker != null) {
                if (!licenseChecker.b()) {
                    Logger.info(logTag, "Cannot scan: Issue x17");
                    return;
                }
            }
        }

        // Passed to onFinished: 0 when connecting and scanning returned normally, 1 when anything
        // was thrown. Idle failures and an unreachable EWS server are logged without changing it.
        int result = 0;
        try {

            connect();

            Logger.info(logTag, "Connected: " + account.description);

            // Server type 3 takes the EwsDriver path. Every other type uses folder scanning and,
            // when asked, IMAP IDLE.
            if (account.serverType != 3) {

                scanAllFolders(false);

                Logger.info(logTag, "Completed scan: " + account.description);

                // push email from idle
                if (account.checkInterval == -1) {
                    Logger.info(logTag, "Idling on: " + account.description);
                    try {
                        // Blocks here until cancelled or until the idle loop fails. Failures are
                        // logged and do not change result.
                        idleOnFolder(account.primaryFolderName);
                    } catch (Exception ex) {
                        Logger.info(logTag, "idle problem [" + account.description + "] ->" + ex.getMessage());
                    }
                }
            } else {
                scanEws();
            }
        } catch (Throwable ex) {
            result = 1;

            String message = ex.getMessage();
            if (message != null) {
                Logger.error(logTag, "Exception: " + message);

                String message2 = message.toLowerCase();
                // A failure message containing "not trusted", in any case, stores this account in
                // the flag_trust preferences. It replaces any account stored there before.
                if (message2.contains("not trusted")) {
                    saveTrustFlag();
                }
            } else {
                Logger.error(logTag, "Exception occurred whilst scanning accounts: No further details available");
            }

            ex.printStackTrace();
        } finally {
            // Cleanup runs in this order: the wake lock is released, the mail connection is
            // closed, the alert cursor is closed, the listener is told, and finished is set last.
            // Each step has its own catch, so one failure does not skip the steps after it.
            try {
                releaseWakeLockSafely();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            if (mailHelper != null) {
                try {
                    mailHelper.close(false);
                    mailHelper = null;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            if (alertService != null) {
                try {
                    alertService.closeAlertCursor();
                    alertService = null;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            if (listener != null) {
                listener.onFinished(this, account.id, result);
            }

            finished = true;
        }
    }

    private void saveTrustFlag() {
        // apply() writes the preferences in the background and does not report failure.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("flag_trust", account.id);
        editor.putString("flag_trust_description", account.description);

        editor.apply();
    }

    public boolean isFinished() {
        return finished;
    }

    public void cancelScan() {

        // The scan and idle loops see the flag at their next check. A message already inside
        // processAlerts is not interrupted.
        cancelled = true;

        // need to bring idle thread out of wait
        if (account.checkInterval == -1) {
            Log.i(logTag, "starting idle interrupt: " + account.description);

            // Closing the idle folder makes IMAPFolder.idle return, so idleOnFolder can see the
            // flag and leave. The close runs on a new thread, so cancelScan returns without
            // waiting for the network.
            Runnable bgTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(logTag, "idle cancel thread: " + account.description);
                        synchronized (this) {
                            if (idleFolder == null) {
                                Log.i(logTag, "idle folder null: " + account.description);
                            } else if (idleFolder.isOpen()) {
                                try {
                                    // close cancels idle
                                    idleFolder.close(false);
                                } catch (IllegalStateException ex) {
                                    Log.w(logTag, "Problem closing imap idle folder: " + ex.getMessage());
                                }

                                removeFolderListeners(idleFolder);
                                idleFolder = null;
                            } else {
                                Logger.warn(logTag, "Idle folder not open");
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error(logTag, ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            };

            new Thread(bgTask).start();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void connect() {

        // abort?
        if (cancelled) {
            // A cancelled connect leaves mailHelper null. scanAllFolders then returns at its own
            // cancelled check.
            return;
        }

        mailHelper = new MailHelper(
                account.host,
                account.userName,
                account.password,
                account.domain,
                account.serviceUrl);

        // For type 3 the saved subscription and watermark are loaded into the helper before open,
        // so the driver can resume where the last run stopped.
        if (account.serverType == 3) {
            restoreEwsSessionState();
        }

        MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
        props.mUsePassword = account.usePassword;
        props.mAcceptAllCertificates = account.acceptAllCerts;
        props.mAcceptAllCertificates2 = account.acceptAllCerts2;
        props.mDisableAuthPlain = account.disableAuthPlain;
        props.mDisableAuthNtlm = account.disableAuthNtlm;
        mailHelper.open(context, account.serverType, account.useTls, props);

        // Marks the successful connection as activity for getLastActivityTime.
        lastActivityTime = SystemClock.elapsedRealtime();
    }

    private void scanAllFolders(boolean isFromIdle) {

        if (cancelled) {
            Log.i(logTag, "scan all -- cancelled");
            return;
        }

        Cursor inboxDB = null;
        try {
            // Only this account's folder rows with scanned=1 are visited. The cursor row gives
            // scanFolder the stored msg_count, scan_state and _id.
            inboxDB = context.getContentResolver().query(
                    MailProvider.folderUri,
                    null,
                    "account_id=? AND scanned=1",
                    new String[] { Integer.toString(account.id) },
                    null);

            if ((inboxDB == null) || inboxDB.isClosed()) {
                Log.w(logTag, "no messages to scan: " + account.description);
                return;
            }

            while (inboxDB.moveToNext()) {
                // Do Not Disturb and cancellation are both checked before each folder, so either
                // one stops the remaining folders.
                if (AppHelper.isDoNotDisturbActive(prefs)) {
                    Log.i(logTag, "scan all -- do no disturb set");
                    break;
                }

                // abort?
                if (cancelled) {
                    Log.i(logTag, "scan all -- cancelled");
                    break;
                }

                String name = inboxDB.getString(inboxDB.getColumnIndex("name"));

                boolean alertIdleFolder = false;
                try {
                    // Only the primary folder, and only during an idle-triggered rescan, is
                    // scanned even when its message count has not changed. A null name throws and
                    // leaves this false.
                    alertIdleFolder = name.equals(account.primaryFolderName)
                            && isFromIdle;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // A failure while getting or scanning one folder is logged, and the loop moves
                    // on to the next folder.
                    Folder folder = mailHelper.getFolder(name);
                    scanFolder(folder, inboxDB, alertIdleFolder);
                } catch (Exception ex) {
                    Logger.warn(logTag, "Cannot open folder: " + name);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (inboxDB != null) {
                inboxDB.close();
            }
        }
    }

    /**
     * Closes a folder that is still open so the open call in scanFolder does not throw
     * IllegalStateException. A missing folder is only logged, and the open that follows will fail
     * on it.
     */
    private void checkFolderErrors(Folder folder) {
        try {
            if (folder.isOpen()) {
                Logger.error(logTag, "folder already open: " + folder.getFullName());
                folder.close(false);
            }

            if (!folder.exists()) {
                Logger.error(logTag, "Folder does not exist: " + folder.getFullName());
            }
        } catch (Exception ex) {
            Logger.error(logTag, "checkErrors exception: " + ex.getMessage());
        }
    }

    private void scanFolder(Folder folder, Cursor inboxDB, boolean sendUnreadAlerts) {

        if (folder == null) {
            Log.w(logTag, "scan null folder");
            return;
        }

        try {
            checkFolderErrors(folder);

            // Mode 1 is Folder.READ_ONLY.
            folder.open(1);

            if (!folder.isOpen()) {
                Logger.error(logTag, "Error folder not open: " + folder.getFullName());
            } else {
                Logger.info(logTag, String.format("opened folder [%s]: %s", account.description, folder.getFullName()));
            }

            // Read from the cursor's current row, so the cursor must be on this folder's row when
            // scanFolder is called.
            int prevMsgCount = inboxDB.getInt(inboxDB.getColumnIndex("msg_count"));
            Logger.info(logTag, "prev message count: " + prevMsgCount);

            // Compare message counts and get the current message count.
            int msgCount = folder.getMessageCount();
            Logger.info(logTag, "curr message count: " + msgCount);

            boolean doScan = true;
            // An empty folder is not scanned, but its count of 0 is still stored below.
            if (msgCount == 0) {
                Logger.info(logTag,"No scan: reason -- server returned no messages");
                doScan = false;
            } else if (prevMsgCount == msgCount) {
                // With optimize_engine on (the default), an unchanged count skips the folder. For
                // example, a previous count of 120 and a current count of 120 mean no scan, unless
                // this is the primary folder during an idle rescan.
                boolean trustMessageCount = prefs.getBoolean("optimize_engine", true);
                if (!trustMessageCount || sendUnreadAlerts) {
                    if (sendUnreadAlerts) {
                        Logger.warn(logTag, "Message count not changed: Checking for new messages [idle event]");
                    } else {
                        Logger.warn(logTag, "Message count not changed: Checking for new messages [optimisations are turned off]");
                    }
                } else {
                    Logger.info(logTag,"No scan: reason -- message count not changed");
                    doScan = false;
                }
            }

            if (doScan) {
                // Set lower bound of message array to scan (Positions are from 1 to n)

                int scanState = inboxDB.getInt(inboxDB.getColumnIndex("scan_state"));
                // Chooses the first message number to fetch from the stored count, the current
                // count and whether the folder has had its first scan.
                int start = computeStartIndex(prevMsgCount, msgCount, scanState);
                Log.i(logTag, "start index: " + start);

                // Mark the folder as having had its initial scan
                String id = inboxDB.getString(inboxDB.getColumnIndex("_id"));
                // Runs before the messages are scanned, so the first-scan window of five messages
                // is used only once per folder row.
                updateScanState(id, scanState);

                // Scan individual messages not previously processed
                scanMessages(folder, start, msgCount);
            }

            // update message count
            updateFolderCount(folder.getFullName(), "", Integer.toString(msgCount));

        } catch (MessagingException ex) {
            ex.printStackTrace();
            Logger.warn(logTag, "In Exception: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.warn(logTag, "In Exception: " + ex.getMessage());
        } finally {
            try {
                // Closing is synchronized on this thread object, the same lock idleOnFolder uses
                // around its close.
                synchronized (this) {
                    folder.close(false);
                }
                Logger.info(logTag, "Closed folder: " + folder.getFullName());
            } catch (MessagingException ex) {
                ex.printStackTrace();
                Logger.warn(logTag,"Out Exception: " + ex.getMessage());
            }
        }
    }

    private void updateScanState(String id, int scanState) {
        // Only the change from 0 to 1 is written. Any other state is left as it is.
        if (scanState == 0) {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("scan_state", 1);
            int rowsUpdated = cr.update(MailProvider.folderUri,
                    values,
                    "_id=?",
                    new String[] { id });

            if (rowsUpdated != 1) {
                Log.e(logTag, "Scan state not updated");
            }
        }
    }

    private void scanMessages(Folder folder, int start, int msgCount) throws MessagingException {

        // Message numbers are 1-based and both ends are inclusive. For example, start 39 and
        // msgCount 45 fetch seven messages.
        Message[] msgList = folder.getMessages(start, msgCount);

        Log.i(logTag, "message array count: " + msgList.length);

        // pos is the message number being handled. After each message it is stored as the folder's
        // msg_count and then incremented. scanFolder overwrites the count with the full total when
        // scanMessages returns normally.
        int pos = start;
        for (Message msg : msgList) {

            // abort?
            if (cancelled) {
                break;
            }

            // Take a break if 'Do not Disturb' is on:
            if (AppHelper.isDoNotDisturbActive(prefs)) {
                Log.i(logTag, "scan folder messages -- do no disturb set");
                break;
            }

            String subject = "";
            String sender = "";
            try {
                subject = msg.getSubject();
                // A failure leaves the subject and sender as "". A message without a subject can
                // still give a null subject.
                sender = ((javax.mail.internet.InternetAddress) msg.getFrom()[0]).getAddress();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            logMessageDetails(sender, subject);

            Logger.info(logTag, "Checking: is instance of MIME message?" + describeMessage(sender, subject));

            // Get Message-ID
            String messageId;
            if (msg instanceof MimeMessage) {
                messageId = ((MimeMessage) msg).getMessageID();
                if (TextUtils.isEmpty(messageId)) {
                    Logger.info(logTag, "Had to get replacement message ID -- message not correctly formed" + describeMessage(sender, subject));
                    // When the Message-ID header is missing, a hash of the dates, sender and
                    // subject is used instead. If even that is empty, the message is skipped.
                    messageId = getReplacementMessageId(context, msg);
                }

                if (TextUtils.isEmpty(messageId)) {
                    Logger.info(logTag, "Skipping message with no message ID" + describeMessage(sender, subject));
                    // Skipped messages still advance pos, so the stored count keeps step with the
                    // position in the folder.
                    updateFolderCount(folder.getFullName(), "", Integer.toString(pos++));
                    continue;
                } else {
                    Logger.info(logTag, "MIME message ID: " + messageId);
                }

            } else if (msg instanceof POP3Message) {
                messageId = ((POP3Message) msg).getMessageID();
                if (TextUtils.isEmpty(messageId)) {
                    messageId = getReplacementMessageId(context, msg);
                }

                if (TextUtils.isEmpty(messageId)) {
                    Logger.info(logTag, "Skipping message with no message ID");
                    updateFolderCount(folder.getFullName(), "", Integer.toString(pos++));
                    continue;
                }
            } else {
                Logger.warn(logTag,"message not a mime or pop message");
                updateFolderCount(folder.getFullName(), "", Integer.toString(pos++));
                continue;
            }

            // The first argument joins the account id and the short folder name as text. For
            // example, id 7 and folder INBOX give "7INBOX".
            String key = makeMessageKey(context, account.id + folder.getName(), messageId, sender, subject);

            // With ignore_read_emails on (the default), SEEN messages get no alerts but are still
            // recorded. Because they are recorded, a later scan treats them as known and sends no
            // alert even if they are marked unread again.
            boolean ignoreRead = prefs.getBoolean("ignore_read_emails", true);

            Flags flags = msg.getFlags();
            if ((flags != null) && (flags.contains(Flags.Flag.SEEN)) && ignoreRead) {
                Logger.info(logTag,"skipping SEEN message" + describeMessage(sender, subject));

                // alerts are muted: if not tracked, then track the message
                String accountKey = buildAccountKey(folder.getFullName());
                if (!isMessageKnown(accountKey, messageId) && !isMessageRecorded(key)) {
                    recordNewMessage(context, cv, Integer.toString(account.id), messageId, key);
                }

                updateFolderCount(folder.getFullName(), "", Integer.toString(pos++));
                continue;
            }

            // Does this message qualify for alerts?
            // A joint message + account lookup gives each account its own copy of each email.
            synchronized (this) {
                String accountKey = buildAccountKey(folder.getFullName());
                // A message counts as new only if neither lookup finds it. It is recorded before
                // alerts run, so if processAlerts throws, the message is not retried on later
                // scans.
                if (!isMessageKnown(accountKey, messageId) && !isMessageRecorded(key)) {
                    Logger.info(logTag, "Applying alerts to new message" + describeMessage(sender, subject));
                    recordNewMessage(context, cv, Integer.toString(account.id), messageId, key);

                    // Process message and apply Alerts Triggers
                    if (prefs.getBoolean("alerts_enabled", true)) {
                        // refresh clears the previous message's cached content before the new
                        // message and account values are set.
                        triggerHandler.refresh();
                        triggerHandler.setMessage(msg);
                        triggerHandler.setSubject(account.description);
                        triggerHandler.setSenderAddress(account.clientPackageName);
                        triggerHandler.setStatus(account.id);
                        triggerHandler.setReplyTo(account.spamFolderName);

                        // Set this BEFORE checking for alert
                        javax.mail.internet.InternetAddress sender2 = null;
                        try {
                            sender2 = (javax.mail.internet.InternetAddress) msg.getFrom()[0];
                        } catch (Exception ex) {
                            Logger.error(logTag, ex.getMessage());
                        }

                        if (sender2 != null) {
                            triggerHandler.setSenderEmail(sender2.getAddress());
                        }

                        // A cancel that arrives after the message was recorded means the message
                        // is stored as known but gets no alert.
                        if (!cancelled) {
                            alertService.processAlerts(triggerHandler);
                        } else {
                            Logger.info(logTag, "prevented duplicate scan");
                        }

                    } else {
                        Logger.info(logTag, "New message, but alerts disabled");
                        Log.i(logTag, "scanFolder(): Alerts off");
                    }
                } else {
                    Logger.info(logTag, "Ignoring message is KNOWN to the app");
                }

            }   // done with alerts

            // With headersOnly set, only the From and Subject lines are printed to standard
            // output.
            printMessage(msg, true);

            listener.onProgress();

            // Counts each fully handled message as activity. Skipped messages leave
            // lastActivityTime as it was.
            lastActivityTime = SystemClock.elapsedRealtime();

            // Associate latest messageId with mailbox
            updateFolderCount(folder.getFullName(), messageId, Integer.toString(pos++));
        }
    }

    private void logMessageDetails(String sender, String subject) {
        // Message details go to the log only when Logger's message-details switch is on.
        if (Logger.isMsgDetails()) {
            Logger.info(logTag,"Message details: " + sender + ", subject: " + subject);
        }
    }

    private String describeMessage(String sender, String subject) {
        String result = "";
        // Returns "" when message details are off, so callers can always append the result.
        if (Logger.isMsgDetails()) {
            result = " [Sender: " + sender + ", subject: " + subject + "]";
        }

        return result;
    }

    private static String getReplacementMessageId(Context context, Message message) {
        Logger.info(logTag, "getReplacementMessageId(): Invalid MIME message: no message ID");

        String sendDate = "";
        try {
            // A missing sent date causes an exception inside this try, so the value stays "". The
            // same happens for each field below.
            sendDate = message.getSentDate().toString();
            if (TextUtils.isEmpty(sendDate)) {
                Logger.info(logTag,"getReplacementMessageId(): Invalid MIME message: no message ID, no sent date");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String receivedDate = "";
        try {
            receivedDate = message.getSentDate().toString();
            if (TextUtils.isEmpty(receivedDate)) {
                Logger.info(logTag,"getReplacementMessageId(): Invalid MIME message: no message ID, no received date");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String from = "";
        try {
            from = ((javax.mail.internet.InternetAddress) message.getFrom()[0]).getAddress();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String subject = "";
        try {
            subject = message.getSubject();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Missing fields add nothing. For example, a message with no date leaves only the sender
        // address followed by the subject.
        String source = sendDate + receivedDate + from + subject;

        String result = source;
        try {
            // If hashing fails, the unhashed text is returned. An all-empty result makes
            // scanMessages skip the message.
            result = StringCipher.hash(context, "YOUR_CIPHER_KEY", source);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (TextUtils.isEmpty(result)) {
            Logger.info(logTag,"getReplacementMessageId(): Cannot find any useful information: message too dumb to process");
        }

        return result;
    }

    private void idleOnFolder(final String folderName) throws Exception {

        // not idling?
        if (cancelled) {
            return;
        }

        Logger.info(logTag,
                String.format("idle [%s] -- folder name: %s", account.description, folderName));
        try {
            // A null folder throws after idleFolder has been set to null. In the finally block,
            // isOpen then throws as well, and that exception is caught and logged while the
            // original one propagates.
            idleFolder = mailHelper.getFolder(folderName);
            if (idleFolder == null) {
                Log.w(logTag, "cannot idle on folder");
                throw new Exception("cannot find on folder: " + folderName);
            }

            // Opened READ_ONLY. Both listener calls come after the open. addFolderListeners calls
            // initListeners again, so the folder gets fresh handler instances.
            idleFolder.open(1);

            initListeners();
            addFolderListeners(idleFolder);

            // idle() returns when the server sends a response or when the folder is closed. The
            // loop then idles again until cancelled is set by cancelScan or by
            // ConnectionStateHandler.
            while (!cancelled) {
                if (idleFolder instanceof IMAPFolder) {
                    ((IMAPFolder) idleFolder).idle();
                } else {
                    // Non-IMAP folders cannot idle, so the loop ends after one pass.
                    Logger.error(logTag, "push email: only imap idle supported");
                    break;
                }
            }

        } finally {
            try {
                synchronized (this) {
                    // Closes only a folder that is still open, since cancelScan may already have
                    // closed it. The listeners are then removed and the field cleared.
                    if (idleFolder.isOpen()) {
                        idleFolder.close(false);
                    }
                }

                removeFolderListeners(idleFolder);
                idleFolder = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.info(logTag,"idle problem [" + account.description + "] ->" + ex.getMessage());
            }
        }

        Logger.debug(logTag,"Exiting idle");
    }

    private void scanEws() {

        EwsDriver driver = mailHelper.getEwsDriver();
        // Error code 1 from the driver clears this account's saved EWS state in MailProvider.
        driver.setListener(new EwsDriver.SubscriptionListener() {
            @Override
            public void onSubscriptionLost(int errorCode) {
                if (errorCode == 1) {
                    MailProvider.EwsState.clearEwsState(context, Integer.toString(account.id));
                }
            }
        });

        // An unreachable server, or wrong credentials, is only logged. The thread still reports
        // result 0.
        if (driver.isReachable()) {

            int unreadCount = driver.getInboxUnreadCount();
            Logger.info(logTag, "EWS unread messages: " + unreadCount);

            lastActivityTime = SystemClock.elapsedRealtime();
            try {
                // The new subscription ID and watermark are saved right after the fetch and before
                // the loop, so a failure while processing messages does not roll them back.
                LinkedList<EwsMessage> messages = driver.getNewMessages();

                try {
                    Logger.info(logTag, "EWS messages returned: " + messages.size());
                } catch (Exception ex) {
                    Logger.warn(logTag, "EWS warning no subject");
                }

                // Save session state
                saveEwsSessionState(driver.subscriptionId, driver.watermark);

                try {
                    Logger.debug(logTag, "EWS subscriptionID: " + driver.subscriptionId);
                    Logger.debug(logTag, "EWS watermark: " + driver.watermark);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // No message-key lookup happens here. Every message the driver returns is passed
                // to the alerts when alerts are enabled.
                for (EwsMessage message: messages) {

                    if (prefs.getBoolean("alerts_enabled", true)) {

                        MimeMessage mimeMessage = message.getMessage();
                        Logger.debug(logTag, "EWS scanning message: " + mimeMessage.getSubject());

                        // Process message and apply Alerts Triggers
                        triggerHandler.refresh();
                        triggerHandler.setMessage(mimeMessage);
                        triggerHandler.setSubject(account.description);
                        triggerHandler.setSenderAddress(account.clientPackageName);
                        triggerHandler.setStatus(account.id);

                        // Set this BEFORE checking for alert
                        javax.mail.Address[] senders = mimeMessage.getFrom();
                        // A message with no From address throws. The outer catch then stops
                        // processing the rest of the batch.
                        String emailAddress = ((javax.mail.internet.InternetAddress) senders[0]).getAddress();
                        triggerHandler.setSenderEmail(emailAddress);

                        alertService.processAlerts(triggerHandler);
                    } else {
                        Log.i(logTag, "scanFolder(): Alerts off");
                    }

                    listener.onProgress();
                    lastActivityTime = SystemClock.elapsedRealtime();
                }
            } catch (Throwable ex) {
                Logger.debug(logTag, "aborted EWS scan: " + ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            Log.d("Main Activity", "Account setup invalid.  Either server cannot be reached or user/pwd are wrong.");
        }
    }

    /**
     * Loads the saved subscription and watermark for this account into mailHelper. It must run
     * after mailHelper is created and before open.
     */
    private void restoreEwsSessionState() {

        ContentResolver resolver = context.getContentResolver();

        Cursor ewsDb = null;
        try {
            ewsDb = resolver.query(
                    MailProvider.ewsUri,
                    null,
                    "_id=?",
                    new String[] { Integer.toString(account.id) },
                    null);

            // No saved row means the driver starts without earlier state.
            if ((ewsDb == null) || (ewsDb.getCount() == 0)) {
                return;
            }

            ewsDb.moveToFirst();
            String subscription = ewsDb.getString(ewsDb.getColumnIndex("subscription"));
            String watermark = ewsDb.getString(ewsDb.getColumnIndex("watermark"));

            mailHelper.setEwsSessionState(subscription, watermark);

        } finally {
            if (ewsDb != null) {
                ewsDb.close();
            }
        }
    }

    private void saveEwsSessionState(String subscription, String watermark) {

        // Works as an upsert: it updates the row keyed by account id and inserts a new row with
        // that _id only when no row was updated.
        cv.clear();
        cv.put("subscription", subscription);
        cv.put("watermark", watermark);

        ContentResolver resolver = context.getContentResolver();
        int rowsUpdated = resolver.update(
                MailProvider.ewsUri,
                cv,
                "_id=?",
                new String[] { Integer.toString(account.id) });

        if (rowsUpdated <= 0) {
            cv.put("_id", account.id);
            Uri resultUri = resolver.insert(MailProvider.ewsUri, cv);
            if (resultUri == null) {
                Log.e(logTag, "insert failed: " + cv);
            }
        }
    }

    /**
     * Joins hashes of the account description, user name and folder name. All three hashes are
     * computed before any append, so a failure gives an empty key rather than a partial one.
     */
    private String buildAccountKey(String folderName) {

        StringBuilder accountKey = new StringBuilder("");
        try {
            String descId = StringCipher.hash(context, "YOUR_CIPHER_KEY", account.description);
            String userId = StringCipher.hash(context, "YOUR_CIPHER_KEY", account.userName);
            String folderId = StringCipher.hash(context, "YOUR_CIPHER_KEY", folderName);

            accountKey.append(descId);
            accountKey.append(userId);
            accountKey.append(folderId);
        } catch (Exception ex) {
            Logger.error(logTag, "cannot create key");
        }

        return accountKey.toString();
    }

    /**
     * Hashes the folder prefix, message ID, sender and subject joined together. Null pieces are
     * appended as the text "null". It returns null if hashing fails.
     */
    public static String makeMessageKey(Context context, String folderName, String messageId, String sender, String subject) {

        StringBuilder msgKeyBuilder = new StringBuilder("");

        String msgKey = null;
        try {
            msgKeyBuilder.append(folderName);
            msgKeyBuilder.append(messageId);
            msgKeyBuilder.append(sender);
            msgKeyBuilder.append(subject);

            msgKey = StringCipher.hash(context, "YOUR_CIPHER_KEY", msgKeyBuilder.toString());
        } catch (Exception ex) {
            Logger.error(logTag,"cannot create key: " + ex.getMessage());
        }

        return msgKey;
    }

    private boolean isMessageKnown(String msgKey, String messageId) {
        Cursor inboxDB = null;
        ContentResolver resolver = context.getContentResolver();

        boolean result = false;
        try {
            // Looks in messageUri for a row whose _id is the message ID and whose msg_key is the
            // account key. Any row found means known.
            inboxDB = resolver.query(
                    MailProvider.messageUri,
                    new String[] {},
                    "_id=? AND msg_key=?",
                    new String[] { messageId, msgKey }, null);
            if ((inboxDB != null) && (inboxDB.getCount() != 0)) {
                result = true;
            }
        } finally {
            if (inboxDB != null) {
                inboxDB.close();
            }
        }

        return result;
    }

    private boolean isMessageRecorded(String messageKey) {
        Cursor inboxDB = null;
        ContentResolver resolver = context.getContentResolver();

        boolean result = false;
        try {
            // Looks in msgUri for the key written by recordNewMessage. Any row found means the
            // message is already recorded.
            inboxDB = resolver.query(
                    MailProvider.msgUri,
                    new String[] { },
                    "_id=?",
                    new String[] { messageKey },
                    null);

            if ((inboxDB != null) && (inboxDB.getCount() != 0)) {
                result = true;
            }
        } finally {
            if (inboxDB != null) {
                inboxDB.close();
            }
        }

        return result;
    }

    private void updateFolderCount(String folderName, String messageId, String msgCount) {

        ContentResolver resolver = context.getContentResolver();

        cv.clear();
        // msg_id is written only when one is given. Calls that pass "" update just the count and
        // keep the stored ID.
        if (!TextUtils.isEmpty(messageId)) {
            cv.put("msg_id", messageId);
        }
        cv.put("msg_count", msgCount);

        int rowsUpdated = resolver.update(
                MailProvider.folderUri,
                cv,
                "account_id=? AND name=?",
                new String[] { Integer.toString(account.id), folderName });

        // When the update does not touch exactly one row, the folder row is inserted, including
        // its name and account id. An update that matches several rows also leads to an insert.
        if (rowsUpdated != 1) {
            Logger.error(logTag,"update folder failed");
            Logger.error(logTag,cv.toString());
            Logger.error(logTag,"Warning unknown folder: " + folderName);
            cv.put("name", folderName);
            cv.put("account_id", account.id);

            Uri resultUri = resolver.insert(MailProvider.folderUri, cv);
            if (resultUri == null) {
                Logger.error(logTag, "Warning recovery insertion failed: " + folderName);
            }
        }
    }

    /**
     * Uses the caller's ContentValues and clears it first. The message key becomes the row _id in
     * msgUri, and isMessageRecorded looks it up there.
     */
    public static void recordNewMessage(Context context,
                                        ContentValues cv,
                                        String accountId,
                                        String messageId,
                                        String msgKey) {

        ContentResolver resolver = context.getContentResolver();

        cv.clear();
        cv.put("account_id", accountId);
        cv.put("msg_id", messageId);
        cv.put("_id", msgKey);
        Uri resultUri = resolver.insert(MailProvider.msgUri, cv);

        if (resultUri == null) {
            Logger.error(logTag, "insert error update new message");
            Logger.error(logTag, "" + cv);
        }
    }

    private void initListeners() {
        // Creates a new set of handlers. Each call replaces the ones stored before.
        messageCountListener =  new MessageCountHandler();
        connectionListener = new ConnectionStateHandler();
        folderListener = new FolderChangeHandler();
        messageChangedListener = new MessageChangedHandler();
    }

    private void addFolderListeners(Folder folder) {

        if (folder == null) {
            return;
        }

        // New handler instances are created and registered every time a folder starts idling.
        initListeners();
        folder.addMessageCountListener(messageCountListener);
        folder.addConnectionListener(connectionListener);
        folder.addFolderListener(folderListener);
        folder.addMessageChangedListener(messageChangedListener);
    }

    private void removeFolderListeners(Folder folder) {

        if (folder == null) {
            return;
        }

        // do nothing
        folder.removeMessageCountListener(new MessageCountHandler());
        folder.removeConnectionListener(new ConnectionStateHandler());
        folder.removeFolderListener(new FolderChangeHandler());
        folder.removeMessageChangedListener(new MessageChangedHandler());
    }

    private void logMessageHeaders(Message msg) {
        Log.i(logTag, "getting from");

        try {
            // Logs the first From address, the To list, the subject and the sent date. Any missing
            // field throws, and the exception is only printed.
            String from = new javax.mail.internet.InternetAddress(
                    javax.mail.internet.InternetAddress.toString(msg.getFrom())).getAddress();
            String to = javax.mail.internet.InternetAddress.toString(
                    msg.getRecipients(Message.RecipientType.TO));
            String subject = msg.getSubject();
            String stringDate = msg.getSentDate().toString();

            Log.i(logTag, String.format("from = %s, to = %s, subject = %s, date = %s", from, to, subject, stringDate));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void printMessage(Message msg, boolean headersOnly) {

        try {
            // Get the header information
            String from = javax.mail.internet.InternetAddress.toString(msg.getFrom());
            if (from != null) {
                System.out.println("From -> : " + from);
            }

            String subject = msg.getSubject();
            if (subject != null) {
                System.out.println("Subject -> : " + subject);
            }

            // With headersOnly set, only From and Subject are printed.
            if (headersOnly) {
                return;
            }

            String replyTo = javax.mail.internet.InternetAddress.toString(
                    msg.getReplyTo());

            if (replyTo != null) {
                System.out.println("Reply-to: " + replyTo);
            }

            String to = javax.mail.internet.InternetAddress.toString(
                    msg.getRecipients(Message.RecipientType.TO));

            if (to != null) {
                System.out.println("To: " + to);
            }

            String cc = javax.mail.internet.InternetAddress.toString(
                    msg.getRecipients(Message.RecipientType.CC));

            if (cc != null) {
                System.out.println("Cc: " + cc);
            }

            String bcc = javax.mail.internet.InternetAddress.toString(
                    msg.getRecipients(Message.RecipientType.BCC));

            if (bcc != null) {
                System.out.println("Bcc: " + bcc);
            }

            Date sentDate = msg.getSentDate();

            if (sentDate != null) {
                System.out.println("Sent: " + sentDate);
            }

            Date receivedDate = msg.getReceivedDate();
            if (receivedDate != null) {
                System.out.println("Received: " + receivedDate);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void acquireWakeLock() {

        // Any lock still held is released before a new one is created.
        if (wakeLock != null) {
            try {
                releaseWakeLock();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        PowerManager pm = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        String tag = "WakeLock:" + SystemClock.elapsedRealtime();
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // A non-reference-counted lock is freed by a single release, however many times acquire
        // was called.
        wakeLock.setReferenceCounted(false);

        Logger.debug(logTag,"AccountThread: Acquiring WakeLock");
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            Log.i(logTag, "AccountThread: Releasing WakeLock");
            // Cleared after release so startAccount and messagesAdded see that no lock is held.
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Separate partial wake lock owned by the caller, which must pass it to
     * releaseSecondaryWakeLock.
     */
    private PowerManager.WakeLock acquireSecondaryWakeLock() {
        PowerManager pm = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        String tag = "WakeLock:" + SystemClock.elapsedRealtime();
        PowerManager.WakeLock result = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        result.setReferenceCounted(false);

        Logger.debug(logTag, "AccountThread: Acquiring WakeLock");
        result.acquire();

        return result;
    }

    private void releaseSecondaryWakeLock(PowerManager.WakeLock secondary) {
        if (secondary != null) {
            Log.d(logTag,"AccountThread: Releasing secondary WakeLock");
            secondary.release();
        }
    }

    /**
     * Compute the starting index of the mail database scan.
     */
    private int computeStartIndex(int prevMsgCount, int msgCount, int scanState) {

        // Cases: a previous count of 0 with scan state 0 gives the last five messages, so 12 gives
        // 7 and 3 gives 1. A previous count of 0 with state 1 gives the last fifty, so 80 gives
        // 30. A grown or equal count restarts one before the old total, so 40 and 45 give 39. A
        // shrunken count gives the last ten, so 100 and 60 give 50.
        int result;

        if (prevMsgCount == 0) {
            if (scanState == 0) {
                result = ((msgCount >= 5) ? msgCount - 5 : 1);
            } else {
                // Folder already scanned before: load in some more messages
                result = ((msgCount >= 50) ? msgCount - 50 : 1);
            }
        } else if (prevMsgCount <= msgCount) {
            // Resubmit from the last known message onwards
            result = prevMsgCount - 1;
        } else {
            result = ((msgCount > 10) ? msgCount - 10 : 1);
        }

        // Clamps to 1, the lowest valid message number. For example, a previous count of 1 gives
        // 0, and a first scan of exactly five messages gives 0, and both become 1.
        return (result <= 0) ? 1 : result;
    }

    private class MessageCountHandler extends javax.mail.event.MessageCountAdapter {

        @Override
        public void messagesAdded(javax.mail.event.MessageCountEvent event) {
            PowerManager.WakeLock secondary = null;
            try {
                // A temporary lock is taken only when no primary wake lock is held. The finally
                // block releases it even if the rescan throws.
                if (wakeLock == null) {
                    // If no scanning is taking place, keep wake up while processing new message
                    secondary = acquireSecondaryWakeLock();
                }

                Message[] msgs = event.getMessages();
                Logger.info(logTag, "New message detected, count:  " + msgs.length);

                for (Message msg : msgs) {
                    try {
                        logMessageHeaders(msg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Rescans every scanned folder with isFromIdle true, so the primary folder is
                // examined even if its count looks unchanged.
                scanAllFolders(true);
            } finally {
                releaseSecondaryWakeLock(secondary);
            }
        }
    }

    private class ConnectionStateHandler implements javax.mail.event.ConnectionListener {
        @Override
        public void closed(javax.mail.event.ConnectionEvent e) {
            Log.i(logTag, "ConnectionListener::closed(): setting idle to false");
            // A closed or disconnected folder sets cancelled. The idle loop then stops, and later
            // scans by this thread are skipped.
            cancelled = true;
        }

        @Override
        public void disconnected(javax.mail.event.ConnectionEvent e) {
            Log.i(logTag, "ConnectionListener::disconnected(): setting idle to false");
            cancelled = true;
        }

        @Override
        public void opened(javax.mail.event.ConnectionEvent e) {
            Log.w(logTag, "ConnectionListener::opened(): should be open: " + e.getSource());
        }
    }

    private class FolderChangeHandler implements javax.mail.event.FolderListener {

        @Override
        public void folderCreated(javax.mail.event.FolderEvent e) {
            Log.e(logTag, "FolderListener::folderCreated(): error folder created");
        }

        @Override
        public void folderDeleted(javax.mail.event.FolderEvent e) {
            Log.w(logTag, "FolderListener::folderDeleted(): setting idle to false");
            cancelled = false;
        }

        @Override
        public void folderRenamed(javax.mail.event.FolderEvent e) {
            Log.w(logTag, "FolderListener::folderRenamed(): setting idle to false");
            cancelled = false;
        }
    }

    private class MessageChangedHandler implements javax.mail.event.MessageChangedListener {
        @Override
        public void messageChanged(javax.mail.event.MessageChangedEvent e) {
            // Changes to existing messages are only logged.
            Log.i(logTag, "MessageChangedListener:messageChanged");
        }
    }

    /**
     * onProgress is called after each processed message. onFinished is called from runScan's
     * cleanup with the account id and result 0 or 1.
     */
    public interface AccountListener {
        void onProgress();
        void onFinished(MailAccountThread thread, int accountId, int result);
    }
}
