/*
 * Checks DataPointManager's packing of points into a status byte array and reading points back out
 * of it. The cases cover an enum that spans a byte border, binary and scaled points, and the
 * table's rules for indices, unknown names and the modified mark. mainPrintsItsExampleStatus
 * captures System.out so the output of DataPointManager.main can be compared as text.
 */
package gizwits.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gizwits.protocol.DataPoint.DataGroup;
import gizwits.protocol.DataPoint.DataType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DataPointManagerTest {

	@Test
	public void mainPrintsItsExampleStatus() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			DataPointManager.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("07 fe fe fe 00 0a 01 bb 27 10 03 0f ", printed.toString());
	}

	@Test
	public void enumAcrossBytesIsWrittenAndReadBack() throws Exception {
		DataPointManager dpm = new DataPointManager(8);
		for (int i = 0; i < 7; i++) {
			dpm.setDataPoint(i, new DataPoint("b" + i, DataType.typeBool, DataGroup.readWrite, 1));
		}
		DataPoint mode = new DataPoint("mode", DataType.typeEnum, DataGroup.readWrite, 2);
		dpm.setDataPoint(7, mode);
		// Seven bools fill bits 0 to 6, so the 2-bit enum takes bit 7 and bit 0 of the next byte.
		// The value 2, binary 10, gives 00 then 01.
		dpm.setPointValue("mode", 2);
		byte[] status = dpm.Serialize();
		assertEquals(0x00, status[0]);
		assertEquals(0x01, status[1]);
		mode.dValue = 0;
		// The offset given is the start of the status, not the enum's own bit position, and the
		// point still reads its value back.
		mode.setValue(status, 0);
		assertEquals(2.0, mode.dValue, 0);

		dpm = new DataPointManager(3);
		dpm.setDataPoint(0, new DataPoint("b0", DataType.typeBool, DataGroup.readWrite, 1));
		dpm.setDataPoint(1, new DataPoint("b1", DataType.typeBool, DataGroup.readWrite, 1));
		mode = new DataPoint("mode", DataType.typeEnum, DataGroup.readWrite, 7);
		dpm.setDataPoint(2, mode);
		dpm.setPointValue("mode", 0x55);
		// Two bools fill bits 0 and 1, and the 7-bit enum takes bits 2 to 8. The low six bits of
		// 0x55 shifted left by 2 give 0x54, and the top bit carries over as 01.
		status = dpm.Serialize();
		assertEquals(0x54, status[0]);
		assertEquals(0x01, status[1]);
		mode.dValue = 0;
		mode.setValue(status, 0);
		assertEquals(0x55, mode.dValue, 0);
	}

	@Test
	public void binaryAndScaledPointsGetTheirOwnBytes() throws Exception {
		DataPointManager dpm = new DataPointManager(3);
		dpm.setDataPoint(0, new DataPoint("on", DataType.typeBool, DataGroup.readWrite, 1));
		DataPoint blob = new DataPoint("blob", DataType.typeBinary, DataGroup.readWrite, 2);
		dpm.setDataPoint(1, blob);
		dpm.setDataPoint(2, new DataPoint("humidity", DataType.typeUint8, DataGroup.readOnly, 0.01, 0));
		dpm.setPointValue("on", true);
		blob.binaryValue[0] = 0x12;
		blob.binaryValue[1] = 0x34;
		// At ratio 0.01 and offset 0 this becomes raw 29, the value checked at index 3.
		dpm.setPointValue("humidity", 0.29);
		byte[] status = dpm.Serialize();
		assertEquals(5, status.length);
		assertEquals(0x01, status[0]);
		assertEquals(0x12, status[1]);
		assertEquals(0x34, status[2]);
		assertEquals(29, status[3]);
		blob.binaryValue[0] = 0;
		// The blob sits at bytes 1 and 2, yet it is read back with offset 0 just like the enum
		// above.
		blob.setValue(status, 0);
		assertEquals(0x12, blob.binaryValue[0]);
	}

	@Test
	public void pointTableRules() throws Exception {
		DataPointManager dpm = new DataPointManager(1);
		try {
			dpm.setDataPoint(1, new DataPoint("x", DataType.typeUint8, DataGroup.readOnly));
			fail("beyond the size");
		} catch (Exception expected) {
		}
		dpm.setDataPoint(0, new DataPoint("on", DataType.typeBool, DataGroup.readWrite, 1));
		// false equals the bool's starting value, so the manager is not marked modified.
		dpm.setPointValue("on", false);
		assertFalse(dpm.isModified());
		dpm.setPointValue("on", true);
		assertTrue(dpm.isModified());
		try {
			dpm.setPointValue("off", true);
			fail("unknown point");
		} catch (Exception expected) {
			// The exact message is asserted, so changing its wording breaks this test.
			assertEquals("Point is not found : off", expected.getMessage());
		}
	}
}
