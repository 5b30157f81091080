import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The menu driven by keys through the canvas, as a user drives it. */
public class MenuTest {

	private Object canvas, menu;

	private void press(int... keyCodes) throws Exception {
		for (int i = 0; i < keyCodes.length; i++)
			Phone.press(canvas, keyCodes[i]);
	}

	private int selected() throws Exception {
		// Reads the selection of the menu now shown, which is a submenu while one is open.
		return ((Integer) Phone.get(Phone.get(menu, "current"), "selectedIndex")).intValue();
	}

	@Test
	public void keysMoveSelectOpenHelpFlipSoundAndExit() throws Exception {
		MIDlet midlet = Phone.start("MIDP-2.0", "strict");
		Object game = Phone.game(midlet);
		canvas = Phone.get(game, "canvas");
		menu = Phone.get(game, "menu");
		Player player = (Player) Phone.get(Phone.get(game, "audio"), "player");

		// Sound, Help, Exit: the selection wraps both ways.
		press(Canvas.KEY_NUM2);
		// Selection starts on Sound, index 0. Up wraps to Exit, 2, and two downs wrap to 0 and
		// then reach Help, 1.
		assertEquals(2, selected());
		press(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
		assertEquals(1, selected());

		// Help opens under its own title, and its list scrolls to Back.
		press(Canvas.KEY_NUM5);
		Object help = Phone.get(menu, "current");
		assertEquals("How to play", Phone.get(help, "displayLabel"));
		for (int i = 0; i < 7; i++)
			press(Canvas.KEY_NUM8);
		// Back is item 7 of the help list.
		assertEquals(7, selected());
		assertEquals(4, ((Integer) Phone.get(menu, "scrollOffset")).intValue());

		// Back, taken with the left soft key, returns; so does the right soft key.
		press(-6);
		assertSame(menu, Phone.get(menu, "current"));
		press(Canvas.KEY_NUM5, -7);
		assertSame(menu, Phone.get(menu, "current"));

		// The Sound switch stops the music and starts it again.
		press(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
		// Of bits 4 and 8 of the Sound item's flags, only 8 is set once the switch is off.
		assertEquals(8, ((Integer) Phone.get(Phone.get(menu, "firstChild"), "flags")).intValue() & 12);
		assertTrue(player.getState() != Player.STARTED);
		// Off stays off across a pause and resume.
		String[] notifications = { "hideNotify", "showNotify" };
		for (int i = 0; i < notifications.length; i++) {
			// These methods are protected in Canvas, so they are reached by reflection; invoke
			// still runs the canvas's own overrides.
			Method notification = Canvas.class.getDeclaredMethod(notifications[i]);
			notification.setAccessible(true);
			notification.invoke(canvas);
		}
		// This gives the game loop time to act on the resume before the check.
		Thread.sleep(100);
		assertTrue(player.getState() != Player.STARTED);
		press(Canvas.KEY_NUM5);
		assertEquals(Player.STARTED, player.getState());

		// Exit ends the MIDlet through destroyApp.
		press(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
		// The MIDlet is destroyed some time after the key, so this waits longer than for a frame.
		Thread.sleep(300);
		assertTrue((Boolean) Phone.get(midlet, "destroyed"));
	}
}
