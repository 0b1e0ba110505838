// Stand-in for the upload-with-progress library: a multipart/form-data POST of one file (field
// "file", with its file name) and the text fields userId, pkService and n to the given URL, off the
// main thread, with a progress dialog (bytes sent) and a toast with the outcome.
package com.lxb.uploadwithprogress.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Uploads one file with three text fields as a multipart POST from an AsyncTask. onPreExecute
 * shows a non-cancelable percentage dialog; doInBackground builds the text parts and file-part
 * header, sets a fixed streaming length of header plus file length plus closing boundary, and
 * streams the file in 8 KB chunks, publishing cumulative bytes sent, which onProgressUpdate turns
 * into a percentage of that total. The result is true only for a 2xx status, false on any
 * IOException; onPostExecute dismisses the dialog and shows a toast.
 */
public class HttpMultipartPost extends AsyncTask<Void, Long, Boolean> {
    private final Context context;
    private final String filePath;
    private final String userId;
    private final String pkService;
    private final String n;
    private final String url;
    private ProgressDialog dialog;
    private long total;

    public HttpMultipartPost(Context context, String filePath, String userId, String pkService,
            String n, String url) {
        this.context = context;
        this.filePath = filePath;
        this.userId = userId;
        this.pkService = pkService;
        this.n = n;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("正在上传...");
        dialog.setCancelable(false);
        dialog.setMax(100);
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... unused) {
        File file = new File(filePath);
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        String type = URLConnection.guessContentTypeFromName(file.getName());
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        text(head, boundary, "userId", userId);
        text(head, boundary, "pkService", pkService);
        text(head, boundary, "n", n);
        write(head, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + file.getName().replace("\"", "") + "\"\r\nContent-Type: "
                + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = null;
        try (InputStream in = new FileInputStream(file)) {
            total = head.size() + file.length() + tail.length;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(total);
            long sent = 0;
            try (OutputStream out = connection.getOutputStream()) {
                head.writeTo(out);
                sent += head.size();
                publishProgress(sent);
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    sent += count;
                    publishProgress(sent);
                }
                out.write(tail);
                publishProgress(sent + tail.length);
            }
            int code = connection.getResponseCode();
            InputStream reply = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (reply != null) {
                try (InputStream r = reply) {
                    byte[] buffer = new byte[8192];
                    while (r.read(buffer) != -1) {
                        // the reply body is not used; only the status tells the outcome
                    }
                }
            }
            return code >= 200 && code < 300;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... sent) {
        if (total > 0) {
            dialog.setProgress((int) (sent[sent.length - 1] * 100 / total));
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // the screen that showed the dialog is already gone
        }
        Toast.makeText(context, ok ? "上传成功" : "上传失败", Toast.LENGTH_SHORT).show();
    }

    private static void text(ByteArrayOutputStream body, String boundary, String name, String value) {
        write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
                + (value == null ? "" : value) + "\r\n");
    }

    private static void write(ByteArrayOutputStream body, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }
}
