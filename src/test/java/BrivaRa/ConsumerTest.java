/*
 * Starts the consumer on a daemon thread, sends it one datagram of a given kind over loopback,
 * waits for the relay echo, and only then opens the single netCDF file it made to check the stored
 * variables against what was sent. ADS and BAMEX text records share consumeTextRecord, while the
 * P-3 radar, P-3 track and DC-8 cases build their bytes directly.
 */
package BrivaRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.DatagramSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;

public class ConsumerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Sends rec's datagram to a Consumer of type, checks the relay and the track file, returned. */
  File consumeTextRecord(String type, DataRecord rec) throws Exception {
    // Parsing the record's own text back into it leaves it holding exactly the values the datagram
    // carries, which is what lets the checks below use zero tolerance.
    rec.parse(rec.format());
    byte[] data = rec.formatDatagram().getBytes("US-ASCII");
    int port = TestSupport.freePort();
    File dir = tmp.newFolder();
    // TestSupport.consumer appends -p with this port and -r pointing at the returned socket, so
    // the consumer listens here and echoes to the test.
    DatagramSocket relay = TestSupport.consumer(port, "-T", type, "-n", dir + "/track");
    // The datagram is resent every 500 ms, up to 40 times, because the consumer thread may not be
    // bound yet; the echoed bytes must equal the sent ones.
    assertArrayEquals(data, TestSupport.sendUntilRelayed(port, data, relay));

    File f = TestSupport.onlyFile(dir);
    // The file keeps whole seconds, so a record time of 1234567 ms is expected as round(1234.567)
    // = 1235.
    assertEquals(Math.round(rec.getTime() / 1000.0), TestSupport.read(f, "time").getDouble(0), 0);
    assertEquals(rec.getLat(), TestSupport.read(f, "latitude").getFloat(0), 0);
    assertEquals(rec.getLon(), TestSupport.read(f, "longitude").getFloat(0), 0);
    // Altitude is stored divided by 1000, so 5000 in the record reads back as 5.0.
    assertEquals(rec.getAlt() / 1000f, TestSupport.read(f, "altitude").getFloat(0), 0);
    assertEquals(rec.getPres(), TestSupport.read(f, "pressure").getFloat(0), 0);
    assertEquals(rec.getTdry(), TestSupport.read(f, "tdry").getFloat(0), 0);
    assertEquals(rec.getDP(), TestSupport.read(f, "dp").getFloat(0), 0);
    assertEquals(rec.getMR(), TestSupport.read(f, "mr").getFloat(0), 0);
    assertEquals(rec.getWspd(), TestSupport.read(f, "wspd").getFloat(0), 0);
    assertEquals(rec.getWdir(), TestSupport.read(f, "wdir").getFloat(0), 0);
    return f;
  }

  @Test
  public void adsDatagramGoesToTrackFileAndRelay() throws Exception {
    AdsDataRecord rec = new AdsDataRecord();
    rec.concoct();
    consumeTextRecord("ADS", rec);
  }

  @Test
  public void bamexDatagramGoesToTrackFileWithDrops() throws Exception {
    WMIBamexDataRecord rec = new WMIBamexDataRecord();
    rec.concoct();
    // On a fresh record, Drop going to 1 is a 0 to 1 change, which the file's Drops variable
    // counts as one.
    rec.setValue("Drop", 1f);
    File f = consumeTextRecord("WMI_BAMEX", rec);
    assertEquals(1, TestSupport.read(f, "Drops").getInt(0));
  }

  @Test
  public void p3RadarDatagramGoesToRadarFile() throws Exception {
    double time = System.currentTimeMillis() / 1000.0;
    int port = TestSupport.freePort();
    File dir = tmp.newFolder();
    DatagramSocket relay = TestSupport.consumer(port, "-3", "-n", dir + "/radar");
    TestSupport.sendUntilRelayed(port, TestSupport.p3RadarDatagram(time, 90), relay);

    File f = TestSupport.onlyFile(dir);
    // A tolerance of 0.01 s matches the datagram, which sends round(time × 100) hundredths.
    assertEquals(time, TestSupport.read(f, "time").getDouble(0), 0.01);
    assertEquals(90f, TestSupport.read(f, "azimuth").getFloat(0), 0);
    assertEquals(45f, TestSupport.read(f, "latitude").getFloat(0), 0);
    assertEquals(-90f, TestSupport.read(f, "longitude").getFloat(0), 0);
    // Angles travel as 16-bit values with 32768 meaning 180 degrees, so roll -1024 becomes -1024 ×
    // 180 / 32768 = -5.625, and 8192 and -16384 become 45 and -90.
    assertEquals(-5.625f, TestSupport.read(f, "roll").getFloat(0), 0);
    Array refl = TestSupport.read(f, "reflectivity");
    // Each of the 72 six-bit gates holds g % 64; a zero, at gates 0 and 64, reads back as the
    // -99999 fill, while gate 65 reads 1.
    for (int g = 0; g < 72; g++)
      assertEquals(g % 64 == 0 ? -99999 : g % 64, refl.getInt(g));
  }

  @Test
  public void p3TrackDatagramGoesToTrackFile() throws Exception {
    float[] values = new float[33];
    // Index 0 stays unused because p3TrackDatagram writes fields from 1; each value goes as
    // round(v × 1000) + 8388608 in three bytes, so 12.25 is sent as 8400858 and thousandths
    // survive.
    for (int i = 1; i < values.length; i++) values[i] = i + 0.25f;
    int port = TestSupport.freePort();
    File dir = tmp.newFolder();
    DatagramSocket relay = TestSupport.consumer(port, "-k", "-n", dir + "/p3track");
    TestSupport.sendUntilRelayed(port, TestSupport.p3TrackDatagram(values), relay);

    File f = TestSupport.onlyFile(dir);
    // The datagram carries only the UTC hour, minute and second of now, so the stored time is
    // checked against the clock within 5 s.
    assertEquals(System.currentTimeMillis() / 1000.0, TestSupport.read(f, "time").getDouble(0), 5);
    assertEquals(1.25f, TestSupport.read(f, "latitude").getFloat(0), 0.0001);
    assertEquals(2.25f, TestSupport.read(f, "longitude").getFloat(0), 0.0001);
    assertEquals(12.25f, TestSupport.read(f, "tspeed").getFloat(0), 0.0001);
    assertEquals(22.25f, TestSupport.read(f, "pressure").getFloat(0), 0.0001);
    assertEquals(32.25f, TestSupport.read(f, "uerror").getFloat(0), 0.0001);
  }

  @Test
  public void dc8OptionIngestsDc8Sets() throws Exception {
    String set = "C 280 12 00 16 34 04 1 06 35 90 44 5 0 86 0 0 09 12 77 0 0\n"
        + "D   00000 N000 P00000  TMP 0039 00000\n"
        + "E    -0216 1397 01902 09866  600  3150 0 18468 08610 08611\n"
        + "F   00897  00500 10000 00500 -0205 03230 01719 21027  01636  00720";
    int port = TestSupport.freePort();
    File dir = tmp.newFolder();
    DatagramSocket relay = TestSupport.consumer(port, "-8", "-n", dir + "/dc8");
    TestSupport.sendUntilRelayed(port, set.getBytes("US-ASCII"), relay);

    File f = TestSupport.onlyFile(dir);
    // Degrees 34 and minutes 04 from the C line combine as 34 + 4/60 ≈ 34.0667.
    assertEquals(34 + 4 / 60f, TestSupport.read(f, "latitude").getFloat(0), 0.0001);
    assertEquals(500f, TestSupport.read(f, "pressure").getFloat(0), 0);
    // Wind speed 44 is scaled by 0.514444 per knot, giving about 22.64.
    assertEquals(44 * 0.514444f, TestSupport.read(f, "wspd").getFloat(0), 0.0001);
  }
}
