package PelveBex;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Closes the connection of its connector when it stays idle for longer than the connector's
 * getMaxIdleTime() milliseconds. Each reset() starts the idle time again; stop() cancels it.
 */
final class ConnectionWatchdog {

	private final ModbusConnector connector;
	private Timer timer;
	private TimerTask task;

	ConnectionWatchdog(ModbusConnector connector) {
		this.connector = connector;
	}

	final synchronized void reset() {
		stop();
		if (timer == null)
			timer = new Timer("ConnectionWatchdog", true);
		task = new TimerTask() {
			@Override
			public void run() {
				connector.closeConnection();
			}
		};
		timer.schedule(task, connector.getMaxIdleTime());
	}

	final synchronized void stop() {
		if (task != null)
			task.cancel();
		task = null;
	}

	@Override
	protected final synchronized void finalize() {
		stop();
		if (timer != null)
			timer.cancel();
	}
}
