import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public final class Rng
{
    /**
     * 15 ints per asset. [4] and [5] are the pixel width and height of one cell, [6] the facing
     * directions across the image (0 or 1 means one) and [7] the mount angle in degrees.
     */
    public static int[] assetInfo;
    public static final int[] pointA = new int[2];
    public static final int[] pointB = new int[2];
    private static final Random generator = new Random();
    private static Image[] images;
    private static int[] references;
    private static long soundEnd;

    public static void loadAssets(final DataInputStream dis) throws IOException
    {
        final int count = dis.readShort();
        Rng.assetInfo = new int[count * 15];
        for (int i = 0; i < Rng.assetInfo.length; ++i)
        {
            Rng.assetInfo[i] = dis.readShort();
        }
        Rng.images = new Image[count];
        Rng.references = new int[count];
    }

    public static int random(final int n)
    {
        // n must be positive, or Random.nextInt throws.
        return Rng.generator.nextInt(n);
    }

    public static int randomRange(final int lo, final int hi)
    {
        // Both ends are included. For example, 3..5 can give 3, 4 or 5.
        return lo + Rng.random(hi - lo + 1);
    }

    public static long distanceSq(final int[] a, final int[] b)
    {
        final long dx = a[0] - b[0];
        final long dy = a[1] - b[1];
        // The squares are summed in long.
        return dx * dx + dy * dy;
    }

    /**
     * Rotates by angle degrees. A step s along heading h is rotate(0, s, h), so heading 0 points
     * down the screen and 90 to the right.
     */
    public static int[] rotate(final int x, final int y, final int angle)
    {
        final double a = Math.toRadians(angle);
        final double cos = Math.cos(a);
        final double sin = Math.sin(a);
        final int[] result = new int[2];
        // Rounds half up. For example, rotate(0, 256, 90) gives (256, 0), a step to the right.
        result[0] = (int)Math.floor(x * cos + y * sin + 0.5);
        result[1] = (int)Math.floor(-x * sin + y * cos + 0.5);
        return result;
    }

    /**
     * The heading 0..359 that points along (dx, dy). CLDC has no atan2, so the angle off the
     * nearer axis comes from a polynomial for atan on 0..1, within a tenth of a degree.
     */
    public static int heading(final int dx, final int dy)
    {
        final int ax = Math.abs(dx);
        final int ay = Math.abs(dy);
        if (ax == 0 && ay == 0)
        {
            return 0;
        }
        // t is 0..1. It is 1 when dx and dy have equal size.
        final double t = (double)Math.min(ax, ay) / Math.max(ax, ay);
        // This gives 0 at t = 0 and 45 at t = 1, the angle off the larger axis.
        double angle = 45 * t + t * (1 - t) * (14.02 + 3.8 * t);
        if (ax > ay)
        {
            // When x is larger, the angle was measured off the x axis, so it is turned into one
            // off the down axis. For example, (1, 0) gives 90.
            angle = 90 - angle;
        }
        if (dy < 0)
        {
            // Mirrored for up the screen. For example, (0, -1) gives 180.
            angle = 180 - angle;
        }
        if (dx < 0)
        {
            // Mirrored for left. For example, (-1, 0) gives 270.
            angle = 360 - angle;
        }
        // % 360 turns a value rounded up to 360, such as 359.8, into 0.
        return (int)Math.floor(angle + 0.5) % 360;
    }

    /**
     * Counts the references to an asset and loads its image with the first one.
     */
    public static void retainImage(final int asset, final int count)
    {
        // The count goes up even when the image fails to load.
        Rng.references[asset] += count;
        if (Rng.images[asset] == null)
        {
            try
            {
                Rng.images[asset] = Image.createImage("/" + asset + ".png");
            }
            catch (IOException e)
            {
                // an asset without an image stays unloaded and is not drawn
            }
        }
    }

    /**
     * Draws one cell centred on x, y. The column is frame >> 4 (the facing direction) and the
     * row is frame & 15 (the animation frame).
     */
    public static void drawImage(final Graphics g, final int x, final int y, final int asset, final int transform, final int frame)
    {
        final Image image = Rng.images[asset];
        if (image == null)
        {
            return;
        }
        final int w = Rng.assetInfo[asset * 15 + 4];
        final int h = Rng.assetInfo[asset * 15 + 5];
        // For example, frame 0x23 takes column 2 and row 3. Only rows 0..15 can be reached.
        g.drawRegion(image, (frame >> 4) * w, (frame & 15) * h, w, h, transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Sounds are short tones on channel 0, which is ready again once its last tone has ended.
     */
    public static boolean soundReady(final int channel)
    {
        return System.currentTimeMillis() >= Rng.soundEnd;
    }

    public static void playSound(final int id)
    {
        try
        {
            // MIDI note 60 + id, which is middle C for id 0, played for 100 ms at volume 80.
            Manager.playTone(60 + id, 100, 80);
            // The end time matches the tone's 100 ms.
            Rng.soundEnd = System.currentTimeMillis() + 100;
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }
}
