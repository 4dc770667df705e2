/*
 * Writes a NetCDF file of track records along an unlimited time dimension, either defining a new
 * file or reopening one that already exists. Calls must run in order: constructor, addVariables,
 * finishCreate, then for each record one bumpTime followed by any store calls, and finally close.
 * bumpTime appends the record's time at the index equal to the time variable's current length and
 * leaves that index in currentIndex, so the store calls that follow fill the same record. Write,
 * flush and close failures are printed to standard error instead of thrown, so a caller gets no
 * exception for a lost value.
 */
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
  Wrapper for the NetcdfFileWriteable class. It creates an unlimited time dimension
and keeps a rank1 variable to keep track of the time of each record. The user will need to 
call the addVariables method of this class to add the actual data variables
and then call the finishCreate() method. Note that store requires
a lookup by name.
**/
public class TrackFile {
    protected String fileName;
    protected Variable timeVar;
    /**
     * One-element buffers reused for every write, so a store or bumpTime call allocates no new
     * array.
     */
    protected ArrayFloat.D1 floatBuf = new ArrayFloat.D1(1);
    protected ArrayDouble.D1 doubleBuf = new ArrayDouble.D1(1);
    protected ArrayInt.D1 intBuf = new ArrayInt.D1(1);
    protected NetcdfFileWriteable ncFile;
    protected String cvsId = "$Id: TrackFile.java,v 1.21 2005/08/09 20:41:01 jdoe Exp $";
    protected Dimension timeDim;
    /**
     * Index of the record being filled, held in element 0; set by finishCreate and bumpTime and
     * read by both store methods.
     */
    protected int [] currentIndex = new int[1];
    /**
     * Becomes both _FillValue and missing_value of every variable that addVariables defines, boxed
     * as a Float for the float variables and as a Double for time.
     */
    protected float missingFloatValue=-99999.0f;
    /**
     * True only when the constructor had to define a new file; addVariables and finishCreate check
     * it so a reopened file is neither redefined nor created again.
     */
    boolean newFile=false;

    /**
     * If there is no file to open, a new file is defined instead, and only then is the
     * unlimited time dimension added, so timeDim stays null for a reopened file. An existing file
     * that cannot be opened is left as it is and the IOException thrown.
     */
    public TrackFile(String fileName, float missingFloatValue) throws IOException {
    	this.fileName=fileName;
    	this.missingFloatValue=missingFloatValue;
    	boolean exists = new File(fileName).exists();
    	try {
    		ncFile = new NetcdfFileWriteable(fileName);
    		newFile=false;
    	} catch (IOException e) {
    		if (exists) throw e;
    		newFile=true;
            ncFile = new NetcdfFileWriteable();
            ncFile.setName(fileName);
            // With fill on, a variable left unwritten in a record reads back as its _FillValue.
            ncFile.setFill(true);
            // Only a new file gets this dimension, and addVariable depends on it, so variables can
            // be defined only for a new file.
            timeDim = ncFile.addUnlimitedDimension("time");
    	}
    }
    
    /** TrackFile client overrides this with calls to addVariable
	to define all the data variables.  
      */
     public void addVariables() {
    	// A reopened file already holds its variables, so nothing is defined for it. finishCreate
    	// looks up the variable named time, so an override must still define that variable for a
    	// new file.
    	if (newFile) {
	        Float floatFill = new Float(missingFloatValue);
	        Double doubleFill = new Double(missingFloatValue);
	        String s = "time";
	        // Time is the one double variable; every other variable defined here is a float.
	        addVariable(s,double.class);
	        ncFile.addVariableAttribute(s,"units","seconds since 1970-1-1 0:00:00 0:00");
	        ncFile.addVariableAttribute(s,"long_name","time");
	        ncFile.addVariableAttribute(s,"_FillValue", doubleFill);
	        ncFile.addVariableAttribute(s,"missing_value", doubleFill);
	    
	        s = "altitude";
	        addVariable(s,float.class);
	        ncFile.addVariableAttribute(s,"units","km");
	        ncFile.addVariableAttribute(s,"long_name","altitude MSL");
	        ncFile.addVariableAttribute(s,"_FillValue", floatFill);
	        ncFile.addVariableAttribute(s,"missing_value", floatFill);
	        s = "latitude";
	        addVariable(s,float.class);
	        ncFile.addVariableAttribute(s,"units","degrees_N");
	        ncFile.addVariableAttribute(s,"long_name","latitude");
	        ncFile.addVariableAttribute(s,"_FillValue", floatFill);
	        ncFile.addVariableAttribute(s,"missing_value", floatFill);
	        // Given as a two-element float array so the range has the same type as the variable.
	        ncFile.addVariableAttribute(s,"valid_range",
	                               Array.factory(new float[] {-90.0f,90.0f}));
	        s = "longitude";
	        addVariable(s,float.class);
	        ncFile.addVariableAttribute(s,"units","degrees_E");
	        ncFile.addVariableAttribute(s,"long_name","longitude");
	        ncFile.addVariableAttribute(s,"_FillValue", floatFill);
	        ncFile.addVariableAttribute(s,"missing_value", floatFill);
	        ncFile.addVariableAttribute(s,"valid_range",
	                               Array.factory(new float[] {-180.0f,180.0f}));

	        s = "pressure";
	        addVariable(s,float.class);
	        ncFile.addVariableAttribute(s,"units","hPa");
	        ncFile.addVariableAttribute(s,"long_name","pressure");
	        ncFile.addVariableAttribute(s,"field_type","P");
	        ncFile.addVariableAttribute(s,"_FillValue", floatFill);
	        ncFile.addVariableAttribute(s,"missing_value", floatFill);

	        s = "tdry";
	        addVariable(s,float.class);
	        ncFile.addVariableAttribute(s,"units","deg_C");
	        ncFile.addVariableAttribute(s,"long_name","temperature");
	        ncFile.addVariableAttribute(s,"field_type","T");
	        ncFile.addVariableAttribute(s,"_FillValue", floatFill);
	        ncFile.addVariableAttribute(s,"missing_value", floatFill);

	        s = "dp";
	        addVariable(s,float.class);
	        ncFile.addVariableAttribute(s,"units","deg_C");
	        ncFile.addVariableAttribute(s,"long_name","dewpoint temperature");
	        ncFile.addVariableAttribute(s,"field_type","T_d");
	        ncFile.addVariableAttribute(s,"_FillValue", floatFill);
	        ncFile.addVariableAttribute(s,"missing_value", floatFill);

	        s = "mr";
	        addVariable(s,float.class);
	        ncFile.addVariableAttribute(s,"units","g/kg");
	        ncFile.addVariableAttribute(s,"long_name","mixing ratio");
	        ncFile.addVariableAttribute(s,"field_type","w");
	        ncFile.addVariableAttribute(s,"_FillValue", floatFill);
	        ncFile.addVariableAttribute(s,"missing_value", floatFill);

	        s = "wspd";
	        addVariable(s,float.class);
	        ncFile.addVariableAttribute(s,"units","m/s");
	        ncFile.addVariableAttribute(s,"long_name","wind speed");
	        ncFile.addVariableAttribute(s,"field_type","wspd");
	        ncFile.addVariableAttribute(s,"_FillValue", floatFill);
	        ncFile.addVariableAttribute(s,"missing_value", floatFill);

	        s = "wdir";
	        addVariable(s,float.class);
	        ncFile.addVariableAttribute(s,"units","degrees");
	        ncFile.addVariableAttribute(s,"long_name","wind direction");
	        ncFile.addVariableAttribute(s,"field_type","wdir");
	        ncFile.addVariableAttribute(s,"_FillValue", floatFill);
	        ncFile.addVariableAttribute(s,"missing_value", floatFill);

	        ncFile.addGlobalAttribute("history",cvsId);
    	}
    }

    
    public void finishCreate() throws IOException{
	    // create() leaves define mode and writes the header; a reopened file needs neither step.
	    if (newFile) ncFile.create();
    	timeVar = ncFile.findVariable("time");
    	// Starts at the existing record count: 0 for a new file, N for a reopened file that holds
    	// N records.
    	currentIndex[0] = timeVar.getShape()[0];
    }

    /* called by client to define data variables */
    protected void addVariable(String s, Class c) {
    	// Each variable is one-dimensional over time, so it holds one value per record.
    	ncFile.addVariable(s,c,
    			       new Dimension[] {timeDim});
    }

    public void store(String s, float value) {
	try {
	    floatBuf.set(0,value);
	    // Writes into record currentIndex[0], the one opened by the last bumpTime, or the index
	    // finishCreate set if bumpTime has not run yet.
	    ncFile.write(s,currentIndex,floatBuf);
	} catch (IOException | InvalidRangeException e) {
	    System.err.println("error writing to ncFile: "+e);
	}
    }

    public void store(String s, int value) {
	try {
	    intBuf.set(0,value);
	    // Same record index as the float store, so int and float values of one record line up.
	    ncFile.write(s,currentIndex,intBuf);
	} catch (IOException | InvalidRangeException e) {
	    System.err.println("error writing to ncFile: "+e);
	}
    }

    // indicate a new record by writing next time value.
    public void bumpTime(String name, double value) {
    	// Example: with 3 records written the time length is 3, so this value goes to index 3 and
    	// the file grows to 4 records; later store calls also write index 3.
    	currentIndex[0] = timeVar.getShape()[0];
	try {
	    doubleBuf.set(0,value);
	    ncFile.write(name,currentIndex,doubleBuf);
	} catch (IOException | InvalidRangeException e) {
	    System.err.println("error writing to ncFile: "+e);
	}
    }

    public void close(){
	try {
	    ncFile.close();
	} catch (IOException e) {
	    System.err.println("error closing ncFile: "+e);
	}
    }

    public static void main(String[] argv) throws IOException {
    	String testname="trackfiletest.nc";
	File f = new File(testname);
	
    // An existing test file would be reopened rather than defined, so it is deleted first.
    if (f.exists() ) {
    	    try {
				if (!f.delete()) throw new IOException("cannot delete "+testname);
			} catch (Exception e) {
				System.out.println("Error deleting "+testname);
				System.exit(1);
			}
	}
    TrackFile testfile=new TrackFile(testname, -99999.0f);
    testfile.addVariables();
    testfile.finishCreate();
    // Writes one record with time 0 and no other values, which read back as fill.
    testfile.bumpTime("time",0.0);
    testfile.close();
	System.out.println("You should now have a new file: "+testname);
}

    public void flush() {
	try {
	    // Pushes buffered writes to the file; TrackFileCycler calls this after every write.
	    ncFile.flush();
	} catch (IOException e) {
	    System.err.println("error flushing ncFile: "+e);
	}
    }
}
