// Stands in for the weibo client's server (ConstService.SER_URL, ServerConst.PUBLISH_URL/PORTRAIT_URL, the mall
// pages): the HTTP side, on NanoHTTPD (its header names keep their case, as the client's socket uploader and
// downloader look for "Content-Length:"). Requests arrive through the JVM's http.proxyHost/http.proxyPort (absolute
// URIs) or directly (Host header); only the path counts. Not part of the program.
package stubs.weibo;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WeiboServer {
	public final WeiboApi api = new WeiboApi();
	final NanoHTTPD http;
	WeiboServer(int port) {
		http = new NanoHTTPD(port) {
			@Override
			public Response serve(IHTTPSession s) { return WeiboServer.this.serve(s); }
			@Override
			protected boolean useGzipWhenAccepted(Response r) { return false; }
		};
	}
	/** Starts on the port (0 picks a free one) with the seed data loaded. */
	public static WeiboServer start(int port) throws IOException {
		WeiboServer s = new WeiboServer(port);
		s.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		s.api.seed("http://127.0.0.1:" + s.port() + "/");
		return s;
	}
	public int port() { return http.getListeningPort(); }
	/** Points this JVM's HTTP traffic (the client's hosts) at the server. */
	public WeiboServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}
	public void stop() { http.stop(); }
	public static void main(String[] args) throws IOException, InterruptedException {
		WeiboServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("weibo stand-in server listening on port " + s.port() + " (client: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
		Thread.currentThread().join();
	}
	/** One request: the action (last path segment), the merged query / vdata / form parameters and the body. */
	static class Req {
		String action, path, body, raw, host;
		byte[] bytes = new byte[0];
		boolean vdata;
		final Map<String, String> p = new HashMap<>();
		WeiboApi.User me;
		String s(String k) { String v = p.get(k); return v == null || v.isEmpty() ? null : v; }
		long l(String k) { try { return Long.parseLong(p.get(k).trim()); } catch (Exception e) { return -1; } }
		int i(String k) { return (int) l(k); }
		void form(String q) {
			if (q != null)
				for (String kv : q.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
				}
		}
	}
	NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession s) {
		try {
			Req r = new Req();
			String uri = s.getUri();
			int h = uri.indexOf("://");
			r.host = h < 0 ? s.getHeaders().get("host") : uri.substring(h + 3, uri.indexOf('/', h + 3) < 0 ? uri.length() : uri.indexOf('/', h + 3));
			r.path = h < 0 ? uri : uri.substring(h + 3 + r.host.length());
			r.action = r.path.substring(r.path.lastIndexOf('/') + 1);
			r.raw = s.getQueryParameterString();
			String len = s.getHeaders().get("content-length"), ct = s.getHeaders().get("content-type");
			r.bytes = new byte[len == null ? 0 : Integer.parseInt(len.trim())];
			for (int n = 0, k; n < r.bytes.length && (k = s.getInputStream().read(r.bytes, n, r.bytes.length - n)) > 0; n += k);
			r.body = new String(r.bytes, StandardCharsets.UTF_8);
			r.form(r.raw);
			if (ct != null && ct.contains("x-www-form-urlencoded")) r.form(r.body);
			String range = s.getHeaders().get("range");
			byte[] file = api.file(r.path, range == null || range.replaceAll("\\D", "").startsWith("0"));
			if (file != null) return file(r.path, file, range);
			String out, type = "text/xml; charset=utf-8";
			try {
				checkSum(r);
				String vdata = r.p.remove("vdata");
				if (vdata != null) {
					String d = new String(vdata(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(vdata.trim())), StandardCharsets.UTF_8);
					int a = d.indexOf("vlk&"), b = d.lastIndexOf("&vlk");
					r.form(d.substring(a + 4, b > a ? b : d.length()));
					r.vdata = true;
				}
				out = api.call(r);
				if (out.startsWith("{")) type = "application/json; charset=utf-8";
				else if (out.startsWith("<!DOCTYPE")) type = "text/html; charset=utf-8";
			} catch (WeiboApi.Fail f) {
				out = WeiboApi.fail(f);
			}
			byte[] data = out.getBytes(StandardCharsets.UTF_8);
			if (r.vdata) {
				data = Base64.getEncoder().encode(vdata(Cipher.ENCRYPT_MODE, data));
				type = "application/x-vdata";
			}
			return response(NanoHTTPD.Response.Status.OK, type, data);
		} catch (Exception e) {
			e.printStackTrace();
			return response(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "server error".getBytes());
		}
	}
	/** The client signs everything after '?' with the salt it was handed: "&sn=" + md5(query + salt). */
	void checkSum(Req r) {
		int i = r.raw == null ? -1 : r.raw.lastIndexOf("&sn=");
		if (i >= 0 && !md5((r.raw.substring(0, i) + api.salt).getBytes(StandardCharsets.UTF_8)).equals(r.raw.substring(i + 4)))
			throw new WeiboApi.Fail("40010", "请求校验失败");
		r.p.remove("sn");
	}
	/** A stored video or picture, whole or from a "bytes=a-[b]" range (206), 416 past its end. */
	static NanoHTTPD.Response file(String path, byte[] f, String range) {
		int a = 0, b = f.length - 1;
		if (range != null && range.trim().startsWith("bytes=")) {
			String[] ab = range.trim().substring(6).split("-", 2);
			a = ab[0].trim().isEmpty() ? 0 : Integer.parseInt(ab[0].trim());
			if (ab.length > 1 && !ab[1].trim().isEmpty()) b = Math.min(Integer.parseInt(ab[1].trim()), b);
		}
		if (a >= f.length && f.length > 0) {
			NanoHTTPD.Response res = response(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", new byte[0]);
			res.addHeader("Content-Range", "bytes */" + f.length);
			return res;
		}
		byte[] part = new byte[Math.max(0, b - a + 1)];
		System.arraycopy(f, a, part, 0, part.length);
		NanoHTTPD.Response res = response(range == null ? NanoHTTPD.Response.Status.OK : NanoHTTPD.Response.Status.PARTIAL_CONTENT,
				path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : path.endsWith(".xml") ? "text/xml; charset=utf-8" : "image/jpeg", part);
		if (range != null) res.addHeader("Content-Range", "bytes " + a + "-" + b + "/" + f.length);
		return res;
	}
	static NanoHTTPD.Response response(NanoHTTPD.Response.IStatus status, String type, byte[] data) {
		InputStream in = new ByteArrayInputStream(data);
		NanoHTTPD.Response res = NanoHTTPD.newFixedLengthResponse(status, type, in, data.length);
		res.addHeader("Accept-Ranges", "bytes");
		return res;
	}
	static String dec(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; } }
	/** The vdata coding of the client's vlk_code (AES/CBC/PKCS5, then Base64) with the key, vector and pad it holds without its native library: all zero. */
	static byte[] vdata(int mode, byte[] d) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
			return c.doFinal(d);
		} catch (Exception e) {
			throw new WeiboApi.Fail("40010", "vdata无法解码");
		}
	}
	static String md5(byte[] d) {
		StringBuilder sb = new StringBuilder();
		try { for (byte b : MessageDigest.getInstance("MD5").digest(d)) sb.append(String.format("%02x", b)); } catch (Exception e) { throw new IllegalStateException(e); }
		return sb.toString();
	}
}
