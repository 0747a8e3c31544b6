package scoreserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the game's score server, for development and tests. It keeps the submitted
 * scores in memory (and in a file when one is named on the command line), ranks them by games won
 * per game (ties: fewer played first, then name) and answers on the loopback address, path /scores:
 *   ?op=submit&id=ID&name=NAME&s=P0,W0,...,P4,W4 stores the player's games played and won of the
 *   five games and replies with the player's id, a new one when ID is empty.
 *   ?op=list&id=ID replies one row a line, "game rank played won own name": per game, of the
 *   players who played it, the top ten and the row of player ID when it ranks lower.
 * Run: java -cp target/classes scoreserver.ScoreServer PORT [FILE]
 */
public final class ScoreServer {

	private static HttpServer server;
	private static File file;
	/** Players by id: the name and the ten numbers of the last submit. */
	private static final Map<String, String> names = new HashMap<String, String>();
	private static final Map<String, int[]> scores = new HashMap<String, int[]>();
	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		if (args.length > 1 && (file = new File(args[1])).exists())
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split("\t");
				store(f[0], f[1], f[2]);
			}
		start(Integer.parseInt(args[0]));
	}

	/** Starts serving on the port (0: any free one) and returns the port. */
	public static synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/scores", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				byte[] reply;
				int status = 200;
				try {
					reply = answer(x.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
				} catch (Exception e) {
					status = 400;
					reply = "bad request\n".getBytes(StandardCharsets.UTF_8);
				}
				x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				x.sendResponseHeaders(status, reply.length);
				OutputStream out = x.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	/** Stops serving and forgets the scores. */
	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
		names.clear();
		scores.clear();
	}

	private static synchronized String answer(String query) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String id = q.get("id");
		if ("submit".equals(q.get("op"))) {
			if (id.length() == 0)
				id = Long.toString(random.nextLong() >>> 1, 36);
			store(id, q.get("name"), q.get("s"));
			if (file != null) {
				StringBuilder out = new StringBuilder();
				for (String key : names.keySet())
					out.append(key).append('\t').append(names.get(key)).append('\t').append(join(scores.get(key))).append('\n');
				Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
			}
			return id + "\n";
		}
		if (!"list".equals(q.get("op")))
			throw new IllegalArgumentException();
		StringBuilder out = new StringBuilder();
		for (int g = 0; g < 5; g++) {
			final int won = g * 2 + 1;
			List<String> rows = new ArrayList<String>();
			for (String key : names.keySet())
				if (scores.get(key)[won - 1] > 0)
					rows.add(key);
			Collections.sort(rows, new Comparator<String>() {
				public int compare(String a, String b) {
					int[] s = scores.get(a);
					int[] t = scores.get(b);
					return s[won] != t[won] ? t[won] - s[won] : s[won - 1] != t[won - 1] ? s[won - 1] - t[won - 1] : names.get(a).compareTo(names.get(b));
				}
			});
			for (int rank = 1; rank <= rows.size(); rank++) {
				String key = rows.get(rank - 1);
				if (rank <= 10 || key.equals(id))
					out.append(g).append(' ').append(rank).append(' ').append(scores.get(key)[won - 1]).append(' ').append(scores.get(key)[won])
							.append(key.equals(id) ? " 1 " : " 0 ").append(names.get(key)).append('\n');
			}
		}
		return out.toString();
	}

	/** Keeps a player's name (printable, at most 10 characters) and ten non-negative numbers. */
	private static void store(String id, String name, String numbers) {
		String[] f = numbers.split(",");
		int[] s = new int[10];
		for (int i = 0; i < 10; i++)
			if ((s[i] = Integer.parseInt(f[i])) < 0)
				throw new IllegalArgumentException();
		name = name.replaceAll("[\\p{Cntrl}]", "").trim();
		if (!id.matches("[0-9a-z]{1,20}") || name.length() == 0 || f.length != 10)
			throw new IllegalArgumentException();
		names.put(id, name.length() > 10 ? name.substring(0, 10) : name);
		scores.put(id, s);
	}

	private static String join(int[] s) {
		StringBuilder out = new StringBuilder();
		for (int v : s)
			out.append(out.length() > 0 ? "," : "").append(v);
		return out.toString();
	}
}
