/*
 * Sends form-encoded POST requests through HttpURLConnection from one shared instance and returns
 * the response body as a string.
 */
package com.selrorel.tools;

import com.selrorel.micro_server.IOStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MoboHttpClient {
    private static final MoboHttpClient sInstance = new MoboHttpClient();

    public static MoboHttpClient getInstance() {
        return sInstance;
    }

    /** Posts the params as a form and returns the response body. */
    public String executePostHttp(String url, HashMap<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Keys and values are URL-encoded as UTF-8 and joined with "&" in the map's iteration
        // order; for example, name "a b" and size "3" become name=a+b&size=3.
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The same timeout bounds both the connect and each read.
            connection.setConnectTimeout(Constant.REQUEST_DATA_TIMEOUT);
            connection.setReadTimeout(Constant.REQUEST_DATA_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Getting the input stream sends the request and throws an IOException for an HTTP
            // error status, so only a successful body is returned.
            InputStream in = connection.getInputStream();
            try {
                return IOStreamUtils.inputStreamToString(in);
            } finally {
                in.close();
            }
        } finally {
            // The connection is disconnected whether the request succeeds or throws.
            connection.disconnect();
        }
    }
}
