/*
 * Tests the boss unit against records built by Fixture: table loading, spawning body and parts,
 * scripted and state-driven movement, volleys, summons, painting and hp reporting. Each test loads
 * records into the unit slots with an empty battle script, spawns a unit and drives Game.tick,
 * then reads Game.actors, Game.enemies, Battle.messageTimer and the player's kills. Positions are
 * fixed point, pixels times 1024 divided by 24, so 120 px is 5120.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class UnitTest
{
    /**
     * Empty weight list: a frame built with it sets no state or action weights.
     */
    private static final int[] NONE = {};

    @Before
    public void setUp() throws IOException
    {
        Fixture.world(Fixture.script(new int[0][], new int[0][]));
    }

    /**
     * Loads one boss record (asset 9, flee 420) with the four shared parts and six mounts into
     * slot 0.
     */
    private static Unit boss(final int[][] frames) throws IOException
    {
        return Fixture.load(new byte[][] { Fixture.record(9, 420, frames, Fixture.PARTS, Fixture.MOUNTS) });
    }

    private static SubUnit part(final int index)
    {
        // spawnAt registers the body first and then each part in record order, so part i sits at
        // enemies index i + 1.
        return (SubUnit)Game.enemies.elementAt(index + 1);
    }

    private static void wreckParts()
    {
        for (int i = 0; i < 4; ++i)
        {
            UnitTest.part(i).hp = 0;
        }
    }

    @Test
    public void loadAllKeepsSevenUnitsAndSkipsTheRest() throws IOException
    {
        // Nine records, of which the first seven are real units; the table's length prefixes let
        // loadAll pass the last two.
        final byte[][] records = new byte[9][];
        for (int i = 0; i < 7; ++i)
        {
            records[i] = Fixture.record(9, 420, new int[][] { Fixture.frame(100, NONE, NONE, 0, 0, 0) }, Fixture.PARTS, Fixture.MOUNTS);
        }
        // not unit records: parsing them would run past the table
        records[7] = new byte[] { 1, 2, 3 };
        records[8] = new byte[] { 4 };
        final DataInputStream dis = Fixture.table(records, 0x7777);
        Unit.loadAll(dis);
        // Only seven slots are filled, and the stream must stop exactly at the marker written
        // after the table.
        assertEquals(7, Unit.slotCount);
        assertNotNull(Unit.slots[6]);
        assertEquals(0x7777, dis.readShort());
    }

    @Test
    public void constructorParsesOnlyTheRecordAtIndex() throws IOException
    {
        final byte[] drone = Fixture.record(13, 300, new int[][] { Fixture.frame(100, NONE, NONE, 0, 0, 0) }, Fixture.PARTS, Fixture.MOUNTS);
        final DataInputStream dis = Fixture.table(new byte[][] { { 1, 2, 3 }, drone, { 4 } }, 0x7777);
        // Index 1 picks the middle record; the short records on both sides are skipped by their
        // lengths.
        final Unit unit = new Unit(dis, 1);
        assertEquals(0x7777, dis.readShort());
        unit.spawnAt(0, 180);
        // asset 13 is 32 pixels wide
        assertEquals((32 << 10) / 24, unit.halfWidth);
    }

    @Test
    public void spawnAtRegistersBodyThenPartsOnceAndRepointsAnEngagedUnit() throws IOException
    {
        final Unit unit = UnitTest.boss(new int[][] { Fixture.frame(100, NONE, NONE, 0, 0, 0) });
        // spawnAt(0x1000, 180) sets each part's hp from its maxHp and places the unit at 120 px,
        // 320 px: the centre of the 240-wide screen.
        unit.spawnAt(0x1000, 180);
        // The body plus four parts.
        assertEquals(5, Game.enemies.size());
        assertSame(unit, Game.enemies.elementAt(0));
        assertSame(unit, Game.actors.elementAt(0));
        assertEquals(150, UnitTest.part(1).hp);
        // Asset 9 gives 64 and 48 pixels, 2730 and 2048 units.
        assertEquals((64 << 10) / 24, unit.halfWidth);
        assertEquals((48 << 10) / 24, unit.halfHeight);
        assertEquals((120 << 10) / 24, unit.posX);
        assertEquals((320 << 10) / 24, unit.posY);
        assertTrue(unit.engaged && unit.alerted && unit.collidable && unit.targetable);
        // A second spawnAt on an engaged unit only moves and turns it: actors still holds five
        // entries.
        unit.spawnAt(0x200, 90);
        assertEquals(5, Game.actors.size());
        assertEquals(0, unit.posY);
        assertEquals(90, unit.heading);
    }

    @Test
    public void moveScriptedEndsPathsAndParksUnitsThatLeave() throws IOException
    {
        // Event 0 runs actions 1 to 3 on slot 0, spawning it at (0x1000, 180) and starting path 0;
        // event 104 runs action 3 with 2, 0; event 100 runs action 6.
        Battle.load(Fixture.script(new int[][] { { 120, 200 } }, new int[][] { { 0, 0, 1, 0, 0x1000, 180 }, { 0, 0, 2, 0, 0, 0 }, { 0, 0, 3, 0, 1, 60 }, { 104, 0, 3, 0, 2, 0 }, { 100, 0, 6, 0, 0, 0 } }));
        final Unit unit = UnitTest.boss(new int[][] { Fixture.frame(100, NONE, NONE, 0, 0, 0) });
        Battle.start();
        // Ticks until the scripted path ends, at most 100.
        for (int i = 0; i < 100 && unit.path != null; ++i)
        {
            Game.tick();
        }
        assertNull(unit.path);
        // 104 ran its cue, and the unit has not fired while its path moved it
        assertFalse(unit.targetable);
        assertEquals(0, Fixture.count(Projectile.class));
        // act takes over: the first frame is entered and the unit fires from on screen
        Game.tick();
        assertEquals(6, Fixture.count(Projectile.class));
        // A path straight up to y -40000 at speed 200 takes the unit off the top; with flag 0x100
        // set it is parked at x -5120 (-120 px) and the flag is cleared.
        unit.path = new int[] { unit.posX, -40000 };
        unit.speed = 200;
        unit.moveFlags = 0x100;
        for (int i = 0; i < 100 && unit.posX != -5120; ++i)
        {
            Game.tick();
        }
        assertEquals(-5120, unit.posX);
        assertEquals(0, unit.moveFlags & 0x100);
        // A positive timer shows event 100's cue ran once the unit left.
        assertTrue(Battle.messageTimer > 0);
    }

    @Test
    public void actRunsStatesSwitchesFramesAndCountsDeathOnce() throws IOException
    {
        // state 1 only; the second frame at 50 percent shows message 0
        final int[] state1 = { 0, 100 };
        // Parts total 100 + 150 + 150 + 100 = 500 hp; the second frame takes over at 50 percent.
        final Unit unit = UnitTest.boss(new int[][] { Fixture.frame(100, state1, NONE, 0, 0, 0), Fixture.frame(50, state1, NONE, 0, 0, 1) });
        unit.spawnAt(0x1000, 180);
        int i = 0;
        // State 1 parks the unit at -5120 within 10 ticks; it then comes back on screen.
        for (; i < 10 && unit.posX != -5120; ++i)
        {
            Game.tick();
        }
        assertEquals(-5120, unit.posX);
        for (; i < 100 && unit.posX == -5120; ++i)
        {
            Game.tick();
        }
        assertTrue(unit.isOnScreen());
        // it rises off the top, and the next state 1 parks it again
        for (; i < 400 && unit.posX != -5120; ++i)
        {
            Game.tick();
        }
        assertEquals(-5120, unit.posX);
        // Still 0: at full hp the second frame and its message have not been entered.
        assertEquals(0, Battle.messageTimer);
        for (int k = 0; k < 4; ++k)
        {
            // Half of each part: 250 of 500 is 50 percent, which meets the second frame's
            // threshold.
            UnitTest.part(k).hp = UnitTest.part(k).maxHp / 2;
        }
        for (i = 0; i < 400 && Battle.messageTimer == 0; ++i)
        {
            Game.tick();
        }
        assertTrue(Battle.messageTimer > 0);
        UnitTest.wreckParts();
        Fixture.ticks(2);
        // With every part at 0 the unit dies: one kill, and body and parts leave actors.
        assertEquals(1, Game.player.kills);
        assertFalse(Game.actors.contains(unit));
        assertEquals(0, Fixture.count(SubUnit.class));
        // act on the dead unit does not count it again.
        unit.act();
        assertEquals(1, Game.player.kills);
    }

    @Test
    public void state4HoldsStillAfterItsEffectsBeforeLeaving() throws IOException
    {
        // states 4 and 5: a roll during state 4's wait would start a sweep from stale values
        final Unit unit = UnitTest.boss(new int[][] { Fixture.frame(100, new int[] { 0, 0, 0, 0, 50, 50 }, NONE, 0, 0, 0) });
        unit.spawnAt(0x1000, 180);
        // Waits up to 2000 ticks for state 4's three effects; the position sampled then must hold
        // for 19 more ticks.
        for (int i = 0; i < 2000 && Fixture.count(Effect.class) < 3; ++i)
        {
            Game.tick();
        }
        assertEquals(3, Fixture.count(Effect.class));
        final int x = unit.posX;
        final int y = unit.posY;
        Fixture.ticks(19);
        assertEquals(x, unit.posX);
        assertEquals(y, unit.posY);
    }

    @Test
    public void actRollsAnActionAndFiresIt() throws IOException
    {
        // state 0 enters and wanders, and action 8 is always picked in its holding sub-state
        final Unit unit = UnitTest.boss(new int[][] { Fixture.frame(100, new int[] { 100 }, new int[] { 0, 100 }, 0, 0, 0) });
        unit.spawnAt(0x1000, 180);
        // Stat 0 of the missile type is compared with each actor's spriteId, so any missile in
        // actors marks the action as fired.
        final int missile = Projectile.getStat(Game.ids[17], 0);
        boolean fired = false;
        for (int i = 0; i < 300 && !fired; ++i)
        {
            Game.tick();
            for (int k = 0; k < Game.actors.size(); ++k)
            {
                fired |= ((Actor)Game.actors.elementAt(k)).spriteId == missile;
            }
        }
        assertTrue(fired);
    }

    @Test
    public void fireVolleyFiresEachVolleyMountAtOneAngleAndPlaysAttackC() throws IOException
    {
        final Unit unit = UnitTest.boss(new int[][] { Fixture.frame(100, NONE, NONE, 0, 0, 0) });
        unit.spawnAt(0x1000, 180);
        unit.fireVolley();
        // 3 shots from each of the two volley mounts
        assertEquals(6, Fixture.count(Projectile.class));
        // one heading a mount: the left mount's shots against the right one's
        final int[] headings = { -1, -1 };
        // Shots left of the body come from the -20 mount, the rest from the +20 one.
        for (int i = 0; i < Game.actors.size(); ++i)
        {
            final Actor shot = (Actor)Game.actors.elementAt(i);
            if (shot instanceof Projectile)
            {
                final int side = shot.posX < unit.posX ? 0 : 1;
                if (headings[side] == -1)
                {
                    headings[side] = shot.heading;
                }
                assertEquals(headings[side], shot.heading);
            }
        }
        // Part 1, the first kind-2 turret, plays Attack 2; part 0, the kind-1 beam owner, is given
        // no animation.
        assertSame(Attack.get(2), UnitTest.part(1).currentAnim);
        assertNull(UnitTest.part(0).currentAnim);
    }

    @Test
    public void summonRepairsPartsMakesTwoTripsAndDiesWithThem() throws IOException
    {
        // Summon set to 1 in the frame: the unit gets a Summon, registered after its four parts at
        // enemies index 5.
        final Unit unit = UnitTest.boss(new int[][] { Fixture.frame(100, NONE, NONE, 0, 1, 0) });
        unit.spawnAt(0x1000, 180);
        Game.tick();
        assertTrue(unit.hasSummon());
        final Summon summon = (Summon)Game.enemies.elementAt(5);
        // power 0: dormant until the summon state starts.
        assertEquals(0, summon.power);
        UnitTest.wreckParts();
        // all parts gone: the summon state starts, and the unit lives on through its summon
        Fixture.ticks(100);
        // In the summon state the body is parked at -10240 (-240 px) while part 0 is brought back
        // above 0 hp.
        assertEquals(-10240, unit.posX);
        assertTrue(summon.alive);
        assertTrue(UnitTest.part(0).hp > 0);
        assertEquals(0, Game.player.kills);
        int trips = 0;
        for (int i = 0; i < 2000; ++i)
        {
            final int power = summon.power;
            Game.tick();
            // A trip ends when power falls from above 0 back to 0.
            if (power > 0 && summon.power == 0)
            {
                ++trips;
            }
        }
        // two trips, then dormant while the parts are not all gone
        assertEquals(2, trips);
        UnitTest.wreckParts();
        // all gone again: the summon comes back, and a shot at it hits
        for (int i = 0; i < 300 && !(summon.alive && summon.screenY < 300); ++i)
        {
            Game.tick();
        }
        Projectile.spawn(summon.posX, summon.posY, 0, null, 0, 1, 0, -1, 50, null, false, null);
        Game.tick();
        // A type-0 shot with factor 1 takes 10 of its 200 hp.
        assertEquals(190, summon.hp);
        // a missile's damage ten times over kills it, which with the parts wrecked ends the unit
        Projectile.spawn(summon.posX, summon.posY, Game.ids[17], null, 0, 10, 0, -1, 50, null, false, null);
        // The parts are wrecked again before the ticks, so the summon's death leaves the unit with
        // nothing.
        UnitTest.wreckParts();
        Fixture.ticks(2);
        assertFalse(summon.alive);
        assertEquals(1, Game.player.kills);
    }

    @Test
    public void paintDrawsShadowBodyAndTheBeamWhileItsOwnerLives() throws IOException
    {
        final Unit unit = UnitTest.boss(new int[][] { Fixture.frame(100, NONE, NONE, 0, 0, 0) });
        unit.spawnAt(0x1000, 180);
        // Centre at 120, 120 px on a fresh image.
        unit.posY = (120 << 10) / 24;
        final Image image = Image.createImage(240, 320);
        unit.paint(image.getGraphics());
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 120, 120, 1, 1);
        // Two sampled pixels, at the centre and at 45 px right and 35 px down, must hold these
        // exact colours.
        assertEquals(0x808890, rgb[0] & 0xffffff);
        image.getRGB(rgb, 0, 1, 165, 155, 1, 1);
        assertEquals(0x080c18, rgb[0] & 0xffffff);
        // the beam runs 30 pixels above the centre, between the two beam mounts
        image.getRGB(rgb, 0, 1, 110, 90, 1, 1);
        assertEquals(Game.colors[33], rgb[0] & 0xffffff);
        UnitTest.part(0).hp = 0;
        final Image wrecked = Image.createImage(240, 320);
        unit.paint(wrecked.getGraphics());
        wrecked.getRGB(rgb, 0, 1, 110, 90, 1, 1);
        // With the beam owner wrecked no beam is drawn, and the pixel keeps a new mutable image's
        // white.
        assertEquals(0xffffff, rgb[0] & 0xffffff);
    }

    @Test
    public void setPropPausesTheWanderingUntilReleased() throws IOException
    {
        final Unit unit = UnitTest.boss(new int[][] { Fixture.frame(100, new int[] { 100 }, NONE, 0, 0, 0) });
        unit.spawnAt(0x1000, 180);
        // Prop 3 at 1 holds the heading sideways, 90 or 270, through 400 ticks; at 0 the unit
        // turns back to within 20 degrees of 0 within 100 ticks.
        unit.setProp(3, 1);
        Fixture.ticks(400);
        assertTrue(unit.heading == 90 || unit.heading == 270);
        unit.setProp(3, 0);
        for (int i = 0; i < 100 && (unit.heading == 90 || unit.heading == 270); ++i)
        {
            Game.tick();
        }
        assertTrue(unit.heading <= 20 || unit.heading >= 340);
    }

    @Test
    public void resetStateLetsAClearedUnitSpawnAndStartAgain() throws IOException
    {
        final Unit unit = UnitTest.boss(new int[][] { Fixture.frame(100, NONE, NONE, 0, 0, 1) });
        unit.spawnAt(0x1000, 180);
        Game.tick();
        assertTrue(Battle.messageTimer > 0);
        final SubUnit part = UnitTest.part(1);
        part.hp = 0;
        // With part 1 wrecked and the unit's part flags cleared, one tick removes the body from
        // actors.
        unit.clearSubUnitFlags();
        Game.tick();
        assertFalse(Game.actors.contains(unit));
        // Cleared so that a later positive value proves the first frame's message was shown again.
        Battle.messageTimer = 0;
        unit.resetState();
        // After resetState a new spawn restores part hp and registers one body and four parts,
        // with no leftovers.
        unit.spawnAt(0x1000, 180);
        assertEquals(150, part.hp);
        assertEquals(1, Fixture.count(Unit.class));
        assertEquals(4, Fixture.count(SubUnit.class));
        // the first frame is entered again, with its message
        Game.tick();
        assertTrue(Battle.messageTimer > 0);
    }

    @Test
    public void hpPercentIsThePartsUntilASummonTakesOver() throws IOException
    {
        final Unit unit = UnitTest.boss(new int[][] { Fixture.frame(100, NONE, NONE, 0, 1, 0) });
        unit.spawnAt(0x1000, 180);
        UnitTest.wreckParts();
        // 2 of 500 parts hp; no tick has run since the wreck, so the percent still follows the
        // parts.
        UnitTest.part(0).hp = 2;
        // 2 of 500 rounds down to 0 and is reported as 1
        assertEquals(1, unit.getHpPercent());
        assertEquals(Integer.MIN_VALUE, unit.getPartsHp());
        UnitTest.part(0).hp = 0;
        assertEquals(0, unit.getHpPercent());
        UnitTest.part(1).hp = 150;
        UnitTest.part(2).hp = 100;
        // After a tick the summon has taken over: getHpPercent reports 100 while getPartsHp gives
        // the parts' 250 of 500 as 50.
        Game.tick();
        assertEquals(100, unit.getHpPercent());
        assertEquals(50, unit.getPartsHp());
    }
}
