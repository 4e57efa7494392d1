package com.lornemex.javacv;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class JAVideoServiceCheckThread extends Thread
{
    public static final String VSCT_TAG = "JA Video Service Check Thread";

    private void log(String msg)    { LOG.log(msg); }
    private void logt(String msg)   { log(VSCT_TAG + msg); }


    private final Logging LOG;

    /* The socket on which we listen for validation requests. */
    private final ServerSocket CHECK_SOCKET;

    
    public JAVideoServiceCheckThread(Logging log) throws IOException
    {
        LOG = log;
        // Port 41415 with a backlog of 1; the video requests themselves come in on 41414.
        CHECK_SOCKET = new ServerSocket(41415, 1);
    }
    

    public void shutDown() throws IOException
    {
        // Closing the server socket makes the blocked accept() in run() throw, which ends the
        // loop.
        CHECK_SOCKET.close();
    }


    @Override
    public void run()
    {
        logt(" starts.");
        try
        {
            /* Accept checks until the server-socket is closed. */
            while (true)
            {
                /* Wait for a special local server request. */
                Socket ccsckt = CHECK_SOCKET.accept();
                logt(": check received.");

                /* Hopefully it's from the real thread... */
                if (!isValid(ccsckt)) 
                    Thread.sleep(500); //do not hog processor
            }
        }
        catch (IOException iox)
        {
            logt(": " + iox); //server-socket is closed now!
        }
        catch (InterruptedException ix)
        {
            logt(": " + ix);
            Thread.currentThread().interrupt(); 
        }

        logt(" done.");
    }


    /**
    ** Check whether the check request is a valid local one.
    **/
    private boolean isValid(Socket ccsckt)
    {
        boolean ok = false;
                    
        try
        {
            // checkLocal() reports a non-local or bad request by throwing IOException.
            JAVideoServiceThread.checkLocal(ccsckt);
            ok = true;
        }
        catch (IOException iox)
        {
            logt(" check validation fails: " + iox);
        }
        
        return ok;
    }
}
