/*
 * Maps a fixed set of record type names to single DataRecordType instances and builds a fresh
 * DataRecord reader for each. The names array drives everything: the static block creates one
 * instance per name, getType looks a name up by its position, and getDataRecord compares by
 * identity against the named constants, so each constant's index must match its name's position.
 */
package BrivaRa;

public class DataRecordType {
    private final String recTypeName;

    private DataRecordType(final String type) {
        recTypeName = type;
    }

    public String toString() {
        return recTypeName;
    }

    /**
     * Order matters because the static block binds constants by index, so a new name also needs a
     * constant, its index assignment and a branch in getDataRecord.
     */
    public static final String[] names = {
        "ADS",
        "WMI_BAMEX",
        "DC8",
	"P3_RADAR",
	"P3_TRACK"
    };

    private static final DataRecordType[] types = new DataRecordType[names.length];
    public static final DataRecordType ADS;
    public static final DataRecordType WMI_BAMEX;
    public static final DataRecordType DC8;
    public static final DataRecordType P3_RADAR;
    public static final DataRecordType P3_TRACK;

    static {
        for (int i = 0; i < names.length; i++) {
            types[i] = new DataRecordType(names[i]);
        }
        ADS = types[0];
        WMI_BAMEX = types[1];
        DC8 = types[2];
	P3_RADAR = types[3];
	P3_TRACK = types[4];
    }

    /**
     * Exact, case-sensitive match, so "dc8" throws while "DC8" returns DC8; a null name throws
     * NullPointerException.
     */
    public static DataRecordType getType(final String name)
        throws UnknownTypeException {
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i]))
                return types[i];
        }
        throw new UnknownTypeException(name);
    }

    /**
     * Reference comparison works because the constructor is private and only the static block
     * creates instances; each call returns a new reader.
     */
    public static DataRecord getDataRecord(final DataRecordType type) {
        if (type == ADS)
            return new AdsDataRecord();
        if (type == WMI_BAMEX)
            return new WMIBamexDataRecord();
        if (type == DC8)
            return new DC8DataRecord();
        if (type == P3_RADAR)
            return new P3RadarDataRecord();
        if (type == P3_TRACK)
            return new P3TrackDataRecord();
        throw new Error("Programmer's error. Whodathunkit! No support for all DataRecordType's in DataRecordType.getDataRecord");
    }

    public static String toStringAll() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            if(i > 0)
                text.append(", ");
            text.append(names[i]);
        }
        return text.toString();
    }

    public static class UnknownTypeException extends Exception {
        public UnknownTypeException(final String type) {
            super("Unknown DataRecordType: " + type +
                ". Supported types=" + DataRecordType.toStringAll());
        }
    }
}
