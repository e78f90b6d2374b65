import javax.microedition.lcdui.Graphics;

/**
 * Base of everything that moves in the world. Positions are world units, 1024 to a 24 pixel
 * level column, and angles are degrees with 0 pointing down the screen.
 */
public abstract class Actor
{
    /**
     * World units, 1024 to a 24 pixel column, so one pixel is about 42.7 units.
     */
    public int posX;
    public int posY;
    public int heading;
    public int facing;
    public int speed;
    public int altitude;
    public int halfWidth;
    public int halfHeight;
    public int screenX;
    public int screenY;
    public int offsetX;
    public int offsetY;
    public int spriteId;
    public int hp;
    public int maxHp;
    public int damage;
    public int moveFlags;
    public int pathStep;
    // world x, y pairs
    public int[] path;
    public boolean active = true;
    public boolean collidable;
    public boolean targetable;
    public boolean alive;
    public Attack idleAnim;
    public Attack currentAnim;

    public abstract void act();

    public void paint(final Graphics g)
    {
        if (this.currentAnim != null)
        {
            this.currentAnim.draw(g, this.screenX, this.screenY);
            return;
        }
        // Column from facing goes in the high bits and row 0 in the low four, as drawImage splits
        // frame.
        Rng.drawImage(g, this.screenX, this.screenY, this.spriteId, 0, Game.frameFor(this.facing, this.spriteId) << 4);
    }

    /**
     * Any flags other than 0 place the actor on the bottom edge of the screen, or the top edge
     * with 0x200, at a random x on screen, or the centre x with 0x1000.
     */
    public void setMoveFlags(final int flags)
    {
        this.moveFlags = flags;
        if (flags != 0)
        {
            // Screen width in world units. For example, 240 px gives 240 * 1024 / 24 = 10240.
            final int width = (Game.screenWidth << 10) / 24;
            this.posY = Game.cameraY + ((flags & 0x200) != 0 ? 0 : (Game.screenHeight << 10) / 24);
            this.posX = Game.cameraX + ((flags & 0x1000) != 0 ? width >> 1 : Rng.random(width));
        }
    }

    public void updateScreenPosition()
    {
        // Back from world units to pixels. For example, 2048 units right of the camera gives 2048
        // * 24 >> 10 = 48 px.
        this.screenX = (this.posX + this.offsetX - Game.cameraX) * 24 >> 10;
        this.screenY = (this.posY + this.offsetY - Game.cameraY) * 24 >> 10;
    }

    public boolean isOnScreen()
    {
        // The comparisons are strict, so a box only touching a screen edge counts as off screen.
        return this.posX + this.halfWidth > Game.cameraX && this.posX - this.halfWidth < Game.cameraX + (Game.screenWidth << 10) / 24
            && this.posY + this.halfHeight > Game.cameraY && this.posY - this.halfHeight < Game.cameraY + (Game.screenHeight << 10) / 24;
    }

    public void updateMotion()
    {
        this.facing = Actor.turn(this.facing, this.heading, 15);
    }

    /**
     * Without a path this moves step along heading and returns false. With one it heads for
     * point pathStep and returns true once the last point is reached.
     */
    public boolean advanceAlongPath(final int step)
    {
        if (this.path != null)
        {
            // Point pathStep is stored at index 2 * pathStep, with x first.
            final int dx = this.path[this.pathStep << 1] - this.posX;
            final int dy = this.path[(this.pathStep << 1) + 1] - this.posY;
            this.heading = Rng.heading(dx, dy);
            // The squares are taken in long so that distances above about 46000 units do not
            // overflow int.
            if ((long)dx * dx + (long)dy * dy <= (long)step * step)
            {
                // Within one step the actor lands exactly on the point, without overshooting, and
                // moves no further this call.
                this.posX += dx;
                this.posY += dy;
                ++this.pathStep;
                // After the last point, pathStep is past the end of path, so the path has to be
                // cleared or replaced before this runs again.
                return this.pathStep << 1 >= this.path.length;
            }
        }
        // The point is still out of reach, or there is no path, so the actor steps along heading,
        // which was just aimed at the point.
        final int[] delta = Rng.rotate(0, step, this.heading);
        this.posX += delta[0];
        this.posY += delta[1];
        return false;
    }

    /**
     * Advances the animation shown. A played animation hands back to the idle one once it has
     * run its duration.
     */
    public void animate(final int ms)
    {
        final Attack anim = this.currentAnim;
        if (anim != null)
        {
            anim.advance(ms);
            // state is not reset here. The instance is shared, so a replay has to set state back
            // through setState.
            if (anim != this.idleAnim && anim.state >= anim.duration())
            {
                this.currentAnim = this.idleAnim;
            }
        }
    }

    public void finishUpdate()
    {
        this.updateScreenPosition();
    }

    public void destroy(final int sparks)
    {
        for (int i = 0; i < sparks; ++i)
        {
            Projectile.spawn(this.posX, this.posY, Game.ids[7], null, 180, 1, 0, -1, this.altitude + 1, null, false, null);
        }
        this.active = false;
    }

    public int getHpPercent()
    {
        // maxHp must not be 0. The result rounds down, so 1 of 3 hp gives 33.
        return this.hp * 100 / this.maxHp;
    }

    public static int mountAngle(final int asset)
    {
        // Only the shown index tables are readable here; the asset must be below the asset count
        // read by loadAssets.
        return Rng.assetInfo[asset * 15 + 7];
    }

    /**
     * World units moved in one 50 ms tick at speed pixels per second.
     */
    public static int stepLength(final int speed)
    {
        // For example, 120 px/s is 6 px a tick, which gives 120 * 1024 / 480 = 256 units.
        return speed * 1024 / 480;
    }

    /**
     * Turns from one angle toward another by at most max degrees, the shorter way.
     */
    static int turn(final int from, final int to, final int max)
    {
        // The difference is wrapped into -180..179. For example, from 350 to 10 gives ((-340 %
        // 360) + 540) % 360 - 180 = 20, a turn to the right through 0.
        int delta = ((to - from) % 360 + 540) % 360 - 180;
        if (delta > max)
        {
            delta = max;
        }
        else if (delta < -max)
        {
            delta = -max;
        }
        // Wrapped into 0..359 even when from + delta is negative.
        return ((from + delta) % 360 + 360) % 360;
    }

    /**
     * Sizes the box from the asset's cell, half its width and height in world units.
     */
    final void setBox(final int asset)
    {
        // Dividing by 48 rather than 24 halves the cell. For example, a 24 px cell gives 512
        // units.
        this.halfWidth = (Rng.assetInfo[asset * 15 + 4] << 10) / 48;
        this.halfHeight = (Rng.assetInfo[asset * 15 + 5] << 10) / 48;
    }

    final boolean overlaps(final Actor other)
    {
        // Strict comparisons, so boxes that only touch do not overlap.
        return Math.abs(this.posX - other.posX) < this.halfWidth + other.halfWidth
            && Math.abs(this.posY - other.posY) < this.halfHeight + other.halfHeight;
    }
}
