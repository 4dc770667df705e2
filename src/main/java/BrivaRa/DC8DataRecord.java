package BrivaRa;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 *  Reads NASA DC8 records, which look like:
 * <pre>
 * C 280 12 00 16 34 04 1 06 35 90 44 5 0 86 0 0 09 12 77 0 0
 * D   00000 N000 P00000  TMP 0039 00000
 * E    -0216 1397 01902 09866  600  3150 0 18468 08610 08611
 * F   00897  00500 10000 00500 -0205 03230 01719 21027  01636  00720
 * C 280 12 00 16 34 07 1 06 35 90 44 5 0 86 0 0 09 12 77 0 0
 * D   00000 N000 P00000  TMP 0039 00000
 * E    -0216 1397 01902 09866  600  3150 0 18468 08610 08611
 * F   00897  00500 10000 00499 -0206 03226 01717 21030  01636  00720
 * C 280 12 00 16 34 10 1 06 35 90 44 5 0 87 0 0 09 12 77 0 0
 * D   00000 N000 P00001  TMP 0040 00001
 * E    -0216 1397 01902 09866  600  3150 0 18468 08610 08611
 * F   00897  00500 10000 00499 -0206 03228 01717 21031  01636  00720
 * C 280 12 00 16 34 13 1 06 35 90 44 5 0 87 0 0 09 12 77 0 0
 * D   00000 N000 P00001  TMP 0040 00001
 * E    -0216 1397 01902 09866  600  3150 0 18468 08610 08611
 * F   00897  00500 10000 00499 -0206 03228 01717 21032  01636  00720
 * ...
 * </pre>
 */
public class DC8DataRecord implements DataRecord {
    protected Character Cid = new Character('C');
    protected Character Did = new Character('D');
    protected Character Eid = new Character('E');
    protected Character Fid = new Character('F');

    protected HashSet requiredIds = new HashSet();
    HashSet foundIds;
    TimeZone tzGMT;
    protected GregorianCalendar gcal;

    long time;
    float latitude;
    float longitude;
    float Spd, Dir;
    float altitude;
    float Tdew, T,P,MR;


    public DC8DataRecord() {
	requiredIds.add(Cid);
	requiredIds.add(Did);
	requiredIds.add(Eid);
	requiredIds.add(Fid);
	foundIds = new HashSet();


	tzGMT = TimeZone.getTimeZone("GMT");
	gcal = new GregorianCalendar(tzGMT);
	gcal.setTime(new Date());
    }

    public void concoct() {
        time = new Date().getTime();
        latitude = Util.randomData(39.f,40.f);
        longitude = Util.randomData(-100.f, -102.f);
        Spd = Util.randomData(0.f, 80.f);
        Dir = Util.randomData(0.f, 360.f);
        altitude = Util.randomData(5000.f, 7000.f);
        Tdew = Util.randomData(-50.f, -30.f);
        T = Util.randomData(-30.f, 0.f);
        P = Util.randomData(400.f,450.f);
        MR = Util.randomData(0.f, 20.f);
    }

    public String format() {
        throw new Error("DC8DataRecord.format() not implemented");
    }

    public void parse(String s) {
        throw new Error("DC8DataRecord.parse(String) not implemented");
    }

    public String toString() {
	StringBuffer s = new StringBuffer();
        s.append(time);
        s.append(' ');
        s.append(latitude);
        s.append(' ');
        s.append(longitude);
        s.append(' ');
        s.append(Spd);
        s.append(' ');
        s.append(Dir);
        s.append(' ');
        s.append(altitude);
        s.append(' ');
        s.append(Tdew);
        s.append(' ');
        s.append(T);
        s.append(' ');
        s.append(P);
        s.append(' ');
        s.append(MR);
	return s.toString();
    }

    public String formatDatagram() throws UnsupportedEncodingException {
        throw new Error("DC8DataRecord.formatDatagram() not implemented");
    }

    public DatagramPacket format(DatagramPacket p) throws UnsupportedEncodingException {
        throw new Error("DC8DataRecord.format(DatagramPacket) not implemented");
    }

    public int getMinimumDatagramPacketLength() {
	return 500;
    }

    /**
       Parse a String of newline separated records. If all necessary records (C,D,E,F)
       have been seen, the data is in the fields and we return 0. Otherwise we return -1.
       A "C" record, or a repeated record id, starts a new set and resets all values
       to missing.

	 1. "C" Record: day of year, hour, minute, second, latitude degrees and minutes,
	    longitude degrees and minutes, ..., speed (knots) as token 10
	    C 317 11 27 16 35 16     0 06 36 15 18 3 0 86 0 0 16  8 30 0 0 

	 2. "D" Record: direction (token 0), altitude in feet (token 5), dewpoint (token 7)
	    D   00000 N000 P00000  TMP 0039 00000

	 3. "E" Record: temperature (token 0)
	    E   -0216 0480 01857 09939  600  3150 0 37212 98279 96655

	 4. "F" Record: pressure (token 1), specific humidity in g/kg (token 7)
	    F   00911  00403 10000 00400 -0219 02800 01589 21140  01531  00658
     */
    public int parseDatagram(String sIn) throws ParseException {
	// records are separated by newlines
	int startPos = 0;
	int endPos = 0;
        while (true) {
	    // find the end of the next line
	    endPos = sIn.indexOf('\n', startPos);
	    // With no trailing newline the last line runs to the end of the string, and startPos then
	    // passes the length, so the next pass ends the loop.
	    if (endPos < 0)
		endPos = sIn.length();

	    // An empty line or the end of input closes the set. It succeeds only when all four ids
	    // were seen, and clearing foundIds then makes the next call start empty. A partial set
	    // keeps its ids and values, so the following datagram can complete it.
	    if (endPos <= startPos) {
		if (foundIds.size() == requiredIds.size()) {
		    foundIds.clear();
		    return 0;
		} else {
		    return -1;
		}
	    }

	    String s = sIn.substring(startPos, endPos);
	    // Always move past the newline char
	    startPos = endPos + 1;

	    StringTokenizer tokenizer = new StringTokenizer(s, " :\n\r");
	    String token = "";
	    // Skips empty tokens. A line with nothing but separators is ignored, not treated as the
	    // end of the set.
	    while(token.length() == 0 && tokenizer.hasMoreTokens()){
		token = tokenizer.nextToken();
	    }
	    if (token.length() == 0)
		continue;

	    Vector tokens = null;
	    char cid = token.charAt(0);

	    Character id = new Character( cid );
	    switch(cid) {
	    case 'C':
	    case 'D':
	    case 'E':
	    case 'F':      
		// Both a "C" line and a second copy of an id already seen in this set start a fresh set,
		// so stale values from an incomplete set never mix into a new one.
		if (cid == 'C' || foundIds.contains(id)) {
		    foundIds.clear();
		    latitude = getMissingFloatValue();
		    longitude = getMissingFloatValue();
		    Spd = getMissingFloatValue();
		    Dir = getMissingFloatValue();
		    altitude = getMissingFloatValue();
		    Tdew = getMissingFloatValue();
		    T = getMissingFloatValue();
		    P = getMissingFloatValue();
		    MR = getMissingFloatValue();
		}
		foundIds.add(id);

		tokens = new Vector();
		while(tokenizer.hasMoreTokens()){
		    tokens.add(tokenizer.nextToken());
		}
		break;
	    default:
		break;
	    }

	    // Unknown ids leave tokens null, and the default branch never touches it.
	    switch(cid) {
	    default:
		break;
	    case 'C':
		parseCrecord(tokens);
		break;
	    case 'D':
		parseDrecord(tokens);
		break;
	    case 'E':
		parseErecord(tokens);
		break;
	    case 'F':
		parseFrecord(tokens);
		break;
	    }
	}
    }

    public int parse(DatagramPacket p) throws ParseException, UnsupportedEncodingException {
	String s = new String(p.getData(), 0, p.getLength(), "US-ASCII");
	return parseDatagram(s);
    }


    /**
       Parse a C record: day of year, hour, minute, second, latitude degrees and
       minutes, longitude degrees and minutes, and speed (knots) as token 10.
       <pre>
       C 317 11 27 16 35 16     0 06 36 15 18 3 0 86 0 0 16  8 30 0 0 
       </pre>
     */
    protected void parseCrecord(Vector tokens) throws ParseException 
    {
	if (tokens.size() < 4) 
	    throw new ParseException("Unsufficient C records", 0);
	int jday = dataValueInt((String)tokens.get(0));
	// Days run from 1 to 366 (December 31 of a leap year); the missing value -99999 fails here.
	if (jday < 1 || jday > 366)
	    throw new ParseException("Bad jday="+jday, 0);
	
	int hour = dataValueInt((String)tokens.get(1));
	if (hour < 0 || hour > 23)
	    throw new ParseException("Bad hour="+hour, 0);
	
	int min = dataValueInt((String)tokens.get(2));
	if (min < 0 || min > 59)
	    throw new ParseException("Bad minute="+min+" token="+tokens.get(2), 0);

	float fsec = dataValueFloat((String)tokens.get(3));
	if (fsec < 0 || fsec >= 60)
	    throw new ParseException("Bad second="+fsec+" token="+tokens.get(3), 0);

	int sec = (int)fsec;
	// Fractional seconds become milliseconds, e.g. "16.5" gives sec 16 and msec 500.
	int msec = (int)(1000.0*(fsec - sec));

	// gcal keeps the year from construction or from fixTime, since the C record carries no year.
	gcal.set(Calendar.DAY_OF_YEAR, jday);
	gcal.set(Calendar.HOUR_OF_DAY, hour);
	gcal.set(Calendar.MINUTE, min);
        gcal.set(Calendar.SECOND, sec);
        gcal.set(Calendar.MILLISECOND, msec);

	time = gcal.getTime().getTime();

	if (tokens.size() > 5) {
	    latitude = dataValueFloat((String)tokens.get(4));
	    if (latitude != getMissingFloatValue()) {
		float latMin = dataValueFloat((String)tokens.get(5));
		if (latMin != getMissingFloatValue()) {
		    latMin /= 60.f;
		    // Minutes are added away from zero, so for a southern or western degree value, e.g.
		    // -35 with 30 minutes, the result is -35.5. A degree value of 0 takes its sign: "0"
		    // goes north or east, "-0" south or west.
		    if (Math.copySign(1.f, latitude) > 0) {
			latitude += latMin;
		    } else {
			latitude -= latMin;
		    }
		}
	    }

	    if (tokens.size() > 7) {
		longitude = dataValueFloat((String)tokens.get(6));
		if (longitude != getMissingFloatValue()) {
		    float lonMin = dataValueFloat((String)tokens.get(7));
		    if (lonMin != getMissingFloatValue()) {
			lonMin /= 60.f;
			if (Math.copySign(1.f, longitude) > 0) {
			    longitude += lonMin;
			} else {
			    longitude -= lonMin;
			}
		    }
		}

		if (tokens.size() > 10) {
		    Spd = dataValueFloat((String)tokens.get(10)); // knots
		    // Knots to m/s, e.g. 86 kn times 0.514444 gives about 44.2 m/s. A missing speed
		    // stays the missing value.
		    if (Spd != getMissingFloatValue())
			Spd = (float)(Spd * .514444);  // (m/s)
		}
	    }
	}
    }

    /**
       Parse a "D" record: direction, altitude (feet, converted to m) and dewpoint.
       D   00000 N000 P00000  TMP 0039 00000
     */
    protected void parseDrecord(Vector tokens) throws ParseException 
    {
	if (tokens.size() > 0) {
	    Dir = dataValueFloat((String)tokens.get(0));
	    if (tokens.size() > 5) {
		altitude = dataValueFloat((String)tokens.get(5));
		if (altitude != getMissingFloatValue())
		    altitude = (float)(altitude*.3048);
	    }
	    if (tokens.size() > 7) {
		Tdew = dataValueFloat((String)tokens.get(7));
	    }
	}
    }

    /**
       Parse an E record (get temperature).
	E   -0216 1397 01902 09866  600  3150 0 18468 08610 08611

     */
    protected void parseErecord(Vector tokens) throws ParseException 
    {
	if (tokens.size() > 0) {
	    T = dataValueFloat((String)tokens.get(0));
	}
    }

    /**
       Parse an F record: pressure, and specific humidity (g/kg) converted
       to mixing ratio (g/kg).
       F   00911  00403 10000 00400 -0219 02800 01589 21140  01531  00658
     */
    protected void parseFrecord(Vector tokens) throws ParseException 
    {
	if (tokens.size() > 1) {
	    P = dataValueFloat((String)tokens.get(1));
	    if (tokens.size() > 7) {
		float q = dataValueFloat((String)tokens.get(7));
		if (q != getMissingFloatValue()) {
		    // Specific humidity q from g/kg to kg/kg, then MR = q/(1-q), back in g/kg. For
		    // example, 21140 gives q 21.14, and MR stays unset because q is not below 1.
		    q /= 1000;
		    // Rejects values that would make the denominator zero or negative.
		    if (q > 0 && q < .999999f) {
			MR = q/(1.F-q);
			MR *= 1000;
		    }
		}
	    }
	}
    }

    public float getMissingFloatValue() {
	return -99999.f;
    }

    public int getMissingIntValue() {
	return -99999;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long val) {
        time = val;
    }

    public long fixTime(long now) {
	long d = now - getTime();
	// 180 days in milliseconds (about 1.56e10), well under the long range thanks to the L suffix.
	if (Math.abs(d) > (1000)*180L*24*3600) {
	    // the records carry no year; a time far from the given one
	    // is assumed to be in the current year.
	    GregorianCalendar gnow = new GregorianCalendar(tzGMT);
	    gnow.setTime(new Date());
	    // Re-uses gcal from the last C record, so the day and time of day stay and only the year
	    // changes.
	    gcal.set(Calendar.YEAR, gnow.get(Calendar.YEAR));
	    time = gcal.getTime().getTime();
	}
        return getTime();
    }

    public float getLat() {
        return latitude;
    }

    public float getLon() {
        return longitude;
    }

    public float getAlt() {
        return altitude;
    }

    public float getTdry() {
        return T;
    }

    public float getDP() {
        return Tdew;
    }

    public float getMR() {
        return MR;
    }

    public float getPres() {
        return P;
    }

    public float getWspd() {
        return Spd;
    }

    public float getWdir() {
        return Dir;
    }

    protected float dataValueFloat(String data) {
	float dataval;
	try {
	    // Any unparsable token becomes the missing value and no exception is thrown. Callers
	    // compare against getMissingFloatValue().
	    dataval = Float.parseFloat(data);
	} catch(NumberFormatException nfe) {
	    dataval = getMissingFloatValue();
	}
	return dataval;
    }

    protected int dataValueInt(String data) {
	int dataval;
	try {
	    dataval = Integer.parseInt(data);
	} catch(NumberFormatException nfe) {
	    dataval = getMissingIntValue();
	}
	return dataval;
    }
}
