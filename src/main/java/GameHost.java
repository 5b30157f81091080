/**
 * Implemented by canvases that forward their events to the game loop.
 */
public interface GameHost
{
	/**
	 * MainMidlet calls this before starting the game loop.
	 */
	public void setEngine(GameLoop engine);
}
