/*
 * One ServiceApp runs for the whole class. Each test sends jobs to port 41414 as a gzip stream
 * holding a TestJobs header followed by bottom-up BGR frames, then checks the log window and the
 * decoded movie. Because the tests share the app and its log, a job is awaited by counting a log
 * line before it and waiting for one more. The static flags DO_FRAMES, DO_VIDEO and DO_LOGGING are
 * put back in finally blocks, so later tests see the defaults.
 */
package com.lornemex.javacv;

import static com.lornemex.javacv.TestJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
** Jobs sent to the service as ServiceApp starts it.
**/
public class ServiceAppTest
{
    private static ServiceApp app;

    @BeforeClass
    public static void startService() throws Exception
    {
        app = new ServiceApp();
        app.startServiceApp();
        // VST_TAG followed by the run method's first log line.
        awaitLog("JA Video Service Thread starts.", 1);
    }

    @AfterClass
    public static void stopService()
    {
        app.stopServiceApp();
    }


    @Test
    public void jobGivesMp4WithItsFramesCroppedToEvenSize() throws Exception
    {
        // Width 33 and height 25 are odd, so each drops one pixel; the path gets .mp4 appended.
        runJob(header(3, 33, 25, 25, "target/job"), pixels(3, 33, 25));

        List<BufferedImage> frames = decode("target/job.mp4");
        assertEquals(3, frames.size());
        assertEquals(32, frames.get(0).getWidth());
        assertEquals(24, frames.get(0).getHeight());
    }


    @Test
    public void framesOnWritesTopDownPngsAndAttributes() throws Exception
    {
        ServiceApp.DO_FRAMES = true;
        try
        {
            runJob(header(2, 32, 24, 10, "target/frames-job.mp4"), pixels(2, 32, 24));
        }
        finally
        {
            ServiceApp.DO_FRAMES = false;
        }

        String dir = "target/frames-job.mp4.frames/";
        for (String png : Arrays.asList("Frame00000.png", "Frame00001.png"))
        {
            BufferedImage img = ImageIO.read(new File(dir + png));
            // Rows were sent bottom-up with BOTTOM first, so TOP at (0,0) and BOTTOM at the last
            // pixel (31,23) show that the PNGs are top-down.
            assertEquals(TOP.getRGB(), img.getRGB(0, 0));
            assertEquals(BOTTOM.getRGB(), img.getRGB(31, 23));
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(dir + "Attributes.properties"))
        {
            props.load(in);
        }
        assertEquals("target/frames-job.mp4", props.getProperty("Path"));
        assertEquals("2", props.getProperty("FrameCount"));
        assertEquals("32", props.getProperty("Width"));
        assertEquals("24", props.getProperty("Height"));
        assertEquals("10", props.getProperty("FPS"));
        Properties xml = new Properties();
        try (InputStream in = new FileInputStream(dir + "Attributes.xml"))
        {
            xml.loadFromXML(in);
        }
        assertEquals(props, xml);
    }


    @Test
    public void videoTurnedOffDuringAJobFinishesItsMovie() throws Exception
    {
        int done = count(JOB_DONE);
        ServiceApp.DO_LOGGING = true;
        // The syncFlush flag makes flush push the compressed bytes out, so the service gets the
        // first two frames while the stream stays open.
        try (Socket sckt = new Socket("localhost", 41414);
             OutputStream out = new GZIPOutputStream(sckt.getOutputStream(), true))
        {
            out.write(header(4, 32, 24, 25, "target/video-off"));
            out.write(pixels(2, 32, 24));
            out.flush();
            awaitLog("VideoMaker/Consumer frame 1:", 1);
            // Turned off after the consumer has logged frame 1, so the two frames sent afterwards
            // stay out of the movie, which still holds two frames.
            ServiceApp.DO_VIDEO = false;
            out.write(pixels(2, 32, 24));
        }
        finally
        {
            awaitLog(JOB_DONE, done + 1);
            ServiceApp.DO_VIDEO = true;
            ServiceApp.DO_LOGGING = false;
        }
        assertEquals(2, decode("target/video-off.mp4").size());
    }


    @Test
    public void checkConnectionIsAccepted() throws Exception
    {
        int n = count("check received.");
        // Only a connect and close on port 41415, which the service logs as received.
        new Socket("localhost", 41415).close();
        awaitLog("check received.", n + 1);
    }


    @Test
    public void badPathsFailTheJobAndTheNextJobRuns() throws Exception
    {
        // A header with a one-character path whose int, 0x10000, lies beyond the range of a char.
        runJob(ints(1, 2, 2, 25, 1, 0x10000));
        assertTrue(logText().contains("Invalid string character."));

        /* More frames than the queue holds, for a video that cannot be created. */
        runJob(header(20, 32, 24, 25, "target/no-such-folder/clip"), pixels(20, 32, 24));
        assertTrue(logText().contains("VideoMaker/Consumer failure"));

        // The service keeps serving: a normal job after both failures still yields its movie.
        runJob(header(1, 32, 24, 25, "target/after-bad-path"), pixels(1, 32, 24));
        assertEquals(1, decode("target/after-bad-path.mp4").size());
    }


    @Test
    public void clientEndingEarlyLeavesTheNextJobItsOwnVideo() throws Exception
    {
        byte[] frames = pixels(4, 64, 48);
        // Each 64x48 frame is 9216 bytes, so cutting 1000 bytes off four frames leaves three whole
        // ones, while the header promises ten.
        runJob(header(10, 64, 48, 25, "target/broken"), Arrays.copyOf(frames, frames.length - 1000));
        assertTrue(logText().contains("Client input ends early"));
        assertEquals(3, decode("target/broken.mp4").size());

        // A different size and count show that this job's movie follows its own header, not the
        // broken job's.
        runJob(header(5, 100, 80, 25, "target/good"), pixels(5, 100, 80));
        List<BufferedImage> good = decode("target/good.mp4");
        assertEquals(5, good.size());
        assertEquals(100, good.get(0).getWidth());
        assertEquals(80, good.get(0).getHeight());
    }
}
