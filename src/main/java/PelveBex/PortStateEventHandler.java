package PelveBex;

import PelveBex.Enums.eConnectionState;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Hands each change of a connector's state to its target. The UUID identifies the handler when
 * it is registered and removed.
 */
public final class PortStateEventHandler {

	private final UUID uuid = UUID.randomUUID();
	private final Consumer<eConnectionState> target;

	public PortStateEventHandler(Consumer<eConnectionState> target) {
		this.target = target;
	}

	final UUID getUUID() {
		return uuid;
	}

	final void onStateChanged(eConnectionState state) {
		target.accept(state);
	}
}
