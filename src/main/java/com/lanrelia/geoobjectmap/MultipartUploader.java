/*
 * Builds a multipart/form-data body in memory from string fields and files, POSTs it over
 * HttpURLConnection, and returns the connection so the caller can read the response. The whole
 * body is assembled first, so its exact byte length can go into Content-Length. Each part opens
 * with the shared boundary line, and a closing boundary ends the body. Interruption is checked
 * before connecting and again after the response code arrives, and any I/O failure is rethrown as
 * UploadException.
 */
package com.lanrelia.geoobjectmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MultipartUploader {
    public class UploadException extends IOException {
        public UploadException(String msg) { super(msg); }
    }

    /**
     * One boundary is chosen per process when the class loads, and every upload uses it in both
     * the part separators and the Content-Type header.
     */
    private static final String boundary = String.format("%x", new Random().hashCode());

    public HttpURLConnection upload(String urlString, Map fields) throws IOException, InterruptedException {
        // Same as uploadMultipart, with no file parts.
        return uploadMultipart(urlString, fields, null);
    }

    public HttpURLConnection uploadMultipart(String urlString, Map fields, Map files)
            throws IOException, InterruptedException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Добавление текстовых полей в запрос
        if(fields != null)
            for(Object o: fields.keySet()) {
                // Keys and values must be Strings. For key city, value Paris and boundary B, the
                // part is the line --B, then the line Content-Disposition: form-data; name="city",
                // then an empty line, then Paris and a line break.
                String key = (String)o, val = (String)fields.get(key);
                baos.write(String.format("%s%s%s", "--", boundary, "\r\n").getBytes("UTF-8"));
                baos.write(String.format("Content-Disposition: form-data; name=\"%s\"%s", key, "\r\n").getBytes("UTF-8"));
                baos.write("\r\n".getBytes("UTF-8"));
                baos.write(val.getBytes("UTF-8"));
                baos.write("\r\n".getBytes("UTF-8"));
            }

        // Добавление файлов в запрос
        if(files != null)
            for(Object o: files.keySet()) {
                String key = (String)o;
                File file = (File)files.get(key);
                // Entries whose value is null, or is not an existing regular file, are left out of
                // the body without error.
                if(file != null && file.isFile() && file.exists()) {
                    baos.write(String.format("%s%s%s", "--", boundary, "\r\n").getBytes("UTF-8"));
                    baos.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s",
                            key, file.getName(), "\r\n").getBytes("UTF-8"));
                    baos.write(String.format("Content-Type: application/octet-stream%s", "\r\n").getBytes("UTF-8"));
                    baos.write("\r\n".getBytes("UTF-8"));
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                        byte[] buf = new byte[1024];
                        int n;
                        // The file is copied in 1024-byte chunks until read returns -1. The stream
                        // is closed even if reading throws, and a failure while closing is
                        // ignored.
                        while((n = fis.read(buf)) != -1)
                            baos.write(buf, 0, n);
                    } finally {
                        try {
                            if (fis != null) fis.close();
                        } catch (Exception e) {
                        }
                    }
                    baos.write("\r\n".getBytes("UTF-8"));
                }
            }

        // Закрываем boundary
        baos.write(String.format("%s%s%s%s", "--", boundary, "--", "\r\n").getBytes("UTF-8"));

        byte[] buf = baos.toByteArray();
        int payloadBodySize = buf.length;

        HttpURLConnection httpUrlConnection = null;
        BufferedOutputStream bos = null;
        boolean succeeded = false;

        try {
            if(Thread.interrupted())
                throw new InterruptedException();
            httpUrlConnection = (HttpURLConnection)new URL(urlString).openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setReadTimeout(180000);
            httpUrlConnection.setConnectTimeout(180000);
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));
            httpUrlConnection.setRequestProperty("Content-Length", String.valueOf(payloadBodySize));
            httpUrlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

            bos = new BufferedOutputStream(httpUrlConnection.getOutputStream());
            bos.write(buf);
            bos.flush();
            bos.close();

            // getResponseCode waits for the server's reply, and anything other than 200 counts as
            // an error. The UploadException thrown here is caught by the handler below and
            // rethrown with the same message.
            if(httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new UploadException("HTTP " + httpUrlConnection.getResponseCode() + " ERROR");
            if(Thread.interrupted())
                throw new InterruptedException();
            succeeded = true;
        } catch (IOException e) {
            // InterruptedException is not an IOException, so it passes through unchanged, and the
            // finally block still disconnects.
            throw new UploadException(e.getMessage());
        } finally {
            try { if(bos != null) bos.close(); } catch (Exception e) {}
            // При успехе соединение остаётся открытым для чтения ответа
            if(!succeeded)
                try { if(httpUrlConnection != null) httpUrlConnection.disconnect(); } catch (Exception e) {}
        }

        return httpUrlConnection;
    }
}
