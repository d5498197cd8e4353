/*
 * Checks a TCP connector against a local server socket: the order of the state events a registered
 * handler receives, the refusal of connect() when the licence check fails, and the watchdog that
 * closes a connection left idle past its maximum time. openConnection() opens the socket even
 * though the licence is not valid, and the other cases depend on that.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.Enums.eConnectionState;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class ModbusConnectorTest {

	@Test
	void reportsStateChangesToItsHandlers() throws Exception {
		// Port 0 lets the system pick a free port; the connect completes from the listen backlog,
		// so the server never calls accept().
		try (ServerSocket server = new ServerSocket(0)) {
			ModbusConnectorTCP connector = new ModbusConnectorTCP("127.0.0.1", server.getLocalPort());
			List<eConnectionState> states = new CopyOnWriteArrayList<>();
			connector.addConnectionStateEventHandler(new PortStateEventHandler(states::add));
			assertEquals(OperationResult.eQuality.GOOD, connector.openConnection().getQuality());
			assertTrue(connector.isOpen());
			assertEquals(eConnectionState.connected, connector.getConnectionState());
			connector.closeConnection();
			// The handler never sees a connecting state here, because openConnection goes straight
			// to connected.
			assertEquals(List.of(eConnectionState.connected, eConnectionState.closing, eConnectionState.closed), states);
			assertEquals(eConnectionState.closed, connector.getConnectionState());
		}
	}

	@Test
	void connectThroughTheLicenceCheckIsRefused() {
		ModbusConnectorTCP connector = new ModbusConnectorTCP("127.0.0.1", 1);
		List<eConnectionState> states = new CopyOnWriteArrayList<>();
		connector.addConnectionStateEventHandler(new PortStateEventHandler(states::add));
		assertEquals(OperationResult.eQuality.BAD_LICENSE_ERROR, connector.connect().getQuality());
		assertEquals(List.of(eConnectionState.connecting, eConnectionState.closed), states);
		assertFalse(core.LicenceChecker.isValid());
		assertTrue(core.LicenceChecker.licenceMessage().startsWith("Wrong username or serialkey"));
	}

	@Test
	void watchdogClosesAnIdleConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			ModbusConnectorTCP connector = new ModbusConnectorTCP("127.0.0.1", server.getLocalPort());
			connector.setMaxIdleTime(200);
			connector.openConnection();
			// an open connection passes connect() and starts the idle time
			assertEquals(OperationResult.eQuality.GOOD, connector.connect().getQuality());
			// At 100 ms the connection is still inside its 200 ms idle time; at about 500 ms it is
			// past it.
			Thread.sleep(100);
			assertTrue(connector.isOpen());
			Thread.sleep(400);
			assertFalse(connector.isOpen());
		}
	}
}
