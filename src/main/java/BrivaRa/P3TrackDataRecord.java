/*
 * Decodes a binary track datagram of aircraft state into a map from field name to number and
 * serves each quantity through named getters. parseDatagram(ByteArrayInputStream) reads the fields
 * in datagramFields order, three bytes each. The first field holds hour, minute and second, which
 * are anchored to a UTC day near the local clock; the rest are offset fixed-point values stored
 * through setValue. The getters read the map back through getValue, which returns -99999 for any
 * field not yet set.
 */
package BrivaRa;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;

public class P3TrackDataRecord implements DataRecord
{ 
  /**
   * Both arrays list the same 33 names; decoding uses datagramFields, whose order is the order of
   * fields in the datagram.
   */
  static String[] fieldNames = new String[] { "Time","Lat","Lon",
					      "NVeloc","EVeloc","VSpeed",
					      "Drift","Heading","Pitch",
					      "Roll","Track","GSpeed",
					      "TSpeed","Alt","WDir",
					      "WSpeed","VWinds","Temp",
					      "DRad","SRad","DPoint",
					      "Humidity","Pressure","SPress",
					      "AXBT1","AXBT2","AXBT3",
					      "SWind","Rain","Err",
					      "UWind","URain","UErr"
  };

  static String[] datagramFields = new String[] { "Time","Lat","Lon",
						      "NVeloc","EVeloc","VSpeed",
						      "Drift","Heading","Pitch",
						      "Roll","Track","GSpeed",
						      "TSpeed","Alt","WDir",
						      "WSpeed","VWinds","Temp",
						      "DRad","SRad","DPoint",
						      "Humidity","Pressure","SPress",
						      "AXBT1","AXBT2","AXBT3",
						      "SWind","Rain","Err",
						      "UWind","URain","UErr"
  };
  /**
   * _time holds epoch seconds of the last decoded packet, and _hh, _mm, _ss hold its raw
   * time-of-day bytes.
   */
  long _time = 0;
  int _hh = 0,_mm = 0,_ss = 0;
  
  /**
   * Holds Float or Long values keyed by field name; it stays empty until parseDatagram runs.
   */
  HashMap	map		= new HashMap();
  NumberFormat	outfmt		= NumberFormat.getInstance();
  NumberFormat	infmt		= NumberFormat.getInstance();

  public void concoct()
  {
    throw new Error("concoct() is undefined for P3TrackDataRecord");
  }

  public String format()
  {
    throw new Error("format() is undefined for P3TrackDataRecord");
  }

  public void parse( String text) throws ParseException
  {
    throw new Error("parse(String) is undefined for P3TrackDataRecord");
  }

  public String toString()
  {
    throw new Error("toString() is undefined for P3TrackDataRecord");
  }
  
  public String formatDatagram() throws UnsupportedEncodingException
  {
    throw new Error("formatDatagram() is undefined for P3TrackDataRecord");
  }
  
  public DatagramPacket format(DatagramPacket packet) throws UnsupportedEncodingException
  {
    throw new Error("formatDatagram() is undefined for P3TrackDataRecord");
  }
  
  public int getMinimumDatagramPacketLength()
  {
    return 100;
  }
  
  public int parseDatagram( String text) throws ParseException
  {
    return -1;			// failure
  }

  public int parseDatagram(ByteArrayInputStream inbuf) throws ParseException
  {
    byte[] hhmmss = new byte[3];
    
    for (int i=0; i < datagramFields.length; i++) {
      // Every field, the time included, takes exactly three bytes, so a full set of fields spans
      // 99 bytes.
      inbuf.read(hhmmss,0,3);
      
      if (i == 0) {
        // note: time is only reported with precision 1s
        final int oneDay = 24*3600;
        final int halfDay = 12*3600;
        // The bytes are read as signed values, which is enough because hour, minute and second all
        // fit below 128.
        _hh = hhmmss[0];
        _mm = hhmmss[1];
        _ss = hhmmss[2];
        // Epoch seconds modulo one day give the UTC time of day, so the packet time is first
        // placed on the current UTC day.
        int now = (int)(System.currentTimeMillis() * 0.001);
        int nowSecondsOfDay = now % oneDay;
        int startOfToday = now - nowSecondsOfDay;
        // E.g. with the clock at 23:59:50 and a packet time of 00:00:05, _time lands 86385 s in
        // the past, which is more than half a day, so the check below moves it to 00:00:05 of the
        // next day.
        _time = startOfToday + _hh*3600 + _mm*60 + _ss;

        // It is surprisingly hard to get the right date, because
        // the supplied time is only seconds within the current day.
        // The problem is that we don't know if the sender is 
        // already on a new day or maybe only just flipping over to
        // a new day;  the time in the data packet could be as much
        // as 12 hours off.
        //
        if (now - _time > halfDay) {
          // data packet time seems to be too far in the past, thus
          // the packet must be from the future
          _time += oneDay;
        } else if (_time - now > halfDay) {
          // data packet time seems too far in the future, thus
          // the packet must be from the past.
          _time -= oneDay;
        }
      }
      else {
        int ival = convertByteArrayToInt( hhmmss,3,true);
        // Each value is a 24-bit unsigned integer offset by 2^23 and scaled by 0.001, covering
        // -8388.608 to 8388.607; e.g. bytes 0x80 0x03 0xE8 give 8389608, which decodes to 1.0.
        float fval = 0.001F * (ival-8388608);
        setValue(datagramFields[i],fval);
      }
    }
    // Returns 0 whatever the bytes hold.
    return 0;
  }

  public int parse( DatagramPacket packet) throws ParseException,UnsupportedEncodingException
  {
    throw new UnsupportedEncodingException();
  }

  /**
   * Both missing values are -99999, the same value P3RadarFileCycler's field defaults to.
   */
  public float getMissingFloatValue() { return -99999; }
  public int getMissingIntValue() { return -99999; }

  public static int convertByteArrayToInt( byte[] array,int length,boolean unsigned) 
  {
    int i;
    int number = 0;
    
    // Bytes are combined big-endian, so the first byte ends up most significant.
    for (i=0;i < length;i++)
      number |= (array[i] & 255) << (8 * (length-i-1));
    
    if (!unsigned) 
    {
      // For signed input the top byte is shifted up to the sign bit and then shifted back
      // arithmetically, which sign-extends it; e.g. length 3 with 0xFF 0xFF 0xFF gives -1, and
      // with length 4 the shift is zero.
      int unsetbits = 32 - length * 8;
      number <<= unsetbits;
      number >>= unsetbits;
    }
    return number;
  }
    
  public static int unsignedByteToInt( byte b) {
    return b & 0xFF;
  }
  
  public float getValue( String key) 
  {
    Number n = (Number) map.get(key);
    // A key never set yields getMissingFloatValue(), i.e. -99999.
    if (n == null) return getMissingFloatValue();
    else return n.floatValue();
  }
  
  protected void 	setValue( String key, float value)	{ map.put( key, new Float(value)); }
  /**
   * The int and long overloads store Float and Long respectively; getValue converts either back to
   * float.
   */
  protected void 	setValue( String key, int value)	{ map.put( key, new Float(value)); }
  protected void 	setValue( String key, long value)	{ map.put( key, new Long(value)); }
  
  public long getTime()	{
    return _time;
  }
  
  public void setTime( long val)	{
    _time = val;
  }
  
  public int getHH()	{ return _hh; }
  public int getMM()	{ return _mm; }
  public int getSS()	{ return _ss; }
  
  // Interface methods...
  public float getLat()		{ return getValue("Lat"); }
  public float getLon()		{ return getValue("Lon"); }
  public float getAlt()		{ return getValue("Alt"); }
  public float getHeading()	{ return getValue("Heading"); }
  public float getPitch()	{ return getValue("Pitch"); }
  public float getRoll()	{ return getValue("Roll"); }
  
  /**
   * Same epoch-seconds value as getTime.
   */
  public long getDataTime()	{ return _time; }
  
  public float getTdry()	{ return getValue("Temp"); }
  public float getDP()		{ return getValue("DPoint"); }
  /**
   * getMR and getMR2 have no map field behind them and always return the missing value.
   */
  public float getMR()		{ return getMissingFloatValue(); }
  public float getMR2()		{ return getMissingFloatValue(); }
  public float getErr()		{ return getValue("Err"); }
  public float getUErr()	{ return getValue("UErr"); }
  public float getPres()	{ return getValue("Pressure"); }
  public float getWspd()	{ return getValue("WSpeed"); }
  public float getWdir()	{ return getValue("WDir"); }
  public float getVelocityN()	{ return getValue("NVeloc"); }
  public float getVelocityE()	{ return getValue("EVeloc"); }
  public float getVertSpeed()	{ return getValue("VSpeed"); }
  public float getDrift()	{ return getValue("Drift"); }
  public float getStatPress()	{ return getValue("SPress"); }
  public float getAxbt1()	{ return getValue("AXBT1"); }
  public float getAxbt2()	{ return getValue("AXBT2"); }
  public float getAxbt3()	{ return getValue("AXBT3"); }
  public float getTrack()	{ return getValue("Track"); }
  public float getSws()		{ return getValue("SWind"); }
  public float getRainRate()	{ return getValue("Rain"); }
  public float getUsws()	{ return getValue("UWind"); }
  public float getUrainRate()	{ return getValue("URain"); }
  public float getGspeed()	{ return getValue("GSpeed"); }
  public float getVertWinds()	{ return getValue("VWinds"); }
  public float getRh()		{ return getValue("Humidity"); }
  public float getTas()		{ return getValue("TSpeed"); }
  public float getDrad()	{ return getValue("DRad"); }
  public float getSrad()	{ return getValue("SRad"); }

  /**
   * Returns the time already resolved by parseDatagram; the now argument is not used.
   */
  public long fixTime( long now) {
    return _time;
  }

  public static void main( String[] args) {
    P3TrackDataRecord r = new P3TrackDataRecord();
    
    r.concoct();
    System.out.println( r.format());
    System.out.println( r);
    
    r = new P3TrackDataRecord();
    r.concoct();
    System.out.println( r.format());
    System.out.println( r);
  }
}
