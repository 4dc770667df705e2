/*
 * Receives UDP datagrams on one local port and decodes each into a DataRecord of the type chosen
 * on the command line. Each decoded record goes to a file cycler when one exists, to standard
 * output when verbose, and, as the unchanged raw packet, to every relay. main parses the options
 * and builds the Consumer, whose constructor creates at most one cycler, binds the socket and then
 * resolves relays. consume then loops forever, reusing one record and one packet.
 */
package BrivaRa;

import gnu.getopt.Getopt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class Consumer {

  DatagramSocket sourceSocket;

  protected int localPort;
  protected String platformName;

  /**
   * One forwarding target. Host and port come from a -r option in main, and initRelays fills in
   * the address and socket before any packet is sent.
   */
  protected static class Relay {
    protected int port;
    protected InetAddress address;
    protected DatagramSocket socket;
    protected String host;
  }

  protected boolean verbose = false;
  protected TrackFileCycler trackFileCycler=null;
  protected P3RadarFileCycler radarFileCycler=null;
  protected P3TrackFileCycler p3trackFileCycler=null;
  SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
  protected Vector relays;

  /** The default type of data */
  protected static DataRecordType defaultType = DataRecordType.ADS;

  protected DataRecordType dataType=defaultType;

  /**
   * Running total of datagrams that failed to parse, shown with each error and never reset.
   */
  protected int numParseExceptions=0;

  public Consumer(int localPort, Vector relays, String filePrefix,
                  int timeDelta, boolean verbose, String platformName,
		  DataRecordType dtype)
      throws SocketException, java.net.UnknownHostException
  {
    dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));

    /* Report starting time */
    System.out.println("Consumer: started at "+ new Date());

    /* Save arguments */
    this.relays = relays;
    this.localPort = localPort;
    this.verbose = verbose;
    this.dataType = dtype;
    this.platformName = platformName;

    // main always passes a non-null prefix (empty by default), so a cycler is always created from
    // the command line. The record built here only supplies the missing-value fill for the files.
    if (filePrefix != null) {
      DataRecord dataRecord = DataRecordType.getDataRecord(dataType);

      String trackFileClass = "BrivaRa.TrackFile";
      // WMI_BAMEX keeps the generic cycler but names the subclass that adds the Drops variable,
      // which writeTrackFile fills.
      if (dtype == DataRecordType.WMI_BAMEX) {
	trackFileClass = "BrivaRa.BamexTrackFile";
      }
      if (dtype == DataRecordType.P3_RADAR) {
	radarFileCycler =
	  new P3RadarFileCycler(filePrefix, "BrivaRa.P3RadarFile",
				dataRecord.getMissingFloatValue());
      } else if (dtype == DataRecordType.P3_TRACK) {
	p3trackFileCycler =
	  new P3TrackFileCycler(filePrefix, timeDelta, 
				platformName,
				"BrivaRa.P3TrackFile",
				dataRecord.getMissingFloatValue());
      } else {
	trackFileCycler = 
	  new TrackFileCycler(filePrefix, timeDelta, trackFileClass, 
			      dataRecord.getMissingFloatValue());
      }
    }
    
    openSocket(localPort);

    /* make initial relay connections */
    initRelays();
  }


  protected void openSocket(int port) throws java.net.SocketException {
    /* Open a UDP socket to read input, with address reuse enabled. */
    sourceSocket = new DatagramSocket(null);
    sourceSocket.setReuseAddress(true);  
    sourceSocket.bind(new InetSocketAddress(port));


    if (verbose) {
      System.out.println("listening on port "+localPort);
    }

  }

  protected void consume() throws IOException {
    DatagramPacket packet = null;
    String line = new String("");
    // Every packet is parsed into this one record, overwriting the previous values. Its minimum
    // packet length sizes the receive buffer (200 bytes for ADS), and longer datagrams are
    // truncated to that buffer.
    DataRecord dataRecord = DataRecordType.getDataRecord(dataType);
    byte[] buf = new byte[dataRecord.getMinimumDatagramPacketLength()];
   
    packet = new DatagramPacket(buf, buf.length);

    while (true) {

      /* wait for a datagram from the socket */
      sourceSocket.receive(packet);

      // Radar and P3 track datagrams are binary and are read from a stream over just the received
      // bytes. Other types are decoded as US-ASCII text.
      if (dataType == DataRecordType.P3_RADAR) {
	/* Parsing binary data from a ByteArrayInputStream */
	P3RadarDataRecord p3rec = (P3RadarDataRecord) dataRecord;
	p3rec.setRadarName(platformName);
	ByteArrayInputStream inbuf =
	  new ByteArrayInputStream(packet.getData(),0,
				   packet.getLength());
	/* Parse the datagram buffer */
	try {
	  // A negative return skips the packet entirely, so nothing is written, printed or relayed. A
	  // ParseException does the same after it is counted and logged.
	  if (p3rec.parseDatagram(inbuf)<0) continue;
	} catch (ParseException pe) {
	  numParseExceptions++;
	  System.err.println(pe+" pos="+pe.getErrorOffset()+
		", numExceptions="+numParseExceptions);
	  continue;
	}

      } else if (dataType == DataRecordType.P3_TRACK) {

	/* Parsing binary data from a ByteArrayInputStream */
	P3TrackDataRecord p3rec = (P3TrackDataRecord) dataRecord;
	ByteArrayInputStream inbuf =
	  new ByteArrayInputStream(packet.getData(),0,
				   packet.getLength());
	/* Parse the datagram buffer */
	try {
	  if (p3rec.parseDatagram(inbuf)<0) continue;
	} catch (ParseException pe) {
	  numParseExceptions++;
	  System.err.println(pe+" pos="+pe.getErrorOffset()+
		", numExceptions="+numParseExceptions);
	  continue;
	}
      } else {

	/* Convert the datagram packet to a String. */
	line = new String(packet.getData(),0,packet.getLength(), "US-ASCII");

	/* Parse the datagram string. */
	try {
	  if (dataRecord.parseDatagram(line)<0) continue;
	} catch (ParseException pe) {
	  numParseExceptions++;
	  System.err.println(pe+" pos="+pe.getErrorOffset()+
		", numExceptions="+numParseExceptions);
	  continue;
	}
      }

      /* Write an NC file, if we are doing that */
      if (trackFileCycler != null)
	writeTrackFile(dataRecord);
      if (radarFileCycler != null)
	radarFileCycler.putRecord((P3RadarDataRecord) dataRecord);
      if (p3trackFileCycler != null)
	p3trackFileCycler.putRecord((P3TrackDataRecord) dataRecord);

      /* Print the line to the screen if we are verbose. */
      if (verbose) {
	System.out.println(dataRecord);
      }

      /* send to relays if any */
      if (relays.size() > 0)
        sendRelays(packet);
    }
  }

  /**
   * Forwards the received bytes, not a reformatted record, by readdressing the same packet to each
   * relay in turn. The next receive overwrites the address again.
   */
  protected void sendRelays(DatagramPacket dgpacket) {
    for (int i = 0; i < relays.size(); i++) {
      Relay r = (Relay) relays.get(i);

      dgpacket.setAddress(r.address);
      dgpacket.setPort(r.port);

      // A failed send is dropped silently, so the remaining relays and the receive loop keep
      // going.
      try {
        r.socket.send(dgpacket);

      }
      catch (IOException e) {
        /* send failures are ignored */
      }
    }
  }


  protected void writeTrackFile(DataRecord rec) throws IOException {

    // The record time is reconciled with the wall clock, then rounded to whole seconds, e.g.
    // 1234567890499 ms becomes 1234567890.0. For AdsDataRecord, fixTime shifts the date by whole
    // days when it is more than 12 hours off.
    double fixedTime = Math.round(rec.fixTime(System.currentTimeMillis()) / 1000.0);
    
    System.out.println(
	"fixedTime = "+fixedTime + "recTime = "+rec.getTime());

    trackFileCycler.bumpTime("time", fixedTime);
    trackFileCycler.store("longitude", rec.getLon());
    trackFileCycler.store("latitude", rec.getLat());
    // Altitude is stored divided by 1000, e.g. 6500 becomes 6.5.
    trackFileCycler.store("altitude", rec.getAlt() / 1000.0f);
    trackFileCycler.store("pressure", rec.getPres());
    trackFileCycler.store("tdry", rec.getTdry());
    trackFileCycler.store("dp", rec.getDP());
    trackFileCycler.store("mr", rec.getMR());
    trackFileCycler.store("wspd", rec.getWspd());
    trackFileCycler.store("wdir", rec.getWdir());
    // Only WMIBamexDataRecord has getDrops, matching the extra variable the Bamex track file class
    // defines.
    if (dataType == DataRecordType.WMI_BAMEX)
      trackFileCycler.store("Drops", ((WMIBamexDataRecord)rec).getDrops());
    
  }

  protected void initRelays() throws UnknownHostException, SocketException
  {

    // The index advances only after a relay's socket exists. A failure is rethrown with the host
    // name, which ends the loop and the constructor.
    for (int i = 0; i < relays.size(); ) {
      Relay r = (Relay) relays.get(i);

      r.address = InetAddress.getByName(r.host);

      r.socket = new DatagramSocket();

      try {
        r.socket = new DatagramSocket();

        i++;
      }
      catch (SocketException e) {
        throw new SocketException("Problem creating DataGramSocket for " + r.host + ", " + e);

      }
    }
  }



  /**
   * Prints the option summary and exits the JVM with the given status, so callers never run past
   * it.
   */
  protected static void usage(int ret)
  {
    System.err.println(
        "usage: Consumer\n"
      + "-v\tverbose\n"
      + "-8\tingest DC8 data\n"
      + "-3\tingest NOAA P3 radar data\n"
      + "-k\tingest NOAA P3 track data\n"
      + "-p <local_port>\t\tport to listen on\n"
      + "-r <relay-host:relay-port>\tforward data to host:port\n"
      + "-n <file-prefix>\t\tfilename prefix (default: empty)\n"
      + "-t <time-delta>\t\tdelta time in minutes\n"
      + "-P <platform_name>\t\tname of the source platform (default: file-prefix)\n"
      + "-T <type>\n"
      + "  allowed types: " + DataRecordType.toStringAll() + "\n"
      + "  default type = " + defaultType);


    System.exit(ret);
  }


  /**
   * Options are read in order, so if several of -3, -k, -8 and -T appear, the last one sets the
   * data type. -p is required, and -P defaults to the file prefix.
   */
  public static void main(String[] args)
  {
    /* parse command-line options */
    Getopt g = new Getopt("BrivaRa.consumer", args, "hn:p:P:r:t:T:v3k8");
    int ch;
    int localPort = -1;
    boolean verbose = false;
    String filePrefix = new String("");
    String platformName = null;
    // The default is 1440, one day in the minutes that usage describes.
    int timeDelta = 24*60;
    Vector relays = new Vector();
    DataRecordType dtype = defaultType;


    while ((ch = g.getopt()) != -1) {
      switch (ch) {
        case 'p':
          localPort = Integer.parseInt(g.getOptarg());
          break;

        case 'P':
          platformName = g.getOptarg();
          break;

        case 'v':
          verbose = true;
          break;

        case '3':
          dtype = DataRecordType.P3_RADAR;
          break;

        case 'k':
          dtype = DataRecordType.P3_TRACK;
          break;

        case '8':
          dtype = DataRecordType.DC8;
          break;

        case 'n':
          filePrefix = g.getOptarg();
          break;

        case 't':
          timeDelta = Integer.parseInt(g.getOptarg());
          break;

        case 'T':
          try {
            dtype = DataRecordType.getType(g.getOptarg());
          }
          catch (DataRecordType.UnknownTypeException ut) {
            System.err.println(ut.toString());
            usage(1);
          }
          break;

        case 'r':
          String relayString = g.getOptarg();

          // An empty host or a port of -1 ends the program through usage.
          String relayHost = Util.parsePair(relayString)[0];
          int relayPort = Util.pairRightInt(relayString);

          if (relayHost.equals("") || relayPort == -1) {
            usage(1);
          }

          Relay r = new Relay();

          r.host = relayHost;
          r.port = relayPort;

          relays.add(r);

          break;

        case 'h':
          usage(1);

          break;

        default:
          usage(1);
          break;
      }
    }

    if (localPort == -1) {
      usage(1);
    }

    if (platformName == null) {
      platformName = new String(filePrefix);
    }

    // consume never returns normally, so this ends only through an exception, which is printed
    // before exiting with status 1.
    try {
      /* Create an consumer and read from the socket. */
      Consumer cnr = new Consumer(localPort, relays, filePrefix, 
				   timeDelta, verbose, platformName, dtype);
      cnr.consume();
    }
    catch (Exception exc) {
      System.err.println(exc);
      exc.printStackTrace();
      System.exit(1);
    }

  }
}
