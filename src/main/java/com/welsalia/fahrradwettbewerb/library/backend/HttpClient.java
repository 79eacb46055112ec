/*
 * Sends HTTP and HTTPS requests through HttpURLConnection and hands back the response:
 * sendPostRequest posts a string body, sendGetRequest reads a body into a string, and
 * sendGetRequestAndSaveResponseToFile streams a body into a file. Each opens a fresh connection
 * with 30-second timeouts, disconnects it in finally and wraps any Throwable in
 * BackendCallFailedException. Cookies go through the JVM-wide default CookieManager, so all
 * clients share one store; a POST can seed a cookie into it and record a named Set-Cookie value
 * for getReceivedCookieValue. With checkCertificates, trustValidatedHosts swaps the process-wide
 * default SSL socket factory before the connection opens.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClient {

    private final static Logger logger = Logger.getLogger(HttpClient.class);

    /**
     * The platform default verifier is looked up on every verify call rather than once at class
     * load, so connections given this constant follow whatever the default is at handshake time.
     */
    private final static HostnameVerifier CHECKING_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // the platform's check: the certificate must be issued for the host
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Contains cookie values received from HTTP responses.
     */
    private Map<String, String> receivedCookieValues = new HashMap<String, String>();

    /**
     * The cookie manager we use for sending and receiving cookies.
     */
    private CookieManager cookieManager;

    /**
     * Every construction repeats both JVM-wide steps, so creating a client also changes settings
     * for all other connections in the process.
     */
    public HttpClient() {
        disableConnectionReuseIfNecessary();

        // enable cookie handling; all clients share one cookie manager, as a connection uses
        // whichever one is the default when it is opened, not the one its client holds
        cookieManager = CookieHandler.getDefault() instanceof CookieManager ? (CookieManager) CookieHandler.getDefault() : new CookieManager();
        // A default CookieHandler that is not a CookieManager is replaced here by a new, empty
        // manager, and its cookies are no longer used.
        CookieHandler.setDefault(cookieManager);
    }

    private void disableConnectionReuseIfNecessary() {
        // A system property, so keep-alive is turned off for every HttpURLConnection in the JVM,
        // not only for this client's connections.
        System.setProperty("http.keepAlive", "false");
    }

    public String sendPostRequest(String aUrl, String postData, boolean checkCertificates, boolean isJsonRequest) throws BackendCallFailedException {
        // Delegates to the full overload with addCookie false and no cookie name or value, so
        // nothing is added to the cookie store.
        return sendPostRequest(aUrl, postData, false, null, null, checkCertificates, isJsonRequest);
    }

    /**
     * Returns the body read from the input stream. When getInputStream throws
     * FileNotFoundException the error body is read and logged, but the exception still reaches the
     * outer catch, so an error body never comes back as a return value. cookieName serves two
     * purposes: it names the cookie to add and the Set-Cookie value to capture.
     */
    public String sendPostRequest(String aUrl, String postData,
                                  boolean addCookie, String cookieName, String cookieValue,
                                  boolean checkCertificates, boolean isJsonRequest) throws BackendCallFailedException {
        String responseString = null;
        HttpURLConnection connection = null;

        try {
            logger.i("POSTing " + postData.getBytes().length + " bytes (" + postData.length() + " chars) to " + aUrl + " ...");
            URL url = new URL(aUrl);

            // Lowercasing with Locale.US makes "HTTPS" in any letter case take the TLS branch,
            // with a result that does not depend on the device locale.
            if (url.getProtocol().toLowerCase(Locale.US).equals("https")) {
                // ----- HTTPS -----
                if (checkCertificates) {
                    logger.i("---------- SSL hosts and certificates are checked against the system's trusted certificates -----------");
                    // Must run before openConnection, because a new HttpsURLConnection takes the
                    // default socket factory that is current when it is created; the replaced
                    // default stays in effect for later calls, including those with
                    // checkCertificates false.
                    trustValidatedHosts();
                }

                connection = (HttpsURLConnection) url.openConnection();

                if (checkCertificates) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(CHECKING_HOSTNAME_VERIFIER);
                }

            } else {
                // ----- HTTP -----
                connection = (HttpURLConnection) url.openConnection();
            }

            logger.i("Default Connection Timeout: " + connection.getConnectTimeout());
            logger.i("Default Read Timeout: " + connection.getReadTimeout());

            // 30 000 ms applies both to establishing the connection and to each wait for data; a
            // stalled server ends in SocketTimeoutException, which the catch wraps.
            final int timeoutInMilliseconds = 30 * 1000;
            connection.setConnectTimeout(timeoutInMilliseconds);
            connection.setReadTimeout(timeoutInMilliseconds);

            logger.i("Setting new Connection Timeout: " + connection.getConnectTimeout());
            logger.i("Setting new Read Timeout: " + connection.getReadTimeout());


            // identity asks the server for an uncompressed body, so the bytes copied below are the
            // response text itself; Connection: close matches the disabled keep-alive.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection", "close");
            if (isJsonRequest) {
                connection.setRequestProperty("Content-type", "application/json");
            }
            // No request method is set; with doOutput true, the default HttpURLConnection sends a
            // POST once getOutputStream is used.
            connection.setDoOutput(true);
            // The declared length must match the bytes actually written. getBytes and the
            // OutputStreamWriter below both use the platform default charset, so they agree; for
            // example, under UTF-8 "äb" is 2 chars but 3 bytes, so postData.length() would be one
            // byte short.
            connection.setFixedLengthStreamingMode(postData.getBytes().length);

            // The cookie is bound to the request host and path /, and removing before adding
            // replaces an earlier cookie with the same name, domain and path, so the store keeps
            // only the latest value.
            if (addCookie) {
                logger.i("adding '" + cookieName + "' cookie with domain '" + url.getHost() + "' and path '/' to cookie store'");

                // add cookie to cookie manager
                HttpCookie cookie = new HttpCookie(cookieName, cookieValue);
                cookie.setDomain(url.getHost());
                cookie.setPath("/");
                // Version 0 selects the original Netscape cookie format instead of RFC 2965.
                cookie.setVersion(0);

                // give hint to the cookie manager what the cookie should look like so that it will send it on future requests
                // => no need to set "Cookie" header in connection.setRequestProperty()!
                cookieManager.getCookieStore().remove(new URI(aUrl), cookie);
                cookieManager.getCookieStore().add(new URI(aUrl), cookie);
            }

            // log cookies
            logger.i("cookie store has these cookies:");
            // Only names, domains and paths are logged, never cookie values.
            List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
            for (HttpCookie acookie : cookies) {
                logger.i("COOKIE: " + acookie.getName()
                        + " (domain: " + acookie.getDomain()
                        + ", path: " + acookie.getPath() + ")");
            }

            // close completes the fixed-length body; getResponseCode then sends the request, if it
            // has not gone out yet, and reads the reply.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(postData);
            wr.close();

            // The status is only logged. Only FileNotFoundException from getInputStream takes the
            // error-stream path below; any other IOException goes straight to the outer catch
            // without reading the error body.
            final int responseCode = connection.getResponseCode();
            logger.i("response code: " + responseCode);
            final String responseContentLengthHeader = connection.getHeaderField("Content-length");
            logger.i("response content length (header field): " + responseContentLengthHeader);

            // read all characters from the input stream of the connection
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is;
            try {
                // BufferedInputStream improves performance
                is = new BufferedInputStream(connection.getInputStream(), 8000);
                // bos.toString() decodes with the platform default charset, the same charset used
                // to encode the request.
                Utilities.copyStream(is, bos);
                // create string from bytes
                responseString = bos.toString();
            } catch (FileNotFoundException e) {
                logger.e("file not found exception when trying to get input stream!", e);

                // we got a 404, a 403 or something similar => try the error stream to get the response body
                logger.i("trying error stream instead to get the response body");

                logger.i("username: " + StateHolder.getState().username);
                is = new BufferedInputStream(connection.getErrorStream(), 8000);
                Utilities.copyStream(is, bos);
                responseString = bos.toString();
                logResponse(responseString);

                logger.i("username: " + StateHolder.getState().username);
                // Rethrowing sends control to the outer catch, which wraps the exception, so the
                // responseString assigned above is only logged.
                throw e;
            }


            // Reached only on success. Header names are compared ignoring case and the null key is
            // skipped. The first cookie value that starts with cookieName= is cut between the
            // first '=' and the first ';'. For example, "sid=abc; Path=/" with cookieName sid
            // stores "abc", and "sid=abc" with no attributes also stores "abc" because the end
            // falls back to the length. A later match replaces the map entry.
            for (Map.Entry<String, List<String>> headerEntry : connection.getHeaderFields().entrySet()) {
                if (headerEntry.getKey() != null && headerEntry.getKey().equalsIgnoreCase("set-cookie")) {
                    List<String> cookieStrings = headerEntry.getValue();
                    for (String cookieString : cookieStrings) {
                        logger.i("processing cookie");
                        if (cookieString != null && cookieString.startsWith(cookieName + "=")) {
                            // the value ends at the first ';' or, without attributes, at the end of the string
                            int valueEnd = cookieString.indexOf(";");
                            if (valueEnd < 0) {
                                valueEnd = cookieString.length();
                            }
                            receivedCookieValues.put(cookieName, cookieString.substring(
                                    cookieString.indexOf("=") + 1, valueEnd));
                            logger.i("received '" + cookieName + "' cookie");
                            break; // break from 'for (String cookieString : cookieStrings) { ...'
                        }
                    }
                }
            }

            logResponse(responseString);

            logger.i("... done.");

        } catch (Throwable e) {
            logger.e("POST request failed!", e);
            throw new BackendCallFailedException("POST request failed!", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return responseString;
    }

    /**
     * Log possibly long response strings that might be truncated in the log.
     */
    private void logResponse(String responseString) {
        // Logs the text in pieces of 3000 chars so that each log line stays bounded. For example,
        // 7000 chars log as 3000, 3000 and 1000, while an empty string logs only its length.
        final int responseLength = responseString.length();
        logger.i("response length: " + responseLength);
        final int LOG_CHUNK_SIZE = 3000;
        while (responseString.length() > 0) {
            if (responseString.length() >= LOG_CHUNK_SIZE) {
                logger.i("response chunk: " + responseString.substring(0, LOG_CHUNK_SIZE));
                responseString = responseString.substring(LOG_CHUNK_SIZE);
            } else {
                logger.i("response chunk: " + responseString.substring(0));
                responseString = "";
            }
        }
    }

    /**
     * Get the most recently received and stored value for the cookie with the given name.
     *
     * @param cookieName The cookie's name, for instance "sessionId".
     * @return The received value for the given cookie name, or *null* if none was received.
     */
    public String getReceivedCookieValue(String cookieName) {
        // Values persist across requests and across eraseAllCookies, which clears only the cookie
        // store, not this map.
        return receivedCookieValues.get(cookieName);
    }

    /**
     * Remove all cookies from the cookie store.
     */
    public void eraseAllCookies() {
        // The store belongs to the shared default CookieManager, so cookies disappear for every
        // HttpClient at once.
        cookieManager.getCookieStore().removeAll();
    }

    /**
     * No body or request headers are set, so the default GET is sent with any matching cookies
     * from the shared store. An error status makes getInputStream throw, and no error body is
     * read. Set-Cookie headers are not copied into receivedCookieValues.
     */
    public String sendGetRequest(String aUrl, boolean checkCertificates) throws BackendCallFailedException {
        HttpURLConnection connection = null;

        try {
            logger.i("GET " + aUrl + " ...");
            URL url = new URL(aUrl);

            if (url.getProtocol().toLowerCase(Locale.US).equals("https")) {
                // ----- HTTPS ------
                if (checkCertificates) {
                    logger.i("---------- SSL hosts and certificates are checked against the system's trusted certificates -----------");
                    trustValidatedHosts();
                }

                connection = (HttpsURLConnection) url.openConnection();

                if (checkCertificates) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(CHECKING_HOSTNAME_VERIFIER);
                }
            } else {
                // ----- HTTP -----
                connection = (HttpURLConnection) url.openConnection();
            }

            logger.i("Default Connection Timeout: " + connection.getConnectTimeout());
            logger.i("Default Read Timeout: " + connection.getReadTimeout());

            int timeoutInMilliseconds = 30 * 1000;
            connection.setConnectTimeout(timeoutInMilliseconds);
            connection.setReadTimeout(timeoutInMilliseconds);

            logger.i("Setting new Connection Timeout: " + connection.getConnectTimeout());
            logger.i("Setting new Read Timeout: " + connection.getReadTimeout());

            // read all characters from the input stream of the connection
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // BufferedInputStream improves performance
            InputStream is = new BufferedInputStream(connection.getInputStream(), 8000);
            logger.i("vor copyStream()");
            Utilities.copyStream(is, bos);
            logger.i("nach copyStream()");

            String responseString = bos.toString();

            logResponse(responseString);

            logger.i("... done.");
            return responseString;

        } catch (Throwable e) {
            logger.e("GET request failed (1)!", e);
            throw new BackendCallFailedException("GET request failed (1a)!", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The file is opened only after getInputStream succeeds, so a failed request writes no bytes
     * to it; the catch deletes the file whether or not it was opened.
     */
    public void sendGetRequestAndSaveResponseToFile(URL url, File file, boolean checkCertificates) throws BackendCallFailedException {
        HttpURLConnection connection = null;

        try {
            logger.i("GET " + url.toExternalForm() + " ...");

            if (url.getProtocol().toLowerCase(Locale.US).equals("https")) {
                // ----- HTTPS -----
                if (checkCertificates) {
                    logger.i("---------- SSL hosts and certificates are checked against the system's trusted certificates -----------");
                    trustValidatedHosts();
                }

                connection = (HttpsURLConnection) url.openConnection();

                if (checkCertificates) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(CHECKING_HOSTNAME_VERIFIER);
                }
            } else {
                // ----- HTTP -----
                connection = (HttpURLConnection) url.openConnection();
            }


            logger.i("Default Connection Timeout: " + connection.getConnectTimeout());
            logger.i("Default Read Timeout: " + connection.getReadTimeout());

            int timeoutInMilliseconds = 30 * 1000;
            connection.setConnectTimeout(timeoutInMilliseconds);
            connection.setReadTimeout(timeoutInMilliseconds);

            logger.i("Setting new Connection Timeout: " + connection.getConnectTimeout());
            logger.i("Setting new Read Timeout: " + connection.getReadTimeout());

            // BufferedInputStream improves performance
            InputStream is = new BufferedInputStream(connection.getInputStream(), 8000);
            // new file output stream, opened once the response is there; copyStream closes both
            FileOutputStream fos = new FileOutputStream(file);
            // copy connection input to file output
            Utilities.copyStream(is, fos);

            logger.i("... done.");

        } catch (Throwable e) {
            logger.e("GET request failed (2)!", e);

            // clean up partial file, if any
            file.delete();

            throw new BackendCallFailedException("GET request failed (2a)!", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Trust the servers whose certificate chains the system's trusted certificates validate.
     */
    private static void trustValidatedHosts() {
        // Create a trust manager that validates certificate chains with the system's default one
        final TrustManager[] validatingTrustManagers = new TrustManager[]{new X509TrustManager() {

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{};
            }

            public void checkClientTrusted(
                    X509Certificate[] chain,
                    String authType) throws CertificateException {
            }

            // A new TrustManagerFactory is built on each server check, and init with a null
            // KeyStore loads the system's default trusted certificates. The first trust manager
            // then decides, and a rejected chain throws CertificateException, which aborts the
            // handshake.
            public void checkServerTrusted(
                    X509Certificate[] chain,
                    String authType) throws CertificateException {
                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                } catch (NoSuchAlgorithmException | KeyStoreException e) {
                    // Setup failures are turned into CertificateException so that the handshake
                    // fails instead of accepting an unchecked chain.
                    throw new CertificateException(e);
                }
            }

        }};

        // Install the validating trust manager
        try {
            // A new TLS context is installed as the process-wide default factory on each checked
            // request; if this fails, the error is only logged and the previous default stays in
            // use.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, validatingTrustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc
                    .getSocketFactory());
        } catch (Exception e) {
            logger.e("failed to install validating trust manager!", e);
        }
    }
}
