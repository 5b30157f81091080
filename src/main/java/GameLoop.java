import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Game loop: runs the update/render thread, tracks the key state and holds
 * the settings read from a resource file.
 */
public class GameLoop implements Runnable {
	/**
	 * The instance of the midlet.
	 */
	public MainMidlet app;

	/**
	 * The canvas the game is drawn on.
	 */
	public Canvas canvas;

	/**
	 * The instance of the AudioPlayer class.
	 */
	public AudioPlayer audio;

	/**
	 * The instance of the Browser class.
	 */
	public Browser browser;

	/**
	 * Thread to run the animation loop in the <code>run()</code> method.
	 */
	private volatile Thread thread = null;

	/**
	 * Game pause flag.
	 */
	public volatile boolean paused = false;

	// Game key availability flags.
	public boolean noGameKeys = false;

	public boolean swapSoftkeys = false;

	public boolean updateCommands = false;

	public boolean screenCommands = false;

	public boolean fullCanvas = false;

	/**
	 * Null until a settings resource yields a line; the getters then return the default, -1 or
	 * null.
	 */
	private Hashtable settingsMap;

	// The key statuses.
	private int keyState, consumedMask;

	public Command firstCommand, secondCommand;

	// Key state bits.
	protected static final int KEY_UP = 0x2;
	private static final int KEY_LEFT = 0x4;
	private static final int KEY_RIGHT = 0x20;
	protected static final int KEY_DOWN = 0x40;
	protected static final int KEY_FIRE = 0x100;
	protected static final int KEY_LSOFT = 0x2000;
	protected static final int KEY_RSOFT = 0x4000;

	// == GAME LOOP FUNCTIONS ================================================

	public void onStart() {
	}

	public void update(long currentTime) {
	}

	public void render(Graphics g) {
	}

	// Pushes down a key.
	public final void pressKey(int keyCode) {
		// On a full canvas the soft key codes skip the game key checks.
		if (!fullCanvas || (keyCode != -6) && (keyCode != -7)) {
			switch (keyCode) {
			case Canvas.KEY_NUM2:
				keyState |= KEY_UP;
				break;
			case Canvas.KEY_NUM4:
				keyState |= KEY_LEFT;
				break;
			case Canvas.KEY_NUM5:
				keyState |= KEY_FIRE;
				break;
			case Canvas.KEY_NUM6:
				keyState |= KEY_RIGHT;
				break;
			case Canvas.KEY_NUM8:
				keyState |= KEY_DOWN;
				break;

			default:
				// getGameAction throws IllegalArgumentException for invalid key codes; those codes
				// are ignored.
				try {
					switch (canvas.getGameAction(keyCode)) {
					case Canvas.UP:
						keyState |= KEY_UP;
						break;
					case Canvas.LEFT:
						keyState |= KEY_LEFT;
						break;
					case Canvas.RIGHT:
						keyState |= KEY_RIGHT;
						break;
					case Canvas.DOWN:
						keyState |= KEY_DOWN;
						break;
					case Canvas.FIRE:
						keyState |= KEY_FIRE;
						break;
					}
				} catch (Exception e) {
				}
			}

			// If any key other than fire is down, don't check the soft keys.
			if (0 != (keyState & ~KEY_FIRE))
				return;
		}

		// Record the soft keys unless disabled.
		if (!noGameKeys) {
			// Reached only when no key but fire is held, pending soft bits included; on a full
			// canvas -6 and -7 come straight here.
			if ((keyCode == -10) || (keyCode == 21) || (keyCode == -21) || (keyCode == -6) || (keyCode == -1)
					|| (keyCode == 105)) {
				keyState |= KEY_LSOFT;
				return;
			}
			if ((keyCode == -11) || (keyCode == 22) || (keyCode == -22) || (keyCode == -7) || (keyCode == -4)
					|| (keyCode == 106) || (keyCode == -8)) {
				keyState |= KEY_RSOFT;
			}
		}
	}

	// Pushes up a key.
	public final void releaseKey(int keyCode) {
		// Soft key bits are cleared only by consumeKeys and clearKeys.
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			keyState &= ~KEY_UP;
			return;
		case Canvas.KEY_NUM4:
			keyState &= ~KEY_LEFT;
			return;
		case Canvas.KEY_NUM5:
			keyState &= ~KEY_FIRE;
			return;
		case Canvas.KEY_NUM6:
			keyState &= ~KEY_RIGHT;
			return;
		case Canvas.KEY_NUM8:
			keyState &= ~KEY_DOWN;
			return;

		default:
			try {
				switch (canvas.getGameAction(keyCode)) {
				case Canvas.UP:
					keyState &= ~KEY_UP;
					return;
				case Canvas.LEFT:
					keyState &= ~KEY_LEFT;
					return;
				case Canvas.RIGHT:
					keyState &= ~KEY_RIGHT;
					return;
				case Canvas.DOWN:
					keyState &= ~KEY_DOWN;
					return;
				case Canvas.FIRE:
					keyState &= ~KEY_FIRE;
					return;
				}
			} catch (Exception e) {
			}
		}
	}

	// Pushes down a command.
	public final void commandPressed(Command c) {
		if (c == firstCommand)
			keyState |= KEY_LSOFT;
		else if (c == secondCommand)
			keyState |= KEY_RSOFT;
	}

	// Get all the keys pushed down since the last call to consumeKeys, or
	// clearKeys. The soft keys are cleared after being reported.
	public final int consumeKeys() {
		// Held keys stay set until released; soft bits are reported once. E.g. 0x2002 (up, left
		// soft) returns 0x2002 and leaves 0x2.
		int ret = keyState;

		consumedMask |= KEY_LSOFT;
		consumedMask |= KEY_RSOFT;

		// Clear the consumed keypresses.
		keyState &= ~consumedMask;

		// Reset the keypress consume mask.
		consumedMask = 0;

		return ret;
	}

	// Clear all the keys pushed down.
	public final void clearKeys() {
		keyState = 0;
	}

	// == GAME LOOP ==========================================================

	// Wait between frames in milliseconds.
	private static final int FRAME_TIME = 10;

	/**
	 * Loops until stop() clears thread or start() replaces it, then exits the MIDlet.
	 */
	public final void run() {
		// The activity controlling thread.
		final Thread me = Thread.currentThread();

		long currentTime;

		// Main game loop
		while (me == thread) {
			currentTime = System.currentTimeMillis();

			if (!paused) {
				// Update and render the game.
				update(currentTime);
				// serviceRepaints blocks until painting finishes, so each frame is drawn before
				// the next update.
				canvas.repaint();
				canvas.serviceRepaints();

				try {
					synchronized (this) {
						// Frames are about 10 ms apart plus update and render time; nothing in
						// this class notifies.
						wait(FRAME_TIME);
					}
				} catch (InterruptedException ie) {
				}

				// Yield.
				Thread.yield();
			} else {
				// Pause the game.
				try {
					synchronized (this) {
						// While paused the loop polls every 150 ms, so resume can lag that long.
						wait(150);
					}
				} catch (InterruptedException ie) {
				}

				// Yield.
				Thread.yield();
			}
		}

		// The thread is dying. Shut down the game properly.
		app.destroyApp(false);
	}

	public final synchronized void start(MainMidlet app_, AudioPlayer audio_, Canvas canvas_, StateHolder holder_,
			Browser browser_) {
		app = app_;
		canvas = canvas_;
		audio = audio_;
		browser = browser_;

		// Run subclass code.
		onStart();

		// Start the game loop.
		thread = new Thread(this);
		thread.start();

		// Start the pausable audio.
		audio.start();
	}

	/**
	 * The loop ends only after its current wait, up to 150 ms later.
	 */
	public final synchronized void stop() {
		// Stop the audio.
		audio.stopAll();

		// Stop the game loop.
		thread = null;
	}

	public void pause() {
		synchronized (this) {
			paused = true;
		}

		audio.stopAll();
	}

	public void resume() {
		synchronized (this) {
			paused = false;
		}

		audio.start();
	}

	// Reads key=value lines; lines starting with ';' or '[' are skipped.
	public final boolean loadSettings(String settings) {
		// The argument is a resource name, not settings text.
		Vector lines = readLines(settings, 0);
		// An empty or missing resource keeps any earlier map.
		if (lines.size() != 0)
			settingsMap = new Hashtable();

		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (line.startsWith(";") || line.startsWith("["))
				continue;

			int index = line.indexOf("=");
			if (index == -1)
				continue;

			// Splits at the first '=': 'a = b=c' gives key 'a', value 'b=c'. Later duplicate keys
			// overwrite.
			String key = line.substring(0, index).trim();
			String value = line.substring(index + 1).trim();

			settingsMap.put(key, value);
		}

		return (lines.size() != 0);
	}

	// Reads up to max non-empty lines (all when max is 0) from a resource,
	// decoding multi-byte UTF-8 sequences.
	public final Vector readLines(String filename, int max) {
		StringBuffer buffer = new StringBuffer();
		int sequenceLength = 0;
		Vector lines = new Vector();
		int multiByte = 0;
		int count = 0;
		int codePoint = 0;
		int sequenceBytes = 0;
		DataInputStream is = null;
		// A missing resource makes the first read throw, returning an empty vector.
		try {
			is = new DataInputStream(getClass().getResourceAsStream(filename));

			while ((count < max) || (max == 0)) {
				int c = is.readUnsignedByte();
				if (multiByte == 1) {
					sequenceBytes++;
					if (sequenceBytes >= sequenceLength) {
						multiByte = 0;
						// Two-byte example: C3 A9 gives (0x03 << 6) + 0x29 = 0xE9; bytes before
						// the last of a sequence are not appended.
						c = codePoint + (c & 0x3F);
					} else {
						codePoint = (codePoint + (c & 0x3F)) << 6;
					}
				} else if ((c & 0x80) != 0) {
					multiByte = 1;
					sequenceBytes = 1;
					if ((c & 0xE0) == 0xC0)
						sequenceLength = 2;
					else if ((c & 0xF0) == 0xE0)
						sequenceLength = 3;
					else if ((c & 0xF8) == 0xF0)
						sequenceLength = 4;
					codePoint = (c & 0x1F) << 6;
				}

				// Blank lines and CRLF pairs add nothing; EF BB BF decodes to 0xFEFF and is
				// dropped.
				if ((c == '\n') || (c == '\r')) {
					if (buffer.length() > 0) {
						lines.addElement(buffer.toString());
						buffer.setLength(0);
						count++;
					}
				} else if ((multiByte == 0) && (c != 0xFEFF))
					buffer.append((char) c);
			}
		} catch (Exception e) {
			// End of stream: keep the last unterminated line.
			if (buffer.length() != 0)
				lines.addElement(buffer.toString());
		}
		try {
			is.close();
		} catch (Exception e) {
		}

		return lines;
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		if (settingsMap == null)
			return defaultValue;

		int value;
		// -1 (missing or a literal -1) keeps the default; 0 is false, other numbers true;
		// non-numeric text such as 'true' parses to 0, so false.
		if ((value = parseSetting((String) settingsMap.get(key))) != -1) {
			defaultValue = !(value == 0);
		}
		return defaultValue;
	}

	public final int getInt(String key) {
		try {
			// -1 when there is no map, no key or a literal -1; 0 for non-numeric text.
			return parseSetting((String) settingsMap.get(key));
		} catch (Exception e) {
			return -1;
		}
	}

	public final String getString(String key) {
		try {
			return (String) settingsMap.get(key);
		} catch (Exception e) {
			return null;
		}
	}

	// Returns -1 for a missing value and 0 for one that is not a number.
	public static int parseSetting(String value) {
		if (value == null)
			return -1;

		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	// Splits a string at every occurrence of the delimiter.
	public static Vector split(String string, String delimiter) {
		Vector tokens = new Vector();
		int index;
		int offset = 0;
		int length = delimiter.length();

		// Always at least one token; 'a,,b' split at ',' gives 'a', '', 'b'.
		while ((index = string.indexOf(delimiter, offset)) != -1) {
			tokens.addElement(string.substring(offset, index));
			offset = index + length;
		}

		tokens.addElement(string.substring(offset));
		return tokens;
	}

	// Replaces every occurrence of searchString in string with replaceString.
	public static String replace(String searchString, String replaceString, String string) {
		// Replacing 'ab' with 'x' in 'cabab' splits into 'c', '', '' and gives 'cxx'.
		Vector tokens = split(string, searchString);
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < tokens.size(); i++) {
			if (i > 0)
				buffer.append(replaceString);

			buffer.append((String) tokens.elementAt(i));
		}

		return buffer.toString();
	}

	// Returns true if any space-separated token of tokenList occurs in text.
	public static boolean containsToken(String tokenList, String text) {
		Vector tokens = split(tokenList, " ");
		for (int i = 0; i < tokens.size(); i++) {
			// Matches substrings, not whole words: '6610' matches 'Nokia6610i'.
			if (text.indexOf((String) tokens.elementAt(i)) != -1)
				return true;
		}

		return false;
	}
}
