package com.vk.admin.utils;

import java.io.File;
import java.util.List;

/**
 * Posts one file to an upload URL as a multipart form field; returns the response body, or null
 * when the upload fails.
 */
public class HttpUploader {

    public String upload(String url, File file, String fieldName) {
        try {
            MultipartUploader uploader = new MultipartUploader(url, "UTF-8");
            uploader.addFilePart(fieldName, file);
            List<String> lines = uploader.finish();
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                // Lines are joined with '\n' and no trailing newline: ["a", "b"] gives "a\nb". An
                // empty body gives "", so null always means failure.
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            AdminLog.logError("upload failed: " + e);
            return null;
        }
    }
}
