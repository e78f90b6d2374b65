import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A part mounted on a unit: a turret, a beam owner. The unit's hp is the sum of its parts.
 */
public final class SubUnit extends Actor
{
    public int kind;
    // mount offset in pixels, y up
    private int mountX;
    public int mountY;
    final Unit parent;

    private SubUnit(final Unit parent)
    {
        this.parent = parent;
    }

    public static SubUnit load(final DataInputStream dis, final Unit parent) throws IOException
    {
        // Fields are read in the order Fixture.record writes them: a short sprite, three signed
        // bytes for kind and mount offset, then a short maxHp.
        final SubUnit sc = new SubUnit(parent);
        sc.spriteId = dis.readShort();
        sc.kind = dis.readByte();
        sc.mountX = dis.readByte();
        sc.mountY = dis.readByte();
        sc.maxHp = dis.readShort();
        Rng.retainImage(sc.spriteId, 1);
        sc.setBox(sc.spriteId);
        return sc;
    }

    /**
     * Registers the parts after their parent, so they are drawn over it.
     */
    public static void spawnAll(final Unit parent, final Vector children)
    {
        for (int size = children.size(), i = 0; i < size; ++i)
        {
            final SubUnit sc = (SubUnit)children.elementAt(i);
            // Every spawn restores full hp, so a part wrecked in an earlier life comes back whole.
            sc.hp = sc.maxHp;
            sc.active = true;
            sc.collidable = true;
            sc.altitude = parent.altitude;
            // Placed before registering, so its first frame already shows it at its mount.
            sc.follow();
            Game.addEnemy(sc);
        }
    }

    public void act()
    {
        // Once the parent is inactive, the part deactivates without moving again.
        if (!this.parent.active)
        {
            this.active = false;
            return;
        }
        this.follow();
        this.animate(50);
        this.finishUpdate();
    }

    private void follow()
    {
        // Pixels become position units at 1024/24 each, so mountX -27 gives -1152. mountY is
        // subtracted because it counts upward: 30 puts the part 1280 above the parent.
        this.posX = this.parent.posX + (this.mountX << 10) / 24;
        this.posY = this.parent.posY - (this.mountY << 10) / 24;
        this.facing = this.parent.facing;
    }

    public void paint(final Graphics g)
    {
        // a wrecked part is not drawn until a summon heals it
        if (this.hp > 0)
        {
            super.paint(g);
        }
    }

    public void play(final Attack attack)
    {
        attack.state = 0;
        this.currentAnim = attack;
    }

    public void clearSubUnitFlags()
    {
        this.active = false;
        this.collidable = false;
    }
}
