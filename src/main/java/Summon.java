import javax.microedition.lcdui.Graphics;

/**
 * The helper a unit calls in its summon state. The level's summon points are kept as Summon
 * objects too, so a new summon can be placed on one.
 */
public final class Summon extends Actor
{
    // One row per type: asset, maxHp.
    private static final int[] TYPES =
    {
        8, 200,
    };
    // 100 while the owner's summon state runs, 0 while dormant
    public int power;
    public boolean surfaced;
    Unit owner;

    Summon(final int x, final int y)
    {
        this.posX = x;
        this.posY = y;
    }

    public static void preload(final int type)
    {
        // Even entries hold the asset. A type past the last row throws.
        Rng.retainImage(Summon.TYPES[type * 2], 1);
    }

    public static Summon create(final int type, final Actor template)
    {
        final Summon summon = new Summon(template.posX, template.posY);
        summon.altitude = template.altitude;
        summon.spriteId = Summon.TYPES[type * 2];
        summon.maxHp = Summon.TYPES[type * 2 + 1];
        summon.hp = summon.maxHp;
        summon.setBox(summon.spriteId);
        return summon;
    }

    /**
     * The nearest summon point at or below line, else the lowest point of the level.
     */
    public static Summon findSpawnPoint(final int line)
    {
        Summon below = null;
        Summon lowest = null;
        for (int size = Game.level.summons.size(), i = 0; i < size; ++i)
        {
            final Summon point = (Summon)Game.level.summons.elementAt(i);
            // Strict comparisons keep the first point found when two points share a row.
            if (point.posY >= line && (below == null || point.posY < below.posY))
            {
                below = point;
            }
            if (lowest == null || point.posY > lowest.posY)
            {
                lowest = point;
            }
        }
        // This is null only when the level has no summon points.
        return below != null ? below : lowest;
    }

    public void start()
    {
        // The first slot whose hasSummon is true becomes the owner.
        for (int i = 0; i < Unit.slotCount; ++i)
        {
            if (Unit.slots[i].hasSummon())
            {
                this.owner = Unit.slots[i];
                break;
            }
        }
        Game.addEnemy(this);
    }

    public void act()
    {
        // A dormant summon neither moves nor runs finishUpdate.
        if (this.power == 0)
        {
            return;
        }
        this.advanceAlongPath(Actor.stepLength(this.speed));
        // This is computed before the resurfacing below, so a summon that just resurfaced is drawn
        // from the next tick on.
        this.alive = this.surfaced && this.hp > 0;
        // A trip ends once the summon has passed the top of the screen. It then resurfaces one
        // step below the bottom edge.
        if (this.posY < Game.cameraY && !this.isOnScreen())
        {
            this.owner.onSummonReturn();
            // With a 320-pixel screen at camera 0, the search line is 13653 + 1024 = 14677.
            final Summon point = Summon.findSpawnPoint(Game.cameraY + (Game.screenHeight << 10) / 24 + 1024);
            this.posX = point.posX;
            this.posY = point.posY;
            this.surfaced = true;
        }
        this.finishUpdate();
    }

    public void paint(final Graphics g)
    {
        if (this.alive)
        {
            super.paint(g);
        }
    }
}
