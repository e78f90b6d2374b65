import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level script: paths, the cues that units' events run, and the messages on screen.
 */
public final class Battle
{
    private static final String[] MESSAGES =
    {
        "WARNING: HUGE ENEMY",
        "DESTROY ITS TURRETS",
        "IT IS ANGRY",
        "IT CALLS FOR HELP",
    };
    // per path, x, y pairs in pixels relative to the screen when assigned
    private static int[][] paths;
    // 6 per cue: event, source slot, command, target slot, a, b
    private static int[] cues;
    private static boolean[] done;
    public static String message;
    // ms the message stays on screen
    public static int messageTimer;

    public static void load(final DataInputStream dis) throws IOException
    {
        // Counts are signed, read as a byte for paths and as a short for cues, and every point is
        // a short.
        Battle.paths = new int[dis.readByte()][];
        for (int i = 0; i < Battle.paths.length; ++i)
        {
            Battle.paths[i] = new int[dis.readByte() * 2];
            for (int j = 0; j < Battle.paths[i].length; ++j)
            {
                Battle.paths[i][j] = dis.readShort();
            }
        }
        Battle.cues = new int[dis.readShort() * 6];
        for (int i = 0; i < Battle.cues.length; ++i)
        {
            Battle.cues[i] = dis.readShort();
        }
        // done is rebuilt on every load, so every cue can run again after a reload.
        Battle.done = new boolean[Battle.cues.length / 6];
        Battle.messageTimer = 0;
    }

    /**
     * Runs the cues of the battle start, event 0, whatever their source.
     */
    public static void start()
    {
        Battle.run(0, -1);
    }

    /**
     * Events: 100 the unit left the screen, 101 it is on screen, 104 its path ended.
     */
    public static void trigger(final int event, final Unit unit)
    {
        for (int i = 0; i < Unit.slotCount; ++i)
        {
            // A unit held in several slots runs the cues of each of its slots.
            if (Unit.slots[i] == unit)
            {
                Battle.run(event, i);
            }
        }
    }

    /**
     * Each cue runs once.
     */
    private static void run(final int event, final int slot)
    {
        for (int i = 0; i < Battle.done.length; ++i)
        {
            final int base = i * 6;
            // A negative slot, as start passes, matches cues of any source.
            if (Battle.done[i] || Battle.cues[base] != event || slot >= 0 && Battle.cues[base + 1] != slot)
            {
                continue;
            }
            // The cue is marked before its command runs, so it cannot run twice even if the
            // command leads back here.
            Battle.done[i] = true;
            // The target slot is read for every cue, message cues too, so it must be a valid slot
            // index.
            final Unit target = Unit.slots[Battle.cues[base + 3]];
            final int a = Battle.cues[base + 4];
            final int b = Battle.cues[base + 5];
            switch (Battle.cues[base + 2])
            {
                case 1:
                {
                    target.spawnAt(a, b);
                    break;
                }
                case 2:
                {
                    final int[] points = Battle.paths[a];
                    target.path = new int[points.length];
                    for (int j = 0; j < points.length; j += 2)
                    {
                        // The points become fixed world points at this moment. For example, (48,
                        // 24) with the camera at (0, 10000) gives (2048, 11024), which then scroll
                        // past like the level.
                        target.path[j] = Game.cameraX + (points[j] << 10) / 24;
                        target.path[j + 1] = Game.cameraY + (points[j + 1] << 10) / 24;
                    }
                    target.pathStep = 0;
                    break;
                }
                case 3:
                {
                    target.setProp(a, b);
                    break;
                }
                case 4:
                {
                    target.clearSubUnitFlags();
                    break;
                }
                case 5:
                {
                    target.resetState();
                    break;
                }
                case 6:
                {
                    Battle.showMessage(a, b != 0);
                    break;
                }
            }
        }
    }

    /**
     * A held message stays until the next one, any other for 3 s.
     */
    public static void showMessage(final int id, final boolean hold)
    {
        // id must be 0..3.
        Battle.message = Battle.MESSAGES[id];
        // A held message loses only 50 ms a tick, so it lasts until replaced.
        Battle.messageTimer = hold ? Integer.MAX_VALUE : 3000;
    }
}
