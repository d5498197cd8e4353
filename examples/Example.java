import PelveBex.DataStoreItemChangeArg;
import PelveBex.DataStoreItemChangeEventHandler;
import PelveBex.LogEntry;
import PelveBex.ModbusConnectorTCP;
import PelveBex.ModbusMaster;
import PelveBex.ModbusSlave;
import PelveBex.ReadRequestCollection;
import PelveBex.ReadResult;
import PelveBex.RequestBuilder;
import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataStoreEventActivator;
import PelveBex.Enums.eDataType;
import PelveBex.Enums.eModbusRegion;
import PelveBex.Enums.eReadFunction;
import PelveBex.Enums.eRegisterMode;
import PelveBex.Enums.eTypeOfCommunication;

/**
 * Starts a Modbus TCP slave on the port given as argument (default 5020), puts a few values in
 * it and prints each change a client makes, until it is stopped. It also tries to read its own
 * slave with a ModbusMaster and prints the quality and the licence message.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5020;
		ModbusSlave slave = new ModbusSlave(eTypeOfCommunication.TCP, port, eRegisterMode._16Bit, eByteOrder.AB_CD, 16, 16, 16, 16);
		slave.writeItem(0, eModbusRegion.Coil, true);
		slave.writeItem(1, eModbusRegion.Input, true);
		slave.writeItem(0, eModbusRegion.HoldingRegister, 1234);
		slave.writeItem(0, eModbusRegion.InputRegister, 42);
		slave.addChangeHandler(new DataStoreItemChangeEventHandler(changes -> {
			for (DataStoreItemChangeArg change : changes) {
				if (change.getDataStoreEventActivator() == eDataStoreEventActivator.Modbus)
					System.out.println(change.getModbusRegion() + " " + change.getAddress() + ": " + change.getOldValue() + " -> " + change.getNewValue());
			}
		}));
		slave.start();
		System.out.println("Modbus TCP slave (unit id 1) listens on port " + port + "; stop it with Ctrl+C.");

		ModbusMaster master = new ModbusMaster(new ModbusConnectorTCP("127.0.0.1", port));
		ReadRequestCollection requests = new ReadRequestCollection();
		requests.addReadRequest("register", RequestBuilder.ReadRequestBuilder.create(1, eReadFunction.F03_Read_Holding_Registers, 0, eDataType.USHORT, 1));
		ReadResult result = master.read(requests).getReadItemResult("register");
		System.out.println("Master read of holding register 0: " + result.getQuality() + " " + result.getValue());
		for (LogEntry entry : result.getLogEntries())
			System.out.println("  " + entry.getText());
	}
}
