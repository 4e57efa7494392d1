package com.lornemex.javacv;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.swing.JTextArea;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
** Sends video jobs to the running service, reads its log window and
** decodes the videos it writes.
**/
class TestJobs
{
    /* The colours of the top and bottom halves of the frames sent. */
    static final Color TOP = new Color(200, 40, 40);
    static final Color BOTTOM = new Color(40, 60, 200);

    static final String JOB_DONE = "VideoRequestHandler.processRequest() done.";


    /**
    ** The components of the given type in the open windows.
    **/
    static <T extends Component> List<T> components(Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        // This is a depth-first walk over every window the application created and all their
        // nested components.
        List<Component> todo = new ArrayList<Component>(List.of(Window.getWindows()));
        while (!todo.isEmpty())
        {
            Component c = todo.remove(todo.size() - 1);
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) todo.addAll(List.of(((Container) c).getComponents()));
        }
        return found;
    }


    static String logText()
    {
        // The first JTextArea found is taken to be the log.
        return components(JTextArea.class).get(0).getText();
    }


    static int count(String text)
    {
        // Quoting makes "." and "()" literal. Limit -1 keeps trailing empty strings, so a match at
        // the very end still counts: "a.b." split on "." gives 3 parts, hence 2 matches.
        return logText().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }


    /**
    ** Wait until the log holds the text at least n times.
    **/
    static void awaitLog(String text, int n) throws InterruptedException
    {
        // The wait is capped at 60 seconds. The assertion then shows the whole log.
        long end = System.currentTimeMillis() + 60000;
        while (count(text) < n && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue("log lacks " + text + ":\n" + logText(), count(text) >= n);
    }


    /**
    ** Send the parts as one gzip stream to the service and wait until it has done the job.
    **/
    static void runJob(byte[]... parts) throws IOException, InterruptedException
    {
        // The log builds up across tests, so the count taken before sending is the baseline and
        // the wait is for one more.
        int done = count(JOB_DONE);
        try (Socket sckt = new Socket("localhost", 41414);
             OutputStream out = new GZIPOutputStream(sckt.getOutputStream()))
        {
            // Closing the stream at the end of the try writes the gzip trailer and closes the
            // socket, which ends the client's input.
            for (byte[] part : parts) out.write(part);
        }
        awaitLog(JOB_DONE, done + 1);
    }


    /**
    ** Little-endian ints.
    **/
    static byte[] ints(int... vals)
    {
        byte[] b = new byte[vals.length * 4];
        for (int i = 0; i != vals.length; ++i)
            for (int k = 0; k != 4; ++k) b[4 * i + k] = (byte)(vals[i] >> (8 * k));
        return b;
    }


    /**
    ** The job's header: frame count, size, frame rate and path.
    **/
    static byte[] header(int n, int w, int h, int fps, String path)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The path length is counted in chars, and each char is sent as its own 4-byte int.
        b.writeBytes(ints(n, w, h, fps, path.length()));
        for (char ch : path.toCharArray()) b.writeBytes(ints(ch));
        return b.toByteArray();
    }


    /**
    ** n frames of BGR rows, bottom-up: BOTTOM colour first, then TOP.
    **/
    static byte[] pixels(int n, int w, int h)
    {
        // Each pixel is 3 bytes, so 2 frames of 32x24 take 4608 bytes.
        byte[] b = new byte[n * w * h * 3];
        for (int i = 0; i != n * h * w; ++i)
        {
            // i / w is the row across all frames, and % h is the row within a frame. The first h /
            // 2 rows are BOTTOM, so for h = 25 that is 12 BOTTOM rows and 13 TOP rows.
            Color c = (i / w) % h < h / 2 ? BOTTOM : TOP;
            b[3 * i] = (byte) c.getBlue();
            b[3 * i + 1] = (byte) c.getGreen();
            b[3 * i + 2] = (byte) c.getRed();
        }
        return b;
    }


    /**
    ** All the frames of a video.
    **/
    static List<BufferedImage> decode(String path) throws Exception
    {
        List<BufferedImage> images = new ArrayList<BufferedImage>();
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path))
        {
            grabber.start();
            // grabImage returns null after the last frame.
            for (Frame f = grabber.grabImage(); f != null; f = grabber.grabImage())
            {
                /* BGR bytes, imageStride bytes a row. */
                ByteBuffer bgr = (ByteBuffer) f.image[0];
                BufferedImage img = new BufferedImage(f.imageWidth, f.imageHeight, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y != f.imageHeight; ++y)
                    for (int x = 0; x != f.imageWidth; ++x)
                    {
                        // imageStride can be larger than 3 * width, so rows are located by the
                        // stride.
                        int i = y * f.imageStride + 3 * x;
                        img.setRGB(x, y, new Color(bgr.get(i + 2) & 0xff, bgr.get(i + 1) & 0xff, bgr.get(i) & 0xff).getRGB());
                    }
                images.add(img);
            }
            grabber.stop();
        }
        return images;
    }


    /**
    ** Is the pixel near the colour (video encoding is lossy)?
    **/
    static boolean near(Color c, int rgb)
    {
        Color p = new Color(rgb);
        // Each channel may differ by less than 30.
        return Math.abs(p.getRed() - c.getRed()) < 30 && Math.abs(p.getGreen() - c.getGreen()) < 30
            && Math.abs(p.getBlue() - c.getBlue()) < 30;
    }
}
