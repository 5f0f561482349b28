package unnamed;

/**
 * A screen that takes key and touch input.
 */
public abstract class InputScreen extends Screen
{
    /** True in the tick a key (or the touch zone standing for it) was let go. */
    public static final boolean isTapped(int keyFlag)
    {
        return ((prevKeyState & ~heldKeys | releasedKeys) & keyFlag) != 0;
    }
}
