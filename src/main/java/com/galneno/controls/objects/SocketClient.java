package com.galneno.controls.objects;

import android.os.Handler;
import android.os.HandlerThread;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Simple socket client.
 *
 * <br/>
 * use like this:
 * <br/><code>String result = new SocketClient("127.0.0.1", 9999, 500).SendDataToServer("data").GetDataFromServer();</code>
 */

@SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
public class SocketClient
{
    public static final String TAG = "SocketClient";
    
    public static final String ERROR_TAG = "#SOCKET_ERROR#";  // Returned when data cannot be received
    public static final String ERROR_TIMEOUT = "#SOCKET_TIMEOUT#";  // Error tag for timeout
    public static final String DEFAULT_TRANSMITTION_END = "#TRANSMITTION_END#";  // Default tag that marks the end of transmission
    
    public static int BUFFER_SIZE = 2048;  // Buffer array size
    
    // Required details for tcp socket
    private Socket socket = null;
    private PrintWriter out = null;
    private BufferedReader in = null;
    
    private String HOST = null;     // Destination host
    private int PORT = 5655;        // Destination port number
    private int TIMEOUT = 7000;     // Socket's timeout in milliseconds
    private boolean ALLOW_TIMEOUT = false;  // This bool is used to define if socket timeout should be an allowed case. This can be used when socket waits "forever" for data either there is something to get or not, so just in a time interval we can have a timeout.
    
    private String transmittion_end = DEFAULT_TRANSMITTION_END;     // A tag that marks the end of transmission. Use SetTransmittionEnd to change it from default.
    
    private Events events;
    private Handler handler_listen = null;  // The listener's own looper, started by Connect, so that its blocking reads stall no shared handler
    
    // Thread that will run listener when connection is set
    private Thread thread_listen = new Thread(new Runnable()
    {
        @Override
        public void run()
        {
            if (events == null) return;  // If no events set, do not listen
            
            handler_listen.removeCallbacksAndMessages(null);
            
            String incoming_data = GetDataFromServer(false);
            if (!Strings.isEmptyOrNull(incoming_data)) events.IncomingData(incoming_data);
            
            // Listening ends with the connection, which the server's end of stream closes too
            if (IsConnected()) handler_listen.post(this);
            else handler_listen.getLooper().quitSafely();
        }
    });
    
    // Buffered listener; Connect starts only the one above, as both would read the same reader
    private Thread thread_listen_buffered = new Thread(new Runnable()
    {
        @Override
        public void run()
        {
            if (events == null) return;  // If no events set, do not listen
            
            handler_listen.removeCallbacksAndMessages(null);
            
            String incoming_data = GetDataFromServer(true);
            if (!Strings.isEmptyOrNull(incoming_data)) events.IncomingData(incoming_data);
            
            // Listening ends with the connection, which the server's end of stream closes too
            if (IsConnected()) handler_listen.post(this);
            else handler_listen.getLooper().quitSafely();
        }
    });
    
    
    /**
     @param host: String, Destination hostname
     @param port: Integer, Destination port.
     @note
     Socket's timeout will be set to default (7000) and ALLOW_TIMEOUT to false by default.
     */
    public SocketClient(String host, int port)
    {
        this.HOST = host;
        this.PORT = port;
    }
    
    /**
     @param host: String, Destination hostname
     @param port: Integer, Destination port.
     @param timeout: Integer, Socket's timeout in milliseconds
     @note
     ALLOW_TIMEOUT will be set to false by default
     */
    public SocketClient(String host, int port, int timeout)
    {
        this.HOST = host;
        this.PORT = port;
        this.TIMEOUT = timeout;
    }
    
    /**
     @param host: String, Destination hostname
     @param port: Integer, Destination port.
     @param timeout: Integer, Socket's timeout in milliseconds
     @param allow_timeout: Boolean, This bool is used to define if socket timeout should be an allowed case.
     This can be used when socket waits "forever" for data either there is something to get or not, so just in a time interval we can have a timeout.
     */
    public SocketClient(String host, int port, int timeout, boolean allow_timeout)
    {
        this.HOST = host;
        this.PORT = port;
        this.TIMEOUT = timeout;
        this.ALLOW_TIMEOUT = allow_timeout;
    }
    
    /**
     @param host: String, Destination hostname
     @param port: Integer, Destination port.
     @param timeout: Integer, Socket's timeout in milliseconds
     @param allow_timeout: Boolean, This bool is used to define if socket timeout should be an allowed case.
     This can be used when socket waits "forever" for data either there is something to get or not, so just in a time interval we can have a timeout.
     @param events: Object, Events object that receives incoming data
     */
    public SocketClient(String host, int port, int timeout, boolean allow_timeout, Events events)
    {
        this.HOST = host;
        this.PORT = port;
        this.TIMEOUT = timeout;
        this.ALLOW_TIMEOUT = allow_timeout;
        this.events = events;
    }
    
    /**
     Set the events object that listens for incoming data.
     @param events: SocketClient.Events, Events implementation object
     @note
     While events are set, the socket is not closed after receiving data.
     */
    public void SetEvents(Events events)
    {
        this.events = events;
    }
    
    /**
     Set the ending tag of transmition that you want.
     @param tag End marking tag
     */
    public void SetTransmittionEnd(String tag)
    {
        this.transmittion_end = tag;
    }
    
    
    
    
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            if (thread_listen != null && thread_listen.isAlive()) thread_listen.interrupt();
        }
        catch (Exception e) {}
        
        try
        {
            if (thread_listen_buffered != null && thread_listen_buffered.isAlive()) thread_listen_buffered.interrupt();
        }
        catch (Exception e) {}
        
        super.finalize();
    }
    
    
    // Check whether the socket is connected
    public boolean IsConnected()
    {
        return (socket != null && socket.isConnected() && !socket.isClosed());
    }
    
    // Connect to socket if is not already connected
    public void Connect()
    {
        try
        {
            if (!IsConnected())
            {
                socket = new Socket(HOST, PORT);  // Create socket
                socket.setSoTimeout(TIMEOUT);  // Set timeout
                
                out = new PrintWriter(socket.getOutputStream());  // Create writer
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));  // Create reader
                
                // Start the listener on its own looper thread, when events are set to listen. One
                // listener only, as two would share the reader's data between them.
                if (events != null)
                {
                    HandlerThread looper = new HandlerThread(TAG);
                    looper.start();
                    handler_listen = new Handler(looper.getLooper());
                    handler_listen.post(thread_listen);
                }
            }
            
            else Log.d(TAG, "SOCKET IS ALREADY CONNECTED. SOCKET REUSED");
        }
        catch (Exception e)
        {
            Log.e(TAG, "SOCKET NOT CONNECTED");
            ErrorHandler.PrintError(e);
        }
    }
    
    // Disconnect from socket
    public void Disconnect()
    {
        if (IsConnected())
        {
            try { in.close(); } catch (Exception e) {}
            
            try { out.close(); }  catch (Exception e) {}
            
            try { socket.close(); }  catch (Exception e) {}
        }
    }
    
    
    /**
     Simple socket implementation to write data on socket.
     @param data: String, Data to send.
     @return Class object, this class object for chaining purposes
     @see Connect()
     */
    public SocketClient SendDataToServer(String data)
    {
        if (data == null) return this;
        
        try
        {
            // Connect to server
            Connect();
            
            // Send data to server
            out.write(data);  // This will not add \n, this is up to data to do
            out.flush();
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
            Log.e(TAG, "CANNOT SEND DATA");
        }
        
        return this;
    }
    
    /**
     Simple socket implementation to read data from socket.
     @return String, data returned by socket, or ERROR_TAG on error
     @note
     Socket's ALLOW_TIMEOUT logic will be checked here.
     */
    public String GetDataFromServer() { return GetDataFromServer(false); }
    public String GetDataFromServer(boolean buffered)
    {
        StringBuilder server_response = new StringBuilder();
        boolean stream_ended = false;  // The server has closed its side
        
        try
        {
            // Reading ends at the end of transmission tag, or when the server closes the connection
            if (buffered)
            {
                int read = -1;
                char[] buffer = new char[BUFFER_SIZE];
                while ((read = in.read(buffer)) != -1) { server_response.append(new String(buffer).substring(0, read)); if (server_response.toString().endsWith(transmittion_end)) break; }
                stream_ended = (read == -1);
            }
            
            else { String line; while ((line = in.readLine()) != null) { server_response.append("\n").append(line); if (line.endsWith(transmittion_end)) break; } stream_ended = (line == null); }
        }
        
        catch (Exception e)
        {
            // Timeout occurrence
            if (ALLOW_TIMEOUT && e instanceof SocketTimeoutException) Log.d(TAG, "ALLOWED TIMEOUT OCCURRED");
            
            else
            {
                ErrorHandler.PrintError(e);
                Log.e(TAG, "CANNOT RECEIVE DATA");
                server_response = new StringBuilder(ERROR_TAG);
            }
        }
        
        
        if (events == null || stream_ended) Disconnect();  // Close connection if no events set, or once the server has closed it
        
        return server_response.toString();
    }
    
    
    public interface Events
    {
        void IncomingData(String data);
    }
}
