import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet. Detects the device, creates the canvas, audio player and
 * browser, applies the settings and starts the game loop.
 */
public class MainMidlet extends MIDlet {
	public Display display;

	// == INTERNAL VARIABLES =================================================

	// Canvas variables.
	private Canvas canvas;

	// The audio player instance.
	private AudioPlayer audio;

	// The state holder instance.
	private StateHolder holder;

	// The browser instance.
	private Browser browser;

	// Main activity (GameLoop) instance.
	private GameLoop gameLoop;

	public boolean siemensDevice = false;

	public boolean nokiaDevice = false;

	public boolean sonyEricssonDevice = false;

	public boolean p900Device = false;

	public boolean hasMidp2 = false;

	public boolean hasMmapi = true;

	public boolean listenerEnabled = true;

	public boolean swapSoftkeysDefault = false;

	public boolean updateCommandsDefault = false;

	public boolean screenCommandsDefault = false;

	public boolean fullCanvasMode = false;

	public MainMidlet() {
		// Check the platform profile.
		hasMidp2 = GameLoop.containsToken("MIDP-2.0",
				System.getProperty("microedition.profiles"));
		String propertyValue;

		// Detect the device family from the platform name.
		if (null != (propertyValue = System.getProperty("microedition.platform"))) {
			siemensDevice = GameLoop
					.containsToken(
							"2128 3118 A65 AX75 C55 C60 CF62 M50 M55 MC60 MT50 S55 S55i SL45i SL55 Siemens_SX1",
							propertyValue);
			// Needs both a listed model and 'Nokia' in the platform name.
			nokiaDevice = GameLoop
					.containsToken(
							"2650 3100 3105 3108 3120 3200 3205 8310 3510 3595 5100 6010 6100 6108 6200 6220 6225 6560 6585 6610 6650 7200 7210 7250 7600 3100 3510 6310 6610 7250 8910 9210",
							propertyValue)
					&& GameLoop.containsToken("Nokia", propertyValue);
			p900Device = GameLoop.containsToken("P900 P910", propertyValue);
			sonyEricssonDevice = GameLoop.containsToken("SonyEricsson",
					propertyValue);
		}

		// Read the settings.
		gameLoop = createGameLoop();
		// Settings load before the objects are created so hasMIDP2 and hasMMAPI can steer the
		// audio, canvas and browser choice.
		gameLoop.loadSettings("settings.ini");

		// Let the settings override the detected capabilities.
		hasMidp2 = gameLoop.getBoolean("hasMIDP2", hasMidp2);
		hasMmapi = gameLoop.getBoolean("hasMMAPI", hasMmapi);

		// Create application objects.
		audio = createAudio();
		// createCanvas resets the listener and command defaults, so the Siemens and Sony Ericsson
		// overrides below must follow it.
		canvas = createCanvas();
		holder = createHolder();

		// Instantiate the browser object.
		if (hasMidp2) {
			try {
				// Loaded by name; any failure falls back to the plain Browser.
				browser = (Browser) Class.forName("vm.BrowserMIDP2")
						.newInstance();
			} catch (Exception e) {
				browser = new Browser();
			}
		} else {
			browser = new Browser();
		}

		// Give the canvas access to the game loop.
		((GameHost) canvas).setEngine(gameLoop);

		// Disable the listener on Siemens devices.
		if (siemensDevice) {
			listenerEnabled = false;
		}

		// Use screen commands on Sony Ericsson devices.
		if (sonyEricssonDevice) {
			screenCommandsDefault = true;
		}

		// Apply settings.
		gameLoop.fullCanvas = fullCanvasMode;
		// When true, pressKey records no soft keys; they arrive only through commandPressed.
		gameLoop.noGameKeys = gameLoop.getBoolean("useListener",
				listenerEnabled);
		gameLoop.updateCommands = gameLoop.getBoolean(
				"updateCommands", updateCommandsDefault);
		gameLoop.screenCommands = gameLoop.getBoolean(
				"useScreenCommands", screenCommandsDefault);
		gameLoop.swapSoftkeys = gameLoop.getBoolean("swapSoftkeys",
				swapSoftkeysDefault);

		// Start the game loop.
		gameLoop.start(this, audio, canvas, holder, browser);

		// Set the current canvas.
		display = Display.getDisplay(this);
		// The game loop is already running before the canvas is made current.
		display.setCurrent(canvas);
	}

	public GameLoop createGameLoop() {
		return new GameLoop();
	}

	public final void startApp() throws MIDletStateChangeException {
		Displayable d = display.getCurrent();
		// Resumes only when the game canvas is showing.
		if (gameLoop != null && d == gameLoop.canvas) {
			gameLoop.resume();
		}
	}

	public final void pauseApp() {
		if (gameLoop != null)
			gameLoop.pause();
	}

	private AudioPlayer createAudio() {
		// Nokia devices try only NokiaPlayer, without checking MMAPI.
		if (nokiaDevice) {
			try {
				return (AudioPlayer) Class.forName("NokiaPlayer").newInstance();
			} catch (Exception e) {
				return new AudioPlayer();
			}
		}
		try {
			// Jumps to the Nokia sound fallback when MMAPI is disabled.
			if (!hasMmapi)
				throw new ClassNotFoundException();
			// Players are loaded by name so a device lacking the API falls back instead of
			// failing.
			Class.forName("javax.microedition.media.Manager");
			return (AudioPlayer) Class.forName("MidiPlayer").newInstance();
		} catch (Exception e) {
			try {
				Class.forName("com.nokia.mid.sound.Sound");
				return (AudioPlayer) Class.forName("NokiaPlayer").newInstance();
			} catch (Exception e2) {
				return new AudioPlayer();
			}
		}
	}

	private Canvas createCanvas() {
		// Order: P900, MIDP 2 GameCanvas, Nokia FullCanvas, then CommandCanvas; each choice sets
		// the listener and command defaults.
		if (p900Device) {
			listenerEnabled = true;
			updateCommandsDefault = true;
			return new CommandCanvas();
		}
		if (hasMidp2) {
			try {
				Class.forName("javax.microedition.lcdui.game.GameCanvas");
				listenerEnabled = false;
				updateCommandsDefault = false;
				screenCommandsDefault = false;
				return (Canvas) Class.forName("FullScreenCanvas").newInstance();
			} catch (Exception e) {
			}
		}
		try {
			Class.forName("com.nokia.mid.ui.FullCanvas");
			Class c = Class.forName("GameCanvas");
			listenerEnabled = false;
			// Only this branch enables full canvas key handling in GameLoop.
			fullCanvasMode = true;
			return (Canvas) c.newInstance();
		} catch (Exception e) {
		}
		listenerEnabled = true;
		updateCommandsDefault = true;
		return new CommandCanvas();
	}

	private static StateHolder createHolder() {
		return new StateHolder();
	}

	// == MIDLET CLASS FUNCTIONS =============================================
	public final void destroyApp(boolean unconditional) {
		// Clear the current screen before exiting.
		if (Display.getDisplay(this) != null)
			Display.getDisplay(this).setCurrent(null);

		// GameLoop.run calls destroyApp when its loop ends, so stopping the loop exits the MIDlet.
		notifyDestroyed();
	}
}
