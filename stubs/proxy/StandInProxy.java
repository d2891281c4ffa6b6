/*
 * A stand-in for the proxy server, which cannot be had here: it speaks the client's protocol on a
 * socket on this machine (and, when asked, over HTTP POSTs, the client's http variant). It
 * answers a key request with an encryption key of its own, signed with its own signing key (the
 * client learns that modulus from the "key" system property); it decrypts the client's secret,
 * derives the same keys, checks and writes the MAC'd, encrypted packets, and answers each request
 * stream: an HTTP request is forwarded to the URL it names and the real response is framed as
 * NetworkRequest reads it (a parsed request's XML as element and text events; a download as its
 * length, then its bytes from the offset asked; a fetch that fails, an unreachable host or a
 * download's error status, ends its stream empty); a page request gets the page it fetched as a
 * plain document of its status, its title, a line for each text, link, text field and submit
 * button, each image it fetched (its data, and a drawn record at its size), and the link section
 * (with an image block for each image, its type guessed from its name, and a submit block with
 * each button's name and value). It lays out nothing else.
 */
package proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInProxy implements Runnable {
    private static final BigInteger THREE = BigInteger.valueOf(3);
    private final SecureRandom random = new SecureRandom();
    private final BigInteger signN, signD, encN, encD;
    private final ServerSocket server;
    private com.sun.net.httpserver.HttpServer web;
    /** How long the keys it hands out stay valid, from now; negative gives an expired key. */
    public volatile long keyLifetime = 24L * 3600 * 1000;
    /** Set to make the MAC of the handshake reply wrong. */
    public volatile boolean badMac;
    /** Set to end a page's stream that many bytes before its document ends. */
    public volatile int cut;
    /** The salt of the last key request: the MAC keys start from it. */
    private byte[] salt = new byte[8];

    public StandInProxy(int port) throws IOException {
        BigInteger[] sign = rsa(1280);
        BigInteger[] enc = rsa(1024);
        signN = sign[0];
        signD = sign[1];
        encN = enc[0];
        encD = enc[1];
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "stand-in proxy");
        thread.setDaemon(true);
        thread.start();
    }

    /** An RSA key of exactly that many bits with exponent 3: the modulus and the private exponent. */
    private BigInteger[] rsa(int bits) {
        while (true) {
            BigInteger p = BigInteger.probablePrime(bits / 2, random);
            BigInteger q = BigInteger.probablePrime(bits / 2, random);
            BigInteger n = p.multiply(q);
            BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
            if (n.bitLength() == bits && phi.gcd(THREE).equals(BigInteger.ONE)) {
                return new BigInteger[] {n, THREE.modInverse(phi)};
            }
        }
    }

    /** The signing modulus in hex, as the client's "key" property takes it. */
    public String signingModulus() {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes(signN, 160)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Also serves the http variant on that port: each POST's body is read as the socket's bytes
     * would be, and what the stand-in answers goes back as the response.
     */
    public void http(int port) throws IOException {
        web = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", port), 0);
        web.createContext("/", exchange -> {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try {
                serve(new Session(exchange.getRequestBody(), reply));
            } catch (Exception e) {
                // the body has ended
            }
            exchange.sendResponseHeaders(200, reply.size());
            try (OutputStream out = exchange.getResponseBody()) {
                reply.writeTo(out);
            }
        });
        web.start();
    }

    public void close() throws IOException {
        server.close();
        if (web != null) {
            web.stop(0);
        }
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread connection = new Thread(() -> {
                    try {
                        serve(new Session(socket.getInputStream(), socket.getOutputStream()));
                    } catch (Exception e) {
                        // the client went away or broke the protocol: drop the connection
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }, "stand-in proxy connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static byte[] bytes(BigInteger n, int length) {
        byte[] b = n.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(b.length, length);
        System.arraycopy(b, b.length - copy, out, length - copy, copy);
        return out;
    }

    private static void writeIntArray(DataOutputStream out, byte[] b) throws IOException {
        out.writeShort(b.length / 4);
        out.write(b);
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RC4, after the 1024 bytes that both sides drop. */
    static final class Rc4 {
        private final byte[] s = new byte[256];
        private int i, j;

        Rc4(byte[] key) {
            for (int k = 0; k < 256; k++) {
                s[k] = (byte) k;
            }
            for (int k = 0, m = 0; k < 256; k++) {
                m = (m + key[k % key.length] + s[k]) & 0xff;
                byte t = s[k];
                s[k] = s[m];
                s[m] = t;
            }
            process(new byte[1024], 0, 1024);
        }

        void process(byte[] b, int off, int len) {
            for (int k = 0; k < len; k++) {
                i = (i + 1) & 0xff;
                j = (j + s[i]) & 0xff;
                byte t = s[i];
                s[i] = s[j];
                s[j] = t;
                b[off + k] ^= s[(s[i] + s[j]) & 0xff];
            }
        }
    }

    /** One connection's session: the keys, the counters and the request headers it was sent. */
    private final class Session {
        final DataInputStream in;
        final OutputStream out;
        byte[] clientMac, serverMac;
        Rc4 clientKey, serverKey;
        int clientSeq, serverSeq;
        final Object[] headers = new Object[81];
        final int[] intHeaders = new int[81];
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int requestTotal = -1;

        Session(InputStream in, OutputStream out) {
            this.in = new DataInputStream(in);
            this.out = out;
        }

        /** Reads one packet: its type, stream and payload; a wrong MAC ends the connection. */
        Object[] readPacket() throws IOException {
            byte[] head = new byte[6];
            in.readFully(head);
            clientKey.process(head, 0, 6);
            int length = (head[4] & 0xff) << 8 | head[5] & 0xff;
            byte[] body = new byte[length];
            in.readFully(body);
            clientKey.process(body, 0, length);
            byte[] expected = hmac(clientMac, int32(clientSeq++), new byte[] {head[4], head[5]}, body);
            for (int k = 0; k < 4; k++) {
                if (expected[k] != head[k]) {
                    throw new IOException("MAC");
                }
            }
            byte[] payload = new byte[length - 2];
            System.arraycopy(body, 2, payload, 0, length - 2);
            return new Object[] {body[0] & 0xff, body[1] & 0xff, payload};
        }

        synchronized void writePacket(int type, int stream, byte[] payload, int off, int len) throws IOException {
            byte[] frame = new byte[len + 8];
            frame[4] = (byte) (len + 2 >> 8);
            frame[5] = (byte) (len + 2);
            frame[6] = (byte) type;
            frame[7] = (byte) stream;
            System.arraycopy(payload, off, frame, 8, len);
            byte[] body = new byte[len + 4];
            System.arraycopy(frame, 4, body, 0, len + 4);
            System.arraycopy(hmac(serverMac, int32(serverSeq++), body), 0, frame, 0, 4);
            serverKey.process(frame, 0, frame.length);
            out.write(frame);
            out.flush();
        }

        /** Sends data on a stream in packets of at most 1012 bytes, then ends the request and the stream. */
        void answer(int stream, byte[] data) throws IOException {
            for (int off = 0; off < data.length; off += 1012) {
                writePacket(10, stream, data, off, Math.min(1012, data.length - off));
            }
            writePacket(9, stream, new byte[0], 0, 0);
            writePacket(6, stream, new byte[0], 0, 0);
        }
    }

    /** An int as four bytes, high first. */
    private static byte[] int32(int n) {
        return new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    private void serve(Session session) throws Exception {
        DataInputStream in = session.in;
        int type = in.readUnsignedByte();
        if (type == 1 && (type = in.readUnsignedByte()) == 2) {
            type = in.readUnsignedByte();
        }
        if (type == 0) {
            keyReply(session);
            type = in.readUnsignedByte();
        }
        if (type != 1) {
            return;
        }
        handshake(session);
        while (true) {
            Object[] packet = session.readPacket();
            int kind = (Integer) packet[0];
            if (kind == 22) {
                requestData(session, (Integer) packet[1], (byte[]) packet[2]);
            }
        }
    }

    /** Answers a key request: a fresh expiry, the signature of expiry and key, and the key. */
    private void keyReply(Session session) throws IOException {
        session.in.readFully(salt);
        session.in.readInt();
        long expire = System.currentTimeMillis() + keyLifetime;
        byte[] modulus = bytes(encN, 128);
        MessageDigest sha = sha256();
        sha.update(int32((int) (expire >> 32)));
        sha.update(int32((int) expire));
        sha.update(modulus);
        byte[] padded = new byte[160];
        java.util.Arrays.fill(padded, (byte) 0xff);
        padded[0] = 0;
        padded[1] = 1;
        padded[160 - 33] = 0;
        System.arraycopy(sha.digest(), 0, padded, 128, 32);
        byte[] signature = bytes(new BigInteger(1, padded).modPow(signD, signN), 160);
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(rest);
        data.writeLong(expire);
        writeIntArray(data, signature);
        writeIntArray(data, modulus);
        DataOutputStream out = new DataOutputStream(session.out);
        out.write(2);
        out.writeInt(rest.size());
        out.write(rest.toByteArray());
        out.flush();
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the session message, derives the keys, checks the client's MAC and answers with its own. */
    private void handshake(Session session) throws IOException {
        DataInputStream in = session.in;
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(1);
        byte[] fixed = new byte[8 + 4];
        in.readFully(fixed);
        plain.write(fixed);
        int seq = in.readUnsignedShort();
        plain.write(seq >> 8);
        plain.write(seq);
        byte[] encrypted = new byte[128];
        in.readFully(encrypted);
        plain.write(encrypted);
        byte[] block = bytes(new BigInteger(1, encrypted).modPow(encD, encN), 128);
        if (block[0] != 0 || block[1] != 2 || block[128 - 33] != 0) {
            throw new IOException("secret");
        }
        byte[] secret = java.util.Arrays.copyOfRange(block, 96, 128);

        byte[] seed = new byte[64];
        seed[0] = (byte) (seq >> 16);
        seed[1] = (byte) seq;
        byte[] a = hmac(secret, seed);
        byte[][] keys = new byte[4][];
        for (int k = 0; k < 4; k++) {
            keys[k] = hmac(secret, a, seed);
            a = hmac(secret, a);
        }
        session.clientMac = keys[0];
        session.serverMac = keys[1];
        session.clientKey = new Rc4(keys[2]);
        session.serverKey = new Rc4(keys[3]);

        byte[] length = new byte[2];
        in.readFully(length);
        session.clientKey.process(length, 0, 2);
        byte[] cookie = new byte[(length[0] & 0xff) << 8 | length[1] & 0xff];
        in.readFully(cookie);
        session.clientKey.process(cookie, 0, cookie.length);
        byte[] mac = new byte[16];
        in.readFully(mac);
        session.clientKey.process(mac, 0, 16);
        plain.write(length);
        plain.write(cookie);
        byte[] handshake = plain.toByteArray();
        byte[] expected = hmac(session.clientMac, salt, handshake);
        for (int k = 0; k < 16; k++) {
            if (expected[k] != mac[k]) {
                throw new IOException("MAC");
            }
        }
        byte[] reply = java.util.Arrays.copyOf(hmac(session.serverMac, salt, handshake), 4);
        if (badMac) {
            reply[0] ^= 1;
        }
        session.serverKey.process(reply, 0, 4);
        session.out.write(3);
        session.out.write(reply);
        session.out.flush();
    }

    /** Gathers a stream's request data; once it is all there, reads its headers and answers it. */
    private void requestData(Session session, int stream, byte[] payload) throws IOException {
        int off = 0;
        if (session.requestTotal < 0) {
            session.requestTotal = (payload[0] & 0xff) << 24 | (payload[1] & 0xff) << 16 | (payload[2] & 0xff) << 8
                    | payload[3] & 0xff;
            session.request.reset();
            off = 4;
        }
        session.request.write(payload, off, payload.length - off);
        if (session.request.size() < session.requestTotal) {
            return;
        }
        session.requestTotal = -1;
        DataInputStream entries = new DataInputStream(new java.io.ByteArrayInputStream(session.request.toByteArray()));
        while (entries.available() > 0) {
            int tag = entries.readUnsignedByte();
            int slot = entries.readUnsignedShort();
            if (tag == 0) {
                byte[] b = new byte[entries.readUnsignedByte()];
                entries.readFully(b);
                session.headers[slot] = new String(b, StandardCharsets.UTF_8);
            } else if (tag == 1) {
                byte[] b = new byte[entries.readInt()];
                entries.readFully(b);
                session.headers[slot] = b;
            } else {
                session.intHeaders[slot] = tag == 2 ? entries.readUnsignedByte() : entries.readInt();
                session.headers[slot] = null;
            }
        }
        int kind = session.intHeaders[29];
        byte[] answer;
        try {
            answer = kind == 0 ? page(session) : kind == 2 ? download(session) : fetch(session);
        } catch (IOException e) {
            // A fetch that failed ends only its stream, with nothing on it.
            answer = new byte[0];
        }
        session.answer(stream, answer);
    }

    /** The bytes that the URL names. */
    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Answers a download: the file's whole length, then its bytes from the offset in slot 37. */
    private byte[] download(Session session) throws IOException {
        byte[] file = get(text(session.headers[53]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(int32(file.length));
        int offset = Math.min(session.intHeaders[37], file.length);
        out.write(file, offset, file.length - offset);
        return out.toByteArray();
    }

    /** Answers a page request: the page that the URL names, made into a document with the status it came with. */
    private byte[] page(Session session) throws IOException {
        String url = text(session.headers[53]);
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = http.getResponseCode() >= 400 ? http.getErrorStream() : http.getInputStream();
        byte[] document = document(url, in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "", http.getResponseCode());
        return java.util.Arrays.copyOf(document, document.length - cut);
    }

    private static void writeNumber(DataOutputStream out, int n) throws IOException {
        out.writeByte(n >> 16);
        out.writeShort(n);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeShort(b.length);
        out.write(b);
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("(?i)\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : "";
    }

    /**
     * The document stream that the client's load reads: the status record, then the body. The
     * body is the header (title, URL, page width), one content block, the data of the images it
     * could fetch, a drawn record a line for each text, link, text field, submit button and fetched
     * image of the page, the link section (a link block with its URL, an input block pointing at
     * its field record, a submit block with the button's name and value, an image block with its
     * URL and type) and the link section's offsets.
     */
    public static byte[] document(String url, String html, int status) throws IOException {
        Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(html);
        String name = title.find() ? title.group(1).trim() : url;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.write(new byte[] {15, 0, (byte) 240, 0, 0, 0, 0, 0, 0, 0, 0});
        writeString(body, name);
        body.writeShort(0);
        writeString(body, url);
        writeString(body, url);
        body.write(new byte[] {0, 0, 0, 0, (byte) 240});
        Matcher m = Pattern.compile("(?is)<a\\s([^>]*)>(.*?)</a>|<input\\s([^>]*)>|<img\\s([^>]*)>"
                + "|<button\\b([^>]*)>(.*?)</button>|<[^>]*>|([^<]+)").matcher(html.replaceAll("(?is)<head>.*?</head>", ""));
        List<Object[]> items = new java.util.ArrayList<>();
        while (m.find()) {
            String text = m.group(2) != null ? m.group(2) : m.group(6) != null ? m.group(6) : m.group(7) != null ? m.group(7) : "";
            // A submit input or a button is a submit node, shown as its label.
            boolean submit = m.group(5) != null || m.group(3) != null && attribute(m.group(3), "type").equalsIgnoreCase("submit");
            if (submit && m.group(3) != null) {
                text = attribute(m.group(3), "value");
            }
            if (m.group(3) != null || m.group(4) != null || !text.trim().isEmpty()) {
                items.add(new Object[] {m.group(1), text.trim(), submit ? null : m.group(3), m.group(4),
                        submit ? (m.group(3) != null ? m.group(3) : m.group(5)) : null, null});
            }
        }
        body.writeByte('M');
        body.writeByte('C');
        writeNumber(body, 14);
        body.write(new byte[] {0, 1, (byte) 255, 0, 0, 0, 0, 0});
        writeNumber(body, items.size() * 20 + 20);
        body.write(new byte[] {1, 0, 1});
        // Each image's data, its length and the bytes the web server gave, in a block the reader
        // skips; the image's drawn record points at it.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Object[] item : items) {
            if (item[3] != null) {
                try {
                    byte[] image = get(new URL(new URL(url), attribute((String) item[3], "src")).toString());
                    java.awt.image.BufferedImage size = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(image));
                    item[5] = new int[] {bytes.size() + 4 + data.size(), size != null ? size.getWidth() : 0,
                            size != null ? size.getHeight() : 0};
                    new DataOutputStream(data).writeShort(image.length);
                    data.write(image);
                } catch (IOException e) {
                    // not fetched: the image has its link-section block only
                }
            }
        }
        if (data.size() > 0) {
            body.writeByte('S');
            writeNumber(body, data.size());
            body.write(data.toByteArray());
        }
        ByteArrayOutputStream linkBytes = new ByteArrayOutputStream();
        DataOutputStream links = new DataOutputStream(linkBytes);
        int y = 0, last = 0, drawnY = -2;
        for (Object[] item : items) {
            String text = (String) item[1];
            int[] image = (int[]) item[5];
            int at = bytes.size();
            int width = item[2] != null ? 100 : item[3] != null ? 16 : 7 * text.length();
            int block = item[3] != null ? 'i' : item[0] != null ? 'L' : item[2] != null ? 'I' : item[4] != null ? 'S' : 0;
            if (block != 0) {
                last = linkBytes.size();
                links.writeByte(block);
                links.writeByte(1);
                links.writeShort(4);
                writeNumber(links, y + 2);
                links.writeShort(width);
                writeNumber(links, 16);
            }
            // The drawn record's head: its tag, its area from the last drawn record's, its colour.
            // An image is drawn only when fetched, at its own size (16 square when unknown).
            int drawn = item[3] == null ? (item[2] != null ? 'F' : 'T') : image != null ? 'I' : 0;
            if (drawn != 0) {
                body.writeByte(drawn);
                body.writeShort(drawnY < 0 ? 4 : 0);
                writeNumber(body, y - drawnY);
                drawnY = y;
                body.writeShort(image != null && image[1] > 0 ? image[1] : width);
                writeNumber(body, image != null && image[2] > 0 ? image[2] : 16);
                body.writeInt(image != null ? 0xFFCCCCCC : item[0] != null ? 0xFF0000EE : 0xFF000000);
            }
            if (item[3] != null) {
                String src = attribute((String) item[3], "src");
                String type = URLConnection.guessContentTypeFromName(src);
                writeString(links, new URL(new URL(url), src).toString());
                links.writeByte(type != null ? 1 : 0);
                if (type != null) {
                    links.writeByte('t');
                    writeString(links, type);
                }
                if (image != null) {
                    // No tiling, no flags, its data's offset from the header's last number (240),
                    // its id and its size.
                    body.write(new byte[] {0, 0, 0});
                    writeNumber(body, image[0] - 240);
                    body.writeByte(image[1] > 0 ? 2 : 1);
                    body.writeByte('c');
                    body.writeShort(4);
                    body.writeInt(image[0]);
                    if (image[1] > 0) {
                        body.writeByte('z');
                        body.writeShort(4);
                        body.writeShort(image[1]);
                        body.writeShort(image[2]);
                    }
                }
            } else if (item[2] != null) {
                body.writeByte('x');
                body.writeByte(0);
                writeString(body, attribute((String) item[2], "name"));
                writeString(body, attribute((String) item[2], "value"));
                writeNumber(body, 0);
                links.writeShort(3);
                writeNumber(links, at);
                links.writeByte(0);
            } else {
                body.writeByte(0);
                writeString(body, text);
                if (item[0] != null) {
                    writeString(links, new URL(new URL(url), attribute((String) item[0], "href")).toString());
                    links.writeByte(0);
                } else if (item[4] != null) {
                    writeString(links, attribute((String) item[4], "name"));
                    links.writeByte(1);
                    links.writeByte('t');
                    writeString(links, attribute((String) item[4], "value"));
                }
            }
            y += 20;
        }
        body.writeByte('S');
        writeNumber(body, linkBytes.size());
        int linkStart = bytes.size();
        linkBytes.writeTo(body);
        body.writeByte('L');
        writeNumber(body, 0);
        writeNumber(body, linkBytes.size() > 0 ? linkStart : 0);
        writeNumber(body, linkStart + last);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        writeNumber(out, bytes.size() + 12);
        // The command section: the status record (loaded, and the HTTP status).
        writeNumber(out, 6);
        out.writeByte(76);
        out.writeShort(3);
        out.writeByte('O');
        out.writeShort(status);
        writeNumber(out, bytes.size());
        bytes.writeTo(out);
        return stream.toByteArray();
    }

    private static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }

    /** Makes the request that the headers describe and frames the real response. */
    private byte[] fetch(Session session) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(text(session.headers[53])).openConnection();
        Object body = session.headers[64];
        if (body instanceof byte[] && ((byte[]) body).length > 0) {
            http.setDoOutput(true);
            if (session.headers[42] != null) {
                http.setRequestProperty("Content-Type", text(session.headers[42]));
            }
            http.getOutputStream().write((byte[]) body);
        }
        int status = http.getResponseCode();
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(framed);
        out.write(1);
        out.writeShort(status);
        out.writeUTF("");
        out.writeUTF(http.getResponseMessage() != null ? http.getResponseMessage() : "");
        int pairs = 0;
        for (Map.Entry<String, List<String>> e : http.getHeaderFields().entrySet()) {
            pairs += e.getKey() != null ? e.getValue().size() : 0;
        }
        out.writeShort(pairs);
        for (Map.Entry<String, List<String>> e : http.getHeaderFields().entrySet()) {
            if (e.getKey() != null) {
                for (String value : e.getValue()) {
                    out.writeUTF(e.getKey());
                    out.writeUTF(value);
                }
            }
        }
        InputStream content = status >= 400 ? http.getErrorStream() : http.getInputStream();
        if (session.intHeaders[37] == 1) {
            parse(content, out);
        } else {
            out.write(0);
            if (content != null) {
                content.transferTo(out);
            }
        }
        return framed.toByteArray();
    }

    /**
     * A parsed request (the one that carries 1 in slot 37) gets its reply as XML events: 1 start,
     * 2 an element's name and attributes, 3 text, 4 an element's end, 5 the end, or 6 an error.
     */
    private static void parse(InputStream content, DataOutputStream out) throws IOException {
        try {
            javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().parse(content,
                    new org.xml.sax.helpers.DefaultHandler() {
                        public void startDocument() throws org.xml.sax.SAXException {
                            write(1, null);
                        }

                        public void startElement(String uri, String local, String name,
                                org.xml.sax.Attributes attributes) throws org.xml.sax.SAXException {
                            write(2, name);
                            try {
                                out.writeShort(attributes.getLength());
                                for (int i = 0; i < attributes.getLength(); i++) {
                                    out.writeUTF(attributes.getQName(i));
                                    out.writeUTF(attributes.getValue(i));
                                }
                            } catch (IOException e) {
                                throw new org.xml.sax.SAXException(e);
                            }
                        }

                        public void characters(char[] text, int start, int length) throws org.xml.sax.SAXException {
                            write(3, new String(text, start, length));
                        }

                        public void endElement(String uri, String local, String name) throws org.xml.sax.SAXException {
                            write(4, null);
                        }

                        public void endDocument() throws org.xml.sax.SAXException {
                            write(5, null);
                        }

                        private void write(int record, String text) throws org.xml.sax.SAXException {
                            try {
                                out.write(record);
                                if (text != null) {
                                    out.writeUTF(text);
                                }
                            } catch (IOException e) {
                                throw new org.xml.sax.SAXException(e);
                            }
                        }
                    });
        } catch (Exception e) {
            out.write(6);
            out.writeUTF(String.valueOf(e.getMessage()));
        }
    }
}
