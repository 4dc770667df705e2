/*
 * Routes radar rays into a sequence of output files and starts a new file whenever a ray looks
 * like the start of a new sweep. putRecord walks the rays of a record and calls checkForNewSweep
 * before writing each one, so a file is always open before any store call. checkForNewSweep
 * compares each ray with the previous ray's azimuth, time, gate spacing, scan direction and
 * accumulated span. Those values are kept in the underscore fields between calls.
 */
package BrivaRa;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

// --------------------------------------------------------------------------
// This class is responsible for switching P3RadarFiles when we see a new
// sweep.
// --------------------------------------------------------------------------

public class P3RadarFileCycler
{
  protected P3RadarFile radarFile = null;
  protected String fileNamePrefix;
  /**
   * State of the last ray seen; the next checkForNewSweep call reads it and overwrites it at its
   * end.
   */
  protected float _prevAzim = 0.0F;
  protected double _prevTime = 0.0;
  protected double _gateSpacing = 0.0;
  protected TimeZone tz = TimeZone.getTimeZone("GMT");
  protected float missingFloatValue = -99999.0F;

  /**
   * A fixed set of direction constants compared by reference; DIR_UNKNOWN means no direction has
   * been recorded since the current file began.
   */
  static private class ScanDir {
    private String _dirName;
    private ScanDir(String dirname) { _dirName = dirname; }
    public String dirName() { return _dirName; }
    public static final ScanDir DIR_UNKNOWN = new ScanDir("unknown");
    public static final ScanDir DIR_CCW = new ScanDir("counter-clockwise");
    public static final ScanDir DIR_STATIONARY = new ScanDir("stationary");
    public static final ScanDir DIR_CW = new ScanDir("clockwise");
  }

  protected ScanDir _prevDir = ScanDir.DIR_UNKNOWN;
  protected float MaxAzGap = 30; // degrees
  protected int MaxTimeGap = 5; // seconds

  /**
   * _beamsInSweep counts rays in the current file, and 0 forces a new file; _swpSpan is the sum of
   * absolute azimuth steps so far.
   */
  protected int _beamsInSweep = 0;
  protected float _swpSpan = 0.0F;

  protected SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd-HHmmss");

  public P3RadarFileCycler( String fileNamePrefix, String radarFileClass, float missingFloatValue) {
    dateFmt.setTimeZone(tz);
    this.fileNamePrefix = fileNamePrefix;
    this.missingFloatValue = missingFloatValue;
  }

  protected void checkForNewSweep(P3RadarDataRecord rec, int ray) throws IOException {
    boolean breakIt = true;
    //azDelta is 0 on the first beam of a sweep; otherwise the direction
    //follows the sign of the azimuth change
    float azimuth = rec.getAzim(ray);
    double dataTime = rec.getDataTime(ray);
    // Shortest signed step in [-180, 180); e.g. going from 350 to 5 gives 15, a clockwise step.
    float azDelta = (_beamsInSweep == 0) ? 0.0F :
      normalizeAngle180(azimuth - _prevAzim);
    double timeDelta = dataTime - _prevTime;
    // A zero step counts as stationary, so a stationary ray after clockwise rays is treated as a
    // direction change.
    ScanDir dir = 
      (azDelta == 0.0) ? ScanDir.DIR_STATIONARY :
      (azDelta < 0.0) ? ScanDir.DIR_CCW :
      ScanDir.DIR_CW;
    float newSpan = _swpSpan + Math.abs(azDelta);

    //check each variable for out of range, output message and break true
    //then create new file and set all variables to initial values
    if (_beamsInSweep == 0) { 
      System.out.println("FRESH START");
    } else if (rec.getGateSpacing() != _gateSpacing) { 
      System.out.println("GATE SPACING CHANGE");
    } else if (_prevDir != ScanDir.DIR_UNKNOWN && dir != _prevDir) {
      System.out.println("DIR CHANGE");
    } else if (Math.abs(azDelta) > MaxAzGap) { 
      System.out.println("AZIMUTH GAP (" + azDelta + " degrees)");
    } else if (timeDelta > MaxTimeGap) { 
      System.out.println("TIME GAP (" + timeDelta + " seconds)");
    } else if (newSpan >= 360.0) { 
      System.out.println("FULL CIRCLE");
    } else breakIt = false;
    
    if (breakIt) {
      if (radarFile != null) radarFile.close();
      String fileName = fileNamePrefix;
      // Open a new data file...
      Date date = new java.util.Date(Math.round(rec.getDataTime(ray) * 1000));
      // Data time is in seconds, so it is scaled to milliseconds for Date and formatted in GMT,
      // giving prefix-yyyyMMdd-HHmmss.nc.
      fileName = fileName + "-" + dateFmt.format(date) + ".nc";
      radarFile = new P3RadarFile(fileName, missingFloatValue, rec.getRadarName(), rec.getGateSpacing());
      radarFile.addVariables();
      radarFile.finishCreate();
      System.out.println("P3RadarFileCycler: created " + fileName + " at " + new Date());

      // The ray that opens a file starts with zero span and unknown direction, so the direction
      // check only applies from the file's third ray on.
      dir = ScanDir.DIR_UNKNOWN; newSpan = 0.0F;
      _beamsInSweep = 0;
    }
    
    _prevTime = dataTime; _prevAzim = azimuth;
    _swpSpan = newSpan; _prevDir = dir; 
    _gateSpacing = rec.getGateSpacing(); _beamsInSweep++;
  }				// end checkForNewSweep

  protected float normalizeAngle360(float ang)
  {
    // make ang non-negative, then take its IEEE remainder modulo 360
    while(ang < 0) ang += 360;
    // IEEEremainder rounds the quotient to nearest, so the result lies in [-180, 180]; e.g. 200
    // gives -160, and 180 stays 180.
    return (float) Math.IEEEremainder(ang, 360.0);
  }
  
  
  float normalizeAngle180(float ang) {
    ang = normalizeAngle360(ang);
    // Only exactly 180 can reach this branch, and it becomes -180.
    if (ang >= 180) ang -= 360;
    return ang;	// angle between -180 and 180.
  }

  public void putRecord( P3RadarDataRecord rec) throws IOException {
    for (int r = 0; r < rec.getNRays(); r++) {
      // Must run first, because on the first ray it creates the file that the stores below write
      // into.
      checkForNewSweep(rec, r);

      radarFile.putTime(rec.getDataTime(r));
      radarFile.store("azimuth", rec.getAzim(r));
      radarFile.store("elevation", rec.getElev(r));
      radarFile.store("latitude", rec.getLat(r));
      radarFile.store("longitude", rec.getLon(r));
      radarFile.store("heading", rec.getHeading(r));
      radarFile.store("pitch", rec.getPitch(r));
      radarFile.store("roll", rec.getRoll(r));
      radarFile.storeReflectivity(rec.getReflectivity(r));
      // Each ray is flushed before the next checkForNewSweep call can close the file.
      radarFile.flush();
    } // end for each ray in rec...
  } // end putRecord...
}
