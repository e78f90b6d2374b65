import javax.microedition.lcdui.Graphics;

/**
 * An animation shared by every actor that shows it. state is its playback time in ms.
 */
public final class Attack
{
    // One row per id: asset, frame count, frame ms, and the sprite id of the sub-units that play it.
    private static final int[] TABLE =
    {
        14, 4, 100, 11,
        16, 4, 150, 12,
        14, 2, 50, 11,
    };
    /**
     * One instance per row, made on first use and never dropped.
     */
    private static final Attack[] shared = new Attack[TABLE.length / 4];
    private final int id;
    public int state;
    private int tick = -1;

    private Attack(final int id)
    {
        this.id = id;
    }

    /**
     * id must be below TABLE.length / 4, and any negative id means no animation.
     */
    public static Attack get(final int id)
    {
        if (id < 0)
        {
            return null;
        }
        if (Attack.shared[id] == null)
        {
            Attack.shared[id] = new Attack(id);
            // The image is retained once per animation, not once per actor that shows it.
            Rng.retainImage(Attack.TABLE[id * 4], 1);
        }
        return Attack.shared[id];
    }

    public static void setState(final int id, final int state)
    {
        if (id >= 0)
        {
            Attack.get(id).state = state;
        }
    }

    public int duration()
    {
        // For example, id 1 runs 4 * 150 = 600 ms.
        return Attack.TABLE[this.id * 4 + 1] * Attack.TABLE[this.id * 4 + 2];
    }

    public int partId()
    {
        return Attack.TABLE[this.id * 4 + 3];
    }

    /**
     * Playback advances once a tick, however many actors show the animation.
     */
    void advance(final int ms)
    {
        // Without the tick check, each actor sharing the animation would advance it again in the
        // same tick.
        if (this.tick != Game.ticks)
        {
            this.tick = Game.ticks;
            this.state += ms;
        }
    }

    public void draw(final Graphics g, final int x, final int y)
    {
        // For example, id 0 at state 250 shows row 250 / 100 % 4 = 2, so the animation loops.
        final int row = this.state / Attack.TABLE[this.id * 4 + 2] % Attack.TABLE[this.id * 4 + 1];
        Rng.drawImage(g, x, y, Attack.TABLE[this.id * 4], 0, row);
    }
}
