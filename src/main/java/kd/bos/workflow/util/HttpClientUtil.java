/*
 * get builds the full URL from the parameters and postjson passes the JSON text as the body; both
 * then go through call, which opens a new HttpURLConnection, applies the timeouts and headers,
 * writes any body and reads the reply as UTF-8. A status of 400 or more, or an I/O failure,
 * becomes a WFEngineException, and the connection is disconnected either way.
 */
package kd.bos.workflow.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.workflow.exception.WFEngineException;

/**
 * Plain HTTP calls of the event centre's "call an HTTP API" service: GET with query parameters
 * and POST of a JSON body; both give the response body as text.
 */
public class HttpClientUtil {

    private static final int TIMEOUT = 30000;

    private HttpClientUtil() {
    }

    public static String get(String url, Map<String, String> headers, Map<String, Object> params) {
        StringBuilder fullUrl = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            fullUrl.append(url.contains("?") ? '&' : '?');
            boolean first = true;
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (!first) {
                    fullUrl.append('&');
                }
                first = false;
                // A null value becomes empty, so key k gives "k="; keys and values are
                // form-encoded, so a space becomes "+".
                fullUrl.append(encode(entry.getKey())).append('=')
                        .append(encode(entry.getValue() == null ? "" : String.valueOf(entry.getValue())));
            }
        }
        return call("GET", fullUrl.toString(), headers, null);
    }

    public static String postjson(String url, Map<String, String> headers, String json) {
        return call("POST", url, headers, json);
    }

    private static String call(String method, String url, Map<String, String> headers, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (body != null) {
                // Set before the caller's headers, so a caller's own Content-Type replaces it.
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                // Output must be enabled before getOutputStream; the stream is closed before the
                // response is read.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // For an error status getInputStream throws, so the error stream is read instead; it
            // may be null when there is no body, which gives an empty text.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String response = in == null ? "" : read(in);
            if (status >= 400) {
                throw new WFEngineException(String.format("HTTP %s %s: %s", status, url, response));
            }
            return response;
        } catch (IOException e) {
            throw new WFEngineException(String.format("HTTP %s %s failed: %s", method, url, e.getMessage()), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
