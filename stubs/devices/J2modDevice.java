/*
 * Stand-in for a Modbus device, for the tests and for trying the master by hand; it is not part
 * of the library. The device is a slave of the j2mod library on this machine: TCP (optionally
 * with RTU framing, "RTU over TCP") or a serial port with RTU or ASCII encoding. It holds 16
 * coils, 16 discrete inputs, 32 holding registers and 32 input registers (unit id 1); discrete
 * input i is on for even i, holding register i holds i, input register i holds 100 + i.
 *
 * Start it on its own:  java -cp <test classpath> devices.J2modDevice tcp 5020
 *                       (or: rtu-over-tcp <port> | rtu <serial port> | ascii <serial port>)
 */
package devices;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.net.InetAddress;

public final class J2modDevice implements AutoCloseable {

	public static final int UNIT_ID = 1;

	/** The data of the device; a test may read and change it directly. */
	public final SimpleProcessImage image = new SimpleProcessImage(UNIT_ID);
	private final ModbusSlave slave;

	private J2modDevice(ModbusSlave slave) throws Exception {
		this.slave = slave;
		for (int i = 0; i < 16; i++) {
			image.addDigitalOut(new SimpleDigitalOut(false));
			image.addDigitalIn(new SimpleDigitalIn(i % 2 == 0));
		}
		for (int i = 0; i < 32; i++) {
			image.addRegister(new SimpleRegister(i));
			image.addInputRegister(new SimpleInputRegister(100 + i));
		}
		slave.addProcessImage(UNIT_ID, image);
		slave.open();
	}

	/** A device on a local TCP port; with rtuFraming its frames are RTU frames (RTU over TCP). */
	public static J2modDevice tcp(int port, boolean rtuFraming) throws Exception {
		return new J2modDevice(ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 4, rtuFraming));
	}

	/** A device on a serial port, 9600 baud, 8 data bits, odd parity, one stop bit; encoding "rtu" or "ascii". */
	public static J2modDevice serial(String portName, String encoding) throws Exception {
		SerialParameters parameters = new SerialParameters(portName, 9600, 0, 0, 8, 1, 1, false);
		parameters.setEncoding(encoding);
		return new J2modDevice(ModbusSlaveFactory.createSerialSlave(parameters));
	}

	@Override
	public void close() {
		ModbusSlaveFactory.close(slave);
	}

	public static void main(String[] args) throws Exception {
		switch (args[0]) {
		case "tcp":
			tcp(Integer.parseInt(args[1]), false);
			break;
		case "rtu-over-tcp":
			tcp(Integer.parseInt(args[1]), true);
			break;
		default:
			serial(args[1], args[0]);
		}
		System.out.println("Modbus device stand-in (" + args[0] + " " + args[1] + ", unit id " + UNIT_ID + ") runs until stopped.");
		Thread.currentThread().join();
	}
}
