package BrivaRa;

import java.util.Random;

/**
  A few utility methods.
**/
public class Util {
    /**
     * Splits the text at the first colon, for example "com1:9600" gives "com1" and "9600". When
     * there is no colon, or the colon comes first, both parts are empty.
     */
    public static String [] parsePair(String arg) {
	String s[] = new String[2];
	s[0] = "";
	s[1] = "";
	int colonAt = arg.indexOf(':');
	if (colonAt < 1) return s;
	s[0]=arg.substring(0,colonAt);
	s[1]=arg.substring(colonAt+1);
	return s;
    }

    public static int pairRightInt(String s) {
	String rights = parsePair(s)[1];
	if (rights.equals("")) return -1;
	// Text after the colon that is not a number throws NumberFormatException.
	return Integer.parseInt(rights);
    }

    /**
     * Returns -1 when no rate is given or the rate is not one of the listed ones.
     */
    public static int getBaud(String spec) {
	int baud = pairRightInt(spec);
	switch (baud) {
	    case 1200:
	    case 2400:
	    case 4800:
	    case 9600:
	    case 19200:
	    case 38400:
		return baud;
	    default:
		return -1;
	}
    }
	
	protected static Random random=new Random();
	
	/* generate random data centered at the average of min and max 
	 * with a standard deviation equal to 1/5 of the range.
	 * Good for test data.
	 */
	public static double randomData(double min, double max) {
		 // About 95% of the values fall inside min and max, since that range spans plus or minus
		 // two standard deviations.
		 return (min+max)/2.0+(max-min)*random.nextGaussian()/5.0;
	}
	
	public static float randomData(float min, float max) {
		return (min+max)/2.0f + (max-min)*(float) random.nextGaussian()/5.0f;
	}
	

}
