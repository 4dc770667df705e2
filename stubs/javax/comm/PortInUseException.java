/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 */
package javax.comm;

public class PortInUseException extends Exception
{
  public PortInUseException(String msg)
  {
    super(msg);
  }
}
