package com.galneno.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galneno.controls.objects.SocketClient;
import com.galneno.controls.objects.TelnetClient;
import com.galneno.controls.objects.TelnetServer;
import com.galneno.controls.statics.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** L8: SocketClient, TelnetClient and TelnetServer over loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketsTest {

    @Test
    public void socketClientSendsAndReadsTheReply() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {}
            });
            echo.start();

            String answer = new SocketClient("127.0.0.1", server.getLocalPort(), 5000).SendDataToServer("hi\n").GetDataFromServer();
            assertEquals("echo hi", answer.trim());
        }
        assertEquals(SocketClient.ERROR_TAG, new SocketClient("127.0.0.1", TestSupport.closedPort(), 1000).SendDataToServer("hi\n").GetDataFromServer());
    }

    /** Records the server's events. */
    private static class ServerEvents implements TelnetServer.Events {
        final BlockingQueue<String> started = new LinkedBlockingQueue<>(), connections = new LinkedBlockingQueue<>(), data = new LinkedBlockingQueue<>();
        @Override public void ListeningStarted(int port) { started.add("" + port); }
        @Override public void ListeningError(String message, Exception ex) {}
        @Override public void IncomingConnection(String connectionId, String from) { connections.add(connectionId); }
        @Override public void IncomingData(String connectionId, String from, String text) { data.add(text); }
        @Override public void SendDataError(String connectionId, String message, Exception ex) {}
        @Override public void SendDataCompleted(String connectionId, String from) {}
    }

    private static Thread listen(TelnetServer server) {
        Thread thread = new Thread(server::Start);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        String value = queue.poll(5, TimeUnit.SECONDS);
        if (value == null) fail("timed out");
        return value;
    }

    @Test
    public void telnetClientAndServerExchangeLines() throws Exception {
        int port = TestSupport.closedPort();
        ServerEvents events = new ServerEvents();
        TelnetServer server = new TelnetServer(port).SetEvents(events);
        Thread listener = listen(server);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        BlockingQueue<String> connected = new LinkedBlockingQueue<>();
        TelnetClient client = new TelnetClient("127.0.0.1", port).SetEvents(new TelnetClient.Events() {
            @Override public void ConnectedToServer(String ip, int p) { connected.add(ip); }
            @Override public void DisconnectedFromServer(String ip, int p) {}
            @Override public void IncomingData(String ip, int p, String text) { received.add(text); }
            @Override public void SendDataCompleted(String ip, int p) {}
            @Override public void ConnectionError(String message, Exception e) {}
            @Override public void ListeningError(String message, Exception e) {}
            @Override public void SendDataError(String message, Exception e) {}
        });
        try {
            next(events.started);
            client.Connect();
            next(connected);
            String connection = next(events.connections);

            assertTrue(client.Send("hello"));
            assertEquals("hello", next(events.data));

            assertTrue(server.Send(connection, "welcome\r\n"));
            TestSupport.waitFor(() -> !received.isEmpty());
            assertEquals("welcome", received.peek());
        } finally {
            client.Disconnect();
            listener.interrupt();
            server.Stop();
        }
    }

    @Test
    public void stoppedTelnetServerRefusesConnections() throws Exception {
        int port = TestSupport.closedPort();
        ServerEvents events = new ServerEvents();
        TelnetServer server = new TelnetServer(port).SetEvents(events);
        Thread listener = listen(server);
        next(events.started);

        server.Stop();
        Thread.sleep(200);
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            fail("still listening after Stop");
        } catch (IOException expected) {
        } finally {
            listener.interrupt();
            server.Stop();
        }
    }
}
