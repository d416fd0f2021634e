/*
 * Replaces the JVM's https handler so that code written for Android's HttpURLConnection behaviour
 * runs on the JDK's connections. Install registers a URLStreamHandlerFactory whose handler wraps
 * each JDK https connection in Connection. Connection holds back chunked streaming mode and
 * applies it to the JDK connection only when getOutputStream is called, so a request that never
 * writes a body goes out without it. Every other overridden call is forwarded to the wrapped
 * connection. Install has to run before anything else sets a stream handler factory, because the
 * JDK accepts that call only once per JVM.
 */
package gr.cyravio.eshop.gr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The JDK's https connections as Android's behave for the Facebook SDK: the SDK sets chunked streaming on every
 * connection, which Android's HttpURLConnection ignores for a request without a body (its graph GETs, such as the
 * profile and "me"), while the JDK's then insists on writing one and fails. The https handler installed here hands
 * out the JDK's own connections and passes chunked streaming on only when a body is written.
 */
final class HostHttps {

    /** Installs the https handler, once per JVM. */
    static void Install() throws IOException {
        // The marker lives in the system properties rather than a static field, so it is seen
        // JVM-wide, whatever class loader loaded this class. A second setURLStreamHandlerFactory
        // call would throw an Error.
        if (System.getProperties().get("stubs.https") != null) return;
        System.getProperties().put("stubs.https", Boolean.TRUE);
        // A URL made before the factory keeps the JDK's handler, and URLs made against it inherit that handler.
        final URL jdk = new URL("https://localhost/");
        // The factory answers only for https. Returning null for every other protocol leaves the
        // JDK's built-in handlers in charge of them.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Re-parsing the URL against jdk binds it to the JDK's original https handler.
                // openConnection therefore returns the JDK's HttpsURLConnection instead of calling
                // back into this handler and recursing.
                return new Connection((HttpsURLConnection) new URL(jdk, url.toExternalForm()).openConnection());
            }
        });
    }

    /**
     * Wraps one JDK connection and forwards each overridden call to it, except
     * setChunkedStreamingMode, whose value waits in chunk until a body is written.
     */
    private static final class Connection extends HttpsURLConnection {
        private final HttpsURLConnection c;
        /**
         * A value of -1 stands for no chunked mode asked for. Any other value is the chunk length
         * the caller passed and has not yet been applied.
         */
        private int chunk = -1;

        Connection(HttpsURLConnection c) {
            super(c.getURL());
            this.c = c;
        }

        /**
         * Only records the length and leaves c untouched. A request that only reads its response
         * therefore reaches the server with the JDK connection's default framing.
         */
        @Override public void setChunkedStreamingMode(int chunklen) { chunk = chunklen; }

        @Override public OutputStream getOutputStream() throws IOException {
            // The stored mode is applied just before c.getOutputStream, because the JDK accepts a
            // streaming mode only before the connection is made, and this is the point where a
            // body becomes certain.
            if (chunk != -1) c.setChunkedStreamingMode(chunk);
            // Resetting chunk means a second getOutputStream call skips setChunkedStreamingMode,
            // which the JDK refuses once the connection is open.
            chunk = -1;
            return c.getOutputStream();
        }

        /**
         * Fixed-length mode is passed on at once; only chunked mode is deferred.
         */
        @Override public void setFixedLengthStreamingMode(int contentLength) { c.setFixedLengthStreamingMode(contentLength); }
        @Override public void setFixedLengthStreamingMode(long contentLength) { c.setFixedLengthStreamingMode(contentLength); }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return c.usingProxy(); }
        /**
         * Responses are read from c, so status, headers and streams reflect the exchange the JDK
         * connection actually made.
         */
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return c.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return c.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
        @Override public String getContentType() { return c.getContentType(); }
        @Override public String getContentEncoding() { return c.getContentEncoding(); }
        @Override public int getContentLength() { return c.getContentLength(); }
        @Override public long getContentLengthLong() { return c.getContentLengthLong(); }
        @Override public void setRequestMethod(String method) throws ProtocolException { c.setRequestMethod(method); }
        @Override public String getRequestMethod() { return c.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { c.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return c.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
        @Override public void setDoOutput(boolean doOutput) { c.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return c.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { c.setDoInput(doInput); }
        @Override public boolean getDoInput() { return c.getDoInput(); }
        @Override public void setUseCaches(boolean useCaches) { c.setUseCaches(useCaches); }
        @Override public boolean getUseCaches() { return c.getUseCaches(); }
        @Override public void setConnectTimeout(int timeout) { c.setConnectTimeout(timeout); }
        @Override public int getConnectTimeout() { return c.getConnectTimeout(); }
        @Override public void setReadTimeout(int timeout) { c.setReadTimeout(timeout); }
        @Override public int getReadTimeout() { return c.getReadTimeout(); }
        @Override public void setInstanceFollowRedirects(boolean follow) { c.setInstanceFollowRedirects(follow); }
        @Override public boolean getInstanceFollowRedirects() { return c.getInstanceFollowRedirects(); }
        @Override public String getCipherSuite() { return c.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return c.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return c.getServerCertificates(); }
        @Override public void setSSLSocketFactory(SSLSocketFactory factory) { c.setSSLSocketFactory(factory); }
        @Override public SSLSocketFactory getSSLSocketFactory() { return c.getSSLSocketFactory(); }
        @Override public void setHostnameVerifier(HostnameVerifier verifier) { c.setHostnameVerifier(verifier); }
        @Override public HostnameVerifier getHostnameVerifier() { return c.getHostnameVerifier(); }
        /**
         * URLConnection's toString gives the class and URL, so this shows the wrapped JDK
         * connection rather than the wrapper.
         */
        @Override public String toString() { return c.toString(); }
    }
}
