/*
 * Checked exception reporting serial-port or socket setup failures with a message.
 */
package BrivaRa;

public class SenderException extends Exception
{
  public SenderException()
  {
  }

  public SenderException(String msg)
  {
    super(msg);
  }
}
