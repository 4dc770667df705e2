/*
 * Writes one concocted data record of the chosen type to a serial port every second, as ASCII
 * lines ended by CR LF, for testing programs that read such a feed. main parses options into a
 * port, baud rate, record type, verbosity and a millisecond time offset, then builds a Simulator.
 * The constructor opens and configures the port through initSerialPorts and then enters simulate,
 * which loops forever, so the constructor only ends by throwing. A write failure ends the loop
 * with SimulatorException, which main reports before exiting with status 1.
 */
package BrivaRa;

import gnu.getopt.Getopt;

import java.io.IOException;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
  * Simulate ADS data from a serial port, for field and lab testing of farther upstream comp apps
  * <!-- inclhtml -->
  */
public class Simulator
{
  String serialPortName;
  OutputStream serialOut;
  
  CommPortIdentifier serialCommPortId;
  SerialPort serialPort;
  /**
   * The value -1 means no port was given; main checks for it after option parsing.
   */
  int serialBaud = -1;   // one of 1200, 2400, 4800, 9600, 19200, 38400
  boolean verbose;
  int simTimeOffset; // offset added to the simulated data time
  // this is the default type
  protected static DataRecordType defaultType = DataRecordType.ADS;
  DataRecordType dataType = defaultType;

  /**
   * The port is opened first so that serialOut exists before simulate writes to it.
   */
  public Simulator(String serialPort, int baud, boolean verbose, DataRecordType dtype, int simTimeOffset) throws SimulatorException
  {
    this.verbose = verbose;
    this.serialPortName = serialPort;
    this.serialBaud = baud;
    this.simTimeOffset = simTimeOffset;
    this.dataType = dtype;
    
    initSerialPorts();

    if(verbose)
      System.out.println("serial port " + serialPortName + ", baud " + serialBaud);
   
    simulate();
  }


  // simulate a tracker: write one concocted record per second to the serial port
  protected void simulate() throws SimulatorException
  {
    // A single record object is reused, and concoct() refills it on each pass.
    DataRecord drec = DataRecordType.getDataRecord(this.dataType);
    while(true)
    {
      drec.concoct();
      // The offset is added unscaled, in milliseconds; for example, 5000 moves the record time
      // five seconds later.
      drec.setTime(drec.getTime() + simTimeOffset);
      String s = drec.format();
      // CR LF ends each record so that a line-reading receiver can split records apart.
      s = s + "\r\n";
      try
      {
	byte[] buf =s.getBytes("US-ASCII");
        serialOut.write(buf, 0, buf.length);
	if(verbose)
	  System.out.print(s);
      }
      catch(IOException e)
      {
        // A failed write stops the endless loop and propagates through the constructor to main.
        throw new SimulatorException("error writing to port " + serialPort + ", " + e);
      }
      // sleep a second in between each of these samples
      try
      {
        Thread.sleep(1000L);
      }
      catch(InterruptedException e)
      {
	// An interruption is only printed, and the loop goes on to the next record.
	System.out.println(e);
      }
    }

  }

  
  public static void main(String[] args)
  {
    try
    {
      Getopt g = new Getopt("BrivaRa.simulator", args, "hs:T:t:v");
      int c;
      boolean verbose = false;
      String serialPort=new String("");
      int serialBaud = -1;
      DataRecordType dtype = defaultType;
      int simTimeOffset = 0;
      while ((c = g.getopt()) != -1)
      {
  	switch(c)
  	{
	  case 'h':
	  {
	    // usage() exits the JVM, so this break is never reached.
	    usage();
	    break;
	  }
	  case 't':
	  {
	    try
	    {
	      simTimeOffset = Integer.parseInt(g.getOptarg());
	    }
	    catch(NumberFormatException e)
	    {
	      System.err.println("bad simTimeOffset=" + g.getOptarg() + " :" + e);
	      usage();
	    }
	    break;
	  }
	  case 's':   
	  {
	    // The argument has the form port:baud; getBaud reads the rate and the left part of the
	    // pair is the port name.
	    serialBaud = Util.getBaud(g.getOptarg());
	    serialPort = Util.parsePair(g.getOptarg())[0];
	    if(serialBaud < 0 || serialPort.equals(""))
	      usage();
	    break;
	  }
	  case 'T':
	  {
	    try
	    {
	      dtype = DataRecordType.getType(g.getOptarg());
	    }
	    catch(DataRecordType.UnknownTypeException ut)
	    {
	      System.err.println(ut.toString());
	      usage();
	    }
	    break;
	  }
	  case 'v':
  	  {
  	    verbose=true;
   	    break;
  	  }
	  default:
	  {
	    usage();
	    break;
	  }
    	}
      }
      // Only -s sets serialBaud, so a value that is still -1 means no port was given.
      if(serialBaud == -1)   // a serial port is required
        usage();

      // The constructor runs the simulation itself, so the object is not kept.
      new Simulator(serialPort, serialBaud, verbose, dtype, simTimeOffset);
    }
    catch(Exception exc)
    {
      System.err.println(exc.toString());
      exc.printStackTrace();
      // Any failure, including an exception from the simulation loop, ends with status 1.
      System.exit(1);
    }
  }

  /**
   * Usage for caller; exits with status 1
   */
  protected static void usage()
  {
    System.err.println("usage: BrivaRa.simulator [-T type] [-v] [-w] -s serial-port:baud [-t simTimeOffset]\n" +
        "baud: 1200, 2400, 4800, 9600, 19200, 38400\n" + 
        "allowed types: " + DataRecordType.toStringAll() + "\n" +
        "  default type = " + defaultType + "simTimeOffset: msecs to add to current time");
    System.exit(1);
  }
  

  /**
   * Open the output serial port and set its parameters.
   */
  protected void initSerialPorts() throws SimulatorException
  {
    // The steps run in order: look up the port, open it with a 2000 ms timeout, get its output
    // stream, then set 8N1 at the chosen baud rate; each failure becomes a SimulatorException.
    try
    {
      serialCommPortId = CommPortIdentifier.getPortIdentifier(serialPortName);
    }
    catch(NoSuchPortException e)
    {
      throw new SimulatorException("Unable to open the serial port " + serialPortName + ", " + e);
    }

    try
    {
      // open gets a SerialPort, raising various exceptions if problems occur
      serialPort = (SerialPort)serialCommPortId.open("BrivaRa.sender", 2000);
    }
    catch(PortInUseException e)
    {
      throw new SimulatorException("Port already in use:" + serialPortName + ", " + e);
    }

    try
    {
      serialOut = serialPort.getOutputStream();
    }
    catch(IOException e)
    {
      throw new SimulatorException("Error accessing input stream for " + serialPortName + ", " + e);
    }
    
    try
    {
      serialPort.setSerialPortParams(serialBaud,
                                     SerialPort.DATABITS_8,
                                     SerialPort.STOPBITS_1,
                                     SerialPort.PARITY_NONE);
    }
    catch(UnsupportedCommOperationException e)
    {
      throw new SimulatorException("Error setting serial port parameters for " + serialPort + ", " + e);
    }
  }
}
