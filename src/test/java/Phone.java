import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Flexis in MicroEmulator's Headless as the README starts it, one
 * MIDlet at a time (a new start destroys the last), and reaches into the
 * objects it made.
 */
final class Phone {

	/** A folder put before the MIDlet's own classes: settings.ini and other test files. */
	static final File DIR;

	static {
		try {
			// One folder serves every test in the JVM, so a file written here stays for later
			// starts until it is overwritten.
			DIR = Files.createTempDirectory("flexis").toFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// This is set before the emulator starts, because AWT reads it once.
		System.setProperty("java.awt.headless", "true");
	}

	private Phone() {
	}

	/** Writes a file into DIR, which the MIDlet reads as its own resource. */
	static void write(String name, byte[] data) throws Exception {
		File file = new File(DIR, name);
		// Creates subfolders such as res/ for resource names that have a path.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	/** Starts FlexisMIDlet; classLoader is strict (no stand-ins) or relaxed (Nokia stand-ins). */
	static MIDlet start(String profiles, String classLoader) throws Exception {
		// Set before the start, so the MIDlet's detection sees this profile list.
		System.setProperty("microedition.profiles", profiles);
		Headless.main(new String[] { "--appclassloader", classLoader, "--appclasspath", DIR.getPath(), "FlexisMIDlet" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// Throws if any other MIDlet, or none, is current after the start.
		if (midlet == null || !midlet.getClass().getName().equals("FlexisMIDlet"))
			throw new IllegalStateException("Flexis did not start: " + midlet);
		return midlet;
	}

	/** The game loop, once it has reached its menu. */
	static Object game(MIDlet midlet) throws Exception {
		Object game = get(midlet, "gameLoop");
		// Waits at most 200 × 50 ms = 10 s and then returns the loop even if it never got ready,
		// so callers assert ready themselves.
		for (int i = 0; i < 200 && !((Boolean) get(game, "ready")).booleanValue(); i++)
			Thread.sleep(50);
		return game;
	}

	/** A field of any class in the object's hierarchy, private ones too. */
	static Object get(Object object, String name) throws Exception {
		// getDeclaredField sees one class only, so this walks up to Object; the most derived
		// class's field wins when names repeat.
		for (Class c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Presses and releases a key on the canvas, each held for a few frames.
	 * Called through Canvas, whose class loader can define reflection's helpers.
	 */
	static void press(Object canvas, int keyCode) throws Exception {
		Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
		pressed.setAccessible(true);
		released.setAccessible(true);
		pressed.invoke(canvas, keyCode);
		// The sleeps let the game loop see the key down and then up across frames; without them a
		// press can be missed.
		Thread.sleep(100);
		released.invoke(canvas, keyCode);
		Thread.sleep(100);
	}
}
