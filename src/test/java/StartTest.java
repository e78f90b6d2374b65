/*
 * Boots the midlet on the headless device and polls every 50 ms, for up to 10 s, until two unit
 * slots are loaded and a projectile exists, then checks slot 0 has engaged.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theMidletLoadsTheLevelAndTheBossEntersAndFires() throws InterruptedException
    {
        Fixture.device(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "Main" });
        boolean fired = false;
        for (int i = 0; i < 200 && !fired; ++i)
        {
            Thread.sleep(50);
            synchronized (Game.actors)
            {
                fired = Unit.slotCount == 2 && Fixture.count(Projectile.class) > 0;
            }
        }
        assertTrue(fired);
        assertTrue(Unit.slots[0].engaged);
    }
}
