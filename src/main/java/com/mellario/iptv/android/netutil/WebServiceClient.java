/*
 * Posts form values to a URL and returns the reply body as UTF-8 text. Each call opens its own
 * connection and disconnects it on every path, failure included.
 */
package com.mellario.iptv.android.netutil;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WebServiceClient {

    public WebServiceClient(Context context) {
    }

    public String sendDataToServer(String url, List<NameValuePair> values) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // Form encoding turns a space into + and & into %26: username "bob smith" with
                // password "pa&ss" is sent as username=bob+smith&password=pa%26ss.
                out.write(URLEncodedUtils.format(values, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
            }
            // An error status such as 404 makes getInputStream throw an IOException, so failures
            // reach the caller only as exceptions.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
