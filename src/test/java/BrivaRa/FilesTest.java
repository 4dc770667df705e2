package BrivaRa;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
}
