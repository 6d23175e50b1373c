// Stands in for the app's S3 file storage: path-style buckets and objects under /s3/ (create and check a
// bucket; put, get, head and delete an object; multipart uploads), kept in memory.
package com.zalrebex.standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

class FileStore {
    private final Set<String> buckets = new HashSet<>();
    /** "bucket/key" -> content. */
    private final Map<String, byte[]> objects = new HashMap<>();
    /** upload id -> part number -> content. */
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();

    synchronized void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath().substring("/s3/".length());
        // A bucket given with slashes ("a/b/c") is bucket "a" with key prefix "b/c/"; a bucket request ends with "/".
        boolean bucketLevel = raw.endsWith("/") || !raw.contains("/");
        String path = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("/+$", "");
        String bucket = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        String query = String.valueOf(ex.getRequestURI().getQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        if (isChunked(ex)) {
            body = decodeChunks(body);
        }
        String method = ex.getRequestMethod();
        if (bucketLevel) {
            if (method.equals("PUT")) {
                buckets.add(bucket);
                StandInServer.send(ex, 200, "application/xml", new byte[0]);
            } else if (method.equals("HEAD") || method.equals("GET")) {
                if (buckets.contains(bucket)) {
                    StandInServer.send(ex, 200, "application/xml", new byte[0]);
                } else {
                    error(ex, 404, "NoSuchBucket");
                }
            } else if (method.equals("DELETE")) {
                buckets.remove(bucket);
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else {
                error(ex, 405, "MethodNotAllowed");
            }
            return;
        }
        String key = path.substring(bucket.length() + 1);
        String name = bucket + "/" + key;
        switch (method) {
            case "POST":
                if (query.contains("uploads")) {
                    String uploadId = UUID.randomUUID().toString();
                    uploads.put(uploadId, new TreeMap<>());
                    xml(ex, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                            + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
                } else {
                    TreeMap<Integer, byte[]> parts = uploads.remove(param(query, "uploadId"));
                    if (parts == null) {
                        error(ex, 404, "NoSuchUpload");
                        return;
                    }
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    parts.values().forEach(all::writeBytes);
                    put(bucket, name, all.toByteArray());
                    xml(ex, "<CompleteMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><ETag>\""
                            + md5(objects.get(name)) + "\"</ETag></CompleteMultipartUploadResult>");
                }
                return;
            case "PUT":
                if (query.contains("uploadId")) {
                    TreeMap<Integer, byte[]> parts = uploads.get(param(query, "uploadId"));
                    if (parts == null) {
                        error(ex, 404, "NoSuchUpload");
                        return;
                    }
                    parts.put(Integer.parseInt(param(query, "partNumber")), body);
                } else {
                    put(bucket, name, body);
                }
                ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                StandInServer.send(ex, 200, "application/xml", new byte[0]);
                return;
            case "GET":
            case "HEAD":
                byte[] data = objects.get(name);
                if (data == null) {
                    error(ex, 404, "NoSuchKey");
                    return;
                }
                ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                String range = ex.getRequestHeaders().getFirst("Range");
                if (range != null && range.startsWith("bytes=")) {
                    String[] fromTo = range.substring(6).split("-", 2);
                    int from = Integer.parseInt(fromTo[0]);
                    int to = fromTo.length > 1 && !fromTo[1].isEmpty() ? Math.min(Integer.parseInt(fromTo[1]), data.length - 1) : data.length - 1;
                    byte[] part = java.util.Arrays.copyOfRange(data, Math.min(from, data.length), Math.max(from, to + 1));
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                    StandInServer.send(ex, 206, "application/octet-stream", part);
                } else {
                    StandInServer.send(ex, 200, "application/octet-stream", data);
                }
                return;
            case "DELETE":
                objects.remove(name);
                ex.sendResponseHeaders(204, -1);
                ex.close();
                return;
            default:
                error(ex, 405, "MethodNotAllowed");
        }
    }

    private void put(String bucket, String name, byte[] data) {
        buckets.add(bucket);
        objects.put(name, data);
    }

    private static boolean isChunked(HttpExchange ex) {
        return "STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(ex.getRequestHeaders().getFirst("x-amz-content-sha256"))
                || String.valueOf(ex.getRequestHeaders().getFirst("Content-Encoding")).contains("aws-chunked");
    }

    /** The payload of an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... until size 0. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void xml(HttpExchange ex, String content) throws IOException {
        StandInServer.send(ex, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + content).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String s3Code) throws IOException {
        StandInServer.send(ex, code, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + s3Code
                + "</Code><Message>" + s3Code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }
}
