/*
 * Holds one data record as named float values in a map, with its time kept as a day start plus
 * milliseconds of day, and converts it to and from two text forms. Text lines carry hh:mm:ss and
 * the fields of fieldNames, separated by single characters; datagrams carry whole seconds and the
 * fields of datagramFields, each followed by a semicolon, in US-ASCII. Any field never set reads
 * as -99999. parse also derives MR and a drop count kept across calls, so one instance should read
 * a whole stream; fixTime supplies the day that text lines lack.
 */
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

/**
  This class knows about the data variables and their representations in:
  <ol>
  <li>text records (hh:mm:ss followed by the data fields)
  <li>WMI/BAMEX datagram
  </ol>
 It also knows the names of the data fields.
**/
public class WMIBamexDataRecord implements DataRecord {
    /**
     * Order of the fields in text lines, used by parse, format and toString.
     */
    static String [] fieldNames={
	"P","T","Tdew","Dir","Spd","Heading","TAS","Track","GS","VVel",
	"Lon","Lat","Alt.MSL","Alt.GP","Drop"};
    /**
     * Order of the fields in datagrams; MR and Drops appear here but not in text lines.
     */
    static String [] datagramFields={
    "Lat","Lon","Alt.MSL","P","T","Tdew","MR","Spd","Dir","Drops"};
    
    /**
     * Milliseconds at the start of the record's day; text parsing never sets it, so it keeps its
     * last value until setTime or fixTime changes it.
     */
    long date=0;
    int milliSeconds=0;
    int hh=0;
    int mm=0;
    int ss=0;

    SimpleDateFormat dateFmt=new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
    /**
     * Drop counting state kept across parse calls: the count, the wall-clock time of the last
     * counted drop, and the last rounded Drop value.
     */
    int cumulativeDrops;
    long lastDropTime;
    int lastDropValue;

    HashMap map;
    TimeZone tzGMT;

    NumberFormat outfmt; // declared here so as to avoid
    NumberFormat infmt; 	 // create superfluous objects

    public WMIBamexDataRecord() {
	dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	cumulativeDrops = 0;
	lastDropTime = 0L;
	lastDropValue = 0;
	map = new HashMap();
	tzGMT=TimeZone.getTimeZone("GMT");
	outfmt = NumberFormat.getInstance();
	infmt = NumberFormat.getInstance();
    }

    /** stuff record with random data. For testing only
     **/
    public void concoct() {
	setTime((new java.util.Date()).getTime());
	setValue("P", Util.randomData(400.0f,450.0f));
	setValue("T", Util.randomData(-30.0f,0.0f));
	setValue("Tdew", Util.randomData(-50.0f,-30.0f));
	setValue("Dir", Util.randomData(0.0f,360.0f));
	setValue("Spd", Util.randomData(0.0f,80.0f));
	setValue("Heading", Util.randomData(0.0f,360.0f));
	setValue("TAS", Util.randomData(0.0f,200.0f));
	setValue("Track", Util.randomData(0.0f,360.0f));
	setValue("GS", Util.randomData(0.0f,200.0f));
	setValue("VVel", Util.randomData(-10.0f,10.0f));
	setValue("Lon", Util.randomData(-100.0f,-102.0f));
	setValue("Lat", Util.randomData(39.0f,40.0f));
	setValue("Alt.MSL", Util.randomData(5000.0f,7000.0f));
	setValue("Alt.GP", Util.randomData(5000.0f,7000.0f));
	setValue("Drop", Util.randomData(0.0f,1.0f));
    }


    /** format record as hh:mm:ss followed by the data fields
     **/
    public String format() {
	StringBuffer tbuf=new StringBuffer();

	// Two-digit pattern so 7 prints as 07; skipped if the locale's format is not a DecimalFormat.
	if (outfmt instanceof DecimalFormat) 
	    ((DecimalFormat)outfmt).applyPattern("00");

	tbuf.append(outfmt.format(getHH()));
	tbuf.append(':'); 
	tbuf.append(outfmt.format(getMM()));
	tbuf.append(':');
	tbuf.append(outfmt.format(getSS()));
	// At least one and at most five decimals: 3 prints as 3.0 and 1.234567 as 1.23457.
	if (outfmt instanceof DecimalFormat) 
	    ((DecimalFormat)outfmt).applyPattern("###0.0####");

	for (int i=0;i<fieldNames.length;i++){
	    tbuf.append(' ');
	    tbuf.append(outfmt.format(getValue(fieldNames[i])));
	};
	return tbuf.toString();
    }

    /* parse input: hh:mm:ss followed by the data fields
     */
    
    public void parse(String text) throws ParseException {
	ParsePosition p=new ParsePosition(0);
	int i;
	// Turns a lower-case exponent mark into the upper-case E the number format reads.
	text = text.replace('e','E');
	
	int[] hhmmss={0,0,0};
	for (i=0;i<3;i++) {
	    Number d=infmt.parse(text,p);
	    p.setIndex(p.getIndex()+1);
	    if (d == null) {
		// A bad time marks every field missing before the exception; the stored time keeps its old
		// value.
		for (i=0;i<fieldNames.length;i++)  
		    setValue(fieldNames[i], getMissingFloatValue());
			    
		throw new ParseException(text,p.getIndex());
	    };
	    hhmmss[i] = d.intValue();
    	}
	setMilliSecondsOfDay(hhmmss[0]*3600*1000+hhmmss[1]*60*1000+hhmmss[2]*1000);
	
	for (i=0;i<fieldNames.length;i++) {
	    Number d=infmt.parse(text,p);
	    if (d == null) {
		// Fields already read keep their new values; this field and all later ones become missing.
		for (;i<fieldNames.length;i++) 
		    setValue(fieldNames[i], getMissingFloatValue());
			    
		throw new ParseException(text,p.getIndex());
	    };
	    // handle all numbers as floating point
	    setValue(fieldNames[i], d.floatValue());
	    p.setIndex(p.getIndex()+1);
	};
	
	// MR is derived from Tdew and P rather than read from the line.
	setValue("MR", Met.mixingRatio(getValue("Tdew"),getValue("P")));
	int drop=Math.round(getValue("Drop"));
	// Counts a drop only when the rounded Drop value changes from 0 to 1 and more than 5000 ms of
	// wall-clock time have passed since the last counted drop; a Drop of 0.6 after 0 rounds to 1
	// and counts once.
	if (drop == 1 && lastDropValue == 0) {
		long ctime=System.currentTimeMillis();
		if ((ctime - lastDropTime) > 5000) {
	    cumulativeDrops++;
	    lastDropTime = ctime;
		}
	}
	lastDropValue = drop;
	setValue("Drops", cumulativeDrops);
	return;
    };

    public String toString() {
	StringBuffer text = new StringBuffer();
	text.append(dateFmt.format(new Date(getTime())));
	text.append(' ');
	for (int i=0;i<fieldNames.length;i++){
	    text.append(fieldNames[i]);
	    text.append('=');
	    float f = getValue(fieldNames[i]);
	    // A NaN value leaves the field empty after the equals sign.
	    if (!Float.isNaN(f)) text.append(f);
	    text.append(' ');
	};
	return text.toString();
    }
	
    public String formatDatagram() throws UnsupportedEncodingException {
	StringBuffer text = new StringBuffer();
	text.append(Math.round(getTime()/1000.0));
	text.append(';');
	for (int i=0;i<datagramFields.length;i++) {
	    text.append(getValue(datagramFields[i]));
	    text.append(';');
	};
	return text.toString();
    }

    public DatagramPacket format(DatagramPacket packet) 
	throws UnsupportedEncodingException {
	String text=formatDatagram();

	packet.setData(text.toString().getBytes("US-ASCII"));
	// Warns, but still returns the packet, when the text is longer than 200 bytes.
	if (packet.getLength() > getMinimumDatagramPacketLength()) {
	    System.err.println("Warning lenght of packet just sent was "+
			       packet.getLength()+
			       " bytes, which is larger than the receiver may be expecting");
	    System.err.println("packet = "+text);
	};
	return packet;
    }

    public int getMinimumDatagramPacketLength() { return 200; }
	
    public int parseDatagram(String text) throws ParseException {
	ParsePosition p=new ParsePosition(0);
	int i;
	// Clears every text-line field first, so fields the datagram does not carry, such as Heading,
	// read as missing rather than keeping an earlier record's values.
	for (i=0;i<fieldNames.length;i++)  
	    setValue(fieldNames[i], getMissingFloatValue());
	Number d= infmt.parse(text,p);
	if (d == null) {
	    throw new ParseException(text,p.getIndex());
	}
	// The leading number is whole seconds; setTime splits it into day start and time of day.
	setTime(d.longValue()*1000L);
	p.setIndex(p.getIndex()+1);
	for (i=0;i<datagramFields.length;i++) {
	    d=infmt.parse(text,p);
	    if (d == null)  {
		throw new ParseException(text,p.getIndex());
	    }
	    setValue(datagramFields[i], d.floatValue());
	    p.setIndex(p.getIndex()+1);
	};
	return 0;
    }
	
    public int parse(DatagramPacket packet) throws ParseException, UnsupportedEncodingException {
	String text = new String(packet.getData(),0,packet.getLength(),"US-ASCII");
	return parseDatagram(text);
    }

    public float getMissingFloatValue(){ return -99999.0f;}
    public int getMissingIntValue(){ return -99999;}

    public float getValue(String key) {
	Number n = (Number) map.get(key);
	if (n == null) return getMissingFloatValue();
	return n.floatValue();
    }

    protected void setValue(String key, float value) {
	map.put(key, new Float(value));
    }
    
    protected void setValue(String key, int value) {
	// Ints are stored as Float too, so getValue reads every entry the same way and getDrops casts
	// back.
	map.put(key, new Float(value));
    }
	
    public long getTime() {
	return date+getMillisecondsOfDay(); 
    }

    public void setTime(long val) {
	// Example: 90,000,000 ms is one day of 86,400,000 plus 3,600,000, so date becomes 86,400,000
	// and the time of day 01:00:00.
	date=((int)Math.floor(val/(1000d*60d*60d*24d)))*1000L*60*60*24;
	setMilliSecondsOfDay((int)(val-date));
    }

    public void setMilliSecondsOfDay(int val) {
	milliSeconds=val;
	int msecs = milliSeconds;
	hh=msecs/(1000*60*60);
	msecs-=hh*(1000*60*60);
	mm=msecs/(1000*60);
	msecs-=mm*(1000*60);
	ss=msecs/1000;
    }

    public int getMillisecondsOfDay() {return milliSeconds; }
    public int getHH() {return hh; }
    public int getMM() {return mm; }
    public int getSS() {return ss;}
	
    public float getLat()  { return getValue("Lat"); }
    public float getLon()  { return getValue("Lon"); }
    public float getAlt()  { return getValue("Alt.MSL"); }
    public float getTdry() { return getValue("T"); }
    public float getDP()   { return getValue("Tdew"); }
    public float getMR()   { return getValue("MR"); }
    public float getPres() { return getValue("P"); }
    public float getWspd() { return getValue("Spd");}
    public float getWdir() { return getValue("Dir");}
    public int getDrops() { return (int) getValue("Drops");}
	
    public long fixTime(long now) {
	long d=(now-getTime());
	// A gap over 12 hours is taken as a wrong day and shifted by whole days. Example: date 0,
	// record at 10:00, clock 5 days and 2 minutes later: round(5.0014) = 5 days are added, leaving
	// a 2 minute gap.
	if (Math.abs(d)>1000L*60L*60*12)  date+=Math.round(d/(1000d*60d*60d*24d))*1000L*60*60*24;
	long mytime=getTime();
	d=(now-mytime);
	// If the record is still more than 5 minutes off after the day shift, it takes the clock time.
	if (Math.abs(d) > 1000L*60L*5L) {
	    System.err.println("Bad data time="+
			       dateFmt.format(new Date(mytime))+", clock="+
			       dateFmt.format(new Date(now))+
			       ". Setting data time to clock");
	    setTime(now);
	};
	return getTime();
    }
    
    public static void main(String args[]) {
	WMIBamexDataRecord r=new WMIBamexDataRecord();
	r.concoct();
	System.out.println(r.format());
	System.out.println(r);
	r=new WMIBamexDataRecord();
	r.concoct();
	System.out.println(r.format());
	System.out.println(r);
    }
}
