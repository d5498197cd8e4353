/*
 * Builds CANopen transport requests, turns each into a result through the transport handler and
 * checks that the result reads back every field of the request bytes. One case uses a full
 * protocol control block with a three-byte payload. The other feeds byte arrays that end early or
 * cannot be decoded, and checks that the result still gives zero counts, empty data and a readable
 * description.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.Enums.eCANopenAccessFlag;
import PelveBex.Enums.eCANopenDataTypes;
import org.junit.jupiter.api.Test;

class CANopenTransportResultTest {

	@Test
	void readsBackTheFieldsOfTheRequestBytes() {
		// Counter byte 3, network ID 4, unsigned8 data and write access; each of these is checked
		// again on the result's protocol control.
		CANopenProtocolControl control = new CANopenProtocolControl(true, (byte) 3, true, (byte) 4, true, eCANopenDataTypes.unsigned8, eCANopenAccessFlag.write);
		CANopenTransportRequest request = RequestBuilder.CANopenTransportRequestBuilder.create(9, control, (short) 5, 0x1018, (short) 2, 0x0102, new byte[] { 7, 8, 9 });
		// No count is passed to create, so the three data bytes give the count of 3.
		assertEquals(3, request.getNumberOfDataValues().intValue());
		CANopenTransportResult result = ResultDispatcher.CANopenTransportHandler.createCANopenTransportResult(request);

		assertEquals(9, result.getSlaveID());
		assertEquals(5, result.getNodeID().intValue());
		assertEquals(0x1018, result.getIndex().intValue());
		assertEquals(2, result.getSubindex().intValue());
		assertEquals(0x0102, result.getStartingAddress().intValue());
		assertEquals(3, result.getNumberOfDataValues().intValue());
		assertArrayEquals(new byte[] { 7, 8, 9 }, result.getReadingData());
		assertEquals(eCANopenAccessFlag.write, result.getCANopenProtocolCtrl().getAccessflag());
		assertEquals(3, result.getCANopenProtocolCtrl().getCounterByte());
		assertEquals(4, result.getCANopenProtocolCtrl().getNetworkID());
		assertEquals(eCANopenDataTypes.unsigned8, result.getCANopenProtocolCtrl().getEncodedData());
	}

	@Test
	void shortOrUndecodableRequestBytesGiveAResultThatDescribesItself() {
		// nine bytes end with the count's high byte: index and subindex are read, the count is 0
		CANopenTransportResult nine = ResultDispatcher.CANopenTransportHandler.createCANopenTransportResult(
				RequestBuilder.CANopenTransportRequestBuilder.create(1, new byte[] { 0, 0, 5, 0x10, 0x18, 2, 0, 0, 0 }));
		// The index bytes 0x10 and 0x18 are read high byte first, giving 0x1018.
		assertEquals(0x1018, nine.getIndex().intValue());
		assertEquals(0, nine.getNumberOfDataValues().intValue());
		assertEquals(0, nine.getReadingData().length);
		assertTrue(nine.toString().contains("reading 0 bytes"));
		// a counter flag without its counter byte can't be decoded
		CANopenTransportResult result = ResultDispatcher.CANopenTransportHandler.createCANopenTransportResult(
				RequestBuilder.CANopenTransportRequestBuilder.create(1, new byte[] { 0x04, 0 }));
		assertEquals(0, result.getReadingData().length);
		assertTrue(result.toString().endsWith("at SlaveID 1"));
	}
}
