/*
 * Exercises the record parsers without sockets, covering five behaviours. These are ADS text round
 * trips, missing-value marking and day correction, BAMEX mixing ratio, drop counting and clock
 * fallback, DC-8 sets assembled across datagrams, and P-3 radar rays unpacked from packed binary.
 */
package BrivaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;

import org.junit.Test;

public class RecordsTest {
  static final long HOUR = 3600000L;

  @Test
  public void adsFormatParsesBackToTheSameValues() throws Exception {
    AdsDataRecord rec = new AdsDataRecord();
    rec.concoct();
    AdsDataRecord back = new AdsDataRecord();
    back.parse(rec.format());
    // The text form keeps whole seconds, so times are compared after integer division by 1000.
    assertEquals(rec.getMillisecondsOfDay() / 1000, back.getMillisecondsOfDay() / 1000);
    for (String field : AdsDataRecord.adsFields)
      assertEquals(field, rec.getValue(field), back.getValue(field), 1e-5);
  }

  @Test
  public void adsBadFieldMarksItAndTheRestMissing() {
    AdsDataRecord rec = new AdsDataRecord();
    // The fifth token cannot be parsed, so the ParseException leaves earlier fields set (latitude
    // 39.5, GALT 5000) and marks that field and every later one NaN, even the valid +400.0.
    assertThrows(ParseException.class,
        () -> rec.parse("12:00:00 +39.5 -101.25 +5000.0 bad +400.0 -10.0"));
    assertEquals(39.5f, rec.getLat(), 0);
    assertEquals(5000f, rec.getValue("GALT"), 0);
    assertTrue(Float.isNaN(rec.getAlt()));
    assertTrue(Float.isNaN(rec.getPres()));
    assertTrue(Float.isNaN(rec.getWdir()));
  }

  @Test
  public void adsFixTimeMovesWholeDaysToWithinTwelveHours() {
    long now = System.currentTimeMillis();
    AdsDataRecord rec = new AdsDataRecord();
    // 71 hours behind now is three whole days off, so fixTime adds three days and returns now + 1
    // h; 11 hours behind is already within 12 h and is kept.
    rec.setTime(now - 3 * 24 * HOUR + HOUR);
    assertEquals(now + HOUR, rec.fixTime(now));
    rec.setTime(now - 11 * HOUR);
    assertEquals(now - 11 * HOUR, rec.fixTime(now));
  }

  /**
   * The last token is the drop flag; -20 and 500 are the values the record passes to
   * Met.mixingRatio.
   */
  static String bamexLine(int drop) {
    return "12:00:00 500 -10 -20 90 10 0 100 0 100 0 -101 39 5000 5000 " + drop;
  }

  @Test
  public void bamexParseComputesMixingRatioAndCountsDrops() throws Exception {
    WMIBamexDataRecord rec = new WMIBamexDataRecord();
    rec.parse(bamexLine(0));
    assertEquals(Met.mixingRatio(-20f, 500f), rec.getMR(), 0);
    assertEquals(1.565, rec.getMR(), 0.01);
    assertEquals(0, rec.getDrops());
    rec.parse(bamexLine(1));
    assertEquals(1, rec.getDrops());
    rec.parse(bamexLine(1)); // no 0 to 1 change
    rec.parse(bamexLine(0));
    rec.parse(bamexLine(1)); // within 5 s of the last drop
    assertEquals(1, rec.getDrops());
    // A drop counts only on a 0 to 1 change at least 5 s after the last counted one; backdating
    // lastDropTime by 6000 ms puts the next change outside that window.
    rec.lastDropTime -= 6000;
    rec.parse(bamexLine(0));
    rec.parse(bamexLine(1));
    assertEquals(2, rec.getDrops());
  }

  @Test
  public void bamexFixTimeFallsBackToTheClock() {
    long now = System.currentTimeMillis();
    WMIBamexDataRecord rec = new WMIBamexDataRecord();
    // A time one minute short of a day behind moves forward a whole day to now + 60000, while a
    // time ten minutes behind is replaced by the clock.
    rec.setTime(now - 24 * HOUR + 60000);
    assertEquals(now + 60000, rec.fixTime(now));
    rec.setTime(now - 10 * 60000);
    assertEquals(now, rec.fixTime(now));
  }

  /**
   * A DC-8 set is made of C, D, E and F lines; here C with D and E with F come in separate
   * datagrams.
   */
  static final String C = "C 280 12 00 16 34 30 -101 15 35 90 44 5\n";
  static final String D = "D 090 N000 P00000 TMP 0039 10000 x -20\n";
  static final String EF = "E -0216 1397\nF 00897 00500 10000 00500 -0205 03230 01719 00010\n";

  @Test
  public void dc8SetCompletesAcrossDatagramsInUnits() throws Exception {
    DC8DataRecord rec = new DC8DataRecord();
    // parseDatagram returns -1 while the set is incomplete and 0 once E and F complete it.
    assertEquals(-1, rec.parseDatagram(C + D));
    assertEquals(0, rec.parseDatagram(EF));
    // Positions are degrees plus minutes: 34 30 gives 34.5 and -101 15 gives -101.25.
    assertEquals(34.5f, rec.getLat(), 0);
    assertEquals(-101.25f, rec.getLon(), 0);
    assertEquals(44 * 0.514444f, rec.getWspd(), 1e-4);
    // A 10000 in the set becomes 10000 × 0.3048 = 3048.
    assertEquals(3048f, rec.getAlt(), 1e-3);
    assertEquals(-20f, rec.getDP(), 0);
    assertEquals(-216f, rec.getTdry(), 0);
    assertEquals(500f, rec.getPres(), 0);
    assertEquals(10f / 0.99f, rec.getMR(), 1e-3);
  }

  @Test
  public void dc8RepeatedIdStartsANewSet() throws Exception {
    DC8DataRecord rec = new DC8DataRecord();
    // The second D starts a new set and drops the C read before it, so the call returns -1 and
    // latitude stays missing while altitude still fills.
    assertEquals(-1, rec.parseDatagram(C + D + D + EF));
    assertEquals(rec.getMissingFloatValue(), rec.getLat(), 0);
    assertEquals(3048f, rec.getAlt(), 1e-3);
  }

  @Test
  public void p3RadarUnpacksEachRayAndRefusesUnknownFormats() throws Exception {
    byte[] first = TestSupport.p3RadarDatagram(1000.5, 90);
    byte[] second = TestSupport.p3RadarDatagram(1001.25, -45);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // A leading 0x02 followed by both ray bodies makes one datagram of two rays; each single-ray
    // datagram starts with 0x01.
    b.write(0x02);
    b.write(first, 1, first.length - 1);
    b.write(second, 1, second.length - 1);
    P3RadarDataRecord rec = new P3RadarDataRecord();
    assertEquals(0, rec.parseDatagram(new ByteArrayInputStream(b.toByteArray())));
    assertEquals(2, rec.getNRays());
    assertEquals(1001.25, rec.getDataTime(1), 0);
    assertEquals(-45f, rec.getAzim(1), 0);
    assertEquals(-5.625f, rec.getRoll(1), 0);
    for (int g = 0; g < 72; g++)
      assertEquals(g % 64 == 0 ? -99999f : g % 64, rec.getReflectivity(1)[g], 0);

    // Changing the leading byte to 0x11 gives a format the parser rejects with ParseException.
    first[0] = 0x11;
    assertThrows(ParseException.class,
        () -> new P3RadarDataRecord().parseDatagram(new ByteArrayInputStream(first)));
  }
}
