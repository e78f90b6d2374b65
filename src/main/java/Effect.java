import javax.microedition.lcdui.Graphics;

/**
 * A moving picture with no collision, such as the fan a unit sends up in its state 4.
 */
public final class Effect extends Actor
{
    private int delay;

    /**
     * The image is asset type. flags place the effect as setMoveFlags does.
     */
    public static void spawn(final int flags, final int type, final int heading, final int delay, final int layer)
    {
        final Effect effect = new Effect();
        effect.spriteId = type;
        effect.setBox(type);
        effect.setMoveFlags(flags);
        effect.heading = heading;
        effect.facing = heading;
        // A fixed 120 px/s, which is 256 units a tick.
        effect.speed = 120;
        effect.delay = delay;
        effect.altitude = layer;
        Game.add(effect);
    }

    public void act()
    {
        // Each tick takes 50 ms off the delay, so a delay of 200 waits 4 ticks without moving or
        // being drawn.
        if (this.delay > 0)
        {
            this.delay -= 50;
            return;
        }
        // An effect has no path, so it moves along heading and is dropped the first tick its box
        // leaves the screen.
        this.advanceAlongPath(Actor.stepLength(this.speed));
        if (!this.isOnScreen())
        {
            this.active = false;
        }
        this.finishUpdate();
    }

    public void paint(final Graphics g)
    {
        if (this.delay <= 0)
        {
            super.paint(g);
        }
    }
}
