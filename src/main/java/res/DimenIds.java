/*
 * Holds two int dimension resource identifiers as compile-time constants.
 */
package res;

public abstract class DimenIds
{
  public static final int DIMEN_ONE = 2131165291;
  public static final int DIMEN_TWO = 2131165292;
}
