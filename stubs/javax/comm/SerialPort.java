/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 * The port's streams read and write its device file; the line settings are only checked,
 * since a FIFO or pseudo-terminal has no baud rate to set.
 */
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort
{
  public static final int DATABITS_8 = 8;
  public static final int STOPBITS_1 = 1;
  public static final int PARITY_NONE = 0;

  private final String deviceName;

  SerialPort(String deviceName)
  {
    this.deviceName = deviceName;
  }

  public InputStream getInputStream() throws IOException
  {
    return new FileInputStream(deviceName);
  }

  public OutputStream getOutputStream() throws IOException
  {
    // Each call truncates the file, which a javax.comm port never does.
    return new FileOutputStream(deviceName);
  }

  /** A rate that is not positive is refused; other settings are accepted as they are. */
  public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
      throws UnsupportedCommOperationException
  {
    if(baud <= 0)
      throw new UnsupportedCommOperationException("baud " + baud);
  }
}
