package PelveBex;

import PelveBex.Enums.eDataType;
import PelveBex.Enums.eLogLevel;
import PelveBex.Enums.eMBFunction;
import PelveBex.Enums.eRegisterMode;

import java.util.Calendar;

/**
 * The Modbus master: sends the requests built by the RequestBuilder to a device through one
 * connector and returns the typed results. Each call connects if needed (the licence is checked
 * then), sends the request frame, reads and checks the answer and fills the result with its
 * quality, values and the log of the transfer.
 */
public class ModbusMaster {

	private final ModbusConnector connector;
	private final eRegisterMode registerMode;
	private final ResponseValidator validator;
	private int transactionId = 0;

	public ModbusMaster(ModbusConnector connector) {
		this(connector, eRegisterMode._16Bit);
	}

	public ModbusMaster(ModbusConnector connector, eRegisterMode registerMode) {
		this.connector = connector;
		this.registerMode = registerMode;
		this.validator = new ResponseValidator(connector.TypeOfCommunication, true);
	}

	/**
	 * Reads all requests of the collection, merged as the collection is set to optimize, and
	 * gives each request's result its own part of the answers.
	 */
	public ReadResultCollection read(ReadRequestCollection requests) {
		requests.optimize(registerMode);
		ReadResultCollection results = requests.getResults();
		results.setQuality(OperationResult.eQuality.GOOD);
		ReadRequest[] optimized = requests.getOptimizedRequests();
		for (int i = 0; i < optimized.length; i++) {
			ReadRequest request = optimized[i];
			boolean bits = request.getFunction() == eMBFunction.F01_Read_Coils || request.getFunction() == eMBFunction.F02_Read_Discrete_Inputs;
			int quantity = request.getQuantity();
			if (!bits && !requests.getIsOptimize()) {
				// an unoptimized request counts bytes
				int bytes = request.getTarget_Datatype() == eDataType.BOOLEAN ? core.bitsToBytes(request.getStartBit(), quantity) : quantity;
				quantity = (bytes + registerSize() - 1) / registerSize();
			}
			ModbusFrame frame = newFrame(request);
			frame.setStartAddress(request.getReadAddress());
			frame.setQuantity(quantity);
			ReadResult answer = new ReadResult();
			DataResult checked = transfer(frame, answer);
			for (ReadResult result : results.getReadItemResults()) {
				if (result.requestIndex != i)
					continue;
				result.registerMode = registerMode;
				result.logEntries.clear();
				result.setQuality(answer.getQuality());
				result.logEntries.addAll(answer.getLogEntries());
				if (checked != null)
					fillPart(result, request, checked.data);
				if (!answer.getQuality().equals(OperationResult.eQuality.GOOD))
					results.setQuality(answer.getQuality());
			}
		}
		return results;
	}

	/**
	 * Writes coils or registers (F05, F06, F15, F16).
	 */
	public WriteResult write(WriteRequest request) {
		WriteResult result = ResultDispatcher.WriteResultFactory.createWriteResult(request, registerMode);
		ModbusFrame frame = newFrame(request);
		frame.setRegisterAddress(request.startAddress);
		frame.setQuantity(request.getQuantity());
		frame.setData(request.data);
		transfer(frame, result);
		return result;
	}

	/**
	 * Writes registers and reads registers in one transfer (F23).
	 */
	public ReadWriteRegisterResult readWrite(ReadWriteRegisterRequest request) {
		ReadWriteRegisterResult result = ResultDispatcher.ReadWriteRegisterResultFactory.createReadWriteRegisterResult(request, registerMode);
		ModbusFrame frame = newFrame(request);
		frame.setStartAddress(request.startAddress);
		frame.setQuantity(registerMode == eRegisterMode._16Bit ? core.registerCount(request.getTarget_Datatype(), request.getQuantity())
				: core.doubleWordCount(request.getTarget_Datatype(), request.getQuantity()));
		frame.setRegisterAddress(request.writeStartAddress);
		frame.setData(request.data);
		DataResult checked = transfer(frame, result);
		if (checked != null)
			result.buffer = checked.data;
		return result;
	}

	/**
	 * Changes one register by an AND and an OR mask (F22).
	 */
	public MaskWriteRegisterResult maskWrite(MaskWriteRegisterRequest request) {
		MaskWriteRegisterResult result = ResultDispatcher.MaskWriteRegisterResultFactory.createMaskWriteRegisterResult(request, registerMode);
		ModbusFrame frame = newFrame(request);
		frame.setRegisterAddress(request.address);
		frame.setData(new byte[] { (byte) (request.andMask >> 8), (byte) request.andMask, (byte) (request.orMask >> 8), (byte) request.orMask });
		transfer(frame, result);
		return result;
	}

	/**
	 * Sends a diagnostic request (F08); the result carries the data the device answered.
	 */
	public DiagnosticResult diagnostic(DiagnosticRequest request) {
		DiagnosticResult result = ResultDispatcher.ReceivedPacket.createDiagnosticResult(request);
		ModbusFrame frame = newFrame(request);
		frame.setSubFunction(request.getSubfunction());
		frame.setData(request.getData() == null ? new byte[0] : request.getData());
		DataResult checked = transfer(frame, result);
		if (checked != null)
			result.resultData = checked.data;
		return result;
	}

	/**
	 * Sends an operation request: F07 gives an ExceptionStatusResult, F11 a CommEventCounterResult,
	 * F12 a CommEventLogResult, F17 a ReportServerIDResult and a user function a
	 * UserFunctionResult.
	 */
	public OperationResult operation(OperationRequest request) {
		OperationResult result;
		switch (request.getFunction()) {
		case F07_Read_Exception_status:
			result = ResultDispatcher.ExceptionStatusReporter.createExceptionStatusResult(request);
			break;
		case F11_Get_Com_event_counter:
			result = ResultDispatcher.CommEventCounter.createCommEventCounterResult(request);
			break;
		case F12_Get_Com_Event_Log:
			result = ResultDispatcher.CommEventLogResultFactory.createCommEventLogResult(request);
			break;
		case F17_Report_Server_ID:
			result = ResultDispatcher.ReportServerIDResultFactory.createReportServerIdResult(request);
			break;
		case UserFunction:
			result = ResultDispatcher.UserFunctionResultFactory.createUserFunctionResult(request);
			break;
		default:
			throw new IllegalArgumentException("The function " + request.getFunction() + " is no operation function.");
		}
		ModbusFrame frame = newFrame(request);
		frame.setUserFunctionCode((byte) request.userFunctionCode);
		frame.setData(request.data);
		DataResult checked = transfer(frame, result);
		if (checked == null)
			return result;
		byte[] d = checked.data;
		if (result instanceof ExceptionStatusResult) {
			((ExceptionStatusResult) result).setData(d[0]);
		} else if (result instanceof CommEventCounterResult) {
			((CommEventCounterResult) result).setStatus(word(d, 0));
			((CommEventCounterResult) result).setEventCount(word(d, 2));
		} else if (result instanceof CommEventLogResult) {
			// the data starts with the byte count
			((CommEventLogResult) result).setStatus(word(d, 1));
			((CommEventLogResult) result).setEventCount(word(d, 3));
			((CommEventLogResult) result).setMessageCount(word(d, 5));
		} else if (result instanceof ReportServerIDResult) {
			((ReportServerIDResult) result).setServerID(d[1]);
			((ReportServerIDResult) result).setRunIndicatorStatus(d[2]);
		} else {
			((UserFunctionResult) result).setResultData(d);
		}
		return result;
	}

	/**
	 * Sends a CANopen request encapsulated in Modbus (F43, MEI type 13); the result carries the
	 * data the device answered.
	 */
	public CANopenTransportResult canOpenTransport(CANopenTransportRequest request) {
		CANopenTransportResult result = ResultDispatcher.CANopenTransportHandler.createCANopenTransportResult(request);
		ModbusFrame frame = newFrame(request);
		frame.setSubFunction(request.getMEI_Type());
		frame.setData(request.getCANopenRequestData());
		DataResult checked = transfer(frame, result);
		if (checked != null)
			result.resultData = checked.data;
		return result;
	}

	/**
	 * Closes the connection of the connector.
	 */
	public void close() {
		connector.closeConnection();
	}

	private int registerSize() {
		return registerMode == eRegisterMode._16Bit ? 2 : 4;
	}

	private ModbusFrame newFrame(ModbusRequest request) {
		ModbusFrame frame = new ModbusFrame(connector.TypeOfCommunication, registerMode);
		frame.setUnitId(request.getSlaveID());
		frame.setFunctionCode(request.getFunction().getValue());
		return frame;
	}

	private static int word(byte[] data, int index) {
		return (core.toUnsignedByte(data[index]) << 8) + core.toUnsignedByte(data[index + 1]);
	}

	/**
	 * Connects, sends the frame, reads and checks the answer. The result gets the quality and the
	 * log entries; the checked answer is returned when it is GOOD, otherwise null.
	 */
	private DataResult transfer(ModbusFrame frame, OperationResult result) {
		try {
			connector.lock.lock();
			ConnectResult connected = connector.connect();
			result.logEntries.addAll(connected.log.getEntries());
			if (!connected.getQuality().equals(OperationResult.eQuality.GOOD)) {
				if (connected.getQuality().equals(OperationResult.eQuality.BAD_LICENSE_ERROR))
					result.logEntries.add(new LogEntry(Calendar.getInstance(), "ModbusMaster", core.LicenceChecker.licenceMessage(), eLogLevel.Error, null));
				result.setQuality(connected.getQuality());
				return null;
			}
			frame.buildRequest(transactionId);
			transactionId = frame.getTransactionId();
			connector.purgeInput();
			DataResult sent = connector.writeTelegram(frame.getData());
			result.logEntries.addAll(sent.getLogEntries());
			if (!sent.getQuality().equals(OperationResult.eQuality.GOOD)) {
				result.setQuality(sent.getQuality());
				return null;
			}
			DataResult received = connector.readTelegram();
			result.logEntries.addAll(received.getLogEntries());
			connector.watchdog.reset();
			if (!received.getQuality().equals(OperationResult.eQuality.GOOD)) {
				result.setQuality(received.getQuality());
				return null;
			}
			ModbusFrame response = new ModbusFrame(connector.TypeOfCommunication, registerMode);
			if (!response.parseResponse(received.data)) {
				result.setQuality(OperationResult.eQuality.BAD_INVALID_DATA_IN_RESPONSE);
				return null;
			}
			DataResult checked = validator.validate(frame, response);
			result.setQuality(checked.getQuality());
			return checked.getQuality().equals(OperationResult.eQuality.GOOD) ? checked : null;
		} finally {
			connector.lock.unlock();
		}
	}

	/**
	 * Gives a result of a read collection its own part of the answer to the optimized request
	 * that covers it: its bits, or the bytes from its start register on.
	 */
	private void fillPart(ReadResult result, ReadRequest request, byte[] data) {
		int count = result.getQuantity();
		result.buffer = data;
		if (result.getFunction() == eMBFunction.F01_Read_Coils || result.getFunction() == eMBFunction.F02_Read_Discrete_Inputs) {
			result.bitValues = new boolean[count];
			for (int j = 0; j < count; j++) {
				int bit = result.startRegister - request.getReadAddress() + j;
				result.bitValues[j] = core.testBit(core.toUnsignedByte(data[bit / 8]), (byte) (bit % 8));
			}
			return;
		}
		int offset = (result.startRegister - request.getReadAddress()) * registerSize();
		if (result.targetDatatype == eDataType.BOOLEAN) {
			// bit 0 is the lowest bit of the first register, whose bytes come high byte first
			int bitsPerRegister = registerSize() * 8;
			result.bitValues = new boolean[count];
			for (int j = 0; j < count; j++) {
				int bit = result.startBit + j;
				int index = offset + (bit / bitsPerRegister + 1) * registerSize() - 1 - (bit % bitsPerRegister) / 8;
				result.bitValues[j] = core.testBit(core.toUnsignedByte(data[index]), (byte) (bit % 8));
			}
			return;
		}
		int length = Math.max(0, Math.min(data.length - offset, core.sizeOf(result.targetDatatype) * count));
		result.buffer = new byte[length];
		System.arraycopy(data, offset, result.buffer, 0, length);
	}
}
