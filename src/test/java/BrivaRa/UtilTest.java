/*
 * Checks port-spec parsing and type-name lookup.
 */
package BrivaRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UtilTest {
  @Test
  public void portSpecsAndTypeNames() throws Exception {
    assertEquals(9600, Util.getBaud("com1:9600"));
    // Only recognised rates pass: 9601 and a spec without a rate both give -1.
    assertEquals(-1, Util.getBaud("com1:9601"));
    assertEquals(-1, Util.getBaud("com1"));
    // parsePair yields two empty strings unless both sides of the colon are present.
    assertArrayEquals(new String[] {"", ""}, Util.parsePair("com1"));
    assertArrayEquals(new String[] {"", ""}, Util.parsePair(":9600"));
    assertSame(DataRecordType.P3_TRACK, DataRecordType.getType("P3_TRACK"));
    // An unknown name throws UnknownTypeException instead of returning null.
    assertThrows(DataRecordType.UnknownTypeException.class, () -> DataRecordType.getType("P4"));
  }
}
