/*
 * Tests SocketClient against ServerSocket peers written here, and TelnetClient against a
 * TelnetServer, all over loopback. Callbacks from the server and client threads become
 * BlockingQueue entries, so a test waits for each event through next and its five-second limit
 * instead of sleeping. Before each test a server starts on the port Helpers.closedPort gives, and
 * its ListeningStarted is awaited before the client is built. After each test the listener is
 * interrupted, the server stopped and the client disconnected through endsSoon, so a Disconnect
 * that never returns cannot stall the run.
 */
package com.galneno.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galneno.controls.objects.SocketClient;
import com.galneno.controls.objects.TelnetClient;
import com.galneno.controls.objects.TelnetServer;
import com.galneno.controls.statics.Application;

import org.junit.After;
import org.junit.Before;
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

/** SocketClient, TelnetClient and TelnetServer over loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketsTest {

    /**
     * Each callback adds one entry: started gets the port as text, connections the connection id,
     * data the text the server read.
     */
    private final BlockingQueue<String> started = new LinkedBlockingQueue<>(), connections = new LinkedBlockingQueue<>(), data = new LinkedBlockingQueue<>();
    /**
     * connected gets the server ip for each ConnectedToServer, and received gets each text the
     * client read.
     */
    private final BlockingQueue<String> connected = new LinkedBlockingQueue<>(), received = new LinkedBlockingQueue<>();
    private int port;
    private TelnetServer server;
    private Thread listener;
    private TelnetClient client;

    /**
     * poll returns null when nothing arrives within five seconds, and that is turned into a test
     * failure instead of a null result.
     */
    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        String value = queue.poll(5, TimeUnit.SECONDS);
        if (value == null) fail("timed out");
        return value;
    }

    /** Runs in a thread of its own, joined for at most 2 s; true when it has ended. */
    private static boolean endsSoon(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        // A daemon thread does not keep the JVM alive if the work is still blocked after the
        // two-second join.
        thread.setDaemon(true);
        thread.start();
        thread.join(2000);
        return !thread.isAlive();
    }

    @Before
    public void startServer() throws Exception {
        port = Helpers.closedPort();
        server = new TelnetServer(port).SetEvents(new TelnetServer.Events() {
            @Override public void ListeningStarted(int p) { started.add("" + p); }
            @Override public void ListeningError(String message, Exception ex) {}
            @Override public void IncomingConnection(String connectionId, String from) { connections.add(connectionId); }
            @Override public void IncomingData(String connectionId, String from, String text) { data.add(text); }
            @Override public void SendDataError(String connectionId, String message, Exception ex) {}
            @Override public void SendDataCompleted(String connectionId, String from) {}
        });
        // Start blocks while it listens, so it runs on a thread of its own. next(started) then
        // holds setup until ListeningStarted has fired, so the client never connects before the
        // server listens.
        listener = new Thread(server::Start);
        listener.setDaemon(true);
        listener.start();
        next(started);

        client = new TelnetClient("127.0.0.1", port).SetEvents(new TelnetClient.Events() {
            @Override public void ConnectedToServer(String ip, int p) { connected.add(ip); }
            @Override public void DisconnectedFromServer(String ip, int p) {}
            @Override public void IncomingData(String ip, int p, String text) { received.add(text); }
            @Override public void SendDataCompleted(String ip, int p) {}
            @Override public void ConnectionError(String message, Exception e) {}
            @Override public void ListeningError(String message, Exception e) {}
            @Override public void SendDataError(String message, Exception e) {}
        });
    }

    @After
    public void stopServer() throws Exception {
        listener.interrupt();
        server.Stop();
        // Teardown moves on after two seconds even if Disconnect blocks, and the result of
        // endsSoon is ignored here.
        endsSoon(client::Disconnect);
    }

    @Test
    public void socketClientSendsAndReadsTheReply() throws Exception {
        // Port 0 lets the system pick a free port. The echo thread answers a single line with
        // "echo " and that line, then closes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {}
            });
            echo.start();

            // SendDataToServer returns the client, so the reply is read in the same chain, and
            // trim drops the newline the echo added.
            String answer = new SocketClient("127.0.0.1", server.getLocalPort(), 5000).SendDataToServer("hi\n").GetDataFromServer();
            assertEquals("echo hi", answer.trim());
        }
        // Nothing listens on this port, so the connection fails within the 1000 ms timeout and
        // GetDataFromServer must return ERROR_TAG rather than throw.
        assertEquals(SocketClient.ERROR_TAG, new SocketClient("127.0.0.1", Helpers.closedPort(), 1000).SendDataToServer("hi\n").GetDataFromServer());
    }

    @Test
    public void socketClientReadsUpToTheEndTagAndConnectsAgain() throws Exception {
        // A backlog of 2 and two accepts serve two requests on separate connections. Each reply
        // ends with the DEFAULT_TRANSMITTION_END line while the peer keeps the socket open, so the
        // client has to stop reading at that tag instead of waiting for the stream to end.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Thread replies = new Thread(() -> {
                for (int i = 0; i < 2; i++) try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    s.getOutputStream().write(("echo " + in.readLine() + "\n" + SocketClient.DEFAULT_TRANSMITTION_END + "\n").getBytes(StandardCharsets.UTF_8));
                    in.readLine();  // The connection stays open until the client closes it
                } catch (IOException ignored) {}
            });
            replies.setDaemon(true);
            replies.start();

            // The same client object sends both requests, so the second passes only if the client
            // connects again after the first exchange.
            SocketClient socket = new SocketClient("127.0.0.1", server.getLocalPort(), 3000);
            assertTrue(socket.SendDataToServer("hi\n").GetDataFromServer().contains("echo hi"));
            assertTrue(socket.SendDataToServer("again\n").GetDataFromServer().contains("echo again"));
        }
    }

    @Test
    public void socketClientEventsGetEachMessageInOrderUntilTheServerCloses() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread sender = new Thread(() -> {
                try (Socket s = server.accept()) {
                    for (String m : new String[]{"one", "two"}) s.getOutputStream().write((m + "\n" + SocketClient.DEFAULT_TRANSMITTION_END + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {}
            });
            sender.setDaemon(true);
            sender.start();

            // With a callback given, Connect hands each message that ends at the end tag to
            // messages::add, in the order the peer sent them.
            SocketClient socket = new SocketClient("127.0.0.1", server.getLocalPort(), 3000, false, messages::add);
            socket.Connect();
            // The delivered text may still carry the end-tag line, so only its first line is
            // compared.
            assertEquals("one", next(messages).trim().split("\n")[0]);
            assertEquals("two", next(messages).trim().split("\n")[0]);
            // The sender's try block closes its socket after the two writes, and the client must
            // then notice the end of the stream and report IsConnected as false.
            Helpers.waitFor(() -> !socket.IsConnected());
        }
    }

    @Test
    public void telnetClientAndServerExchangeLines() throws Exception {
        // Both sides must report the connection. The server's connection id is kept because
        // server.Send needs it to reach this client.
        client.Connect();
        next(connected);
        String connection = next(connections);

        assertTrue(client.Send("hello"));
        // The server's IncomingData gets the line as "hello", with no line ending.
        assertEquals("hello", next(data));

        // The server writes its own CRLF, and the client delivers the text without it. peek leaves
        // the entry in the queue.
        assertTrue(server.Send(connection, "welcome\r\n"));
        Helpers.waitFor(() -> !received.isEmpty());
        assertEquals("welcome", received.peek());
    }

    @Test
    public void telnetClientDisconnectsWhileWaitingForData() throws Exception {
        client.Connect();
        next(connected);
        next(connections);

        // The client is idle, waiting for data that never comes. Disconnect must still return
        // within two seconds, or the assertion fails with the given message.
        assertTrue("Disconnect still blocked", endsSoon(client::Disconnect));
    }

    @Test
    public void stoppedTelnetServerRefusesConnections() throws Exception {
        // The sleep gives the listening thread time to close its socket. A connect that succeeds
        // means the server still listens, and the IOException is the expected refusal.
        server.Stop();
        Thread.sleep(200);
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            fail("still listening after Stop");
        } catch (IOException expected) {
        }
    }
}
