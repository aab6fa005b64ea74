package com.pelvofen.mailapplib.ews;

import com.pelvofen.mailapplib.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * A message loaded from the Exchange server: the GetItem response that EwsDriver receives,
 * turned into a MimeMessage (subject, sender, recipients, date, importance, internet headers, body).
 */
public class EwsMessage {
    private static final String LOG_TAG = "EwsMessage";
    private static final String TYPES_NS = "http://schemas.microsoft.com/exchange/services/2006/types";

    public String subject;
    private final MimeMessage message;

    public EwsMessage(String soapGetItemResponse) {
        message = new MimeMessage((javax.mail.Session) null);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.parse(
                    new ByteArrayInputStream(soapGetItemResponse.getBytes("UTF-8")));
            Element item = first(doc.getDocumentElement(), "Message");
            if (item == null) {
                Logger.warn(LOG_TAG, "GetItem response holds no message");
                return;
            }

            // internet headers first, so that the item's own fields below take precedence
            Element headers = first(item, "InternetMessageHeaders");
            if (headers != null) {
                NodeList list = headers.getElementsByTagNameNS(TYPES_NS, "InternetMessageHeader");
                for (int i = 0; i < list.getLength(); i++) {
                    Element header = (Element) list.item(i);
                    String name = header.getAttribute("HeaderName");
                    // the body is set below, the original content headers do not describe it
                    if (!name.toLowerCase(Locale.US).startsWith("content-") && !name.equalsIgnoreCase("MIME-Version")) {
                        message.addHeader(name, header.getTextContent());
                    }
                }
            }

            subject = text(item, "Subject");
            if (subject != null) {
                message.setSubject(subject, "UTF-8");
            }

            Element from = first(item, "From");
            if (from != null) {
                message.setFrom(mailbox(from));
            }
            setRecipients(item, "ToRecipients", Message.RecipientType.TO);
            setRecipients(item, "CcRecipients", Message.RecipientType.CC);

            String sent = text(item, "DateTimeSent");
            if (sent != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                message.setSentDate(format.parse(sent));
            }

            String importance = text(item, "Importance");
            if (importance != null) {
                message.setHeader("Importance", importance);
            }

            Element body = first(item, "Body");
            String content = body != null ? body.getTextContent() : "";
            if (body != null && "HTML".equalsIgnoreCase(body.getAttribute("BodyType"))) {
                message.setContent(content, "text/html; charset=utf-8");
            } else {
                message.setText(content, "UTF-8");
            }
        } catch (Exception ex) {
            Logger.error(LOG_TAG, "Cannot parse GetItem response: " + ex.getMessage());
        }
    }

    public MimeMessage getMessage() {
        return message;
    }

    private void setRecipients(Element item, String tag, Message.RecipientType type) throws Exception {
        Element recipients = first(item, tag);
        if (recipients == null) {
            return;
        }
        NodeList list = recipients.getElementsByTagNameNS(TYPES_NS, "Mailbox");
        InternetAddress[] addresses = new InternetAddress[list.getLength()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = mailbox((Element) list.item(i));
        }
        message.setRecipients(type, addresses);
    }

    private static InternetAddress mailbox(Element parent) throws Exception {
        return new InternetAddress(text(parent, "EmailAddress"), text(parent, "Name"), "UTF-8");
    }

    private static Element first(Element parent, String tag) {
        NodeList list = parent.getElementsByTagNameNS(TYPES_NS, tag);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static String text(Element parent, String tag) {
        Element element = first(parent, tag);
        return element != null ? element.getTextContent() : null;
    }
}
