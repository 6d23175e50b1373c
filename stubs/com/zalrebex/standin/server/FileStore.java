// Stands in for the app's S3 file storage: path-style buckets and objects under /s3/ (create and check a
// bucket; put, get, head and delete an object; multipart uploads), kept in memory.
package com.zalrebex.standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

class FileStore {
    /**
     * Starts with the bucket that the app's code names ("whitel/wizzy/wizzyfiletransfer" is bucket "whitel"),
     * as it exists on the real storage: the S3 client refuses to create a bucket whose name holds a slash.
     */
    private final Set<String> buckets = new HashSet<>(Set.of("whitel"));
    /** "bucket/key" -> content. */
    private final Map<String, byte[]> objects = new HashMap<>();
    /** upload id -> part number -> content. */
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();

    /** A response with its header names spelled as S3 spells them (the S3 client reads "ETag", "Content-Length"). */
    record Response(int code, Map<String, String> headers, byte[] body) {
    }

    /**
     * Serves one request read from a socket (the request line and headers are already read as head) and
     * answers it on out, closing the connection after it.
     */
    void serve(String head, InputStream in, OutputStream out) throws IOException {
        String[] lines = head.split("\r\n");
        String[] requestLine = lines[0].split(" ");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        byte[] body;
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            body = decodeChunks(readChunked(in));
        } else {
            body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        }
        if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(headers.get("x-amz-content-sha256"))
                || String.valueOf(headers.get("content-encoding")).contains("aws-chunked")) {
            body = decodeChunks(body);
        }
        URI uri = URI.create(requestLine[1]);
        Response response = handle(requestLine[0], uri.getRawPath().substring("/s3/".length()), String.valueOf(uri.getRawQuery()), headers, body);
        StringBuilder reply = new StringBuilder("HTTP/1.1 " + response.code() + " " + (response.code() < 300 ? "OK" : "Error") + "\r\n");
        response.headers().forEach((name, value) -> reply.append(name).append(": ").append(value).append("\r\n"));
        int length = response.body() == null ? 0 : response.body().length;
        reply.append("Content-Length: ").append(length).append("\r\n");
        reply.append("Connection: close\r\n\r\n");
        out.write(reply.toString().getBytes(StandardCharsets.US_ASCII));
        if (!requestLine[0].equals("HEAD") && length > 0) {
            out.write(response.body());
        }
        out.flush();
    }

    private synchronized Response handle(String method, String raw, String query, Map<String, String> headers, byte[] body) {
        // A bucket given with slashes ("a/b/c") is bucket "a" with key prefix "b/c/"; a bucket request ends with "/".
        boolean bucketLevel = raw.endsWith("/") || !raw.contains("/");
        String path = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("/+$", "");
        String bucket = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        if (bucketLevel) {
            switch (method) {
                case "PUT":
                    buckets.add(bucket);
                    return new Response(200, Map.of("Location", "/" + bucket), null);
                case "HEAD":
                case "GET":
                    // A GET on a bucket answers 200 with no body here, where S3 returns an XML
                    // listing of the bucket's objects.
                    return buckets.contains(bucket) ? new Response(200, Map.of(), null) : error(404, "NoSuchBucket");
                case "DELETE":
                    // The bucket goes even while it still holds objects, and those objects stay
                    // stored; S3 refuses to delete a bucket that is not empty and answers 409
                    // BucketNotEmpty.
                    buckets.remove(bucket);
                    return new Response(204, Map.of(), null);
                default:
                    return error(405, "MethodNotAllowed");
            }
        }
        String key = path.substring(bucket.length() + 1);
        String name = bucket + "/" + key;
        switch (method) {
            case "POST":
                if (query.contains("uploads")) {
                    String uploadId = UUID.randomUUID().toString();
                    uploads.put(uploadId, new TreeMap<>());
                    return xml("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                            + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
                }
                // Completion ignores the part list in the request body and the bucket and key the
                // upload was started for, and joins every part uploaded under the id in
                // part-number order; S3 joins only the parts the request lists.
                TreeMap<Integer, byte[]> parts = uploads.remove(param(query, "uploadId"));
                if (parts == null) {
                    return error(404, "NoSuchUpload");
                }
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                parts.values().forEach(all::writeBytes);
                put(bucket, name, all.toByteArray());
                // The ETag is the MD5 of the whole joined object, unlike S3, whose ETag for a
                // multipart object ends in a hyphen and the part count.
                return xml("<CompleteMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><ETag>\""
                        + md5(objects.get(name)) + "\"</ETag></CompleteMultipartUploadResult>");
            case "PUT":
                if (query.contains("uploadId")) {
                    TreeMap<Integer, byte[]> upload = uploads.get(param(query, "uploadId"));
                    if (upload == null) {
                        return error(404, "NoSuchUpload");
                    }
                    upload.put(Integer.parseInt(param(query, "partNumber")), body);
                } else {
                    put(bucket, name, body);
                }
                return new Response(200, Map.of("ETag", "\"" + md5(body) + "\""), null);
            case "GET":
            case "HEAD":
                byte[] data = objects.get(name);
                if (data == null) {
                    return error(404, "NoSuchKey");
                }
                Map<String, String> reply = new LinkedHashMap<>();
                reply.put("Content-Type", "application/octet-stream");
                reply.put("ETag", "\"" + md5(data) + "\"");
                // Last-Modified is the time of this request, not the time the object was stored,
                // which is what S3 gives.
                reply.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
                reply.put("Accept-Ranges", "bytes");
                String range = headers.get("range");
                if (range != null && range.startsWith("bytes=")) {
                    String[] fromTo = range.substring(6).split("-", 2);
                    // A start past the end of the object gives 206 with an empty body here, where
                    // S3 answers 416 InvalidRange.
                    int from = Math.min(Integer.parseInt(fromTo[0]), data.length);
                    int to = fromTo.length > 1 && !fromTo[1].isEmpty() ? Math.min(Integer.parseInt(fromTo[1]), data.length - 1) : data.length - 1;
                    reply.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                    return new Response(206, reply, Arrays.copyOfRange(data, from, Math.max(from, to + 1)));
                }
                return new Response(200, reply, data);
            case "DELETE":
                objects.remove(name);
                return new Response(204, Map.of(), null);
            default:
                return error(405, "MethodNotAllowed");
        }
    }

    /**
     * Storing into a bucket that was never created creates it here, while S3 answers 404
     * NoSuchBucket.
     */
    private void put(String bucket, String name, byte[] data) {
        buckets.add(bucket);
        objects.put(name, data);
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

    /** A standard chunked body as it came, for decodeChunks: up to and including the last, empty chunk. */
    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                line.append((char) c);
            }
            out.writeBytes((line + "\n").getBytes(StandardCharsets.US_ASCII));
            int size = Integer.parseInt(line.toString().split(";")[0].trim(), 16);
            out.writeBytes(in.readNBytes(size + 2));
            if (size == 0 || c == -1) {
                return out.toByteArray();
            }
        }
    }

    private static Response xml(String content) {
        return new Response(200, Map.of("Content-Type", "application/xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + content).getBytes(StandardCharsets.UTF_8));
    }

    private static Response error(int code, String s3Code) {
        return new Response(code, Map.of("Content-Type", "application/xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + s3Code
                + "</Code><Message>" + s3Code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }
}
