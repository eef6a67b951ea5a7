/*
 * Holds three fixed integer constants used as resource identifiers.
 */
package app.resources;

public abstract class LayoutIds {
   public static final int primaryId = 2131361794;
   public static final int secondaryId = 2131361833;
   public static final int tertiaryId = 2131361845;
}
