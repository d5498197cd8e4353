/*
 * Checks the default PDU limits of the TCP, UDP, RTU-over-TCP and ASCII parameter classes, and
 * that the setters take values up to the maximum and throw IllegalArgumentException for zero or
 * values above it.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.PduLimitationParameters.PduLimitationParameters_ASCII;
import PelveBex.PduLimitationParameters.PduLimitationParameters_RTU_over_TCP;
import PelveBex.PduLimitationParameters.PduLimitationParameters_TCP;
import PelveBex.PduLimitationParameters.PduLimitationParameters_UDP;
import org.junit.jupiter.api.Test;

class PduLimitationParametersTest {

	@Test
	void defaultsPerTransport() {
		assertEquals(123, new PduLimitationParameters_TCP().getF03ReadHoldingRegister_Limitation());
		assertEquals(1976, new PduLimitationParameters_UDP().getF01ReadCoils_Limitation());
		assertEquals(121, new PduLimitationParameters_RTU_over_TCP().getF23ReadWriteMultipleRegister_WriteLimitation());
		assertEquals(1984, new PduLimitationParameters_ASCII().getF15WriteMultipleCoils_Limitation());
	}

	@Test
	void settersRefuseValuesOverTheMaximum() {
		PduLimitationParameters_TCP tcp = new PduLimitationParameters_TCP();
		tcp.setF03ReadHoldingRegister_Limitation((short) 100);
		assertEquals(100, tcp.getF03ReadHoldingRegister_Limitation());
		// 123 is accepted because it equals the TCP maximum for F03; one more, 124, is refused on
		// the next line.
		tcp.setF03ReadHoldingRegister_Limitation((short) 123);
		assertThrows(IllegalArgumentException.class, () -> tcp.setF03ReadHoldingRegister_Limitation((short) 124));
		assertThrows(IllegalArgumentException.class, () -> tcp.setF16WriteMultipleRegister_Limitation((short) 0));
		assertThrows(IllegalArgumentException.class, () -> tcp.setF01ReadCoils_Limitation((short) 1001));
		// A rejected set leaves the stored limit at its default.
		assertEquals(1976, tcp.getF01ReadCoils_Limitation());
	}
}
