/**
 * Subclass of MainMidlet whose createGameLoop returns a new Game on each call.
 */
public class FlexisMIDlet extends MainMidlet   {

    public final GameLoop createGameLoop()
    {
        return new Game();
    }
}
