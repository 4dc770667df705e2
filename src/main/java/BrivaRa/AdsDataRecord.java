package BrivaRa;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class AdsDataRecord implements DataRecord {

  // The names of the fields we put into a data record
  static String[] adsFields = {
      "GLAT", "GLON", "GALT", "PALT", "PSXC", "ATX", "DPXC", "RHUM", "MR", "TDlMRS", "PITCH", "ROLL",
      "THDG", "TKAT", "VSPD", "GSF", "TASX", "WSC", "WDC", "RDALT"};

  /**
   * Subset of adsFields sent in UDP datagrams, in wire order after the leading seconds field;
   * parseDatagram reads them back in the same order.
   */
  static String[] datagramFields = {
     "GLAT", "GLON", "PALT", "PSXC", "ATX", "DPXC", "MR", "WSC", "WDC"
  };


  // Start of the day for this data record, in milliseconds since 1/1/1970
  long date = 0;

  // Time of day stored in milliseconds since midnight
  int milliSeconds = 0;

  // HH, MM, SS derived from milliseconds field
  int hh = 0;
  int mm = 0;
  int ss = 0;

  // Used to save data in a map
  HashMap map = new HashMap();

  // GMT time zone
  TimeZone tzGMT = TimeZone.getTimeZone("GMT");

  // Formatter to write data
  NumberFormat outfmt = NumberFormat.getInstance();

  // Formatter to read data
  NumberFormat infmt = NumberFormat.getInstance();

  // Formatter to convert date to ASCII string
  SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");

  /**
   * The date formatter prints GMT, matching the GMT day boundaries used by setTime.
   */
  public AdsDataRecord() {
    dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
  }


  /**
   * Fills the record with the current time and random values in plausible ranges, for testing
   * without live data.
   */
  public void concoct() {
    setTime((new Date()).getTime());
    setValue("GLAT", Util.randomData(39.0f, 40.0f));
    setValue("GLON", Util.randomData(-100.0f, -102.0f));
    setValue("GALT", Util.randomData(5000.0f, 7000.0f));
    setValue("PALT", Util.randomData(5000.0f, 7000.0f));
    setValue("PSXC", Util.randomData(400.0f, 450.0f));
    setValue("ATX", Util.randomData(-30.0f, 0.0f));
    setValue("DPXC", Util.randomData(-50.0f, -30.0f));
    setValue("RHUM", Util.randomData(20.0f, 70.0f));
    setValue("MR", Util.randomData(0.1f, 8.0f));
    setValue("TDlMRS", Util.randomData(0.1f, 8.0f));
    setValue("PITCH", Util.randomData(-3.0f, 3.0f));
    setValue("ROLL", Util.randomData(-30.0f, 30.0f));
    setValue("THDG", Util.randomData(0.0f, 360.0f));
    setValue("TKAT", Util.randomData(0.0f, 360.0f));
    setValue("VSPD", Util.randomData(-10.0f, 10.0f));
    setValue("GSF", Util.randomData(0.0f, 200.0f));
    setValue("TASX", Util.randomData(0.0f, 200.0f));
    setValue("WSC", Util.randomData(0.0f, 80.0f));
    setValue("WDC", Util.randomData(0.0f, 360.0f));
    setValue("RDALT", Util.randomData(5000.0f, 7000.0f));
  }

  /**
   * Produces "HH:MM:SS" followed by every adsFields value in order, separated by spaces; parse
   * reads this layout back.
   */
  public String format()
  {
    int i;

    StringBuffer buffer = new StringBuffer();

    // The shared formatter is re-patterned on every call, so the zero-padded two-digit pattern
    // must be set before writing the time fields.
    if (outfmt instanceof DecimalFormat) {
      ((DecimalFormat) outfmt).applyPattern("00");
    }

    buffer.append(outfmt.format(getHH()));
    buffer.append(':');
    buffer.append(outfmt.format(getMM()));
    buffer.append(':');
    buffer.append(outfmt.format(getSS()));

    // Positive values get an explicit '+' and one to five decimals, for example 39.5 becomes
    // "+39.5"; parse strips these '+' signs again.
    if (outfmt instanceof DecimalFormat) {
      ((DecimalFormat) outfmt).applyPattern("+##0.0####;-0");
    }

    for (i = 0; i < adsFields.length; i++) {
      buffer.append(' ');
      buffer.append(outfmt.format(getValue(adsFields[i])));
    }

    return buffer.toString();
  }


  /**
   * This should parse a line from the measurement file and store those values
   * in the DataRecord.
   *
   * @param line String An ASCII string from a data file
   */
  public void parse(String line) throws ParseException
  {
    int i;
    ParsePosition index = new ParsePosition(0);

    // NumberFormat only recognises an upper-case 'E' as the exponent marker, so lower-case
    // exponents are upper-cased first.
    line = line.replace('e', 'E');
    // Every '+' is removed because NumberFormat.parse stops at a leading '+', which would fail the
    // whole field.
    do {
      i = line.indexOf("+");
      if (i > -1) {
        line = new StringBuffer()
            .append(line.substring(0, i))
            .append(line.substring(i + 1))
            .toString();
      }
    }
    while (i > -1);

    int[] time = new int[] {
        0,
        0,
        0};

    for (i = 0; i < 3; i++) {

      Number num = infmt.parse(line, index);
      // Skips the single separator character (':' or space) after each number; fields must be
      // separated by exactly one character.
      index.setIndex(index.getIndex() + 1);

      // A bad time field marks all data values as missing before throwing, so no stale values from
      // an earlier line survive.
      if (num == null) {
        for (i = 0; i < adsFields.length; i++) {
          setValue(adsFields[i], Float.NaN);
        }

        throw new ParseException(line, index.getIndex());
      }
      else {
        time[i] = num.intValue();
      }
    }

    // Example: 12:30:05 gives 12*3600000 + 30*60000 + 5*1000 = 45005000 ms. The date part is left
    // unchanged.
    setMilliSecondsOfDay(time[0] * 3600000 + time[1] * 60000 + time[2] * 1000);

    for (i = 0; i < adsFields.length; i++) {
      Number num = infmt.parse(line, index);
      if (num == null) {
        // Fields already parsed keep their new values; only the field that failed and the ones
        // after it are set to NaN.
        for (; i < adsFields.length; i++) {
          setValue(adsFields[i], Float.NaN);
        }

        throw new ParseException(line, index.getIndex());
      }
      else {
        setValue(adsFields[i], num.floatValue());
      }

      index.setIndex(index.getIndex() + 1);
    }

  }


  public String toString()
  {
    StringBuffer text = new StringBuffer();

    text.append(dateFmt.format(new Date(getTime())));

    text.append(' ');
    for (int i = 0; i < adsFields.length; i++) {
      text.append(adsFields[i]);
      text.append('=');
      float f = getValue(adsFields[i]);
      // A missing (NaN) value prints as an empty "NAME=".
      if (!Float.isNaN(f)) {
        text.append(f);
      }
      text.append(' ');
    }

    return text.toString();
  }

  /**
   * Format a DataRecord into a ASCII string used for UDP broadcasts.
   */
  public String formatDatagram() throws UnsupportedEncodingException
  {
    StringBuffer text = new StringBuffer();

    // Rounds epoch milliseconds to whole seconds, for example 1500 ms becomes "2"; the line ends
    // with a trailing ';' after the last field.
    text.append(Math.round(getTime()/1000.));
    text.append(';');

    for (int i = 0; i < datagramFields.length; i++) {
      text.append(getValue(datagramFields[i]));
      text.append(';');
    }

    return text.toString();
  }

  /**
  * This adds an ASCII representation of the present record
  * to the DatagramPacket given.
  * This is used for sending over network connections,
  * but not to files.
  */
 public DatagramPacket format(DatagramPacket packet) throws UnsupportedEncodingException
 {

   String text = formatDatagram();

   packet.setData(text.toString().getBytes("US-ASCII"));
   // This only warns. A receiver with a buffer of getMinimumDatagramPacketLength bytes would
   // truncate a longer packet.
   if(packet.getLength() > getMinimumDatagramPacketLength()) {
     System.err.println("Warning lenght of packet just sent was " + packet.getLength()
         + " bytes, which is larger than the receiver may be expecting");
     System.err.println("packet = " + text);
   }
   return packet;

 }




 /**
  * The recommended size for a DatagramPacket if this data record may
  * be sent by DataGramPacket.  Some programs that receive the
  * packet over the network might allocate this amount of space to
  * receive the packet.
  */
 public int getMinimumDatagramPacketLength() { return 200; }

  /**
   * All adsFields start as NaN, so fields not carried in a datagram read as missing. Returns 0 on
   * success, and the caller skips records that return a negative value.
   */
  public int parseDatagram(String line) throws ParseException {
    int i;
    ParsePosition index = new ParsePosition(0);

    for (i = 0; i < adsFields.length; i++) {
      setValue(adsFields[i], Float.NaN);
    }

    Number num = infmt.parse(line, index);
    if (num == null) {
      throw new ParseException(line, index.getIndex());
    }
    else {
      // The datagram time is in whole seconds and is stored as milliseconds.
      setTime(num.longValue() * 1000);
    }

    index.setIndex(index.getIndex() + 1);

    for (i = 0; i < datagramFields.length; i++) {
      num = infmt.parse(line, index);
      if (num == null) {
        throw new ParseException(line, index.getIndex());
      }
      else {
        setValue(datagramFields[i], num.floatValue());
      }
      index.setIndex(index.getIndex() + 1);
    }

    return 0;
  }

  public int parse(DatagramPacket packet) throws ParseException, UnsupportedEncodingException
  {
    String line = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
    return this.parseDatagram(line);
  }

  /**
   * The 'missing' value for a floating point data value.
   */
  public float getMissingFloatValue() {
    return Float.NaN;
  }

  /**
   * The 'missing' value for a fixed point data value.
   */
  public int getMissingIntValue()
  {
    return -99999;
  }


  ////////////////////////////////////////////////
  // Protected Methods                          //
  ////////////////////////////////////////////////

  protected float getValue(String key) {
    Number temp = (Number)map.get(key);

    if (temp == null) {
      return Float.NaN;
    }
    else {
      return temp.floatValue();
    }
  }

  protected void setValue(String key, float value) {
    map.put(key, new Float(value));
  }

  protected void setValue(String key, int value) {
    map.put(key, new Float(value));
  }


  ////////////////////////////////////////////////
  // Public Methods                             //
  ////////////////////////////////////////////////

  /**
   * The time in milliseconds since 1/1/1970
   */
  public long getTime() { return date + getMillisecondsOfDay(); }

  /**
   * The time in milliseconds since 1/1/1970
   */
  public void setTime(long val) {
    // Splits the time into the start of the GMT day plus the milliseconds into that day. For
    // example, 90000000 ms gives date 86400000 and 3600000 ms into the day.
    date = (int)Math.floor(val / 8.64e7) * 86400000L;
    setMilliSecondsOfDay((int)(val - date));
  }

  public void setMilliSecondsOfDay(int val) {
    int tmp;

    milliSeconds = val;

    tmp = milliSeconds;
    // Example: 45005000 ms gives hh=12, mm=30, ss=5; leftover milliseconds are dropped.
    hh = tmp / 3600000;
    tmp -= hh * 3600000;
    mm = tmp / 60000;
    tmp -= mm * 60000;
    ss = tmp / 1000;
  }

  public int getMillisecondsOfDay() { return milliSeconds; }

  public int getHH() { return hh; }

  public int getMM() { return mm; }

  public int getSS() { return ss; }


  /**
   * Realigns the date part, in whole days, with a reference clock. This matters when the record
   * time came from a time-of-day value only. A difference of 30 hours rounds to a shift of 1 day.
   */
  public long fixTime(long val) {
    long dif = val - getTime();

    // If the difference between this time and the measured time is
    // greater than 12 hours add the difference to the date.
    if (Math.abs(dif) > 43200000L) {
      date += Math.round(dif / 8.64e7) * 86400000L;
    }

    return getTime();
  }

  public float getLat() {
    return getValue("GLAT");
  }

  public float getLon() {
    return getValue("GLON");
  }

  public float getAlt() {
    return getValue("PALT");
  }

  public float getTdry() {
    return getValue("ATX");
  }

  public float getDP() {
    return getValue("DPXC");
  }

  public float getMR() {
    return getValue("MR");
  }

  public float getMR2() {
    return getValue("TDlMRS");
  }

  public float getPres() {
    return getValue("PSXC");
  }

  public float getWspd() {
    return getValue("WSC");
  }

  public float getWdir() {
    return getValue("WDC");
  }

  ////////////////////////////////////////////////
  // Static methods                             //
  ////////////////////////////////////////////////

  public static void main(String[] argv)
  {
    AdsDataRecord record = new AdsDataRecord();

    record.concoct();

    System.out.println(record.format());
    System.out.println(record);

    record = new AdsDataRecord();

    record.concoct();

    System.out.println(record.format());
    System.out.println(record);


  }

}
