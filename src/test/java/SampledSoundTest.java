import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Sound on a phone that names itself a Nokia N70, which plays MIDI and sampled sound. */
@RunWith(OnPhone.class)
public class SampledSoundTest extends Phone {

	public static final String DEVICE = "org/microemu/device/default/nokia-n70.xml";

	@Test
	public void menuEffectsPlayWhileTheMenuMoves() {
		toMainMenu(0);
		// Both kinds of sound must be found on this device before a key can drive an effect.
		assertTrue(App.sampledOk && App.midiOk);
		// the move plays a sampled effect, which must not stop the frame that shows it
		press(DOWN);
		assertEquals(26, MenuScreen.labelId);
		press(DOWN);
		assertEquals(27, MenuScreen.labelId);
	}
}
