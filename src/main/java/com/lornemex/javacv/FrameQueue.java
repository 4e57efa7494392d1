package com.lornemex.javacv;

import java.util.concurrent.LinkedBlockingQueue;

/* 
 * A queue of frame pixel buffers, with recycling of free buffers.
 */
public class FrameQueue
{   
    /* A default frame-queue capacity. */
    private static final int STD_CAPACITY = 16;

    /* The per-frame buffer size. Same for all frames. */
    private final int FRAME_SIZE;

    /* The pixel-data buffer queue capacity. */
    private final int CAPACITY;

    /* Where the buffers get buffered. */
    private final LinkedBlockingQueue<byte[]> PIXEL_DATA_QUEUE;

    /* Where buffers get recycled: poll() and put(). */
    private final LinkedBlockingQueue<byte[]> FREE_QUEUE;

    /* We indicate the end of the queue-data with another byte[]. */
    private final byte[] Q_TERMINATOR;
    
    /* Insist that we don't keep adding stuff after closing. */
    private volatile boolean queueIsClosed;


    /**
     * Uses the default capacity of 16 queued frames.
     */
    public FrameQueue(int fsz)
    {
        this(fsz, STD_CAPACITY);
    }

    /**
     * A capacity of zero or less gives an unbounded queue. A positive one makes addFrame() block
     * while the queue is full.
     */
    public FrameQueue(int fsz, int cpcty)
    {
        FRAME_SIZE = fsz;
        CAPACITY = cpcty;

        /* Where the free buffers live. */
        FREE_QUEUE = new LinkedBlockingQueue<byte[]>();

        /* Where the buffers get buffered. */
        PIXEL_DATA_QUEUE = 0 < CAPACITY? new LinkedBlockingQueue<byte[]>(CAPACITY) 
                                       : new LinkedBlockingQueue<byte[]>();
        /* How the readers will detect that it's finished.  Note that no 
         * other buffer in the queue can have the same identity. */
        Q_TERMINATOR = new byte[0];

        queueIsClosed = false;
    }


    /* If no buffers are there to recycle, we generate new ones. */
    public byte[] allocItem()
    {
        // Recycled buffers are returned as they are, so freeItem() should only be given buffers of
        // FRAME_SIZE bytes.
        byte[] item = FREE_QUEUE.poll();
        if (item == null)
            item = new byte[FRAME_SIZE];

        return item;    
    }


    /* Recycle a buffer. */
    public void freeItem(byte[] item)
    throws InterruptedException
    {
        FREE_QUEUE.put(item);
    }


    /* Another frame-buffer ready for use. */
    public void addFrame(byte[] fpixels)
    throws InterruptedException 
    {
        // closeQueue() adds the terminator before setting the flag, so the terminator itself
        // always gets past this test.
        if (!queueIsClosed)
        {
            PIXEL_DATA_QUEUE.put(fpixels);
        }
        else System.out.println("FrameQueue: ignore addFrame() after queue is closed.");
    }


    /* Caller indicates that it is done. */
    public void closeQueue() throws InterruptedException
    {
        // The terminator must go in before the flag is set; reversed, it would be refused and
        // readers would wait in getNextFrame() forever. On a full bounded queue this waits for a
        // reader to take a frame.
        addFrame(Q_TERMINATOR);
        queueIsClosed = true;
    }


    /* Consumer indicates that it is done: drop the queued frames and any added later. */
    public void abandonQueue()
    {
        // Setting the flag first stops addFrame() from queueing new frames while the queue is
        // cleared.
        queueIsClosed = true;
        PIXEL_DATA_QUEUE.clear();
    }


    /* Wait for the next available frame; null once the queue is closed. */
    public byte[] getNextFrame() throws InterruptedException
    {
        byte[] fpixels = null;
        // Blocks until a frame or the terminator arrives. The test is by identity, so an empty
        // frame buffer is still a frame.
        byte[] PIXELS = PIXEL_DATA_QUEUE.take();

        /* The default-initialized fpixels is null, and we exit when PIXELS equals 
         * the (same singular) terminator array, so we don't of course have to test 
         * its content. */
        if (PIXELS != Q_TERMINATOR) 
            fpixels = PIXELS;

        return fpixels;
    }

}
