package BrivaRa;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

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
}
