package com.lornemex.javacv;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

/** Manages a complete video generation job.

    <p> When constructed, reads a video generation job request
    (frame count, video dimensions, frame rate, file path, and frame pixel data)
    from the client across a socket and has a {@link VideoMaker} write the frames
    into an MP4 video file.  </p>
 */

/** Implementation.

    <p> Threads:
    The work is divided into two threads.
    Upon constructor start, the object starts the {@link #VIDEO_GEN_THREAD}, which uses
    the {@link VideoMaker} class to encode the frames into a video file.
    The generator gets its frame image data from the {@link #FRAME_QUEUE}.
    The constructor's own thread reads frame data from the client and
    places it in the {@link #FRAME_QUEUE} for the video generator, then waits
    for the generator to finish.

	<p> Packet Read API:
	The {@link #readFrameFromClient(byte[]) readFrameFromClient(...)}, {@link #readInt() readInt()},
    and {@link #readString() readString()} functions read the binary
    data sent by the client.  {@link #readString() readString()}
    uses the {@link #readInt() readInt()} routine to read values from the client.
    Each of the reading routines repeats reads until the requested amount of data
    has arrived and tracks the total number of bytes read in field
    {@link #nRead}.
    This accommodates slow streaming connections that may deliver only partial data per read.

	<p> The input stream from the client is a gzip of:
	the frame count, frame width, frame height and frame rate as little-endian ints,
	the video file path as a length followed by one int per character,
	and then W*H*3 pixel bytes for each frame.
	@see VideoMaker
*/

public class VideoJobHandler {

    /**  Logging tag value prepended to all log call strings. */
    public static final String VJ_TAG = "Video Job Handler";

    /**  Log that receives all messages of this handler. */
    private final Logging LOG; 
    private void log(String msg) { LOG.log(msg);  }
    private void logt(String msg) { log(VJ_TAG + msg);  }
    private void logc(String msg) { if (ServiceApp.DO_LOGGING) log(msg); }
    private void logct(String msg) { if (ServiceApp.DO_LOGGING) logt(msg); }
    
        // Connection to the client
    /**  The client connection.  Used to get the job parameters and frame data. */
    private final Socket CC_SOCKET;
    /**  Buffer for reading integers from client. */
    private final byte[] READ_BUF;
    /**  Input stream from client. */ 
    private final InputStream IN_FROM_CLIENT; 
    
        // Video parameters
    /** Total number of frames in this video (acquired from client). */
    private final int N_FRAMES;                  
    /** Video frame width (acquired from client). */
    private final int W;    
    /** Video frame height (acquired from client). */
    private final int H;                      
    /** Video frame rate (acquired from client). */
    private final int FPS;  
    /** Path of the video file (acquired from client). */
    private String MOVIE_PATH;         

        // Frame data queue to synchronize the reader and generator threads
    /** Queue hands frame buffers from the reader.  Worker is the generator which returns 
        the empty frame buffers to the queue for reuse. */
    private final FrameQueue FRAME_QUEUE;
    
    /** Video generator object, used to
        create the video file from the queued frames. */
    private VideoMaker videoGen;
    
    /** Indicates the video generator thread has finished. */
    private boolean videoGenDone;
    /**
     * Setting the flag before notify lets a wait that starts after this call still see the
     * generator as finished.
     */
    private synchronized void notifyVideoGenDone()      { videoGenDone = true;  notify(); }
    /**
     * The loop guards against spurious wakeups and returns at once if the generator has already
     * finished.
     */
    private synchronized void awaitVideoGenDone() throws InterruptedException 
                                                      { while (!videoGenDone) { wait(); } }

    /** Size of a single image frame, bytes. */
    private final int FRAME_BUF_SIZE;
    
    /** Total number of bytes read from the client. */
    private       int nRead;                   

    /** Reads the pixel data of one video frame ({@link #FRAME_BUF_SIZE} bytes) from the client.
    
          @see #readFramesFromClient() */

    protected void readFrameFromClient( byte[] pixels) throws IOException
        { final int ii = FRAME_BUF_SIZE;
          // i counts the bytes of this frame received so far; the loop ends only when all
          // FRAME_BUF_SIZE bytes are in.
          int i = 0;
          while (i != ii) {  int r = IN_FROM_CLIENT.read(pixels, i, ii-i); 
                             // A read of -1 means the stream ended before the frame was complete,
                             // so the job fails rather than queueing a partial frame.
                             if (0 < r)  { i += r;  nRead += r; }
                             else       throw new IOException("Client input ends early"); }
        }

    /** Reads in the frame data from the client.  After each frame read, 
        adds the data to the {@link FrameQueue} {@link #FRAME_QUEUE}, and closes
        the queue after the last frame.
    
          @see #readFrameFromClient(byte[]) */

    protected void readFramesFromClient() throws IOException, InterruptedException
        { for (int f=0; f!=N_FRAMES; ++f) { byte[] F_PIXELS = FRAME_QUEUE.allocItem();
                                           long t0 = System.nanoTime();
                                           readFrameFromClient(F_PIXELS);
                                           long t1 = System.nanoTime();
                                            FRAME_QUEUE.addFrame(F_PIXELS);
                                           long t2 = System.nanoTime();
                                           if (ServiceApp.DO_LOGGING) { 
                                                      // Nanoseconds are divided down to microseconds; the
                                                      // int cast holds spans up to about 35 minutes.
                                                      int tget  = (int)((t1-t0)/1000);
                                                      int tput  = (int)((t2-t1)/1000);
                                                      logt(String.format(" frame %d:  tGet=%d  tPut=%d", f, tget, tput));
                                                      }
                                           }
          // Closing after the last frame lets the generator's getNextFrame loop end; without it
          // the generator would keep waiting.
          FRAME_QUEUE.closeQueue();
        }

    /** Runs the video generator on the frames from the queue, then signals that it is done.
     
                   @see #FRAME_QUEUE */

    private final Thread VIDEO_GEN_THREAD = 
        new Thread() { public void run() { videoGen = new VideoMaker(W, H, FPS, MOVIE_PATH, FRAME_QUEUE, LOG);
                                           // The VideoMaker constructor returns only after
                                           // makeVideoFile ends, and that method catches every
                                           // Throwable, so this runs after both success and
                                           // failure.
                                           FRAME_QUEUE.abandonQueue();   // Frames still to come are dropped
                                           // Signalled last, so the constructor's thread resumes
                                           // only after the queue has been abandoned.
                                           notifyVideoGenDone(); }
                     };

    /** Initializes the handler.  Reads in the job parameters and frame data from the client
        while the video generator writes the frames into the video file, and returns
        once the generator is done.

          @param ccsckt Connection to the client.
          @param thelog Log for the messages of this job.
            
          @throws IOException
             Thrown if reading from the client fails.*/
    
    public VideoJobHandler(Socket ccsckt, Logging thelog)
                                        throws IOException, InterruptedException
        { LOG = thelog;
         // Messages passed to logt start with a space because the tag is prepended with no
         // separator.
         logt(" starts.");
          long ta = System.nanoTime();
        // Pull in the parameters and allocate local buffers
          CC_SOCKET = ccsckt;
          InputStream ccins = CC_SOCKET.getInputStream();
          IN_FROM_CLIENT = new GZIPInputStream(ccins);
          READ_BUF   = new byte[Integer.BYTES];
          // These reads must follow the order the client writes them: count, width, height, rate,
          // then path.
          N_FRAMES   = readInt();
          W          = readInt();
          H          = readInt();
          FPS        = readInt();
          MOVIE_PATH  = readString();
          // For example, "clip" becomes "clip.mp4", and frame images then go under
          // "clip.mp4.frames".
          if (!MOVIE_PATH.endsWith(".mp4"))  MOVIE_PATH += ".mp4";  // Assure type is correct
          LOG.log(String.format("VideoJobHandler: N=%d (W,H)=(%d,%d) FPS=%d  Video file: %s", 
                                                                N_FRAMES, W, H, FPS, MOVIE_PATH));
          // For example, 640x480 gives 921600 bytes per frame.
          FRAME_BUF_SIZE = W * H * 3;   // 3 bytes per pixel
          FRAME_QUEUE = new FrameQueue(FRAME_BUF_SIZE);
          // The header bytes counted by readInt are discarded here, so the logged total covers
          // frame data only.
          nRead = 0;
        // Start the video generator
          VIDEO_GEN_THREAD.start();
        // Read in frame data on this thread; if that fails, the generator ends with the frames read
          try { readFramesFromClient(); }
          catch (IOException iox) { FRAME_QUEUE.closeQueue();  awaitVideoGenDone();  throw iox; }
          // With every frame read, nRead should equal N_FRAMES * FRAME_BUF_SIZE.
          logt(" receiver done: nRead=" + nRead);

        // Wait for the video generator thread
              awaitVideoGenDone();
            long tb = System.nanoTime();
            int tjob  = (int)((tb-ta)/1000);
          // t is the whole job time in microseconds, measured from the start of the constructor.
          logt(" generator done:  t="+tjob);
        }

    /** Reads a string as a length followed by one int per character.
        Checks that each value fits in a char.
        */

    protected String readString() throws IOException
        { int n = readInt();
          char[] sbuf = new char[n];
          for (int i=0; i!=n; ++i)    { int ch = readInt();
                                       // Only values 0 to 0xFFFF pass; 0x10000 and any negative
                                       // value are rejected.
                                       if ((ch &0xffff) != ch) throw new IOException("Invalid string character.");
                                        sbuf[i] = (char)ch; }
           return new String(sbuf);
        }
    
    /** Reads a little-endian integer from the client stream. 
         @throws IOException */
    
    protected int readInt() throws IOException
        { try {  byte[] BUF = READ_BUF; 
                 final int ii = BUF.length;
                 int i = 0;
                 while (i != ii) {  int r = IN_FROM_CLIENT.read(BUF, i, BUF.length-i); 
                                    if (0 < r)  { i += r;  nRead += r; }
                                    else       throw new IOException("Client input ends early"); }
                 // BUF[3] is sign-extended here, but those extra bits are shifted past bit 31 by
                 // the two later shifts. For example, bytes 01 02 00 00 give 0x0201 = 513.
                 int ival = (BUF[3]<<8);
                 // The mask stops a byte of 0x80 or above from sign-extending and setting the
                 // upper bits.
                 ival |= (0x00ff & BUF[2]);
                 ival <<= 8;
                 ival |= (0x00ff & BUF[1]);
                 ival <<= 8;
                 ival |= (0x00ff & BUF[0]);
                 return ival;
                }
          catch (IOException iox) { log("####  Client IOException nRead=" + nRead);  throw iox; }
        }

}
