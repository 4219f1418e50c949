/*
 * Sends HTTP requests to one fixed URL and returns the reply as text. Each request opens a
 * connection through openConnection, which first installs a process-wide TLS socket factory for
 * https URLs. configureConnection then sets caching and timeouts, and setCommonHeaders adds device
 * headers whose values are cached in static fields. GET replies are read as raw bytes by
 * readStream, while POST and DELETE go through sendRequest, which gzips any body and reads the
 * reply line by line. A reply is gunzipped whenever any response header value contains gzip, as
 * decided by hasGzipEncoding.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpMessage {
  private static final String TAG = "HttpMessage";

  /**
   * Holds the reply text and status code that sendRequest fills in after the whole body has been
   * read.
   */
  static class HttpResponse {
    String body;
    int responseCode;

    @Override
    public String toString() {
      return "httpResponseCode: " + responseCode + "  response: " + body;
    }
  }

  private static final String POST_METHOD = "POST";
  private static final String DELETE_METHOD = "DELETE";
  private static final String GET_METHOD = "GET";
  /**
   * Set only after installDefaultSsl succeeds, so a failed install is tried again on the next
   * https connection; volatile makes the set value visible to other threads.
   */
  private static volatile boolean sslInitialized;
  private static final String UTF8_CHARSET = "UTF-8";
  private static final int BUFFER_SIZE = 8 * 1024; // 8k

  private URL url;
  private boolean secure;
  /**
   * Zero or a negative value makes configureConnection fall back to 10-second connect and read
   * timeouts; the one-argument constructor leaves it at zero.
   */
  private int timeoutSeconds;

  public HttpMessage(String url) throws MalformedURLException {
    this.url = new URL(url);
    if (url.toLowerCase().startsWith("https://")) {
      this.secure = true;
    }
  }

  /**
   * The TLS setup must come before url.openConnection, because an HttpsURLConnection takes the
   * default socket factory when it is created.
   */
  private URLConnection openConnection() throws IOException {
    if (secure) {
      initializeSSL();
    }
    return url.openConnection();
  }

  /**
   * Replaces the process-wide default socket factory, so it affects every HttpsURLConnection
   * created afterwards in the process, not only those made by this class.
   */
  private static void installDefaultSsl() throws Exception {
    // Use the platform's default trust managers so server certificates are validated
    SSLContext sc = SSLContext.getInstance("TLS");
    sc.init(null, null, new SecureRandom());
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
  }

  /**
   * Errors are logged and swallowed, and the flag stays false, so callers go on without the custom
   * factory and the next secure connection tries again.
   */
  public static void initializeSSL() {
    if (!sslInitialized) {
      try {
        installDefaultSsl();
        sslInitialized = true;
      } catch (Exception e) {
        Log.e(TAG, "initializeSSL", e);
      }
    }
  }

  /**
   * The empty body is never written: sendRequest opens no output stream for DELETE, so only the
   * headers are sent.
   */
  public HttpResponse delete() throws IOException {
    StringBuilder payload = new StringBuilder();
    return sendRequest(payload.toString().getBytes(UTF8_CHARSET), DELETE_METHOD);
  }

  /**
   * Returns the whole body decoded as UTF-8, gunzipped first when a response header mentions gzip.
   * An IOException inside the try disconnects the connection before it is rethrown, and the raw
   * stream is closed on every path.
   */
  public String getString() throws IOException {
    HttpURLConnection connection = null;

    URLConnection cLink = openConnection();
    connection = (HttpURLConnection) cLink;
    InputStream is = null;
    try {
      configureConnection(connection, true, false);
      connection.setRequestMethod(GET_METHOD);
      setCommonHeaders(connection);
      // 增加压缩的接收
      connection.setRequestProperty("Accept-Encoding", "gzip");
      is = connection.getInputStream();
      InputStream in = is;
      if (hasGzipEncoding(cLink)) {
        in = new GZIPInputStream(is);
      }

      return readStream(in);
    } catch (IOException e) {
      connection.disconnect();
      throw e;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
          ChocolateLogger.e(TAG, "getString()", e);
        }
      }
    }
  }

  /**
   * Encodes the text with the platform default charset, whereas post(Map) always uses UTF-8.
   */
  public HttpResponse post(String payload) throws IOException {
    return sendRequest(payload.getBytes(), POST_METHOD);
  }

  /**
   * Builds a form body in the map's key order: for example {a=1, b=x y} becomes a=1&b=x+y, because
   * URLEncoder turns a space into '+'. A null or empty map sends an empty body.
   */
  public HttpResponse post(Map<String, String> parameters) throws IOException {
    StringBuilder payload = new StringBuilder();

    if (parameters != null) {
      for (String key : parameters.keySet()) {
        payload
            .append(URLEncoder.encode(key, UTF8_CHARSET))
            .append('=')
            .append(URLEncoder.encode(parameters.get(key), UTF8_CHARSET))
            .append('&');
      }
      // Removes the '&' left after the last pair; the length check keeps an empty map from calling
      // deleteCharAt(-1).
      if (payload.length() > 0) {
        payload.deleteCharAt(payload.length() - 1);
      }
    }

    return sendRequest(payload.toString().getBytes(UTF8_CHARSET), POST_METHOD);
  }

  private void configureConnection(URLConnection connection, boolean input, boolean output) {
    connection.setUseCaches(false);
    if (input) {
      connection.setDoInput(true);
    }
    if (output) {
      connection.setDoOutput(true);
    }

    // A timeout of 15 gives 15000 ms for both the connect and the read timeout.
    if (timeoutSeconds > 0) {
      connection.setConnectTimeout(timeoutSeconds * 1000);
      connection.setReadTimeout(timeoutSeconds * 1000);
    } else {
      connection.setConnectTimeout(10000); // 10 sec
      connection.setReadTimeout(10000); // 10 sec
    }
  }

  /**
   * Same URL handling as the one-argument constructor, but it also stores the timeout that
   * configureConnection applies.
   */
  public HttpMessage(String url, int timeoutSeconds) throws MalformedURLException {
    this.url = new URL(url);
    if (url.toLowerCase().startsWith("https://")) {
      this.secure = true;
    }
    this.timeoutSeconds = timeoutSeconds;
  }

  /**
   * Filled by setCommonHeaders on its first call and shared by every instance; never reset
   * afterwards.
   */
  private static Point screenSize;
  private static Boolean isTablet;

  /**
   * Line breaks are lost: readLine strips line endings and the lines are joined with no separator,
   * so a reply of "a\nb" comes back as "ab".
   */
  private HttpResponse sendRequest(byte[] payload, String method) throws IOException {
    GZIPOutputStream os = null;
    BufferedReader br = null;

    URLConnection connection = openConnection();
    // Output is enabled for every method except DELETE, which matches the write step below.
    configureConnection(connection, true, !method.equals(DELETE_METHOD));

    HttpURLConnection httpConnection = (HttpURLConnection) connection;
    httpConnection.setRequestMethod(method);
    setCommonHeaders(connection);

    connection.setRequestProperty("Content-Type", "application/gzip");
    connection.setRequestProperty("Content-Encoding", "gzip");
    connection.setRequestProperty("Accept-Encoding", "gzip");

    httpConnection.setRequestMethod(method);
    try {
      if (!method.equals(DELETE_METHOD)) {
        // Closing the gzip stream writes its trailer, so the body is complete before
        // getInputStream sends the request and reads the reply.
        os = new GZIPOutputStream(connection.getOutputStream());
        os.write(payload);
        os.flush();
        os.close();
      }

      if (hasGzipEncoding(connection)) {
        br = new BufferedReader(
            new InputStreamReader(
                new GZIPInputStream(connection.getInputStream()), UTF8_CHARSET),
            BUFFER_SIZE);
      } else {
        br = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), UTF8_CHARSET), BUFFER_SIZE);
      }

      StringBuilder buffer = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        buffer.append(line);
      }
      // Setting br to null keeps the finally block from closing it a second time.
      br.close();
      br = null;

      HttpResponse response = new HttpResponse();
      response.body = buffer.toString();
      // The status code is read only after the body; an error status makes getInputStream throw an
      // IOException instead of returning a response.
      response.responseCode = ((HttpURLConnection) connection).getResponseCode();

      return response;
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException ioe) {
          // close quietly
        }
      }

      if (os != null) {
        try {
          os.close();
        } catch (IOException ioe) {
          // close quietly
        }
      }
    }
  }

    /**
     * If the real display size cannot be read, the size falls back to 1536x2048. The tablet flag
     * is looked up once as well, and both cached values feed the headers on every later request.
     */
    static void setCommonHeaders(URLConnection connection) {
        if (screenSize == null) {
            try {
                WindowManager wm =
                        (WindowManager) Chocolate.getContext().getSystemService(Context.WINDOW_SERVICE);
                // Filled before it is shared, so another thread never sees an empty size.
                Point size = new Point();
                wm.getDefaultDisplay().getRealSize(size);
                screenSize = size;
            } catch (Throwable e) {
                ChocolateLogger.e(TAG, "error get screen size. use default 1536/2048. error: " + e);
                screenSize = new Point(1536, 2048);
            }
        }

        if (isTablet == null) {
            isTablet = LVDOAdUtil.isTablet(Chocolate.getContext());
        }
        // 添加设备信息的Header
        connection.setRequestProperty("Vdo-Is-Smarttv", "");
        connection.setRequestProperty("Vdo-Form-Factor", "");
        connection.setRequestProperty("vdo-deviceinfo-provider", "sdk");
        // The phone and tablet headers are always opposites, both taken from the cached isTablet
        // flag.
        connection.setRequestProperty("vdo-is-phone", isTablet ? "false" : "true");
        connection.setRequestProperty("vdo-is-tablet", isTablet ? "true" : "false");
        connection.setRequestProperty("vdo-is-browser", "");
        connection.setRequestProperty("vdo-device-os", "android");
        connection.setRequestProperty("vdo-device-os-version", Build.VERSION.SDK_INT + "");
        connection.setRequestProperty("vdo-brand-name", Build.MANUFACTURER);
        connection.setRequestProperty("vdo-model-name", Build.MODEL);
        connection.setRequestProperty("vdo-resolution-width", screenSize.x + "");
        connection.setRequestProperty("vdo-resolution-height", screenSize.y + "");
        connection.setRequestProperty("vdo-ajax-support-javascript", "true");
        connection.setRequestProperty("customer-app-version", LVDOAdUtil.getAppVersionCode() + "");
        connection.setRequestProperty("sdk-version", "4.6.0");
        connection.setRequestProperty("connection-type", LVDOAdUtil.getInternetConnectionType(Chocolate.getContext()) + "");
    }

  /**
   * Reads the {@link InputStream} contents as an encoded string.
   *
   * @param in stream
   * @return string
   * @throws IOException thrown by {@link InputStream#read(byte[])}
   */
  private String readStream(InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(BUFFER_SIZE);
    final byte[] buf = new byte[BUFFER_SIZE];
    int count;
    while ((count = in.read(buf)) != -1) {
      // The bytes are decoded once at the end, so no multibyte UTF-8 character is split.
      buffer.write(buf, 0, count);
    }
    // The bytes are always decoded as UTF-8, whatever charset the response declares.
    return buffer.toString(UTF8_CHARSET);
  }

  /**
   * Returns whether the HTTP request response headers contain gzip encoding.
   *
   * @param c {@link URLConnection} to check for gzip encoding
   * @return whether the given connection has gzip encoding
   */
  private boolean hasGzipEncoding(URLConnection c) {
    // Every header value is scanned, not only Content-Encoding, so "gzip" appearing under any
    // header name returns true. Each header is logged at debug level until the first match.
    Map<String, List<String>> headerMap = c.getHeaderFields();
    if (headerMap != null) {
      for (String hKey : headerMap.keySet()) {
        List<String> items = headerMap.get(hKey);
        for (String item : items) {
          ChocolateLogger.d(TAG, "header: " + hKey + " / " + item);
          if (item.contains("gzip")) {
            ChocolateLogger.d(TAG, "Response contains gzip: " + item);
            return true;
          }
        }
      }
    }
    return false;
  }
}
