/*
 * Starts the program through main with the log flag and a movie path, waits for its one job, then
 * checks the decoded movie and the log window.
 */
package com.lornemex.javacv;

import static com.lornemex.javacv.TestJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.Test;

/**
** The program started through main with its arguments; its JVM is its own.
**/
public class ServiceAppMainTest
{
    @Test
    public void moviePathArgumentRunsTheTestClientOnTheFrames() throws Exception
    {
        ServiceApp.main(new String[] { "-log", "-x", "target/myclip" });
        awaitLog(JOB_DONE, 1);

        List<BufferedImage> frames = decode("target/myclip.mp4");
        assertEquals(81, frames.size());
        BufferedImage first = frames.get(0);
        assertEquals(418, first.getWidth());
        assertEquals(482, first.getHeight());
        // Column 209 is the middle of the 418-pixel width, and rows 100 and 380 lie in the top and
        // bottom halves of the 482 rows.
        assertTrue(near(TOP, first.getRGB(209, 100)));
        assertTrue(near(BOTTOM, first.getRGB(209, 380)));

        // The 81 frames are numbered 0 to 80.
        assertTrue(logText().contains("Video Job Handler frame 80:"));
        for (JCheckBox box : components(JCheckBox.class))
            if (box.getText().equals("Log")) assertTrue(box.isSelected());
    }
}
