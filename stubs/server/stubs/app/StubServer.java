// Stands in for the program's server (api.*, upload.*, media-host.* and the down/servlet download host):
// the HTTP side. Requests arrive through the JVM's http.proxyHost/http.proxyPort setting (absolute URIs)
// or directly (Host header); only the path counts. Not part of the program.
package stubs.app;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
	final HttpServer http;
	final ExecutorService pool = Executors.newCachedThreadPool();
	public final Api api = new Api();

	StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
	}

	/** Starts on the port (0 picks a free one) with the seed data loaded. */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		Seed.run(s.api);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Points this JVM's HTTP traffic (the program's hosts) at the server. */
	public StubServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub server listening on port " + s.port()
				+ " (program: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
	}

	void serve(HttpExchange ex) throws IOException {
		try {
			String uri = ex.getRequestURI().toString();
			int i = uri.indexOf("://");
			if (i > 0 && i < uri.indexOf('/')) {
				int s = uri.indexOf('/', i + 3);
				uri = s < 0 ? "" : uri.substring(s);
			}
			int q = uri.indexOf('?');
			if (q < 0)
				q = uri.indexOf('&');
			String path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("^/+", "");
			if (path.startsWith("down/servlet/")) {
				download(ex, Api.dec(path.substring(13)));
				return;
			}
			Api.Req r = new Api.Req(path, q < 0 ? null : uri.substring(q + 1));
			r.body(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
			int status = 200;
			String text;
			try {
				Object out = api.handle(r);
				text = out instanceof Api.Raw ? ((Api.Raw) out).text : envelope(out);
			} catch (Api.Err e) {
				status = e.code == Api.NOT_FOUND && e.getMessage().equals(Api.NO_API) ? 404 : 200;
				text = "{\"code\":" + e.code + ",\"msg\":" + JSON.toJSONString(e.getMessage()) + "}";
			}
			send(ex, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8", "{\"code\":500,\"msg\":\"server error\"}".getBytes());
		} finally {
			ex.close();
		}
	}

	/** {code:0,msg,[next_offsets],content} with content last, as JsonHelper cuts it out. */
	static String envelope(Object content) {
		StringBuilder sb = new StringBuilder("{\"code\":0,\"msg\":\"ok\",");
		if (content instanceof Api.Paged) {
			sb.append("\"next_offsets\":").append(JSON.toJSONString(((Api.Paged) content).next)).append(',');
			content = ((Api.Paged) content).list;
		}
		return sb.append("\"content\":").append(JSON.toJSONString(content)).append('}').toString();
	}

	void download(HttpExchange ex, String path) throws IOException {
		byte[] f = api.file(path);
		if (f == null) {
			send(ex, 404, "application/json; charset=utf-8", ("{\"code\":" + Api.NOT_FOUND + ",\"msg\":\"文件不存在\"}").getBytes(StandardCharsets.UTF_8));
			return;
		}
		int a = 0, b = f.length - 1, status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && f.length > 0) {
			String[] ab = range.substring(6).split("-", 2);
			a = ab[0].isEmpty() ? 0 : Math.min(Integer.parseInt(ab[0].trim()), b);
			if (ab.length > 1 && !ab[1].trim().isEmpty())
				b = Math.min(Integer.parseInt(ab[1].trim()), b);
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + f.length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		String type = ext.equals("mp4") ? "video/mp4" : ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
				: ext.equals("json") ? "application/json" : "application/octet-stream";
		byte[] part = new byte[Math.max(0, b - a + 1)];
		System.arraycopy(f, a, part, 0, part.length);
		send(ex, status, type, part);
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(data);
			}
	}
}
