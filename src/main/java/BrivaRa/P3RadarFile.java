package BrivaRa;

import java.io.File;
import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

/**
 * Holds one netCDF file of radar rays, one record per ray along the unlimited time dimension. Call
 * order is the constructor, addVariables, finishCreate, then per ray putTime before store and
 * storeReflectivity, and finally close.
 */
public class P3RadarFile {
  protected String fileName;
  protected Variable timeVar;
  protected ArrayFloat.D1 floatValues = new ArrayFloat.D1(1);
  protected ArrayDouble.D1 doubleValues = new ArrayDouble.D1(1);
  protected NetcdfFileWriteable ncFile;
  protected Dimension timeDim;
  protected Dimension gateDim;
  /**
   * Time index that store writes to. finishCreate and putTime set it to the current record count,
   * so every store call after a putTime lands in the record that putTime appended.
   */
  protected int[] currentIndex = new int[1];
  protected float missingFloatValue = -99999;
  protected String radarName;
  protected float gateSpacing;
  boolean newFile = false;

  /**
   * Opens the named netCDF file if it exists, and throws if it cannot; otherwise prepares a new file
   * with an unlimited "time" dimension and a "gate" dimension.
   * Time is stored as a UNIX timestamp (seconds since 1970-1-1 0:00:00 0:00).
   * Missing values are marked with the "_FillValue" and "missing_value" attributes.
   */
  public P3RadarFile(String fileName, float missingFloatValue, String radarName, float gateSpacing) throws IOException {
    this.fileName = fileName;
    this.missingFloatValue = missingFloatValue;
    this.radarName = new String(radarName);
    this.gateSpacing = gateSpacing;
    // Existence is checked before opening so that an existing file that fails to open is rethrown
    // instead of being silently replaced by a fresh definition under the same name.
    boolean exists = new File(fileName).exists();
    try {
      ncFile = new NetcdfFileWriteable(fileName);
      newFile = false;
    } catch (IOException e) {
      if (exists) throw e;
      newFile = true;
      ncFile = new NetcdfFileWriteable();
      ncFile.setName(fileName);
      ncFile.setFill(true);
      timeDim = ncFile.addUnlimitedDimension("time");
      // storeReflectivity writes value.length gates starting at gate 0, so a profile must hold at
      // most 72 values to fit this dimension.
      gateDim = ncFile.addDimension("gate", 72);
    }
  } // end P3RadarFile()

  /**
   * Only a newly defined file gets variables. An opened existing file keeps its own definitions,
   * so this is a no-op there. Must run before finishCreate, while the file is still being defined.
   */
  public void addVariables() {
    if (newFile) {
      Float floatFill = new Float( missingFloatValue);
      Double doubleFill = new Double( missingFloatValue);
      // The cast truncates toward zero, e.g. -99999.0 gives -99999 and -1.5 gives -1.
      Integer integerFill = new Integer((int) missingFloatValue);
      Float gSpacing = new Float( gateSpacing);

      ncFile.addGlobalAttribute("Radar_Name", radarName);

      String timeName = "time";
      addVariable(timeName, Double.TYPE);
      ncFile.addVariableAttribute(timeName, "units","seconds since 1970-1-1 0:00:00 0:00");
      ncFile.addVariableAttribute(timeName, "long_name","time");
      ncFile.addVariableAttribute(timeName, "_FillValue", doubleFill);
      ncFile.addVariableAttribute(timeName, "missing_value", doubleFill);
      String azimuthName = "azimuth";
      addVariable(azimuthName, Float.TYPE);
      ncFile.addVariableAttribute(azimuthName, "units","degrees");
      ncFile.addVariableAttribute(azimuthName, "long_name","aircraft-relative radar azimuth");
      ncFile.addVariableAttribute(azimuthName, "_FillValue", floatFill);
      ncFile.addVariableAttribute(azimuthName, "missing_value", floatFill);
      String elevationName = "elevation";
      addVariable(elevationName, Float.TYPE);
      ncFile.addVariableAttribute(elevationName, "units","degrees");
      ncFile.addVariableAttribute(elevationName, "long_name","aircraft-relative radar elevation");
      ncFile.addVariableAttribute(elevationName, "_FillValue", floatFill);
      ncFile.addVariableAttribute(elevationName, "missing_value", floatFill);
      String latitudeName = "latitude";
      addVariable(latitudeName, Float.TYPE);
      ncFile.addVariableAttribute(latitudeName, "units","degrees_N");
      ncFile.addVariableAttribute(latitudeName, "long_name","latitude");
      ncFile.addVariableAttribute(latitudeName, "_FillValue", floatFill);
      ncFile.addVariableAttribute(latitudeName, "missing_value", floatFill);
      ncFile.addVariableAttribute(latitudeName, "valid_range", Array.factory(new float[]{-90f, 90f}));
      String longitudeName = "longitude";
      addVariable(longitudeName, Float.TYPE);
      ncFile.addVariableAttribute(longitudeName, "units","degrees_E");
      ncFile.addVariableAttribute(longitudeName, "long_name","longitude");
      ncFile.addVariableAttribute(longitudeName, "_FillValue", floatFill);
      ncFile.addVariableAttribute(longitudeName, "missing_value", floatFill);
      ncFile.addVariableAttribute(longitudeName, "valid_range", Array.factory(new float[]{-180f, 180f}));
      String headingName = "heading";
      addVariable(headingName, Float.TYPE);
      ncFile.addVariableAttribute(headingName, "units","degrees");
      ncFile.addVariableAttribute(headingName, "long_name","heading");
      ncFile.addVariableAttribute(headingName, "_FillValue", floatFill);
      ncFile.addVariableAttribute(headingName, "missing_value", floatFill);
      String pitchName = "pitch";
      addVariable(pitchName, Float.TYPE);
      ncFile.addVariableAttribute(pitchName, "units","degrees");
      ncFile.addVariableAttribute(pitchName, "long_name","pitch");
      ncFile.addVariableAttribute(pitchName, "_FillValue", floatFill);
      ncFile.addVariableAttribute(pitchName, "missing_value", floatFill);
      String rollName = "roll";
      addVariable(rollName, Float.TYPE);
      ncFile.addVariableAttribute(rollName, "units","degrees");
      ncFile.addVariableAttribute(rollName, "long_name","roll");
      ncFile.addVariableAttribute(rollName, "_FillValue", floatFill);
      ncFile.addVariableAttribute(rollName, "missing_value", floatFill);

      String reflectivityName = "reflectivity";
      // Reflectivity is two-dimensional (time, gate) and integer-typed, so fractional dBZ are
      // truncated when stored.
      ncFile.addVariable(reflectivityName, Integer.TYPE, new Dimension[] {timeDim, gateDim});
      ncFile.addVariableAttribute(reflectivityName, "units","dBZ");
      ncFile.addVariableAttribute(reflectivityName, "gate_spacing_in_meters",gSpacing);
      ncFile.addVariableAttribute(reflectivityName, "long_name","reflectivity profile");
      ncFile.addVariableAttribute(reflectivityName, "_FillValue", integerFill);
      ncFile.addVariableAttribute(reflectivityName, "missing_value", integerFill);
    } // end if new file...
  } // end addVariables()

  /**
   * Writes the header only for a new file. In both cases the write index is positioned after the
   * existing records, so an opened file is appended to, not overwritten.
   */
  public void finishCreate() throws IOException {
    if (newFile) {
      ncFile.create();
    }

    timeVar = ncFile.findVariable("time");
    // E.g. a file already holding 10 records gives index 10, the slot the next putTime fills.
    currentIndex[0] = timeVar.getShape()[0];
  } // end finishCreate()

  protected void addVariable(String name, Class componentType) {
    ncFile.addVariable(name, componentType, new Dimension[] { timeDim });
  }

  /**
   * Writes one float into the current record of a time-only variable. Write errors are printed,
   * not thrown, so the caller keeps going with that value left at its fill value.
   */
  public void store(String name, float value) {
    try {
      floatValues.set(0, value);
      ncFile.write(name, currentIndex, floatValues);
    } catch (IOException | InvalidRangeException e) {
      System.err.println("error writing to ncFile: " + e);
    }
  }
  public void storeReflectivity(float[] value) {
    ArrayInt.D2 ivals = new ArrayInt.D2(1, value.length);
    int[] start = new int[2];
    // Targets the last time record, which is the one putTime just appended. With no records yet
    // the start index is -1, the write fails and only an error is printed.
    start[0] = timeVar.getShape()[0] - 1;
    start[1] = 0;
    try {
      for (int i=0; i<value.length; i++) {
        // The cast truncates toward zero, e.g. 12.7 becomes 12 and -3.9 becomes -3.
        ivals.set(0, i, (int) value[i]);
      }
      ncFile.write("reflectivity", start, ivals);
    } catch (IOException | InvalidRangeException e) {
      System.err.println("error writing to ncFile: " + e);
    }
  }
  /**
   * Writing at index equal to the record count grows the unlimited dimension by one, e.g. 10
   * records become 11. This record is the one later store calls use.
   */
  public void putTime(double value) {
    currentIndex[0] = timeVar.getShape()[0];
    try {
      doubleValues.set(0, value);
      ncFile.write("time", currentIndex, doubleValues);
    } catch (IOException | InvalidRangeException e) {
      System.err.println("error writing to ncFile: " + e);
    }
  }

  public void close() {
    try {
      ncFile.close();
    } catch (IOException e) {
      System.err.println("error closing ncFile: " + e);
    }
  }

  /**
   * The old test file is deleted first so the constructor takes the new-file path instead of
   * opening it.
   */
  public static void main(String[] argv) throws IOException {
    String testname = "trackfiletest.nc";
    File oldfile = new File(testname);
    if (oldfile.exists()) {
      try {
        if (!oldfile.delete()) throw new IOException("cannot delete " + testname);
      } catch (Exception e) {
        System.out.println("Error deleting " + testname);
        System.exit(1);
      }
    }
    P3RadarFile f = new P3RadarFile(testname,-99999, "Test Radar", 2700);
    f.addVariables();
    f.finishCreate();
    f.close();
    System.out.println("You should now have a new file: " + testname);
  } // end main()

  public void flush() {
    try {
      ncFile.flush();
    } catch (IOException e) {
      System.err.println("error flushing ncFile: " + e);
    }
  } // end flush()
}
