/*
 * Stand-in for the maker's two servers, which can't be had here: the category server
 * (search.vendor.example/app_category.php, plain http on port 80) and the app server
 * (app.vendor.example: featured_app_v2.php and the images its feed names, https on port 443).
 * stubs/hosts points both names at 127.0.0.1. TLS uses the JVM's default SSL context, which the
 * tests' javax.net.ssl.keyStore and trustStore settings point at vendor.p12, a self-signed
 * certificate for both names. Its answers come from a data folder: categories.txt ("package
 * category" lines), apps.json (the feed's apps) and images/.
 */
package vendor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class VendorServer implements HttpHandler {
	private final File dataDir;
	private final List<String> askedPackages = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private HttpsServer appServer;

	public VendorServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/app_category.php", this);
		server.start();
		try {
			appServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			appServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		appServer.createContext("/", this);
		appServer.start();
	}

	public void stop() {
		server.stop(0);
		appServer.stop(0);
	}

	/** Every package name the category server has been asked about, in order. */
	public List<String> askedPackages() {
		return new ArrayList<String>(askedPackages);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/app_category.php")) {
			reply(exchange, 200, categories(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		} else if (path.equals("/featured_app_v2.php")) {
			JsonObject feed = new JsonObject();
			feed.addProperty("version_code", 1);
			feed.addProperty("popup_version", "1");
			feed.add("apps", JsonParser.parseString(text(new File(dataDir, "apps.json"))));
			reply(exchange, 200, feed.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			File image = new File(new File(dataDir, "images"), new File(path).getName());
			if (path.startsWith("/images/") && image.isFile()) {
				reply(exchange, 200, Files.readAllBytes(image.toPath()));
			} else {
				reply(exchange, 404, new byte[0]);
			}
		}
	}

	/** One {pkg_name, category} a package of the form's pkgs[] fields; unlisted ones get -1. */
	private byte[] categories(String form) throws IOException {
		Map<String, Integer> known = new HashMap<String, Integer>();
		for (String line : text(new File(dataDir, "categories.txt")).split("\n")) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2 && !line.startsWith("#")) {
				known.put(fields[0], Integer.valueOf(fields[1]));
			}
		}
		List<Map<String, Object>> answer = new ArrayList<Map<String, Object>>();
		for (String pair : form.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2 && URLDecoder.decode(field[0], "UTF-8").equals("pkgs[]")) {
				String pkgName = URLDecoder.decode(field[1], "UTF-8");
				askedPackages.add(pkgName);
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("pkg_name", pkgName);
				row.put("category", known.containsKey(pkgName) ? known.get(pkgName) : -1);
				answer.add(row);
			}
		}
		return new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
	}

	private static String text(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
