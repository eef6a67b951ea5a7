/*
 * Holds three int attribute resource identifiers as compile-time constants.
 */
package res;

public abstract class AttrIds
{
  public static final int ATTR_ONE = 2130968629;
  public static final int ATTR_TWO = 2130969236;
  public static final int ATTR_THREE = 2130969483;
}
