import javax.microedition.lcdui.Canvas;

/**
 * The player's ship, near the top of the screen and shooting down at the units.
 */
public final class Player extends Actor
{
    public int kills;
    // ms left while the player is down
    private int busyTimer;
    private int fireTimer;

    public Player()
    {
        this.spriteId = 6;
        this.setBox(6);
        Rng.retainImage(6, 1);
        Projectile.preload(0);
        this.maxHp = 100;
        this.hp = 100;
        this.altitude = 60;
        // centred under the top bar, asset 190
        this.posX = Game.cameraX + (Game.screenWidth << 9) / 24;
        // One player half height below the bar, in pixels, then into world units. For example, a
        // 20 px bar and a 16 px ship give 28 px, which is 1194 units.
        this.posY = Game.cameraY + (Rng.assetInfo[190 * 15 + 5] + (Rng.assetInfo[6 * 15 + 5] >> 1) << 10) / 24;
        this.finishUpdate();
    }

    public boolean isBusy()
    {
        return this.busyTimer > 0;
    }

    /**
     * At 0 hp the player is down for 2000 ms, during which nothing hits it and the units wait.
     */
    public void hit(final int damage)
    {
        // Hits while down are ignored entirely.
        if (this.isBusy())
        {
            return;
        }
        this.hp -= damage;
        if (this.hp <= 0)
        {
            this.hp = 0;
            // 2000 ms is 40 ticks.
            this.busyTimer = 2000;
        }
    }

    public void act()
    {
        // the player scrolls with the camera
        this.posY += Game.SCROLL;
        if (this.busyTimer > 0)
        {
            this.busyTimer -= 50;
            if (this.busyTimer <= 0)
            {
                // The player comes back at full hp.
                this.hp = this.maxHp;
            }
        }
        // 256 units a tick on each axis held, so diagonal moves are faster.
        final int step = Actor.stepLength(120);
        final int keys = Game.keys;
        if ((keys & 1 << Canvas.LEFT) != 0)
        {
            this.posX -= step;
        }
        if ((keys & 1 << Canvas.RIGHT) != 0)
        {
            this.posX += step;
        }
        if ((keys & 1 << Canvas.UP) != 0)
        {
            this.posY -= step;
        }
        if ((keys & 1 << Canvas.DOWN) != 0)
        {
            this.posY += step;
        }
        // kept within the screen
        this.posX = Math.max(Game.cameraX + this.halfWidth, Math.min(this.posX, Game.cameraX + (Game.screenWidth << 10) / 24 - this.halfWidth));
        this.posY = Math.max(Game.cameraY + this.halfHeight, Math.min(this.posY, Game.cameraY + (Game.screenHeight << 10) / 24 - this.halfHeight));
        // The timer keeps going down while fire is not held, so the first shot after a pause goes
        // out at once.
        this.fireTimer -= 50;
        if ((keys & 1 << Canvas.FIRE) != 0 && !this.isBusy() && this.fireTimer <= 0)
        {
            // The shot heads 0, down the screen, and sits one layer under the player so the ship
            // draws over it.
            Projectile.spawn(this.posX, this.posY, 0, this, 0, 1, 0, -1, this.altitude - 1, this, false, null);
            // 150 ms gives a shot every third tick.
            this.fireTimer = Projectile.getStat(0, 3);
        }
        this.finishUpdate();
    }
}
