package com.lornemex.javacv;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ServiceApp 
{
    private static void log(String msg)
    { 
        System.out.println(msg); 
    }


    /* Our log-message tags. */
    public static final String VSA_TAG = "JAVideoServiceApp";
    private static void logt(String msg)   
    { 
        log(VSA_TAG + msg); 
    }
    
    private static void logc(String msg)
    {
        if (DO_LOGGING) log(msg);
    }


    /*------------------------------------------------------------------------
    | Specify requirements for building the movies.
    --------------------------------------------------------------------------*/
    /* Our version tag. */
    public static final String VERSION_TAG = "2022-06-26";


    /* MP4 suffix. */
    public static final String SUFF = ".mp4";


    /* Job count at which the service stops; -1 means never. */
    private static final int JOB_LIMIT = -1;


    public static final int IMG_TYPE = BufferedImage.TYPE_3BYTE_BGR;


    private static final int TIMEOUT = -1;


    /**
    ** Should we log details?
    **/
    public static boolean DO_LOGGING = false;


    /**
    ** Should we do video encoding?
    **/
    public static boolean DO_VIDEO = true;


    /**
    ** Should we save the frames as PNG files just before encoding?
    **/
    public static boolean DO_FRAMES = false;
    

    /**
    ** Should we run the test client?
    **/
    public static boolean DO_RUN_TEST_CLIENT = false;
    

    /* The test movie path. */
    public static String TEST_PATH;

    
    public static void main(String[] args) 
    throws IOException, InterruptedException, InvocationTargetException
    {
        /* Decode to set the variables: -- check for testing ... */
        processArgs(args);
        
        // The constructor builds the GUI on the event thread and waits, so the log text area
        // exists before any service thread logs.
        ServiceApp videoapp = new ServiceApp();
        videoapp.startServiceApp();
        // The test client runs only after startServiceApp(), since it connects to the service port
        // straight away.
        if (DO_RUN_TEST_CLIENT) videoapp.doRunTestClient();
    }

    /**
    ** Process console arguments.  
    ** -- If the first character is hyphen, then we try to match
    **    what follows against: log, test.
    ** -- Otherwise, the argument is taken as the test movie path.
    **/ 
    private static void processArgs(String[] args)
    {
        boolean log = false;
        boolean test = false;

        String tpath = null;

        if (args != null)
        {
            for (String arg : args)
            {
                if (arg.startsWith("-"))
                {
                    // Any prefix of the switch matches: "-l", "-lo" and "-log" all set logging,
                    // and a lone "-" also matches "-log" first.
                    if ("-log".startsWith(arg)) log = true;
                    else
                    if ("-test".startsWith(arg)) test = true;
                    else
                    {
                        logt(": unknown argument setting: " + arg);
                    }
                }
                else
                {
                    /* For now at least, assume that any non-switch arg  
                     * happens to be a filename... */
                    test = true;
                    // Any non-switch argument also turns testing on; with several, the last one
                    // wins. "clip" becomes "clip.mp4".
                    tpath = arg;
                    if (!arg.endsWith(SUFF))
                    {
                        tpath = arg + SUFF;
                        logt(": test path adjusted: " + tpath);
                    }  
                }
            }
        }

        if (tpath == null) tpath = "test-video.mp4";
        TEST_PATH = tpath;
        // These assignments replace the flags rather than add to them, so the GUI check boxes
        // start from the argument values.
        DO_LOGGING = log;
        DO_RUN_TEST_CLIENT = test;
    }


    /**
    ** Communicate with the GUI...
    **/
    private final Logging LOG = new Logging()
    {
        /**
        ** Output log messages to the text area.
        **/
        public void log(final String msg)
        {
            // log() may be called from any thread; the append is deferred to the event thread, and
            // moving the caret to the end keeps the latest line in view.
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    txtLog.append(msg + "\r\n");
                    txtLog.setCaretPosition(txtLog.getText().length());
                }
            });
        }

        public void logt(String msg)   
        { 
            log(VSA_TAG + msg); 
        }

        public void logc(String msg)
        {
            if (DO_LOGGING) log(msg);
        }
    };


    /**
    ** Instantiate the local value --- AFTER LOG!
    **/
    private final JAVideoServiceThread.VideoRequestHandler VIDEO_REQUEST_HANDLER = makeVideoRequestHandler(LOG);


    /** 
    ** Build the handler for the video jobs.
    **/
    private JAVideoServiceThread.VideoRequestHandler makeVideoRequestHandler(final Logging LOG)
    {
        return new JAVideoServiceThread.VideoRequestHandler()
        {
            /*
             * Process a request to produce a video.
             */
            private final String PFX = "VideoRequestHandler.processRequest()";

            private void log(String msg)   
            { 
                LOG.log(PFX + msg); 
            }


            /**
            ** A specific message for the jobhandler.
            **/
            private final String VJH = " VideoJobHandler:";
            private void logvjhfail(String reason)
            {
                log(VJH + " " + reason);
            }
            
            
            /**
            ** Do the processing for one request.
            ** Synchronized to preserve order and avoid clutter.
            **/
            @Override
            public synchronized void processRequest(Socket ccsckt)
            {
                log(" starts at " + (new Date()) + ".");
                
                /* Build an interactive servlet that uses the 
                 * client-proposed data ... */
                try
                {
                    // The job runs inside the VideoJobHandler constructor. processRequest() is
                    // synchronized, so jobs on this handler run one at a time.
                    new VideoJobHandler(ccsckt, LOG);
                }
                catch (InterruptedException ix)
                {
                    logvjhfail(ix.toString());
                    for (StackTraceElement ste : ix.getStackTrace())
                        LOG.log(ste.toString());
                    Thread.currentThread().interrupt();
                }
                catch (IOException iox)
                {
                    logvjhfail(iox.toString());
                    for (StackTraceElement ste : iox.getStackTrace())
                        LOG.log(ste.toString());
                }

                log(" done.");

                // Reached on failure as well, so a failed job still counts toward JOB_LIMIT.
                notifyJobDone();
            }
        };
    }
    

    /* The server-socket thread. */
    private JAVideoServiceThread serviceThread;


    /* The token-answering thread. */
    private JAVideoServiceCheckThread checkThread;


    /* Indicate that we have processed this many jobs. */
    private int nJobs;


    /**
    ** We create/view this AppService locally; 
    ** this is just a wrapper...
    **/
    public ServiceApp() throws InterruptedException, InvocationTargetException
    {
        /* Build and show the main GUI ... */
        Runnable RUN_SET_UP_GUI = new Runnable()
        {
            public void run()
            {
                makeGUI();
            }
        };

        // invokeAndWait throws an Error if called on the event thread itself, so this constructor
        // must run on another thread.
        EventQueue.invokeAndWait(RUN_SET_UP_GUI);
        
        /* Prepare to serve movies...  Log != null after this. */
        try
        {
            /* No jobs have been done yet. */
            nJobs = 0;

            /* Build the check-thread. */
            checkThread = new JAVideoServiceCheckThread(LOG);
            
            /* The video-service thread. */
            serviceThread = new JAVideoServiceThread(VIDEO_REQUEST_HANDLER, LOG);
        }
        catch (IOException iox)
        {
            // On failure serviceThread stays null, and startServiceApp() and doShutDown() test for
            // that.
            LOG.log("Failed to create MovieServiceThread:" + iox);
        }
    }


    /**
    ** The utility-clients need a LOG ...
    **/
    public Logging getLogging()
    {
        return LOG;
    }


    /**
    ** Start the service.
    **/
    public void startServiceApp()
    {
        // The check thread is started only together with the service thread.
        if (serviceThread != null)
        {
            LOG.logt(" starts at " + (new Date()) + ".");
            serviceThread.start();

            checkThread.start();
        }
        else LOG.logt(" failed to start at " + (new Date()) + ".");
    }

    
    /**
    ** Stop the service -- close the SERVER-SOCKET.
    **/
    public void stopServiceApp()
    {
        try
        {
            /* The check-thread loop should also exit with the server-socket. */
            checkThread.shutDown();
            serviceThread.shutDown();
            LOG.logt(" stop signal sent.");
            
            System.out.println(VSA_TAG + " stop signal sent.");
        }
        catch (IOException iox)
        {
            LOG.logt(" stopServiceApp(): " + iox);
        }
    }


    private void notifyJobDone()
    {
        nJobs++;

        // nJobs starts at 0 and only grows, so a limit of -1 is never matched and the service
        // keeps running.
        if (JOB_LIMIT == nJobs)
        {
            stopServiceApp();
        }
    }


    /**
    ** Shut the service down, if it was created.
    **/ 
    private void doShutDown()
    {
        if (serviceThread != null)
        {
            LOG.logt(" shutting down.");
            stopServiceApp();
        }
    }


    //---------------------------------------------------------------//
    // GUI                                                           //
    //---------------------------------------------------------------//

    private boolean doneOneQuit = false;

    private JFrame frame;

    private JPanel content;

    private JTextArea txtLog;

    private JScrollPane scrollLog;


    private void doQuit()
    {
        // The Quit button and the window listener can both reach here, so only the first call
        // exits.
        if (doneOneQuit)  
        {
            System.out.println("Extra doQuit().");
        }
        else
        {
            doneOneQuit = true;
            System.out.println("Quitting.");
            try
            {
                Thread.sleep(80); //brief pause before exit
            }
            catch (InterruptedException ix)
            {
                Thread.currentThread().interrupt();
            }
            System.exit(0);
        }
    }


    /**
    ** Run the test client on the frames directory.
    **/
    public void doRunTestClient()
    {
        // N=81 means files GRAB_000.png to GRAB_080.png must exist, each at least 419 x 482.
        final int W = 419;
        final int H = 482;
        final int FPS = 50;
        final int N = 81;
        ClientForTesting.startTest(N, W, H, FPS, TEST_PATH, getLogging());
    }


    /* Antialiased text for the log. */
    public static final RenderingHints AA_HINTS = 
        new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
                           RenderingHints.VALUE_TEXT_ANTIALIAS_ON);


    /**
    ** Prefer a nice monospaced font if available.
    **/
    protected Font getLogFont()
    {
        final String NICE_MONOSPACED = "Lucida Console";
        String[] ffnames = 
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        final int NF = ffnames.length;
        int i = 0;
        // ii becomes the index of a match and ends the loop; it stays NF when the font is absent.
        int ii = NF;
        while (i != ii)
        {
            if (ffnames[i].equals(NICE_MONOSPACED)) ii = i;
            else ++i;
        }
        String fname = ii != NF ? NICE_MONOSPACED : "Monospaced";
        return new Font(fname, Font.PLAIN, 12);
    }


    /**
    ** Build and show the main frame.
    **/
    protected void makeGUI()
    {
        makeFrameContent();

        final String TITLE = "JASigning Video Generation Server (" + VERSION_TAG + ")";
        frame = new JFrame(TITLE);
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent wevt)
            {
                // With EXIT_ON_CLOSE the JVM exits just after the closing listeners run, so the
                // service is stopped here rather than in windowClosed().
                doShutDown();
            }

            @Override
            public void windowClosed(WindowEvent wevt)
            {
                doQuit();
            }
        });
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(content);
        frame.pack();
        frame.setVisible(true);
    }


    /**
    ** The log area plus the control box.
    **/
    protected void makeFrameContent()
    {
        content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        txtLog = new JTextArea(24, 80)
        {
            // The hints must be set before super paints the text, or it is drawn without
            // antialiasing.
            @Override
            protected void paintComponent(Graphics g)
            {
                ((Graphics2D) g).setRenderingHints(AA_HINTS);
                super.paintComponent(g);
            }
        };
        txtLog.setFont(getLogFont());
        txtLog.setMargin(new Insets(4, 4, 4, 4));
        scrollLog = new JScrollPane(txtLog);

        final JCheckBox CHKVID = new JCheckBox("Video", true);
        CHKVID.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent cevt)
            {
                DO_VIDEO = CHKVID.isSelected();
            }
        });

        final JCheckBox CHKFRM = new JCheckBox("Frames", false);
        CHKFRM.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent cevt)
            {
                DO_FRAMES = CHKFRM.isSelected();
            }
        });

        // processArgs() runs before the GUI is built, so the box starts out showing the -log
        // setting.
        final JCheckBox CHKLOG = new JCheckBox("Log", DO_LOGGING);
        CHKLOG.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent cevt)
            {
                DO_LOGGING = CHKLOG.isSelected();
            }
        });

        JButton bttntest = new JButton("Test");
        bttntest.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent aevt)
            {
                doRunTestClient();
            }
        });

        JButton bttnquit = new JButton("Quit");
        bttnquit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent aevt)
            {
                // Close the sockets first so the service threads end before System.exit.
                doShutDown();
                doQuit();
            }
        });

        Box boxctrl = Box.createVerticalBox();
        boxctrl.setBorder(BorderFactory.createEtchedBorder());
        boxctrl.add(Box.createRigidArea(new Dimension(0, 4)));
        boxctrl.add(CHKVID);
        boxctrl.add(Box.createRigidArea(new Dimension(0, 4)));
        boxctrl.add(CHKFRM);
        boxctrl.add(Box.createRigidArea(new Dimension(0, 4)));
        boxctrl.add(CHKLOG);
        boxctrl.add(Box.createRigidArea(new Dimension(0, 4)));
        boxctrl.add(bttntest);
        boxctrl.add(Box.createRigidArea(new Dimension(0, 4)));
        boxctrl.add(bttnquit);
        boxctrl.add(Box.createRigidArea(new Dimension(0, 4)));
        boxctrl.add(Box.createVerticalGlue());

        Box boxhpad = Box.createHorizontalBox();
        boxhpad.add(Box.createRigidArea(new Dimension(4, 0)));
        boxhpad.add(boxctrl);

        content.add(scrollLog, BorderLayout.CENTER);
        content.add(boxhpad, BorderLayout.EAST);
    }
}
