package PelveBex;

import PelveBex.Enums.eConnectionState;
import PelveBex.Enums.eLogLevel;
import PelveBex.Enums.eRegisterMode;
import PelveBex.Enums.eTypeOfCommunication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

/**
 * Klasse ModbusUdpListener
 * 
 * Diese Klasse stellt einen Modbus Listener dar, welcher auf eingehende UDP
 * Verbindungen lauscht. Wird ein DatagramSocket gestartet, kann der Listener
 * eingehende Verbindungen annehmen und die eingehenden Anfragen auswerten. Die
 * ModbusResults können im Anschluss wieder über den ModbusUDPListener an den
 * Client zurückgesendet werden.
 *
 */
final class ModbusUdpListener extends ModbusListener
{

	/**
	 * Constructor der Klasse ModbusUdpListener
	 * 
	 */
	private ModbusUdpListener()
	{
		this.listenerName = "ModbusListenerUDP";
	}

	/**
	 * Constructor der Klasse ModbusUdpListener
	 * 
	 * @param pAddress
	 * @param pStatistics Statistik der Verbindung
	 */
	ModbusUdpListener(final String pAddress, final Statistics pStatistics)
	{
		this.listenerName = "ModbusListenerUDP";

		// Statistik setzen
		this.statistics = pStatistics;

		// Parameter setzen
		this.setName(pAddress);
		this.setTypeOfCommunication(eTypeOfCommunication.UDP);
	}

	/**
	 * Constructor der Klasse ModbusUdpListener
	 * 
	 * @param pAddress
	 * @param pPort
	 * @param pStatistics Statistik der Verbindung
	 */
	ModbusUdpListener(final String pAddress, final int pPort, final Statistics pStatistics)
	{
		this.listenerName = "ModbusListenerUDP";

		// Statistik setzen
		this.statistics = pStatistics;

		// Parameter setzen
		this.setName(pAddress);
		this.localPort = pPort;
		this.setTypeOfCommunication(eTypeOfCommunication.UDP);
	}

	
	/**
	 * Stoppt den Listener, wenn das Objekt freigegeben wird
	 */
	protected final void finalize() throws Throwable
	{
		try
		{
			this.stop();
		}

		finally
		{
			super.finalize();
		}
	}

	/**
	 * Liefert die Verbindungszeichenfolge
	 */
	public final String getListenerParameterString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("LocalPort=");
		builder.append(String.valueOf(this.localPort));

		return builder.toString();
	}

	/**
	 * Liefert Verbindungsparameter
	 */
	public final java.util.HashMap<String, Object> getListenerParameter()
	{
		final java.util.HashMap<String, Object> parameters = new java.util.HashMap<String, Object>();
		parameters.put("LocalPort", Integer.valueOf(this.localPort));

		return parameters;
	}

	/**
	 * Methode um den Server zu starten 
	 * @param registerMode Registermodus
	 * @throws Exception
	 */
	@Override
	final void start(final eRegisterMode registerMode) throws Exception
	{

		try
		{
			// Laufenden Listener zuvor stoppen
			if (this.socket != null)
			{
				this.stop();
			}

			// Connection State
			this.setConnectionState(eConnectionState.opening);

			// Starte Protokollieren
			this.log(new LogEntry(
					java.util.Calendar.getInstance(),
					this.getClass().getName() + " => " + this.getName(),
					"Startup listener",
					eLogLevel.Information,
					null));

			// Parameter Protokollieren
			this.log(new LogEntry(
					java.util.Calendar.getInstance(),
					this.getClass().getName() + " => " + this.getName(),
					"LocalPort: " + String.valueOf(this.localPort),
					eLogLevel.Information,
					null));

			// Registermode setzen
			this.registerMode = registerMode;

			// Socket erstellen
			this.socket = new DatagramSocket(this.localPort);

			// Connection State
			this.setConnectionState(eConnectionState.open);
			this.running = true;

			// Startroutine fuer den Server
			final Thread receiver = new Thread()
			{

				/**
				 * Empfängt eingehende Datagramme
				 * 
				 */
				public final void run()
				{
					DatagramPacket packet = null;

					while (running)
					{
						try
						{
							// Header und Daten Puffer
							byte[] headerBytes = new byte[6];
							byte[] receiveData = new byte[1024];

							// DatagramPacket aus dem Socket auslesen
							packet = new DatagramPacket(receiveData, receiveData.length);
							socket.receive(packet);

							// Header Payload separieren
							System.arraycopy(
									receiveData,
									0,
									headerBytes, 0, headerBytes.length);

							// Länge des Bodys aus dem Header auslesen
							final int mult = 256;
							int len = ((headerBytes[4] & 0xFF) * mult) + headerBytes[5];
							if (headerBytes[5] < 0)
							{
								len += mult;
							}
							final int maxLen = Math.max(0, packet.getLength() - headerBytes.length);
							if (len > maxLen)
							{
								len = maxLen;
							}
							byte[] bodyBytes = new byte[len];
							System.arraycopy(
									receiveData,
									headerBytes.length,
									bodyBytes,
									0, len);

							// Statistiken aktualisieren
							statistics.addReceivedBytes(headerBytes.length);
							statistics.addReceivedBytes(bodyBytes.length);

							// Return Daten erstellen
							receiveData = new byte[headerBytes.length + bodyBytes.length];
							System.arraycopy(
									headerBytes,
									0, receiveData, 0, headerBytes.length);
							System.arraycopy(
									bodyBytes,
									0,
									receiveData, headerBytes.length, bodyBytes.length);

							if (receiveData.length > 0)
							{

								// Protokollieren
								log(new LogEntry(
										java.util.Calendar.getInstance(),
										listenerName + " => " + getName(),
										"Incoming Data",
										receiveData,
										eLogLevel.Information,
										null));
							}

							// Bearbeitung des Abrufes
							if (receiveData.length > 0)
							{
								// Registriere ProtoElement
								final ModbusFrame frame = new ModbusFrame(
										eTypeOfCommunication.UDP,
										registerMode);

								// Frame aus den Daten extrahieren
								if (frame.parseRequest(receiveData))
								{
									// Framedata dekodieren
									final ModbusRequest request = RequestBuilder.ModbusRequestFactory
											.buildRequest(frame, registerMode);
									request.destination = packet.getSocketAddress();

									// ModbusRequest weiterleiten
									forwardRequest(request);
								}

								// ModbusRequest aus Schrott erstellen
								else
								{
									final ModbusRequest request = RequestBuilder.ModbusRequestFactory
											.buildRequestFromBytes(receiveData);
									request.destination = packet.getSocketAddress();

									// ModbusRequest weiterleiten
									forwardRequest(request);
								}

							} else
							{
								final ModbusRequest request = RequestBuilder.ModbusRequestFactory
										.buildRequestFromBytes(new byte[0]);
								request.destination = packet.getSocketAddress();

								// ModbusRequest weiterleiten
								forwardRequest(request);
							}

						} catch (final IOException e1)
						{
							if (running)
							{
								// Protokollieren
								log(new LogEntry(
										java.util.Calendar.getInstance(),
										listenerName + " => " + getName(),
										e1.getClass().getName() + " " + e1.getMessage(),
										eLogLevel.Error,
										e1.getStackTrace()));
								// a failed receive has no sender to answer
								if (packet.getAddress() == null)
									continue;
								final ModbusRequest request = RequestBuilder.ModbusRequestFactory
										.buildRequestFromBytes(new byte[0]);
								request.destination = packet.getSocketAddress();

								// ModbusRequest weiterleiten
								forwardRequest(request);
							}
						}
					}
				}
			};

			receiver.start();

		} catch (final Exception e)
		{
			// Protokollieren
			log(new LogEntry(
					java.util.Calendar.getInstance(),
					this.getClass().getName() + " => " + this.getName(),
					e.getClass().getName() + " " + e.getMessage(),
					eLogLevel.Error,
					e.getStackTrace()));

			// Fehler weiterleiten
			throw e;
		}
	}

	@Override
	final boolean isReady(final Object pRemoteAddress)
	{
		// UDP hat keine explizite Verbindung von daher ist das hier nur ein
		// weiterleitendes
		return true;
	}

	@Override
	final boolean sendResult(final Object pRemoteAddress, final ModbusResult pResult)
	{
		// ModbusFrame Objekt
		// -> Build Response => DataArray
		// -> Send
		final ModbusFrame frame = new ModbusFrame(
				eTypeOfCommunication.UDP,
				this.registerMode);
		frame.buildResponse(pResult);

		// Daten senden
		try
		{
			final DatagramPacket sendPacket = new DatagramPacket(
					frame.getData(),
					frame.getData().length,
					(SocketAddress) pRemoteAddress);
			this.socket.send(sendPacket);

			// Statistics aktualisieren
			this.statistics.addSentBytes(frame.getData().length);

			// Protokollieren
			this.log(new LogEntry(
					java.util.Calendar.getInstance(),
					this.getClass().getName() + " => " + this.getName(),
					"Outgoing data",
					frame.getData(),
					eLogLevel.Information,
					null));

		} catch (final Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Stop des Servers
	 */
	@Override
	final void stop()
	{
		try
		{
			this.lock.lock();

			// Connection State
			try
			{
				this.setConnectionState(eConnectionState.closing);

				// Stop Protokollieren
				this.log(new LogEntry(
						java.util.Calendar.getInstance(),
						this.listenerName + " => " + this.getName(),
						"stop listener",
						eLogLevel.Information,
						null));

				// Socket sperren
				this.running = false;
				if (this.socket != null)
				{
					this.socket.close();
				}

			} catch (final Exception e)
			{

			}

			// Connection State
			this.setConnectionState(eConnectionState.closed);

			// Verzoegerung schaffen
			try
			{
				java.lang.Thread.sleep(500);
			} catch (final InterruptedException e)
			{
			}
		} finally
		{

			// Lock freigeben
			this.lock.unlock();
		}

	}

	/** DatagramSocket des Listeners */
	private DatagramSocket socket = null;
	/** Interner Port */
	private int localPort = 502;
	/** Art des Registers */
	private eRegisterMode registerMode = eRegisterMode._16Bit;
	/** Laufstatus des Service */
	private volatile boolean running = false;
	/** Statistik fuer den Laufvorgang */
	private Statistics statistics = null;
	/** Lock fuer den laufenden Thread */
	private java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
}
