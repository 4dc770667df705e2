/*
 * Extends the base track file's variables with one integer variable, Drops, whose units, long
 * name, and fill and missing values of -99999 are attached as attributes through the inherited
 * ncFile.
 */
package BrivaRa;

/**
 * A track file that also records the accumulated number of sonde drops.
 *
 */
class BamexTrackFile extends TrackFile {

    public BamexTrackFile(String filename, float missingFloatValue) throws java.io.IOException {
	super(filename,missingFloatValue);
    }

    public void addVariables() 
    {
	super.addVariables();
        String vname; 

	vname = "Drops";
	addVariable(vname, int.class);
	ncFile.addVariableAttribute(vname,"units","#");
	ncFile.addVariableAttribute(vname,"long_name",
		"Accumulated number of sonde drops");
	ncFile.addVariableAttribute(vname,"_FillValue",new Integer(-99999));
	ncFile.addVariableAttribute(vname,"missing_value",new Integer(-99999));

   }

}
