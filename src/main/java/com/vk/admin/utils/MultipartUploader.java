/*
 * Builds a multipart/form-data POST from file parts added in order, streams each file to the URL
 * with a fixed content length, and returns the response body as lines. addFilePart fills two
 * parallel lists, names and files, that finish reads by index. setListener is optional and must be
 * called before finish to take effect. finish first works out the exact body size so the
 * connection can stream without buffering, then reports progress in whole percents and ends with
 * onComplete or onError.
 */
package com.vk.admin.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends files as multipart/form-data by POST to an upload_url given by the API, and returns the
 * server's answer line by line.
 */
public class MultipartUploader {

    /**
     * Upload events; onProgress gets the percentage of bytes sent.
     */
    public interface ProgressListener {
        void onProgress(int progress);

        void onComplete();

        void onError();
    }

    private static final String LINE_END = "\r\n";

    private final String url;
    private final String charset;
    /**
     * Built from the current time at construction, so every part of one upload shares it; it
     * separates the parts and also goes into the Content-Type header.
     */
    private final String boundary;
    private final List<String> names = new ArrayList<>();
    private final List<File> files = new ArrayList<>();
    private ProgressListener listener;

    public MultipartUploader(String url, String charset) {
        this.url = url;
        this.charset = charset;
        this.boundary = "----upload" + System.currentTimeMillis();
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void addFilePart(String fieldName, File file) {
        names.add(fieldName);
        files.add(file);
    }

    /**
     * Sends the parts added so far and reads the response. Throws IOException when the server
     * cannot be reached or answers with an HTTP error.
     */
    public List<String> finish() throws IOException {
        // First pass: each part header is encoded once and kept, so the bytes counted into total
        // are exactly the bytes written later.
        List<byte[]> heads = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            String head = "--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + names.get(i) + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: " + java.net.URLConnection.guessContentTypeFromName(file.getName()) + LINE_END
                    + "Content-Transfer-Encoding: binary" + LINE_END + LINE_END;
            byte[] bytes = head.getBytes(charset);
            heads.add(bytes);
            // Each part adds its header bytes, the file size and the CRLF after the file; for
            // example, a 40-byte header and a 1000-byte file add 1042.
            total += bytes.length + file.length() + LINE_END.length();
        }
        // The closing boundary ends with two dashes, and its length joins total so the declared
        // length covers the whole body.
        byte[] tail = ("--" + boundary + "--" + LINE_END).getBytes(charset);
        total += tail.length;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            // If the bytes written differ from total, the connection fails, so both passes must
            // stay in step.
            connection.setFixedLengthStreamingMode(total);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream out = connection.getOutputStream();
            long sent = 0;
            int lastProgress = -1;
            byte[] buffer = new byte[8192];
            for (int i = 0; i < files.size(); i++) {
                out.write(heads.get(i));
                sent += heads.get(i).length;
                InputStream in = new FileInputStream(files.get(i));
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        sent += read;
                        // Percent of the whole body, headers included. Example: with a 1042-byte
                        // body, after a 40-byte header and one 1000-byte read, 1040*100/1042 gives
                        // 99; the CRLF and tail written later trigger no progress call, and
                        // lastProgress skips repeated values.
                        int progress = (int) (sent * 100 / total);
                        if (listener != null && progress != lastProgress) {
                            lastProgress = progress;
                            listener.onProgress(progress);
                        }
                    }
                } finally {
                    // Closed in finally so a failed write does not leave the file open.
                    in.close();
                }
                out.write(LINE_END.getBytes(charset));
            }
            out.write(tail);
            out.flush();
            out.close();

            // Reading the status completes the request; any code other than 200, even another 2xx,
            // calls onError and throws.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                if (listener != null) listener.onError();
                throw new IOException("Server returned status " + status);
            }
            List<String> response = new ArrayList<>();
            // The response is decoded with the same charset used for the part headers.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            if (listener != null) listener.onComplete();
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
