/*
 * Sends each record to a TrackFile that is replaced every timeDeltaMinutes, naming each file by
 * the prefix plus its start time in GMT. bumpTime must open every record, since only it calls
 * checkTime, which closes the old file and builds the next one through the reflected constructor;
 * a store call before the first bumpTime finds no file. Every write is flushed at once.
 */
package BrivaRa;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
  A TrackFileCycler helps in file management during ingest. Files are closed
every file duration, and new ones are created. The file name is built from
the prefix and the file start time.
**/
public class TrackFileCycler {
    protected TrackFile trackFile = null;
    protected String fileNamePrefix;
    /**
     * Time in seconds at which the current file ends; 0 until the first file exists.
     */
    protected double nextFileTime = 0.0;
    protected double timeDelta;
    protected TimeZone tz = TimeZone.getTimeZone("GMT");
    protected float missingFloatValue=-99999.0f;
    protected SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
    Constructor trackFileCtor;
    
    
    public TrackFileCycler(String fileNamePrefix, double timeDeltaMinutes, 
    		String trackFileClass, float missingFloatValue) {
		dateFmt.setTimeZone(tz);
		trackFileCtor=null;
		this.fileNamePrefix = fileNamePrefix;
		timeDelta = timeDeltaMinutes * 60.0;
		this.missingFloatValue=missingFloatValue;
		
	    Class[] params = {String.class, float.class};
	    try {
			// The named class must have a public (String, float) constructor, as TrackFile does; a
			// missing class or constructor ends in an Error.
			trackFileCtor = Class.forName(trackFileClass).getConstructor(params);
			} catch (ClassNotFoundException cnf) {
	    	throw new Error("cannot find class "+trackFileClass);
			} catch (NoSuchMethodException nsm) {
	    	throw new Error("cannot find constructor for "+trackFileClass);
			} 
    }

    public TrackFileCycler(String fileNamePrefix, double timeDeltaMinutes, float missingFloatValue) {
		this(fileNamePrefix, timeDeltaMinutes,"BrivaRa.TrackFile", missingFloatValue);
    }


    protected void checkTime(double time) throws IOException {
		if (trackFile == null || time >= nextFileTime) {
	    	if (trackFile != null) trackFile.close();
	    	// After a gap longer than one period, the new file is named for the record time rather
	    	// than for a stale boundary.
	    	if (time >= nextFileTime + timeDelta) 
			nextFileTime = time;
	    	String fileName = fileNamePrefix;
	    	java.util.Date date = new Date(Math.round(nextFileTime*1000));
	    	fileName += "-" + dateFmt.format(date) + ".nc";
	    	try {
		    trackFile = (TrackFile)
		    trackFileCtor.newInstance(fileName, new Float(missingFloatValue));
	    	} catch (InstantiationException ie)  {
	    	throw new Error("cannot create " + fileName);
	    	} catch (IllegalAccessException iae)  {
	    	throw new Error("cannot create " + fileName);
	    	} catch (IllegalArgumentException ire)  {
	    	throw new Error("cannot create " + fileName);
	    	} catch (InvocationTargetException ite)  {
	    	throw new Error("cannot create " + fileName);
	    	}
	    	trackFile.addVariables();
	    	trackFile.finishCreate();
	    	System.out.println("Consumer: created "+fileName+" at "+ new Date());
		    // Next multiple of timeDelta after time. Example with 60 minutes, timeDelta 3600: a
		    // first record at 5000 names its file for 5000 and sets the boundary to
		    // ceil(5001/3600)*3600 = 7200; a record at 7300 then opens a file named for 7200, and
		    // the boundary becomes 10800.
		    nextFileTime = Math.ceil((time+1)/timeDelta)*timeDelta;
		}
    }
    
    public void bumpTime(String name, double value) throws IOException {
		checkTime(value);
		trackFile.bumpTime(name, value);
		trackFile.flush();
    }

    
    public void store(String name, float value) {
    	trackFile.store(name, value);
		trackFile.flush();
    }
    
    public void store(String name, int value) {
    	trackFile.store(name, value);
		trackFile.flush();
    }
    


}
