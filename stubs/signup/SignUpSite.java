// Stand-in for the trainer club's sign-up site (a sign-in service, not rebuilt here): a small HTTP
// server on a free port of this machine with the page flow of a sign-up: a csrftoken cookie and an
// age check ("verify-age"), then the account form ("create-account"), then a thank-you page. Any
// post that does not complete its step shows the same form again.
package signup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignUpSite implements HttpHandler {
    private static final String PATH = "/us/pokemon-trainer-club/sign-up/";
    private static final String AGE_FORM = "<form id=\"verify-age\" method=\"post\">"
            + "<input name=\"csrfmiddlewaretoken\"><input name=\"dob\"><input name=\"country\"></form>";
    private static final String ACCOUNT_FORM = "<form id=\"create-account\" method=\"post\">"
            + "<input name=\"csrfmiddlewaretoken\"><input name=\"username\"><input name=\"password\">"
            + "<input name=\"confirm_password\"><input name=\"email\"><input name=\"confirm_email\">"
            + "<input name=\"terms\" type=\"checkbox\"></form>";
    private static final String THANK_YOU = "<p>Thank you for creating an account!</p>";

    /** csrftoken -> the page its holder is on. */
    private final Map<String, String> mPages = new ConcurrentHashMap<>();
    private final Map<String, String> mAccounts = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    private SignUpSite() throws IOException {
        // The site runs as plain HTTP on the loopback address, at a port the system picks, whereas
        // the real sign-up is served over HTTPS from a public host.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public static SignUpSite start() throws IOException {
        return new SignUpSite();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public boolean hasAccount(String username, String password) {
        return password != null && password.equals(mAccounts.get(username));
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String page;
        if ("POST".equals(exchange.getRequestMethod())) {
            page = post(readForm(exchange.getRequestBody()), cookie(exchange, "csrftoken"));
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            mPages.put(token, AGE_FORM);
            exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token + "; Path=/");
            page = AGE_FORM;
        }
        byte[] body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String post(Map<String, String> form, String cookieToken) {
        String token = form.get("csrfmiddlewaretoken");
        if (token == null || !token.equals(cookieToken) || !mPages.containsKey(token)) return AGE_FORM;
        String page = mPages.get(token);
        if (page.equals(AGE_FORM) && !form.getOrDefault("dob", "").isEmpty()) {
            page = ACCOUNT_FORM;
        } else if (page.equals(ACCOUNT_FORM) && accountFormComplete(form)) {
            // A username that is already taken is overwritten here, while a real sign-up refuses
            // it.
            mAccounts.put(form.get("username"), form.get("password"));
            page = THANK_YOU;
        }
        mPages.put(token, page);
        return page;
    }

    private static boolean accountFormComplete(Map<String, String> form) {
        String password = form.getOrDefault("password", "");
        String email = form.getOrDefault("email", "");
        // Only presence and matching are checked here, while the real form also validates the
        // email and password themselves.
        return !form.getOrDefault("username", "").isEmpty() && !password.isEmpty() && !email.isEmpty()
                && password.equals(form.get("confirm_password")) && email.equals(form.get("confirm_email"))
                && "on".equals(form.get("terms"));
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String pair : header.split(";")) {
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) return parts[1];
        }
        return null;
    }

    /** The first value of each field of a urlencoded form. */
    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].isEmpty()) continue;
            form.putIfAbsent(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return form;
    }
}
