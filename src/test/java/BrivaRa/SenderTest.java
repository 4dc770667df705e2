/*
 * Runs Sender with a plain file as its serial port and a local UDP listener, then parses the
 * datagrams it sends. A second case lets it generate records and checks the time offset.
 */
package BrivaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.EOFException;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SenderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each CRLF-terminated ADS line has +<pressure>.0 as its sixth token, so every sent datagram can
   * be told apart by pressure.
   */
  static String line(int pressure) {
    return "12:00:00 +39.5 -101.25 +5000.0 +6000.0 +" + pressure
        + ".0 -10.0 -35.0 +40.0 +3.0 +2.0 +0.5 -5.0 +100.0 +120.0 +1.0 +100.0 +130.0 +20.0 +45.0 +6200.0\r\n";
  }

  @Test
  public void sendsEverySecondParsedLineAndSkipsBadOnes() throws Exception {
    File ads = tmp.newFile("ads.port");
    File freewave = tmp.newFile("freewave.port");
    Files.write(ads.toPath(), (line(401) + "12:00:00 +39.5 bad\r\n" + line(402) + line(403)).getBytes("US-ASCII"));
    try (DatagramSocket in = TestSupport.listener()) {
      // With the last argument 2, of the three lines that parse (401, 402, 403) only 401 and 403
      // are sent; the bad second line counts as one parse exception.
      Sender sender = new Sender("localhost", in.getLocalPort(), ads.getPath(), 9600,
          freewave.getPath(), 9600, false, false, 0, DataRecordType.ADS, 2);
      // send reads the port file until its end and then throws EOFException.
      assertThrows(EOFException.class, sender::send);
      assertEquals(1, sender.numParseExceptions);

      String first = new String(TestSupport.receive(in), "US-ASCII");
      String second = new String(TestSupport.receive(in), "US-ASCII");
      AdsDataRecord rec = new AdsDataRecord();
      rec.parseDatagram(first);
      assertEquals(39.5f, rec.getLat(), 0f);
      assertEquals(-101.25f, rec.getLon(), 0f);
      assertEquals(6000f, rec.getAlt(), 0f);
      assertEquals(401f, rec.getPres(), 0f);
      assertEquals(45f, rec.getWdir(), 0f);
      rec.parseDatagram(second);
      assertEquals(403f, rec.getPres(), 0f);
      // The freewave file receives each sent datagram followed by CRLF, in order.
      assertEquals(first + "\r\n" + second + "\r\n",
          new String(Files.readAllBytes(freewave.toPath()), "US-ASCII"));
    }
  }

  @Test
  public void simulationShiftsRecordTimeByOffsetSeconds() throws Exception {
    try (DatagramSocket in = TestSupport.listener()) {
      Sender sender = new Sender("localhost", in.getLocalPort(), "", -1, "", -1, true, false,
          -3600, DataRecordType.ADS, 1);
      // send runs on a daemon thread so the test can take one datagram and finish without waiting
      // for it.
      TestSupport.daemon(() -> {
        try {
          sender.send();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      String text = new String(TestSupport.receive(in), "US-ASCII");
      // The datagram begins with epoch seconds before ';', and the -3600 offset puts them an hour
      // behind the clock, within 5 s.
      long seconds = Long.parseLong(text.substring(0, text.indexOf(';')));
      assertEquals(System.currentTimeMillis() / 1000 - 3600, seconds, 5.0);
    }
  }
}
