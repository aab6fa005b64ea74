/*
 * Builds JavaMail properties from a numeric server type (1 IMAP, 2 POP3, 3 EWS), an SSL flag and a
 * MailHelperProperties bundle. For types 1 and 2 it then connects a Store; for type 3 it creates
 * an EwsDriver from the stored service URL, domain, credentials and subscription state. open must
 * run before getStore, getFolderList, getFolder or close can use mStore. setEwsSessionState must
 * run before open for its values to reach the driver. Any failure inside open, checked ones
 * included, is rethrown unchecked through sneakyThrow.
 */
package com.pelvofen.mailapplib.mail;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.sun.mail.util.MailSSLSocketFactory;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import junit.framework.Assert;

/**
 * Opens IMAP, POP3 and EWS mail connections.
 */
public class MailHelper extends Authenticator {
    private final static String TAG = MailHelper.class.getName();

    private final String mServer;
    private final String mUser;
    private final String mPassword;
    private final String mDomain;
    private final String mServiceUrl;
    /**
     * Set only through setEwsSessionState and read only when open builds the EwsDriver, so a later
     * change does not reach a driver that already exists.
     */
    private String mSubscription;
    private String mWatermark;

    /**
     * Null until open connects a type 1 or 2 server; getFolder returns null in that state.
     */
    private Store mStore;
    /**
     * close closes this folder only when it is non-null and open.
     */
    private Folder mInbox;

    /**
     * Created by open only for type 3; it stays null for the other types.
     */
    private EwsDriver mEwsDriver;

    public EwsDriver getEwsDriver() { return mEwsDriver; }

    public MailHelper(String server, String user, String pwd, String domain, String serviceUrl) {
        mServer = server;
        mUser = user;
        mPassword = pwd;
        mDomain = domain;
        mServiceUrl = serviceUrl;
    }

    public void setEwsSessionState(String subscription, String watermark) {
        mSubscription = subscription;
        mWatermark = watermark;
    }


    /**
     * Flags read by open. The two certificate flags set different JavaMail keys, and for EWS
     * either one permits self-signed certificates.
     */
    public static class MailHelperProperties  {
        public boolean mAcceptAllCertificates;
        public boolean mAcceptAllCertificates2;
        public boolean mDisableAuthNtlm;
        public boolean mDisableAuthPlain;
        public boolean mUsePassword;
    }


    public void open(Context context, int type, boolean ssl, MailHelperProperties props) {
        try {
            // Get a Properties object
            Properties properties = new Properties();

            String protocol = typeToProtocol(type, ssl);
            properties.setProperty("mail.store.protocol", protocol);

            // 1 = IMAP, 2 = POP3
            if (1 == type || 2 == type) {
                // a server given as host:port is reached on that port
                String host = mServer;
                // lastIndexOf treats only the text after the final colon as the port, so "srv:993"
                // with ssl gives host "srv" and mail.imaps.port=993; colon > 0 leaves a value with
                // no colon, or only a leading one, untouched.
                int colon = mServer.lastIndexOf(':');
                if (colon > 0) {
                    host = mServer.substring(0, colon);
                    properties.setProperty("mail." + protocol + ".port", mServer.substring(colon + 1));
                }

                if (props.mAcceptAllCertificates) {

                    if (1 == type) {
                        properties.setProperty(
                                "mail.imaps.socketFactory.class",
                                com.pelvofen.mailapplib.mail.MailSslSocketFactory.class.getName());

                    } else if (2 == type) {
                        // POP3 gets a MailSSLSocketFactory instance that trusts all hosts, stored
                        // with put because the value is an object, not a string.
                        MailSSLSocketFactory socketFactory = new MailSSLSocketFactory();
                        socketFactory.setTrustAllHosts(true);
                        properties.put("mail.pop3s.ssl.socketFactory", socketFactory);
                    }
                }
                if (props.mAcceptAllCertificates2) {
                    if (1 == type) {
                        // A trust value of "*" accepts any host's certificate; IMAP uses the imaps
                        // key and POP3 the plain pop3 key.
                        properties.put("mail.imaps.ssl.trust", "*");
                    } else if (2 == type) {
                        properties.setProperty("mail.pop3.ssl.trust", "*");
                    }
                }

                if (props.mDisableAuthPlain) {
                    if (1 == type) {
                        properties.setProperty("mail.imaps.auth.plain.disable", "true");

                    } else if (2 == type) {
                        properties.setProperty("mail.pop3.auth.plain.disable", "true");
                    }
                }

                if (props.mDisableAuthNtlm) {
                    if (1 == type) {
                        properties.setProperty("mail.imaps.auth.ntlm.disable", "true");

                    } else if (2 == type) {
                        properties.setProperty("mail.pop3.auth.ntlm.disable", "true");
                    }
                }


                // This object is passed as the Session's Authenticator.
                Session session = Session.getInstance(properties, this);

                // Get a Store object
                mStore = session.getStore(protocol);

                // Connect
                if (props.mUsePassword) {
                    // With mUsePassword set, the stored password is sent for both IMAP and POP3.
                    mStore.connect(host, mUser, mPassword);

                } else {
                    if (1 == type) {
                        // For IMAP without mUsePassword, the Google OAuth token for mUser takes
                        // the place of the password, and an empty token aborts open with an
                        // exception.
                        properties.put("mail.imaps.ssl.enable", true);
                        properties.put("mail.imaps.auth.mechanisms", "XOAUTH2");
                        properties.put("mail.imaps.auth.login.disable", "true");
                        properties.put("mail.imaps.auth.plain.disable", "true");

                        // retrieve the access token here
                        String accessToken = AppHelper.getGoogleOauthToken(context, mUser);
                        if (TextUtils.isEmpty(accessToken)) {
                            Log.e(TAG, "Warning: Cannot obtain the GMail access token from device account manager");
                            throw new Exception("no OAuth access token available on device");
                        }
                        mStore.connect(host, mUser, accessToken);
                    } else {
                        // POP3 uses the stored password even when mUsePassword is false.
                        mStore.connect(host, mUser, mPassword);
                    }
                }

            } else if (3 == type) {
                // 3 = EWS

                boolean isSelfSignedCertificatePermitted = props.mAcceptAllCertificates || props.mAcceptAllCertificates2;

                // Takes the subscription and watermark from setEwsSessionState, or null if that
                // was never called.
                mEwsDriver = new EwsDriver(mServiceUrl, mDomain, mUser, mPassword, mSubscription, mWatermark, isSelfSignedCertificatePermitted);


            } else {
                Log.e(TAG, "Unsupported server type: " + type);
                // Any other type logs and fails an assertion, as typeToProtocol has already done
                // for it.
                Assert.assertTrue(false);
            }
        } catch (Throwable th) {
            // sneakyThrow rethrows the original Throwable unchanged, so callers can receive
            // checked exceptions such as MessagingException without open declaring them.
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns the store opened by open(..).
     */
    public Store getStore() {
        return mStore;
    }



    /**
     * Maps type and ssl to a JavaMail protocol name; for example, type 2 with ssl gives "pop3s".
     * Unknown types log and fail an assertion.
     */
    private String typeToProtocol(int type, boolean ssl) {
        switch (type) {
        case 1 : {
            if (ssl) {
                return "imaps";
            }
            else {
                return "imap";
            }
        }
        case 2 : {
            if (ssl) {
                return "pop3s";
            }
            else {
                return "pop3";
            }
        }
        case 3: {
            return "ews";
        }
        default: {
            Log.e(TAG, "unsupported protocol");
            Assert.assertTrue(false);
        }
        }
        return "";
    }

    /**
     * "*" lists folders at every level below the default folder; this needs mStore to have been
     * set by open.
     */
    public Folder[] getFolderList() throws MessagingException {
        // Get default Folder
        return  mStore.getDefaultFolder().list("*");
    }

    public Folder getFolder(String folder) throws MessagingException {
        if (mStore == null) {
            return null;
        }

        return mStore.getFolder(folder);
    }

    /*
     * Close the current store
     */
    public void close(boolean expungeDeleted) {
        // Errors raised while closing are logged rather than thrown, so close can be called after
        // a failed open.
        try {
            if (mInbox != null && mInbox.isOpen()) {
                mInbox.close(expungeDeleted);
            }

            if (mStore != null && mStore.isConnected()) {
                mStore.close();
            }
        }
        catch (Exception e) {
            Log.e(getClass().toString(), e.getMessage(), e);
        }
    }

    /**
     * The cast to T is erased, so throw rethrows t as it is; the RuntimeException return type lets
     * callers write "throw sneakyThrow(th)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public interface EwsObserver {
        void onUpdateSubscription(String subscription, String watermark);
    }
}
