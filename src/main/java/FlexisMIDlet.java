public class FlexisMIDlet extends MainMidlet   {

    public final GameLoop createSettings()
    {
        return new Game();
    }
}
