/*
 * Writes track data into a netCDF file where every variable lies along one unlimited time
 * dimension, with one row per time step. The constructor either opens an existing file or defines
 * a new one in memory. addVariables defines the double time variable and the float data variables
 * with their attributes, and finishCreate writes the header of a new file and finds the next free
 * row. For each row, bumpTime must be called first and the store calls after it; flush and close
 * follow when done. bumpTime and store share currentIndex, and their write errors are printed to
 * standard error rather than thrown.
 */
package BrivaRa;

import java.io.File;
import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

/**
 * Subclasses can add more variables by overriding addVariables and calling addVariable. The
 * protected fields give them the open file, the time dimension and the missing value.
 */
public class P3TrackFile {

    protected String fileName;

    /**
     * Set by finishCreate. bumpTime reads its current length to choose each new row, so neither
     * bumpTime nor store may run before finishCreate.
     */
    protected Variable timeVar;

    /**
     * One-element buffers, refilled on every call, so that each store or bumpTime sends a single
     * value to the row held in currentIndex.
     */
    protected ArrayFloat.D1 floatValues = new ArrayFloat.D1(1);

    protected ArrayDouble.D1 doubleValues = new ArrayDouble.D1(1);

    /**
     * Opened or defined in the constructor and used by every later call until close.
     */
    protected NetcdfFileWriteable ncFile;

    /**
     * Set only when a new file is defined. For an opened file it stays null, and addVariables then
     * never reaches addVariable.
     */
    protected Dimension timeDim;

    /**
     * Write origin shared by all writes. Its single entry is the row number along time:
     * finishCreate and each bumpTime set it, and store reads it.
     */
    protected int[] currentIndex = new int[1];

    /**
     * Becomes both _FillValue and missing_value of every float variable. The time variable gets
     * the same number as a double.
     */
    protected float missingFloatValue = -99999.0f;

    protected String trackName;

    /**
     * True only when the constructor had to define a new file. addVariables defines variables, and
     * finishCreate calls create, only in that case.
     */
    boolean newFile = false;

    /**
     * Opens fileName as an existing file; an existing file that cannot be opened is left as it is
     * and the IOException thrown. If there is no file, a new one is defined in memory. It gets
     * fill enabled and an unlimited "time" dimension, and nothing is written to disk until
     * finishCreate.
     */
    public P3TrackFile(String fileName, float missingFloatValue, String platName) throws IOException {

        this.fileName = fileName;
        this.missingFloatValue = missingFloatValue;
        this.trackName = new String(platName);
        // Checked before the open attempt so that a failure can be told apart. For an existing
        // file the exception is rethrown; a missing file falls through to defining a new one.
        boolean exists = new File(fileName).exists();
        try {
            ncFile = new NetcdfFileWriteable(fileName);
            newFile = false;
        } catch (IOException e) {
            if (exists) throw e;
            newFile = true;
            ncFile = new NetcdfFileWriteable();
            ncFile.setName(fileName);
            // With fill on, any variable that gets no store call for a row holds its _FillValue,
            // which here is missingFloatValue.
            ncFile.setFill(true);
            // "time" is the unlimited record dimension, so each bumpTime past
            // the current length grows the file by one row.
            timeDim = ncFile.addUnlimitedDimension("time");
        }
    }

    /**
     * Add the list of scalar variables. Override when subclassing to add new
     * variables.
     */
    public void addVariables() {

        String name;
        Double mvalue;
        Float fvalue;
        // Nothing is added to an opened file. These define calls only work while the file is still
        // in define mode, before finishCreate calls create.
        if (newFile) {
            // The same missing value is boxed twice, as a Float for the float variables and as a
            // Double for time, so that each _FillValue matches its variable's type.
            fvalue = new Float(missingFloatValue);
            mvalue = new Double(missingFloatValue);

            // The track name given to the constructor becomes a file-wide attribute.
            ncFile.addGlobalAttribute("Track_Name", trackName);

            name = "time";
            // time is the only double variable. Its values are whole seconds since the Unix epoch,
            // which matches the long seconds that P3TrackFileCycler passes to bumpTime.
            addVariable(name, double.class);
            ncFile.addVariableAttribute(name, "units", "seconds since 1970-1-1 0:00:00 0:00");
            ncFile.addVariableAttribute(name, "long_name", "time");
            ncFile.addVariableAttribute(name, "_FillValue", mvalue);
            ncFile.addVariableAttribute(name, "missing_value", mvalue);

            name = "latitude";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "degrees_N");
            ncFile.addVariableAttribute(name, "long_name", "latitude");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);
            // valid_range is a two-element float array with the minimum first, here -90 to 90.
            ncFile.addVariableAttribute(name, "valid_range", Array.factory(new float[] {-90.0f, 90.0f}));

            name = "longitude";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "degrees_E");
            ncFile.addVariableAttribute(name, "long_name", "longitude");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);
            // Longitude uses the -180 to 180 convention, not 0 to 360.
            ncFile.addVariableAttribute(name, "valid_range", Array.factory(new float[] {-180.0f, 180.0f}));

            name = "velocityN";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "m/s");
            ncFile.addVariableAttribute(name, "long_name", "north velocity");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "velocityE";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "m/s");
            ncFile.addVariableAttribute(name, "long_name", "east velocity");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "vertspeed";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "m/s");
            ncFile.addVariableAttribute(name, "long_name", "vertical speed");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "drift";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "degrees");
            ncFile.addVariableAttribute(name, "long_name", "drift angle");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "heading";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "degrees");
            ncFile.addVariableAttribute(name, "long_name", "heading");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "pitch";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "degrees");
            ncFile.addVariableAttribute(name, "long_name", "pitch");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "roll";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "degrees");
            ncFile.addVariableAttribute(name, "long_name", "roll");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "track";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "degrees");
            ncFile.addVariableAttribute(name, "long_name", "track");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "gspeed";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "m/s");
            ncFile.addVariableAttribute(name, "long_name", "ground speed");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "tspeed";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "m/s");
            ncFile.addVariableAttribute(name, "long_name", "true air speed");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "ralt";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "meters");
            ncFile.addVariableAttribute(name, "long_name", "radar altitude");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "wdir";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "degrees");
            ncFile.addVariableAttribute(name, "long_name", "wind direction");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "wspeed";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "m/s");
            ncFile.addVariableAttribute(name, "long_name", "wind speed");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "vwind";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "m/s");
            ncFile.addVariableAttribute(name, "long_name", "vertical winds");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "atemp";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "celsius");
            ncFile.addVariableAttribute(name, "long_name", "ambient temperature");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "drad";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "celsius");
            ncFile.addVariableAttribute(name, "long_name", "downlooking radiometer");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "srad";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "celsius");
            ncFile.addVariableAttribute(name, "long_name", "sidelooking radiometer");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "dpt";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "celsius");
            ncFile.addVariableAttribute(name, "long_name", "corrected dewpoint temperature");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "rh";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "percent");
            ncFile.addVariableAttribute(name, "long_name", "relative humidity");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "pressure";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "mb");
            ncFile.addVariableAttribute(name, "long_name", "surface pressure");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "statpress";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "mb");
            ncFile.addVariableAttribute(name, "long_name", "static pressure");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "axbt1";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "celsius");
            ncFile.addVariableAttribute(name, "long_name", "axbt channel 1");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "axbt2";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "celsius");
            ncFile.addVariableAttribute(name, "long_name", "axbt channel 2");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "axbt3";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "celsius");
            ncFile.addVariableAttribute(name, "long_name", "axbt channel 3");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "sws";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "m/s");
            ncFile.addVariableAttribute(name, "long_name", "surface wind speed");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "rainrate";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "mm/hr");
            ncFile.addVariableAttribute(name, "long_name", "rain rate");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            // Error flags are stored as floats like the other fields, and they use the same fill
            // value.
            name = "error";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "unknown");
            ncFile.addVariableAttribute(name, "long_name", "error flags");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "usws";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "m/s");
            ncFile.addVariableAttribute(name, "long_name", "user surface wind speed");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "urainrate";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "mm/hr");
            ncFile.addVariableAttribute(name, "long_name", "user rain rate");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

            name = "uerror";
            addVariable(name, float.class);
            ncFile.addVariableAttribute(name, "units", "unknown");
            ncFile.addVariableAttribute(name, "long_name", "user error flags");
            ncFile.addVariableAttribute(name, "_FillValue", fvalue);
            ncFile.addVariableAttribute(name, "missing_value", fvalue);

        }
    }

    /**
     * Must follow addVariables. For a new file, create writes the header and leaves define mode.
     * For an opened file, its existing layout is used. currentIndex starts at the current number
     * of rows, for example 0 for a new file or 120 for a file that already holds 120 rows, so
     * later writes append rather than overwrite.
     */
    public void finishCreate() throws IOException {
        if (newFile) {
            ncFile.create();
        }
        timeVar = ncFile.findVariable("time");
        currentIndex[0] = timeVar.getShape()[0];
    }

    /**
     * Every variable is one-dimensional over the unlimited time dimension, so each holds one value
     * per row.
     */
    protected void addVariable(String name, Class componentType) {
        ncFile.addVariable(name, componentType, new Dimension[] {timeDim});
    }

    /**
     * Writes value into the named variable at row currentIndex, so it must follow the bumpTime for
     * that row. A failed write is only printed, and the caller gets no sign of it.
     */
    public void store(String name, float value) {
        try {
            floatValues.set(0, value);
            ncFile.write(name, currentIndex, floatValues);
        } catch (IOException | InvalidRangeException e) {
            System.err.println("error writing to ncFile: " + e);
        }
    }

    /**
     * Starts a new row. The row number is the time variable's current length: with 3 rows (0 to
     * 2), the value goes to row 3, and the following stores write into row 3 too. The name passed
     * is that of the time variable, "time" in this class.
     */
    public void bumpTime(String name, double value) {
        currentIndex[0] = timeVar.getShape()[0];
        try {
            doubleValues.set(0, value);
            ncFile.write(name, currentIndex, doubleValues);
        } catch (IOException | InvalidRangeException e) {
            // This failure is only printed. Later stores would still target the row index set above.
            System.err.println("error writing to ncFile: " + e);
        }
    }

    /**
     * Close errors are printed, not thrown. P3TrackFileCycler calls this before it opens the next
     * file.
     */
    public void close() {
        try {
            ncFile.close();
        } catch (IOException e) {
            System.err.println("error closing ncFile: " + e);
        }
    }

    /**
     * Creates a new test file from scratch by deleting any old one first, with the variables of
     * addVariables and no rows.
     */
    public static void main(String[] args) throws IOException {
        String testname = "trackfiletest.nc";
        // delete any existing test file
        File oldfile = new File(testname);
        if (oldfile.exists()) {
            try {
                // File.delete reports failure by returning false, not by throwing.
                if (!oldfile.delete()) throw new IOException("cannot delete " + testname);
            } catch (Exception e) {
                System.out.println("Error deleting " + testname);
                System.exit(1);
            }
        }
        // The old file is gone, so the constructor takes the new-file branch, and addVariables and
        // create actually define and write the layout.
        P3TrackFile f = new P3TrackFile(testname, -99999.0f, "Test Radar");
        f.addVariables();
        f.finishCreate();
        f.close();
        System.out.println("You should now have a new file: " + testname);
    }

    /**
     * Pushes buffered writes to disk without closing the file. P3TrackFileCycler calls it after
     * every record, so each completed row is written out before the next one arrives.
     */
    public void flush() {
        try {
            ncFile.flush();
        } catch (IOException e) {
            System.err.println("error flushing ncFile: " + e);
        }
    }

}
