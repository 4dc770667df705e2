/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 * A port is a device file: a FIFO made with mkfifo, a pseudo-terminal, or any other file.
 * Only the members that BrivaRa calls are here.
 */
package javax.comm;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class CommPortIdentifier
{
  private static final Set<String> openPorts = new HashSet<String>();
  private final String name;

  private CommPortIdentifier(String name)
  {
    this.name = name;
  }

  /** Finds the port; NoSuchPortException when no device file of that name exists. */
  public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException
  {
    if(!new File(name).exists())
      throw new NoSuchPortException(name);
    return new CommPortIdentifier(name);
  }

  public String getName()
  {
    return name;
  }

  /** Opens the port for owner; PortInUseException when this process has it open already. */
  public SerialPort open(String owner, int timeout) throws PortInUseException
  {
    synchronized(openPorts)
    {
      // The timeout is ignored; javax.comm waits that long for release.
      if(!openPorts.add(new File(name).getAbsolutePath()))
        throw new PortInUseException(name);
    }
    return new SerialPort(name);
  }
}
