package BrivaRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;

public class FilesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void p3TrackFileKeepsVerticalSpeedApartFromVerticalWind() throws Exception {
    float[] values = new float[33];
    values[5] = 5.25f; // VSpeed
    values[16] = -1.5f; // VWinds
    P3TrackDataRecord rec = new P3TrackDataRecord();
    rec.parseDatagram(new ByteArrayInputStream(TestSupport.p3TrackDatagram(values)));
    P3TrackFileCycler cycler = new P3TrackFileCycler(tmp.getRoot() + "/p3", 60, "P3", "", -99999f);
    cycler.putRecord(rec);

    File f = TestSupport.onlyFile(tmp.getRoot());
    assertEquals(5.25f, TestSupport.read(f, "vertspeed").getFloat(0), 0.0001);
    assertEquals(-1.5f, TestSupport.read(f, "vwind").getFloat(0), 0.0001);
  }

  /** Runs each file class's main, which writes trackfiletest.nc in the working directory. */
  @Test
  public void mainsWriteReadableFiles() throws Exception {
    // All three mains write this same file, so each read checks only the last main's output; the
    // finally block removes it from the working directory.
    File f = new File("trackfiletest.nc");
    try {
      TrackFile.main(new String[0]);
      Array time = TestSupport.read(f, "time");
      assertEquals(1, time.getSize());
      assertEquals(0.0, time.getDouble(0), 0);
      P3TrackFile.main(new String[0]);
      assertEquals(0, TestSupport.read(f, "time").getSize());
      P3RadarFile.main(new String[0]);
      assertEquals(0, TestSupport.read(f, "time").getSize());
    } finally {
      f.delete();
    }
  }

  @Test
  public void radarCyclerStartsAFileOnEachSweepBreak() throws Exception {
    P3RadarFileCycler cycler = new P3RadarFileCycler(tmp.getRoot() + "/radar", "", -99999f);
    List<Integer> breaks = new ArrayList<Integer>();
    float[] azimuths = new float[22];
    System.arraycopy(new float[] {10, 20, 30, 20, 10, -40, -50}, 0, azimuths, 0, 7);
    // From index 6 (-50) the azimuth steps by 25, wrapped into [-180, 180). Index 7 gives -25,
    // index 16 gives 200, which wraps to -160, and index 21 gives -35, 375 degrees past index 6.
    for (int i = 7; i < 22; i++) azimuths[i] = (-50 + 25f * (i - 6) + 180) % 360 - 180;
    double t = 1000;
    for (int i = 0; i < azimuths.length; i++) {
      // Records are 1 s apart, except 10 s before index 6.
      t += i == 6 ? 10 : 1;
      P3RadarDataRecord rec = new P3RadarDataRecord();
      rec.parseDatagram(new ByteArrayInputStream(TestSupport.p3RadarDatagram(t, azimuths[i])));
      P3RadarFile before = cycler.radarFile;
      cycler.putRecord(rec);
      // A break shows as a new radarFile object.
      if (cycler.radarFile != before) breaks.add(i);
    }
    // start, direction change, azimuth gap of 50, time gap of 10 s, full circle
    assertEquals(Arrays.asList(0, 3, 5, 6, 21), breaks);
  }

  @Test
  public void trackCyclerStartsAFileAtEachBoundary() throws Exception {
    TrackFileCycler cycler = new TrackFileCycler(tmp.getRoot() + "/track", 1, -99999f);
    // Times are seconds from 1970 UTC. 600 and 630 share the 00:10:00 file, 660 and 719 the
    // 00:11:00 file, and 1000 gets one named 00:16:40.
    for (double t : new double[] {600, 630, 660, 719, 1000}) {
      cycler.bumpTime("time", t);
      cycler.store("latitude", 40f);
    }
    String[] names = tmp.getRoot().list();
    Arrays.sort(names);
    assertArrayEquals(new String[] {"track-1970-01-01-001000.nc", "track-1970-01-01-001100.nc",
        "track-1970-01-01-001640.nc"}, names);
    assertEquals(2, TestSupport.read(new File(tmp.getRoot(), names[1]), "time").getSize());
  }

  /** A file that is not netCDF, at the name a cycler picks, is kept as it is and the write fails. */
  @Test
  public void cyclersKeepAnExistingFileTheyCannotOpen() throws Exception {
    P3TrackDataRecord p3rec = new P3TrackDataRecord();
    p3rec.parseDatagram(new ByteArrayInputStream(TestSupport.p3TrackDatagram(new float[33])));
    P3TrackFileCycler p3 = new P3TrackFileCycler(tmp.getRoot() + "/p3", 60, "P3", "", -99999f);
    P3RadarDataRecord radarRec = new P3RadarDataRecord();
    radarRec.parseDatagram(new ByteArrayInputStream(TestSupport.p3RadarDatagram(1000, 10)));
    P3RadarFileCycler radar = new P3RadarFileCycler(tmp.getRoot() + "/radar", "", -99999f);
    TrackFileCycler track = new TrackFileCycler(tmp.getRoot() + "/track", 1, -99999f);
    // Each name is where that cycler would put its first file: radar time 1000 gives 00:16:40, and
    // track time 600 gives 00:10:00.
    String[] names = {"p3-" + p3.dateFmt.format(new Date(p3rec.getTime() * 1000)) + ".nc",
        "radar-19700101-001640.nc", "track-1970-01-01-001000.nc"};
    for (String name : names) Files.writeString(tmp.getRoot().toPath().resolve(name), "recorded");

    assertThrows(IOException.class, () -> p3.putRecord(p3rec));
    assertThrows(IOException.class, () -> radar.putRecord(radarRec));
    // This cycler reports the failure as an Error, not an IOException.
    assertThrows(Error.class, () -> track.bumpTime("time", 600));
    for (String name : names)
      assertEquals(name, "recorded", Files.readString(tmp.getRoot().toPath().resolve(name)));
  }
}
