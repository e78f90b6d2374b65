/*
 * Moves shots and sparks each 50 ms tick and settles their hits. spawn fills speed, damage and
 * lifetime from the type's row in STATS, then inserts the shot into Game's actor list by altitude.
 * act counts down any delay while pinned to its source, turns toward a target if one is given,
 * steps along heading, and expires the shot by lifetime or by leaving the screen before it tests
 * hits. A hostile shot damages the player, and any other shot damages sub-units or passes the hit
 * to a summon's owner.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shots and hit sparks.
 */
public final class Projectile extends Actor
{
    // One row per type: asset, speed in pixels per second, damage, refire interval ms, and
    // lifetime ms, where 0 lasts until the shot leaves the screen.
    private static final int[] STATS =
    {
        1, 240, 10, 150, 0,
        2, 0, 0, 0, 300,
        3, 100, 10, 0, 0,
        4, 120, 8, 200, 0,
        5, 80, 20, 0, 4000,
        7, 90, 6, 0, 0,
        0, 0, 0, 0, 0,
    };
    private Actor source;
    private Actor target;
    private boolean hostile;
    /**
     * Counted down by 50 ms each tick. The shot neither moves on its own nor is painted while this
     * is above 0.
     */
    private int delay;
    /**
     * Counted down while above 0, so 0 means the shot has no time limit.
     */
    private int lifetime;
    // offset from source while the delay runs
    private int sourceX;
    private int sourceY;

    public static int getStat(final int type, final int stat)
    {
        // Stat picks a column of the 5-int row: 0 asset, 1 speed, 2 damage, 3 refire ms, 4
        // lifetime. For example, getStat(0, 3) is 150, the player's refire interval.
        return Projectile.STATS[type * 5 + stat];
    }

    public static void preload(final int type)
    {
        Rng.retainImage(Projectile.getStat(type, 0), 1);
    }

    /**
     * Speed -1 takes the type's own speed. A delayed shot stays hidden and keeps its offset from
     * source until the delay has run. A target, when given, is homed on.
     */
    public static void spawn(final int x, final int y, final int type, final Actor source, final int angle, final int power, final int delay, final int speed, final int layer, final Actor owner, final boolean hostile, final Actor target)
    {
        final Projectile shot = new Projectile();
        shot.posX = x;
        shot.posY = y;
        shot.spriteId = Projectile.getStat(type, 0);
        shot.setBox(shot.spriteId);
        shot.heading = angle;
        shot.facing = angle;
        shot.speed = speed == -1 ? Projectile.getStat(type, 1) : speed;
        // Damage scales with power, so type 4 fired at power 2 deals 20 * 2 = 40.
        shot.damage = Projectile.getStat(type, 2) * power;
        shot.lifetime = Projectile.getStat(type, 4);
        shot.delay = delay;
        shot.altitude = layer;
        shot.hostile = hostile;
        shot.target = target;
        shot.source = source;
        if (source != null)
        {
            // The offset is kept so that act can hold the shot at the same place relative to a
            // moving source during the delay.
            shot.sourceX = x - source.posX;
            shot.sourceY = y - source.posY;
        }
        Game.add(shot);
    }

    public void act()
    {
        if (this.delay > 0)
        {
            this.delay -= 50;
            if (this.source != null)
            {
                this.posX = this.source.posX + this.sourceX;
                this.posY = this.source.posY + this.sourceY;
            }
            return;
        }
        if (this.target != null)
        {
            // Homing turns at most 10 degrees a tick, so a shot with heading 0 and its target at
            // heading 90 needs 9 ticks to face it.
            this.heading = Actor.turn(this.heading, Rng.heading(this.target.posX - this.posX, this.target.posY - this.posY), 10);
            this.facing = this.heading;
        }
        this.advanceAlongPath(Actor.stepLength(this.speed));
        if (this.lifetime > 0)
        {
            this.lifetime -= 50;
            // Type 1 has a lifetime of 300, which runs out on the 6th tick.
            this.active = this.lifetime > 0;
        }
        if (!this.isOnScreen())
        {
            this.active = false;
        }
        // An expired or off-screen shot skips the hit test.
        if (this.active)
        {
            this.hit();
        }
        this.finishUpdate();
    }

    /**
     * Hostile shots hit the player. The player's shots hit parts and summons, never a unit's body.
     */
    private void hit()
    {
        if (this.hostile)
        {
            final Player player = Game.player;
            if (!player.isBusy() && this.overlaps(player))
            {
                player.hit(this.damage);
                this.active = false;
            }
            return;
        }
        // Shots with zero damage, such as type 1, never hit anything.
        if (this.damage <= 0)
        {
            return;
        }
        for (int size = Game.enemies.size(), i = 0; i < size; ++i)
        {
            final Actor enemy = (Actor)Game.enemies.elementAt(i);
            if (!enemy.collidable || !this.overlaps(enemy))
            {
                continue;
            }
            if (enemy instanceof SubUnit)
            {
                final SubUnit sc = (SubUnit)enemy;
                // A sub-unit at 0 hp, or one whose parent is not targetable, lets the shot go on
                // to test the remaining enemies.
                if (sc.hp > 0 && sc.parent.targetable)
                {
                    sc.hp = Math.max(0, sc.hp - this.damage);
                    this.active = false;
                    return;
                }
            }
            else if (enemy instanceof Summon && enemy.alive)
            {
                ((Summon)enemy).owner.onHit(this);
                this.active = false;
                return;
            }
        }
    }

    public void paint(final Graphics g)
    {
        if (this.delay <= 0)
        {
            super.paint(g);
        }
    }
}
