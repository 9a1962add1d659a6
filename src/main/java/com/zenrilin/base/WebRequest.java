package com.zenrilin.base;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Sends form fields to a URL off the main thread and hands back the reply. */
public class WebRequest {
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    public interface Callback {
        /**
         * count: the attempts made; communicateId: the request id given to send; result: whether
         * the server answered 2xx; message: the reply body, or the error.
         */
        void onResponse(int count, int communicateId, boolean result, String message);
    }

    /**
     * @param useGet   the fields go in the URL instead of a POST body
     * @param headers  extra request headers, may be null
     * @param query    the form fields, "a=1&b=2"
     * @param retries  further attempts after a failed one
     * @param onMain   the callback runs on the main thread
     */
    public static void send(final String url, final boolean useGet, final Map<String, String> headers,
                            final String query, final int retries, final int requestId,
                            final Callback callback, final boolean onMain) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                boolean result = false;
                String message = null;
                while (count <= retries && !result) {
                    count++;
                    try {
                        message = request(url, useGet, headers, query);
                        result = true;
                    } catch (Exception e) {
                        message = e.toString();
                    }
                }
                if (callback == null) {
                    return;
                }
                final int fCount = count;
                final boolean fResult = result;
                final String fMessage = message;
                Runnable deliver = new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(fCount, requestId, fResult, fMessage);
                    }
                };
                if (onMain) {
                    AppContext.getHandler().post(deliver);
                } else {
                    deliver.run();
                }
            }
        }, "WebRequest").start();
    }

    private static String request(String url, boolean useGet, Map<String, String> headers, String query) throws Exception {
        String target = (useGet && query != null && query.length() > 0) ? url + "?" + query : url;
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setConnectTimeout(DEFAULT_TIMEOUT_MS);
            conn.setReadTimeout(DEFAULT_TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (!useGet) {
                byte[] body = (query == null ? "" : query).getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new java.io.IOException("HTTP " + code);
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                return bos.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
