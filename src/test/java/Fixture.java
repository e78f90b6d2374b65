import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.microemu.app.Headless;

/**
 * Sets up the device and the game statics as Game() does, with tables the tests write.
 */
final class Fixture
{
    // the boss's parts: beam owner, two kind-2 turrets, a second emitter (sprite, kind, x, y, maxHp)
    static final int[][] PARTS = { { 12, 1, -27, 30, 100 }, { 11, 2, -15, 12, 150 }, { 11, 2, 15, 12, 150 }, { 12, 0, 27, 30, 100 } };
    // two volley mounts, fan, ring and the beam pair (x, y, shot type, volley flag, spread)
    static final int[][] MOUNTS = { { 20, -16, 2, -2, 10 }, { -20, -16, 2, -2, 10 }, { 0, -27, 3, 0, 0 }, { 0, 0, 5, 0, 0 }, { 37, 40, 6, 0, 0 }, { -37, 40, 6, 0, 0 } };
    /**
     * Static, so all test classes in one JVM share a single started emulator.
     */
    private static boolean device;

    static void device(final String[] args)
    {
        if (!Fixture.device)
        {
            // Runs only once. Later calls keep the device that is already running.
            Headless.main(args);
            Fixture.device = true;
        }
    }

    /**
     * The shipped assets, a 240x320 screen at camera 0, a level of summon points every 2 rows
     * and the given script.
     */
    static void world(final DataInputStream script) throws IOException
    {
        Fixture.device(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320" });
        Rng.loadAssets(new DataInputStream(Fixture.class.getResourceAsStream("/assets.bin")));
        Game.screenWidth = 240;
        Game.screenHeight = 320;
        Game.cameraY = 0;
        // Clears what earlier tests left registered.
        Game.actors.removeAllElements();
        Game.enemies.removeAllElements();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // Level: a byte, a point count of 400, then x and y shorts per point. y = 8 + 2i puts a
        // point every 2 rows, and x cycles from 2 to 7.
        out.writeByte(10);
        out.writeShort(400);
        for (int i = 0; i < 400; ++i)
        {
            out.writeShort(2 + i % 6);
            out.writeShort(8 + i * 2);
        }
        Game.level = new Level(Fixture.stream(bytes));
        Battle.load(script);
        Game.player = new Player();
    }

    /**
     * A script of paths (x, y pairs) and cues (6 values each).
     */
    static DataInputStream script(final int[][] paths, final int[][] cues) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // Paths: a byte count, then for each path a byte count of points and their x, y shorts.
        // Each path needs an even number of values.
        out.writeByte(paths.length);
        for (int i = 0; i < paths.length; ++i)
        {
            out.writeByte(paths[i].length / 2);
            Fixture.shorts(out, paths[i]);
        }
        // Cues: a short count, then 6 shorts for each cue.
        out.writeShort(cues.length);
        for (int i = 0; i < cues.length; ++i)
        {
            Fixture.shorts(out, cues[i]);
        }
        return Fixture.stream(bytes);
    }

    /**
     * A frame as Unit reads it: threshold, shots, cooldown min and max, [4..15] and message + 1.
     */
    static int[] frame(final int threshold, final int[] states, final int[] actions, final int contact, final int summon, final int message)
    {
        // Seventeen values. States fill [5..10] and actions [11..13], so more than 6 states or 3
        // actions overwrite the next fields. The message is stored plus one, so 0 means none.
        final int[] frame = { threshold, 3, 600, 900, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, contact, summon, message };
        System.arraycopy(states, 0, frame, 5, states.length);
        System.arraycopy(actions, 0, frame, 11, actions.length);
        return frame;
    }

    /**
     * A unit record of the boss's asset, its animations 0 to 2 and moveSpeed 60.
     */
    static byte[] record(final int asset, final int flee, final int[][] frames, final int[][] parts, final int[][] mounts) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // Only asset, flee and the frame, part and mount lists vary between records.
        out.writeByte(0);
        Fixture.shorts(out, new int[] { 0, asset, 10 });
        out.write(new byte[] { -1, 0, 1, 2 });
        Fixture.shorts(out, new int[] { 60, flee });
        out.writeByte(frames.length);
        for (int i = 0; i < frames.length; ++i)
        {
            final int[] f = frames[i];
            out.writeByte(f[0]);
            out.writeByte(f[1]);
            Fixture.shorts(out, new int[] { f[2], f[3] });
            for (int k = 4; k < 16; ++k)
            {
                out.writeByte(f[k]);
            }
            out.writeShort(f[16]);
        }
        // Each part is a short sprite, then kind, x and y as bytes, then a short maxHp, the order
        // SubUnit.load reads.
        out.writeByte(parts.length);
        for (int i = 0; i < parts.length; ++i)
        {
            out.writeShort(parts[i][0]);
            out.write(new byte[] { (byte)parts[i][1], (byte)parts[i][2], (byte)parts[i][3] });
            out.writeShort(parts[i][4]);
        }
        out.writeByte(mounts.length);
        for (int i = 0; i < mounts.length; ++i)
        {
            for (int k = 0; k < 5; ++k)
            {
                out.writeByte(mounts[i][k]);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A unit table of the records, with marker written after it.
     */
    static DataInputStream table(final byte[][] records, final int marker) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        Fixture.shorts(out, new int[] { 0, records.length });
        for (int i = 0; i < records.length; ++i)
        {
            // Each record is prefixed by its length, so a reader can skip records it does not
            // parse.
            out.writeShort(records[i].length);
            out.write(records[i]);
        }
        // Tests read this back to prove the table was consumed exactly to its end.
        out.writeShort(marker);
        return Fixture.stream(bytes);
    }

    /**
     * Loads the records with loadAll and returns slot 0.
     */
    static Unit load(final byte[][] records) throws IOException
    {
        Unit.loadAll(Fixture.table(records, 0));
        return Unit.slots[0];
    }

    static void ticks(final int count)
    {
        for (int i = 0; i < count; ++i)
        {
            Game.tick();
        }
    }

    static int count(final Class type)
    {
        // Counts only Game.actors, not Game.enemies.
        int count = 0;
        for (int i = 0; i < Game.actors.size(); ++i)
        {
            if (type.isInstance(Game.actors.elementAt(i)))
            {
                ++count;
            }
        }
        return count;
    }

    private static void shorts(final DataOutputStream out, final int[] values) throws IOException
    {
        for (int i = 0; i < values.length; ++i)
        {
            out.writeShort(values[i]);
        }
    }

    private static DataInputStream stream(final ByteArrayOutputStream bytes)
    {
        // A snapshot of the bytes written so far; later writes to the buffer are not seen.
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
