/*
 * Resolves host names by sending its own DNS A queries to configurable upstream servers, then
 * opens HTTP or HTTPS connections straight to the resolved IPv4 address. resolveAll checks the
 * shared cache first, then calls query on the primary server and, failing that, the secondary.
 * query builds the packet, exchanges it over UDP, repeats it over TCP when the reply is truncated,
 * and parses the A records. The request methods all go through doRequest, which resolves the host,
 * writes a hand-built HTTP/1.1 request and reads headers and body until the server closes.
 * attachWebView routes a WebView's GET requests through the same path, and every setter that
 * changes servers empties the cache.
 */
package com.mirono;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * LuaDns —— 自定义 DNS 解析 / HTTP(S) 工具库
 *
 *  - 通过指定的上层 NS（UDP 53，截断时转 TCP）解析域名，内置若干预设，也支持自定义 NS。
 *  - 可直连解析出的 IP 发送 HTTP(S) 请求，或接管 WebView 的 GET 请求。
 *  - 不依赖任何第三方库，全部基于 java.net 实现。
 */
public class LuaDns {

    /** 预设 DNS 服务器 */
    public static final String[][] PRESETS = {
        // 名称, IP-1, IP-2
        {"腾讯",   "119.29.29.29",       "182.254.116.116"},
        {"阿里",   "223.5.5.5",          "223.6.6.6"},
        {"360",    "101.226.4.6",        "218.30.118.6"},
        {"114",    "114.114.114.114",    "114.114.115.115"},
        {"百度",   "180.76.76.76",       "180.76.76.76"},
        {"Google", "8.8.8.8",            "8.8.4.4"},
    };

    // 上层 NS（udp 53）。默认走腾讯 dnspod
    private String mServer1 = "119.29.29.29";
    /**
     * Secondary server, asked only when the primary yields no A record or throws.
     */
    private String mServer2 = "182.254.116.116";
    /**
     * Display label only; resolution never reads it.
     */
    private String mPreset = "腾讯";
    /**
     * Milliseconds. Bounds only the DNS socket connect and reads; the HTTP methods pass their own
     * fixed timeouts.
     */
    private int    mTimeout = 5000;
    /**
     * Read only by intercept, so resolve and the http methods work whatever its value.
     */
    private boolean mEnabled = true;

    // 缓存：域名 -> 解析结果
    private final HashMap<String, String> mCache = new HashMap<>();

    /* ============================================================
     *  配置接口
     * ============================================================ */

    /** 返回预设名称列表 */
    public String[] presets() {
        // Returns a new array holding the name column of PRESETS in table order.
        String[] r = new String[PRESETS.length];
        for (int i = 0; i < PRESETS.length; i++) r[i] = PRESETS[i][0];
        return r;
    }

    /** 切换到预设 DNS（按名称或IP匹配） */
    public boolean setPreset(String name) {
        // The trimmed input is compared with each row's name and first address only, so a preset's
        // second address is not accepted as a key.
        if (name == null) return false;
        name = name.trim();
        for (int i = 0; i < PRESETS.length; i++) {
            if (PRESETS[i][0].equals(name) || PRESETS[i][1].equals(name)) {
                mPreset = PRESETS[i][0];
                mServer1 = PRESETS[i][1];
                mServer2 = PRESETS[i][2];
                // Cached answers came from the previous servers, so they are dropped whenever the
                // pair changes.
                clearCache();
                return true;
            }
        }
        return false;
    }

    /** 自定义上层 NS（设置主 NS 时预设名变为"自定义"） */
    public void setServers(String s1, String s2) {
        // A null or blank s1 leaves both the primary and the preset label unchanged, and the same
        // holds for s2, yet the cache is cleared in every case.
        if (s1 != null && s1.trim().length() > 0) {
            mServer1 = s1.trim();
            mPreset = "自定义";
        }
        if (s2 != null && s2.trim().length() > 0) mServer2 = s2.trim();
        clearCache();
    }

    public String getPreset()  { return mPreset; }
    public String getServers() { return mServer1 + " / " + mServer2; }
    public String getServer1() { return mServer1; }
    public String getServer2() { return mServer2; }

    /**
     * Values under 500 are ignored and the previous timeout stays.
     */
    public void setTimeout(int ms) { if (ms >= 500) mTimeout = ms; }
    public int  getTimeout()       { return mTimeout; }

    public void setEnabled(boolean b) { mEnabled = b; }
    public boolean isEnabled()        { return mEnabled; }

    /** 清空缓存 */
    public void clearCache() { synchronized (mCache) { mCache.clear(); } }

    /* ============================================================
     *  解析接口
     * ============================================================ */

    /** 解析域名为 IP（同步）。返回单个 A 记录，cache 命中优先。 */
    public String resolve(String host) {
        // Takes the first entry of resolveAll; on a cache hit this is the single address that was
        // cached.
        String[] r = resolveAll(host);
        if (r == null || r.length == 0) return null;
        return r[0];
    }

    /** 解析域名为 IP，全部 A 记录 */
    public String[] resolveAll(String host) {
        // Null, blank and IP-literal input never reach the network; a literal comes back unchanged
        // in a one-element array.
        if (host == null) return null;
        host = host.trim();
        if (host.length() == 0) return null;
        if (isIpLiteral(host)) return new String[]{host};

        // 缓存命中
        synchronized (mCache) {
            // The cache keeps only the first address of an earlier answer, so a hit returns one
            // address even when the server had sent several.
            String hit = mCache.get(host);
            if (hit != null) return new String[]{hit};
        }

        // 主备切换
        String[] servers = new String[]{mServer1, mServer2};
        // Servers are tried in order, and a null result or any exception moves on to the next. For
        // example, a UDP timeout on the primary makes udpExchange and query return null, and the
        // secondary then gets a fresh packet with a new ID.
        for (int i = 0; i < servers.length; i++) {
            try {
                String[] r = query(servers[i], host);
                if (r != null && r.length > 0) {
                    synchronized (mCache) { mCache.put(host, r[0]); }
                    return r;
                }
            } catch (Throwable e) {
                // 继续尝试下一个 NS
            }
        }
        // Both servers failed or sent no A record; nothing is cached, so the next call queries
        // again.
        return null;
    }

    /** 通过指定服务器解析 */
    public String[] resolveWith(String server, String host) {
        // Bypasses the cache and the configured pair and stores nothing; every failure, including
        // an unusable server string, yields null.
        try { return query(server, host); } catch (Throwable e) { return null; }
    }

    /* ============================================================
     *  DNS 协议实现（UDP 53，截断时转 TCP）
     * ============================================================ */

    private boolean isIpLiteral(String s) {
        if (s.indexOf(':') >= 0) return true; // IPv6
        return s.matches("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$");
    }

    /** 真正发请求的底层实现。 */
    private String[] query(String server, String host) throws Exception {
        // The low 16 bits of the nano clock become the query ID; answers later compares the
        // reply's first two bytes with it.
        int id = (int)(System.nanoTime() & 0xFFFF);
        byte[] req = buildQuery(host, id);

        // 先走 UDP，应答被截断时转 TCP
        byte[] resp = udpExchange(server, req);
        // A missing reply or one shorter than the 12-byte header ends the query with null.
        if (resp == null || resp.length < 12) return null;

        // Bit 0x02 of the third byte is the header's TC flag. When it is set, the same packet is
        // resent over TCP, and the UDP reply is kept if TCP fails or returns fewer than 12 bytes.
        boolean truncated = (resp[2] & 0x02) != 0;
        if (truncated) {
            byte[] tcp = tcpExchange(server, req);
            if (tcp != null && tcp.length >= 12) resp = tcp;
        }

        // The low four bits of the fourth byte are the response code; any non-zero code, such as a
        // name error, gives null instead of parsed records.
        int rcode = resp[3] & 0x0F;
        if (rcode != 0) return null;

        List<String> ips = parseAnswers(resp);
        if (ips.isEmpty()) return null;
        return ips.toArray(new String[0]);
    }

    /** 构造 DNS 查询报文 (RFC 1035) */
    private byte[] buildQuery(String host, int id) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Header
        bo.write((id >> 8) & 0xFF);
        // The ID goes out big-endian, high byte first.
        bo.write(id & 0xFF);
        // FLAGS: 0x0100 = standard query, recursion desired
        bo.write(0x01); bo.write(0x00);
        // QDCOUNT=1, ANCOUNT=NSCOUNT=ARCOUNT=0
        bo.write(0x00); bo.write(0x01);
        bo.write(0x00); bo.write(0x00);  // AN
        bo.write(0x00); bo.write(0x00);  // NS
        bo.write(0x00); bo.write(0x00);  // AR
        // QNAME
        for (String label : host.split("\\.")) {
            byte[] bl = label.getBytes("US-ASCII");
            // Empty or over-63-byte labels are skipped rather than rejected, so "a..com" encodes
            // like "a.com" and a trailing dot adds nothing.
            if (bl.length == 0 || bl.length > 63) continue;
            bo.write(bl.length);
            bo.write(bl, 0, bl.length);
        }
        // The zero-length label ends the name.
        bo.write(0x00);                  // 终止
        bo.write(0x00); bo.write(0x01);  // QTYPE  = A
        bo.write(0x00); bo.write(0x01);  // QCLASS = IN
        return bo.toByteArray();
    }

    /** UDP 一问一答 */
    private byte[] udpExchange(String server, byte[] req) {
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            // Each receive waits at most mTimeout ms; a timeout exception lands in the catch and
            // the exchange returns null.
            ds.setSoTimeout(mTimeout);
            // The server string may be an address or a name; a name is looked up by the system
            // resolver.
            InetAddress dst = InetAddress.getByName(server);
            DatagramPacket out = new DatagramPacket(req, req.length, dst, 53);
            ds.send(out);
            // A datagram longer than 4096 bytes is cut to the buffer size.
            byte[] buf = new byte[4096];
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            // ID 或问题段与请求不符的应答（迟到或伪造）丢弃，继续等
            do {
                // receive shrinks the packet length to what arrived, so it is reset before every
                // wait to allow a full-size datagram.
                in.setLength(buf.length);
                ds.receive(in);
            } while (!answers(req, buf, in.getLength()));
            // Copies only the received bytes out of the larger buffer.
            byte[] r = new byte[in.getLength()];
            System.arraycopy(buf, 0, r, 0, r.length);
            return r;
        } catch (Throwable e) {
            return null;
        } finally {
            // Runs on success, failure and timeout alike, so the local port is always released.
            if (ds != null) try { ds.close(); } catch (Throwable ignore) {}
        }
    }

    /** 应答的 ID 与问题段是否与请求一致 */
    private boolean answers(byte[] req, byte[] resp, int len) {
        // The reply must be at least as long as the request and carry the same ID; then the
        // question bytes after the 12-byte header are compared. ISO-8859-1 maps each byte to one
        // char, so the comparison is byte for byte except that letter case in the name is ignored.
        if (len < req.length || resp[0] != req[0] || resp[1] != req[1]) return false;
        Charset c = Charset.forName("ISO-8859-1");
        return new String(resp, 12, req.length - 12, c).equalsIgnoreCase(new String(req, 12, req.length - 12, c));
    }

    /** TCP 一问一答 (RFC 1035 2-byte length prefix) */
    private byte[] tcpExchange(String server, byte[] req) {
        Socket s = null;
        try {
            s = new Socket();
            // Both the connect and each later read are bounded by mTimeout.
            s.connect(new InetSocketAddress(InetAddress.getByName(server), 53), mTimeout);
            s.setSoTimeout(mTimeout);
            OutputStream os = s.getOutputStream();
            // Two big-endian length bytes precede the message, so a 27-byte query goes out as 0x00
            // 0x1B followed by the packet.
            os.write((req.length >> 8) & 0xFF);
            os.write(req.length & 0xFF);
            os.write(req);
            os.flush();

            InputStream is = s.getInputStream();
            int hi = is.read(); int lo = is.read();
            if (hi < 0 || lo < 0) return null;
            // The reply length comes from its own two-byte prefix, so it is at most 65535.
            int len = (hi << 8) | lo;
            byte[] r = new byte[len];
            int read = 0;
            // read may return fewer bytes than asked, so the loop keeps reading until the
            // announced length has arrived or the stream ends.
            while (read < len) {
                int n = is.read(r, read, len - read);
                if (n < 0) break;
                read += n;
            }
            return r;
        } catch (Throwable e) {
            return null;
        } finally {
            if (s != null) try { s.close(); } catch (Throwable ignore) {}
        }
    }

    // 跳过一段 DNS NAME (可能为指针 0xC0)
    private int skipName(byte[] b, int off) {
        // The counter caps the walk at 256 labels.
        int n = 0;
        while (off < b.length && n++ < 256) {
            int len = b[off] & 0xFF;
            // A zero byte ends an inline name; the offset moves past it.
            if (len == 0) { off++; break; }
            // Top two bits set mark a compression pointer. It always takes two bytes and ends the
            // name here, so the target is never followed.
            if ((len & 0xC0) == 0xC0) { off += 2; break; }
            // Plain label: skip the length byte and that many bytes. Walking 3 www 1 a 3 com 0
            // advances the offset by 4, 2, 4 and then 1.
            off += 1 + len;
        }
        return off;
    }

    /**
     * Collects the IPv4 address of every A record in the answer section; any record that would run
     * past the buffer stops the scan, keeping what was already found.
     */
    private List<String> parseAnswers(byte[] resp) {
        List<String> ips = new ArrayList<>();
        // ANCOUNT from bytes 6 and 7, big-endian.
        int ancount = ((resp[6] & 0xFF) << 8) | (resp[7] & 0xFF);
        int off = 12;
        // Skips exactly one question, which matches what buildQuery sends.
        off = skipName(resp, off);
        off += 4; // QTYPE + QCLASS

        for (int i = 0; i < ancount && off + 10 <= resp.length; i++) {
            off = skipName(resp, off);
            if (off + 10 > resp.length) break;
            // After the name come type (2 bytes), class (2), TTL (4) and RDLENGTH (2), so type
            // sits at off and the data length at off+8; class and TTL are ignored.
            int type    = ((resp[off] & 0xFF) << 8) | (resp[off + 1] & 0xFF);
            int rdlen   = ((resp[off + 8] & 0xFF) << 8) | (resp[off + 9] & 0xFF);
            off += 10;
            if (off + rdlen > resp.length) break;
            if (type == 1 && rdlen == 4) { // A
                ips.add((resp[off] & 0xFF) + "." + (resp[off + 1] & 0xFF) + "."
                    + (resp[off + 2] & 0xFF) + "." + (resp[off + 3] & 0xFF));
            }
            // The data of every record is skipped, so a CNAME ahead of the A records is passed
            // over.
            off += rdlen;
        }
        return ips;
    }

    /* ============================================================
     *  HTTP(S) 请求：域名先经本库解析，再直连解析出的 IP 发送请求
     *
     *  - HTTPS 使用 JSSE 的 SSLSocketFactory 在已建立的 TCP 套接字上握手，
     *    SNI 与证书主机名校验均按原域名进行。
     *  - 简化版支持 GET / POST / 自定义 header / 自定义 body /
     *    返回 String 自动按 Content-Type 判断字符集 / 原始字节。
     *  - 不跟随 30x 重定向。
     * ============================================================ */

    public String[] presetList() { return presets(); }

    /** HTTP(S) GET。失败返回 null。 */
    public String http(String url) {
        // Uses a fixed 8000 ms connect and read timeout. Any status, 404 included, returns the
        // decoded body; only failures give null.
        Resp r = doRequest(url, "GET", null, null, 8000);
        return r == null ? null : new String(r.body, charsetOf(r.headers));
    }

    /**
     * A null or blank method becomes GET inside doRequest; the body is sent as UTF-8.
     */
    public String http(String url, String method, String body) {
        Resp r = doRequest(url, method, body, null, 8000);
        return r == null ? null : new String(r.body, charsetOf(r.headers));
    }

    /** 返回 String[]{statusCode,headers,body} 方便调试 */
    public String[] httpEx(String url, String method, String body, String[] extraHeaders) {
        // Order: status as decimal text, the raw header block including the status line and the
        // closing blank line, then the decoded body.
        Resp r = doRequest(url, method, body, extraHeaders, 8000);
        if (r == null) return null;
        Charset c = charsetOf(r.headers);
        return new String[]{ String.valueOf(r.status), r.headers, new String(r.body, c) };
    }

    /** HTTP HEAD / 状态码检查 */
    public int httpStatus(String url) {
        // A null from HEAD means a connect, TLS or I/O failure, and triggers one GET; -1 comes
        // back only when both fail, and an unparseable status line gives 0.
        Resp r = doRequest(url, "HEAD", null, null, 8000);
        if (r == null) r = doRequest(url, "GET", null, null, 8000);
        return r == null ? -1 : r.status;
    }

    /** 二进制 GET，返回 byte[] */
    public byte[] httpBytes(String url) {
        // Raw body bytes, with chunked framing already removed and no charset decoding.
        Resp r = doRequest(url, "GET", null, null, 8000);
        return r == null ? null : r.body;
    }

    /**
     * The defaults keep headers and body non-null even when nothing is read.
     */
    private static class Resp { int status; String headers = ""; byte[] body = new byte[0]; }

    private Resp doRequest(String url, String method, String body,
                           String[] extraHeaders, int timeout) {
        if (url == null) return null;
        url = url.trim();
        // Without "://", or with a scheme other than http or https in any case, the call returns
        // null before any network use.
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) return null;
        String scheme = url.substring(0, schemeEnd).toLowerCase(Locale.US);
        boolean https = scheme.equals("https");
        if (!https && !scheme.equals("http")) return null;

        int hostStart = schemeEnd + 3;
        String authority = url.substring(hostStart);
        String path = "/";
        int slash = authority.indexOf('/');
        String hostPort;
        if (slash < 0) { hostPort = authority; path = "/"; }
        else { hostPort = authority.substring(0, slash); path = authority.substring(slash); }

        int port = https ? 443 : 80;
        String host = hostPort;
        int colon = hostPort.lastIndexOf(':');
        // The last colon splits off the port unless the authority contains ']', so bracketed IPv6
        // keeps the default port. If the text after the colon is not a number, the exception is
        // swallowed and host and port stay as they were.
        if (colon > 0 && hostPort.indexOf(']') < 0) {
            try {
                port = Integer.parseInt(hostPort.substring(colon + 1).trim());
                host = hostPort.substring(0, colon);
            } catch (Throwable ignore) {}
        }

        String ip = null;
        if (isIpLiteral(host)) ip = host;
        else {
            String[] ips = resolveAll(host);
            if (ips == null || ips.length == 0) return null;
            // Only the first address is used; a failed connect is not retried on the others.
            ip = ips[0]; // 拿到解析的真实 IP，避免走本地 DNS
        }

        if (method == null || method.trim().length() == 0) method = "GET";
        Socket s = null;
        try {
            s = new Socket();
            // The socket connects to the address, not the name, so no system lookup happens for
            // the host.
            s.connect(new InetSocketAddress(ip, port), timeout);
            s.setSoTimeout(timeout);

            if (https) {
                SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // Layering over the connected socket with the original host name sends that name
                // for SNI, and autoClose true makes closing the SSL socket close the plain one
                // too. Reassigning s sends all later writes, reads and the finally block through
                // the encrypted layer.
                SSLSocket ss = (SSLSocket) sf.createSocket(s, host, port, true);
                s = ss;
                // The handshake is forced here so the session exists for the hostname check; a
                // mismatch throws and the catch turns it into null.
                ss.startHandshake();
                // 握手本身不校验主机名，这里确认证书属于 host
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ss.getSession()))
                    throw new SSLException("Hostname mismatch: " + host);
            }

            // Content-Length uses this UTF-8 byte count, not the character count.
            byte[] payload = body == null ? new byte[0] : body.getBytes("UTF-8");
            StringBuilder req = new StringBuilder();
            req.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
            // The Host header keeps the port as written in the URL, e.g. "x.com:8443".
            req.append("Host: ").append(hostPort).append("\r\n");
            req.append("User-Agent: Mozilla/5.0 (Linux; Android) AndLuaX\r\n");
            req.append("Accept: */*\r\n");
            // Asks for an uncompressed body, since nothing here decompresses one.
            req.append("Accept-Encoding: identity\r\n");
            // Lets readBody treat end of stream as end of body when the response gives no length.
            req.append("Connection: close\r\n");
            if (extraHeaders != null)
                for (int i = 0; i < extraHeaders.length; i++) {
                    String h = extraHeaders[i];
                    if (h == null || h.trim().length() == 0) continue;
                    if (h.indexOf('\n') >= 0) continue;  // 防 CRLF 注入
                    // Extra headers are trimmed and written after the fixed ones.
                    req.append(h.trim()).append("\r\n");
                }
            if (payload.length > 0) {
                req.append("Content-Length: ").append(payload.length).append("\r\n");
                // The form content type is added only when no extra header begins with
                // "Content-Type:".
                if (!hasHeader(extraHeaders, "Content-Type"))
                    req.append("Content-Type: application/x-www-form-urlencoded\r\n");
            } else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                // POST and PUT with no body still announce zero length; other bodiless methods get
                // no length line.
                req.append("Content-Length: 0\r\n");
            }
            req.append("\r\n");

            OutputStream os = s.getOutputStream();
            // The header text is encoded one byte per char; the body follows as a separate write.
            os.write(req.toString().getBytes("ISO-8859-1"));
            if (payload.length > 0) os.write(payload);
            os.flush();

            // 解析响应头
            InputStream is = s.getInputStream();
            ByteArrayOutputStream hdr = new ByteArrayOutputStream();
            int b;
            // Reads one byte at a time until CR LF CR LF, so no body byte is consumed and
            // everything after stays in the stream for readBody. If the stream ends first,
            // whatever arrived is taken as the header.
            while ((b = is.read()) != -1) {
                hdr.write(b);
                byte[] hb = hdr.toByteArray();
                int n = hb.length;
                if (n >= 4 && hb[n-4] == '\r' && hb[n-3] == '\n'
                        && hb[n-2] == '\r' && hb[n-1] == '\n') break;
            }
            String headerStr = new String(hdr.toByteArray(), "ISO-8859-1");
            Resp out = new Resp();
            out.headers = headerStr;
            int sp = headerStr.indexOf('\r');
            String statusLine = sp > 0 ? headerStr.substring(0, sp) : headerStr;
            // "HTTP/1.1 404 Not Found" splits on spaces into the status 404; status stays 0 when
            // the second field is missing or not a number.
            String[] sl = statusLine.split(" ");
            if (sl.length >= 2) {
                try { out.status = Integer.parseInt(sl[1].trim()); } catch (Throwable ignore) {}
            }

            out.body = readBody(is, headerStr);
            return out;
        } catch (Throwable e) {
            // Every failure is logged and reported to the public callers only as null.
            e.printStackTrace();
            return null;
        } finally {
            // Closes the SSL layer for HTTPS, which closes the plain socket as well.
            if (s != null) try { s.close(); } catch (Throwable ignore) {}
        }
    }

    private boolean hasHeader(String[] extra, String name) {
        if (extra == null) return false;
        for (String h : extra) {
            if (h == null) continue;
            // Case-insensitive prefix test on "name:"; null entries are skipped.
            if (h.toLowerCase(Locale.US).startsWith(name.toLowerCase(Locale.US) + ":"))
                return true;
        }
        return false;
    }

    private byte[] readBody(InputStream is, String headers) throws Exception {
        String h = headers.toLowerCase(Locale.US);
        // Chunked mode is chosen when "chunked" appears anywhere after the first
        // "transfer-encoding:" in the lowered header block.
        boolean chunked = h.indexOf("transfer-encoding:") >= 0
                && h.indexOf("chunked") > h.indexOf("transfer-encoding:");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (chunked) {
            while (true) {
                String size = readLine(is);
                if (size == null) break;
                int sz = 0;
                // The size is hex, and extensions after ';' are dropped, so "1a;x=y" means 26
                // bytes. An unparseable size ends reading and returns what was collected.
                try { sz = Integer.parseInt(size.trim().split(";")[0].trim(), 16); }
                catch (Throwable e) { break; }
                // The zero-size chunk ends the body; trailer lines after it are never read.
                if (sz <= 0) break;
                // One buffer of at most 8192 bytes is reused across reads within a chunk.
                byte[] buf = new byte[Math.min(sz, 8192)];
                int p = 0;
                while (p < sz) {
                    int n = is.read(buf, 0, Math.min(buf.length, sz - p));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    p += n;
                }
                // Consumes the line break that follows each chunk's data.
                readLine(is); // 吃掉 \r\n
            }
            return out.toByteArray();
        }

        int clIdx = h.indexOf("content-length:");
        int len = -1;
        if (clIdx >= 0) {
            int e = h.indexOf('\r', clIdx);
            if (e < 0) e = h.length();
            // The value runs to the next CR; a missing or unparseable length leaves -1, and the
            // body is then read until the server closes.
            try { len = Integer.parseInt(h.substring(clIdx + "content-length:".length(), e).trim()); }
            catch (Throwable ignore) { len = -1; }
        }
        byte[] buf = new byte[8192];
        int n;
        int total = 0;
        while ((n = is.read(buf)) >= 0) {
            out.write(buf, 0, n);
            total += n;
            // Stops as soon as the declared length has arrived, without waiting for the close.
            if (len >= 0 && total >= len) break;
        }
        byte[] r = out.toByteArray();
        // A read can bring more than declared; with length 100 and 120 bytes read, only the first
        // 100 are returned.
        if (len >= 0 && r.length > len) {
            byte[] t = new byte[len];
            System.arraycopy(r, 0, t, 0, len);
            return t;
        }
        return r;
    }

    /**
     * LF ends the line and CR is dropped anywhere in it; null only when the stream ended before
     * any byte, so an empty line gives "".
     */
    private String readLine(InputStream is) throws Exception {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1) {
            if (b == '\n') break;
            if (b == '\r') continue;
            s.write(b);
        }
        if (b == -1 && s.size() == 0) return null;
        return new String(s.toByteArray(), "ISO-8859-1");
    }

    /**
     * Takes the first "charset=" anywhere in the header block and stops at ';', CR, LF or a space,
     * then drops quotes, so 'text/html; charset="gbk"' gives "gbk". A missing, unknown or
     * unsupported name falls back to UTF-8.
     */
    private Charset charsetOf(String headers) {
        try {
            String lower = headers.toLowerCase(Locale.US);
            int idx = lower.indexOf("charset=");
            if (idx >= 0) {
                int e = idx + 8;
                while (e < lower.length() && lower.charAt(e) != ';'
                        && lower.charAt(e) != '\r' && lower.charAt(e) != '\n'
                        && lower.charAt(e) != ' ') e++;
                String cn = lower.substring(idx + 8, e).replace("\"", "").trim();
                if (cn.length() > 0) return Charset.forName(cn);
            }
        } catch (Throwable ignore) {}
        return Charset.forName("UTF-8");
    }

    /**
     * Finds the first place where the lowered headers contain "name:" and returns the trimmed text
     * up to the next CR, or null when absent; offsets found in the lowered copy are applied to the
     * original string.
     */
    private String headerValue(String headers, String name) {
        String lower = headers.toLowerCase(Locale.US);
        String key = name.toLowerCase(Locale.US) + ":";
        int idx = lower.indexOf(key);
        if (idx < 0) return null;
        int e = headers.indexOf('\r', idx);
        if (e < 0) e = headers.length();
        return headers.substring(idx + key.length(), e).trim();
    }

    /* ============================================================
     *  WebView 接管：让 WebView 内的 http(s) GET 请求走本库解析并由本库发送。
     *  传入 null 时不做任何操作。
     * ============================================================ */

    public void attachWebView(WebView webView) {
        if (webView == null) return;
        try {
            // 设置我们的 WebViewClient
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // A null from intercept lets WebView load the request itself.
                    return intercept(request, view);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void detachWebView(WebView webView) {
        if (webView == null) return;
        try {
            // Installs a plain WebViewClient; any client set before attach is not restored.
            webView.setWebViewClient(new WebViewClient());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private WebResourceResponse intercept(WebResourceRequest req, WebView view) {
        // With the flag off every request is left to WebView, so mEnabled switches interception
        // only.
        if (!mEnabled) return null;
        if (req == null) return null;
        try {
            String url = req.getUrl() == null ? null : req.getUrl().toString();
            if (url == null) return null;
            String method = req.getMethod();
            if (method == null) method = "GET";
            // 只拦截 GET
            if (!method.equalsIgnoreCase("GET")) return null;

            String lower = url.toLowerCase(Locale.US);
            // Other schemes, such as data or file, pass through untouched.
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) return null;

            // 把 WebView 已有的请求头抠出来
            Map<String, String> wh = req.getRequestHeaders();
            String[] extras = null;
            if (wh != null && !wh.isEmpty()) {
                List<String> list = new ArrayList<>();
                for (Map.Entry<String, String> en : wh.entrySet()) {
                    if (en.getKey() == null) continue;
                    String k = en.getKey().toLowerCase(Locale.US);
                    // 这些头由 doRequest 自行设置
                    if (k.equals("accept-encoding") || k.equals("connection")
                        || k.equals("host") || k.equals("content-length")) continue;
                    // The four skipped names would duplicate lines that doRequest writes itself;
                    // all other values go through as WebView gave them.
                    list.add(en.getKey() + ": " + en.getValue());
                }
                extras = list.toArray(new String[0]);
            }

            // Uses a 10000 ms timeout. A null here, from DNS, connect or TLS failure, hands the
            // request back to WebView.
            Resp r = doRequest(url, "GET", null, extras, 10000);
            if (r == null) return null;

            String ct = headerValue(r.headers, "Content-Type");
            // Defaults when the response has no Content-Type.
            String mime = "text/html";
            String enc  = "utf-8";
            if (ct != null) {
                int sem = ct.indexOf(';');
                mime = sem >= 0 ? ct.substring(0, sem) : ct;
                mime = mime.trim();
                int idx = ct.toLowerCase(Locale.US).indexOf("charset=");
                if (idx >= 0) {
                    // Everything after "charset=" is kept, minus quotes: "text/html;
                    // charset=\"GBK\"" gives mime "text/html" and enc "GBK".
                    enc = ct.substring(idx + 8).replace("\"", "").trim();
                }
            }
            if (mime.length() == 0) mime = "text/html";

            // 响应头（Set-Cookie、缓存头等）交回 WebView；正文已解开分块，不带 Transfer-Encoding
            Map<String, String> rh = new HashMap<>();
            String[] lines = r.headers.split("\r\n");
            // Starts at 1 to skip the status line; lines without a colon, or with one at the
            // start, are skipped.
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c <= 0) continue;
                String k = lines[i].substring(0, c).trim(), v = lines[i].substring(c + 1).trim();
                if (k.equalsIgnoreCase("Transfer-Encoding")) continue;
                String old = rh.get(k);
                // Repeated names are joined with ", ", so Set-Cookie lines "a=1" and "b=2" become
                // "a=1, b=2"; keys are case-sensitive, so "set-cookie" and "Set-Cookie" stay
                // separate.
                rh.put(k, old == null ? v : old + ", " + v);
            }
            // The body goes back as an in-memory stream, with the parsed status and a phrase from
            // reason.
            return new WebResourceResponse(mime, enc, r.status, reason(r.status), rh,
                new ByteArrayInputStream(r.body));
        } catch (Throwable e) {
            // Any exception, including one from building the response, lets WebView load the
            // request itself.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Common codes get their standard phrase, any other 2xx gets "OK" and everything else "Err",
     * so the phrase is never empty.
     */
    private String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 204: return "No Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
        }
        if (code >= 200 && code < 300) return "OK";
        return "Err";
    }
}
