import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Unlike GameCanvas, this host also passes soft-key Commands to the GameLoop. Every callback goes
 * straight to screen, so setEngine must run before the canvas is shown.
 */
public final class CommandCanvas extends Canvas implements GameHost, CommandListener {
	
	/**
	 * Everything involving input from the user is handled by the GameLoop object.
	 * The GameLoop is not instantiated in this class so its interface must be known.
	 */
	private GameLoop screen = null;
	
	public final void setEngine(GameLoop engine) {        
		screen = engine;
		// The listener is registered only once screen is set, so commandAction never sees a null
		// engine.
		setCommandListener(this);
	}
	
	public final void keyPressed(int keycode) { screen.pressKey(keycode); }
	public final void keyReleased(int keycode) { screen.releaseKey(keycode); }
       
	public final void hideNotify() { screen.pause(); }
	public final void showNotify() { screen.resume(); }
	
	public final void paint(Graphics g) { screen.render(g); }
	   
	public final void commandAction(Command c, Displayable d) {
		screen.commandPressed(c);
	}

}
