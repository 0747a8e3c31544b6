import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Online high scores: plain text over HTTP GET, run by MenuScreen.runLoader on its own thread.
 * Any failure sets MenuScreen.loadState to 1, which the panel's painter then shows.
 * Requests (parameters URL-encoded, replies UTF-8):
 *   ?op=submit&id=ID&name=NAME&s=P0,W0,...,P4,W4 sends the games played and won of the five games
 *   in panel order (ID empty before the first submit); the reply is one line, the player's id.
 *   ?op=list&id=ID replies one row a line, "game rank played won own name" (own is 1 on the
 *   player's own row): per game the top ten, and the player's row when it ranks lower.
 */
public final class NetworkLoader {

	/** The server address: system property scores.url; online is off when it is empty. */
	public static String serverUrl;
	public static boolean onlineEnabled;
	/** The player's id given by the server on the first submit; App saves it. */
	public static String playerId;
	/** Address of the requests of the current load. */
	private static String address;

	public static void init() {
		serverUrl = System.getProperty("scores.url");
		// Unset, a built-in address is used; set to an empty string, online is off.
		if (serverUrl == null)
			serverUrl = "http://localhost:8180/scores";
		onlineEnabled = serverUrl.length() > 0;
	}

	public static void openUrl(String url) {
		address = url;
	}

	/** Addresses a host of the domain in system property scores.domain; fails when none is set. */
	public static void openHost(String host) {
		String domain = System.getProperty("scores.domain");
		// Without a domain the load fails and the address stays as it was.
		if (domain == null || domain.length() == 0)
			MenuScreen.loadState = 1;
		else
			openUrl("http://" + host + "." + domain + "/scores");
	}

	public static void submitScore() {
		StringBuffer s = new StringBuffer();
		for (int c = 0; c < 5; c++) {
			// Each slot holds games played, then games won, in two entries.
			int slot = MenuScreen.scoreSlotFor(c) * 2;
			s.append(c == 0 ? "" : ",").append(CardGame.statistics[slot]).append(',').append(CardGame.statistics[slot + 1]);
		}
		String id = request("submit&name=" + encode(CardGame.playerName) + "&s=" + s).trim();
		// trim drops the reply's line end; an empty reply or one of several lines is no id.
		if (id.length() == 0 || id.indexOf('\n') >= 0)
			MenuScreen.loadState = 1;
		else if (MenuScreen.loadState == 0)
			playerId = id;
	}

	public static void fetchScores() {
		String reply = request("list");
		try {
			for (int g = 0; g < 5; g++)
				CardGame.scoreRows[g] = 0;
			for (int start = 0, end; start < reply.length(); start = end + 1) {
				if ((end = reply.indexOf('\n', start)) < 0)
					end = reply.length();
				String line = reply.substring(start, end).trim();
				if (line.length() == 0)
					continue;
				int[] v = new int[5];
				int at = 0;
				// Five numbers each end at a space, and the name is the rest of the line, spaces
				// included: "2 1 40 12 0 A B" gives game 2, rank 1, 40 played, 12 won, own 0, name
				// "A B". A short line or a bad number lands in the catch below.
				for (int i = 0; i < 5; i++) {
					int next = line.indexOf(' ', at);
					v[i] = Integer.parseInt(line.substring(at, next));
					at = next + 1;
				}
				int row = CardGame.scoreRows[v[0]];
				// At most eleven rows a game, the top ten and the player's own; further rows are
				// dropped.
				if (row < 11) {
					System.arraycopy(v, 1, CardGame.scoreTable[v[0]][row], 0, 4);
					CardGame.scoreNames[v[0]][row] = line.substring(at);
					CardGame.scoreRows[v[0]]++;
				}
			}
		} catch (Exception e) {
			MenuScreen.loadState = 1;
		}
	}

	/** Sends one request unless a step failed before; returns the reply, or "" on failure. */
	private static String request(String op) {
		HttpConnection c = null;
		InputStream in = null;
		// Once a step has failed, the later ones send nothing.
		if (MenuScreen.loadState != 0)
			return "";
		try {
			// The operation is joined with ? or &, depending on whether the address already has a
			// query; a null playerId encodes as empty.
			c = (HttpConnection) Connector.open(address + (address.indexOf('?') < 0 ? "?op=" : "&op=") + op + "&id=" + encode(playerId));
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception();
			in = c.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;)
				out.write(b);
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			MenuScreen.loadState = 1;
			return "";
		} finally {
			try {
				if (in != null)
					in.close();
				if (c != null)
					c.close();
			} catch (Exception e) {
			}
		}
	}

	/** URL-encodes the UTF-8 bytes of s. */
	private static String encode(String s) {
		StringBuffer out = new StringBuffer();
		try {
			byte[] b = (s == null ? "" : s).getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				// The mask turns the signed byte into 0-255, so c >> 4 picks one of the 16 hex
				// digits.
				int c = b[i] & 0xff;
				// Only letters, digits, '-', '.' and '_' pass unchanged; every other byte becomes
				// %XX, a space %20.
				if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '.' || c == '_')
					out.append((char) c);
				else
					out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		} catch (Exception e) {
		}
		return out.toString();
	}
}
