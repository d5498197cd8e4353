package PelveBex;

/** Specifies the ResultListener interface.
  */
interface ResultListener {
	/**
	 * Eventhandler that gets called with an event of the RequestBuilder.
	 *
	 * @param event The event with all the info's
	 */
	public abstract void onRequestBuilt(RequestBuilder.ModbusRequestFactory event);
}
