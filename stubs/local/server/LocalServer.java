// Stand-in for the servers the game talks to (the operate SDK's game server and the ad network's
// server). They are not rebuilt: one small HTTP server on 127.0.0.1 answers the endpoints that the
// game calls, each from the request, and records what it was sent. start() also installs the one
// setting that points every http/https URL the program opens at this server (the URLs in the code
// stay): http(s)://host/path?query is asked as http://127.0.0.1:port/host/path?query; an https
// connection stays an HttpsURLConnection for the program.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class LocalServer {
    private static final String PORT_PROPERTY = "local.server.port";
    private static LocalServer instance;
    /** A body of this type is sent byte for byte: each char of the answer is one byte. */
    public static final String BINARY = "application/octet-stream";

    /** Answers one endpoint: returns the body (JSON or HTML); may set request.status. */
    public interface Endpoint {
        String answer(Request request) throws Exception;
    }

    public static final class Request {
        public final String method, host, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, List<String>> headers;
        public final String body;
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public final Map<String, String> responseHeaders = new LinkedHashMap<>();

        Request(String method, String host, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.headers = headers;
            this.body = body;
            parse(query);
            String type = String.valueOf(headers.get("Content-type"));
            if (!type.contains("json")) {
                parse(body);
            }
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        public String param(String key) {
            return params.get(key);
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + params;
        }
    }

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = Collections.synchronizedMap(new HashMap<>());
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean failing;

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        routeAllUrls();
    }

    /** Starts the server once and points every URL at it. */
    public static synchronized LocalServer start() {
        if (instance == null) {
            try {
                instance = new LocalServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Registers an endpoint by host ("*" for any host) and path. */
    public LocalServer handle(String host, String path, Endpoint endpoint) {
        endpoints.put(host + path, endpoint);
        return this;
    }

    /** What the server was sent, oldest first. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** While failing, every request is answered 503, as a server that can't be reached. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawPath();
        int slash = raw.indexOf('/', 1);
        String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
        String path = slash < 0 ? "/" : raw.substring(slash);
        Request request = new Request(exchange.getRequestMethod(), host, path, exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders(), read(exchange.getRequestBody()));
        received.add(request);
        String body;
        Endpoint endpoint = endpoints.get(host + path);
        if (endpoint == null) {
            endpoint = endpoints.get("*" + path);
        }
        if (failing) {
            request.status = 503;
            body = "{\"code\":503,\"message\":\"unavailable\"}";
        } else if (endpoint == null) {
            request.status = 404;
            body = "{\"code\":404,\"message\":\"not found\"}";
        } else {
            try {
                body = endpoint.answer(request);
            } catch (Exception e) {
                request.status = 500;
                body = String.valueOf(e);
            }
        }
        System.out.println("[server] " + request.method + " " + host + path + " -> " + request.status);
        byte[] bytes = body.getBytes(BINARY.equals(request.contentType) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", request.contentType);
        request.responseHeaders.forEach(exchange.getResponseHeaders()::set);
        boolean head = "HEAD".equals(request.method);
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        }
        exchange.sendResponseHeaders(request.status, head || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The setting: every http/https URL opened in this JVM goes to the port in local.server.port. */
    private static void routeAllUrls() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol) ? new Router() : null);
        } catch (Error alreadySet) {
            // Installed by an earlier start in this JVM: it reads the port from the property.
        }
    }

    private static final class Router extends URLStreamHandler {
        private static URLStreamHandler plainHttp;

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String file = "/" + url.getHost() + (url.getFile().isEmpty() ? "/" : url.getFile());
            URL local = new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT_PROPERTY)), file, jdkHttp());
            return "https".equals(url.getProtocol()) ? new Https(url, local) : local.openConnection();
        }

        private static synchronized URLStreamHandler jdkHttp() throws IOException {
            if (plainHttp == null) {
                try {
                    plainHttp = (URLStreamHandler) Class.forName("sun.net.www.protocol.http.Handler").getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IOException(e);
                }
            }
            return plainHttp;
        }
    }

    /**
     * An https URL's connection, so that the program's casts to HttpsURLConnection hold: it keeps
     * what the program sets, then talks plain HTTP to this server when it connects.
     */
    private static final class Https extends HttpsURLConnection {
        private final URL local;
        private HttpURLConnection plain;

        Https(URL url, URL local) {
            super(url);
            this.local = local;
        }

        private HttpURLConnection plain() throws IOException {
            if (plain == null) {
                plain = (HttpURLConnection) local.openConnection();
                plain.setRequestMethod(method);
                plain.setDoInput(doInput);
                plain.setDoOutput(doOutput);
                plain.setUseCaches(useCaches);
                plain.setConnectTimeout(getConnectTimeout());
                plain.setReadTimeout(getReadTimeout());
                plain.setInstanceFollowRedirects(instanceFollowRedirects);
                for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet()) {
                    for (String value : e.getValue()) {
                        plain.addRequestProperty(e.getKey(), value);
                    }
                }
                connected = true;
            }
            return plain;
        }

        @Override
        public void connect() throws IOException {
            plain().connect();
        }

        @Override
        public void disconnect() {
            if (plain != null) {
                plain.disconnect();
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return plain().getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return plain().getOutputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return plain == null ? null : plain.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return plain().getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return plain().getResponseMessage();
        }

        @Override
        public String getHeaderField(String name) {
            try {
                return plain().getHeaderField(name);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String getHeaderField(int n) {
            try {
                return plain().getHeaderField(n);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String getHeaderFieldKey(int n) {
            try {
                return plain().getHeaderFieldKey(n);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            try {
                return plain().getHeaderFields();
            } catch (IOException e) {
                return Collections.emptyMap();
            }
        }

        @Override
        public String getCipherSuite() {
            // This always gives an empty string, before or after connecting, because no TLS
            // session exists; the real HttpsURLConnection names the negotiated suite and throws
            // IllegalStateException before the connection is made.
            return "";
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            // This always gives an empty array; the real HttpsURLConnection gives the server's
            // certificate chain, throws SSLPeerUnverifiedException when the peer was not verified
            // and throws IllegalStateException before the connection is made.
            return new Certificate[0];
        }
    }
}
