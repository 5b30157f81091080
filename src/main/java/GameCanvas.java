import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen host with no Command support. Every callback goes straight to screen, so setEngine
 * must run before the canvas is shown.
 */
public final class GameCanvas extends FullCanvas implements GameHost {
    
    /**
     * Everything involving input from the user is handled by the GameLoop object.
     * The GameLoop is not instantiated in this class so its interface must be known.
     */
    private GameLoop screen = null;
    
    public final void setEngine(GameLoop engine) {        
        screen = engine;
    }
	
    public final void keyPressed(int keycode) { screen.pressKey(keycode); }
    public final void keyReleased(int keycode) { screen.releaseKey(keycode); }

    public final void hideNotify() { screen.pause(); }

    public final void showNotify() { screen.resume(); }

    public final void paint(Graphics g) { screen.render(g); }
    
}
