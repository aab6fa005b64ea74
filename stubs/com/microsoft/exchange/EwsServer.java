// Stand-in for an Exchange server's Web Services (EWS) endpoint, which cannot be had here.
// It answers, on loopback, the SOAP requests EwsDriver sends (GetFolder, Subscribe, GetEvents, GetItem,
// DeleteItem, UpdateItem IsRead, CreateItem) from an in-memory inbox, behind NTLM as the HTTP client
// sends it (negotiate, challenge, authenticate; the user and domain are checked, not the password hash).
package com.microsoft.exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EwsServer {

    private static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
    private static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";

    private static class Item {
        String id, folder, from, fromName, to, subject, body;
        boolean read;
        Date sent = new Date();
        int event; // position of its NewMailEvent
    }

    private final String domain;
    private final String user;
    private final List<Item> items = new ArrayList<>();
    private final Set<String> subscriptions = new HashSet<>();
    private int events;
    private HttpServer server;

    public EwsServer(String domain, String user) {
        this.domain = domain;
        this.user = user;
    }

    /** Starts on a free loopback port; returns the service URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    /** Delivers a new message into the inbox (a NewMailEvent for the subscriptions). */
    public synchronized void deliver(String from, String fromName, String subject, String body) {
        Item item = new Item();
        item.id = "AAMkItem" + (items.size() + 1);
        item.folder = "inbox";
        item.from = from;
        item.fromName = fromName;
        item.to = user;
        item.subject = subject;
        item.body = body;
        item.event = ++events;
        items.add(item);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = readAll(exchange.getRequestBody());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] ntlm = auth != null && auth.startsWith("NTLM ") ? Base64.getDecoder().decode(auth.substring(5).trim()) : null;
        if (ntlm == null || ntlm.length < 12) {
            reply(exchange, 401, "NTLM", null);
        } else if (ntlm[8] == 1) {
            reply(exchange, 401, "NTLM " + Base64.getEncoder().encodeToString(challenge()), null);
        } else if (ntlm[8] == 3 && user.equalsIgnoreCase(field(ntlm, 36)) && domain.equalsIgnoreCase(field(ntlm, 28))) {
            String response;
            try {
                response = answer(request);
            } catch (Exception ex) {
                response = null;
            }
            if (response == null) {
                reply(exchange, 500, null, envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                        + "<faultstring>Request not understood</faultstring></soap:Fault>"));
            } else {
                reply(exchange, 200, null, envelope(response));
            }
        } else {
            reply(exchange, 401, "NTLM", null);
        }
    }

    /** NTLM type 2: unicode, NTLM, always sign; an 8-byte server challenge; no target info. */
    private static byte[] challenge() {
        byte[] msg = new byte[48];
        System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), 0, msg, 0, 8);
        msg[8] = 2;
        msg[16] = 48; // empty target name at the end
        int flags = 0x00000001 | 0x00000200 | 0x00008000;
        for (int i = 0; i < 4; i++) {
            msg[20 + i] = (byte) (flags >> (8 * i));
        }
        for (int i = 0; i < 8; i++) {
            msg[24 + i] = (byte) (0x11 * (i + 1));
        }
        msg[44] = 48; // empty target info
        return msg;
    }

    /** A string security buffer of an NTLM type 3 message (unicode). */
    private static String field(byte[] msg, int at) {
        int length = (msg[at] & 0xff) | (msg[at + 1] & 0xff) << 8;
        int offset = (msg[at + 4] & 0xff) | (msg[at + 5] & 0xff) << 8;
        return offset + length <= msg.length ? new String(msg, offset, length, StandardCharsets.UTF_16LE) : "";
    }

    private synchronized String answer(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        Element body = (Element) doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        Element op = first(body);
        String name = op.getLocalName();
        if (name.equals("GetFolder")) {
            int unread = 0;
            for (Item item : items) {
                if (!item.read && item.folder.equals("inbox")) unread++;
            }
            return "<m:GetFolderResponse><m:ResponseMessages><m:GetFolderResponseMessage ResponseClass=\"Success\">"
                    + "<m:ResponseCode>NoError</m:ResponseCode><m:Folders><t:Folder><t:FolderId Id=\"inbox\"/>"
                    + "<t:DisplayName>Inbox</t:DisplayName><t:TotalCount>" + count("inbox") + "</t:TotalCount>"
                    + "<t:ChildFolderCount>0</t:ChildFolderCount><t:UnreadCount>" + unread + "</t:UnreadCount>"
                    + "</t:Folder></m:Folders></m:GetFolderResponseMessage></m:ResponseMessages></m:GetFolderResponse>";
        } else if (name.equals("Subscribe")) {
            String watermark = text(op, T, "Watermark");
            if (watermark != null && parseWatermark(watermark) < 0) {
                return error("Subscribe", "ErrorInvalidWatermark");
            }
            String id = "SUB" + (subscriptions.size() + 1);
            subscriptions.add(id);
            return "<m:SubscribeResponse><m:ResponseMessages><m:SubscribeResponseMessage ResponseClass=\"Success\">"
                    + "<m:ResponseCode>NoError</m:ResponseCode><m:SubscriptionId>" + id + "</m:SubscriptionId>"
                    + "<m:Watermark>" + (watermark != null ? watermark : "WM" + events) + "</m:Watermark>"
                    + "</m:SubscribeResponseMessage></m:ResponseMessages></m:SubscribeResponse>";
        } else if (name.equals("GetEvents")) {
            String id = text(op, M, "SubscriptionId");
            int from = parseWatermark(text(op, M, "Watermark"));
            if (!subscriptions.contains(id)) {
                return error("GetEvents", "ErrorSubscriptionNotFound");
            } else if (from < 0) {
                return error("GetEvents", "ErrorInvalidWatermark");
            }
            StringBuilder list = new StringBuilder();
            for (Item item : items) {
                if (item.event > from && item.folder.equals("inbox")) {
                    list.append("<t:NewMailEvent><t:Watermark>WM").append(item.event).append("</t:Watermark>")
                            .append("<t:TimeStamp>").append(date(item.sent)).append("</t:TimeStamp>")
                            .append("<t:ItemId Id=\"").append(item.id).append("\" ChangeKey=\"CK").append(item.id)
                            .append("\"/><t:ParentFolderId Id=\"inbox\"/></t:NewMailEvent>");
                }
            }
            if (list.length() == 0) {
                list.append("<t:StatusEvent><t:Watermark>WM").append(events).append("</t:Watermark></t:StatusEvent>");
            }
            return "<m:GetEventsResponse><m:ResponseMessages><m:GetEventsResponseMessage ResponseClass=\"Success\">"
                    + "<m:ResponseCode>NoError</m:ResponseCode><m:Notification><t:SubscriptionId>" + id
                    + "</t:SubscriptionId><t:PreviousWatermark>WM" + from + "</t:PreviousWatermark>"
                    + "<t:MoreEvents>false</t:MoreEvents>" + list + "</m:Notification>"
                    + "</m:GetEventsResponseMessage></m:ResponseMessages></m:GetEventsResponse>";
        } else if (name.equals("GetItem")) {
            Item item = find(op);
            if (item == null) {
                return error("GetItem", "ErrorItemNotFound");
            }
            return "<m:GetItemResponse><m:ResponseMessages><m:GetItemResponseMessage ResponseClass=\"Success\">"
                    + "<m:ResponseCode>NoError</m:ResponseCode><m:Items><t:Message>"
                    + "<t:ItemId Id=\"" + item.id + "\" ChangeKey=\"CK" + item.id + "\"/>"
                    + "<t:Subject>" + esc(item.subject) + "</t:Subject>"
                    + "<t:Body BodyType=\"Text\">" + esc(item.body) + "</t:Body>"
                    + "<t:DateTimeSent>" + date(item.sent) + "</t:DateTimeSent><t:Importance>Normal</t:Importance>"
                    + "<t:From><t:Mailbox><t:Name>" + esc(item.fromName) + "</t:Name><t:EmailAddress>"
                    + esc(item.from) + "</t:EmailAddress></t:Mailbox></t:From>"
                    + "<t:ToRecipients><t:Mailbox><t:EmailAddress>" + esc(item.to) + "</t:EmailAddress></t:Mailbox>"
                    + "</t:ToRecipients><t:IsRead>" + item.read + "</t:IsRead>"
                    + "</t:Message></m:Items></m:GetItemResponseMessage></m:ResponseMessages></m:GetItemResponse>";
        } else if (name.equals("DeleteItem") || name.equals("UpdateItem")) {
            Item item = find(op);
            if (item == null) {
                return error(name, "ErrorItemNotFound");
            }
            if (name.equals("DeleteItem")) {
                items.remove(item);
            } else {
                item.read = Boolean.parseBoolean(text(op, T, "IsRead"));
            }
            return "<m:" + name + "Response><m:ResponseMessages><m:" + name + "ResponseMessage ResponseClass=\"Success\">"
                    + "<m:ResponseCode>NoError</m:ResponseCode></m:" + name + "ResponseMessage></m:ResponseMessages></m:"
                    + name + "Response>";
        } else if (name.equals("CreateItem")) {
            Item item = new Item();
            item.id = "AAMkItem" + (items.size() + 1);
            item.folder = "sentitems";
            item.from = user;
            item.to = text(op, T, "EmailAddress");
            item.subject = text(op, T, "Subject");
            item.body = text(op, T, "Body");
            item.read = true;
            items.add(item);
            return "<m:CreateItemResponse><m:ResponseMessages><m:CreateItemResponseMessage ResponseClass=\"Success\">"
                    + "<m:ResponseCode>NoError</m:ResponseCode><m:Items/></m:CreateItemResponseMessage>"
                    + "</m:ResponseMessages></m:CreateItemResponse>";
        }
        return null;
    }

    private int count(String folder) {
        int n = 0;
        for (Item item : items) {
            if (item.folder.equals(folder)) n++;
        }
        return n;
    }

    private Item find(Element op) {
        Element id = (Element) op.getElementsByTagNameNS(T, "ItemId").item(0);
        for (Item item : items) {
            if (id != null && item.id.equals(id.getAttribute("Id"))) return item;
        }
        return null;
    }

    private int parseWatermark(String watermark) {
        try {
            int n = Integer.parseInt(watermark.substring(2));
            return watermark.startsWith("WM") && n <= events ? n : -1;
        } catch (Exception ex) {
            return -1;
        }
    }

    private static String error(String op, String code) {
        return "<m:" + op + "Response><m:ResponseMessages><m:" + op + "ResponseMessage ResponseClass=\"Error\">"
                + "<m:MessageText>" + code + "</m:MessageText><m:ResponseCode>" + code + "</m:ResponseCode>"
                + "</m:" + op + "ResponseMessage></m:ResponseMessages></m:" + op + "Response>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\">"
                + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static Element first(Element parent) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) return (Element) children.item(i);
        }
        return null;
    }

    private static String text(Element parent, String ns, String tag) {
        NodeList list = parent.getElementsByTagNameNS(ns, tag);
        return list.getLength() > 0 ? list.item(0).getTextContent() : null;
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String authenticate, String body) throws IOException {
        if (authenticate != null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", authenticate);
        }
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
