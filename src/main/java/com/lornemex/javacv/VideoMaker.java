package com.lornemex.javacv;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/** Consumer:  creates the video (and optionally the frame images) from the frame queue.
*/

public class VideoMaker {

    /**  Logging tag value prepended to all log call strings. */
    public static final String VM_TAG = "VideoMaker/Consumer";

    /**  Log that receives all messages of this generator. */
    private final Logging LOG; 
    private void log(String msg) { LOG.log(msg);  }
    private void logt(String msg) { log(VM_TAG + msg);  }
    private void logc(String msg) { if (ServiceApp.DO_LOGGING) log(msg); }
    private void logct(String msg) { if (ServiceApp.DO_LOGGING) logt(msg); }
    
        // Video parameters
    /** Video frame width (acquired from client). */
    private final int W;    
    /** Video frame height (acquired from client). */
    private final int H;                      
    /** Video frame rate (acquired from client). */
    private final int FPS;  
    /** Path of the video file (acquired from client). */
    private final String MOVIE_PATH;         

        // Frame data queue to synchronize the reader and generator threads
    /** Queue hands frame buffers from the reader.  Worker is the generator which returns 
        the empty frame buffers to the queue for reuse. */
    private final FrameQueue FRAME_QUEUE;
    
    
    
    /**
     * Runs the whole generation on the calling thread; the constructor returns only once the queue
     * is drained and the files are written.
     */
    public VideoMaker(int w, int h, int fps,             // Create and run the generator
                      String mpath, FrameQueue fq, Logging log)
        { LOG = log;
          W = w;
          H = h;
          FPS = fps;
          MOVIE_PATH = mpath;
          FRAME_QUEUE = fq;
          makeVideoFile();
        }

    
    private FFmpegFrameRecorder recorder = null;
    private static final Java2DFrameConverter converter = new Java2DFrameConverter();

    
    /** Takes frames from {@link #FRAME_QUEUE} until it is closed and
        encodes them into an MP4 video file with FFmpeg, and/or writes them as PNG images
        with an attributes file.  Failures are logged. */

    protected void makeVideoFile()
        { try { logt(" starts.");
                int f = 0;
                byte[] fpixels = FRAME_QUEUE.getNextFrame();
                for ( ; null != fpixels; ++f, fpixels = FRAME_QUEUE.getNextFrame())
                    { long t0 = System.nanoTime();
                      BufferedImage FRAME = makeImage(fpixels);
                      
                      // DO_VIDEO and DO_FRAMES are independent, so a run may write the video, the
                      // PNG frames, both or neither.
                      if (ServiceApp.DO_VIDEO) {
                          // The encoder needs even frame dimensions
                          int width = FRAME.getWidth(), height = FRAME.getHeight();
                          // Odd sizes are rounded down. For example, 641x481 becomes 640x480.
                          int okWidth = (width / 2) * 2, okHeight = (height / 2) * 2;
                          // The recorder is created from the first frame, so a job with no frames
                          // writes no video file.
                          if (recorder == null) {
                              // Sets FFmpeg's own console logging to panic level only.
                              avutil.av_log_set_level(avutil.AV_LOG_PANIC);
                              recorder = new FFmpegFrameRecorder(MOVIE_PATH, okWidth, okHeight);
                              recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
                              recorder.setFrameRate(FPS);
                              recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
                              recorder.setFormat("mp4");
                              recorder.start();
                          }
                          BufferedImage cropped = FRAME;
                          // getSubimage(0, 0, ...) keeps the top-left, dropping at most the last
                          // column and the bottom row.
                          if (width != okWidth || height != okHeight) cropped = FRAME.getSubimage(0, 0, okWidth, okHeight);
                          recorder.record(converter.getFrame(cropped));
                      }
                      if (ServiceApp.DO_FRAMES)  putImage(MOVIE_PATH + ".frames", f, FRAME);
                      
                      // Returns the buffer so the reader's allocItem can reuse it.
                      FRAME_QUEUE.freeItem(fpixels);
                      long t1 = System.nanoTime();
                      int tgen = (int)((t1-t0)/1000);
                      logct(String.format(" frame %d:  t-gen=%d", f, tgen));
                    }
                // stop finishes the MP4 file; without it the file is left incomplete.
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                }
                if (ServiceApp.DO_FRAMES) {
                    Properties props = new Properties();
                    props.setProperty("Path", MOVIE_PATH);
                    // f counts the frames actually taken from the queue, which can be fewer than
                    // the client announced.
                    props.setProperty("FrameCount", ""+f);
                    props.setProperty("Width", ""+W);
                    props.setProperty("Height", ""+H);
                    props.setProperty("FPS", ""+FPS);
                    File pFil = new File(MOVIE_PATH + ".frames/Attributes.properties");
                    try (OutputStream oFil = new FileOutputStream(pFil)) {
                        props.store(oFil, "Video Generator Settings");
                    }
                    pFil = new File(MOVIE_PATH + ".frames/Attributes.xml");
                    try (OutputStream oFil = new FileOutputStream(pFil)) {
                        props.storeToXML(oFil, "Video Generator Settings");
                    }
                }
                logt(" done: N=" + f);
             }
          catch (Throwable t) { logt(" failure: " + t.toString());
                                for (StackTraceElement ste : t.getStackTrace())  log(ste.toString());
                                // Exceptions from close are ignored so that the failure already
                                // logged is the one reported.
                                if (recorder != null)  try { recorder.close(); } catch (Exception x) { }
                              }
        }

    /** Makes one image of the current frame content.
        <p> The pixel data holds 3 bytes per pixel, stored in BGR order, with the
        rows in bottom-up order; the rows are copied into the image top-down.
    */
    
    private BufferedImage makeImage(byte[] pixels) throws IOException
        { BufferedImage bimg = new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR);
          byte[] imgbytes = ((DataBufferByte) bimg.getRaster().getDataBuffer()).getData();
          // The source is packed with no row padding, so a row is exactly W*3 bytes.
          final int ROW_SZ = W * 3;
          final int TOTAL_SZ = H * ROW_SZ;
          final int LAST_ROW_IX = TOTAL_SZ - ROW_SZ;
          for (int y = 0;  y != H;  ++y)
            { final int P_BASE = y * ROW_SZ;    // Start of frame pixel data
              // For example, with H=3, source row 0 goes to offset 2*ROW_SZ (the image's last row)
              // and row 2 goes to offset 0.
              final int IMG_BASE = LAST_ROW_IX - P_BASE;   // Turns out to be -P_BASE + constant
              System.arraycopy(pixels, P_BASE, imgbytes, IMG_BASE, ROW_SZ); }
          return bimg;
        }

    /** Creates/overwrites the file for the numbered frame image */

    protected static void putImage(String DIR, int f, BufferedImage bimg)
        throws IOException
        {   ImageIO.write(bimg, "png", imageFile(DIR, f)); }

    /** Returns the file of the numbered frame image in the given directory,
        creating the path for the first frame. */
    
    protected static File imageFile(String DIR, int f)
        { File FIL = new File(imagePath(DIR, f));
          if(f == 0)  FIL.mkdirs();
          return FIL;
        }

    /** Returns the path of the numbered frame image in the given directory. */

    protected static String imagePath(String DIR, int f) 
        { String F_TAG = String.format("%05d", f);
          // For example, frame 7 gives "Frame00007.png"; the zero padding keeps names in frame
          // order up to 99999.
          return DIR + "/Frame" + F_TAG + ".png"; 
        }

}
