/*
 * Decodes binary P-3 radar datagrams into per-ray arrays of time, beam angles, aircraft position
 * and attitude, and gate reflectivities. parseDatagram(ByteArrayInputStream) stores the stream in
 * _inbuf, and the unpack helpers then each consume bytes from it in turn, so the order of calls
 * inside the ray loop defines the byte layout. Results stay in the instance fields until the next
 * successful parse replaces them. The no-argument getters report ray 0, and the meteorological
 * getters return the missing value because the layout carries no such data.
 */
package BrivaRa;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 *  Reads binary P-3 radar records. Each datagram holds a number of rays, each with
 *  time, beam azimuth and elevation, aircraft latitude, longitude, heading, pitch
 *  and roll, followed by packed reflectivity values for each gate.
 */
public class P3RadarDataRecord implements DataRecord {

    /**
     * Shared read cursor for all unpack helpers, replaced at the start of each parse.
     */
    ByteArrayInputStream _inbuf;

    int _formatNum = 0;
    int _nRays = 0;
    double[] _time = null;
    float[] _azimuth = null;
    float[] _elevation = null;
    float[] _latitude = null;
    float[] _longitude = null;
    float[] _heading = null;
    float[] _pitch = null;
    float[] _roll = null;
    int _nGates;
    int _bitsPerGate;
    int _badRefl;
    float _reflScale;
    float _reflOffset;
    float _gateSpacing;
    float[][] _reflectivity;
    String _radarName;
    /**
     * Shared by all instances; returned by each getter for a quantity this record does not decode,
     * and stored for bad reflectivity gates.
     */
    static float _MissingFloatValue = -99999.0f;
    static int _MissingIntValue = -99999;
    SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
    NumberFormat outfmt;
    NumberFormat infmt;

    public P3RadarDataRecord() {
	dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	outfmt = NumberFormat.getInstance();
	infmt = NumberFormat.getInstance();
        _radarName = new String("");
    }

    
    /**
     * Reads length bytes big-endian into a long, e.g. bytes 0x01 0x02 give 258; more than 8 bytes
     * would not fit in a long, hence the check.
     */
    protected long unpackUnsignedInt( int length )
        throws ParseException
    {
	if (length > 8)
	    throw new ParseException("Attempt to unpack "+length+"-byte value in unpackUnsignedInt", 0);

	byte[] byteVals = new byte[length];
	_inbuf.read(byteVals,0,length);

	long ival = 0;
	for (int i=0; i < length; i++)
	    ival |= ( (long)(byteVals[i] & 0xff) ) << 8*(length-i-1);
	
	return ival;
    }

    protected long unpackSignedInt( int length )
        throws ParseException
    {
	long ival = unpackUnsignedInt(length);

	// Sign-extends by shifting the top data bit up to bit 63 and back down arithmetically, e.g.
	// length 2 with 0xFFFF gives -1 while 0x7FFF stays 32767.
	int unsetbits = 64 - length*8;
	ival <<= unsetbits;
	ival >>= unsetbits;

	return ival;
    }
    
    protected double unpackTime()
        throws ParseException
    {
	// Five signed bytes counting hundredths, e.g. raw 123456 gives 1234.56.
	double tval = unpackSignedInt(5);
	tval /= 100.;

	return tval;
    }
    
    protected float unpackAngle()
        throws ParseException
    {
	long ival = unpackSignedInt(2);
	// The full 16-bit range spans 180 either way: 16384 gives 90 and -32768 gives -180.
	return (ival*180.f/32768.f);
    }


    public void concoct() {
	throw new Error("concoct() is undefined for P3RadarDataRecord");
    }

    public String format() {
	throw new Error("format() is undefined for P3RadarDataRecord");
    }

    public void parse(String s) throws ParseException {
	throw new Error("parse(String) is undefined for P3RadarDataRecord");
    }

    public String toString() {
	throw new Error("toString() is undefined for P3RadarDataRecord");
    }

    public String formatDatagram() throws UnsupportedEncodingException {
	throw new Error("formatDatagram() is undefined for P3RadarDataRecord");
    }

    public DatagramPacket format(DatagramPacket p) throws UnsupportedEncodingException {
	throw new Error("format(DatagramPacket) is undefined for P3RadarDataRecord");
    }

    public int parseDatagram(String sIn) throws ParseException {
	throw new Error("parseDatagram(String) undefined for P3RadarDataRecord");
    }

    protected void unpackReflectivity( int ray ) throws ParseException {

	if (_bitsPerGate > 64) {
	    throw new ParseException("Cannot unpack "+_bitsPerGate+" bits per gate", 0);
	}

	// Gates are packed back to back, most significant bit first; format 0 needs 6*72/8 = 54 bytes.
	int nDataBytes = _bitsPerGate*_nGates/8;
	byte[] packedRefl = new byte[nDataBytes];
	_inbuf.read(packedRefl, 0, nDataBytes);

	// construct mask to select just the _bitsPerGate bits starting at chosen position
	long mask = 0L;
	for (int i=0; i < _bitsPerGate; i++) {
	    mask = (mask << 1) | 1L;
	}

	// Worked example for 6 bits, gate 1: bits 6 to 11 span bytes 0 and 1, so those two bytes form
	// a 16-bit value, the shift is 7 - 11%8 = 4, and the mask 0x3F keeps the six bits left after
	// shifting.
	for (int g=0; g < _nGates; g++) {
            int firstbit = _bitsPerGate*g;
	    int lastbit = firstbit+_bitsPerGate-1;	    
            int firstbyte = firstbit/8;
            int lastbyte = lastbit/8;
            int nBytes = lastbyte - firstbyte + 1;
            int shift = 7 - lastbit % 8;

	    if (lastbyte >= nDataBytes)
		throw new ParseException("Needed data bytes > available bytes (" 
		    + (lastbyte+1) + " > " + nDataBytes, 0);

	    long ival = 0;
	    for (int b=0; b < nBytes; b++)
	        ival |= ( (long)(packedRefl[firstbyte+b] & 0xff) ) << 8*(nBytes-b-1);

	    ival >>= shift;
	    ival &= mask;

	    // The raw code _badRefl marks a missing gate; other codes are scaled linearly, which is
	    // the identity for format 0, where code 0 means missing.
	    if (ival == _badRefl) {
		_reflectivity[ray][g] = _MissingFloatValue;
	    } else {
	    	_reflectivity[ray][g] = _reflScale*ival + _reflOffset;
	    }
	}
    }

    public int parseDatagram(ByteArrayInputStream inbuf) throws ParseException {
	_inbuf = inbuf;

	// high nibble: format number, low nibble: number of rays
	long firstByte = unpackUnsignedInt(1);
        // For example, a first byte of 0x03 gives format 0 with 3 rays; the nibble allows at most
        // 15 rays.
        _formatNum = (int) ( (firstByte >> 4) & 0xf );
        _nRays = (int) ( firstByte & 0xf );

	// Only format 0 is decoded; any other number throws before any array is replaced.
	switch( _formatNum ) {
	default:
	    throw new ParseException("Bad format number "+_formatNum, 0);
	case 0:
	    _bitsPerGate = 6;
	    _nGates = 72;
	    _badRefl = 0;
	    _reflScale = 1.f;
	    _reflOffset = 0.f;
	    _gateSpacing = 3000.f;
	    _time = new double[_nRays];
	    _azimuth = new float[_nRays];
	    _elevation = new float[_nRays];
	    _latitude = new float[_nRays];
	    _longitude = new float[_nRays];
	    _heading = new float[_nRays];
	    _pitch = new float[_nRays];
	    _roll = new float[_nRays];
	    _reflectivity = new float[_nRays][];

	    // Each ray reads 5 time bytes, seven 2-byte angles and 54 reflectivity bytes, 73 bytes in
	    // all, in exactly this order.
	    for (int r=0; r < _nRays; r++) {
		_time[r] = unpackTime();
		_azimuth[r] = unpackAngle();
		_elevation[r] = unpackAngle();
		_latitude[r] = unpackAngle();
		_longitude[r] = unpackAngle();
		_heading[r] = unpackAngle();
		_pitch[r] = unpackAngle();
		_roll[r] = unpackAngle();
	
		_reflectivity[r] = new float[_nGates];
		unpackReflectivity( r );
	    }

	    return 0;
	}
    }

    /**
     * Always throws; decoding goes through parseDatagram(ByteArrayInputStream).
     */
    public int parse(DatagramPacket p) throws ParseException, UnsupportedEncodingException {
	throw new UnsupportedEncodingException();
    }

    public int getNRays() {
	return _nRays;
    }

    /**
     * Truncates the stored time toward zero and drops the hundredths, which getDataTime keeps.
     */
    public long getTime(int ray) {
        return (long) _time[ray];
    }

    /**
     * Reports ray 0 only; before any parse the array is null.
     */
    public long getTime() {
        return (long) _time[0];
    }

    public double getDataTime(int ray) {
        return _time[ray];
    }

    public float getLat(int ray) {
        return _latitude[ray];
    }

    public float getLat() {
        return _latitude[0];
    }

    public float getLon(int ray) {
        return _longitude[ray];
    }

    public float getLon() {
        return _longitude[0];
    }

    public float getAzim(int ray) {
        return _azimuth[ray];
    }

    public float getAzim() {
        return _azimuth[0];
    }

    public float getElev(int ray) {
        return _elevation[ray];
    }

    public float getElev() {
        return _elevation[0];
    }

    /**
     * The layout has no altitude, so this is always the missing value.
     */
    public float getAlt() {
        return _MissingFloatValue;
    }

    public float getHeading(int ray) {
        return _heading[ray];
    }

    public float getHeading() {
        return _heading[0];
    }

    public float getPitch(int ray) {
        return _pitch[ray];
    }

    public float getPitch() {
        return _pitch[0];
    }

    public float getRoll(int ray) {
        return _roll[ray];
    }

    public float getRoll() {
        return _roll[0];
    }

    public float[] getReflectivity(int ray) {
	return _reflectivity[ray];
    }

    public float getGateSpacing() {
	return _gateSpacing;
    }

    public void setRadarName(String modelName) {
	_radarName = modelName;
    }

    public String getRadarName() {
	return _radarName;
    }

    public float getTdry() {
        return _MissingFloatValue;
    }

    public float getDP() {
        return _MissingFloatValue;
    }

    public float getMR() {
        return _MissingFloatValue;
    }

    public float getMR2() {
        return _MissingFloatValue;
    }

    public float getPres() {
        return _MissingFloatValue;
    }

    public float getWspd() {
        return _MissingFloatValue;
    }

    public float getWdir() {
        return _MissingFloatValue;
    }

    /**
     * Overwrites ray 0 only, and needs a parsed record so that the array exists.
     */
    public void setTime(long val) {
        _time[0] = val;
    }

    /**
     * Leaves the time unchanged and ignores now.
     */
    public long fixTime(long now) {
        return getTime();
    }

    public int getMinimumDatagramPacketLength() {
	return 1550;
    }

    public int getMissingIntValue() {
        return _MissingIntValue;
    }

    public float getMissingFloatValue() {
        return _MissingFloatValue;
    }

    public static void main(String[] args) {
	P3RadarDataRecord r = new P3RadarDataRecord();
	r.concoct();
        System.out.println(r.format());
        System.out.println(r);
        r = new P3RadarDataRecord();
	r.concoct();
        System.out.println(r.format());
        System.out.println(r);
    }
}
