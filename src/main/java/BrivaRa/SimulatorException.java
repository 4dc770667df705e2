/*
 * Checked exception reporting serial-port setup or write failures with a message.
 */
package BrivaRa;

public class SimulatorException extends Exception
{
  public SimulatorException()
  {
  }

  public SimulatorException(String msg)
  {
    super(msg);
  }
}
