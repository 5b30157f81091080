/** An extremely simply class that contains nothing */
public final class StateHolder {
}
