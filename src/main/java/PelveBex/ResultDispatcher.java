package PelveBex;

import PelveBex.Enums.eLogLevel;
import PelveBex.Enums.eRegisterMode;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/** Helper class to assemble <b>Results</b> out of <b>Requests</b>.
	*/
class ResultDispatcher {

	/** Helper class to assemble a <b>WriteResult</b>.
	  */
	final static class WriteResultFactory {
		/** Assembles a WriteResult out of a WriteRequest.
		  */
		static WriteResult createWriteResult(WriteRequest request, eRegisterMode writeRegisterMode) {
			WriteResult tmpResult = new WriteResult(request);
			//add the creation of this object to the log
			tmpResult.logEntries.add(new LogEntry(java.util.Calendar.getInstance(), "WriteResultBuilder", request.toString(), eLogLevel.Information, null));
			tmpResult.requestText = request.toString();
			tmpResult.targetDatatype = request.getTarget_Datatype();
			tmpResult.quantity = request.getQuantity();
			tmpResult.registerMode = writeRegisterMode;
			return tmpResult;
		}
	}

	/** Helper class to assemble a <b>ReadResult</b>.
	  */
	final static class ReadResultFactory {
		/** Assembles a ReadResult out of a ReadRequest.
		  */
		static ReadResult createReadResult(ReadRequest request, eRegisterMode readRegisterMode) {
			ReadResult tmpResult = new ReadResult(request);
			//add the creation of this object to the log
			tmpResult.logEntries.add(new LogEntry(java.util.Calendar.getInstance(), "ReadResultBuilder", request.toString(), eLogLevel.Information, null));
			tmpResult.requestText = request.toString();
			tmpResult.targetDatatype = request.getTarget_Datatype();
			tmpResult.quantity = request.getQuantity();
			tmpResult.registerMode = readRegisterMode;
			return tmpResult;
		}
	}

	/** Helper class to assemble a <b>ReadWriteRegisterResult</b>.
	  */
	final static class ReadWriteRegisterResultFactory {
		/** Assembles a ReadWriteRegisterResult out of a ReadWriteRegisterRequest.
		  */
		static ReadWriteRegisterResult createReadWriteRegisterResult(ReadWriteRegisterRequest request, eRegisterMode readRegisterMode) {
			ReadWriteRegisterResult tmpResult = new ReadWriteRegisterResult(request);
			//add the creation of this object to the log
			tmpResult.logEntries.add(new LogEntry(java.util.Calendar.getInstance(), "ReadWriteRegisterResultBuilder", request.toString(), eLogLevel.Information, null));
			tmpResult.requestText = request.toString();
			tmpResult.targetDatatype = request.getTarget_Datatype();
			tmpResult.quantity = request.getQuantity();
			tmpResult.registerMode = readRegisterMode;
			return tmpResult;
		}
	}

	/** Helper class to assemble a <b>MaskWriteRegisterResult</b>.
	  */
	final static class MaskWriteRegisterResultFactory {
		/** Assembles a MaskWriteRegisterResult out of a MaskWriteRegisterRequest.
		  */
		static MaskWriteRegisterResult createMaskWriteRegisterResult(MaskWriteRegisterRequest request, eRegisterMode readRegisterMode) {
			MaskWriteRegisterResult tmpResult = new MaskWriteRegisterResult(request);
			//add the creation of this object to the log
			tmpResult.logEntries.add(new LogEntry(java.util.Calendar.getInstance(), "MaskWriteRegisterResultBuilder", request.toString(), eLogLevel.Information, null));
			tmpResult.requestText = request.toString();
			tmpResult.targetDatatype = request.getTarget_Datatype();
			tmpResult.quantity = request.getQuantity();
			tmpResult.registerMode = readRegisterMode;
			return tmpResult;
		}
	}

	/** Helper class to assemble a packet for PacketListener and a <b>DiagnosticResult</b>.
	  */
	static class ReceivedPacket {
		/** Assembles a DiagnosticResult out of a DiagnosticRequest.
		  */
		static DiagnosticResult createDiagnosticResult(DiagnosticRequest request) {
			DiagnosticResult tmpResult = new DiagnosticResult(request);
			//add the creation of this object to the log
			tmpResult.logEntries.add(new LogEntry(java.util.Calendar.getInstance(), "DiagnosticResultBuilder", request.toString(), eLogLevel.Information, null));
			tmpResult.requestText = request.toString();
			return tmpResult;
		}
		/** The constructor reads the received data in the packet.
		  */
		ReceivedPacket(byte[] head, byte[] daten, SocketAddress sender) {
			for(byte wert : head) { packet.add(Byte.valueOf(wert)); }
			for(byte wert : daten) { packet.add(Byte.valueOf(wert)); }
			this.sender = sender;
		}
		/** The packet consists of all received data.
		  */
		private ArrayList<Byte> packet = new ArrayList<Byte>();
		/** The address of the sender of the packet.
		  */
		private SocketAddress sender = null;
		/** Getter for all members of the packet.
		  */
		ArrayList<Byte> getPacket() {
			return packet;
		}
		/** Getter for the sender of the packet.
		  */
		SocketAddress getSender() {
			return sender;
		}
	}

	/** Helper class to assemble a result for user functions.
	  */
	final static class UserFunctionResultFactory {
		/** This is the only place to create this.
		  */
		static UserFunctionResult createUserFunctionResult(OperationRequest request) {
			UserFunctionResult tmpResult = new UserFunctionResult(request);
			//add the creation of this object to the log
			tmpResult.logEntries.add(new LogEntry(java.util.Calendar.getInstance(), "UserFunctionResultBuilder" , request.toString(), eLogLevel.Information, null));
			tmpResult.requestText = request.toString();
			return tmpResult;
		}
	}

	/** Helper class to make notes about the current Exception Status.
	  */
	static class ExceptionStatusReporter {
		/** This is the only place to create this.
		  */
		static ExceptionStatusResult createExceptionStatusResult(OperationRequest request) {
			ExceptionStatusResult tmpResult = new ExceptionStatusResult(request);
			//add the creation of this object to the log
			tmpResult.logEntries.add(new LogEntry(java.util.Calendar.getInstance(), "ExceptionStatusResultBuilder" , request.toString(), eLogLevel.Information, null));
			tmpResult.requestText = request.toString();
			return tmpResult;
		}
		/** The constructor saves the PacketListener.
		  */
		ExceptionStatusReporter(PacketListener pListener) {
			this.pListener = pListener;
		}
		/** Forwards a received packet to the PacketListener.
		  */
		void notifyListener(ReceivedPacket packet) {
			if(pListener != null) {
				pListener.onPacketReceived(packet);
			}
		}
		/** Each object has a instanceIds, this can be used to verify it.
		  */
		public UUID getInstanceId() {
			return instanceId;
		}
		/** The Listener of the current class.
		  */
		private PacketListener pListener;
		/** Each object has a instanceIds, this can be used to verify it.
		  */
		private UUID instanceId = UUID.randomUUID();
	}

	/** Helper class to create CommEventCounterResult.
	  */
	static class CommEventCounter {
		/** This is the only place to create this.
		  */
		static CommEventCounterResult createCommEventCounterResult(OperationRequest request) {
			CommEventCounterResult tmpResult = new CommEventCounterResult(request);
			//add the creation of this object to the log
			tmpResult.logEntries.add(new LogEntry(java.util.Calendar.getInstance(), "GetCommEventCounterResultBuilder" , request.toString(), eLogLevel.Information, null));
			tmpResult.requestText = request.toString();
			return tmpResult;
		}
		/** The start time of the monitoring period.
		  */
		private long startTime = 0;
		/** The end time of the monitoring period.
		  */
		private long stopTime = 0;
		/** Is the monitoring period active or not.
		  */
		private boolean running = false;

		/** Whether the monitoring period is active.
		  */
		boolean isRunning() {
			return this.running;
		}

		/** Start the monitoring period.
		  */
		void start() {
			this.startTime = System.nanoTime();
			this.running = true;
		}

		/** End the monitoring period.
		  */
		void stop() {
			this.stopTime = System.nanoTime();
			this.running = false;
		}

		/** Resets all values in this class.
		  */
		void reset() {
			this.startTime = 0l;
			this.stopTime = 0l;
			this.running = false;
		}

		/** Returns the elapsed time in milliseconds since start, up to stop if stopped.
		  */
		long getElapsedMillis() {
			long nanos = 0;
			if(this.running == true) {
				nanos = System.nanoTime() - this.startTime;
			} else {
				nanos = this.stopTime - this.startTime;
			}
			return nanos / (1000l*1000l);
		}

	}

	/** Helper class to assemble a <b>CommEventLogResult</b>.
	  */
	final static class CommEventLogResultFactory {
		/** Assembles a CommEventLogResult out of a OperationRequest.
		  */
		static CommEventLogResult createCommEventLogResult(OperationRequest request) {
			CommEventLogResult tmpResult = new CommEventLogResult(request);
			//add the creation of this object to the log
			tmpResult.logEntries.add(new LogEntry(java.util.Calendar.getInstance(), "GetCommEventLogResultBuilder" , request.toString(), eLogLevel.Information, null));
			tmpResult.requestText = request.toString();
			return tmpResult;
		}
	}

	/** Helper class to assemble a ReportServerIDResult.
	  */
	final static class ReportServerIDResultFactory {
		/** Assembles a ReportServerIDResult out of an OperationRequest.
		  */
		static ReportServerIDResult createReportServerIdResult(OperationRequest request) {
			ReportServerIDResult tmpResult = new ReportServerIDResult(request);
			//add the creation of this object to the log
			tmpResult.logEntries.add(new LogEntry(java.util.Calendar.getInstance(), "ReportServerIDResultBuilder" , request.toString(), eLogLevel.Information, null));
			tmpResult.requestText = request.toString();
			return tmpResult;
		}
	}

	/** Helper class to manage Requests to and from the CAN Bus.
	  */
	static class CANopenTransportHandler {
		/** This is the only place to create this.
		  */
		static CANopenTransportResult createCANopenTransportResult(CANopenTransportRequest request) {
			CANopenTransportResult tmpResult = new CANopenTransportResult(request);
			//add the creation of this object to the log
			tmpResult.logEntries.add(new LogEntry(java.util.Calendar.getInstance(), "CANopenTransportResultBuilder" , request.toString(), eLogLevel.Information, null));
			tmpResult.requestText = request.toString();
			return tmpResult;
		}
		/** The constructor saves the ModbusMessageListener.
		  */
		CANopenTransportHandler(ModbusMessageListener messageListener) {
			this.messageListener = messageListener;
		}
		/** Forwards a message to the application.
		  */
		void forwardMessage(Object sender, ModbusRequest request) {
			if(messageListener != null) {
				messageListener.OnIncommingMessage(sender, request);
			}
		}
		/** The Listener of the current class.
		  */
		private ModbusMessageListener messageListener;
		/** Each object has a instanceIds, this can be used to verify it.
		  */
		public UUID getInstanceId() {
			return instanceId;
		}
		/** Each object has a instanceIds, this can be used to verify it.
		  */
		private UUID instanceId = UUID.randomUUID();
	}

	/** The constructor saves the ResultListener.
	  */
	ResultDispatcher(ResultListener listener) {
		this.listener = listener;
	}

	/** Forwards an event to the ResultListener.
	  */
	void notifyListener(RequestBuilder.ModbusRequestFactory event) {
		if(listener != null) {
			listener.onRequestBuilt(event);
		}
	}
	/** The Listener of the current class.
	  */
	private ResultListener listener;
	/** Each object has a instanceIds, this can be used to verify it.
	  */
	public UUID getInstanceId() {
		return instanceId;
	}
	/** Each object has a instanceIds, this can be used to verify it.
	  */
	private UUID instanceId = UUID.randomUUID();
}
