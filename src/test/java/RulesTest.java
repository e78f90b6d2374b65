/*
 * Checks shared rules on two copies of one boss record loaded into slots 0 and 1: path following
 * and turning, which shots hit the player or a unit's parts, how far a homing shot turns, and how
 * cues fire by event and source. setUp rebuilds the world, script and unit slots before each test,
 * so each test starts with empty actor and enemy lists at camera 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class RulesTest
{
    @Before
    public void setUp() throws IOException
    {
        // slot 1 is spawned at the start; its events run cues on itself and slot 0
        Fixture.world(Fixture.script(new int[][] { { 24, 48 } }, new int[][] {
            { 0, 0, 1, 1, 0x200, 90 }, { 101, 1, 2, 1, 0, 0 }, { 101, 0, 6, 0, 0, 0 }, { 104, 1, 6, 0, 1, 1 },
            { 100, 1, 4, 1, 0, 0 }, { 100, 1, 5, 1, 0, 0 } }));
        // One frame at threshold 100 with no state or action weights set, plus the shared parts
        // and mounts.
        final byte[] record = Fixture.record(9, 420, new int[][] { Fixture.frame(100, new int[0], new int[0], 0, 0, 0) }, Fixture.PARTS, Fixture.MOUNTS);
        Unit.loadAll(Fixture.table(new byte[][] { record, record }, 0));
    }

    @Test
    public void actorsFollowPathsAndTurnTheShorterWay()
    {
        final Actor actor = Unit.slots[0];
        // Two points, (0, 1000) then (1000, 1000), walked from y 0 in steps of 600: first to 600,
        // then snapped to 1000, then 600 along x, then the end.
        actor.path = new int[] { 0, 1000, 1000, 1000 };
        assertFalse(actor.advanceAlongPath(600));
        assertEquals(0, actor.heading);
        assertEquals(600, actor.posY);
        // nearer than a step: snapped onto the point, then on to the next
        assertFalse(actor.advanceAlongPath(600));
        assertEquals(1000, actor.posY);
        assertFalse(actor.advanceAlongPath(600));
        assertEquals(90, actor.heading);
        // advanceAlongPath returns true only once the last point is reached; heading 0 points
        // along +y and 90 along +x.
        assertTrue(actor.advanceAlongPath(600));
        assertEquals(1000, actor.posX);
        actor.path = null;
        actor.heading = Rng.heading(-3, -3);
        assertEquals(225, actor.heading);
        // With no path the actor moves along its heading: 1000 at 225 degrees is about 707 back on
        // each axis.
        actor.advanceAlongPath(1000);
        assertEquals(1000 - 707, actor.posX);
        assertEquals(1000 - 707, actor.posY);
        actor.facing = 350;
        actor.heading = 10;
        // From 350 toward 10 the shorter way crosses 0, so facing rises by 15 to 5 rather than
        // falling toward 10.
        actor.updateMotion();
        assertEquals(5, actor.facing);
    }

    @Test
    public void shotsHitThePlayerAndTargetablePartsOnly()
    {
        final Player player = Game.player;
        // With the true flag this type-2 shot, placed on the player, hits at the first tick and
        // takes 10 of 100 hp.
        Projectile.spawn(player.posX, player.posY, 2, null, 180, 1, 0, -1, 0, null, true, null);
        Game.tick();
        assertEquals(90, player.hp);
        player.hit(90);
        assertTrue(player.isBusy());
        // This shot lands while the player is busy; after 40 ticks the player is free again and
        // back at 100 hp.
        Projectile.spawn(player.posX, player.posY, 2, null, 180, 1, 0, -1, 0, null, true, null);
        Fixture.ticks(40);
        assertFalse(player.isBusy());
        assertEquals(100, player.hp);
        final Unit unit = Unit.slots[0];
        unit.spawnAt(0x1000, 180);
        unit.posY = Game.cameraY + (160 << 10) / 24;
        // enemies holds the body at 0 and the parts after it, so index 2 is the first kind-2
        // turret; act moves it onto the body's new position.
        final SubUnit turret = (SubUnit)Game.enemies.elementAt(2);
        turret.act();
        // With prop 2 at 0 the shot leaves the turret at 150; at 1 a 5-hp turret drops to 0.
        unit.setProp(2, 0);
        RulesTest.shootAt(turret);
        assertEquals(150, turret.hp);
        unit.setProp(2, 1);
        turret.hp = 5;
        RulesTest.shootAt(turret);
        assertEquals(0, turret.hp);
        // a wrecked part and the body let the shot through
        RulesTest.shootAt(turret);
        assertEquals(1, Fixture.count(Projectile.class));
    }

    private static void shootAt(final Actor target)
    {
        // Only the target and the new shot are in actors, so nothing else can be hit by it.
        Game.actors.removeAllElements();
        Game.actors.addElement(target);
        // A player shot 256 units (6 pixels) above the target, heading 0 toward it, with damage
        // factor 1.
        Projectile.spawn(target.posX, target.posY - 256, 0, null, 0, 1, 0, -1, 50, null, false, null);
        Game.tick();
    }

    @Test
    public void homingShotsTurnAtMostTenDegreesATick()
    {
        final Player player = Game.player;
        // A missile 4096 units left of the player, heading 180 and homing on it: the player lies
        // at 90, so after one tick the turn has stopped at 170.
        Projectile.spawn(player.posX - 4096, player.posY, Game.ids[17], null, 180, 1, 0, -1, 0, null, true, player);
        Game.tick();
        assertEquals(170, ((Actor)Game.actors.elementAt(0)).heading);
    }

    @Test
    public void cuesRunOnceForTheirEventAndSource()
    {
        final Unit drone = Unit.slots[1];
        // start runs the event-0 cue, which spawns slot 1 only.
        Battle.start();
        assertTrue(drone.engaged);
        assertFalse(Unit.slots[0].engaged);
        Game.cameraY = 4096;
        Battle.trigger(101, drone);
        // The cue's path point (24, 48) in pixels becomes 1024 and cameraY + 2048.
        assertEquals(1024, drone.path[0]);
        assertEquals(4096 + 2048, drone.path[1]);
        assertEquals(0, Battle.messageTimer);
        drone.path = null;
        // Same event and source again: that cue has already run, so no path is set.
        Battle.trigger(101, drone);
        assertNull(drone.path);
        // Event 101 from slot 0 matches slot 0's own cue, which sets messageTimer to 3000.
        Battle.trigger(101, Unit.slots[0]);
        assertEquals(3000, Battle.messageTimer);
        Battle.trigger(104, drone);
        assertEquals(Integer.MAX_VALUE, Battle.messageTimer);
        // Event 100 runs the action-4 and action-5 cues on slot 1: it stays active but is
        // disengaged, and its first part no longer collides.
        Battle.trigger(100, drone);
        assertTrue(drone.active);
        assertFalse(drone.engaged);
        assertFalse(((Actor)Game.enemies.elementAt(1)).collidable);
    }
}
