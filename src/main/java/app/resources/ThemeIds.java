/*
 * Holds one fixed integer constant used as a resource identifier.
 */
package app.resources;

public abstract class ThemeIds {
   public static final int themeId = 2131755008;
}
