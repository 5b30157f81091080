/*
 * Each test writes settings.ini into Phone.DIR, then starts a new phone, which destroys the last
 * one. The profiles string and the strict or relaxed class loader pick the canvas and player
 * classes, and settings keys can override that choice. The tests read the resulting classes,
 * commands and menu state through reflection, and deliver commands the way the phone would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** What the phone and settings.ini choose: canvas, player, soft keys and commands. */
public class SettingsTest {

	private MIDlet midlet;
	/**
	 * Set again by each start call, so they always belong to the latest MIDlet.
	 */
	private Object game, canvas, menu;

	private void start(String profiles, String classLoader, String settings) throws Exception {
		Phone.write("settings.ini", settings.getBytes("UTF-8"));
		midlet = Phone.start(profiles, classLoader);
		game = Phone.game(midlet);
		canvas = Phone.get(game, "canvas");
		menu = Phone.get(game, "menu");
	}

	private String className(String field) throws Exception {
		return Phone.get(midlet, field).getClass().getName();
	}

	/** Takes a command as the phone does, then waits a few frames. */
	private Command command(String name) throws Exception {
		// The field is read at call time because Game.update may have replaced the Command.
		// commandAction is called on the canvas as its own listener, and the sleep lets an update
		// run.
		Command command = (Command) Phone.get(game, name);
		((CommandListener) canvas).commandAction(command, (Displayable) canvas);
		Thread.sleep(100);
		return command;
	}

	private Vector commandsOnCanvas() throws Exception {
		// Reached by reflection because the method is not public; it returns the Vector of
		// commands now added to the canvas.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return (Vector) commands.invoke(canvas);
	}

	@Test
	public void commandCanvasGetsCommandsThatSelectAndGoBack() throws Exception {
		// MIDP-1.0 yields a CommandCanvas. Without screen commands, the two Commands get the OK
		// and BACK types.
		start("MIDP-1.0", "strict", "");
		assertEquals("CommandCanvas", className("canvas"));
		Command first = (Command) Phone.get(game, "firstCommand");
		Command second = (Command) Phone.get(game, "secondCommand");
		assertTrue(commandsOnCanvas().contains(first));
		assertTrue(commandsOnCanvas().contains(second));
		assertEquals(Command.OK, first.getCommandType());
		assertEquals(Command.BACK, second.getCommandType());
		assertEquals("Exit", second.getLabel());

		// Select Help, then go back: the right command's label follows.
		Phone.press(canvas, Canvas.KEY_NUM8);
		command("firstCommand");
		assertNotSame(menu, Phone.get(menu, "current"));
		// Opening Help makes update remove the Exit command and add a new one labelled Back. The
		// old Command is therefore no longer on the canvas.
		Command back = (Command) Phone.get(game, "secondCommand");
		assertEquals("Back", back.getLabel());
		assertTrue(commandsOnCanvas().contains(back));
		assertTrue(!commandsOnCanvas().contains(second));
		command("secondCommand");
		assertSame(menu, Phone.get(menu, "current"));
		assertEquals("Exit", ((Command) Phone.get(game, "secondCommand")).getLabel());
	}

	@Test
	public void screenCommandsWithoutUpdatesKeepTheirLabels() throws Exception {
		start("MIDP-2.0", "strict", "useListener=1\nuseScreenCommands=1\nupdateCommands=0\n");
		assertEquals("FullScreenCanvas", className("canvas"));
		Command second = (Command) Phone.get(game, "secondCommand");
		assertEquals(Command.SCREEN, ((Command) Phone.get(game, "firstCommand")).getCommandType());
		assertEquals(Command.SCREEN, second.getCommandType());

		// The soft key codes are left to the commands.
		Phone.press(canvas, Canvas.KEY_NUM8);
		// With useListener, the soft key code -6 does not reach the menu, so Help stays closed
		// until the command is taken.
		Phone.press(canvas, -6);
		assertSame(menu, Phone.get(menu, "current"));
		command("firstCommand");
		assertNotSame(menu, Phone.get(menu, "current"));
		// With updateCommands=0, update never replaces secondCommand, so the same object is kept.
		assertSame(second, Phone.get(game, "secondCommand"));
	}

	@Test
	public void swapSoftkeysTurnsTheSoftKeysRound() throws Exception {
		start("MIDP-2.0", "strict", "swapSoftkeys=1\n");
		Phone.press(canvas, Canvas.KEY_NUM8);
		// Swapped, -7 acts as select and opens Help, then -6 acts as back and returns to the root.
		Phone.press(canvas, -7);
		assertNotSame(menu, Phone.get(menu, "current"));
		Phone.press(canvas, -6);
		assertSame(menu, Phone.get(menu, "current"));
	}

	@Test
	public void settingsOverrideTheDetectedCanvasAndPlayer() throws Exception {
		// With the Nokia stand-ins: Nokia's canvas and tone player.
		start("MIDP-2.0", "relaxed", "hasMIDP2=0\nhasMMAPI=0\n");
		assertEquals("GameCanvas", className("canvas"));
		assertEquals("NokiaPlayer", className("audio"));

		// Without them: the command canvas and the silent player.
		start("MIDP-2.0", "strict", "hasMIDP2=0\nhasMMAPI=0\n");
		assertEquals("CommandCanvas", className("canvas"));
		assertEquals("AudioPlayer", className("audio"));
		// The silent player gets no Sound item: Help is selected, and the selection skips Sound.
		Object sound = Phone.get(menu, "firstChild");
		// AudioPlayer does not repeat, so onStart sets new flags on Sound and selects Help, index
		// 1.
		assertEquals(0x40, ((Integer) Phone.get(sound, "flags")).intValue() & 0x40);
		assertEquals(1, ((Integer) Phone.get(menu, "selectedIndex")).intValue());
		// Up from index 1 lands on 2, Exit, wrapping past Sound rather than stopping on it.
		Phone.press(canvas, Canvas.KEY_NUM2);
		assertEquals(2, ((Integer) Phone.get(menu, "selectedIndex")).intValue());
	}
}
