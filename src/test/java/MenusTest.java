import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The menus from the program's start, driven by keys. */
@RunWith(OnPhone.class)
public class MenusTest extends Phone {

	@Test
	public void firstRunShowsTheMainMenuInTheLanguagePicked() {
		// The first start shows menus[8] before the language list, menus[0].
		waitForMenu(8);
		waitForMenu(0);
		// Read in the default language, so a different text after the pick shows the texts were
		// reloaded.
		String first = ResourceCache.getText(8);
		toMainMenu(2);
		assertEquals(2, MenuScreen.startChoice);
		assertNotEquals(first, ResourceCache.getText(8));
		// the title bar shows the text of the selected entry
		assertEquals(25, MenuScreen.labelId);
		press(DOWN);
		assertEquals(26, MenuScreen.labelId);
	}

	@Test
	public void choicesSurviveARestart() {
		toMainMenu(1);
		choose(2);
		assertEquals(2, MenuScreen.cursor);
		press(SOFT_RIGHT);
		waitForMenu(2);
		// sound off with '0'
		press('0');
		assertFalse(App.soundOn);
	}

	public void choicesSurviveARestartAfterRestart() {
		waitForMenu(0);
		assertEquals(1, MenuScreen.startChoice);
		toMainMenu(1);
		// the sound question offered "off" first
		assertFalse(App.soundOn);
		press(FIRE);
		waitForMenu(11);
		assertEquals(2, MenuScreen.cursor);
	}

	@Test
	public void soundSettingTakesEffectAtOnce() {
		toMainMenu(0);
		press(DOWN);
		press(FIRE);
		waitForMenu(3);
		assertTrue(Backlight.isItemChecked(Backlight.menus[3], 0));
		press(FIRE);
		assertFalse(App.soundOn);
		press(FIRE);
		assertTrue(App.soundOn);
		press(SOFT_RIGHT);
		waitForMenu(2);
		// '0' turns the sound off and on anywhere outside text entry
		press('0');
		assertFalse(App.soundOn);
		press('0');
		assertTrue(App.soundOn);
	}

	@Test
	public void aboutShowsTheVersionAndBackReturns() {
		toMainMenu(0);
		press(UP, 2);
		press(FIRE);
		waitForMenu(10);
		assertEquals(40, MenuScreen.labelId);
		// The title bar shows the About text with the version after it.
		assertEquals(App.smallFont.measure(ResourceCache.getText(40) + "1.0.4"), MenuScreen.labelImage.getWidth());
		press(SOFT_RIGHT);
		waitForMenu(2);
	}

	@Test
	public void moreGamesIsSkippedWithoutItsLinkData() {
		toMainMenu(0);
		press(DOWN, 3);
		assertEquals(3, Backlight.selectedId);
		// Row 4 is passed over: one press goes from id 3 to id 5.
		press(DOWN);
		assertEquals(5, Backlight.selectedId);
	}

	@Test
	public void exitAsksAndOnlyYesQuits() {
		toMainMenu(0);
		press(UP);
		press(FIRE);
		waitForMenu(6);
		// the focus starts on no
		press(FIRE);
		waitForMenu(2);
		// back on the main menu asks too; the left soft key says yes
		press(SOFT_RIGHT);
		waitForMenu(6);
		press(SOFT_LEFT);
		waitFor(new Until() {
			public boolean holds() {
				return App.instance == null;
			}
		}, 3000);
		assertNull(App.instance);
	}

	@Test
	public void hashLeavesTheProgram() {
		toMainMenu(0);
		// No question first, unlike the Exit entry.
		press('#');
		assertNull(App.instance);
	}
}
