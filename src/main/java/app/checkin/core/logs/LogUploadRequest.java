/*
 * Builds a Volley POST whose body is put together from a folder's files and hands the raw
 * NetworkResponse to the listener on success. Volley calls getBody when it sends the request, so
 * the files are read at send time, not at construction. getBodyContentType announces the same
 * boundary that separates the parts. Errors reach the error listener passed to the superclass.
 */
package app.checkin.core.logs;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Sends every file directly inside a folder (the app's logs, the SDK's logs and photos) as one
 * multipart/form-data POST, one "files[]" part per file.
 */
public class LogUploadRequest extends Request<NetworkResponse> {
    /**
     * One value per request: the content type and every part delimiter read this field, so header
     * and body always agree.
     */
    private final String boundary = "----LogUpload" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;
    private final File folder;

    public LogUploadRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener, File folder) {
        super(method, url, errorListener);
        this.listener = listener;
        this.folder = folder;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // listFiles gives null for a missing or unreadable folder; the body then holds only the
        // closing delimiter. Subfolders are skipped, so their files are not sent.
        File[] files = folder.listFiles();
        try {
            if (files != null) {
                for (File file : files) {
                    if (!file.isFile()) {
                        continue;
                    }
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files[]\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    // Each file is read whole into memory, so the body is the sum of the file
                    // sizes plus one header block per part.
                    body.write(Files.readAllBytes(file.toPath()));
                    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            // The closing delimiter has a trailing "--", which ends the multipart body.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("UploadSupport", "reading log files: " + e);
            // getBody cannot throw a checked IOException, so a read failure is logged and rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
        return body.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Whatever Volley treats as success is passed on unchanged, with cache headers taken from
        // the response.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
