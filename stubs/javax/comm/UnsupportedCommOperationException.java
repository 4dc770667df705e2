/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
  public UnsupportedCommOperationException(String msg)
  {
    super(msg);
  }
}
