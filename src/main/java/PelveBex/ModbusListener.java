package PelveBex;

import PelveBex.Enums.eConnectionState;
import PelveBex.Enums.eRegisterMode;
import PelveBex.Enums.eTypeOfCommunication;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the listeners of a slave: it keeps the name, the state and the log of the listener and
 * forwards every received request to the registered request handlers.
 */
abstract class ModbusListener {

	String listenerName = "";
	private String name = "";
	private eTypeOfCommunication typeOfCommunication;
	private eConnectionState connectionState = eConnectionState.closed;
	private final LogBuffer logBuffer = new LogBuffer();
	private final HashMap<UUID, ResultDispatcher.CANopenTransportHandler> requestHandlers = new HashMap<UUID, ResultDispatcher.CANopenTransportHandler>();
	private final ReentrantLock handlersLock = new ReentrantLock();

	abstract void start(eRegisterMode registerMode) throws Exception;

	abstract boolean isReady(Object remoteAddress);

	abstract boolean sendResult(Object remoteAddress, ModbusResult result);

	abstract void stop();

	final String getName() {
		return name;
	}

	final void setName(String name) {
		this.name = name;
	}

	final void setTypeOfCommunication(eTypeOfCommunication typeOfCommunication) {
		this.typeOfCommunication = typeOfCommunication;
	}

	final void setConnectionState(eConnectionState connectionState) {
		this.connectionState = connectionState;
	}

	/**
	 * Keeps the newest log entries of the listener; the buffer starts anew after 1000 entries.
	 */
	void log(LogEntry entry) {
		if (logBuffer.getEntries().size() >= 1000)
			logBuffer.clear();
		logBuffer.add(entry);
	}

	final void addRequestHandler(ResultDispatcher.CANopenTransportHandler handler) {
		try {
			handlersLock.lock();
			requestHandlers.putIfAbsent(handler.getInstanceId(), handler);
		} finally {
			handlersLock.unlock();
		}
	}

	/**
	 * Hands the request to every registered request handler.
	 */
	final void forwardRequest(ModbusRequest request) {
		try {
			handlersLock.lock();
			for (ResultDispatcher.CANopenTransportHandler handler : requestHandlers.values())
				handler.forwardMessage(this, request);
		} finally {
			handlersLock.unlock();
		}
	}
}
