package BrivaRa;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.text.ParseException;

/**
 * Superclass (interface) used for reading some airborne instruments
 *
 */
public interface DataRecord {

    /**
     * @return format the data
     **/
    public abstract String format();

    /**
     * Load a string containing an instrument reading into the internal variables.
     * @param newData - the string to be parsed.
     **/
    public abstract void parse(String newData) throws ParseException;

    /**
     * Implementations of the record interface expose one reading through these getters, using
     * getMissingFloatValue() where a quantity is absent.
     */
    public abstract String toString();
    public abstract int getMinimumDatagramPacketLength();
    public abstract String formatDatagram() throws UnsupportedEncodingException;
    public abstract DatagramPacket format(DatagramPacket p) throws UnsupportedEncodingException;

    /**
     * Returns 0 when a full reading is ready, and a negative value when more input is needed.
     */
    public abstract int parseDatagram(String sIn) throws ParseException;

    public abstract int parse(DatagramPacket p) throws ParseException, UnsupportedEncodingException;

    public abstract void concoct();

    public abstract long getTime();
    public abstract void setTime(long l);

    /**
     * Lets a record adjust its time against a reference time in epoch milliseconds and returns the
     * result.
     */
    public abstract long fixTime(long now);

    public abstract float getMissingFloatValue();
    public abstract int getMissingIntValue();

    public abstract float getLat();
    public abstract float getLon();
    public abstract float getAlt();
    public abstract float getTdry();
    public abstract float getDP();
    public abstract float getMR();
    public abstract float getPres();
    public abstract float getWspd();
    public abstract float getWdir();
}
