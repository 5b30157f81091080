/*
 * Full-screen canvas that relays hide/show, key press and release, paint and command events to a
 * GameLoop, which pauses or resumes, tracks key bits, draws the frame and maps commands to soft
 * keys. setEngine must be called before any event arrives, because each handler uses the engine
 * directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Full screen MIDP 2.0 canvas that forwards its events to the game loop.
 */
public final class FullScreenCanvas extends Canvas implements GameHost, CommandListener
{
	// == INTERNAL VARIABLES =================================================
	private GameLoop engine;
	private boolean initialized;

	public FullScreenCanvas()
	{
		engine = null;
		initialized = false;
		if (!initialized)
		{
			setFullScreenMode(true);
			initialized = true;
		}
	}

	// == FULLSCREEN CANVAS FUNCTIONS ========================================
	public final void setEngine(GameLoop engine_)
	{
		engine = engine_;
		// Registering the listener here means commands only reach commandAction once an engine is
		// set.
		setCommandListener(this);
	}

	public final void hideNotify()
	{
		// Pausing also stops the engine's audio.
		engine.pause();
	}

	public final void showNotify()
	{
		engine.resume();
	}

	public final void keyPressed(int keyCode)
	{
		engine.pressKey(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		engine.releaseKey(keyCode);
	}

	public final void paint(Graphics g)
	{
		engine.render(g);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// The engine maps only its first and second commands to soft key bits; other commands are
		// ignored.
		engine.commandPressed(c);
	}

}
