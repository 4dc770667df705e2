package BrivaRa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ucar.ma2.Array;
import ucar.nc2.NetcdfFile;

/** Sockets, threads, netCDF reads and P-3 datagrams for the tests. */
class TestSupport {

  static DatagramSocket listener() throws IOException {
    DatagramSocket s = new DatagramSocket(0);
    // A 10 s timeout makes a missing datagram fail the test instead of hanging it.
    s.setSoTimeout(10000);
    return s;
  }

  static int freePort() throws IOException {
    try (DatagramSocket s = new DatagramSocket(0)) {
      return s.getLocalPort();
    }
  }

  static byte[] receive(DatagramSocket s) throws IOException {
    // Datagrams longer than 2000 bytes are cut; a one-ray radar datagram is 74 bytes.
    DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
    s.receive(p);
    return Arrays.copyOf(p.getData(), p.getLength());
  }

  static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  /** Starts Consumer.main with -r to a new relay socket, which is returned. */
  static DatagramSocket consumer(int port, String... args) throws IOException {
    DatagramSocket relay = listener();
    // Appends "-p port -r localhost:relayPort" to the caller's arguments.
    String[] all = Arrays.copyOf(args, args.length + 4);
    all[args.length] = "-p";
    all[args.length + 1] = "" + port;
    all[args.length + 2] = "-r";
    all[args.length + 3] = "localhost:" + relay.getLocalPort();
    daemon(() -> Consumer.main(all));
    return relay;
  }

  /**
   * Sends data to the consumer until the relay passes it on (the consumer may not listen yet);
   * the consumer relays a datagram only after writing it. Returns the relayed bytes.
   */
  static byte[] sendUntilRelayed(int port, byte[] data, DatagramSocket relay) throws IOException {
    // 40 tries of 500 ms each give the consumer up to 20 s to start listening.
    relay.setSoTimeout(500);
    try (DatagramSocket out = new DatagramSocket()) {
      for (int i = 0; i < 40; i++) {
        out.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        try {
          return receive(relay);
        } catch (SocketTimeoutException e) {
          // not listening yet
        }
      }
    }
    throw new AssertionError("nothing relayed");
  }

  /** The one file in dir. */
  static File onlyFile(File dir) {
    File[] files = dir.listFiles();
    if (files.length != 1) throw new AssertionError(Arrays.toString(files));
    return files[0];
  }

  static Array read(File f, String var) throws IOException {
    NetcdfFile nc = NetcdfFile.open(f.getPath());
    try {
      return nc.findVariable(var).read();
    } finally {
      nc.close();
    }
  }

  /** A P-3 track datagram: the time of day of now (UTC), then field i (from 1) holds values[i]. */
  static byte[] p3TrackDatagram(float[] values) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    // The time of day is three bytes: hour, minute, second.
    b.write(now.get(Calendar.HOUR_OF_DAY));
    b.write(now.get(Calendar.MINUTE));
    b.write(now.get(Calendar.SECOND));
    for (int i = 1; i < values.length; i++) {
      // Each value becomes 24 bits big-endian, in thousandths offset by 8388608. 1.25 gives
      // 8389858, that is 0x80 0x04 0xE2; write keeps the low 8 bits.
      int v = Math.round(values[i] * 1000) + 8388608;
      b.write(v >> 16);
      b.write(v >> 8);
      b.write(v);
    }
    return b.toByteArray();
  }

  /**
   * A P-3 radar datagram, format 0, of one ray at time (s) and azimuth (degrees, under 180): elevation
   * 11.25, latitude 45, longitude -90, heading 135, pitch 2.8125, roll -5.625; gate g holds g % 64.
   */
  static byte[] p3RadarDatagram(double time, float azimuth) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(0x01);
    // Time is 5 bytes of hundredths, big-endian: 1000.5 s gives 100050.
    long hundredths = Math.round(time * 100);
    for (int i = 4; i >= 0; i--) b.write((int) (hundredths >> 8 * i));
    // Angles are 16-bit units of 180/32768 degrees: 90 gives 16384. 180 would be 32768, which does
    // not fit, hence the limit of under 180.
    int az = Math.round(azimuth * 32768 / 180);
    for (int angle : new int[] {az, 2048, 8192, -16384, 24576, 512, -1024}) {
      b.write(angle >> 8);
      b.write(angle);
    }
    byte[] gates = new byte[54];
    // 72 gates of 6 bits each, packed most significant bit first into 72 × 6 / 8 = 54 bytes.
    for (int bit = 0; bit < 72 * 6; bit++)
      if (((bit / 6 % 64) >> (5 - bit % 6) & 1) != 0) gates[bit / 8] |= 0x80 >> bit % 8;
    b.write(gates, 0, gates.length);
    return b.toByteArray();
  }
}
