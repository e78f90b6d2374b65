import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The game state, the 50 ms loop, the drawing and the keys.
 */
public final class Game extends Canvas implements Runnable
{
    // One pixel a tick, in world units. The camera scrolls down the level by this much.
    public static final int SCROLL = 1024 / 24;
    /**
     * [0] ms before the next attack roll after one was picked, [1] the longer wait, [7] the spark
     * type, [16] the fan shot, [17] the missile, [18] the ring shot, [27] the summon type and
     * [31] the beam mount type.
     */
    public static final int[] ids =
    {
        1500, 3000, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0,
        3, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6,
    };
    // [0] the background, [1] and [2] the HUD, [32] and [33] the beam
    public static final int[] colors =
    {
        0x102040, 0xffffff, 0xffff00, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0xff4000, 0xffc080,
    };
    public static Player player;
    public static int cameraX;
    public static int cameraY;
    public static int screenWidth;
    public static int screenHeight;
    public static Level level;
    public static int mode;
    // the held game actions, a bit each
    public static int keys;
    public static int ticks;
    // every actor but the player, in altitude order
    public static final Vector actors = new Vector();
    /**
     * Always a subset of actors. addEnemy puts an actor in both lists, and tick removes it from
     * both.
     */
    public static final Vector enemies = new Vector();
    private static javax.microedition.media.Player music;

    public Game()
    {
        this.setFullScreenMode(true);
        Game.screenWidth = this.getWidth();
        Game.screenHeight = this.getHeight();
        try
        {
            // A failed load is only printed, and the constructor goes on with whatever was read.
            Rng.loadAssets(new DataInputStream(this.getClass().getResourceAsStream("/assets.bin")));
            // one stream: the unit table, the level, then the script
            final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/level.bin"));
            // This order must match the stream.
            Unit.loadAll(dis);
            Game.level = new Level(dis);
            Battle.load(dis);
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The player is made after loading, because its constructor reads assetInfo. The script
        // starts after that, once units and player exist.
        Game.player = new Player();
        Battle.start();
    }

    public static void addEnemy(final Actor actor)
    {
        Game.add(actor);
        Game.enemies.addElement(actor);
    }

    /**
     * Inserts after every actor at the same altitude or below, so later ones are drawn over.
     */
    public static void add(final Actor actor)
    {
        int i = Game.actors.size();
        // Only higher altitudes are passed over, so among equal ones the newest goes last. For
        // example, 2 added to [1, 2, 2, 5] goes in at index 3.
        while (i > 0 && ((Actor)Game.actors.elementAt(i - 1)).altitude > actor.altitude)
        {
            --i;
        }
        Game.actors.insertElementAt(actor, i);
    }

    public static void preloadEffect(final int type)
    {
        Rng.retainImage(type, 1);
    }

    /**
     * Loops /id.mid in place of the music that was playing.
     */
    public static void playMusic(final int id)
    {
        try
        {
            if (Game.music != null)
            {
                Game.music.close();
            }
            Game.music = Manager.createPlayer(Game.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
            // -1 loops without end.
            Game.music.setLoopCount(-1);
            Game.music.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The image column for facing. An asset with one direction always uses column 0.
     */
    public static int frameFor(final int facing, final int asset)
    {
        final int directions = Rng.assetInfo[asset * 15 + 6];
        if (directions <= 1)
        {
            return 0;
        }
        // Half a sector is added so each column is centred on its angle. For example, with 8
        // directions, facing 350 gives (350 + 22) % 360 * 8 / 360 = 0, and 30 gives 1.
        return ((facing + 180 / directions) % 360 + 360) % 360 * directions / 360;
    }

    public void run()
    {
        while (true)
        {
            final long start = System.currentTimeMillis();
            // tick and paint hold the same lock, so a frame never sees the lists mid-change.
            synchronized (Game.actors)
            {
                Game.tick();
            }
            this.repaint();
            this.serviceRepaints();
            // Only the rest of the 50 ms is slept. A slow tick is followed at once, with no
            // catching up.
            final long wait = 50 - (System.currentTimeMillis() - start);
            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the loop for good.
                    return;
                }
            }
        }
    }

    /**
     * One 50 ms tick. A unit with a path is moved by it alone, and a unit whose act has counted
     * its death is killed.
     */
    static void tick()
    {
        ++Game.ticks;
        Game.cameraY += Game.SCROLL;
        if (Battle.messageTimer > 0)
        {
            Battle.messageTimer -= 50;
        }
        Game.player.act();
        // The loop works on a copy, so actors added during this tick first act in the next one,
        // and those made inactive still finish this pass.
        final Actor[] list = new Actor[Game.actors.size()];
        Game.actors.copyInto(list);
        for (int i = 0; i < list.length; ++i)
        {
            if (list[i] instanceof Unit)
            {
                final Unit unit = (Unit)list[i];
                if (unit.path != null)
                {
                    unit.moveScripted();
                }
                else
                {
                    unit.act();
                }
                if (!unit.alerted)
                {
                    unit.kill();
                }
            }
            else
            {
                list[i].act();
            }
        }
        // Going backwards keeps the indices still to visit unchanged by each removal.
        for (int i = Game.actors.size() - 1; i >= 0; --i)
        {
            final Actor actor = (Actor)Game.actors.elementAt(i);
            if (!actor.active)
            {
                Game.actors.removeElementAt(i);
                Game.enemies.removeElement(actor);
            }
        }
    }

    protected void paint(final Graphics g)
    {
        synchronized (Game.actors)
        {
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            g.setColor(Game.colors[0]);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            for (int size = Game.actors.size(), i = 0; i < size; ++i)
            {
                ((Actor)Game.actors.elementAt(i)).paint(g);
            }
            // The player is not in actors, so it is drawn over all of them.
            Game.player.paint(g);
            g.setColor(Game.colors[1]);
            g.drawString("HP " + Game.player.hp + "  KILLS " + Game.player.kills, 2, 2, Graphics.TOP | Graphics.LEFT);
            // The HUD reads slot 0 every frame, so that slot must always hold a unit.
            final Unit boss = Unit.slots[0];
            String status = "BOSS " + boss.getHpPercent() + "%";
            if (boss.hasSummon())
            {
                status += " PARTS " + boss.getPartsHp() + "%";
            }
            g.drawString(status, Game.screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
            if (Battle.messageTimer > 0)
            {
                g.setColor(Game.colors[2]);
                g.drawString(Battle.message, Game.screenWidth >> 1, Game.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    protected void keyPressed(final int keyCode)
    {
        // One bit per game action. getGameAction gives 0 for keys with no action, and nothing
        // reads bit 0.
        Game.keys |= 1 << this.getGameAction(keyCode);
    }

    protected void keyReleased(final int keyCode)
    {
        Game.keys &= ~(1 << this.getGameAction(keyCode));
    }
}
