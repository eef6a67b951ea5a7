/*
 * Answers isEnabled by delegating directly to flagstate.FlagState.isEnabled.
 */
package app.flags;

public abstract class FlagUtils
{
    public static boolean isEnabled() {
        return flagstate.FlagState.isEnabled();
    }
}
