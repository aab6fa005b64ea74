package com.pelvofen.mailapplib.ews;

import static org.junit.Assert.assertEquals;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EwsMessageTest {

    private static final String RESPONSE =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
            + "<m:GetItemResponse xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">"
            + "<m:ResponseMessages><m:GetItemResponseMessage ResponseClass=\"Success\">"
            + "<m:ResponseCode>NoError</m:ResponseCode><m:Items><t:Message>"
            + "<t:ItemId Id=\"AAMk1\" ChangeKey=\"CQAA\"/>"
            + "<t:Subject>Quarterly report</t:Subject>"
            + "<t:Body BodyType=\"HTML\">&lt;html&gt;&lt;body&gt;See attached&lt;/body&gt;&lt;/html&gt;</t:Body>"
            + "<t:Importance>High</t:Importance>"
            + "<t:From><t:Mailbox><t:Name>Bob Smith</t:Name><t:EmailAddress>bob@example.com</t:EmailAddress></t:Mailbox></t:From>"
            + "</t:Message></m:Items></m:GetItemResponseMessage></m:ResponseMessages>"
            + "</m:GetItemResponse></s:Body></s:Envelope>";

    @Test
    public void getItemResponseBecomesMessage() throws Exception {
        EwsMessage ews = new EwsMessage(RESPONSE);
        MimeMessage message = ews.getMessage();

        assertEquals("Quarterly report", ews.subject);
        assertEquals("Quarterly report", message.getSubject());
        InternetAddress from = (InternetAddress) message.getFrom()[0];
        assertEquals("bob@example.com", from.getAddress());
        assertEquals("Bob Smith", from.getPersonal());
        assertEquals("<html><body>See attached</body></html>", message.getContent());
    }
}
