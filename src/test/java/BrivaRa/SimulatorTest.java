/*
 * Starts the simulator writing ADS lines into a temporary file, then parses the first complete
 * line it wrote.
 */
package BrivaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimulatorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesAdsRecordLinesToThePort() throws Exception {
    File port = tmp.newFile("ads.port");
    // The constructor itself does the writing, so it runs on a daemon thread.
    TestSupport.daemon(() -> {
      try {
        new Simulator(port.getPath(), 9600, false, DataRecordType.ADS, 0);
      } catch (SimulatorException e) {
        throw new RuntimeException(e);
      }
    });
    String text = "";
    // Polls up to 100 × 50 ms = 5 s for the first newline.
    for (int i = 0; i < 100 && !text.contains("\n"); i++) {
      Thread.sleep(50);
      text = new String(Files.readAllBytes(port.toPath()), "US-ASCII");
    }
    String line = text.substring(0, text.indexOf('\n') + 1);
    assertTrue(line, line.endsWith("\r\n"));
    AdsDataRecord rec = new AdsDataRecord();
    // trim drops the CRLF before parsing; latitude must be within 2 of 39.5 and the corrected time
    // within 5 s of now.
    rec.parse(line.trim());
    assertEquals(39.5, rec.getLat(), 2.0);
    long now = System.currentTimeMillis();
    assertEquals(now, rec.fixTime(now), 5000.0);
  }
}
