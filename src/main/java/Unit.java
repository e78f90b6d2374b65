/*
 * Loads multi-part enemy units from a length-prefixed binary stream and runs them one call at a
 * time. readFrom fills a behaviour table with 17 ints per frame, a weapon table with 5 ints per
 * mount and a list of SubUnit children, and spawnAt sizes the unit and registers it with
 * Game.addEnemy. act checks for death, moves to the next frame as the summed health of the
 * children or of an attached Summon falls past each frame's threshold, and runs timed actions 7 to
 * 9 or movement states 0 to 6 chosen by the frame's weights. It then moves the unit along its path
 * and fires volleys on a cooldown. Every timer loses 50 per act call. paint draws the shadow, the
 * beam lines between paired mounts and the body, while getHpPercent, getPartsHp, onHit,
 * onSummonReturn and setProp let other code read and change that state.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance owns its frames, weapons and children; readFrom is the only place that fills them,
 * so their sizes are fixed after loading.
 */
public final class Unit extends Actor
{
    /**
     * Row of Rng.assetInfo, which holds 15 ints per asset: entry 4 is used as the sprite width and
     * entry 5 as its height in screen pixels, converted to world units by *1024/24.
     */
    private int assetIndex;
    /**
     * Shadow image index, or a negative value for none; readFrom and paint test it with >= 0.
     */
    private int shadowIndex;
    /**
     * Base speed from the record; states 1, 2 and 3 move at double this value.
     */
    private int moveSpeed;
    /**
     * Percentage of topExtent that a rising unit in state 0 or 4 climbs past the bottom screen
     * edge before it stops.
     */
    private int risePercent;
    /**
     * Behaviour table, 17 ints per frame: [0] health threshold for entering the frame, [1] shots
     * per volley, [2] and [3] the cooldown range, [5] to [10] the weights of states 0 to 5, [11]
     * to [13] the weights of actions 7 to 9, [14] contact damage when above zero, [15] summon when
     * above zero, [16] message id or -1.
     */
    private int[] frames;
    /**
     * SubUnit parts; their summed hp is the unit's health unless a summon is attached.
     */
    private Vector children;
    /**
     * Mount table, 5 ints per mount: x and y offset in pixels (already rotated by the asset's
     * mount angle), shot type, firing mode (-2 joins the periodic volley) and aim spread in
     * degrees.
     */
    private int[] weapons;
    /**
     * Countdown to the next volley; actions 7 and 9 set it to Integer.MAX_VALUE, which subtracting
     * 50 per call cannot bring to zero.
     */
    private int cooldown;
    /**
     * Set by spawnAt and cleared by resetState; spawnAt on an engaged unit only re-aims it.
     */
    public boolean engaged;
    /**
     * Set by spawnAt and cleared by the first act call that finds the unit dead, so the player's
     * kill count rises only once.
     */
    public boolean alerted;
    /**
     * Current row of frames; -1 until act's first frame switch.
     */
    private int frameIndex;
    /**
     * Raised when health reaches the next frame's threshold; the switch itself waits until the
     * running state asks for a new behaviour.
     */
    private boolean frameAdvanced;
    /**
     * Raised together with frameAdvanced and cleared with it; while set, onHit leaves the summon's
     * hp alone.
     */
    public boolean shielded;
    /**
     * Movement state 0 to 6, or -1 when a new one must be picked. subState -1 makes the state run
     * its setup, and values of 100 and above mark the holds in which actions may start.
     */
    private int state;
    private int subState;
    private int stateTimer;
    /**
     * True when the current frame gives any of actions 7 to 9 a weight.
     */
    private boolean hasActions;
    /**
     * Running action 7, 8 or 9, or -1; while one runs the movement state machine is skipped.
     */
    private int actionId;
    /**
     * Step inside the running action, -1 before its setup case.
     */
    private int actionPhase;
    private int actionTimer;
    /**
     * Countdown between action rolls.
     */
    private int reloadTimer;
    /**
     * Countdown between contact hits; 0 means the next overlap hits at once.
     */
    private int contactTimer;
    /**
     * Countdown to the next re-aim toward the level's middle in subState 102.
     */
    private int turnTimer;
    /**
     * Countdown between the fans of action 7, reloaded from stat 3 of the shot type.
     */
    private int fireTimer;
    /**
     * State 5 orbit: the unit circles (originX, originY) at sweepRadius, moving sweepAngle by
     * sweepSpeed degrees per call in direction sweepDir until it passes sweepEnd.
     */
    private int sweepEnd;
    private int sweepAngle;
    private int sweepDir;
    private int sweepStep;
    private int sweepRadius;
    private int originX;
    private int originY;
    /**
     * Orbits still to fly in state 5, set to 1 to 3 when the unit stops.
     */
    private int sweepsLeft;
    private int sweepSpeed;
    /**
     * Summon created when the frame's summon byte is set and dropped when it is not; while present
     * the unit's health is read from it.
     */
    private Summon summoned;
    /**
     * Set to 250 by onHit and lowered by 50 per call in state 6.
     */
    private int hitFlash;
    /**
     * Completed summon visits, raised by onSummonReturn; at 2, which onHit also forces when the
     * summon's hp runs out, act stops sending the unit back to state 6.
     */
    private int summonCount;
    /**
     * Countdown of 1000 between repair ticks in state 6.
     */
    private int summonTimer;
    /**
     * Set on entering state 6 and cleared when act picks a state other than 6, so state 6 can
     * repeat while summonCount is below 2.
     */
    private boolean summonPending;
    /**
     * Animations played on children: attackA for action 7, attackB for action 9, attackC on kind-2
     * children after a volley; any of them may be null.
     */
    private Attack attackA;
    private Attack attackB;
    private Attack attackC;
    /**
     * Set through setProp 3; freezes the countdown of subState 102.
     */
    private boolean paused;
    /**
     * Measured by spawnAt; read by the rise test of states 0 and 4.
     */
    private int topExtent;
    /**
     * Units filled by loadAll, at most 7; slotCount counts the filled entries.
     */
    public static Unit[] slots;
    public static int slotCount;

    /**
     * Reads a header of two shorts, an ignored value and then the record count, followed by
     * records that each start with a length short. readFrom reads the first seven field by field,
     * so the length is used only to skip the rest. An exception is printed and ends the loop,
     * leaving the slots filled so far.
     */
    public static void loadAll(DataInputStream dis)
    {
        try
        {
            dis.readShort();
            final int totalCount = dis.readShort();
            // A new array on each call, so units from an earlier load leave slots.
            slots = new Unit[7];
            slotCount = 0;
            for (int i = 0; i < totalCount; i++)
            {
                int recordSize = dis.readShort();
                if (i < 7)
                {
                    Unit.slots[i] = new Unit();
                    Unit.slots[i].readFrom(dis, i);
                    ++Unit.slotCount;
                }
                else
                {
                    dis.skip(recordSize);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Defaults only; loadAll fills the instance through readFrom right after building it.
     */
    private Unit()
    {
        this.assetIndex = -1;
        this.moveSpeed = 0;
        this.risePercent = 0;
        this.frames = null;
        this.children = null;
        this.weapons = null;
        this.cooldown = 0;
        this.engaged = false;
        this.alerted = false;
        this.frameIndex = -1;
        this.frameAdvanced = false;
        this.shielded = false;
        this.state = -1;
        this.subState = -1;
        this.stateTimer = 0;
        this.hasActions = false;
        this.actionId = -1;
        this.actionPhase = -1;
        this.actionTimer = 0;
        this.reloadTimer = 0;
        this.contactTimer = 0;
        this.turnTimer = 0;
        this.fireTimer = 0;
        this.paused = false;
    }

    /**
     * Reads the same layout as loadAll but keeps only the record at position index, skipping the
     * others by their length prefix. If index is past the last record the unit keeps its defaults,
     * with null tables.
     */
    public Unit(DataInputStream dis, int index)
    {
        this.assetIndex = -1;
        this.moveSpeed = 0;
        this.risePercent = 0;
        this.frames = null;
        this.children = null;
        this.weapons = null;
        this.cooldown = 0;
        this.engaged = false;
        this.alerted = false;
        this.frameIndex = -1;
        this.frameAdvanced = false;
        this.shielded = false;
        this.state = -1;
        this.subState = -1;
        this.stateTimer = 0;
        this.hasActions = false;
        this.actionId = -1;
        this.actionPhase = -1;
        this.actionTimer = 0;
        this.reloadTimer = 0;
        this.contactTimer = 0;
        this.turnTimer = 0;
        this.fireTimer = 0;
        this.paused = false;
        try
        {
            dis.readShort();
            final int count = dis.readShort();
            for (int i = 0; i < count; i++)
            {
                int recordSize = dis.readShort();
                if (i == index)
                {
                    this.readFrom(dis, index);
                }
                else
                {
                    dis.skip(recordSize);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Puts the unit into play. The first call sizes its collision box, measures topExtent,
     * registers it with Game.addEnemy, enables collision and targeting and spawns the children.
     * Later calls, while engaged, only reset the move flags, heading and facing.
     */
    public final void spawnAt(int flags, int heading)
    {
        if (this.engaged)
        {
            this.setMoveFlags(flags);
            this.heading = heading;
            this.facing = 180;
            return;
        }
        // paint shifts the shadow by half of this, 22 pixels on each axis, and volleys spawn on
        // the layer just below it.
        this.altitude = 45;
        // Example: a sprite 48 pixels wide gives 48*1024/24 = 2048 world units.
        this.halfWidth = Rng.assetInfo[this.assetIndex * 15 + 4] * 1024 / 24;
        this.halfHeight = Rng.assetInfo[this.assetIndex * 15 + 5] * 1024 / 24;
        final int size = children.size();
        // screenY has to be current before the top edge is measured from it.
        this.updateScreenPosition();
        // minTop starts at the top edge of the body sprite and is lowered to the highest sub-unit
        // top. The result, topExtent, is the pixel height from the unit's centre to its topmost
        // sprite edge.
        int minTop = this.screenY - (Rng.assetInfo[this.assetIndex * 15 + 5] >> 1);
        for (int i = 0; i < size; ++i)
        {
            final SubUnit subUnit = (SubUnit)this.children.elementAt(i);
            subUnit.updateScreenPosition();
            // A child's top is measured from the unit's screenY less its mountY, then raised by
            // half its own sprite height.
            final int top = this.screenY - subUnit.mountY;
            if (top - (Rng.assetInfo[subUnit.spriteId * 15 + 5] >> 1) < minTop)
            {
                minTop = top - (Rng.assetInfo[subUnit.spriteId * 15 + 5] >> 1);
            }
        }
        this.topExtent = this.screenY - minTop;
        this.setMoveFlags(flags);
        this.heading = heading;
        this.facing = 180;
        Game.addEnemy(this);
        this.collidable = true;
        this.targetable = true;
        this.engaged = true;
        this.alerted = true;
        SubUnit.spawnAll(this, this.children);
    }

    /**
     * Reads one record in a fixed field order. The callers do not reposition the stream
     * afterwards, so the fields read here must match the record exactly. It also preloads the
     * shots, effects and summon the frames and mounts will need and retains the body and shadow
     * images.
     */
    private void readFrom(final DataInputStream dis, final int spawnIndex)
    {
        try
        {
            // A byte and a short at the head of the record are read and dropped.
            dis.readByte();
            dis.readShort();
            this.assetIndex = dis.readShort();
            this.shadowIndex = dis.readShort();
            final byte idleAnimId = dis.readByte();
            final byte animIdA = dis.readByte();
            final byte animIdB = dis.readByte();
            final byte animIdC = dis.readByte();
            // Four animation ids: the idle one becomes the current animation, and all four are set
            // back to state 0 at the end.
            this.idleAnim = Attack.get(idleAnimId);
            this.currentAnim = this.idleAnim;
            this.attackA = Attack.get(animIdA);
            this.attackB = Attack.get(animIdB);
            this.attackC = Attack.get(animIdC);
            this.moveSpeed = dis.readShort();
            this.risePercent = dis.readShort();
            this.speed = 0;
            // Every mount offset is rotated by this angle once, at load time.
            final int mountAngle = Actor.mountAngle(this.assetIndex);
            final byte frameCount = dis.readByte();
            // Example: 3 frames give a 51-int table.
            this.frames = new int[frameCount * 17];
            for (int j = 0; j < frameCount; ++j)
            {
                final int base = j * 17;
                this.frames[base] = dis.readByte();
                this.frames[base + 1] = dis.readByte();
                this.frames[base + 2] = dis.readShort();
                this.frames[base + 3] = dis.readShort();
                for (int k = 4; k < 16; ++k)
                {
                    this.frames[base + k] = dis.readByte();
                }
                // Stored minus one, so a 0 in the data becomes -1, which pickNext treats as no
                // message.
                this.frames[base + 16] = dis.readShort() - 1;
                // The preloads follow the byte layout: [15] is the summon flag and needs the
                // summon type, [12] weights action 8, which fires Game.ids[17], and [9] weights
                // state 4, which spawns effect 15.
                if (this.frames[base + 15] > 0)
                {
                    Summon.preload(Game.ids[27]);
                }
                if (this.frames[base + 12] > 0)
                {
                    Projectile.preload(Game.ids[17]);
                }
                if (this.frames[base + 9] > 0)
                {
                    Game.preloadEffect(15);
                }
            }
            final byte childCount = dis.readByte();
            this.children = new Vector(childCount);
            for (int l = 0; l < childCount; ++l)
            {
                // SubUnit.load reads each child from the same stream, so children sit between the
                // frames and the mounts in the record.
                this.children.addElement(SubUnit.load(dis, this));
            }
            final byte weaponCount = dis.readByte();
            this.weapons = new int[weaponCount * 5];
            for (int i = 0; i < weaponCount; ++i)
            {
                final int base = i * 5;
                // Offsets are scaled to 75 percent with truncation: 40 becomes 30 and -7 becomes
                // -5.
                this.weapons[base] = dis.readByte() * 75 / 100;
                this.weapons[base + 1] = dis.readByte() * 75 / 100;
                this.weapons[base + 2] = dis.readByte();
                this.weapons[base + 3] = dis.readByte();
                this.weapons[base + 4] = dis.readByte();
                // Firing code rotates these offsets again by the current facing.
                final int[] rotated = Rng.rotate(this.weapons[base], this.weapons[base + 1], mountAngle);
                this.weapons[base] = rotated[0];
                this.weapons[base + 1] = rotated[1];
                Projectile.preload(this.weapons[base + 2]);
            }
            Rng.retainImage(this.assetIndex, 1);
            if (this.shadowIndex >= 0)
            {
                Rng.retainImage(this.shadowIndex, 1);
            }
            Attack.setState(idleAnimId, 0);
            Attack.setState(animIdA, 0);
            Attack.setState(animIdB, 0);
            Attack.setState(animIdC, 0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the unit along its path and raises battle triggers, without act's behaviour logic: 104
     * when the path ends, 100 when a unit with flag 0x100 was out of view, and 101 for each call
     * in which it was in view.
     */
    public final void moveScripted()
    {
        // Visibility is sampled before updateMotion moves the unit, so the triggers use the
        // position at the start of the call.
        final boolean visible = this.isOnScreen();
        this.updateMotion();
        // 0x100 is the flag that states 0, 1, 4 and 5 set through setMoveFlags(256).
        if ((this.moveFlags & 0x100) == 0x100)
        {
            if (this.advanceAlongPath(Actor.stepLength(this.speed)))
            {
                this.pathStep = 0;
                this.path = null;
                this.speed = 0;
                Battle.trigger(104, this);
            }
            // A flagged unit that began the call out of view is parked at x = -5120 (column -5,
            // left of the level) and loses the flag, so this happens once per flagging.
            if (!visible)
            {
                this.posX = -5120;
                // Subtracting 256 clears exactly that bit, since the branch has checked that it is
                // set.
                this.moveFlags -= 256;
                Battle.trigger(100, this);
            }
        }
        else if (this.speed > 0 && this.advanceAlongPath(Actor.stepLength(this.speed)))
        {
            this.pathStep = 0;
            this.path = null;
            this.speed = 0;
            Battle.trigger(104, this);
        }
        if (visible)
        {
            Battle.trigger(101, this);
        }
        this.animate(20);
        this.finishUpdate();
    }

    /**
     * Runs one call of behaviour in this order: death check, frame threshold check, then, unless
     * the player is busy, contact damage, actions, the movement state machine and the choice of
     * the next state or frame, followed by path movement and the volley cooldown. A 1000 timer
     * lasts 20 calls.
     */
    public final void act()
    {
        final int hpPercent = this.getHpPercent();
        // The unit is dead only when both percentages are gone. Without a summon getPartsHp
        // returns Integer.MIN_VALUE, so only the sub-unit total counts. With a summon,
        // getHpPercent reports the summon and getPartsHp reports the sub-units.
        if (hpPercent <= 0 && this.getPartsHp() <= 0)
        {
            // alerted is cleared right after, so a dead unit adds to kills only on the first call
            // that finds it dead.
            if (this.alerted)
            {
                ++Game.player.kills;
            }
            this.alerted = false;
            this.animate(20);
            return;
        }
        // frameIndex starts at -1, so the first test compares health with frame 0's threshold.
        // Frame 0 needs a threshold at or above the starting percentage (100 with full parts) so
        // that the first pick moves into frame 0 before any row is read at index -1.
        final int frameCount = this.frames.length / 17;
        // Example: with thresholds 100, 60 and 30, a unit in frame 0 at 55 percent meets the
        // threshold 60 and is marked to move to frame 1.
        if (this.frameIndex + 1 < frameCount && hpPercent <= this.frames[(this.frameIndex + 1) * 17])
        {
            this.frameAdvanced = true;
            this.shielded = true;
        }
        // While the player is busy nothing below runs, not even movement or finishUpdate.
        if (!Game.player.isBusy())
        {
            final Unit self = this;
            // set when the current behaviour has finished and a new one has to be picked
            boolean chooseNext;
            decide:
            {
                // No frame yet, so the pick in pickNext handles the first switch.
                if (self.frameIndex == -1)
                {
                    chooseNext = true;
                    break decide;
                }
                // Contact damage: the reach is the mean of the two sprite widths in world units
                // and is compared, squared, with the squared distance. Example: widths of 40 and
                // 24 pixels give 32 pixels, which is 32*1024/24 = 1365 world units.
                if (self.frames[self.frameIndex * 17 + 14] > 0)
                {
                    final Player player = Game.player;
                    // The widths are added before the shift, because + binds tighter than >>.
                    final long reach = (Rng.assetInfo[self.assetIndex * 15 + 4] + Rng.assetInfo[player.spriteId * 15 + 4] >> 1) * 1024 / 24;
                    final long reachSq = reach * reach;
                    Rng.pointA[0] = player.posX;
                    Rng.pointA[1] = player.posY;
                    Rng.pointB[0] = self.posX;
                    Rng.pointB[1] = self.posY;
                    final long distSq = Rng.distanceSq(Rng.pointA, Rng.pointB);
                    // On first contact the timer is 0, falls to -50 and hits at once. While
                    // contact lasts another hit follows every 8 calls (400/50), and separation
                    // resets the timer.
                    if (distSq <= reachSq)
                    {
                        self.contactTimer -= 50;
                        if (self.contactTimer <= 0)
                        {
                            self.contactTimer = 400;
                            player.hit(10);
                        }
                    }
                    else
                    {
                        self.contactTimer = 0;
                    }
                }
                if (self.hasActions)
                {
                    if (self.actionId == -1)
                    {
                        self.reloadTimer -= 50;
                        // A roll needs a hold subState, 102 or 103, so a unit that is waiting,
                        // rising or leaving never starts an action.
                        if (self.subState >= 100 && self.reloadTimer < 0)
                        {
                            // Weighted pick over bytes 11 to 13: a roll of 1 to 100 is compared
                            // with running sums. Example: weights 30, 20, 0 and a roll of 45 give
                            // sums 30 and then 50, so choice 1, action 8. If the weights add up to
                            // less than the roll, nothing is picked and the reload is Game.ids[1]
                            // instead of Game.ids[0].
                            final int roll = Rng.random(100) + 1;
                            int total = 0;
                            final int base = self.frameIndex * 17;
                            final int[] frames = self.frames;
                            int choice = 0;
                            boolean picked = false;
                            for (int i = 11; i <= 13; ++i)
                            {
                                total += frames[base + i];
                                if (total >= roll)
                                {
                                    self.actionId = choice + 7;
                                    picked = true;
                                    break;
                                }
                                ++choice;
                            }
                            if (picked)
                            {
                                self.reloadTimer = Game.ids[0];
                            }
                            else
                            {
                                self.reloadTimer = Game.ids[1];
                            }
                        }
                    }
                    // A newly picked action runs its setup in this same call, because its phase is
                    // still -1.
                    if (self.actionId != -1)
                    {
                        switch (self.actionId)
                        {
                            // Action 9: play attackB, then two rings of shots 5 degrees apart with
                            // a wait between them, then a final wait before the volley cooldown
                            // resumes.
                            case 9:
                            {
                                switch (self.actionPhase)
                                {
                                    case -1:
                                    {
                                        self.actionId = 9;
                                        self.actionPhase = 0;
                                        if (self.attackB != null)
                                        {
                                            // The animation's duration sets the wind-up, and it
                                            // plays on every child whose sprite matches the
                                            // animation's part.
                                            self.actionTimer = self.attackB.duration();
                                            final int part = self.attackB.partId();
                                            for (int size = self.children.size(), i = 0; i < size; ++i)
                                            {
                                                final SubUnit subUnit = (SubUnit)self.children.elementAt(i);
                                                if (subUnit.spriteId == part)
                                                {
                                                    subUnit.play(self.attackB);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            self.actionTimer = Rng.randomRange(750, 1000);
                                        }
                                        // Keeps volleys from firing during the action; phase 3
                                        // restores the cooldown to the frame's longest value.
                                        self.cooldown = Integer.MAX_VALUE;
                                        self.speed = 0;
                                        break;
                                    }
                                    case 0:
                                    {
                                        self.actionTimer -= 50;
                                        if (self.actionTimer <= 0)
                                        {
                                            self.actionPhase = 1;
                                            self.actionTimer = Rng.randomRange(750, 1000);
                                        }
                                        break;
                                    }
                                    case 1:
                                    {
                                        // Each ring gives every matching mount 15 shots, at 0 to
                                        // 350 degrees in 25-degree steps; the second ring starts
                                        // at 5 and covers 5 to 355.
                                        self.fireRing(Game.ids[18], 0);
                                        self.actionTimer = Rng.randomRange(750, 1000);
                                        self.actionPhase = 2;
                                        break;
                                    }
                                    case 2:
                                    {
                                        self.actionTimer -= 50;
                                        if (self.actionTimer <= 0)
                                        {
                                            self.fireRing(Game.ids[18], 5);
                                            self.actionPhase = 3;
                                            self.actionTimer = Rng.randomRange(750, 1000);
                                        }
                                        break;
                                    }
                                    case 3:
                                    {
                                        self.actionTimer -= 50;
                                        if (self.actionTimer <= 0)
                                        {
                                            self.actionId = -1;
                                            self.actionPhase = -1;
                                            self.actionTimer = 0;
                                            self.cooldown = self.frames[self.frameIndex * 17 + 3];
                                        }
                                        break;
                                    }
                                }
                                // An action that runs this call, even one that ends this call,
                                // skips the movement state machine.
                                chooseNext = false;
                                break decide;
                            }
                            // Action 8: stop, wait 20 to 40 calls, play sound 21, launch one
                            // Game.ids[17] shot that is passed the player as its last argument,
                            // then wait again. It does not touch the volley cooldown.
                            case 8:
                            {
                                switch (self.actionPhase)
                                {
                                    case -1:
                                    {
                                        self.actionId = 8;
                                        self.actionPhase = 0;
                                        self.actionTimer = Rng.randomRange(1000, 2000);
                                        self.speed = 0;
                                        break;
                                    }
                                    case 0:
                                    {
                                        self.actionTimer -= 50;
                                        if (self.actionTimer <= 0)
                                        {
                                            self.actionPhase = 1;
                                            // The sound depends on Rng.soundReady(0), but the
                                            // phase change does not.
                                            if (Rng.soundReady(0))
                                            {
                                                Rng.playSound(21);
                                            }
                                        }
                                        break;
                                    }
                                    case 1:
                                    {
                                        Projectile.spawn(self.posX, self.posY, Game.ids[17], self, self.facing, 1, 0, -1, self.altitude - 1, self, true, Game.player);
                                        self.actionTimer = Rng.randomRange(1000, 2000);
                                        self.actionPhase = 2;
                                        break;
                                    }
                                    case 2:
                                    {
                                        self.actionTimer -= 50;
                                        if (self.actionTimer <= 0)
                                        {
                                            self.actionId = -1;
                                            self.actionPhase = -1;
                                            self.actionTimer = 0;
                                        }
                                        break;
                                    }
                                }
                                chooseNext = false;
                                break decide;
                            }
                            // Action 7: play attackA, a short wind-up, sound 19, then 15 to 20
                            // calls of five-shot fans from the mounts that use Game.ids[16].
                            case 7:
                            {
                                switch (self.actionPhase)
                                {
                                    case -1:
                                    {
                                        self.actionId = 7;
                                        self.actionPhase = 0;
                                        if (self.attackA != null)
                                        {
                                            self.actionTimer = self.attackA.duration();
                                            final int part = self.attackA.partId();
                                            for (int size = self.children.size(), i = 0; i < size; ++i)
                                            {
                                                final SubUnit subUnit = (SubUnit)self.children.elementAt(i);
                                                if (subUnit.spriteId == part)
                                                {
                                                    subUnit.play(self.attackA);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            self.actionTimer = Rng.randomRange(250, 400);
                                        }
                                        self.cooldown = Integer.MAX_VALUE;
                                        self.speed = 0;
                                        break;
                                    }
                                    case 0:
                                    {
                                        self.actionTimer -= 50;
                                        if (self.actionTimer <= 0)
                                        {
                                            self.actionPhase = 1;
                                            self.actionTimer = Rng.randomRange(750, 1000);
                                            if (Rng.soundReady(0))
                                            {
                                                Rng.playSound(19);
                                            }
                                        }
                                        break;
                                    }
                                    case 1:
                                    {
                                        self.actionTimer -= 50;
                                        // The end test comes before firing, so the call that ends
                                        // the action fires nothing.
                                        if (self.actionTimer <= 0)
                                        {
                                            self.actionId = -1;
                                            self.actionPhase = -1;
                                            self.actionTimer = 0;
                                            self.cooldown = self.frames[self.frameIndex * 17 + 3];
                                            break;
                                        }
                                        self.fireTimer -= 50;
                                        if (self.fireTimer <= 0)
                                        {
                                            final int shotType = Game.ids[16];
                                            final int aim = self.facing;
                                            // Fans spawn one layer above the unit, volleys one
                                            // layer below.
                                            final int layer = self.altitude + 1;
                                            for (int count = self.weapons.length / 5, offset = 0, w = 0; w < count; ++w, offset += 5)
                                            {
                                                // Each matching mount fires one shot in each of five
                                                // adjacent bands that together span 40 degrees
                                                // either side of facing.
                                                if (shotType == self.weapons[offset + 2])
                                                {
                                                    final int[] rotated = Rng.rotate(self.weapons[offset], self.weapons[offset + 1], self.facing);
                                                    // Mount offsets are pixels rotated by facing;
                                                    // *1024/24 turns them into world units, and y is
                                                    // subtracted from posY.
                                                    final int spawnX = self.posX + (rotated[0] * 1024 / 24);
                                                    final int spawnY = self.posY - (rotated[1] * 1024 / 24);
                                                    Projectile.spawn(spawnX, spawnY, shotType, self, Rng.randomRange(aim - 40, aim - 25), 1, 0, -1, layer, self, true, null);
                                                    Projectile.spawn(spawnX, spawnY, shotType, self, Rng.randomRange(aim - 25, aim - 10), 1, 0, -1, layer, self, true, null);
                                                    Projectile.spawn(spawnX, spawnY, shotType, self, Rng.randomRange(aim - 10, aim + 10), 1, 0, -1, layer, self, true, null);
                                                    Projectile.spawn(spawnX, spawnY, shotType, self, Rng.randomRange(aim + 10, aim + 25), 1, 0, -1, layer, self, true, null);
                                                    Projectile.spawn(spawnX, spawnY, shotType, self, Rng.randomRange(aim + 25, aim + 40), 1, 0, -1, layer, self, true, null);
                                                }
                                            }
                                            self.fireTimer = Projectile.getStat(shotType, 3);
                                        }
                                        break;
                                    }
                                }
                                chooseNext = false;
                                break decide;
                            }
                        }
                    }
                }
                // Movement states. A case that ends its state sets state and subState to -1 and
                // uses a plain break, which leaves only the inner switch; control then reaches
                // chooseNext = true and the next state is picked in this same call.
                stateSwitch:
                switch (self.state)
                {
                    // State 0: wait outside the level, rise past the bottom edge until risePercent
                    // of topExtent shows, weave sideways for 40 to 80 calls, then leave along a
                    // heading near 0.
                    case 0:
                    {
                        switch (self.subState)
                        {
                            case -1:
                            {
                                self.state = 0;
                                self.subState = 0;
                                self.stateTimer = Rng.randomRange(1000, 2000);
                                // x = -5120 is column -5, outside the level's columns.
                                self.posX = -5120;
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 0:
                            {
                                self.stateTimer -= 50;
                                if (self.stateTimer <= 0)
                                {
                                    self.setMoveFlags(256);
                                    self.facing = 180;
                                    self.heading = 180;
                                    self.speed = self.moveSpeed;
                                    self.subState = 1;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 1:
                            {
                                self.speed = self.moveSpeed;
                                // climb is the unit's screen y less the screen height, negative
                                // once the unit is above the bottom edge.
                                final int climb = ((self.posY - Game.cameraY) * 24 >> 10) - Game.screenHeight;
                                // The unit stops advancing once it has risen risePercent
                                // of topExtent. topExtent 80 with risePercent 50 stops it 40
                                // pixels above the bottom edge.
                                if (-climb >= self.topExtent * self.risePercent / 100)
                                {
                                    self.subState = 102;
                                    self.stateTimer = Rng.randomRange(2000, 4000);
                                    self.turnTimer = 500;
                                    // Random first sideways heading; subState 102 later turns it
                                    // toward the middle column.
                                    if (Rng.random(2) == 0)
                                    {
                                        self.heading = 90;
                                    }
                                    else
                                    {
                                        self.heading = 270;
                                    }
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 3:
                            {
                                self.speed = self.moveSpeed;
                                if (self.posY > Game.cameraY + (Game.screenHeight + Rng.assetInfo[self.assetIndex * 15 + 5] << 10) / 24)
                                {
                                    self.stateTimer = 0;
                                    self.subState = -1;
                                    self.state = -1;
                                    self.speed = 0;
                                    break;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 102:
                            {
                                self.speed = self.moveSpeed;
                                // setProp 3 stops this countdown and holds the unit in the weave.
                                if (!self.paused)
                                {
                                    self.stateTimer -= 50;
                                }
                                // The weave ends on timeout, on a pending frame switch, or once
                                // the unit is more than a sprite height below the bottom edge.
                                // Example: a 320 pixel screen and a 64 pixel sprite give ((320 +
                                // 64) << 10) / 24 = 16384 world units below cameraY.
                                if (self.stateTimer > 0 && !self.frameAdvanced && self.posY <= Game.cameraY + (Game.screenHeight + Rng.assetInfo[self.assetIndex * 15 + 5] << 10) / 24)
                                {
                                    final int column = self.posX >> 10;
                                    self.turnTimer -= 50;
                                    // Re-aim every 10 calls, or at once when x is outside columns
                                    // 0 to the level width: left of the middle column gives
                                    // heading 90, otherwise 270.
                                    if (self.turnTimer <= 0 || column < 0 || column > Game.level.getWidth())
                                    {
                                        if (column < Game.level.getWidth() >> 1)
                                        {
                                            self.heading = 90;
                                        }
                                        else
                                        {
                                            self.heading = 270;
                                        }
                                        self.turnTimer = 500;
                                    }
                                }
                                else
                                {
                                    // Exit heading within 20 degrees of 0, kept non-negative: -15
                                    // becomes 345.
                                    int exitHeading = Rng.randomRange(-20, 20);
                                    if (exitHeading < 0)
                                    {
                                        exitHeading += 360;
                                    }
                                    self.heading = exitHeading;
                                    self.subState = 3;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                        }
                        chooseNext = true;
                        break;
                    }
                    // State 1: wait outside the level, then fly along heading 180 at double speed
                    // until the unit is above cameraY and out of view.
                    case 1:
                    {
                        switch (self.subState)
                        {
                            case -1:
                            {
                                self.stateTimer = Rng.randomRange(1000, 2000);
                                self.state = 1;
                                self.subState = 0;
                                self.posX = -5120;
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 0:
                            {
                                self.stateTimer -= 50;
                                if (self.stateTimer <= 0)
                                {
                                    self.setMoveFlags(256);
                                    self.facing = 180;
                                    self.heading = 180;
                                    self.speed = self.moveSpeed << 1;
                                    self.subState = 1;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 1:
                            {
                                self.speed = self.moveSpeed << 1;
                                // Both conditions are needed: above cameraY alone can still leave
                                // part of the sprite in view.
                                if (self.posY < Game.cameraY && !self.isOnScreen())
                                {
                                    self.stateTimer = 0;
                                    self.subState = -1;
                                    self.state = -1;
                                    self.speed = 0;
                                    break;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                        }
                        chooseNext = true;
                        break;
                    }
                    // State 2: like state 1 but with move flags 3 and a heading 20 to 40 degrees
                    // off 180, toward 90 when the unit starts left of the screen's middle and
                    // toward 270 otherwise.
                    case 2:
                    {
                        switch (self.subState)
                        {
                            case -1:
                            {
                                self.stateTimer = Rng.randomRange(1000, 2000);
                                self.state = 2;
                                self.subState = 0;
                                self.posX = -5120;
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 0:
                            {
                                self.stateTimer -= 50;
                                if (self.stateTimer <= 0)
                                {
                                    self.setMoveFlags(3);
                                    // Screen middle in world units: half the screen width times
                                    // 1024/24, added to cameraX.
                                    if (self.posX < Game.cameraX + ((Game.screenWidth >> 1) * 1024 / 24))
                                    {
                                        self.heading = Rng.randomRange(140, 160);
                                    }
                                    else
                                    {
                                        self.heading = Rng.randomRange(200, 220);
                                    }
                                    self.facing = 180;
                                    self.speed = self.moveSpeed << 1;
                                    self.subState = 1;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 1:
                            {
                                self.speed = self.moveSpeed << 1;
                                if (self.posY < Game.cameraY && !self.isOnScreen())
                                {
                                    self.stateTimer = 0;
                                    self.subState = -1;
                                    self.state = -1;
                                    self.speed = 0;
                                    break;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                        }
                        chooseNext = true;
                        break;
                    }
                    // State 3: wait outside the level, then move along heading 0 at double speed
                    // with move flags 512 until the unit is past the bottom edge.
                    case 3:
                    {
                        switch (self.subState)
                        {
                            case -1:
                            {
                                self.stateTimer = Rng.randomRange(1000, 2000);
                                self.state = 3;
                                self.subState = 0;
                                self.posX = -5120;
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 0:
                            {
                                self.stateTimer -= 50;
                                if (self.stateTimer <= 0)
                                {
                                    self.setMoveFlags(512);
                                    self.heading = 0;
                                    self.facing = 180;
                                    self.speed = self.moveSpeed << 1;
                                    self.subState = 1;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 1:
                            {
                                self.speed = self.moveSpeed << 1;
                                // Unlike states 0 and 4, the exit test here adds no sprite height
                                // to the screen height.
                                if (self.posY > Game.cameraY + (Game.screenHeight << 10) / 24)
                                {
                                    self.stateTimer = 0;
                                    self.subState = -1;
                                    self.state = -1;
                                    self.speed = 0;
                                    break;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                        }
                        chooseNext = true;
                        break;
                    }
                    // State 4: rise like state 0 without being parked first, stop, spawn three
                    // effects, hold 20 to 40 calls (a hold in which actions may start), then leave
                    // along a heading near 0.
                    case 4:
                    {
                        switch (self.subState)
                        {
                            case -1:
                            {
                                self.stateTimer = Rng.randomRange(1000, 2000);
                                self.state = 4;
                                self.subState = 0;
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 0:
                            {
                                self.stateTimer -= 50;
                                if (self.stateTimer <= 0)
                                {
                                    self.setMoveFlags(256);
                                    self.facing = 180;
                                    self.heading = 180;
                                    self.speed = self.moveSpeed;
                                    self.subState = 1;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 1:
                            {
                                self.speed = self.moveSpeed;
                                final int climb = ((self.posY - Game.cameraY) * 24 >> 10) - Game.screenHeight;
                                if (-climb >= self.topExtent * self.risePercent / 100)
                                {
                                    self.speed = 0;
                                    self.subState = 2;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 2:
                            {
                                // Effect 15, preloaded when byte 9 is set, spawns at facing and at
                                // 10 to 30 degrees either side of it.
                                Effect.spawn(4096, 15, self.facing - Rng.randomRange(10, 30), 0, self.altitude - 1);
                                Effect.spawn(4096, 15, self.facing, 0, self.altitude - 1);
                                Effect.spawn(4096, 15, self.facing + Rng.randomRange(10, 30), 0, self.altitude - 1);
                                self.stateTimer = Rng.randomRange(1000, 2000);
                                self.subState = 103;
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 4:
                            {
                                self.speed = self.moveSpeed;
                                if (self.posY > Game.cameraY + (Game.screenHeight + Rng.assetInfo[self.assetIndex * 15 + 5] << 10) / 24)
                                {
                                    self.stateTimer = 0;
                                    self.subState = -1;
                                    self.state = -1;
                                    self.speed = 0;
                                    break;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 103:
                            {
                                self.stateTimer -= 50;
                                if (self.stateTimer <= 0)
                                {
                                    int exitHeading = Rng.randomRange(-20, 20);
                                    if (exitHeading < 0)
                                    {
                                        exitHeading += 360;
                                    }
                                    self.heading = exitHeading;
                                    self.subState = 4;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                        }
                        chooseNext = true;
                        break;
                    }
                    // State 5: enter at the level's middle column along heading 180, stop at half
                    // the screen height by the adjusted depth, fly 1 to 3 orbits, then leave the
                    // way state 1 does.
                    case 5:
                    {
                        switch (self.subState)
                        {
                            case -1:
                            {
                                self.stateTimer = Rng.randomRange(1000, 2000);
                                self.state = 5;
                                self.subState = 0;
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 0:
                            {
                                self.stateTimer -= 50;
                                if (self.stateTimer <= 0)
                                {
                                    self.setMoveFlags(256);
                                    // Middle of the level: the width in columns times 1024,
                                    // halved.
                                    self.posX = Game.level.getWidth() * 1024 >> 1;
                                    self.facing = 180;
                                    self.heading = 180;
                                    self.speed = self.moveSpeed;
                                    self.subState = 1;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 1:
                            {
                                // depth is the unit's screen y less a fixed offset built from two
                                // asset table entries.
                                final int depth = ((self.posY - Game.cameraY) * 24 >> 10) - (Rng.assetInfo[2855] + (Rng.assetInfo[95] >> 1));
                                self.speed = self.moveSpeed;
                                if (depth <= Game.screenHeight >> 1)
                                {
                                    self.speed = 0;
                                    self.subState = 2;
                                    self.sweepsLeft = Rng.random(3) + 1;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 2:
                            {
                                // Direction 1 counts up from 0 to an end of 320 to 350 and
                                // direction 0 counts down from 360 to an end of 0 to 40, so each
                                // orbit covers at least 320 degrees.
                                self.sweepDir = Rng.random(2);
                                if (self.sweepDir == 1)
                                {
                                    self.sweepEnd = Rng.randomRange(320, 350);
                                    self.sweepAngle = 0;
                                }
                                else
                                {
                                    self.sweepEnd = Rng.randomRange(0, 40);
                                    self.sweepAngle = 360;
                                }
                                self.sweepStep = 0;
                                // Radius of 1 to 2 columns in world units; each new orbit draws a
                                // new radius and centre from the current position.
                                self.sweepRadius = Rng.randomRange(1024, 2048);
                                self.originX = self.posX;
                                // The centre lies sweepRadius above the unit's current position,
                                // at smaller y.
                                self.originY = self.posY - self.sweepRadius;
                                self.subState = 103;
                                // Degrees per call fall as the radius grows, keeping the path
                                // speed about the same: radius 1024 gives 700/100 = 7 and radius
                                // 2048 gives 700/200 = 3. With radius 1024 and an end of 330, an
                                // upward orbit takes 48 calls.
                                self.sweepSpeed = 700 / (self.sweepRadius * 100 / 1024);
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 4:
                            {
                                self.speed = self.moveSpeed;
                                if (self.posY < Game.cameraY && !self.isOnScreen())
                                {
                                    self.stateTimer = 0;
                                    self.subState = -1;
                                    self.state = -1;
                                    self.speed = 0;
                                    break;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 103:
                            {
                                if (self.posY > Game.cameraY + (Game.screenHeight + Rng.assetInfo[self.assetIndex * 15 + 5] << 10) / 24)
                                {
                                    self.stateTimer = 0;
                                    self.subState = -1;
                                    self.state = -1;
                                    self.speed = 0;
                                    break;
                                }
                                // A pending frame switch cuts the orbit short. The plain break
                                // reaches chooseNext = true, so the frame switches now, and
                                // subState 4 makes the unit leave on later calls.
                                if (self.frameAdvanced)
                                {
                                    self.subState = 4;
                                    break;
                                }
                                if (self.sweepDir == 1)
                                {
                                    self.sweepAngle += self.sweepSpeed;
                                    if (self.sweepAngle >= self.sweepEnd)
                                    {
                                        --self.sweepsLeft;
                                        if (self.sweepsLeft > 0)
                                        {
                                            self.subState = 2;
                                        }
                                        else
                                        {
                                            self.subState = 4;
                                        }
                                        chooseNext = false;
                                        break stateSwitch;
                                    }
                                }
                                else
                                {
                                    self.sweepAngle -= self.sweepSpeed;
                                    if (self.sweepAngle <= self.sweepEnd)
                                    {
                                        --self.sweepsLeft;
                                        if (self.sweepsLeft > 0)
                                        {
                                            self.subState = 2;
                                        }
                                        else
                                        {
                                            self.subState = 4;
                                        }
                                        chooseNext = false;
                                        break stateSwitch;
                                    }
                                }
                                // Position is set directly from the polar offset each call; speed
                                // stays 0 during the orbit.
                                final int[] polarPos = Rng.rotate(0, self.sweepRadius, self.sweepAngle);
                                self.posX = self.originX + polarPos[0];
                                self.posY = self.originY + polarPos[1];
                                chooseNext = false;
                                break stateSwitch;
                            }
                        }
                        chooseNext = true;
                        break;
                    }
                    // State 6: the unit parks far outside the level while its summon acts, and
                    // stateTimer counts expected summon returns rather than time.
                    case 6:
                    {
                        switch (self.subState)
                        {
                            case -1:
                            {
                                // Column -10, farther out than the -5120 used by the other states.
                                self.posX = -10240;
                                self.speed = 0;
                                self.state = 6;
                                self.subState = 0;
                                self.stateTimer = 1;
                                self.summonTimer = 1000;
                                self.summonPending = true;
                                // One column (1024 world units) below the bottom screen edge.
                                final int spawnLine = Game.cameraY + (Game.screenHeight << 10) / 24 + 1024;
                                final Actor spawnPoint = Summon.findSpawnPoint(spawnLine);
                                self.summoned.posX = spawnPoint.posX;
                                self.summoned.posY = spawnPoint.posY;
                                self.summoned.power = 100;
                                self.summoned.heading = 180;
                                self.summoned.speed = 0;
                                // A spawn point above the line starts the summon unsurfaced and
                                // needs two returns, and summonCount is lowered in step. After the
                                // returns that bring stateTimer to 0, summonCount has risen by
                                // exactly one either way.
                                if (spawnPoint.posY < spawnLine)
                                {
                                    self.summoned.surfaced = false;
                                    ++self.stateTimer;
                                    --self.summonCount;
                                }
                                else
                                {
                                    self.summoned.surfaced = true;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                            case 0:
                            {
                                // Every 20 calls: if the parts are below 100 percent and the
                                // summon is in view, each part regains 8 hp up to its max; if the
                                // parts are full, the summon's speed rises by 10.
                                self.summonTimer -= 50;
                                if (self.summonTimer <= 0)
                                {
                                    self.summonTimer = 1000;
                                    if (self.getPartsHp() < 100)
                                    {
                                        if (self.summoned.isOnScreen())
                                        {
                                            // the visible summon repairs every part a little
                                            for (int size = self.children.size(), i = 0; i < size; ++i)
                                            {
                                                final SubUnit subUnit = (SubUnit)self.children.elementAt(i);
                                                subUnit.hp += 8;
                                                if (subUnit.hp > subUnit.maxHp)
                                                {
                                                    subUnit.hp = subUnit.maxHp;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        self.summoned.speed += 10;
                                    }
                                }
                                self.hitFlash -= 50;
                                // onSummonReturn lowers stateTimer. At 0 the summon goes back
                                // under with no power and a new state is picked.
                                if (self.stateTimer <= 0)
                                {
                                    self.summoned.surfaced = false;
                                    self.summoned.power = 0;
                                    self.stateTimer = 0;
                                    self.subState = -1;
                                    self.state = -1;
                                    self.speed = 0;
                                    break;
                                }
                                chooseNext = false;
                                break stateSwitch;
                            }
                        }
                        chooseNext = true;
                        break;
                    }
                    default:
                    {
                        chooseNext = true;
                        break;
                    }
                }
            }
            // Runs only when the state or action logic asked for a new behaviour.
            pickNext:
            {
                if (chooseNext)
                {
                    // A pending frame switch takes priority and sets no state; state keeps its
                    // value, and with -1 the next call returns here to pick one.
                    if (this.frameAdvanced)
                    {
                        ++this.frameIndex;
                        final int base = this.frameIndex * 17;
                        final int messageId = this.frames[base + 16];
                        // Message id -1 (stored as 0) means none; mode 3 suppresses both the
                        // message and the music.
                        if (messageId >= 0 && Game.mode != 3)
                        {
                            Battle.showMessage(messageId, false);
                            Game.playMusic(14);
                        }
                        // hasActions is rebuilt from the new frame's weights, and a first action
                        // waits a full Game.ids[1] reload.
                        this.hasActions = false;
                        for (int i = 11; i <= 13; ++i)
                        {
                            if (this.frames[base + i] > 0)
                            {
                                this.hasActions = true;
                                this.reloadTimer = Game.ids[1];
                                break;
                            }
                        }
                        if (this.frames[base + 15] > 0)
                        {
                            if (this.summoned == null)
                            {
                                // Built from the level's first summon entry and parked outside the
                                // level, not alive, unsurfaced and with power 0 until state 6
                                // places it.
                                this.summoned = Summon.create(Game.ids[27], (Summon)Game.level.summons.elementAt(0));
                                this.summoned.posX = -5120;
                                this.summoned.alive = false;
                                this.summoned.surfaced = false;
                                this.summoned.collidable = true;
                                this.summoned.power = 0;
                                this.summoned.start();
                            }
                        }
                        else if (this.summoned != null)
                        {
                            // A frame without the summon byte drops the summon, so health is read
                            // from the parts again.
                            this.summoned.active = false;
                            this.summoned = null;
                        }
                        // Clearing shielded lets onHit damage the summon again.
                        this.frameAdvanced = false;
                        this.shielded = false;
                        this.summonPending = false;
                        this.speed = 0;
                    }
                    else
                    {
                        this.offsetX = 0;
                        this.offsetY = 0;
                        if (this.summoned != null)
                        {
                            final int partsHp = this.getPartsHp();
                            // Back to state 6 when the parts are below 100 percent, the summon is
                            // active, and either the parts are gone or state 6 ran last with fewer
                            // than 2 visits. summonPending is set only inside state 6, so the
                            // first entry needs parts at 0. Example: after the first visit
                            // summonCount is 1 and the unit goes back; after the second it is 2
                            // and the weighted pick runs. The | evaluates both sides, with the
                            // same result as ||.
                            if (((this.summonPending && this.summonCount < 2) | partsHp <= 0) && this.summoned.active && partsHp < 100)
                            {
                                this.state = 6;
                                break pickNext;
                            }
                            this.summonPending = false;
                            this.summonCount = 0;
                        }
                        // Weighted pick over bytes 5 to 10 into states 0 to 5. Example: weights
                        // 40, 0, 30, 0, 30, 0 and a roll of 55 give sums 40, 40, 70, so state 2.
                        // If the weights total less than the roll, state stays -1 and the pick
                        // repeats next call. States end with subState -1, so the chosen state
                        // starts at its setup case.
                        final int roll = Rng.random(100) + 1;
                        int total = 0;
                        final int base = this.frameIndex * 17;
                        final int[] frames = this.frames;
                        int choice = 0;
                        for (int i = 5; i <= 10; ++i)
                        {
                            total += frames[base + i];
                            if (total >= roll)
                            {
                                this.state = choice;
                                break;
                            }
                            ++choice;
                        }
                    }
                }
            }
            // Path movement runs every call in any state; unlike moveScripted it keeps the speed
            // when the path ends.
            if (this.advanceAlongPath(Actor.stepLength(this.speed)))
            {
                this.pathStep = 0;
                this.path = null;
                Battle.trigger(104, this);
            }
            if (this.isOnScreen())
            {
                // The volley cooldown runs only while the unit is in view.
                this.cooldown -= 50;
                if (this.cooldown <= 0)
                {
                    this.fireVolley();
                    final int base = this.frameIndex * 17;
                    // The next cooldown is drawn between bytes 2 and 3 of the current frame.
                    this.cooldown = Rng.randomRange(this.frames[base + 2], this.frames[base + 3]);
                }
            }
            this.finishUpdate();
        }
    }

    /**
     * Draws the shadow, then the beam lines, then the body: the current animation if one is set,
     * otherwise the asset's frame for the facing.
     */
    public final void paint(final Graphics g)
    {
        this.updateScreenPosition();
        if (this.shadowIndex >= 0)
        {
            // The shadow is offset by half the altitude on both axes: altitude 45 gives 22 pixels.
            Rng.drawImage(g, this.screenX + (this.altitude >> 1), this.screenY + (this.altitude >> 1), this.shadowIndex, 0, Game.frameFor(this.facing, this.shadowIndex) << 4);
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int childIndex = 0;
        // Beam mounts pair up: each Game.ids[31] mount takes the next child in order and draws to
        // the mount after it, which the i += 5 below skips. Beam mounts must therefore come in
        // consecutive pairs, with a child for each pair.
        for (int i = 0; i < this.weapons.length; i += 5)
        {
            if (this.weapons[i + 2] == Game.ids[31])
            {
                final SubUnit subUnit = (SubUnit)this.children.elementAt(childIndex++);
                if (subUnit.hp > 0)
                {
                    // the beam runs from this mount to the next one, which is skipped below
                    final int[] start = Rng.rotate(this.weapons[i], this.weapons[i + 1], this.facing);
                    // The start point follows the child's offset, converted from world units to
                    // pixels by *24 >> 10.
                    final int cornerX1 = start[0] + (subUnit.offsetX * 24 >> 10);
                    final int cornerY1 = start[1] + (subUnit.offsetY * 24 >> 10);
                    final int[] end = Rng.rotate(this.weapons[i + 5], this.weapons[i + 5 + 1], this.facing);
                    final int cornerX2 = end[0];
                    final int cornerY2 = end[1];
                    // A colour 32 centre line with colour 33 lines one pixel to either side.
                    g.setColor(Game.colors[32]);
                    g.drawLine(this.screenX + cornerX1, this.screenY + cornerY1, this.screenX + cornerX2, this.screenY + cornerY2);
                    g.setColor(Game.colors[33]);
                    g.drawLine(this.screenX + cornerX1 + 1, this.screenY + cornerY1, this.screenX + cornerX2 + 1, this.screenY + cornerY2);
                    g.drawLine(this.screenX + cornerX1 - 1, this.screenY + cornerY1, this.screenX + cornerX2 - 1, this.screenY + cornerY2);
                }
                i += 5;
            }
        }
        if (this.currentAnim != null)
        {
            this.currentAnim.draw(g, this.screenX, this.screenY);
            return;
        }
        final int frame = Game.frameFor(this.facing, this.assetIndex) << 4;
        Rng.drawImage(g, this.screenX, this.screenY, this.assetIndex, 0, frame);
    }

    public final void kill()
    {
        this.destroy(1);
    }

    /**
     * Prop 1 sets speed, 2 sets targetable and 3 sets paused, where a value of 1 means true; other
     * props are ignored.
     */
    public final void setProp(final int prop, final int value)
    {
        switch (prop)
        {
            case 1:
            {
                this.speed = value;
                break;
            }
            case 2:
            {
                this.targetable = (value == 1);
                break;
            }
            case 3:
            {
                this.paused = (value == 1);
                break;
            }
        }
    }

    public final int getHpPercent()
    {
        // With a summon, the unit's health is the summon's. getPartsHp then reports the sub-units
        // instead.
        if (this.summoned != null)
        {
            return this.summoned.getHpPercent();
        }
        final int sumCur = this.sumSubUnits(false);
        final int sumMax = this.sumSubUnits(true);
        // Whole percent rounded down, but never 0 while any hp remains: 3 of 400 gives 300/400 =
        // 0, which is reported as 1. The children's total maxHp must be non-zero.
        final int pct = sumCur * 100 / sumMax;
        if (pct == 0 && sumCur > 0)
        {
            return 1;
        }
        return pct;
    }

    /**
     * Gives the same part percentage as getHpPercent, but only while a summon is attached;
     * Integer.MIN_VALUE otherwise lets act's <= 0 death test pass on the summon-less side.
     */
    public final int getPartsHp()
    {
        if (this.summoned != null)
        {
            final int sumCur = this.sumSubUnits(false);
            final int sumMax = this.sumSubUnits(true);
            final int pct = sumCur * 100 / sumMax;
            if (pct == 0 && sumCur > 0)
            {
                return 1;
            }
            return pct;
        }
        else
        {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Counts one summon return for state 6: summonCount rises and stateTimer falls, ending state 6
     * at 0. summoned must be set.
     */
    public final void onSummonReturn()
    {
        ++this.summonCount;
        this.summoned.surfaced = false;
        --this.stateTimer;
    }

    /**
     * Damage lands on the summon, not on the parts, and is ignored while shielded; the summon must
     * exist. At 0 hp the summon is marked dead and summonCount is forced to 2, so act stops
     * returning to state 6. Three Game.ids[7] projectiles appear at random points inside the
     * hitting projectile's box, with random start delays below 750, 500 and 250, followed by sound
     * 23.
     */
    public final void onHit(final Actor projectile)
    {
        if (!this.shielded)
        {
            this.summoned.hp -= projectile.damage;
            if (this.summoned.hp <= 0)
            {
                this.summonCount = 2;
                this.summoned.alive = false;
            }
        }
        this.hitFlash = 250;
        final int left = projectile.posX - projectile.halfWidth;
        final int right = projectile.posX + projectile.halfWidth;
        final int top = projectile.posY - projectile.halfHeight;
        final int bottom = projectile.posY + projectile.halfHeight;
        for (int i = 2; i >= 0; --i)
        {
            Projectile.spawn(Rng.randomRange(left, right), Rng.randomRange(top, bottom), Game.ids[7], null, 180, 1, Rng.random(250 + i * 250), -1, this.summoned.altitude + 1, null, false, null);
        }
        if (Rng.soundReady(0))
        {
            Rng.playSound(23);
        }
    }

    public final boolean hasSummon()
    {
        return this.summoned != null;
    }

    /**
     * Deactivates the unit and passes the same call to each child.
     */
    public final void clearSubUnitFlags()
    {
        this.active = false;
        for (int size = this.children.size(), i = 0; i < size; ++i)
        {
            ((SubUnit)this.children.elementAt(i)).clearSubUnitFlags();
        }
    }

    /**
     * Fires every mount whose mode byte is -2. Each one fires the frame's shot count along facing
     * plus one random spread offset for that mount, staggered so the shots span half the frame's
     * shortest cooldown. Example: a minimum of 1200 and 3 shots give a step of 1200/6 = 200, so 0,
     * 200 and 400. The shot count must be at least 1, and frameIndex -1 is read as frame 0.
     */
    public final void fireVolley()
    {
        int frame = this.frameIndex;
        if (frame < 0)
        {
            frame = 0;
        }
        final int base = frame * 17;
        final int shots = this.frames[base + 1];
        final int delayStep = this.frames[base + 2] / (shots << 1);
        boolean fired = false;
        for (int i = 0; i < this.weapons.length; i += 5)
        {
            if (this.weapons[i + 3] == -2)
            {
                final int mountX = this.weapons[i];
                final int mountY = this.weapons[i + 1];
                final int shotType = this.weapons[i + 2];
                final int[] rotated = Rng.rotate(mountX, mountY, this.facing);
                final int spawnX = this.posX + (rotated[0] * 1024 / 24);
                final int spawnY = this.posY - (rotated[1] * 1024 / 24);
                final int shotSpeed = Projectile.getStat(shotType, 1);
                int timeLeft = shotSpeed;
                // When the unit is faster than its shot type, 1.5 times the unit's speed is passed
                // instead: speed 40 against shot speed 30 gives 60. A shot speed of 0 or less is
                // passed unchanged.
                if (this.speed > shotSpeed && shotSpeed > 0)
                {
                    timeLeft = this.speed + (this.speed >> 1);
                }
                final int spread = this.weapons[i + 4];
                final int offset = Rng.randomRange(-spread, spread);
                for (int j = 0; j < shots; ++j)
                {
                    Projectile.spawn(spawnX, spawnY, shotType, this, this.facing + offset, 1, j * delayStep, timeLeft, this.altitude - 1, this, true, null);
                }
                fired = true;
            }
        }
        // attackC plays on kind-2 children only when at least one mount fired.
        if (fired && this.attackC != null)
        {
            for (int size = this.children.size(), k = 0; k < size; ++k)
            {
                final SubUnit subUnit = (SubUnit)this.children.elementAt(k);
                if (subUnit.kind == 2)
                {
                    subUnit.play(this.attackC);
                }
            }
        }
    }

    /**
     * Fires a full ring of shots, 25 degrees apart, from every mount whose shot type is shotType.
     */
    private void fireRing(final int shotType, final int startAngle)
    {
        // One layer above the unit, while volleys use one layer below.
        final int layer = this.altitude + 1;
        for (int length = this.weapons.length / 5, i = 0, j = 0; j < length; ++j, i += 5)
        {
            if (shotType == this.weapons[i + 2])
            {
                final int[] rotated = Rng.rotate(this.weapons[i], this.weapons[i + 1], this.facing);
                // Angles run from startAngle up to below 360 in steps of 25, so starts of 0 and 5
                // both give 15 shots per mount.
                for (int angle = startAngle; angle < 360; angle += 25)
                {
                    final int spawnX = this.posX + (rotated[0] * 1024 / 24);
                    final int spawnY = this.posY - (rotated[1] * 1024 / 24);
                    Projectile.spawn(spawnX, spawnY, shotType, this, angle, 1, 0, -1, layer, this, true, null);
                }
            }
        }
    }

    /**
     * Sums maxHp when total is true and current hp otherwise; with no children the result is 0.
     */
    private int sumSubUnits(final boolean total)
    {
        final int size = this.children.size();
        int sum = 0;
        for (int i = 0; i < size; ++i)
        {
            if (total)
            {
                sum += ((SubUnit)this.children.elementAt(i)).maxHp;
            }
            else
            {
                sum += ((SubUnit)this.children.elementAt(i)).hp;
            }
        }
        return sum;
    }

    /**
     * Returns the unit to its unspawned condition, so the next spawnAt does the full setup: state,
     * action and frame are cleared, the summon is dropped and active is set. alerted, cooldown,
     * frameAdvanced, shielded and summonCount keep their values.
     */
    public final void resetState()
    {
        this.engaged = false;
        this.active = true;
        this.speed = 0;
        this.frameIndex = -1;
        this.moveFlags = 0;
        this.stateTimer = 0;
        this.subState = -1;
        this.state = -1;
        this.actionId = -1;
        this.actionPhase = -1;
        this.actionTimer = 0;
        this.summoned = null;
        for (int size = this.children.size(), i = 0; i < size; ++i)
        {
            ((SubUnit)this.children.elementAt(i)).getHpPercent();
        }
    }
}
