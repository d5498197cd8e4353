package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.Enums.eCANopenAccessFlag;
import PelveBex.Enums.eCANopenDataTypes;
import org.junit.jupiter.api.Test;

class CANopenTransportResultTest {

	@Test
	void readsBackTheFieldsOfTheRequestBytes() {
		CANopenProtocolControl control = new CANopenProtocolControl(true, (byte) 3, true, (byte) 4, true, eCANopenDataTypes.unsigned8, eCANopenAccessFlag.write);
		CANopenTransportRequest request = RequestBuilder.CANopenTransportRequestBuilder.create(9, control, (short) 5, 0x1018, (short) 2, 0x0102, new byte[] { 7, 8, 9 });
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
}
