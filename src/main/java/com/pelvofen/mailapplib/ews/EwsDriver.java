package com.pelvofen.mailapplib.ews;

import java.io.IOException;
import java.security.KeyStore;
import java.util.LinkedList;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

import com.pelvofen.mailapplib.logging.Logger;

/**
 * Communicates with an Exchange Web Services (EWS) endpoint to fetch mail and
 * other data from an Exchange server.
 */
public class EwsDriver {
    /** Tag used for logging. */
    private final static String LOG_TAG = "EwsDriver";

    /** URL of the EWS endpoint */
    private String serverUrl;
    private String domain;
    private String username;
    private String password;
    /** ID of the current EWS subscription */
    public String subscriptionId;
    /** Watermark of the last seen message in this subscription */
    public String watermark;
    /** Whether to ignore HTTPS certificate errors */
    private boolean trustAllCerts;
    private SubscriptionListener listener;

    /** Most recent error */
    private static String lastError = "";

    /**
     * Implement to be notified when the EWS subscription is lost for any reason.
     */
    public interface SubscriptionListener {
        /**
         * Called when the EWS subscription is lost.
         * @param reason Numeric reason
         */
        void onSubscriptionLost(int reason);
    }

    /**
     * Set the event listener
     * @param listener Implementation of SubscriptionListener to be notified
     */
    public void setListener(SubscriptionListener listener) {
        this.listener = listener;
    }



    //////////////////////////////////////////////////////////////////////////////////////////////
    // Helper methods
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get the EWS endpoint URL by applying the typical convention on the account
     * email address.
     * @param emailAddress User's email address
     * @return String of the base URL.
     */
    public static String buildEwsUrl(String emailAddress) {
        String rc = null;

        try {
            String [] emailParts = emailAddress.split("@");
            rc = "https://mail." + emailParts[1] + "/ews/exchange.asmx";
        } catch (Throwable ex) {
            Logger.error(LOG_TAG, ex.getMessage());
            ex.printStackTrace();
        }

        return rc;
    }

    /**
     * This is a synchronous blocking method.  It performs an EWS autodiscover
     * operation to lookup the exchange server for a particular domain and then returns
     * the EWS endpoint as a baseUrl string.
     *
     * @param emailAddress The email address for which to discover the EWS endpoint
     * @return EWS endpoint URL, or null if there is an error
     */
    public static String discoverEwsEndpoint(
            String emailAddress, String domain, String username, String password,
            boolean trustAllCerts) {
        String rc = null;
        String autodiscoverRequest = "<Autodiscover xmlns=\"http://schemas.microsoft" +
                ".com/exchange/autodiscover/outlook/requestschema/2006\"><Request><EMailAddress>" +
                emailAddress + "</EMailAddress><AcceptableResponseSchema>" +
                "http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema" +
                "/2006a</AcceptableResponseSchema></Request></Autodiscover>";

        try {
            // Autodiscover is a little dicey.  The first try we attempt the discover on the
            // domain itself.

            String [] emailParts = emailAddress.split("@");
            String url = "https://" + emailParts[1] + "/autodiscover/autodiscover.xml";
            String response = postRequest(
                    url, domain, username, password, autodiscoverRequest, trustAllCerts);
            if (response != null && response.length() > 0 && !response.contains("<html")) {
                rc = parseAutodiscoverResponse(response);
            }
            else {
                Logger.debug("EwsDriver", "Failed to resolve autodiscover address at " + url);
            }

            // In the next approach we modify the endpoint to contain 'autodiscover.'
            if (rc == null) {
                url = "https://autodiscover." + emailParts[1] + "/autodiscover/autodiscover.xml";
                response = postRequest(
                        url, domain, username, password, autodiscoverRequest, trustAllCerts);
                if (response != null && response.length() > 0 && !response.contains("<html")) {
                    rc = parseAutodiscoverResponse(response);
                }
                else {
                    Logger.debug("EwsDriver", "Failed to resolve autodiscover address at " + url);
                }
            }

            // As a last resort, modify the approach to use 'http' instead of 'https'
            if (rc == null) {
                url = "http://autodiscover." + emailParts[1] + "/autodiscover/autodiscover.xml";
                response = postRequest(
                        url, domain, username, password, autodiscoverRequest, trustAllCerts);
                if (response.length() > 0 && !response.contains("<html")) {
                    if (!response.contains("<html")) {
                        rc = parseAutodiscoverResponse(response);
                    }
                    else {
                        Logger.debug("EwsDriver", "Failed to resolve autodiscover address at " + url);
                    }
                }
                else {
                    Logger.debug("EwsDriver", "Failed to resolve autodiscover address at " + url);
                }
            }

            if (rc == null) {
                Logger.debug(
                        "EwsDriver", "Autodiscover failed... Code should use default URL...");
            }

        } catch (Throwable ex) {
            Logger.error(LOG_TAG, ex.getMessage());
            ex.printStackTrace();
        }

        return rc;
    }

    /**
     * Read the autodiscover response XML looking for the WebService EWS endpoint
     * @param response Complete response from the autodiscover server.
     * @return The EWS endpoint URL
     */
    private static String parseAutodiscoverResponse(String response) {
        String rc = null;
        String protocolTypeOpen = "<Type>";
        String protocolTypeClose = "</Type>";
        String protocolStart = "<Protocol>";
        String typeValue = "";
        Logger.debug("EwsDriver", "Found autodiscover data for user: " + response);
        int protocolStartIdx = response.indexOf(protocolStart);
        int typeStartIdx = response.indexOf(protocolTypeOpen, protocolStartIdx);
        int typeEndIdx = response.indexOf(protocolTypeClose, typeStartIdx);
        typeValue = response.substring(
                typeStartIdx + protocolTypeOpen.length(), typeEndIdx);
        while (typeValue.compareToIgnoreCase("web") != 0 && protocolStartIdx != -1) {
            protocolStartIdx = response.indexOf(protocolStart, typeEndIdx);
            typeStartIdx = response.indexOf(protocolTypeOpen, protocolStartIdx);
            typeEndIdx = response.indexOf(protocolTypeClose, typeStartIdx);
            typeValue = response.substring(
                    typeStartIdx + protocolTypeOpen.length(), typeEndIdx);
        }

        if (typeValue.compareToIgnoreCase("web") == 0) {
            final String externalTag = "<External>";
            final String ewsUrlStart = "<ASUrl>";
            final String ewsUrlEnd = "</ASUrl>";
            int externalStartIdx = response.indexOf(externalTag, typeEndIdx);
            int urlStartIdx = response.indexOf(ewsUrlStart, externalStartIdx);
            int urlEndIdx = response.indexOf(ewsUrlEnd, urlStartIdx);
            String urlValue = response.substring(
                    urlStartIdx + ewsUrlStart.length(), urlEndIdx);
            Logger.debug("EwsDriver", "Found autodiscover EWS endpoint: " + urlValue);
            rc = urlValue;
        }

        return rc;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Ewsdriver
    //////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Standard constructor in which we set all the required fields for communicating
     * with the Exchange server.
     *
     * @param serverUrl Base URL of the EWS endpoint, get from the autodiscover service.
     * @param domain Domain used for NTLM authentication
     * @param username Short username for the account
     * @param password Account password
     * @param subscriptionId ID of an existing EWS subscription, or null
     * @param watermark Watermark of an existing EWS subscription, or null
     * @param trustAllCerts Whether to ignore HTTPS certificate errors
     */
    public EwsDriver(String serverUrl, String domain, String username, String password,
            String subscriptionId, String watermark, boolean trustAllCerts) {
        // Save the credentials
        this.serverUrl = serverUrl;
        this.domain = domain;
        this.username = username;
        this.password = password;
        this.subscriptionId = subscriptionId;
        this.watermark = watermark;
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * This constructor should never be used.  All instances of EwsDriver should be created
     * with a complete set of credentials.  Therefore we throw an error if callers try to
     * construct an instance without them.
     * @throws InstantiationException
     */
    @SuppressWarnings("unused")
    private EwsDriver() throws InstantiationException {
        throw new InstantiationException();
    }

    /**
     * Check whether the EWS server is reachable.  Any errors we might encounter are handled
     * as HTTP errors inside getInboxUnreadCount, so we just check that method for an error
     * result (-1).
     * @return true on success
     */
    public Boolean isReachable() {
        boolean rc = false;

        int count = getInboxUnreadCount();
        if (-1 != count) {
            rc = true;
        }

        return rc;
    }

    /**
     * Ask the EWS Server details about the inbox
     * @return Request inbox unread count or -1 on error
     */
    public int getInboxUnreadCount() {
        Logger.debug(LOG_TAG, "inboxUnreadCount: Begin");
        String response = postSoapRequest(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope " +
                "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
                "<soap:Header>" +
                "<t:RequestServerVersion Version=\"Exchange2007\"/>" +
                "</soap:Header>" +
                "<soap:Body>" +
                "<GetFolder xmlns=\"http://schemas.microsoft.com/exchange/services/" +
                "2006/messages\" " +
                "xmlns:t=\"http://schemas.microsoft.com/exchange/services/" +
                "2006/types\">" +
                "<FolderShape>" +
                "<t:BaseShape>Default" +
                "</t:BaseShape>" +
                "</FolderShape>" +
                "<FolderIds>" +
                "<t:DistinguishedFolderId Id=\"inbox\"/>" +
                "</FolderIds>" +
                "</GetFolder>" +
                "</soap:Body>" +
                "</soap:Envelope>");
        int rc = -1;
        if (response.length() == 0) {
            // Error getting HTTP response from server
            Logger.debug("EWS Driver", "Received no response from server.");
        } else {
            Logger.debug(LOG_TAG, "inboxUnreadCount: analyzing response");
            final String unreadCountTag = "<t:UnreadCount>";
            int tagStart = response.indexOf(unreadCountTag);
            if (tagStart > 0) {
                tagStart += unreadCountTag.length();
                int tagEnd = response.indexOf("</t:UnreadCount>", tagStart);
                rc = Integer.valueOf(response.substring(tagStart, tagEnd));
                Logger.debug(LOG_TAG, "inboxUnreadCount: count: " + rc);
            }
        }

        return rc;
    }

    /**
     * Load an unread message from the EWS server.
     * @param messageId Item ID of the message to fetch
     * @param changeKey Change ID of the message to fetch
     * @return New EwsMessage object filled with data from the server.
     */
    private EwsMessage loadMessage(String messageId, String changeKey) {
        String response = postSoapRequest(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
                "<soap:Header>" +
                "<t:RequestServerVersion Version=\"Exchange2007\"/>" +
                "</soap:Header>" +
                "<soap:Body>" +
                "<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/" +
                "2006/messages\" " +
                "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
                "<ItemShape>" +
                "<t:BaseShape>Default</t:BaseShape>" +
                "<t:IncludeMimeContent>false</t:IncludeMimeContent>" +
                "<t:AdditionalProperties>" +
                "<t:FieldURI FieldURI=\"item:Importance\"/>" +
                "<t:FieldURI FieldURI=\"item:InternetMessageHeaders\"/>" +
                "</t:AdditionalProperties>" +
                "</ItemShape>" +
                "<ItemIds>" +
                "<t:ItemId Id=\"" + messageId + "\" ChangeKey=\"" + changeKey + "\" />" +
                "</ItemIds>" +
                "</GetItem>" +
                "</soap:Body>" +
                "</soap:Envelope>");
        if (response.length() == 0) {
            return null;
        }
        EwsMessage msg = new EwsMessage(response);
        if (Logger.isMsgDetails()) {
            Logger.debug("EWS Driver", "Loaded new message with subject(" + msg.subject + ")");
        }
        return msg;
    }

    /**
     * Perform a blocking HTTP call to send a message through the EWS server.
     * @param toAddress
     * @param subject
     * @param htmlBody
     * @return true if the server reported success
     */
    public boolean sendMessage(String toAddress, String subject, String htmlBody) {
        String response = postSoapRequest(
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \r\n" +
            "               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" \r\n" +
            "               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" \r\n" +
            "               xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" +
            "  <soap:Header>\r\n" +
            "    <t:RequestServerVersion Version=\"Exchange2010\" />\r\n" +
            "  </soap:Header>\r\n" +
            "  <soap:Body>\r\n" +
            "    <m:CreateItem MessageDisposition=\"SendAndSaveCopy\">\r\n" +
            "      <m:SavedItemFolderId>\r\n" +
            "        <t:DistinguishedFolderId Id=\"sentitems\" />\r\n" +
            "      </m:SavedItemFolderId>\r\n" +
            "      <m:Items>\r\n" +
            "        <t:Message>\r\n" +
            "          <t:Subject>" + escapeXml(subject) + "</t:Subject>\r\n" +
            "          <t:Body BodyType=\"HTML\">" + escapeXml(htmlBody) + "</t:Body>\r\n" +
            "          <t:ToRecipients>\r\n" +
            "            <t:Mailbox>\r\n" +
            "              <t:EmailAddress>" + toAddress + "</t:EmailAddress>" +
            "              </t:Mailbox>\r\n" +
            "          </t:ToRecipients>\r\n" +
            "        </t:Message>\r\n" +
            "      </m:Items>\r\n" +
            "    </m:CreateItem>\r\n" +
            "  </soap:Body>\r\n" +
            "</soap:Envelope>");

        boolean rc = false;
        if (0 == response.length()) {
            Logger.debug(LOG_TAG, "Cannot send: No response");
        }
        else if (response.toLowerCase().contains("success")) {
            rc = true;
        } else {
            Logger.debug(LOG_TAG, "Cannot send: Response not success");
        }

        return rc;
    }

    /**
     * Check the server for new messages using the existing EWS subscription.
     * @return The new messages, possibly empty
     */
    public LinkedList<EwsMessage> getNewMessages() {
        if (null == subscriptionId) {
            loadSubscription(true);
        }

        String response = postSoapRequest(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope " +
                "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
                "<soap:Header>" +
                "<t:RequestServerVersion Version=\"Exchange2007\"/>" +
                "</soap:Header>" +
                "<soap:Body>" +
                "<GetEvents xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">" +
                "<SubscriptionId>" + subscriptionId + "</SubscriptionId>" +
                "<Watermark>" + watermark + "</Watermark>" +
                "</GetEvents>" +
                "</soap:Body>" +
                "</soap:Envelope>");

        if (response.length() == 0) {
            return new LinkedList<EwsMessage>();
        }

        // If the subscription is no longer valid, load a new one and retry fetching the events
        if (response.indexOf("ErrorSubscriptionNotFound") > 0) {
            Logger.debug("EWS Driver", "Server indicates subscription no longer valid.  Reloading subscription and trying again.");
            if (listener != null) {
                listener.onSubscriptionLost(1);
            }
            if (loadSubscription(true)) {
                return getNewMessages();
            }
        }
        else if (response.indexOf("ErrorInvalidWatermark") > 0) {
            Logger.debug("EWS Driver", "Server indicates watermark not valid.  Reloading subscription without watermark and trying again.");
            if (loadSubscription(true)) {
                return getNewMessages();
            }
        }
        else {
            final String newMailEventTag   = "<t:NewMailEvent>";
            final String newMailEventEnd   = "</t:NewMailEvent>";
            final String watermarkTag      = "<t:Watermark>";
            final String watermarkEnd      = "</t:Watermark>";
            final String moreEventsTrueTag = "<t:MoreEvents>true</t:MoreEvents>";

            LinkedList<EwsMessage> result = new LinkedList<EwsMessage>();

            // Parse out all unread messages that are new since our last invocation of
            // this method
            int newMailEventStart = response.indexOf(newMailEventTag);
            while (newMailEventStart > 0) {
                int newMailEventEndIdx = response.indexOf(newMailEventEnd, newMailEventStart);
                String newMailEvent = response.substring(newMailEventStart + newMailEventTag.length(),
                        newMailEventEndIdx);

                // Parse out the Item's ID and change key
                final String itemIdTag = "<t:ItemId Id=\"";
                int itemIdLocStart = newMailEvent.indexOf(itemIdTag);
                int itemIdLocEnd = newMailEvent.indexOf("\"", itemIdLocStart + itemIdTag.length() + 1);
                String itemIdStr = newMailEvent.substring(itemIdLocStart + itemIdTag.length(),
                        itemIdLocEnd);

                final String changedKeyTag = "ChangeKey=\"";
                int changeKeyLocStart = newMailEvent.indexOf(changedKeyTag, itemIdLocEnd);
                int changeKeyLocEnd = newMailEvent.indexOf("\"", changeKeyLocStart + changedKeyTag.length() + 1);
                String changeKeyStr = newMailEvent.substring(changeKeyLocStart + changedKeyTag.length(),
                        changeKeyLocEnd);

                // Load the message now that we have it's ID and change key
                EwsMessage msg = loadMessage(itemIdStr, changeKeyStr);
                if (msg != null) {
                    result.add(msg);
                }

                newMailEventStart = response.indexOf(newMailEventTag, newMailEventEndIdx);
            }
            
            // Parse out the new watermark only if it contains data.  Sometimes
            // The Exchange server returns this tag, but empty.  We will keep
            // watermark that we have.
            int watermarkLocStart = response.indexOf(watermarkTag);
            while (watermarkLocStart > 0) {
                int watermarkLocEnd = response.indexOf(watermarkEnd, watermarkLocStart);
                String val = response.substring(watermarkLocStart + watermarkTag.length(), watermarkLocEnd);
                if (val.length() > 0) {
                    watermark = val;
                }
                watermarkLocStart = response.indexOf(watermarkTag, watermarkLocEnd);
            }
    
            // If the <MoreEvents/> tag is true (0 < index), then the server indicates 
            // that there are still more messages on top of those already processed.  Therefore,
            // we must recursively call ourselves to load those new messages.
            if (0 < response.indexOf(moreEventsTrueTag)) {
                result.addAll(getNewMessages());
            }

            return result;
        }

        return new LinkedList<EwsMessage>();
    }

    /**
     * EWS subscriptions will time out after a particular time.  When
     * they do, a new subscription must be created.  This code sends the appropriate SOAP
     * packet to EWS and reads the response to retrieve the new subscription ID.  We return
     * success/failure as true/false and we also obtain the new watermark while we're at it.
     *
     * @param reloadWatermark Whether to request and store a new watermark
     * @return True on success
     */
    private Boolean loadSubscription(Boolean reloadWatermark) {
        return loadSubscriptionWithRetry(reloadWatermark, 1);
    }

    private Boolean loadSubscriptionWithRetry(Boolean reloadWatermark, int recursionDepth) {
        if (recursionDepth >= 4) {
            Logger.info(LOG_TAG, "loadSubscription: aborting recursion too deep: " + recursionDepth);
            return false;
        }

        String watermarkTag = "";
        if (!(null == watermark || reloadWatermark)) {
            watermarkTag = "<t:Watermark>" + watermark + "</t:Watermark>";
            Logger.debug(LOG_TAG, "loadSubscription: not load watermark");
        }

        String response = postSoapRequest(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope " +
                "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
                "<soap:Header>" +
                "<t:RequestServerVersion Version=\"Exchange2007\"/>" +
                "</soap:Header>" +
                "<soap:Body>" +
                "<Subscribe xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">" +
                "<PullSubscriptionRequest>" +
                "<t:FolderIds>" +
                "<t:DistinguishedFolderId Id=\"inbox\"/>" +
                "</t:FolderIds>" +
                "<t:EventTypes>" +
                "<t:EventType>NewMailEvent</t:EventType>" +
                "</t:EventTypes>" +
                watermarkTag +
                "<t:Timeout>1440</t:Timeout>" +
                "</PullSubscriptionRequest>" +
                "</Subscribe>" +
                "</soap:Body>" +
                "</soap:Envelope>");

        // Automatically recover from bad watermark
        if (response.indexOf("ErrorInvalidWatermark") > 0) {
            watermark = null;
            Logger.debug(LOG_TAG, "loadSubscription: not load watermark");
            return loadSubscriptionWithRetry(reloadWatermark, recursionDepth+1);
        }

        // Extract the subscription ID from the SOAP response.
        final String subscriptionTag = "<m:SubscriptionId>";
        int subscriptionStartIdx = response.indexOf(subscriptionTag);
        int subscriptionEndIdx = response.indexOf("</m:SubscriptionId>", subscriptionStartIdx);
        if (subscriptionStartIdx < 0 || subscriptionEndIdx < 0) {
            Logger.debug("EWS Driver", "Server responded without a subscription ID");
            return false;
        }
        subscriptionId = response.substring(subscriptionStartIdx + subscriptionTag.length(), subscriptionEndIdx);
        Logger.debug("EWS Driver", "Server responded with new subscription ID: " + subscriptionId);

        // Also need to refresh the watermark if indicated
        if (reloadWatermark) {
            // Extract the watermark from the SOAP response
            final String watermarkStartTag = "<m:Watermark>";
            int watermarkStartIdx = response.indexOf(watermarkStartTag);
            if (0 < watermarkStartIdx) {
                int watermarkEndIdx = response.indexOf("</m:Watermark>", watermarkStartIdx);
                watermark = response.substring(watermarkStartIdx + watermarkStartTag.length(), watermarkEndIdx);
                Logger.debug("EWS Driver", "Server responded with new watermark: " + watermark);
            }
        }

        return true;
    }

    /**
     * Take a soap request body and POST that request to the EWS server using this
     * method which also fills out the headers with the required information.
     * @param soapBody The complete body of the SOAP request.
     * @return String The body of the SOAP response.
     */
    private String postSoapRequest(String soapBody) {
        return postRequest(serverUrl, domain, username, password, soapBody, trustAllCerts);
    }

    /**
     * Escapes text for inclusion as XML element content.
     * @param text Text to escape, may be null
     * @return Escaped text, or null if text is null
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Builds a DefaultHttpClient that trusts any SSL certificate and accepts any
     * host name, for servers using self-signed certificates.
     *
     * @return The configured client, or a plain DefaultHttpClient if setup fails
     */
    private static DefaultHttpClient createHttpClient()
    {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new TrustAllSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }
    
    /**
     * Perform a POST back to the EWS / Exchange server using an NTLM
     * authentication scheme.  The response is only logged when message
     * details logging is enabled.
     * 
     * @param endpointUrl URL of EWS or Exchange Server
     * @param domain Domain ID
     * @param username Login Name
     * @param password Login Password 
     * @param requestBody Body of the message to send.
     * @param trustAllCerts Whether to ignore HTTPS certificate errors
     * 
     * @return Contents of the server response, or "" on error
     */
    private static String postRequest(
                String endpointUrl, String domain, String username, String password,
                String requestBody, boolean trustAllCerts) {
        Logger.debug(LOG_TAG, "responseFromServerForPost: Begin");
        String result = "";

        final int CONNECTION_TIMEOUT_MSEC = 5000;
        final int SOCKET_TIMEOUT_MSEC = 15000;
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MSEC);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MSEC);

        DefaultHttpClient httpclient = null;
        if (!trustAllCerts) {
            httpclient = new DefaultHttpClient(params);
        }
        else
        {
            httpclient = createHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), CONNECTION_TIMEOUT_MSEC);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), SOCKET_TIMEOUT_MSEC);
        }

        httpclient.getAuthSchemes().register("ntlm", new NtlmAuthScheme());
        httpclient.getCredentialsProvider().setCredentials(
                new AuthScope(null,  -1),
                new NTCredentials(username, password, "", domain));

        HttpPost httpPost = new HttpPost(endpointUrl);
        
        try {
            StringEntity sEntity = new StringEntity(requestBody, "UTF-8");
            sEntity.setContentType("text/xml; charset=utf-8");
            httpPost.setEntity(sEntity);

            BasicResponseHandler responseHandler = new BasicResponseHandler();

            try {
                result = httpclient.execute(httpPost, responseHandler);
                Logger.debug(LOG_TAG, "responseFromServerForPost: executed normally");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                lastError = e.getMessage();
                Logger.error(LOG_TAG, "Exchange EWS scan error client protocol: " + e.getMessage());
            } catch (IOException e) {
                lastError = e.getMessage();
                Logger.error(LOG_TAG, "Exchange EWS scan error io exception: " + e.getMessage());
                e.printStackTrace();
            }
    
            httpclient.getConnectionManager().shutdown();

        } catch (Throwable x) {
            Logger.error(LOG_TAG, x.getMessage());
            x.printStackTrace();
            lastError = x.getMessage();
            return "";
        }

        if (result == null)
        {
            Logger.debug(LOG_TAG, "responseFromServerForPost: response is null");
            result = "";
        }
        else if (result.length() == 0) {
            // Error getting HTTP response from server
            Logger.debug("EWS Driver", "Received no response from server.");
        } else {
            try {
                if (Logger.isMsgDetails()) {
                    Logger.debug(LOG_TAG, result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

 
        return result;
    }

    /**
     * Usually intended to be called after obtaining an error from a class method, this will
     * return the actual error returned when an exception occured in the method.
     * @return String of the last error which occured or "" if no error has occured.
     */
	public static String getLastError() {
		return lastError;
	}	

	public static void clearLastError()
	{
		lastError = "";
	}

    /**
     * Deletes a message from the EWS Server.
     * @param messageId ItemId of the message to delete.
     * @return Boolean success or failure.
     */
	public boolean deleteMessage(String messageId) {
        String response = postSoapRequest(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n" +
                "  xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">\r\n" +
                "  <soap:Body>\r\n" +
                "    <DeleteItem DeleteType=\"HardDelete\" xmlns=\"http://schemas.microsoft" +
                ".com/exchange/services/2006/messages\">\r\n" +
                "      <ItemIds>\r\n" +
                "        <t:ItemId Id=\"" + messageId + "\"/>\r\n" +
                "      </ItemIds>\r\n" +
                "    </DeleteItem>\r\n" +
                "  </soap:Body>\r\n" +
                "</soap:Envelope>");

        boolean rc = false;
        if (0 == response.length()) {
            Logger.debug(LOG_TAG, "Cannot send: No response");
        }
        else if (response.toLowerCase().contains("success")) {
            rc = true;
        } else {
            Logger.debug(LOG_TAG, "Cannot send: Response not success");
        }

        return rc;
	}

    /**
     * Marks a message as read on the EWS Server.
     * @param messageId ItemId of the message to mark as read.
     * @param changeKey ChangeKey of the message to mark as read.
     * @return Success or failure of the operation.
     */
	public boolean markAsRead(String messageId, String changeKey) {
        String response = postSoapRequest(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
                "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" " +
                "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" +
                "  <soap:Header>\r\n" +
                "    <t:RequestServerVersion Version=\"Exchange2007\" />\r\n" +
                "  </soap:Header>\r\n" +
                "  <soap:Body>\r\n" +
                "    <m:UpdateItem MessageDisposition=\"SaveOnly\" ConflictResolution=\"AlwaysOverwrite\">\r\n" +
                "      <m:ItemChanges>\r\n" +
                "        <t:ItemChange>\r\n" +
                "          <t:ItemId Id=\"" + messageId + "\" ChangeKey=\"" + changeKey + "\" />\r\n" +
                "          <t:Updates>\r\n" +
                "            <t:SetItemField>\r\n" +
                "              <t:FieldURI FieldURI=\"message:IsRead\" />\r\n" +
                "              <t:Message>\r\n" +
                "                <t:IsRead>true</t:IsRead>\r\n" +
                "              </t:Message>\r\n" +
                "            </t:SetItemField>\r\n" +
                "          </t:Updates>\r\n" +
                "        </t:ItemChange>\r\n" +
                "      </m:ItemChanges>\r\n" +
                "    </m:UpdateItem>\r\n" +
                "  </soap:Body>\r\n" +
                "</soap:Envelope>");

        boolean rc = false;
        if (0 == response.length()) {
            Logger.debug(LOG_TAG, "Cannot send: No response");
        }
        else if (response.toLowerCase().contains("success")) {
            rc = true;
        } else {
            Logger.debug(LOG_TAG, "Cannot send: Response not success");
        }

        return rc;
	}
}
