package PelveBex;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataStoreEventActivator;
import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eModbusRegion;
import PelveBex.Enums.eRegisterMode;
import PelveBex.Enums.eTypeOfCommunication;
import PelveBex.UnsignedDatatypes.UBuilder;

/**
 * The Modbus slave: serves a DataStore of coils, discrete inputs, holding and input registers
 * over TCP or UDP. It answers F01 to F06, F08 (sub-function 0, return query data), F15, F16 and
 * F23 from the DataStore and every other request with a Modbus exception. A caller reads and
 * writes the items directly and registers handlers for their changes and reads.
 */
public class ModbusSlave implements ModbusMessageListener {

	private final DataStore dataStore;
	private final ModbusListener listener;
	private final eRegisterMode registerMode;

	/**
	 * @param type TCP or UDP
	 * @param port the local port to listen on
	 * @param registerMode 16 or 32 bit registers
	 * @param byteOrder the byte order of the values that are written and read directly
	 * @param coils number of coils, at addresses 0 to coils - 1; likewise the other regions
	 */
	public ModbusSlave(eTypeOfCommunication type, int port, eRegisterMode registerMode, eByteOrder byteOrder,
			int coils, int discreteInputs, int holdingRegisters, int inputRegisters) {
		this.registerMode = registerMode;
		this.dataStore = new DataStore(registerMode, byteOrder, true, "ModbusSlave", UBuilder.createUshort(coils),
				UBuilder.createUshort(discreteInputs), UBuilder.createUshort(holdingRegisters), UBuilder.createUshort(inputRegisters));
		switch (type) {
		case TCP:
			listener = new ModbusTcpListener("ModbusSlave", port, new Statistics());
			break;
		case UDP:
			listener = new ModbusUdpListener("ModbusSlave", port, new Statistics());
			break;
		default:
			throw new IllegalArgumentException("A slave listens on TCP or UDP only.");
		}
		listener.addRequestHandler(new ResultDispatcher.CANopenTransportHandler(this));
	}

	public void start() throws Exception {
		listener.start(registerMode);
	}

	public void stop() {
		listener.stop();
	}

	/**
	 * Reads an item: a Boolean for coils and discrete inputs, a UInteger for registers.
	 */
	public Object readItem(int address, eModbusRegion region) {
		return dataStore.readItem(UBuilder.createUshort(address), region, eDataStoreEventActivator.Directly);
	}

	public void writeItem(int address, eModbusRegion region, boolean value) {
		dataStore.writeItem(UBuilder.createUshort(address), region, value, eDataStoreEventActivator.Directly, "", true);
	}

	/**
	 * Writes a register value, 16 or 32 bits wide as the register mode is, in the byte order of
	 * the slave.
	 */
	public void writeItem(int address, eModbusRegion region, long value) {
		if (registerMode == eRegisterMode._16Bit)
			dataStore.writeItem(UBuilder.createUshort(address), region, UBuilder.createUshort((int) value), eDataStoreEventActivator.Directly, "", true);
		else
			dataStore.writeItem(UBuilder.createUshort(address), region, UBuilder.createUint(value), eDataStoreEventActivator.Directly, "", true);
	}

	public void addChangeHandler(DataStoreItemChangeEventHandler handler) {
		dataStore.addChangeHandler(handler);
	}

	public void addReadHandler(DataStoreItemReadEventHandler handler) {
		dataStore.addReadHandler(handler);
	}

	/**
	 * Answers a request that a listener forwarded, then lets the listener read the next request
	 * of that client.
	 */
	@Override
	public void OnIncommingMessage(Object sender, ModbusRequest request) {
		ModbusListener source = (ModbusListener) sender;
		ModbusResult result;
		try {
			result = answer(request);
		} catch (IllegalArgumentException e) {
			// an address outside the DataStore
			result = new ErrorResult(request.getFunction().getValue(), OperationResult.eQuality.BAD_MB_ERROR_02_ILLEGAL_DATA_ADDRESS);
		}
		result.transactionId = request.transactionId;
		result.slaveID = request.getSlaveID();
		source.sendResult(request.destination, result);
		source.isReady(request.destination);
	}

	private ModbusResult answer(ModbusRequest request) {
		int address = request.startAddress;
		if (request instanceof ErrorRequest)
			return new ErrorResult(((ErrorRequest) request).getCode(), ((ErrorRequest) request).getQuality());
		if (request instanceof ReadRequest) {
			ReadResult result = ResultDispatcher.ReadResultFactory.createReadResult((ReadRequest) request, registerMode);
			if (request.getFunction() == eMBFunction.F01_Read_Coils || request.getFunction() == eMBFunction.F02_Read_Discrete_Inputs) {
				eModbusRegion region = request.getFunction() == eMBFunction.F01_Read_Coils ? eModbusRegion.Coil : eModbusRegion.Input;
				result.bits = new boolean[request.getQuantity()];
				for (int i = 0; i < result.bits.length; i++)
					result.bits[i] = (Boolean) dataStore.readItem(UBuilder.createUshort(address + i), region, eDataStoreEventActivator.Modbus);
			} else {
				eModbusRegion region = request.getFunction() == eMBFunction.F03_Read_Holding_Registers ? eModbusRegion.HoldingRegister : eModbusRegion.InputRegister;
				result.data = readRegisters(region, address, request.getQuantity());
			}
			return result;
		}
		if (request instanceof ReadWriteRegisterRequest) {
			ReadWriteRegisterRequest readWrite = (ReadWriteRegisterRequest) request;
			writeRegisters(readWrite.writeStartAddress, readWrite.data, readWrite.requestKey);
			ReadWriteRegisterResult result = ResultDispatcher.ReadWriteRegisterResultFactory.createReadWriteRegisterResult(readWrite, registerMode);
			result.data = readRegisters(eModbusRegion.HoldingRegister, address, readWrite.getQuantity());
			return result;
		}
		if (request instanceof WriteRequest) {
			WriteRequest write = (WriteRequest) request;
			WriteResult result = ResultDispatcher.WriteResultFactory.createWriteResult(write, registerMode);
			result.registerAddress = address;
			result.bits = write.getCoilValues();
			result.data = write.data;
			if (request.getFunction() == eMBFunction.F05_Write_Single_Coil) {
				dataStore.writeItem(UBuilder.createUshort(address), eModbusRegion.Coil, write.getCoilValues()[0], eDataStoreEventActivator.Modbus, write.requestKey, true);
			} else if (request.getFunction() == eMBFunction.F15_Write_Multiple_Coils) {
				boolean[] values = write.getCoilValues();
				for (int i = 0; i < values.length; i++)
					dataStore.writeItem(UBuilder.createUshort(address + i), eModbusRegion.Coil, values[i], eDataStoreEventActivator.Modbus, write.requestKey, i == values.length - 1);
			} else {
				writeRegisters(address, write.data, write.requestKey);
			}
			return result;
		}
		if (request instanceof DiagnosticRequest && ((DiagnosticRequest) request).getSubfunction() == 0)
			return new DiagnosticEchoResult((DiagnosticRequest) request);
		return new ErrorResult(request.getFunction().getValue(), OperationResult.eQuality.BAD_MB_ERROR_01_ILLEGAL_FUNCTION);
	}

	private int registerSize() {
		return registerMode == eRegisterMode._16Bit ? 2 : 4;
	}

	private byte[] readRegisters(eModbusRegion region, int address, int quantity) {
		byte[] data = new byte[quantity * registerSize()];
		for (int i = 0; i < quantity; i++)
			System.arraycopy((byte[]) dataStore.readItem(UBuilder.createUshort(address + i), region, eDataStoreEventActivator.Modbus), 0, data, i * registerSize(), registerSize());
		return data;
	}

	private void writeRegisters(int address, byte[] data, String requestKey) {
		int count = data.length / registerSize();
		for (int i = 0; i < count; i++) {
			byte[] register = new byte[registerSize()];
			System.arraycopy(data, i * registerSize(), register, 0, registerSize());
			dataStore.writeItem(UBuilder.createUshort(address + i), eModbusRegion.HoldingRegister, register, eDataStoreEventActivator.Modbus, requestKey, i == count - 1);
		}
	}
}
