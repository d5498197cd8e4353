package PelveBex;

/** Specifies the PacketListener interface.
  */
interface PacketListener {
	void onPacketReceived(ResultDispatcher.ReceivedPacket packet);
}
