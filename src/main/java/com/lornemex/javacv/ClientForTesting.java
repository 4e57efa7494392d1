package com.lornemex.javacv;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 *  <p>
 *  A test client that sends a sequence of images to a JAVideoServiceThread
 *  over a GZIP-compressed TCP socket on localhost.
 *  </p>
 *  <p>
 *  The data is sent in this sequence:
 *  </p>
 *  <ol>
 *    <li>The number of images, in four little-endian bytes.</li>
 *    <li>The pixel-image width, in four little-endian bytes.</li>
 *    <li>The pixel-image height, in four little-endian bytes.</li>
 *    <li>The number of frames-per-second, in four little-endian bytes.</li>
 *    <li>The movie output path, prefixed by its length as four more
 *        little-endian bytes, each character then sent as a four-byte
 *        little-endian int.</li>
 *    <li>The raw BGR pixels of each image, rows from bottom to top.</li>
 *  </ol>
 *  <p>
 *  The images are read from the files frames/GRAB_nnn.png.
 *  </p>
 */
public class ClientForTesting extends Thread
{
    /**
    ** Run the client ...
    **/
    public static void startTest(int n, int w, int h, int fps, 
                                 String moviepath, Logging thelog)
    {
        // The socket is opened in the constructor, so a refused connection is logged here and no
        // client thread is started.
        try
        {
            /* Run the client to test the service. */
            ClientForTesting cthread = new ClientForTesting(n, w, h, fps, moviepath, thelog);
            cthread.start();
        }
        catch (IOException iox)
        {
            thelog.log("Client ctor:" + iox);
        }
    }

    /* Where to get error messages... */
    private final Logging LOG;

    /* The number of test frames. */
    private final int N_FRAMES; 

    /* Frame dimensions. */
    private final int W, H; 

    /* Frames per second of the output movie. */
    private final int FPS; 

    /* The movie path sent to the service. */
    private final String MOVIE_PATH; 

    /* The output stream. */
    private OutputStream OUT_TO_SERVER; 

    /* A buffer for converting integers. */
    private final byte[] BUF; 

    /* The number of pixels per frame. */
    private final int P_SIZE;

    /* A buffer for transferring pixel images to the service. */
    private final byte[] BGR_BYTES;

    /* The number of bytes written so far. */
    private int nWrite;


    /**
    ** Make the test-client data.
    ** Opens a socket to localhost which the service
    ** app must have created!
    **/
    private ClientForTesting(int n, int w, int h, int fps, 
                             String moviepath, Logging thelog) 
                throws IOException
    {
        LOG = thelog;
        LOG.log("ClientForTesting starts ...");
        N_FRAMES = n;
        W = w;
        H = h;
        FPS = fps;
        MOVIE_PATH = moviepath;

        // For the test size 419 x 482 this is 201958 pixels, and BGR_BYTES below holds three times
        // that, 605874 bytes.
        P_SIZE = w * h; //number of pixels

        /* Prepare output to the service... */
        Socket sckt = new Socket("localhost", 41414);

        OutputStream couts = sckt.getOutputStream();
        // Every byte, the header ints included, goes through this one GZIP stream, so the service
        // must decompress before reading any field. The GZIP trailer is only written on close().
        OUT_TO_SERVER = new GZIPOutputStream(couts);
        BUF = new byte[4];
        BGR_BYTES = new byte[w * h * 3];

        nWrite = 0;
    }


    public void run()
    {
        try
        {
            LOG.log("ClientForTesting.run() at " + new Date());
            long ta = System.nanoTime();
            
            /* 1. N. */
            writeInt(N_FRAMES);
            /* 2. W. */
            writeInt(W);
            /* 3. H. */
            writeInt(H);
            /* 4. FPS. */
            writeInt(FPS);
            /* 5. STRING path. */
            writeString(MOVIE_PATH);

            LOG.log(String.format(
                        "Client: N=%d (W,H)=(%d,%d) FPS=%d  Video file: %s",
                        N_FRAMES, W, H, FPS, MOVIE_PATH));

            /* Now read the frame files ... */
            int[] pixels = new int[P_SIZE];
            int f = 0;
            // With N_FRAMES zero only the header and path are sent before the stream is closed.
            while (f != N_FRAMES)
            {
                // Each image file must be at least W x H pixels; only that top-left region is read
                // into the pixel array.
                long t0 = System.nanoTime();

                /* Read it into a BufferedImage. */
                BufferedImage bimg = getImage(f);
                long t1 = System.nanoTime();

                /* Get the pixel-array. */
                bimg.getRGB(0, 0, W, H, pixels, 0, W);
                long t2 = System.nanoTime();

                /* All pixels to service! */
                writePixels(pixels);

                /* Log the timings for this frame. */
                if (ServiceApp.DO_LOGGING)
                {
                    long t3 = System.nanoTime();

                    // These are microseconds, so the int cast holds for about 35 minutes per step.
                    int tr = (int)((t1 - t0)/1000L);
                    int tp = (int)((t2 - t1)/1000L);
                    int tw = (int)((t3 - t2)/1000L);

                    LOG.log(String.format(
                        "Client frame %d:  tR=%d  tP=%d  tW=%d", f, tr, tp, tw));
                }

                /* Ready for the next frame... */
                ++f;
            }

            /* End the CLIENT's GZIP session. */
            OUT_TO_SERVER.close();
            
            long tb = System.nanoTime();
            LOG.log("Client output: nWrite=" + nWrite);
            LOG.log("Client done: N_FRAMES=" + N_FRAMES);

            // Milliseconds over the whole session, header and close included.
            int tall = (int)((tb - ta)/1000000L);  //times in millisecs
            LOG.log(String.format("Client total t=%d ms.", tall));
        }
        catch (IOException iox)
        {
            LOG.log("Client error:");
            for (StackTraceElement ste : iox.getStackTrace())
                LOG.log(ste.toString());

            /* End the GZIP session here too, so the service is not left waiting. */
            try { OUT_TO_SERVER.close(); } catch (IOException cx) { }
        }
    }


    /**
    ** Write image pixels.
    **/
    private void writePixels(int[] pixels)
    throws IOException
    {
        // The same buffer is refilled and written whole for every frame, always W*H*3 bytes.
        byte[] BGR = BGR_BYTES;
        int b = 0;
        
        /* Rows go from bottom to top, as in a TGA data block. */
        int y = H; //line
        while (y != 0)
        {
            // y runs from H down to 1, so the first row sent is row H-1, the bottom one. With
            // W=419 and y=482, ROW_BASE = 481*419 = 201539.
            int ROW_BASE = (y - 1) * W;

            /* Each pixel becomes three bytes: blue, green, red. */
            int x = 0;
            while (x != W)
            {
                // getRGB packs each pixel as ARGB, so the low byte is blue, then green, then red;
                // the alpha in the top byte is never sent.
                int val = pixels[ROW_BASE + x];

                /* Blue: */
                BGR[b + 0] = (byte)(val);
                val >>= 8;

                /* Green: */
                BGR[b + 1] = (byte)(val);
                val >>= 8;

                /* Red: */
                BGR[b + 2] = (byte)(val);          
                val >>= 8;

                b += 3;
                ++x;
            }
            --y;
        }

        OUT_TO_SERVER.write(BGR);
        nWrite += BGR.length;
    }


    /**
    ** Write a string to the service, in unicode bytes.
    **/
    private void writeString(String s)
    throws IOException
    {
        int N = s.length();
        
        /* Write the length of the string data as an int. */
        writeInt(N);

        /* Write each unicode character as a 4-byte int. */
        int i = 0;
        while (i != N)
        {
            // Each UTF-16 code unit goes as one int from 0 to 65535. A character outside the BMP
            // is sent as two surrogate units, and the length N counts units, not code points.
            writeInt(s.charAt(i) & 0xFFFF);
            ++i;
        }
    }


    /**
    ** Write an integer to the service, low byte first.
    **/
    private void writeInt(int val) throws IOException
    {
        // Low byte first: 419 (0x1A3) is sent as A3 01 00 00, and -1 as FF FF FF FF.
        int i = val;
        BUF[0] = (byte)(i);
        i >>= 8;
        BUF[1] = (byte)(i);
        i >>= 8;
        BUF[2] = (byte)(i);
        i >>= 8;
        BUF[3] = (byte)(i);
        OUT_TO_SERVER.write(BUF);
        
        nWrite += 4;
    }


    /**
    ** Read the fth image.
    **/ 
    protected static BufferedImage getImage(int f)
         throws IOException
    {
        // ImageIO.read throws if the file cannot be read, and returns null if no reader accepts
        // it, in which case run() fails at getRGB.
        return ImageIO.read(imageFile(f));
    }


    /**
    ** Get the fth image-file.
    **/
    protected static File imageFile(int f)
    {
        return new File(imagePath(f));
    }


    /**
    ** Get the fth image-path, relative to the working directory.
    **/
    protected static String imagePath(int f)
    {
        // "%03d" pads to three digits: f=7 gives frames/GRAB_007.png, and f=1000 or more gives
        // four digits.
        final String F_TAG = String.format("%03d", f);
        return "frames/GRAB_" + F_TAG + ".png";
    }
}
