/*
 * Listens on TCP port 41414 and serves connections one at a time. Each accepted socket must come
 * from this machine, is passed to the handler, and is closed once the handler returns. shutDown
 * closes the server socket, which makes the blocked accept fail and ends run; a failure on a
 * single connection is only logged.
 */
package com.lornemex.javacv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;

public class JAVideoServiceThread extends Thread
{
    public static final String VST_TAG = "JA Video Service Thread";

    private void log(String msg)    { LOG.log(msg); }
    private void logt(String msg)   { log(VST_TAG + msg); }


    /**
    ** The handler for each video job connection.
    **/
    public interface VideoRequestHandler
    {
        void processRequest(Socket ccsckt);
    }


    private final Logging LOG;

    private final VideoRequestHandler HANDLER;

    /* The socket on which we listen for video jobs. */
    private final ServerSocket SERVICE_SOCKET;


    public JAVideoServiceThread(VideoRequestHandler handler, Logging log) throws IOException
    {
        LOG = log;
        HANDLER = handler;
        // Binding here makes construction fail if the port is already taken.
        SERVICE_SOCKET = new ServerSocket(41414);
    }


    public void shutDown() throws IOException
    {
        SERVICE_SOCKET.close();
    }


    @Override
    public void run()
    {
        logt(" starts.");
        try
        {
            /* Accept jobs until the server-socket is closed. */
            while (true)
            {
                try (Socket ccsckt = SERVICE_SOCKET.accept())
                {
                    checkLocal(ccsckt);
                    HANDLER.processRequest(ccsckt);
                }
                catch (IOException iox)
                {
                    // A closed server socket means shutDown was called and accept cannot succeed
                    // again, so rethrow to leave the loop.
                    if (SERVICE_SOCKET.isClosed()) throw iox;
                    logt(" job refused: " + iox);
                }
            }
        }
        catch (IOException iox)
        {
            logt(": " + iox); //server-socket is closed now!
        }

        logt(" done.");
    }


    /**
    ** Throw unless the socket's peer is this machine.
    **/
    static void checkLocal(Socket ccsckt) throws IOException
    {
        InetAddress peer = ccsckt.getInetAddress();
        // Loopback peers pass, as do addresses assigned to one of this host's interfaces, for
        // which getByInetAddress returns non-null.
        if (!peer.isLoopbackAddress() && NetworkInterface.getByInetAddress(peer) == null)
            throw new IOException("Not a local client: " + peer);
    }
}
