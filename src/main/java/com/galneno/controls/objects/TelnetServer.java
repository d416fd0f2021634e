package com.galneno.controls.objects;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.nio.charset.StandardCharsets;

/** <p> Telnet server that listens in a TCP port for new connections.</p> */
@SuppressWarnings("unused")
public class TelnetServer {

	public final static String TAG = "TELNET_SERVER";	// tag for logs

	// private
	private int listen_port;
	private volatile ServerSocket socket_server;
	private final Map<String, Object[]> connection_data = new ConcurrentHashMap<>();
	private Events events;

	/** Interface that holds the TelnetServer events. Here are stored all TelnetServer's actions that can trigger. */
	public interface Events {

		void ListeningStarted(final int port);
		void ListeningError(final String message, final Exception ex);
		void IncomingConnection(String connectionId, final String from);
		void IncomingData(String connectionId, final String from, final String data);
		void SendDataError(final String connectionId, final String message, final Exception ex);
		void SendDataCompleted(final String connectionId, final String from);

	}

	/** Initialize Telnet server. You have also to provide the number of listening port (between 1 and 65535). */
	public TelnetServer(final int port) {
		listen_port = port;
		Initialize();
	}

	/** Initialize action that should occur when creating the object. */
	private static void Initialize() {}

	/** Set here all events. */
	public TelnetServer SetEvents(final Events events) {
		this.events = events;
		return this;
	}

	/** Start listening in specified port for connections. Listening restarts after a connection error. */
	public void Start() {
		boolean restart;
		do {
		restart = false;
		// Only one listening socket per instance. Calling Start while a socket is open reports an
		// error and does not rebind.
		if (socket_server != null) {
			final String error = "ERROR: Server is already listening in port " + listen_port + ".";
			Log.e(TAG, error);
			if (events != null)
				events.ListeningError(error, new Exception(error));
		} else if (listen_port <= 0 || listen_port > 65535) {
			Log.e(TAG, "ERROR: Invalid port number. Must be 1-65535.");
			if (events != null)
				events.ListeningError("ERROR: Invalid port number. Must be 1-65535.", new Exception("ERROR: Invalid port number. Must be 1-65535."));
		} else {
			String error = null;
			try {
				// Binds on all interfaces with a backlog of 50 pending connections.
				socket_server = new ServerSocket(listen_port, 50, InetAddress.getByName("0.0.0.0"));
				Log.d(TAG, "Listening started in port " + listen_port);
				if (events != null)
					events.ListeningStarted(listen_port);

				// Clients are served one at a time. The next accept runs only after the current
				// client disconnects or fails.
				while (!Thread.currentThread().isInterrupted() && Strings.isEmptyOrNull(error)) {
					try {
						final Socket socket = socket_server.accept();
						final String connection_id = socket.toString();
						final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						final DataOutputStream out = new DataOutputStream( socket.getOutputStream());
						// The socket's text form is the key, so any leftover entry under the same
						// text is closed before the new one replaces it.
						ClearConnectionData(connection_id);
						// Each entry holds the socket, reader and writer in this fixed order.
						// GetRemoteIp, ClearConnectionData and Send read them by these indexes.
						connection_data.put(connection_id, new Object[]{socket, in, out});
						Log.d(TAG, "Client connected from " + GetRemoteIp(connection_id));
						if (events != null)
							events.IncomingConnection(connection_id, GetRemoteIp(connection_id));

						while (!Thread.currentThread().isInterrupted()) {
							try {
								final String data = in.readLine();
								// end of stream, the client has disconnected
								if (data == null)
									break;
								if (events != null)
									events.IncomingData(connection_id, GetRemoteIp(connection_id), data);
							} catch (Exception ex) {
								// Stop closed and cleared the server socket: not an error, and no restart.
								if (socket_server == null)
									break;
								// A read failure on one client also sets error. That ends the
								// outer loop and closes the server socket, so it restarts the
								// whole server rather than just dropping this client.
								error = "ERROR: Listening error on port " + listen_port + ". ";
								Log.e(TAG, error + ErrorHandler.PrintError(ex));
								if (events != null)
									events.ListeningError(error, ex);
								ClearConnectionData(connection_id);
								break;
							}
						}

						// close connection data
						ClearConnectionData(connection_id);

						System.gc();
					} catch (Exception ex) {
						// Stop closed and cleared the server socket: not an error, and no restart.
						if (socket_server == null)
							break;
						error = "ERROR: Listening error on port " + listen_port + ". ";
						Log.e(TAG, error + ErrorHandler.PrintError(ex));
						if (events != null)
							events.ListeningError(error, ex);
						break;
					}
				}

				// close socket
				if (socket_server != null) {
					try { socket_server.close(); } catch (Exception ignored) {}
					socket_server = null;
				}
			} catch (Exception ex) {
				// failing to open the port does not restart listening
				error = null;
				final String message = "ERROR: Listening error on port " + listen_port + ". " + ErrorHandler.PrintError(ex);
				Log.e(TAG, message);
				if (events != null)
					events.ListeningError("Failed to open port " + listen_port + " for listening.", ex);
			} finally {
				// A non-empty error means the accept loop ended on a failure after the server
				// socket was closed and cleared. Listening then runs again and reopens the port.
				// An interrupted thread leaves error null, so
				// nothing restarts.
				if (!Strings.isEmptyOrNull(error))
					restart = true;
			}
		}
		} while (restart);
	}


	// ---------------------------------------------------
	// ------------- C L I E N T   D A T A ---------------
	// ---------------------------------------------------

	/** Returns remote socket ip. */
	private String GetRemoteIp(final String connection_id) {
		// An unknown connection gives empty text, not null. The result is the socket address as
		// text, including the port.
		final Object[] connection_data = this.connection_data.get(connection_id);
		if (connection_data == null)
			return "";
		Socket socket = (Socket) connection_data[0];
		return socket != null ? Strings.NullToEmpty(socket.getRemoteSocketAddress().toString()) : "";
	}

	/** Clears connection objects and data. */
	private void ClearConnectionData(final String connection_id) {
		// Each close is guarded on its own, so one failure does not stop the others or the
		// removal. An unknown key does nothing.
		try {
			final Object[] connection_data = this.connection_data.get(connection_id);
			if (connection_data == null)
				return;

			// close socket
			try {
				final Socket obj = (Socket) connection_data[0];
				if (obj != null)
					obj.close();
			} catch (Exception ignored) {}

			// close buffer reader
			try {
				final BufferedReader obj = (BufferedReader) connection_data[1];
				if (obj != null)
					obj.close();
			} catch (Exception ignored) {}

			// close output stream
			try {
				final DataOutputStream obj = (DataOutputStream) connection_data[2];
				if (obj != null)
					obj.close();
			} catch (Exception ignored) {}

			// remove object
			this.connection_data.remove(connection_id);
		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
	}


	// ---------------------------------------------------
	// ----------------- A C T I O N S -------------------
	// ---------------------------------------------------

	/** Stops listening and closes all connections. */
	public void Stop() {
		if (socket_server != null) {
			// cleared before the close, so the accept that the close ends sees a stop, not an error
			final ServerSocket server = socket_server;
			socket_server = null;
			try { server.close(); } catch (Exception ignored) {}
		}
		// Iterates over a copy, so ClearConnectionData can remove entries from connection_data
		// during the loop.
		final Map<String, Object[]> lst_connection_data = new HashMap<>();
		lst_connection_data.putAll(connection_data);
		Iterator<Map.Entry<String, Object[]>> iterator = lst_connection_data.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object[]> item = iterator.next();
			if (item.getKey() == null || item.getValue() == null)
				continue;
			ClearConnectionData(item.getKey());
			iterator.remove();
		}
		lst_connection_data.clear();
		connection_data.clear();
	}

	/** Sends data to specified device by it's connection_id. There are events to inform that everything ok passed or an error occurred. */
	public boolean Send(final String connection_id, final String data) {
		// Empty id or data returns false without firing any event.
		if (Strings.isEmptyOrNull(connection_id) || Strings.isEmptyOrNull(data))
			return false;
		String error = null;
		final Object[] connection_data = this.connection_data.get(connection_id);
		if (connection_data == null || connection_data[0] == null) {
			error = "ERROR: Active socket not found. Cannot send data.";
			Log.e(TAG, error);
			if (events != null)
				events.SendDataError(connection_id, error, new Exception(error));
		} else {
			final DataOutputStream out = (DataOutputStream) connection_data[2];
			if (out == null) {
				error = "ERROR: Active output stream not found. Cannot send data to " + GetRemoteIp(connection_id) + ".";
				Log.e(TAG, error);
				if (events != null)
					events.SendDataError(connection_id, error, new Exception(error));
			} else {
				try {
					// UTF-8 text ending in a line break, as the client sends it and reads it.
					out.write((data + (data.endsWith("\r\n") ? "" : "\r\n")).getBytes(StandardCharsets.UTF_8));
					if (events != null)
						events.SendDataCompleted(connection_id, GetRemoteIp(connection_id));
				} catch (Exception ex) {
					error = "ERROR: Cannot send data to " + GetRemoteIp(connection_id) + ". ";
					Log.e(TAG, error + ErrorHandler.PrintError(ex));
					if (events != null)
						events.SendDataError(connection_id, error, ex);
				}
			}
		}
		// True only when no error was recorded along any path.
		return Strings.isEmptyOrNull(error);
	}

}
