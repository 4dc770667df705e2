package BrivaRa;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
  * Listen on a serial port for data from ADS, ACMS, etc. (or simulate it) and reformat it.
  * Send the reformatted data as datagram packets, and optionally also over a second
  * serial port (freewave radio). Output records may be decimated.
  * <!-- inclhtml -->
  */
public class Sender
{

  protected InetAddress destIPaddress;
  protected DatagramSocket outSocket;

  protected String destHost;
  protected int destPort;
  protected String adsPort, freewavePort;
  protected boolean verbose, simulate;

  protected static DataRecordType defaultType = DataRecordType.ADS;
  protected DataRecordType dataType = defaultType;

  protected DataRecord dataRecord = null;

  protected boolean doDatagram = false;
  protected boolean doFreewave = false;
  protected int adsCount = 0;
  protected int datagramCount = 0;
  protected BufferedReader adsIn;
  protected CommPortIdentifier adsCommPortId;
  protected SerialPort adsSerialPort;
  protected int adsBaud;

  protected OutputStream freewaveOut;
  protected CommPortIdentifier freewaveCommPortId;
  protected SerialPort freewaveSerialPort;
  protected int freewaveBaud;

  // line terminator (CR LF) appended to each freewave output line
  protected byte[] crnl = { 0xd, 0xa };

  // simulation time offset
  protected int simTimeOffset;

  // number of input lines that could not be parsed
  protected int numParseExceptions = 0;
  // number of IOExceptions when sending to the destination (output socket); these are counted and reported periodically
  protected int numOutputSocketIOExceptions = 0;

  /**
   * Listen on the input serial port, 
   * send a datagram and re-send the data on the freewave (serial) link 
   * @param adsSerialPort -  serial device bound to the input, eg,"/dev/ttyS1"
   * @param baud   -  baud rate of the input port
   * @param freewaveSerialPort -  serial port name where freewave radio is connected, eg, "/dev/ttyS2"
   * @param freewaveBaud -  baud rate for the freewave serial link
   */
  public Sender(String dstHost, int dstPort, String adsSerialPort, int baud, String freewaveSerialPort, int freewaveBaud, boolean simulate, boolean verbose, 
		int simTimeOffset, DataRecordType dtype, int decimate)
  {
    destHost = dstHost;
    destPort = dstPort;
    adsPort = adsSerialPort;
    freewavePort = freewaveSerialPort;
    this.verbose = verbose;
    this.simulate = simulate;
    adsBaud = baud;
    this.freewaveBaud = freewaveBaud;
    this.simTimeOffset = simTimeOffset;
    dataType = dtype;
    this.decimate = decimate;

    // -1 is the value main uses when no -d port was given, so it switches datagram output off.
    if(destPort != -1)
      doDatagram = true;
    // An empty freewave port name means no radio output; freewavePort must not be null here.
    if(!freewavePort.equals(""))
      doFreewave = true;

    this.verbose = verbose;

    // The record object is created once and reused for every input line or simulated sample.
    dataRecord = DataRecordType.getDataRecord(dataType);
  }

  TimeZone tz = TimeZone.getTimeZone("GMT");

  protected void send() throws IOException, SenderException
  {
    // open the serial ports and make the data available via BufferedReader adsIn
    initSerialPorts();

    // open the socket
    if(doDatagram)
      initSocket();

    if(verbose)
    {
      System.out.println("Simulation time offset is " + simTimeOffset);
      // destIPaddress is set only by initSocket, which runs only when doDatagram is true, so
      // verbose mode without a destination port would fail here.
      System.out.println("destination IP address is " + destIPaddress.getHostAddress());
    }
    
    int n = 0;

    while(true)
    {
      // Printed whenever adsCount is a multiple of 60, so once per 60 input records; in simulation
      // adsCount does not advance on a skipped iteration, so the same count can print repeatedly
      // only if it stays on a multiple of 60.
      if(adsCount % 60 == 0)
	System.out.println("ADS packets: " + adsCount + ", datagrams: " + datagramCount);
      if(simulate)
      {
        // one simulated sample per second
        try
        {
          Thread.sleep(1000L);
        }
        catch(InterruptedException e)
        {}
		  
	// generate the next data record
        dataRecord.concoct();
        dataRecord.setTime(dataRecord.getTime() + simTimeOffset * 1000L);
	// Decimation gate: with decimate = 3, records 0, 3, 6 ... are sent and 1, 2, 4, 5 are dropped.
	// The counter increments after the test, so the first record is always sent. decimate must be
	// at least 1, or the modulo throws.
	if(adsCount++ % decimate != 0)
	  continue;
      }
      else
      {
        try
        {
          // Blocks until a full line arrives; a null return means the input stream ended, which is
          // reported as EOFException so the handler below ends the loop.
          String dataline = adsIn.readLine();
          if(dataline == null)
            throw new EOFException(adsCommPortId.getName().toString());
	  dataRecord.parse(dataline);
	  if(verbose)
	  {
            System.out.println("input:" + dataline);
	    System.out.println("parsed:" + dataRecord);
	  }

	  // Same decimation as in simulation, but counted only for lines that were read and parsed;
	  // lines that fail to parse never advance adsCount and so do not shift which records are
	  // sent.
	  if(adsCount++ % decimate != 0)
	    continue;
        }
        catch(IOException ioe)
        {
          System.err.println(ioe.toString());
          // EOF is the only IOException that leaves send(); any other read error is printed and
          // the next line is tried.
          if(ioe instanceof EOFException)
	    throw ioe; // we must bail out if the input connection closed
	  else
	    continue;  // otherwise just make a note of the problem and try to continue
        }
        catch(ParseException pe)
        {
          numParseExceptions++;
          System.err.println(pe + " pos=" + pe.getErrorOffset() + ", numExceptions=" + numParseExceptions);
          continue;
        }
        // Done only for parsed input; simulated records skip this step and keep the time set by
        // concoct() and the -o offset.
        dataRecord.fixTime(System.currentTimeMillis());
      }

      // the same format (ie, low resolution) data is sent over the wire and the radio link
      String dgramText = dataRecord.formatDatagram();

      // send the data as a datagram, if thats what we want
      try
      {
        if(doDatagram)
          sendDatagram(dgramText);
      }
      catch(IOException ioe)
      {
	// report only every tenth output socket exception
        if(numOutputSocketIOExceptions++ % 10 == 0)
          System.err.println("Output socket: " + ioe.toString() + ", numExceptions=" + numOutputSocketIOExceptions);
	// A failed datagram also skips the freewave send for this record.
	continue;
      }

      // send the data via serial port (freewave)
      try
      {
        // Freewave gets the same text as the datagram; a write error here is only printed and the
        // loop continues.
        if(doFreewave)
          sendFreewave(dgramText);
      }
      catch(IOException ioe)
      {
        System.err.println(ioe.toString());
      }
    } // while(true)
  }

  // placeholder; does nothing
  protected void readDataRecord() throws IOException, ParseException
  {
  }

  protected void sendDatagram(String text) throws IOException
  {
    byte[] buf = text.getBytes("US-ASCII");
    // One datagram per record, US-ASCII bytes with no line terminator added, unlike the freewave
    // output.
    DatagramPacket p = new DatagramPacket(buf, buf.length, destIPaddress, destPort);
    outSocket.send(p);
    datagramCount++;
  }


  /**
   * Resolve the destination address (local host if no host was given)
   * and create the outbound DatagramSocket.
   */
  protected void initSocket() throws SenderException
  {
    // get the destination address from the host name
    try
    {
      // This compares references, not contents; main passes a literal "" when no host is given, so
      // a literal empty string takes the local-host branch.
      if(destHost != "")
        destIPaddress = InetAddress.getByName(destHost);
      else
        destIPaddress = InetAddress.getLocalHost();
    }
    catch(UnknownHostException e)
    {
     throw  new SenderException("Unknown host " + destHost + "," + e);
    }
    try
    {
      // Unbound socket on an ephemeral local port; only the destination address and port matter.
      outSocket = new DatagramSocket();
    }
    catch(SocketException e)
    {
      throw  new SenderException("Problem creating DataGramSocket, " + e);
    }
  }


  /**
   * Usage for caller
   * @param exitVal the exit status passed to System.exit
   */
  protected static void usage(int exitVal)
  {
    System.err.println("usage: BrivaRa.sender \n" +
       "-a ADS-serial-port:baud | -s [-o offset (secs)]\n" +
       "-d destination-host:port\n" +
       "[-D decimate-value]\n" +
       "[-f freewave-serial-port:baud]\n" +
       "[-T type]\n" +
       "-v (verbose mode)\n" +
       "Baud rates can be 1200, 2400, 4800, 9600, 19200, 38400\n" + 
       "Under simulation (-s) mode, the -o argument provides an optional pos. or neg. time offset\n" +
       "allowed types: " + DataRecordType.toStringAll() + "\n" +
       "  default type = " + defaultType + "decimate-value: N=send every Nth sample, default = 1 (every sample)");
    // Never returns; callers such as the option loop rely on this and do not check afterwards.
    System.exit(exitVal);
  }
  

  // decimate output data
  int decimate;

  static CommPortIdentifier portId;
  static Enumeration portList;

  /**
   * Open the input (ADS) serial port, unless simulating, and the freewave output serial port, if requested.
   */
  public void initSerialPorts() throws SenderException
  {
    // open the ads serial port and make the data available via BufferedReader
    if(!simulate)
    {
      try
      {
        adsCommPortId = CommPortIdentifier.getPortIdentifier(adsPort);
      }
      catch(NoSuchPortException e)
      {
        throw new SenderException("Unable to open the ads serial port " + adsPort + ", " + e);
      }

      try
      {
	// open gets a SerialPort, raising various exceptions if problems occur
        adsSerialPort = (SerialPort)adsCommPortId.open("BrivaRa.sender", 2000);
      }
      catch(PortInUseException e)
      {
        throw new SenderException("Port already in use:" + adsPort + ", " + e);
      }

      try
      {
        adsIn = new BufferedReader(new InputStreamReader(adsSerialPort.getInputStream(), "US-ASCII"));
      }
      catch(IOException e)
      {
        throw new SenderException("Error accessing input stream for " + adsPort + ", " + e);
      }
     
      try
      {
        // Line parameters are set after the reader is created; both ports use 8 data bits, 1 stop
        // bit, no parity.
        adsSerialPort.setSerialPortParams(adsBaud,
                                          SerialPort.DATABITS_8,
                                          SerialPort.STOPBITS_1,
                                          SerialPort.PARITY_NONE);
      }
      catch(UnsupportedCommOperationException e)
      {
        throw new SenderException("Error setting serial port parameters for " + adsPort + ", " + e);
      }
    } // if(!simulate)
      
    // bind the outgoing freewave serial port
    if(doFreewave)
    {
      try
      {
        freewaveCommPortId = CommPortIdentifier.getPortIdentifier(freewavePort);
      }
      catch(NoSuchPortException e)
      {
        throw new SenderException("Unable to open the freewave serial port " + freewavePort + ", " + e);
      }

      try
      {
	// open gets a SerialPort, raising various exceptions if problems occur
        freewaveSerialPort = (SerialPort)freewaveCommPortId.open("BrivaRa.sender", 2000);
      }
      catch(PortInUseException e)
      {
        throw new SenderException("Port already in use:" + freewavePort + ", " + e);
      }

      try
      {
        freewaveOut = freewaveSerialPort.getOutputStream();
      }
      catch(IOException e)
      {
        throw new SenderException("Error accessing input stream for " + freewavePort + ", " + e);
      }

      try
      {
        // The baud value comes from the -f option and must be one the port driver accepts,
        // otherwise the open fails here.
        freewaveSerialPort.setSerialPortParams(freewaveBaud,
                                               SerialPort.DATABITS_8,
                                               SerialPort.STOPBITS_1,
                                               SerialPort.PARITY_NONE);
      }
      catch(UnsupportedCommOperationException e)
      {
        throw new SenderException("Error setting serial port parameters for " + freewavePort + ", " + e);
      }

    } // if(doFreewave)
  }

  public static void main(String[] args)
  {
    Getopt g = new Getopt("BrivaRa.sender", args, "a:d:D:f:ho:sT:v");
    int c;
    int dstPort = -1; // -1 means no destination port was given
    String dstHost = new String(""), adsPort = new String(""), freewavePort=new String("");
    boolean verbose = false, simulate = false;
    int freewaveBaud = -1, adsBaud = -1;
    int simTimeOffset = 0;
    DataRecordType dtype = defaultType;
    int decimate = 1;
    while ((c = g.getopt()) != -1)
    {
      switch(c)
      {
        case 'a':
          // Here the baud is read with pairRightInt, while -f uses getBaud, so the -a baud may not
          // be checked against the allowed list.
          adsBaud = Util.pairRightInt(g.getOptarg());
	  adsPort = Util.parsePair(g.getOptarg())[0];
	  if(adsBaud < 0 || adsPort.equals(""))
	    usage(1);
          break;
        case 'd':
          dstHost = Util.parsePair(g.getOptarg())[0];
          // The port may be missing from the -d argument; dstPort then takes whatever pairRightInt
          // returns, which the constructor compares with -1.
          dstPort = Util.pairRightInt(g.getOptarg());
          break;
        case 'D':
	  try
	  {
            decimate = Integer.parseInt(g.getOptarg());
	    // Accepts 1 to 1000 inclusive, although the message says below 1000.
	    if(decimate < 1 || decimate > 1000)
	    {
	      System.err.println("Bad decimate value: " + decimate + ". It should be 1 <= decimate < 1000");
	      usage(1);
	    }
	  }
	  catch(NumberFormatException e)
	  {
	    System.err.println(e + ": " + g.getOptarg());
	    usage(1);
	  }
          break;
        case 'h':
          usage(0);
          break;
        case 'f':
          freewaveBaud = Util.getBaud(g.getOptarg());
          freewavePort = Util.parsePair(g.getOptarg())[0];
	  if(freewaveBaud < 0 || freewavePort.equals(""))
	    usage(1);
          break;
    	case 'o':
	  // parse the (possibly negative) offset as a number
	  DecimalFormat d = new DecimalFormat();
	  try
	  {
	    // DecimalFormat accepts a leading minus sign, so negative offsets work; any fractional
	    // part is dropped by intValue().
	    simTimeOffset = d.parse(g.getOptarg()).intValue();
	  }
	  catch(ParseException e)
	  {
	    usage(1);
	  }
	  break;
        case 's':
          simulate=true;
          break;
        case 'T':
	  try
	  {
            dtype = DataRecordType.getType(g.getOptarg());
	  }
	  catch(DataRecordType.UnknownTypeException ut)
	  {
	    System.err.println(ut.toString());
	    usage(1);
	  }
          break;
        case 'v':
          verbose=true;
          break;
	default:
          usage(1);
          break;
      }
    }
    // Real and simulated input are exclusive: -s together with -a is rejected. Giving neither is
    // not rejected here.
    if(simulate && !adsPort.equals(""))   // we want either a real or simulated ads input
      usage(1);
    if(!dstHost.equals(""))   // we want to send to a host
    {
	try
	{
	  // Only checks that the host resolves, so a bad name fails before any port is opened; the
	  // address is resolved again in initSocket.
	  InetAddress.getByName(dstHost);
	}
	catch(UnknownHostException e)
	{
   	  System.out.println("Unknown host: " + dstHost);
	  System.exit(1);
	}
    }
    else
      usage(1);
    java.util.Date now = new Date();
    System.out.println(now + ": Sender started with args: ");
    for(int i=0; i<args.length; ++i)
      System.out.println(args[i]);
    Sender sndr = new Sender(dstHost, dstPort, adsPort, adsBaud, freewavePort, freewaveBaud, simulate, verbose, simTimeOffset, dtype, decimate);
    try
    {
      // send() loops until an exception, so this returns only on failure, such as EOF on the input
      // port or a port that could not be opened.
      sndr.send();
    }
    catch(Exception ex)
    {
      // these might be IOExceptions caused by referring to a non-existent serial port
      System.err.println(ex);
      ex.printStackTrace();
    }
  }


  /**
   * Serial port output to the Freewave radio; each line is terminated with CR LF.
   */
  protected void sendFreewave(String text) throws IOException
  {
    // Record text is followed by CR LF (crnl) so the receiver gets one line per record.
    byte[] buf = text.getBytes("US-ASCII");
    freewaveOut.write(buf, 0, buf.length);
    freewaveOut.write(crnl, 0, crnl.length);
  }

}
