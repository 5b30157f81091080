/**
 * The constructor takes a Game and three int sizes: sizX, sizY and sizZ.
 */
public final class GameInitArgs
{
    public GameInitArgs(Game g, int sizX, int sizY, int sizZ) {
    }
    
}
