package com.galneno.controls.objects;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 *  Usage:
 *  <code>new TelnetClient("192.168.1.3", 23).SetEvents(new TelnetClient.Events()
{
@Override public void ConnectedToServer(String IP, int PORT) {}
@Override
public void ConnectionError(String error_message_for_log, Exception exception_by_error)
{
Log.w("TEST_TELNET", "Connection error - " + error_message_for_log);
ErrorHandler.PrintError(exception_by_error);
}

@Override
public void SendDataError(String error_message_for_log, Exception exception_by_error)
{
Log.w("TEST_TELNET", "Sending data error - " + error_message_for_log);
ErrorHandler.PrintError(exception_by_error);
}

@Override
public void ListeningError(String error_message_for_log, Exception exception_by_error)
{
Log.w("TEST_TELNET", "Listening error - " + error_message_for_log);
ErrorHandler.PrintError(exception_by_error);
}

@Override
public void SendDataCompleted(String IP, int PORT)
{
Log.d("TEST_TELNET", "Sending data completed");
}

@Override
public void IncomingData(String IP, int PORT, String data)
{
Log.d("TEST_TELNET", "INCOMING DATA\n" + data);
}

@Override public void DisconnectedFromServer(String IP, int PORT) {}
}).Connect();
 * </code>
 */

@SuppressWarnings("unused")
public class TelnetClient
{
    public static final String TAG = "TELNET_CLIENT";
    
    
    // Socket and stream variables
    private Socket socket;
    private DataOutputStream output_stream;
    private BufferedReader input_stream_buffer;
    
    private String remote_address;
    private int port;
    
    private TelnetClient.Events events;
    
    
    
    
    // Thread for reading incoming data from socket
    private final transient Runnable run_listen = new Runnable()
    {
        public void run()
        {
            try
            {
                // While connected, listen for incoming data
                while (socket != null && input_stream_buffer != null)
                {
                    // Get line
                    final String data = input_stream_buffer.readLine();
                    if (data == null) { Disconnect(); break; }  // End of stream, server closed the connection
                    if (Strings.isEmptyOrNull(data)) continue;  // Nothing to process
                    
                    Log.d(TAG, "Incoming data " + data.length() + " bytes");
                    
                    if (events != null) // Report to user
                    {
                        Threads.RunOnUI(new Runnable()
                        {
                            @Override public void run()
                            {
                                try { events.IncomingData(remote_address, port, data); }
                                catch (Exception e2) {}
                            }
                        });
                    }
                }
            }
            
            catch (Exception e)
            {
                // Connection closed, manually called or error
                String error = "ERROR: Error listening from " + remote_address + ":" + port + ". ";
                Log.e(TAG, error + ErrorHandler.PrintError(e));
                
                if (events != null) events.ListeningError(error, new Exception(error));
                ClearConnectionData();
            }
        }
    };
    
    
    
    
    // Thread for connecting to the server
    private final transient Runnable run_connect = new Runnable()
    {
        public void run()
        {
            try
            {
                // Check remote address is not empty
                if (Strings.isEmptyOrNull(remote_address))
                {
                    String error = "ERROR: Remote address is not set.";
                    Log.e(TAG, error);
                    
                    if (events != null) events.ConnectionError(error, new Exception(error));
                    ClearConnectionData();
                    return;
                }
                
                // Check port number is valid.
                if (port <= 0 || port > 65535)
                {
                    String error = "ERROR: Invalid port number. Must be 1-65535.";
                    Log.e(TAG, error);
                    
                    if (events != null) events.ConnectionError(error, new Exception(error));
                    ClearConnectionData();
                    return;
                }
                
                
                // Open connection and open streams
                socket = new Socket(remote_address, port);
                output_stream = new DataOutputStream(socket.getOutputStream());
                input_stream_buffer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                
                
                if (events != null) events.ConnectedToServer(remote_address, port);
                Threads.RunOnBackground(run_listen);  // Start listen for incoming data
            }
            
            catch (Exception e)
            {
                // Connection failed
                String error = "ERROR: Cannot connect to " + remote_address + ":" + port + ". ";
                Log.e(TAG, error + ErrorHandler.PrintError(e));
                
                if (events != null) events.ConnectionError(error, new Exception(error));
                ClearConnectionData();
            }
        }
    };
    
    
    
    
    
    
    public TelnetClient(String remote_address, int port)
    {
        this.remote_address = remote_address;
        this.port = port;
    }
    
    
    public TelnetClient SetEvents(TelnetClient.Events events)
    {
        this.events = events;
        return this;
    }
    
    
    public void Connect()
    {
        Threads.PrepareLooper();  // Be sure that looping can be done
        if (Threads.isMainThread()) Threads.RunOnBackground(run_connect);
        else run_connect.run();
    }
    
    public void Disconnect()
    {
        ClearConnectionData();
        if (events != null) events.DisconnectedFromServer(remote_address, port);
    }
    
    // Reset connection variables
    private void ClearConnectionData()
    {
        // Close the socket first, which ends a read in progress, then the opened streams
        if (socket != null) try { socket.close(); } catch (Exception e) {}
        if (input_stream_buffer != null) try { input_stream_buffer.close(); } catch (Exception e) {}
        if (output_stream != null) try { output_stream.close(); } catch (Exception e) {}
        
        // Nullify data
        input_stream_buffer = null;
        output_stream = null;
        socket = null;
    }
    
    
    
    // We can send commands/data
    public boolean Send(String data)
    {
        if (Strings.isEmptyOrNull(data)) return false;  // Nothing to send
        
        String error = null;
        
        try
        {
            if (socket == null)
            {
                // No active connection
                error = "ERROR: No active connection found.";
                Log.e(TAG, error);
                
                if (events != null) events.SendDataError(error, new Exception(error));
            }
            
            else if (output_stream == null)
            {
                // No outgoing stream
                error = "ERROR: No output stream found.";
                Log.e(TAG, error);
                
                if (events != null) events.SendDataError(error, new Exception(error));
            }
    
            else
            {
                // Send
                output_stream.write((data + (data.endsWith("\r\n") ? "" : "\r\n")).getBytes(StandardCharsets.UTF_8));
                if (events != null) events.SendDataCompleted(remote_address, port);
            }
        }
        
        catch (Exception e)
        {
            error = "ERROR: Cannot sent data to " + remote_address + ". ";
            Log.e(TAG, error + ErrorHandler.PrintError(e));
            
            if (events != null) events.SendDataError(error, e);
        }
        
        
        // Report result
        return Strings.isEmptyOrNull(error);
    }
    
    
    public interface Events
    {
        void ConnectedToServer(String IP, int PORT);
        void DisconnectedFromServer(String IP, int PORT);
        void IncomingData(String IP, int PORT, String data);
        void SendDataCompleted(String IP, int PORT);
        
        void ConnectionError(String error_message_for_log, Exception exception_by_error);
        void ListeningError(String error_message_for_log, Exception exception_by_error);
        void SendDataError(String error_message_for_log, Exception exception_by_error);
    }
    
}
