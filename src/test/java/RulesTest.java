/*
 * Tests GameLoop, MenuItem, PngEncoder and MidiPlayer one call at a time, without driving a
 * running menu. One phone is started for the whole class, so its canvas can supply game-action key
 * codes and its emulator can supply Image and Player. Each test then builds its own GameLoop or
 * MenuItem and asserts what the calls return: settings lookups, key bits, token matching, decoded
 * pixels, menu selection and player states.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: settings, keys, device detection, PNG, menu, music. */
public class RulesTest {

	// GameLoop's private key bits.
	private static final int KEY_LEFT = 0x4, KEY_RIGHT = 0x20;

	/**
	 * Shared by every test through keys(). It stays the first phone's canvas even after another
	 * test class starts a new phone.
	 */
	private static Canvas canvas;

	/**
	 * Phone.game polls for up to 200 times 50 ms until the game is ready, so the canvas is read
	 * only after loading has finished.
	 */
	@BeforeClass
	public static void startPhone() throws Exception {
		// The phone's canvas, for its game actions, and its Image.
		canvas = (Canvas) Phone.get(Phone.game(Phone.start("MIDP-2.0", "strict")), "canvas");
	}

	@Test
	public void settingsAreReadTrimmedAndDecoded() {
		// A GameLoop made with new, with no canvas or game running; loadSettings returns true only
		// when the file is found.
		GameLoop loop = new GameLoop();
		assertTrue(loop.loadSettings("rules.ini"));
		// Comment lines, section headers and lines without an equals sign yield no key, so each of
		// these lookups returns null.
		assertNull(loop.getString("; comment"));
		assertNull(loop.getString("[section]"));
		assertNull(loop.getString("no equals sign"));
		assertEquals("spaced value", loop.getString("spaced key"));
		assertEquals("Caf\u00e9", loop.getString("name"));
		// Three-byte characters, and the byte order mark before the first key.
		assertEquals("\u20ac", loop.getString("euro"));
		// getInt gives 0 for a value that is not a number and -1 for a missing key. getBoolean
		// falls back to its default only when the key is missing, so "word" with default true
		// reads false.
		assertEquals(12, loop.getInt("number"));
		assertEquals(0, loop.getInt("word"));
		assertFalse(loop.getBoolean("word", true));
		assertTrue(loop.getBoolean("missing", true));
		assertEquals(-1, loop.getInt("missing"));
		assertTrue(loop.getBoolean("last", false));

		GameLoop none = new GameLoop();
		// Without the file, each getter returns its fallback: the given default, -1 or null.
		assertFalse(none.loadSettings("none.ini"));
		assertTrue(none.getBoolean("last", true));
		assertEquals(-1, none.getInt("number"));
		assertNull(none.getString("name"));
	}

	private static GameLoop keys() {
		// A bare loop that owns no game; its key bits change only through the pressKey, releaseKey
		// and consumeKeys calls the tests make.
		GameLoop loop = new GameLoop();
		loop.canvas = canvas;
		return loop;
	}

	@Test
	public void numberKeysAndGameActionsSetAndClearTheirBits() {
		GameLoop loop = keys();
		// Each row pairs a key code with the bit it must set. The number keys 2, 4, 5, 6 and 8
		// must give the same bits as the canvas's Up, Left, Fire, Right and Down.
		int[][] keys = { { Canvas.KEY_NUM2, GameLoop.KEY_UP }, { Canvas.KEY_NUM4, KEY_LEFT },
				{ Canvas.KEY_NUM5, GameLoop.KEY_FIRE }, { Canvas.KEY_NUM6, KEY_RIGHT },
				{ Canvas.KEY_NUM8, GameLoop.KEY_DOWN }, { canvas.getKeyCode(Canvas.UP), GameLoop.KEY_UP },
				{ canvas.getKeyCode(Canvas.LEFT), KEY_LEFT }, { canvas.getKeyCode(Canvas.FIRE), GameLoop.KEY_FIRE },
				{ canvas.getKeyCode(Canvas.RIGHT), KEY_RIGHT }, { canvas.getKeyCode(Canvas.DOWN), GameLoop.KEY_DOWN } };
		for (int i = 0; i < keys.length; i++) {
			loop.pressKey(keys[i][0]);
			assertEquals("key " + keys[i][0], keys[i][1], loop.consumeKeys());
			loop.releaseKey(keys[i][0]);
			// After release the bit is gone, so a held key stays reported only until its release.
			assertEquals("key " + keys[i][0], 0, loop.consumeKeys());
		}
	}

	@Test
	public void softKeysOfTheVendorsSetTheSoftBitsUnlessBlocked() {
		// -1 and -4 are this phone's Up and Right, so they are not soft keys here.
		int[][] codes = { { -10, 21, -21, -6, 105 }, { -11, 22, -22, -7, 106, -8 } };
		// Row 0 of codes must set KEY_LSOFT and row 1 KEY_RSOFT, each pressed on its own.
		int[] bits = { GameLoop.KEY_LSOFT, GameLoop.KEY_RSOFT };
		GameLoop loop = keys();
		for (int side = 0; side < 2; side++) {
			for (int i = 0; i < codes[side].length; i++) {
				loop.pressKey(codes[side][i]);
				assertEquals("key " + codes[side][i], bits[side], loop.consumeKeys());
			}
		}

		// With noGameKeys, a soft key code sets no bit; Game gives such loops two Commands
		// instead.
		loop.noGameKeys = true;
		loop.pressKey(-6);
		assertEquals(0, loop.consumeKeys());

		// Not while a direction is held, except on a full canvas.
		loop = keys();
		loop.pressKey(Canvas.KEY_NUM2);
		loop.pressKey(-6);
		// With Up held, the left soft key press is dropped; after fullCanvas is set, the right one
		// is reported alongside Up.
		assertEquals(GameLoop.KEY_UP, loop.consumeKeys());
		loop.fullCanvas = true;
		loop.pressKey(-7);
		assertEquals(GameLoop.KEY_UP | GameLoop.KEY_RSOFT, loop.consumeKeys());
	}

	@Test
	public void consumeKeysReportsSoftKeysOnceAndHeldKeysUntilReleased() {
		GameLoop loop = keys();
		loop.pressKey(-6);
		loop.pressKey(Canvas.KEY_NUM5);
		// The soft bit shows once and Fire stays until cleared; Game.update relies on this to
		// treat soft keys as always newly pressed.
		assertEquals(GameLoop.KEY_LSOFT | GameLoop.KEY_FIRE, loop.consumeKeys());
		assertEquals(GameLoop.KEY_FIRE, loop.consumeKeys());
		loop.clearKeys();
		assertEquals(0, loop.consumeKeys());
	}

	@Test
	public void deviceDetectionFindsTokens() {
		String nokia = "Samsung6610";
		// True when any space-separated token of the first string occurs inside the second. So
		// "6610" matches inside the longer device name, while "MIDP-2.0" is not found in
		// "MIDP-1.0".
		assertTrue(GameLoop.containsToken("3510 6610 7210", nokia));
		assertFalse(GameLoop.containsToken("Nokia", nokia));
		assertTrue(GameLoop.containsToken("2128 S55 SL45i", "SIE-S55/20"));
		assertTrue(GameLoop.containsToken("P900 P910", "SonyEricssonP910"));
		assertTrue(GameLoop.containsToken("MIDP-2.0", "MIDP-1.0 MIDP-2.0"));
		assertFalse(GameLoop.containsToken("MIDP-2.0", "MIDP-1.0"));

		// Adjacent separators keep an empty token between them: a, b, "" and c, four in all.
		Vector tokens = GameLoop.split("a--b----c", "--");
		assertEquals(4, tokens.size());
		assertEquals("", tokens.elementAt(2));
		assertEquals("c", tokens.elementAt(3));
		assertEquals("a+b+c", GameLoop.replace(" ", "+", "a b c"));
	}

	@Test
	public void pngHasThePaletteColoursOfItsIndices() {
		// Colour 0 is skipped (first colour 1); the pixels start at offset 1.
		byte[] palette = { 9, 9, 9, 1, 2, 3, (byte) 0xFF, 0, 0, 0, (byte) 0x80, (byte) 0xFF };
		byte[] pixels = { 7, 0, 1, 2, 1 };
		int[] expected = { 0x00000000, 0xFFFF0000, 0xFF0080FF, 0xFFFF0000 };
		int[] rgb = new int[4];
		// Per the comment above, colour 0 is transparent, the palette starts at colour 1 and the
		// pixels start at offset 1.
		Image image = PngEncoder.createImage(2, 2, 3, pixels, palette, 0, 1, 1);
		assertEquals(2, image.getWidth());
		assertEquals(2, image.getHeight());
		image.getRGB(rgb, 0, 2, 0, 0, 2, 2);
		for (int i = 0; i < 4; i++)
			assertEquals("pixel " + i, expected[i], rgb[i] & (rgb[i] >>> 24 == 0 ? 0 : -1));

		// Without a transparent entry, colour 0 is opaque.
		PngEncoder.createImage(2, 2, 3, pixels, palette, -1, 1, 1).getRGB(rgb, 0, 2, 0, 0, 2, 2);
		assertEquals(0xFF010203, rgb[0]);

		// Sides over 255 pixels keep their high byte.
		assertEquals(256, PngEncoder.createImage(256, 1, 1, new byte[256], palette, -1, 0, 0).getWidth());
		assertEquals(256, PngEncoder.createImage(1, 256, 1, new byte[256], palette, -1, 0, 0).getHeight());
	}

	@Test
	public void selectMovesTheSelectionInTheItemsOwnMenu() {
		MenuItem root = new MenuItem(null, 0, 0, 0, "root");
		root.addChild(0, 1, 0, "a");
		MenuItem sub = root.addChild(0, 2, 0, "b");
		sub.addChild(0, 3, 0, "c");
		sub.addChild(0, 4, 0, "d");
		// Id 4 is the second child of sub, so select sets sub's selectedIndex to 1 and leaves
		// root's at 0. The search reaches items below the root's own children.
		root.select(4);
		assertEquals(1, sub.selectedIndex);
		assertEquals(0, root.selectedIndex);
	}

	@Test
	public void musicPlaysTrackZeroFirstAndClosesTheTrackItLeaves() {
		MidiPlayer audio = new MidiPlayer();
		// Each play replaces audio.player. Here the Player for track 0 must be closed once track 1
		// starts, so only one Player is left open.
		audio.play(0, 1);
		Player first = audio.player;
		assertEquals(Player.STARTED, first.getState());
		audio.play(1, 2);
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(Player.STARTED, audio.player.getState());
	}
}
