package PelveBex;

import PelveBex.Enums.eConnectionState;
import PelveBex.Enums.eLogLevel;
import PelveBex.Enums.eRegisterMode;
import PelveBex.Enums.eTypeOfCommunication;

import java.io.IOException;

/**
 * Klasse ModbusTcpListener
 *
 * Diese Klasse stellt einen Modbus Listener dar, welcher auf eingehende TCP
 * Verbindungen lauscht. Wird ein Server Socket gestartet, kann der Listener
 * eingehende Verbindungen annehmen und die eingehenden Anfragen auswerten. Die
 * ModbusResults können im Anschluss wieder über den ModbusTCPListener an den
 * Client zurückgesendet werden.
 *
 */
final class ModbusTcpListener extends ModbusListener implements ResultListener, PacketListener
{

	/**
	 * Klasse ClientConnection
	 * 
	 * Diese Klasse stellt ein einzelne Verbindung eines Client dar
	 *
	 */
	final class ClientConnection
	{

		/**
		 * Klasse BodyReader
		 * 
		 * Diese Klasse liest das Bodys aus dem TCP Socket aus
		 *
		 */
		final class BodyReader extends java.lang.Thread
		{

			/**
			 * Klasse BodyReader
			 * 
			 * Initialisiert den BodyReader
			 *
			 * @param pName der Name des ClientConnect
			 */
			BodyReader(final String pName)
			{
				super();
				this.owner = ClientConnection.this;
				this.name = pName;
			}

			/**
			 * Liest die Daten des Bodys aus und wertet die aus
			 */
			public final void run()
			{
				try
				{
					// Socket nicht mehr verbunden dann Close Anfrage
					// auslösen
					if (this.owner.socket.isConnected() == false)
					{
						this.owner.notifyClosed(new RequestBuilder.ModbusRequestFactory(this.owner.remoteAddress));
						return;
					}

					// Länge des Bodys aus dem Header auslesen
					// Realisiert über Addition der letzten zwei Bytes
					final int mult = 256;
					int low = this.owner.header[5];
					if (low < 0)
					{
						low += mult;
					}
					int len = ((this.owner.header[4] & 0xFF) * mult) + low;

					// Body initialisieren
					this.owner.body = new byte[len];

					// Liest, bis alle Daten vom Stream gelesen wurden oder
					// der Client die Verbindung schliesst
					final int nextByte = this.owner.socket.getInputStream().readNBytes(this.owner.body, 0, len);
					if (nextByte < len)
					{
						this.owner.notifyClosed(new RequestBuilder.ModbusRequestFactory(this.owner.remoteAddress));
						return;
					}

					// Registriere Packet
					final ResultDispatcher.ReceivedPacket packet = new ResultDispatcher.ReceivedPacket(
							this.owner.header,
							this.owner.body,
							this.owner.remoteAddress);

					// Daten als Hex Darstellung anzeigen
					final Byte[] dataIn = packet.getPacket().toArray(new Byte[packet.getPacket().size()]);
					final byte[] toHex = new byte[packet.getPacket().size()];
					int index = 0;
					for (final Byte value : dataIn)
					{
						toHex[index++] = value;
					}

					this.owner.log(new LogEntry(
							java.util.Calendar.getInstance(),
							this.name + " => " + this.owner.remoteAddress.toString(),
							"Incoming Data",
							toHex,
							eLogLevel.Information,
							null));

					// Frame Ereignis feuern
					this.owner.dispatchFrame(packet);
				} catch (final IOException e)
				{
					if (!this.owner.getListener().running)
					{
						return;
					}

					this.owner.log(new LogEntry(
							java.util.Calendar.getInstance(),
							this.name + " => " + this.owner.remoteAddress.toString(),
							e.getClass().getName() + " " + e.getMessage(),
							eLogLevel.Error,
							e.getStackTrace()));

					this.owner.notifyClosed(new RequestBuilder.ModbusRequestFactory(this.owner.remoteAddress));
				}
			}

			/** Besitzer/ VaterObjekt von dieser Klasse */
			private ClientConnection owner;

			/** Name dieser Klasse */
			private String name;
		}

		/**
		 * Klasse HeaderReader
		 * 
		 * Diese Klasse liest den Header aus dem TCP Socket aus
		 *
		 */
		final class HeaderReader extends java.lang.Thread
		{

			/**
			 * Konstruktor der Klasse HeaderReader
			 * 
			 * @param pName Name des Lesers
			 */
			HeaderReader(final String pName)
			{
				super();
				this.owner = ClientConnection.this;
				this.name = pName;
			}

			/**
			 * Liest eingehende HeaderDaten aus und leitet an einen
			 * <code>BodyReader</code> weiter. Besteht keine Verbindung mehr
			 * wird ein Schließenevent ausgelöst.
			 */
			public final void run()
			{
				try
				{
					// Socket nicht mehr verbunden dann Close Anfrage
					// auslösen
					if (this.owner.socket.isConnected() == false)
					{
						this.owner.notifyClosed(new RequestBuilder.ModbusRequestFactory(this.owner.remoteAddress));
						return;
					}

					// Header auslesen
					int nextByte = this.owner.socket.getInputStream().readNBytes(this.owner.header, 0, 6);

					if (nextByte < 6)
					{
						this.owner.notifyClosed(new RequestBuilder.ModbusRequestFactory(this.owner.remoteAddress));
						return;
					}

					// BodyReader instanzieren und übergebe Arbeit an diesen
					final BodyReader bodyReader = this.owner.new BodyReader(this.name);
					bodyReader.start();
					return;
				} catch (final IOException e)
				{

					this.owner.log(new LogEntry(
							java.util.Calendar.getInstance(),
							this.name + " => " + this.owner.remoteAddress.toString(),
							e.getClass().getName() + " " + e.getMessage(),
							eLogLevel.Error,
							e.getStackTrace()));
					this.owner.notifyClosed(new RequestBuilder.ModbusRequestFactory(this.owner.remoteAddress));
				}

			}

			/** Besitzer/ VaterObjekt von dieser Klasse */
			private ClientConnection owner;

			/** Name dieser Klasse */
			private String name;
		}

		/**
		 * Konstruktor der Klasse ClientConnection
		 * 
		 * @param pName Name des ClientConnection
		 * @param pSocket Socket 
		 * @param pAddress Adresse
		 */
		ClientConnection(
				final String pName,
				final java.net.Socket pSocket,
				final java.net.SocketAddress pAddress)
		{
			this.name = pName;
			this.socket = pSocket;
			this.remoteAddress = pAddress;

		}

		/**
		 * Methode fuegt ein Ereignis zum loggen hinzu
		 * 
		 * @param pLogEntryHandler Zu registrierender Handler
		 */
		final void addLogEntryHandler(final IncomingLogEntryEventHandler pLogEntryHandler)
		{
			if (pLogEntryHandler == null)
			{
				return;
			}

			try
			{
				// Warten bis der Logentry handler sperre frei ist
				this.logLock.lock();

				// Überprüfe ob dieses EventListener bereits registriert ist
				if (this.logEntryHandlers.containsKey(pLogEntryHandler.getUUID()))
				{
					return;
				}

				// Event registrieren
				this.logEntryHandlers.put(pLogEntryHandler.getUUID(), pLogEntryHandler);
			} finally
			{
				// Lock freigeben
				this.logLock.unlock();
			}
		}

		/**
		 * Methode entfernt das uebergebene Handler-Objekt
		 * 
		 * @param pLogEntryHandler Objekt was entfernt wird
		 */
		final void removeLogEntryHandler(final IncomingLogEntryEventHandler pLogEntryHandler)
		{
			if (pLogEntryHandler == null)
			{
				return;
			}

			try
			{
				// Warten bis der Logentry handler sperre frei ist
				this.logLock.lock();

				// Überprüfe ob dieses EventListener nicht registriert ist
				if (!this.logEntryHandlers.containsKey(pLogEntryHandler.getUUID()))
				{
					return;
				}

				// Event de registrieren
				this.logEntryHandlers.remove(pLogEntryHandler.getUUID());
			} finally
			{
				// Lock freigeben
				this.logLock.unlock();
			}
		}

		/**
		 * Registriert einen Frame Handler
		 * 
		 * @param listener Teilnehmer
		 */
		final void addFrameHandler(final ResultDispatcher.ExceptionStatusReporter listener)
		{
			// Überprüfe ob dieses EventListener nicht vorhanden ist
			if (listener == null)
			{
				return;
			}

			// Warten bis der Framelistener Sperre frei ist
			try
			{
				this.frameLock.lock();
				if (this.frameHandlers.containsKey(listener.getInstanceId()))
				{
					return;
				}

				// Event registrieren
				this.frameHandlers.put(listener.getInstanceId(), listener);
			} finally
			{
				// Lock freigeben
				this.frameLock.unlock();
			}
		}

		/**
		 * Entfernt einen Frame Handler
		 * 
		 * @param pListener Zu entfernender Handler
		 */
		final void removeFrameHandler(final ResultDispatcher.ExceptionStatusReporter pListener)
		{
			// Überprüfe ob dieses EventListener nicht vorhanden ist
			if (pListener == null)
			{
				return;
			}

			// Warten bis der Framelistener Sperre frei ist
			try
			{
				this.frameLock.lock();
				if (!this.frameHandlers.containsKey(pListener.getInstanceId()))
				{
					return;
				}

				// Event de registrieren
				this.frameHandlers.remove(pListener.getInstanceId());
			} finally
			{
				// Lock freigeben
				this.frameLock.unlock();
			}
		}

		/**
		 * Uebernimmt einen TcpConnection-Close Handler
		 * 
		 * @param pListener
		 */
		final void addCloseHandler(final ResultDispatcher pListener)
		{
			// Überprüfe ob dieses EventListener vorhanden ist
			if (pListener == null)
			{
				return;
			}

			// Warten bis der Closelistener Sperre frei ist
			try
			{
				this.closeLock.lock();
				if (this.closeHandlers.containsKey(pListener.getInstanceId()))
				{
					return;
				}

				// Event registrieren
				this.closeHandlers.put(pListener.getInstanceId(), pListener);
			} finally
			{
				// Lock freigeben
				this.closeLock.unlock();
			}
		}

		/**
		 * Methode um Close Handler zu entfernen
		 * 
		 * @param pListener Zu entfernendes Handler-Objekt
		 */
		final void removeCloseHandler(final ResultDispatcher pListener)
		{
			// Überprüfe ob dieses EventListener nicht vorhanden ist
			if (pListener == null)
			{
				return;
			}

			// Warten bis der Closelistener Sperre frei ist
			try
			{
				this.closeLock.lock();
				if (!this.closeHandlers.containsKey(pListener.getInstanceId()))
				{
					return;
				}

				// Event de registrieren
				this.closeHandlers.remove(pListener.getInstanceId());
			} finally
			{
				// Lock freigeben
				this.closeLock.unlock();
			}
		}

		/**
		 * Methode um Logentries wegzuschreiben
		 * 
		 * @param pLogEntry da jeweilige Element
		 */
		final void log(final LogEntry pLogEntry)
		{

			final LogEntry[] logEntries = new LogEntry[]
			{ pLogEntry };

			try
			{
				// Warten bis der Logentry handler sperre frei ist
				this.logLock.lock();

				// Alle handler starten
				for (final java.util.Map.Entry<java.util.UUID, IncomingLogEntryEventHandler> pair : this.logEntryHandlers
						.entrySet())
				{
					pair.getValue().notifyListener(logEntries);
				}
			} finally
			{
				// Lock freigeben
				this.logLock.unlock();
			}

		}

		/**
		 * Ein Event wird erzeugt, bei welchem der Socket geschlossen wurde
		 * 
		 * @param e Event bei welche die Verbindung geschlossen wurde
		 */
		final void notifyClosed(final RequestBuilder.ModbusRequestFactory e)
		{
			// Handler aktualisieren
			try
			{
				// Warten bis der Closelistener Sperre frei ist
				this.closeLock.lock();

				// Event Protokollieren
				this.log(new LogEntry(
						java.util.Calendar.getInstance(),
						this.name + " => " + this.remoteAddress.toString(),
						"Connection Close: " + e.getAddress(),
						eLogLevel.Information,
						null));

				// Alle CloseListener informieren
				for (final java.util.Map.Entry<java.util.UUID, ResultDispatcher> pair : this.closeHandlers
						.entrySet())
				{
					pair.getValue().notifyListener(e);
				}
			} finally
			{
				// Lock freigeben
				this.closeLock.unlock();
			}

		}

		/**
		 * Methode um einen Empfangenen Frame weiter zu leiten
		 * 
		 * @param dataPackage da Packet, wlches weitergeleitet werden soll
		 */
		final void dispatchFrame(final ResultDispatcher.ReceivedPacket dataPackage)
		{
			// Handler aktualisieren
			try
			{
				// Warten bis der Framelistener Sperre frei ist
				this.frameLock.lock();

				// Alle FrameListener informieren
				for (final java.util.Map.Entry<java.util.UUID, ResultDispatcher.ExceptionStatusReporter> pair : this.frameHandlers
						.entrySet())
				{
					pair.getValue().notifyListener(dataPackage);
				}
			} finally
			{
				// Lock freigeben
				this.frameLock.unlock();
			}

		}

		/**
		 * Methode um das Lesen der Verbindung zu starten
		 * @return <code>true</code> wenn das Lesen des Headers gestartet wurde
		 */
		final boolean startReading()
		{
			boolean ret = true;

			try
			{
				if (this.socket.isConnected() == false)
				{
					return false;
				}

				// Protokollieren
				this.log(new LogEntry(
						java.util.Calendar.getInstance(),
						this.name + " => " + this.remoteAddress.toString(),
						"Start listen " + this.remoteAddress.toString(),
						eLogLevel.Information,
						null));

				// Header initialisieren
				this.header = new byte[6];

				// HeaderReader instanzieren
				final HeaderReader headerReader = new HeaderReader(this.name);
				headerReader.start();
			} catch (final Exception e)
			{
				ret = false;
			}

			return ret;
		}

		/**
		 * Methode um geschriebenen Byte Array per TCP/IP zu versenden
		 * @param pData Byte Array
		 * @return ergebnis des Vorganges
		 */
		final boolean send(final byte[] pData)
		{
			boolean result = false;

			// Datenpackage schreiben
			try
			{
				// Protokoll
				this.log(new LogEntry(
						java.util.Calendar.getInstance(),
						this.name + " => " + this.remoteAddress.toString(),
						"Outgoing",
						pData,
						eLogLevel.Information,
						null));

				// Daten senden
				this.socket.getOutputStream().write(pData);
				result = true;

			} catch (final Exception e)
			{
				this.log(new LogEntry(
						java.util.Calendar.getInstance(),
						this.name + " => " + this.remoteAddress.toString(),
						e.getClass().getName() + " " + e.getMessage(),
						eLogLevel.Error,
						e.getStackTrace()));
			}

			return result;
		}

		/**
		 * Methode um die Schliessen des Sockets zu steuern.
		 * 
		 */
		final void close()
		{
			try
			{
				try
				{
					// Output Stream schließen
					this.socket.getOutputStream().close();
				} catch (final Exception ex)
				{
				}

				try
				{
					// Socket schließen
					this.socket.close();
				} catch (final Exception ex)
				{
				}

			}
			// Closehandler benachrichtigen
			finally
			{
				this.notifyClosed(new RequestBuilder.ModbusRequestFactory(this.remoteAddress));
			}
		}

		/**
		 * Zugriff auf das Eltern Objekt
		 * @return Eltern Objekt
		 */
		final ModbusTcpListener getListener()
		{
			return ModbusTcpListener.this;
		}

		/** Name von diesem Objekt */
		private String name;
		/** Socket fuer die Verbindung */
		java.net.Socket socket = null;
		/** Adresse fuer den Client */
		java.net.SocketAddress remoteAddress = null;
		/** Header fuer das Packet */
		byte[] header = new byte[6];
		/** Body fuer das Packet */
		byte[] body = new byte[0];
		/** Ereigniss fuer des jeweiligen Schreiben zum LogFile */
		private java.util.HashMap<java.util.UUID, IncomingLogEntryEventHandler> logEntryHandlers = new java.util.HashMap<java.util.UUID, IncomingLogEntryEventHandler>();
		/** Lock fuer das Logging */
		private java.util.concurrent.locks.ReentrantLock logLock = new java.util.concurrent.locks.ReentrantLock();

		/** Ereigniss fuer den Frame Handler */
		private java.util.HashMap<java.util.UUID, ResultDispatcher.ExceptionStatusReporter> frameHandlers = new java.util.HashMap<java.util.UUID, ResultDispatcher.ExceptionStatusReporter>();
		/** Lock fuer den Frame Handler */
		private java.util.concurrent.locks.ReentrantLock frameLock = new java.util.concurrent.locks.ReentrantLock();

		/** Ereigniss fuer das Close Lock */
		private java.util.HashMap<java.util.UUID, ResultDispatcher> closeHandlers = new java.util.HashMap<java.util.UUID, ResultDispatcher>();
		/** Close Lock */
		private java.util.concurrent.locks.ReentrantLock closeLock = new java.util.concurrent.locks.ReentrantLock();
	}

	/**
	 * Konstruktor der Klasse ModbusTcpListener
	 * 
	 */
	private ModbusTcpListener()
	{
		this.listenerName = "ModbusListenerTCP";
	}

	/**
	 * Konstruktor der Klasse ModbusTcpListener
	 * 
	 * @param pAddress 
	 * @param pStatistics Statistik fuer den Laufvorgang 
	 */
	ModbusTcpListener(final String pAddress, final Statistics pStatistics)
	{
		this.listenerName = "ModbusListenerTCP";

		// Statistik setzen
		this.statistics = pStatistics;

		// Parameter setzen
		this.setName(pAddress);
		this.setTypeOfCommunication(eTypeOfCommunication.TCP);
	}

	/**
	 * Konstruktor der Klasse ModbusTcpListener
	 * 
	 * @param pAdress
	 * @param pPort 
	 * @param pStatistics Statistik fuer den Laufvorgang
	 */
	ModbusTcpListener(final String pAdress, final int pPort, final Statistics pStatistics)
	{
		this.listenerName = "ModbusListenerTCP";

		// Statistik setzen
		this.statistics = pStatistics;

		// Parameter setzen
		this.setName(pAdress);
		this.localPort = pPort;
		this.setTypeOfCommunication(eTypeOfCommunication.TCP);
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
	 * Startet diesen Listener und wartet auf Eingehende Modbus anfragen
	 * 
	 * @param registerMode Register modus
	 * @throws Exception
	 */
	@Override
	final void start(final eRegisterMode registerMode) throws Exception
	{

		try
		{
			// Laufenden Listener zuvor stoppen
			if (this.serverSocket != null)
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

			// ServerSocket erstellen
			this.serverSocket = new java.net.ServerSocket(this.localPort);

			// Connection State
			this.setConnectionState(eConnectionState.open);
			this.running = true;

			// Startroutine fuer den Server
			final Thread acceptor = new Thread()
			{

				/**
				 * Nimmt eingehende Verbindungen an
				 * 
				 */
				public final void run()
				{
					// Wiederhole
					// - Accept Client
					// - Instanz ClientConnection
					// - ClientConnection.StartReading()
					while (true)
					{
						try
						{
							// Akzeptiere die Verbindung
							final java.net.Socket socket = serverSocket.accept();

							// Protokollieren
							log(new LogEntry(
									java.util.Calendar.getInstance(),
									listenerName + " => " + ModbusTcpListener.this.getName(),
									"Accept connection " + socket.getRemoteSocketAddress().toString(),
									eLogLevel.Information,
									null));

							// ClientConnection instanzieren
							final ClientConnection connection = new ClientConnection(
									getClass().getName(),
									socket,
									socket.getRemoteSocketAddress());
							connection.addCloseHandler(closeHandler);
							connection.addLogEntryHandler(logEntryHandler);
							connection.addFrameHandler(frameHandler);
							connections.put(socket.getRemoteSocketAddress().toString(), connection);

							// Empfang starten
							if (connection.startReading() == false)
							{
								connection.close();
								connection.removeCloseHandler(closeHandler);
								connection.removeLogEntryHandler(logEntryHandler);
								connection.removeFrameHandler(frameHandler);
								connections.remove(connection.remoteAddress.toString());
							}

						} catch (final IOException e)
						{
							System.out.println("--- Interrupt NetworkService-run");
							break;
						}
					}
				}
			};

			acceptor.start();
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

	/**
	 * Prüft, ob auf einer Client Verbindung weiter gelesen werden kann.
	 * Gelingt das nicht, wird die Verbindung geschlossen.
	 */
	@Override
	final boolean isReady(final Object pRemoteAddress)
	{
		// Verbindungsobjekt vorhanden?
		if (this.connections.containsKey(pRemoteAddress) == false)
		{
			return false;
		}

		// Verbindung holen
		final ClientConnection c = this.connections.get(pRemoteAddress);
		if (c.startReading() == false)
		{
			// Verbindung schließen
			c.close();
			c.removeCloseHandler(this.closeHandler);
			c.removeLogEntryHandler(this.logEntryHandler);
			c.removeFrameHandler(this.frameHandler);
			this.connections.remove(c.remoteAddress.toString());
			return false;
		}

		// Erfolgreich
		return true;
	}

	/**
	 * Diese Methode versendet eine ModbusResult über eine entsprechende
	 * Verbindung.
	 */
	@Override
	final boolean sendResult(final Object pRemoteAddress, final ModbusResult pResult)
	{
		// ModbusFrame Objekt
		// -> Build Response => DataArray
		// -> Send
		final ModbusFrame frame = new ModbusFrame(eTypeOfCommunication.TCP, this.registerMode);
		frame.buildResponse(pResult);

		// Verbindungsobjekt vorhanden?
		if (this.connections.containsKey(pRemoteAddress) == false)
		{
			return false;
		}

		// Verbindung holen
		final ClientConnection c = this.connections.get(pRemoteAddress);
		if (c.send(frame.getData()) == true)
		{
			// Statistics aktualisieren
			this.statistics.addSentBytes(frame.getData().length);
		} else
		{
			c.close();
			c.removeCloseHandler(this.closeHandler);
			c.removeLogEntryHandler(this.logEntryHandler);
			c.removeFrameHandler(this.frameHandler);
			this.connections.remove(c.remoteAddress.toString());
			return false;
		}

		// Erfolgreich
		return true;
	}

	@Override
	public final void onPacketReceived(final ResultDispatcher.ReceivedPacket dataPackage)
	{
		// Block fuer den MODBUS Frame
		final ModbusFrame frame = new ModbusFrame(eTypeOfCommunication.TCP, this.registerMode);

		// Statistiken aktualisieren
		this.statistics.addReceivedBytes(dataPackage.getPacket().size());

		// Daten extrahieren
		final Byte[] data = dataPackage.getPacket().toArray(new Byte[dataPackage.getPacket().size()]);
		final byte[] bytes = new byte[dataPackage.getPacket().size()];
		int index = 0;
		for (final Byte value : data)
		{
			bytes[index++] = value.byteValue();
		}

		// Frame aus den Daten extrahieren
		if (frame.parseRequest(bytes))
		{
			// Framedata dekodieren
			final ModbusRequest request = RequestBuilder.ModbusRequestFactory
					.buildRequest(frame, this.registerMode);
			request.destination = dataPackage.getSender().toString();

			// ModbusRequest weiterleiten
			this.forwardRequest(request);

		} else
		{
			// ModbusRequest aus Schrott erstellen
			final ModbusRequest request = RequestBuilder.ModbusRequestFactory.buildRequestFromBytes(bytes);
			request.destination = dataPackage.getSender().toString();

			// ModbusRequest weiterleiten
			this.forwardRequest(request);
		}

	}

	@Override
	public final void onRequestBuilt(final RequestBuilder.ModbusRequestFactory e)
	{
		// Verbindungsobjekt entfernen
		if (this.connections.containsKey(e.getAddress().toString()))
		{

			// Verbindung holen und de registrieren
			final ClientConnection c = this.connections.get(e.getAddress().toString());
			c.removeCloseHandler(this.closeHandler);
			c.removeLogEntryHandler(this.logEntryHandler);
			c.removeFrameHandler(this.frameHandler);
			c.close();

			// Verbindung de initialisieren
			this.connections.remove(e.getAddress().toString());
		}
	}

	/**
	 * Stoppt diesen Listener und beendet alle Verbindungen
	 */
	@Override
	final void stop()
	{
		try
		{
			this.lock.lock();

			try
			{
				// Connection State
				this.setConnectionState(eConnectionState.closing);

				// Stop Protokollieren
				this.log(new LogEntry(
						java.util.Calendar.getInstance(),
						this.listenerName + " => " + this.getName(),
						"shutdown listener",
						eLogLevel.Information,
						null));

				// ServerSocket sperren
				this.running = false;
				if (this.serverSocket != null)
				{
					try
					{
						// Socket schließen
						this.serverSocket.close();
					} catch (final IOException e)
					{
						// tu nix
					}
				}

				// All Connections schließen
				for (final ClientConnection x : this.connections.values())
				{
					x.close();
				}

			} catch (final Exception e)
			{

			} finally
			{
				// Connections leeren
				this.connections.clear();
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

	/** Serversocket um Verbindungen zu handhaben */
	private java.net.ServerSocket serverSocket = null;
	/** Interner Port */
	private int localPort = 502;
	/** Lokale Verbindungen */
	private java.util.Map<Object, ClientConnection> connections = new java.util.concurrent.ConcurrentHashMap<Object, ClientConnection>();
	/** Register */
	private eRegisterMode registerMode = eRegisterMode._16Bit;
	/** Statistik fuer den Laufvorgang */
	private Statistics statistics = null;
	/** Lock fuer den laufenden Thread */
	private java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
	/** Close Handler */
	private ResultDispatcher closeHandler = new ResultDispatcher(this);
	/** Frame Handler */
	private ResultDispatcher.ExceptionStatusReporter frameHandler = new ResultDispatcher.ExceptionStatusReporter(this);
	/** Log */
	private IncomingLogEntryEventHandler logEntryHandler = new IncomingLogEntryEventHandler(this);
	/** Status des Servers */
	boolean running = false;

}
