/*
 * Spreads a stream of track records over a series of netCDF files. A new file starts whenever the
 * gap between records exceeds a set interval or time runs backwards. putRecord hands each record's
 * time to checkTime, which closes the current file if needed and opens the next one, named from
 * the prefix and the record's UTC time. putRecord then appends one row through bumpTime, stores
 * every field and flushes.
 */
package BrivaRa;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class P3TrackFileCycler {

    /**
     * Null until the first record arrives, and replaced on each rollover.
     */
    protected P3TrackFile trackFile = null;

    protected String fileNamePrefix;

    protected String platName;

    /**
     * Maximum allowed gap between records, in seconds.
     */
    protected double timeDelta;

    /**
     * Time in seconds of the previous record; checkTime compares each new record's time against
     * it.
     */
    protected double lastTime = 0.0;

    protected float missingFloatValue = -99999.0f;

    protected SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

    public P3TrackFileCycler(String fileNamePrefix, double timeDeltaMinutes, String platName, String trackFileClass,
            float missingFloatValue) {
        // Formatting in UTC keeps file names independent of the local time zone.
        dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.fileNamePrefix = fileNamePrefix;
        // Minutes are converted to seconds to match record times, so 5 minutes becomes 300.
        this.timeDelta = timeDeltaMinutes * 60;
        this.missingFloatValue = missingFloatValue;
        this.platName = new String(platName);
    }

    protected void checkTime(long time) throws IOException {
        // A new file starts when none is open, when the gap since the previous record (not since
        // the file began) exceeds timeDelta, or when time goes backwards. With timeDelta 300,
        // records at 1000, 1200 and 1550 put the third record in a new file, since 350 > 300. A
        // gap of exactly 300 stays in the same file.
        if ((trackFile == null) || (time - lastTime > timeDelta) || (time < lastTime)) {
            if (trackFile != null) {
                trackFile.close();
            }
            // Record times are seconds, and Date takes milliseconds.
            Date date = new Date(time * 1000);
            // The name looks like prefix-2020-01-02-030405.nc. If a file with that name already
            // exists, P3TrackFile opens it and appends, or throws if it cannot open it.
            String fileName = fileNamePrefix + "-" + dateFmt.format(date) + ".nc";
            trackFile = new P3TrackFile(fileName, missingFloatValue, platName);
            trackFile.addVariables();
            // Same order as P3TrackFile.main: construct, then addVariables, then finishCreate.
            trackFile.finishCreate();
            System.out.println("Consumer: created " + fileName + " at " + new Date());
        }
        // Updated on every record, so a steady stream whose gaps all stay within the limit keeps
        // writing to one file.
        lastTime = time;
    }

    public void putRecord(P3TrackDataRecord rec) throws IOException {

        checkTime(rec.getTime());

        // bumpTime must come before the stores, because it chooses the new row that all of them
        // write into.
        trackFile.bumpTime("time", rec.getTime());

        trackFile.store("longitude", rec.getLon());
        trackFile.store("latitude", rec.getLat());
        trackFile.store("ralt", rec.getAlt());
        trackFile.store("pressure", rec.getPres());
        trackFile.store("atemp", rec.getTdry());
        trackFile.store("dpt", rec.getDP());
        trackFile.store("error", rec.getErr());
        trackFile.store("wspeed", rec.getWspd());
        trackFile.store("wdir", rec.getWdir());
        trackFile.store("velocityN", rec.getVelocityN());
        trackFile.store("velocityE", rec.getVelocityE());
        trackFile.store("vertspeed", rec.getVertSpeed());
        trackFile.store("drift", rec.getDrift());
        trackFile.store("heading", rec.getHeading());
        trackFile.store("pitch", rec.getPitch());
        trackFile.store("roll", rec.getRoll());
        trackFile.store("track", rec.getTrack());
        trackFile.store("gspeed", rec.getGspeed());
        trackFile.store("tspeed", rec.getTas());
        trackFile.store("vwind", rec.getVertWinds());
        trackFile.store("drad", rec.getDrad());
        trackFile.store("srad", rec.getSrad());
        trackFile.store("rh", rec.getRh());
        trackFile.store("statpress", rec.getStatPress());
        trackFile.store("axbt1", rec.getAxbt1());
        trackFile.store("axbt2", rec.getAxbt2());
        trackFile.store("axbt3", rec.getAxbt3());
        trackFile.store("sws", rec.getSws());
        trackFile.store("rainrate", rec.getRainRate());
        trackFile.store("usws", rec.getUsws());
        trackFile.store("urainrate", rec.getUrainRate());
        trackFile.store("uerror", rec.getUErr());

        // Flushed after every record, so each full row reaches the disk while the file stays open.
        trackFile.flush();
    }
}
