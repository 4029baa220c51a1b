/*
 * Stand-in for the approval server the app talks to over SOAP 1.1 (the real server cannot be had
 * here). It serves /API/APP/APP003.asmx on 127.0.0.1 on a free port, with real state: the users it
 * is given, the session tokens it issues at login and checks on every later call, and the device
 * ids and notification replies it records. startHttps() serves HTTPS with a certificate it makes
 * itself with the JDK's keytool, which no client trusts.
 */
package approvalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class ApprovalServer {

    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String NAMESPACE = "http://tempuri.org/";
    public static final String QUERY_PAGE = "/Workflow/Approvals.aspx";

    private final HttpServer server;
    /** "domain\\user" -> password */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** session token -> "domain\\user" */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** session token -> the last device id sent with it */
    public final Map<String, String> deviceIds = new ConcurrentHashMap<>();
    /** notification id -> session token that may answer it */
    private final Map<String, String> notifications = new ConcurrentHashMap<>();
    /** notification id -> reply ("1" yes, "0" no) */
    public final Map<String, String> replies = new ConcurrentHashMap<>();

    public ApprovalServer() throws IOException {
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    protected ApprovalServer(HttpServer server) {
        this.server = server;
        server.createContext("/API/APP/APP003.asmx", this::handle);
        server.start();
    }

    /** The same server over HTTPS, with a self-signed certificate for 127.0.0.1. */
    public static ApprovalServer startHttps() throws Exception {
        File keyStoreFile = File.createTempFile("approvalserver", ".p12");
        keyStoreFile.delete();
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        keyStoreFile.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return new ApprovalServer(server);
    }

    public void addUser(String domain, String user, String password) {
        users.put(domain + "\\" + user, password);
    }

    /** A notification the holder of this session token may answer. */
    public void addNotification(String notifId, String sessionToken) {
        notifications.put(notifId, sessionToken);
    }

    public Set<String> sessionTokens() {
        return sessions.keySet();
    }

    /** "127.0.0.1:PORT", as a user types it into the login form. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element operation = firstElement(request.getElementsByTagNameNS(SOAP_ENV, "Body").item(0));
            Map<String, String> args = new LinkedHashMap<>();
            for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    args.put(n.getLocalName(), n.getTextContent());
            Map<String, String> result = call(operation.getLocalName(), args);
            body = envelope(operation.getLocalName(), result);
        } catch (Exception e) {
            status = 500;
            body = fault(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Map<String, String> call(String operation, Map<String, String> args) {
        Map<String, String> result = new LinkedHashMap<>();
        String token = args.get("SessionToken");
        boolean loggedIn = token != null && sessions.containsKey(token);
        switch (operation) {
            case "GetUserLoginDetail": {
                String user = args.get("DomainName") + "\\" + args.get("UserName");
                if (args.get("Password") != null && args.get("Password").equals(users.get(user))) {
                    String newToken = UUID.randomUUID().toString();
                    sessions.put(newToken, user);
                    result.put("SessionToken", newToken);
                    result.put("LastErrorMessage", "");
                } else {
                    result.put("SessionToken", "");
                    result.put("LastErrorMessage", "Invalid domain, user name or password");
                }
                return result;
            }
            case "UpdateUserDeviceID":
                if (loggedIn)
                    deviceIds.put(token, args.get("UserDeviceID"));
                result.put("Message", loggedIn ? "Success" : "Invalid session token");
                return result;
            case "GetQueryDetail":
                result.put("IsError", loggedIn ? "false" : "true");
                result.put("Message", loggedIn ? QUERY_PAGE : "Invalid session token");
                return result;
            case "PostNotifReply": {
                String notifId = args.get("NotificationID");
                if (!loggedIn) {
                    result.put("Message", "Invalid session token");
                } else if (notifId == null || !token.equals(notifications.get(notifId))) {
                    result.put("Message", "Unknown notification " + notifId);
                } else {
                    replies.put(notifId, args.get("Reply"));
                    result.put("Message", "Success");
                }
                return result;
            }
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        throw new IllegalArgumentException("Empty SOAP body");
    }

    private static String envelope(String operation, Map<String, String> result) throws Exception {
        Document doc = newEnvelope();
        Element response = doc.createElementNS(NAMESPACE, operation + "Response");
        Element resultElement = doc.createElementNS(NAMESPACE, operation + "Result");
        for (Map.Entry<String, String> entry : result.entrySet()) {
            Element e = doc.createElementNS(NAMESPACE, entry.getKey());
            e.setTextContent(entry.getValue());
            resultElement.appendChild(e);
        }
        response.appendChild(resultElement);
        doc.getDocumentElement().getFirstChild().appendChild(response);
        return write(doc);
    }

    private static String fault(String message) {
        try {
            Document doc = newEnvelope();
            Element fault = doc.createElementNS(SOAP_ENV, "soap:Fault");
            Element code = doc.createElement("faultcode");
            code.setTextContent("soap:Client");
            Element string = doc.createElement("faultstring");
            string.setTextContent(String.valueOf(message));
            fault.appendChild(code);
            fault.appendChild(string);
            doc.getDocumentElement().getFirstChild().appendChild(fault);
            return write(doc);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document newEnvelope() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Element env = doc.createElementNS(SOAP_ENV, "soap:Envelope");
        env.appendChild(doc.createElementNS(SOAP_ENV, "soap:Body"));
        doc.appendChild(env);
        return doc;
    }

    private static String write(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString("UTF-8");
    }
}
