/*
 * Starts one MIDP-2.0 phone with the strict loader for the whole class. The tests check the
 * detected canvas and player, that the menu was reached with its music playing, the colour and
 * size of every block image, and how StringTable.load succeeds or fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Flexis started as a MIDP 2.0 phone: canvas, player, strings, images, music. */
public class StartTest {

	private static MIDlet midlet;
	private static Object game;

	@BeforeClass
	public static void startPhone() throws Exception {
		// A string table that holds 2 strings, for the string table test.
		Phone.write("res/two.dat", new byte[] { 0, 2, 'a', 'b', 0, 2, 1, 1 });
		// two.dat is written into DIR first, so it is there when the string table test loads it.
		midlet = Phone.start("MIDP-2.0", "strict");
		game = Phone.game(midlet);
	}

	@Test
	public void startReachesTheMenuWithMusic() throws Exception {
		assertEquals("FullScreenCanvas", Phone.get(midlet, "canvas").getClass().getName());
		Object audio = Phone.get(midlet, "audio");
		assertEquals("MidiPlayer", audio.getClass().getName());
		assertTrue("menu reached", ((Boolean) Phone.get(game, "ready")).booleanValue());

		Object menu = Phone.get(game, "menu");
		assertEquals("Flexis", Phone.get(menu, "label"));
		assertEquals(Player.STARTED, ((Player) Phone.get(audio, "player")).getState());
		// Track 1 is Game's MUSIC_TRACK, played once loading is done while Sound is on.
		assertEquals(1, ((Integer) Phone.get(audio, "trackId")).intValue());
	}

	@Test
	public void blocksHaveTheirStageColourAtTheAskedSize() throws Exception {
		Image[] images = (Image[]) Phone.get(game, "images");
		int[] colours = { 0xDA2400, 0xFF9100, 0x24B600, 0x486DFF, 0xE50DD8, 0xECECEC, 0x00E5E5 };
		// Four steps per stage, so image i belongs to stage i / 4, and every pixel of it must be
		// that stage's colour, fully opaque.
		assertEquals(7 * 4, images.length);
		// 176 / 8: not 20, so the template is resampled.
		int size = 22;
		for (int i = 0; i < images.length; i++) {
			assertEquals(size, images[i].getWidth());
			assertEquals(size, images[i].getHeight());
			int[] rgb = new int[size * size];
			images[i].getRGB(rgb, 0, size, 0, 0, size, size);
			for (int p = 0; p < rgb.length; p++)
				assertEquals("image " + i, 0xFF000000 | colours[i / 4], rgb[p]);
		}
	}

	@Test
	public void stringTableLoadsItsCountOrFails() throws Exception {
		// Taken from the MIDlet's own class loader, the one the game runs in, and called through
		// reflection.
		Class table = midlet.getClass().getClassLoader().loadClass("StringTable");
		Method load = table.getMethod("load", String.class);
		load.invoke(null, "/res/strings.dat");
		String[] strings = (String[]) table.getField("strings").get(null);
		assertEquals(71, strings.length);
		assertEquals("Flexis", strings[0]);
		assertEquals("", strings[70]);

		String[][] failures = { { "/res/none.dat", "/res/none.dat: File not found" },
				{ "/res/two.dat", "Wrong string count: 2" } };
		for (int i = 0; i < failures.length; i++) {
			try {
				load.invoke(null, failures[i][0]);
				fail(failures[i][0]);
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause() instanceof IOException);
				assertEquals(failures[i][1], e.getCause().getMessage());
			}
		}
	}
}
