/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 */
package javax.comm;

public class NoSuchPortException extends Exception
{
  public NoSuchPortException(String msg)
  {
    super(msg);
  }
}
