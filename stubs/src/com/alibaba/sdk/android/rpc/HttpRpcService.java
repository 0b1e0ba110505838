// Stand-in for the Alibaba SDK's RPC transport: POSTs the request as form fields target, version
// and params (the params map as JSON text) to http://rpc.example/rpc and returns the reply body.
package com.alibaba.sdk.android.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.rpc.model.RpcRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpRpcService implements RpcService {
    private static final String URL_TEXT = "http://rpc.example/rpc";

    @Override
    public String invoke(RpcRequest request) {
        HttpURLConnection connection = null;
        try {
            byte[] body = ("target=" + encode(request.target)
                    + "&version=" + encode(request.version)
                    + "&params=" + encode(JSON.toJSONString(request.params)))
                    .getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(URL_TEXT).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
                return new String(reply.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
