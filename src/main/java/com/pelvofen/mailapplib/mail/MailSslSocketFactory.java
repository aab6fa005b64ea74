package com.pelvofen.mailapplib.mail;

import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;

import javax.net.SocketFactory;

/**
 * SSL socket factory for IMAP accounts with the "accept all certificates" option: it trusts
 * every server. JavaMail creates it by name ("mail.imaps.socketFactory.class") through getDefault().
 */
public class MailSslSocketFactory extends MailSSLSocketFactory {

    public MailSslSocketFactory() throws GeneralSecurityException {
        super();
        setTrustAllHosts(true);
    }

    public static SocketFactory getDefault() {
        try {
            return new MailSslSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
