/** An extremely simple class that contains nothing */
public final class StateHolder {
}
