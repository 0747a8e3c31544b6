import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Online high scores against the stand-in score server, through the Online menu. */
@RunWith(OnPhone.class)
public class OnlineTest extends Phone {

	/** Runs before the program starts: points it at a free port of this machine. */
	@Before
	public void pickPort() throws Exception {
		// Port 0 gets a free port; closing it frees the port again for the score server.
		ServerSocket s = new ServerSocket(0);
		// Set before the program starts; server() reads the port back from
		// NetworkLoader.serverUrl, so the two must agree.
		System.setProperty("scores.url", "http://127.0.0.1:" + s.getLocalPort() + "/scores");
		s.close();
	}

	@Test
	public void twoPlayersAreRanked() throws Exception {
		server("start");
		try {
			toMainMenu(0);
			setScore(6, 2);
			submit(new int[]{2, 2, 6, 6, 6, 2, 2});
			setScore(5, 4);
			// The second player has a phone of their own: no id yet.
			NetworkLoader.playerId = "";
			submit(new int[]{7, 7, 7, 7, 2, 6});
			// Two rows in table 0: one per player id.
			assertEquals(2, CardGame.scoreRows[0]);
			// SAM, 4 wins of 5, ranks above BOB, 2 of 6; own is 1 on the row of the id in use.
			assertRow(0, 1, "SAM", 1);
			assertRow(1, 2, "BOB", 0);
		} finally {
			server("stop");
		}
	}

	@Test
	public void nameSurvivesRestart() throws Exception {
		server("start");
		try {
			toMainMenu(0);
			setScore(3, 1);
			submit(new int[]{2, 2, 6, 6, 6, 2, 2});
			assertRow(0, 1, "BOB", 1);
		} finally {
			server("stop");
		}
	}

	public void nameSurvivesRestartAfterRestart() throws Exception {
		toMainMenu(0);
		assertTrue(NetworkLoader.playerId.length() > 0);
		openOnline(1);
		waitForMenu(18);
		assertEquals("BOB", App.screenHelper.getText());
	}

	@Test
	public void resetsStatistics() {
		toMainMenu(0);
		setScore(6, 2);
		openOnline(2);
		waitForMenu(16);
		press(SOFT_LEFT);
		waitForMenu(14);
		// Played at slot * 2 and won at slot * 2 + 1, as setScore writes them.
		assertEquals(0, CardGame.statistics[MenuScreen.scoreSlotFor(0) * 2 + 1]);
		assertEquals(0, CardGame.statistics[MenuScreen.scoreSlotFor(0) * 2]);
	}

	@Test
	public void showsErrorWithoutServer() {
		toMainMenu(0);
		openOnline(0);
		waitForMenu(12);
		// With no key pressed, the painter draws the error over the panel's background.
		waitFor(new Until() {
			public boolean holds() {
				// Both images are read as 158 by 128 pixels; any difference means something is
				// drawn over the backdrop.
				int[] shown = new int[158 * 128], background = new int[158 * 128];
				MenuScreen.panelImage.getRGB(shown, 0, 158, 0, 0, 158, 128);
				ResourceCache.getImage(MenuScreen.BACKDROP).getRGB(background, 0, 158, 0, 0, 158, 128);
				return MenuScreen.loadState == 2 && !Arrays.equals(shown, background);
			}
		}, 10000);
	}

	/** Opens entry i of the Online menu from the main menu. */
	private static void openOnline(int i) {
		pick(2);
		waitForMenu(14);
		pick(i);
	}

	/** Moves down the current list to the row with this id and selects it. */
	private static void pick(int id) {
		// At most 8 presses; if the id is never reached, FIRE selects whatever row is current.
		for (int i = 0; i < 8 && Backlight.selectedId != id; i++)
			press(DOWN);
		press(FIRE);
	}

	/** Types a name on the keypad in the submit dialog, sends it and waits for the table. */
	private static void submit(int[] keys) {
		openOnline(1);
		waitForMenu(18);
		// One -8 press per character already in the field, before the new name is typed.
		press(-8, App.screenHelper.getText().length());
		for (int i = 0; i < keys.length; i++)
			press(keys[i] + '0');
		press(SOFT_LEFT);
		waitForMenu(15);
		press(SOFT_LEFT);
		waitForMenu(12);
		// The table is there at load state 4; two backs then return to the main menu.
		waitFor(new Until() {
			public boolean holds() {
				return MenuScreen.loadState == 4;
			}
		}, 10000);
		press(SOFT_RIGHT);
		waitForMenu(14);
		press(SOFT_RIGHT);
		waitForMenu(2);
	}

	/** The player's Golf statistics (panel entry 0). */
	private static void setScore(int played, int won) {
		CardGame.statistics[MenuScreen.scoreSlotFor(0) * 2] = played;
		CardGame.statistics[MenuScreen.scoreSlotFor(0) * 2 + 1] = won;
	}

	private static void assertRow(int row, int rank, String name, int own) {
		assertEquals(rank, CardGame.scoreTable[0][row][0]);
		assertEquals(name, CardGame.scoreNames[0][row]);
		assertEquals(own, CardGame.scoreTable[0][row][3]);
	}

	/**
	 * Starts or stops the stand-in server on the port of scores.url, through the class path's own
	 * class loader: the MIDlet's cannot load com.sun.net.httpserver.
	 */
	private static void server(String what) throws Exception {
		// The system class loader, since the MIDlet's cannot load com.sun.net.httpserver.
		Class<?> c = ClassLoader.getSystemClassLoader().loadClass("scoreserver.ScoreServer");
		if (what.equals("start"))
			c.getMethod("start", int.class).invoke(null, new URL(NetworkLoader.serverUrl).getPort());
		else
			c.getMethod("stop").invoke(null);
	}
}
