/*
 * Declares a single boolean getValue query, implemented by Flags.ConstantFlag.
 */
package app.flags;

public interface Flag
{
  boolean getValue() ;

}
