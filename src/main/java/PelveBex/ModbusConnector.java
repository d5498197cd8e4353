package PelveBex;

import PelveBex.Enums.eConnectionState;
import PelveBex.Enums.eTypeOfCommunication;
import PelveBex.OperationResult.eQuality;
import PelveBex.core.LicenceChecker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/** 
 Die abstrakte Klasse <see cref="!:ModbusConnector"/> stellt den Rahmen für ModbusConnectoren bereit.
 
*/
public abstract class ModbusConnector
{
	/** 
	 Der Name des Loggers.
	 
	*/
	String loggerName = "";
	/**
	 * Subclasses set this flag when their port opens. doConnect's finally block reads this flag,
	 * not the result quality, to choose the state it reports.
	 */
	boolean connected = false;

	abstract boolean isOpen();
	abstract void setOpen(final boolean value);

	private eConnectionState connectionState = eConnectionState.closed;
	/**
	 * In milliseconds: the ASCII connector compares it with elapsed stopwatch milliseconds, so
	 * 2000 allows 2 s per read.
	 */
	int operationTimeout = 2000;
	int connectTimeout   = 5000;

	/**
	 The watchdog of this connection. It is reset after a successful connect and stopped otherwise.
	 
	*/
	ConnectionWatchdog watchdog;

	/**
	 The stopwatch of this connector.
	 
	*/
	ResultDispatcher.CommEventCounter timer = new ResultDispatcher.CommEventCounter();

	/**
	 The lock of this connector.
	 
	*/
	ReentrantLock lock = new ReentrantLock();

	/**
	 The list of eventhandlers that need to be notified when the connection state changes.
	 
	*/
	private HashMap<UUID, PortStateEventHandler> handlers = new HashMap<UUID, PortStateEventHandler>();

	/**
	 The lock to prevent invalid operations on the list of handlers.
	 
	*/
	private ReentrantLock handlersLock = new ReentrantLock();

	/**
	 The max idle time.
	 
	*/
	private int maxIdleTime = 10 * 1000;

	// region Events

	/** 
	 Diese Methode registriert eine Methode für das EventHandling des Statuswechsels.

	 <param name="handler">Die Methode des EventHanlers</param>
	 
	*/
	public void addConnectionStateEventHandler(final PortStateEventHandler handler)
	{
		// A null handler is ignored without error.
		if (handler == null)
		{
			return;
		}

		try
		{
			this.handlersLock.lock();
			// Handlers are keyed by their UUID. Registering the same UUID twice keeps the first
			// handler and notifies it only once.
			if (this.handlers.containsKey(handler.getUUID()))
			{
				return;
			}

			this.handlers.put(handler.getUUID(), handler);
		}
		finally
		{
			this.handlersLock.unlock();
		}
	}

	/** 
	 Diese Methode entfernt eine Methode für das EventHandling des Statuswechsels.

	 <param name="handler">Die Methode des EventHandlers</param>
	 
	*/
	public void removeConnectionStateEventHandler(final PortStateEventHandler handler)
	{
		if (handler == null)
		{
			return;
		}

		try
		{
			this.handlersLock.lock();
			// Removal also goes by UUID, and an unregistered UUID is a no-op.
			if (!this.handlers.containsKey(handler.getUUID()))
			{
				return;
			}

			this.handlers.remove(handler.getUUID());
		}
		finally
		{
			this.handlersLock.unlock();
		}
	}

	// endregion

	// region Properties

	/** 
	 Diese Eigenschaft ermittelt die maximale zeitliche Spanne einer einzelnen Leseoperation.
	 
	*/

	@Deprecated
	public int getReadtimeout()
	{
		// Alias of getOperationTimeout; reads and writes share one timeout field.
		return this.operationTimeout;
	}
	/**
	 * Alias of setOperationTimeout.
	 */
	@Deprecated
	public void setReadtimeout(final int value)
	{
		this.operationTimeout = value;
	}


	/**
	 The max time span for read and write operations.
	 
	*/
	public int getOperationTimeout()
	{
		return this.operationTimeout;
	}
	public void setOperationTimeout(final int value)
	{
		this.operationTimeout = value;
	}
	/** 
	 Diese Eigenschaft ermittelt die maximale zeitliche Spanne bei einer Verbindungsanfrage.
	 
	*/

	@Deprecated
	public int getConnecttimeout()
	{
		// Alias of getConnectTimeout; both name the same field.
		return this.connectTimeout;
	}
	@Deprecated
	public void setConnecttimeout(final int value)
	{
		this.connectTimeout = value;
	}


	/**
	 The max time span for Connect().
	 
	*/
	public int getConnectTimeout()
	{
		return this.connectTimeout;
	}
	public void setConnectTimeout(final int value)
	{
		this.connectTimeout = value;
	}

	/** 
	 This gets the maximum idle timespan.
	 
	*/
	public int getMaxIdleTime()
	{
		return this.maxIdleTime;
	}

	/** 
	 This sets the maximum idle timespan.
	 
	*/
	public void setMaxIdleTime(final int value)
	{
		this.maxIdleTime = value;
	}

	/**
	 * doConnect switches on this field, so it must be set before connect(), and a null value
	 * throws NullPointerException there. The subclass constructors shown set it.
	 */
	public eTypeOfCommunication TypeOfCommunication;

	/** 
	 Diese Eigenschaft ermittelt den aktuellen Verbindungsstatus zum Geräte.
	 
	 <value>The state of the connection.</value>
	 
	*/
	public eConnectionState getConnectionState()
	{
		return this.connectionState;
	}

	// endregion

	// region private Methods

	/** 
	 Diese Methode benachrichtigt die registrierten EventHandler über einen Statuswechsel.

	 <param name="state">Der neue Verbindungsstatus</param>
	 
	*/
	final void notifyStateChanged(final eConnectionState state)
	{
		this.connectionState = state;
		try
		{
			// Handlers run on the caller's thread while this lock is held, so add and remove calls
			// from other threads wait until every handler returns. The reentrant lock does not
			// stop a handler on this thread from changing the map while it is being iterated.
			this.handlersLock.lock();
			for (Map.Entry<UUID, PortStateEventHandler> h : this.handlers.entrySet())
			{
				// An exception from one handler ends the loop and reaches the caller, and later
				// handlers are not notified.
				h.getValue().onStateChanged(state);
			}
		}
		finally
		{
			this.handlersLock.unlock();
		}
	}

	// endregion

	// region protected Methods

	abstract ConnectResult openConnection();

	abstract DataResult readTelegram();

	abstract DataResult writeTelegram(byte[] data);

	abstract void closeConnection();

	abstract void  purgeInput();



	/**
	 Diese Methode prüft ob eine Verbindung existiert und baut, falls nicht, eine neue auf.
	 
	*/
	final ConnectResult connect()
	{
		// If doConnect throws, result is still this fresh instance when the finally block decides
		// about the watchdog.
		ConnectResult result = new ConnectResult();
		try
		{
			if (!this.isOpen())
			{
				result = this.doConnect();
				return result;
			}

			// An already open connection counts as success and only resets the watchdog.
			result.setQuality(eQuality.GOOD);
			return result;
		}
		finally
		{
			// The subclass constructor must assign watchdog before connect() is called, as
			// ModbusConnectorASCII does.
			if (result.getQuality().equals(eQuality.GOOD))
			{
				// Reset the watchdog only if the connection is open.
				this.watchdog.reset();
			}
			else
			{
				// No open connection, stop the watchdog.
				this.watchdog.stop();
			}
		}
	}

	/** 
	 Diese Methode baut eine Verbindung zum Geräte auf.

	*/
	private ConnectResult doConnect()
	{
		try
		{
			switch (TypeOfCommunication)
			{
				case UDP:
					this.notifyStateChanged(eConnectionState.opening);
					break;
				default:
					this.notifyStateChanged(eConnectionState.connecting);
					break;
			}

			ConnectResult result = new ConnectResult();

			// The license is checked after the opening or connecting notification, so a license
			// failure still ends with the closed notification from the finally block.
			if (!LicenceChecker.isValid())
			{
				result.setQuality(eQuality.BAD_LICENSE_ERROR);
				result.setMessage(AppInfo.getCoreVersion());
				return result;
			}

			// An open port at this point returns GOOD without calling openConnection.
			if (this.isOpen())
			{
				result.setQuality(eQuality.GOOD);
				return result;
			}

			result = this.openConnection();
			return result;
		}
		finally
		{
			// UDP, ASCII and RTU report open, all others report connected. The choice depends only
			// on the connected flag, so openConnection has to set it.
			switch (TypeOfCommunication)
			{
				case UDP:
				case ASCII:
				case RTU:
					this.notifyStateChanged(this.connected ? eConnectionState.open : eConnectionState.closed);
					break;
				default:
					this.notifyStateChanged(this.connected ? eConnectionState.connected : eConnectionState.closed);
					break;
			}
		}
	}

	// endregion
}
