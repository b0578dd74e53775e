/*
 * Models the entities of a level in one class, from player-steered units and computer-driven
 * enemies to scenery, pickups, shells and their fragments, told apart by the integer type. The
 * constructor fixes each type's health, damage, flag bits, layer and bounce limit. setState then
 * loads the animation pair for a state and runs that transition's side effects, such as spawning
 * fragments or companion objects. update advances the object's clock, applies per-state
 * transitions and runs a throttled physics step that resolves tile contacts through findSurface
 * and probeTile and object contacts through canCollide and collide. Behaviour methods such as
 * chaseTarget, attackTarget and shootAtTarget are called repeatedly and return true when done. All
 * instances share the static world, gravity and random seed; world is set by each constructor, so
 * one object must be built before any method uses it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameObject
{
    /**
     * Only ever grows: update adds deltaTicks and collide can add 10000. getAge subtracts
     * ageStart, which setState sets to this value, so the age it reports is the time spent in the
     * current state.
     */
    private int      ageTicks;
    /**
     * Two animation slots indexed by facing. setState fills slot 0 with the primary image and slot
     * 1 with the alternate image, or points slot 1 at the same object as slot 0 when the state has
     * no alternate.
     */
    Animation[] sprites;

    /**
     * Row index into world.angle and world.ammo, and the base of the badge frame drawn in render.
     */
    public int playerIndex;
    public  int type;
    public  int state;
    /**
     * Always set to 0 or 1 here: 0 when moving or turning toward smaller x, 1 toward larger x. It
     * also picks the sprites slot used for drawing and for animation-finished checks.
     */
    public  int facing;
    /**
     * Position with 16 fractional bits: x >> 16 and y >> 16 give the tile column and row that
     * probeTile reads from world.tileMap.
     */
    public  int x;
    public  int y;
    /**
     * Displacement per physics step, in the same units as x and y. Gravity is subtracted from
     * velocityY, so positive values move toward larger y against gravity. applyPhysics scales both
     * components while a throttled step runs and divides them back afterwards.
     */
    public  int velocityX;
    public  int velocityY;
    /**
     * Ordering value set per type in the constructor; each place in this class that adds objects
     * to world.objects calls world.sortByLayer afterwards.
     */
    public  int layer;
    public  int health;
    public  int maxHealth;
    /**
     * Bit set tested throughout. 0x400 stops physics and removes the object from contact tests.
     * 0x200 lets it move without tile or object contacts. 0x100 skips tile contacts, gravity and
     * knockback. 0x40 marks units that take targets and react to hits. 0x80 marks shells that
     * burst on contact or after 8000 ticks idle. 0x2000 makes movers rebound. 0x800 draws a health
     * bar. 0x100000 marks pickups. Attacker bits 0x1, 0x2 and 0x4 hit victims with 0x8, 0x10 and
     * 0x20.
     */
    public  int flags;
    /**
     * For type 44 it selects ammo slot |level|-1 and how many rounds the pickup grants. For types
     * 44 and 300 it also offsets the drawn frame. spawnChildren hands |level| to its fragments.
     */
    public  int level;
    /**
     * Extents in tile units passed to world.assignTargetInRange when a type 46 pickup is touched.
     */
    public int rangeX;
    public int rangeY;
    /**
     * Read only by render, which draws an icon while ammo is positive and state is 0 or 1.
     */
    public int ammo;
    // downward acceleration applied per physics step
    private static int    gravity;
    /**
     * Seeded from the clock, so the sequence differs between runs. One seed is shared by every
     * object and by every static caller of nextRandom.
     */
    private static int    randomSeed = (int)System.currentTimeMillis();
    /**
     * The object that spawned this one. For the child's first 500 ticks in its state, contacts
     * between the two are ignored. Damage the child deals is credited to an owner that carries
     * 0x40.
     */
    public  GameObject owner;
    /**
     * Unit being chased or shot at. getTarget clears it once it is in state 5; update clears it in
     * state 1 when its health reaches zero.
     */
    public  GameObject target;
    /**
     * Companion object. It moves with this object in applyPhysics, is destroyed with it, is
     * switched between states 2 and 0 alongside it by the behaviour methods, and never counts as a
     * collision with it.
     */
    public  GameObject partner;
    /**
     * Current waypoint. attackTarget asks world.pickNextWaypoint for the next one and jumps to it.
     */
    public  GameObject path;

    private int ageStart;

    /**
     * Picks which of two idle animation pairs state 0 uses. update flips it for 0x10000 objects
     * each time the idle timer runs out.
     */
    private boolean wasHit;

    /**
     * Length in ticks of the current idle variant, drawn at random by setState.
     */
    private int timer;

    /**
     * Set to true only on recruits created in attackTarget.
     */
    public boolean turnPending;

    /**
     * Hit box in position units, read from the animation frame in setState. It spans x+hitLeft to
     * x+hitLeft+hitRight horizontally, and runs from its top at y+hitTop down to
     * y+hitTop-hitBottom. hitRight is therefore a width and hitBottom a height.
     */
    private int hitLeft;
    private int hitTop;
    int hitRight;
    int hitBottom;

    /**
     * Counts tile and deflector contacts. Once it exceeds maxBounces the object enters state 5, so
     * a limit of 0 bursts on the first contact.
     */
    private int  bounceCount;
    private int maxBounces;
    /**
     * Amount dealt in collide, plus half on a deep hit. It is also dealt back to a 0x40 unit that
     * rams an object of this kind.
     */
    private int damage;

    /**
     * Ticks spent in jump state 3; endJump resets it to zero.
     */
    int jumpTime;

    private int physicsSteps;

    /**
     * Counts update calls. Its remainder modulo 2, 3 or 4 decides on which ticks a slow object
     * runs physics.
     */
    private int tickMod;
    /**
     * Static and overwritten by every constructor, so all objects use the screen passed to the
     * most recent construction.
     */
    private static LevelScreen world;

    /**
     * With flag 0x400000 both slots advance, otherwise only the slot for the current facing. The
     * index is (facing + i) & 1 because + binds tighter than &, so facing 1 with i 1 wraps to slot
     * 0. Empty slots are skipped.
     */
    public final void updateSprites( int deltaTicks )
    {
        int maxVariant = ( flags & 0x400000 ) != 0 ? 1 : 0;

        for( int i = 0; i <= maxVariant; i++ )
        {
            if( this.sprites[this.facing + i & 1] != null )
            {
                this.sprites[this.facing + i & 1].advance( deltaTicks );
            }
        }
    }

    /**
     * Called when some types enter state 5. By this.type it picks a fragment count, fan width,
     * fragment type, launch speed and blast radius. It then carves terrain and deals damage around
     * the point and launches the fragments in an even fan. Does nothing while WetCanvas reports
     * suspended.
     */
    private void spawnChildren()
    {
        if( WetCanvas.isSuspended() )
        {
            return;
        }

        int spread = 0;
        int speed = 8125;
        int childType = 200;

        int count = 0;

        int blastRadius = 0;

        // Fragments and the type 44 rules treat a negative level exactly like its positive value.
        int absLevel = Math.abs( level );

        switch( this.type )
        {
            case 37:
                blastRadius = 3;

                break;
            case 44:
                // For type 44, level 0 gives a blast of radius 2 and no fragments. Any other level
                // gives no blast: |level| above 8 yields one fragment, and 1 to 8 yields three.
                blastRadius = absLevel == 0 ? 2 : 0;

                count = absLevel == 0 ? 0 : Math.abs( absLevel ) > 8 ? 1 : 3;

                spread = 100;

                childType = 300;

                speed = 12187;

                break;
            case 45:
                blastRadius = 0;

                count = 1;

                spread = 0;

                childType = 301;

                speed = 12187;

                break;
            case 101:
                count = 4;

                spread = 150;

                childType = 200;

                break;
            case 102:
                count = 6;

                spread = 200;

                childType = 200;

                break;
            case 103:
                count = 9;

                spread = 250;

                childType = 201;

                break;
            case 106:
                count = 0;

                blastRadius = 1;

                spread = 100;

                childType = 200;

                break;
            case 104:
                count = 0;

                blastRadius = 2;

                spread = 100;

                childType = 200;

                break;
            case 105:
                count = 10;

                spread = 250;

                childType = 201;

                break;
            default:
                count = 0;

                blastRadius = 0;

                spread = 100;

                childType = 200;
        }

        // Types with a radius carve tiles and damage nearby objects at this object's own point.
        // The object passes itself to damageNear as the source.
        if( blastRadius > 0 )
        {
            world.carveTiles( x, y, blastRadius );

            world.damageNear( x, y, blastRadius, this );
        }

        // Angle gap between neighbouring fragments; Math.max keeps the divisor at least 1 for
        // counts 0 and 1. Example: type 101 has count 4 and spread 150, so step = 150/3 = 50.
        int step = spread / Math.max( 1, count - 1 );

        // A single fragment goes straight along angle 256 with no fan. A count of 0 skips the loop
        // entirely.
        if( count <= 1 )
        {
            spread = 0;
            step = 0;
        }

        for( int i = 0; i < count; i++ )
        {
            // The fan is centred on angle 256. For the type 101 example the angles are 256-75 =
            // 181, then 231, 281 and 331.
            int angle = 256 - spread / 2 + i * step;

            int vx = GraphicsMath.cosine( angle ) * speed >> 10;
            int vy = GraphicsMath.sine( angle ) * speed >> 10;

            // With 0x80000 the fan is replaced by the parent's velocity plus a horizontal offset
            // of 1200 per index around the middle. With count 10 the offsets run from -6000 up to
            // +4800.
            if( ( this.flags & 0x80000 ) != 0 )
            {
                vx = this.velocityX + ( i - count / 2 ) * 1200;
                vy = this.velocityY;
            }

            GameObject child;

            // Starts ten velocity steps from the parent. Example: vx 3000 puts it 30000 units
            // away, under half a tile.
            child = new GameObject( world, childType, this.x + ( vx * 10 ), this.y + ( vy * 10 ) );

            child.velocityX = vx;
            child.velocityY = vy;

            // Fragments carry the absolute level, so a negative parent level never reaches them.
            child.level = absLevel;

            // Only the 0x1000 bit is inherited, so fragments of a player's shell keep that mark.
            // Ownership is passed on so hits stay credited to the shooter.
            child.flags |= this.flags & 0x1000;

            child.owner = this.owner;

            world.objects.addElement( child );

            // The middle fragment (index count/2) becomes world.focusObject, unless the current
            // focus exists and is in a state other than 0 or 1.
            if( i == count / 2 && ( world.focusObject == null || world.focusObject.state == 0 || world.focusObject.state == 1 ) )
            {
                world.focusObject = child;
            }
        }

        world.sortByLayer();
    }

    /**
     * Returns a cost accumulated by walking (moveLeft, moveRight, chaseTarget) and set to 5000 by
     * a ram in collide. resetMoves clears it unless WetCanvas is suspended.
     */
    public final int getMovesUsed()
    {
        return this.movesUsed;
    }

    public final void resetMoves()
    {
        if( WetCanvas.isSuspended() )
        {
            return;
        }

        this.movesUsed = 0;
    }

    int movesUsed;

    /**
     * In jump state 3 this only steers the jump. Otherwise it charges movement (80 in game mode 2,
     * 20 when world.hasActiveTarget(false) is true, nothing else), enters walking state 9 and
     * faces left. Only type 1 gets a walking velocity here; other types set theirs in chaseTarget.
     */
    public final void moveLeft()
    {
        if( this.state == 3 )
        {
            steerJump( 0 );
        }
        else
        {
            if( world.gameMode == 2 )
            {
                this.movesUsed += 80;
            }
            else if( world.hasActiveTarget( false ) )
            {
                this.movesUsed += 20;
            }

            setState( 9, false );

            this.facing = 0;

            // -7000 units per step; stopWalking sets it back to zero.
            if( this.type == 1 ) this.velocityX = -7000;
        }
    }

    /**
     * Mirror of moveLeft with facing 1 and a speed of +7000.
     */
    public final void moveRight()
    {
        if( this.state == 3 )
        {
            steerJump( 1 );
        }
        else
        {
            if( world.gameMode == 2 )
            {
                this.movesUsed += 80;
            }
            else if( world.hasActiveTarget( false ) )
            {
                this.movesUsed += 20;
            }

            setState( 9, false );

            this.facing = 1;

            if( this.type == 1 ) this.velocityX = 7000;
        }
    }

    /**
     * Re-entering state 3 only records the state, because setState does no work for an unchanged
     * state. It sets a fixed 2500 push toward the chosen side and 2500 upward. A faceDir other
     * than 0 or 1 leaves velocityX and facing alone. Returns early while WetCanvas reports locked.
     */
    private void steerJump( int faceDir )
    {
        if( WetCanvas.isLocked() )
        {
            return;
        }

        setState( 3, false );

        if( faceDir == 1 )
        {
            velocityX = 2500;

            facing = faceDir;
        }
        else if( faceDir == 0 )
        {
            velocityX = -2500;

            facing = faceDir;
        }

        // update also forces velocityY to 2500 every tick in state 3, so the object keeps climbing
        // until endJump.
        velocityY = 2500;
    }

    /**
     * Acts only in walking state 9: stops the object, turns non-player types toward their target,
     * returns to state 1 and, for type 1, pulls the aim angle onto the facing side.
     */
    public final void stopWalking()
    {
        if( this.state == 9 )
        {
            this.velocityX = 0;

            if( this.type != 1 )
            {
                faceTarget();
            }

            setState( 1, false );

            adjustAim( this.facing );
        }
    }

    /**
     * Leaves state 3 for state 1 with zero velocity and clears jumpTime. Has no effect in any
     * other state.
     */
    public final void endJump()
    {
        if( this.state == 3 )
        {
            this.velocityX = 0;

            this.velocityY = 0;

            setState( 1, false );

            adjustAim( facing );

            jumpTime = 0;
        }
    }

    /**
     * Acts on type 1 only and keeps world.angle[playerIndex] on the half that matches faceDir.
     * Facing 0 accepts angles strictly between 256 and 768 and snaps anything else to 384. Facing
     * 1 accepts angles below 256 or above 768 and snaps the rest to 128. Example: angle 100 on
     * turning to facing 0 becomes 384.
     */
    public final void adjustAim( int faceDir )
    {
        if( ( this.type == 1 ) && ( faceDir == 0 ) )
        {
            if( world.angle[this.playerIndex] <= 256 || world.angle[this.playerIndex] >= 768 )
            {
                world.angle[this.playerIndex] = 384;
            }
        }
        else if( ( this.type == 1 ) && ( faceDir == 1 ) )
        {
            if( ( world.angle[this.playerIndex] >= 256 ) && ( world.angle[this.playerIndex] <= 768 ) )
            {
                world.angle[this.playerIndex] = 128;
            }
        }
    }

    /**
     * Ticks since the last real state change or forced reload; the difference stays correct when
     * collide pushes ageTicks forward.
     */
    public final int getAge()
    {
        return this.ageTicks - this.ageStart;
    }

    /**
     * Does its work only when the state changes or force is true; in every case the new state is
     * recorded at the end. The work is: restart the age, pick primary and alternate animation ids
     * by type and new state, and run the transition's side effects (turning to the target, setting
     * flags, spawning objects or fragments). It then writes the images into the two slots and,
     * when entering state 0 outside the wasHit variant, reloads the hit box from the current
     * frame.
     */
    public final void setState( int newState, boolean force )
    {
        if( ( newState != this.state ) || ( force ) )
        {
            this.ageStart = this.ageTicks;

            ResourceBank assets = world.assets;

            // -1 means no image for that slot. Without a primary, slot 0 keeps its current
            // animation; without an alternate, slot 1 shares slot 0.
            int primaryImg = -1;
            int alternateImg = -1;

            // Holds objects created on entering state 5 by types 28, 29, 35 and 36.
            GameObject spawned = null;

            // Types with no case here leave both ids at -1, so only the age and the state change.
            switch( this.type )
            {
                case 49:
                    primaryImg = 0x80000;

                    break;
                case 48:
                    primaryImg = 0x70147;

                    break;
                case 47:
                    primaryImg = 0x70146;

                    break;
                case 52:
                    primaryImg = 0x80063;

                    break;
                case 51:
                    primaryImg = 0x80062;

                    break;
                case 50:
                    primaryImg = 0x80061;

                    break;
                case 1:
                    switch( newState )
                    {
                        case 9:
                            primaryImg = 327817;

                            alternateImg = 327810;

                            break;
                        case 5:
                            primaryImg = 327826;

                            alternateImg = 327829;

                            // Flag 0x200 set on entering state 5 makes applyPhysics move the
                            // object with no tile or object contacts while its final animation
                            // plays.
                            this.flags |= 512;

                            break;
                        case 6:
                            // faceTarget runs before the image is chosen, so facing, which selects
                            // the slot, already matches the target.
                            faceTarget();

                            primaryImg = 327826;

                            alternateImg = 327829;

                            break;
                        case 2:
                            primaryImg = 327825;

                            alternateImg = 327818;

                            break;
                        case 3:
                            primaryImg = 327830;

                            break;
                        default:
                            primaryImg = 327809;

                            alternateImg = 327800;
                    }

                    break;
                case 2:
                    switch( newState )
                    {
                        case 5:
                            faceTarget();

                            primaryImg = 327859;

                            alternateImg = 327848;

                            this.flags |= 512;

                            break;
                        case 6:
                            faceTarget();

                            primaryImg = 327859;

                            alternateImg = 327848;

                            break;
                        case 1:
                            faceTarget();

                            primaryImg = 327865;

                            alternateImg = 327860;

                            break;
                        case 2:
                            faceTarget();

                            primaryImg = 327877;

                            alternateImg = 327866;

                            break;
                        default:
                            // The default branch is idle. wasHit chooses between two idle pairs
                            // and their durations: Math.abs(nextRandom() % 2000) lies in 0..1999,
                            // so timer is 2000..3999 ticks here and 5000..9999 in the other
                            // branch. update flips wasHit once the age passes timer.
                            if( this.wasHit )
                            {
                                primaryImg = 327847;

                                alternateImg = 327844;

                                this.timer = Math.abs( nextRandom() % 2000 ) + 2000;
                            }
                            else
                            {
                                primaryImg = 327843;

                                alternateImg = 327837;

                                this.timer = Math.abs( nextRandom() % 5000 ) + 5000;
                            }
                    }

                    break;
                case 3:
                    switch( newState )
                    {
                        case 5:
                            faceTarget();

                            primaryImg = 393229;

                            alternateImg = 393228;

                            this.flags |= 512;

                            break;
                        case 6:
                            faceTarget();

                            primaryImg = 393229;

                            alternateImg = 393228;

                            break;
                        case 1:
                            faceTarget();

                            primaryImg = 327896;

                            alternateImg = 327902;

                            break;
                        case 2:
                            faceTarget();

                            primaryImg = 327903;

                            alternateImg = 393227;

                            break;
                        default:
                            if( this.wasHit )
                            {
                                primaryImg = 327891;

                                alternateImg = 327895;

                                this.timer = Math.abs( nextRandom() % 2000 ) + 2000;
                            }
                            else
                            {
                                primaryImg = 327878;

                                alternateImg = 327890;

                                this.timer = Math.abs( nextRandom() % 5000 ) + 5000;
                            }
                    }

                    break;
                case 4:
                    switch( newState )
                    {
                        case 5:
                            faceTarget();

                            primaryImg = 393257;

                            alternateImg = 393260;

                            this.flags |= 512;

                            break;
                        case 6:
                            faceTarget();

                            primaryImg = 393257;

                            alternateImg = 393260;

                            break;
                        case 9:
                            faceTarget();

                            primaryImg = 393261;

                            alternateImg = 393268;

                            break;
                        case 1:
                            faceTarget();

                            primaryImg = 393250;

                            alternateImg = 393256;

                            break;
                        case 2:
                            faceTarget();

                            primaryImg = 393269;

                            alternateImg = 393275;

                            break;
                        default:
                            if( this.wasHit )
                            {
                                primaryImg = 393243;

                                alternateImg = 393249;

                                this.timer = Math.abs( nextRandom() % 2000 ) + 2000;
                            }
                            else
                            {
                                primaryImg = 393230;

                                alternateImg = 393242;

                                this.timer = Math.abs( nextRandom() % 5000 ) + 5000;
                            }
                    }

                    break;
                case 5:
                    switch( newState )
                    {
                        case 5:
                            faceTarget();

                            primaryImg = 393338;

                            alternateImg = 393339;

                            this.flags |= 512;

                            break;
                        case 6:
                            faceTarget();

                            primaryImg = 393338;

                            alternateImg = 393339;

                            break;
                        case 9:
                            faceTarget();

                            primaryImg = 393317;

                            alternateImg = 393327;

                            break;
                        case 1:
                            faceTarget();

                            primaryImg = 393328;

                            alternateImg = 393337;

                            break;
                        case 2:
                            faceTarget();

                            primaryImg = 393340;

                            alternateImg = 393341;

                            break;
                        default:
                            if( this.wasHit )
                            {
                                primaryImg = 393305;

                                alternateImg = 393316;

                                this.timer = Math.abs( nextRandom() % 2000 ) + 2000;
                            }
                            else
                            {
                                primaryImg = 393305;

                                alternateImg = 393316;

                                this.timer = Math.abs( nextRandom() % 5000 ) + 5000;
                            }
                    }

                    break;
                case 6:
                    switch( newState )
                    {
                        case 5:
                            faceTarget();

                            primaryImg = 393296;

                            alternateImg = 393298;

                            this.flags |= 512;

                            break;
                        case 6:
                            faceTarget();

                            primaryImg = 393296;

                            alternateImg = 393298;

                            break;
                        case 9:
                            faceTarget();

                            primaryImg = 393299;

                            alternateImg = 393304;

                            break;
                        case 1:
                            faceTarget();

                            primaryImg = 393287;

                            alternateImg = 393295;

                            break;
                        case 2:
                            faceTarget();

                            primaryImg = 393299;

                            alternateImg = 393304;

                            break;
                        default:
                            if( this.wasHit )
                            {
                                primaryImg = 393281;

                                alternateImg = 393281;

                                this.timer = Math.abs( nextRandom() % 2000 ) + 2000;
                            }
                            else
                            {
                                primaryImg = 393276;

                                alternateImg = 393280;

                                this.timer = Math.abs( nextRandom() % 5000 ) + 5000;
                            }
                    }

                    break;
                case 7:
                    switch( newState )
                    {
                        case 5:
                            faceTarget();

                            primaryImg = 393355;

                            alternateImg = 393361;

                            this.flags |= 512;

                            break;
                        case 6:
                            faceTarget();

                            primaryImg = 393355;

                            alternateImg = 393361;

                            break;
                        case 10:
                        case 11:
                            // States 10 and 11 set 0x400, which suspends physics and contact for
                            // this object while attackTarget moves it between waypoints.
                            // attackTarget clears the bit when the sequence ends.
                            this.flags |= 1024;

                            faceTarget();

                            primaryImg = 524303;

                            alternateImg = 524303;

                            break;
                        case 12:
                        case 1:
                            faceTarget();

                            primaryImg = 393373;

                            alternateImg = 393379;

                            break;
                        case 2:
                            faceTarget();

                            primaryImg = 393362;

                            alternateImg = 393372;

                            break;
                        default:
                            if( this.wasHit )
                            {
                                primaryImg = 393342;

                                alternateImg = 393354;

                                this.timer = Math.abs( nextRandom() % 2000 ) + 2000;
                            }
                            else
                            {
                                primaryImg = 393342;

                                alternateImg = 393354;

                                this.timer = Math.abs( nextRandom() % 5000 ) + 5000;
                            }
                    }

                    break;
                case 8:
                    primaryImg = 524453;

                    break;
                case 9:
                    primaryImg = 524454;

                    break;
                case 10:
                    primaryImg = 524405;

                    break;
                case 11:
                    primaryImg = 524408;

                    break;
                case 12:
                    primaryImg = 524410;

                    break;
                case 13:
                    primaryImg = 524415;

                    break;
                case 14:
                    primaryImg = 524416;

                    break;
                case 15:
                    primaryImg = 524421;

                    break;
                case 16:
                    primaryImg = 524423;

                    break;
                case 17:
                    primaryImg = 524418;

                    break;
                case 18:
                    primaryImg = 524428;

                    break;
                case 19:
                    primaryImg = 524432;

                    break;
                case 20:
                    primaryImg = 524435;

                    break;
                case 21:
                    primaryImg = 524437;

                    break;
                case 22:
                    primaryImg = 524452;

                    break;
                case 23:
                    primaryImg = 524439;

                    break;
                case 24:
                    primaryImg = 524446;

                    break;
                case 25:
                    primaryImg = 524447;

                    break;
                case 26:
                    primaryImg = 524448;

                    break;
                case 27:
                    primaryImg = 524450;

                    break;
                case 28:
                    switch( newState )
                    {
                        case 5:
                            // Entering state 5 leaves a new type 8 object at the same point; the
                            // list is re-sorted right after.
                            spawned = new GameObject( world, 8, this.x, this.y );

                            world.objects.addElement( spawned );

                            world.sortByLayer();

                            primaryImg = 524376;

                            break;
                        default:
                            primaryImg = 524374;
                    }

                    break;
                case 29:
                    switch( newState )
                    {
                        case 5:
                            spawned = new GameObject( world, 9, this.x, this.y );

                            world.objects.addElement( spawned );

                            world.sortByLayer();

                            primaryImg = 524372;

                            break;
                        default:
                            primaryImg = 524370;
                    }

                    break;
                case 30:
                    switch( newState )
                    {
                        case 5:
                            primaryImg = 524311;

                            break;
                        default:
                            primaryImg = 524309;
                    }

                    break;
                case 31:
                    switch( newState )
                    {
                        case 5:
                            primaryImg = 524319;

                            break;
                        default:
                            primaryImg = 524317;
                    }

                    break;
                case 32:
                    switch( newState )
                    {
                        case 5:
                            primaryImg = 524327;

                            break;
                        default:
                            primaryImg = 524325;
                    }

                    break;
                case 33:
                    switch( newState )
                    {
                        case 5:
                            primaryImg = 524346;

                            break;
                        default:
                            primaryImg = 524344;
                    }

                    break;
                case 34:
                    switch( newState )
                    {
                        case 5:
                            primaryImg = 524356;

                            break;
                        default:
                            primaryImg = 524354;
                    }

                    break;
                case 35:
                    switch( newState )
                    {
                        case 5:
                            spawned = new GameObject( world, 22, this.x, this.y );

                            world.objects.addElement( spawned );

                            world.sortByLayer();

                            primaryImg = 524340;

                            break;
                        default:
                            primaryImg = 524337;
                    }

                    break;
                case 36:
                    switch( newState )
                    {
                        case 5:
                            // row is the tile row. Because + binds tighter than <<, the four
                            // spawned objects sit on tile boundaries at rows row, row+7, row+3 and
                            // row.
                            int row = this.y >> 16;

                            spawned = new GameObject( world, 52, this.x, row << 16 );

                            // Only the type 52 object gets its images loaded here. The others stay
                            // in the constructor's state 8 until their first update calls
                            // setState(0).
                            spawned.setState( 0, false );

                            world.objects.addElement( spawned );

                            spawned = new GameObject( world, 51, this.x, row + 7 << 16 );

                            world.objects.addElement( spawned );

                            spawned = new GameObject( world, 50, this.x, row + 3 << 16 );

                            world.objects.addElement( spawned );

                            spawned = new GameObject( world, 50, this.x, row << 16 );

                            world.objects.addElement( spawned );

                            world.sortByLayer();

                            break;
                        case 4:
                            primaryImg = 524384;

                            break;
                        default:
                            primaryImg = 524381;
                    }

                    break;
                case 37:
                    switch( newState )
                    {
                        case 4:
                            primaryImg = 524366;

                            break;
                        case 5:
                            // Fragments and the blast come out when state 5 is entered. This
                            // happens once per transition, since setState ignores a repeat of the
                            // same state.
                            spawnChildren();

                            primaryImg = 524369;

                            break;
                        default:
                            primaryImg = 524364;
                    }

                    break;
                case 38:
                    switch( newState )
                    {
                        case 5:
                            primaryImg = 0x8000F;

                            break;
                        default:
                            primaryImg = 524333;
                    }

                    break;
                case 39:
                    switch( newState )
                    {
                        case 5:
                            primaryImg = 0x8000F;

                            break;
                        default:
                            primaryImg = 524335;
                    }

                    break;
                case 40:
                    switch( newState )
                    {
                        case 5:
                            primaryImg = 524369;

                            break;
                        default:
                            primaryImg = 524379;
                    }

                    break;
                case 41:
                    switch( newState )
                    {
                        case 5:
                            primaryImg = 0x8000F;

                            break;
                        case 2:
                            primaryImg = 524390;

                            break;
                        default:
                            primaryImg = 524388;
                    }

                    break;
                case 42:
                    switch( newState )
                    {
                        case 5:
                            primaryImg = 0x8000F;

                            break;
                        default:
                            primaryImg = 524392;
                    }

                    break;
                case 43:
                    primaryImg = 524394;

                    break;
                case 44:
                    switch( newState )
                    {
                        case 5:
                            spawnChildren();

                            // Setting 0x400 removes the pickup from physics and contact tests
                            // while its closing animation plays.
                            this.flags |= 512;

                            this.flags |= 1024;

                            primaryImg = 0x8000F;

                            break;
                        default:
                            primaryImg = 524290;
                    }

                    break;
                case 45:
                    switch( newState )
                    {
                        case 5:
                            spawnChildren();

                            primaryImg = 0x8000F;

                            break;
                        default:
                            primaryImg = 524298;
                    }

                    break;
                case 46:
                    switch( newState )
                    {
                        case 5:
                            primaryImg = 524400;

                            break;
                        default:
                            primaryImg = 524399;
                    }

                    break;
                case 100:
                    switch( newState )
                    {
                        case 5:
                            spawnChildren();

                            // Bursting shells set 0x400, so they stop moving and no longer
                            // register contacts while the burst animation runs.
                            this.flags |= 1024;

                            primaryImg = 459048;

                            break;
                        default:
                            primaryImg = 459022;

                            alternateImg = 459023;
                    }

                    break;
                case 101:
                    switch( newState )
                    {
                        case 5:
                            spawnChildren();

                            this.flags |= 1024;

                            primaryImg = 459048;

                            break;
                        default:
                            primaryImg = 459024;

                            alternateImg = 459026;
                    }

                    break;
                case 102:
                    switch( newState )
                    {
                        case 5:
                            spawnChildren();

                            this.flags |= 1024;

                            primaryImg = 459048;

                            break;
                        default:
                            primaryImg = 459027;

                            alternateImg = 459029;
                    }

                    break;
                case 103:
                    switch( newState )
                    {
                        case 5:
                            spawnChildren();

                            this.flags |= 1024;

                            primaryImg = 459060;

                            break;
                        default:
                            primaryImg = 459030;

                            alternateImg = 459037;
                    }

                    break;
                case 104:
                    switch( newState )
                    {
                        case 5:
                            spawnChildren();

                            this.flags |= 1024;

                            primaryImg = 524369;

                            break;
                        default:
                            primaryImg = 459038;

                            alternateImg = 459040;
                    }

                    break;
                case 105:
                    switch( newState )
                    {
                        case 5:
                            spawnChildren();

                            this.flags |= 1024;

                            primaryImg = 459060;

                            break;
                        default:
                            primaryImg = 459041;

                            alternateImg = 459042;
                    }

                    break;
                case 106:
                    switch( newState )
                    {
                        case 5:
                            spawnChildren();

                            this.flags |= 1024;

                            primaryImg = 524303;

                            break;
                        default:
                            primaryImg = 459043;
                    }

                    break;
                case 200:

                    switch( newState )
                    {
                        case 5:
                            this.flags |= 1024;

                            primaryImg = 459055;

                            break;
                        default:
                            primaryImg = 459053;
                    }

                    break;
                case 201:
                    switch( newState )
                    {
                        case 5:
                            this.flags |= 1024;

                            primaryImg = 459055;

                            break;
                        default:
                            primaryImg = 459066;
                    }

                    break;
                case 300:
                    switch( newState )
                    {
                        case 5:
                            // -1 keeps whatever animation slot 0 already holds.
                            primaryImg = -1;

                            break;
                        default:
                            primaryImg = 524290;
                    }

                    break;
                case 301:
                    primaryImg = 524298;
                    break;
            }

            // Slots are created lazily on the first image. The bank's animation is then written
            // into this object's own slot 0 through copyTo.
            if( primaryImg != -1 )
            {
                if( this.sprites[0] == null )
                {
                    this.sprites[0] = new Animation();
                }

                if( this.sprites[1] == null )
                {
                    this.sprites[1] = new Animation();
                }

                assets.getAnimation( primaryImg ).copyTo( this.sprites[0] );
            }

            if( alternateImg != -1 )
            {
                // If slot 1 still aliases slot 0 from an earlier state without an alternate, it
                // gets its own Animation first. Otherwise writing the alternate would overwrite
                // the primary.
                if( this.sprites[1] == this.sprites[0] )
                {
                    this.sprites[1] = new Animation();
                }

                assets.getAnimation( alternateImg ).copyTo( this.sprites[1] );
            }
            else
            {
                // Without an alternate both facings share one Animation object. Turning then does
                // not change the picture, and advancing one slot advances both.
                this.sprites[1] = this.sprites[0];
            }

            // The hit box is refreshed only on entering idle state 0 in its normal variant, from
            // the frame in the facing slot; other states keep the previous box. If that frame is
            // null, the box keeps its old values, which are zero for a new object.
            if( ( newState == 0 ) && ( !this.wasHit ) )
            {
                Animation anim = this.sprites[this.facing];

                short[] frame;

                if( ( frame = anim.currentFrame ) != null )
                {
                    // The four box values follow two leading shorts after frameOffset. Each is
                    // converted from pixels to position units by shifting 16 bits and dividing by
                    // the tile size. Example: 8 pixels with a 16-pixel tile width gives (8<<16)/16
                    // = 32768, half a tile.
                    int pos = anim.frameOffset;

                    pos += 2;

                    this.hitLeft = ( frame[pos++] << 16 ) / LevelScreen.tileWidth;
                    this.hitTop = ( frame[pos++] << 16 ) / LevelScreen.tileHeight;
                    this.hitRight = ( frame[pos++] << 16 ) / LevelScreen.tileWidth;
                    this.hitBottom = ( frame[pos++] << 16 ) / LevelScreen.tileHeight;

                    // Sign is flipped so that y + hitTop is the box top used by canCollide and
                    // probeTile, with hitBottom subtracted from it to reach the bottom.
                    this.hitTop = -this.hitTop;
                }
            }
        }

        // Recorded even when nothing else ran, so re-entering the same state is cheap.
        this.state = newState;
    }

    /**
     * Stores the screen in the static world, then sets defaults and per-type stats. Objects start
     * in state 8 with no animation; their first update moves them to state 0 through setState,
     * which loads images and the hit box.
     */
    public GameObject( LevelScreen screen, int typeId, int px, int py )
    {
        this.sprites = new Animation[2];
        this.bounceCount = 0;
        world = screen;
        this.x = px;
        this.y = py;
        this.type = typeId;
        this.health = 10;
        this.maxHealth = 10;
        this.state = 8;
        this.layer = 0;
        // Effectively unlimited bounces unless the type sets a lower limit below.
        this.maxBounces = 999999;
        switch( this.type )
        {
            case 1:
                this.health = 2000;
                this.maxHealth = 2000;
                this.damage = 20;
                // 10348 is 0x286C. It includes 0x40 (the unit takes targets and reacts to hits),
                // 0x800 (render draws a health bar) and 0x2000 (movers rebound from it in
                // applyPhysics).
                this.flags |= 10348;
                this.facing = 1;
                this.layer = 600;
                break;
            case 7:
                this.health = 3000;
                this.maxHealth = 3000;
                this.damage = 1000;
                this.flags |= 92252;
                this.layer = 700;
                break;
            case 6:
                this.damage = 800;
                this.health = 500;
                this.maxHealth = 500;
                this.flags |= 92268;
                this.layer = 700;
                break;
            case 5:
                this.health = 2500;
                this.maxHealth = 2500;
                this.damage = 300;
                this.flags |= 92284;
                this.layer = 700;
                break;
            case 4:
                this.health = 1500;
                this.maxHealth = 1500;
                this.damage = 600;
                this.flags |= 92268;
                this.layer = 700;
                break;
            case 3:
                this.health = 1000;
                this.maxHealth = 1000;
                this.damage = 150;
                this.flags |= 92268;
                this.layer = 700;
                break;
            case 2:
                this.health =
                                500;
                this.maxHealth = 500;
                this.damage = 150;
                this.flags |= 92268;
                this.layer = 700;
                break;
            case 28:
                this.health = 400;
                this.maxHealth = 400;
                this.flags |= 8464;
                this.layer = 400;
                break;
            case 29:
                this.health = 200;
                this.maxHealth = 200;
                this.flags |= 8472;
                this.layer = 400;
                break;
            case 30:
            case 31:
            case 32:
                this.health = 100;
                this.maxHealth = 100;
                this.flags |= 8472;
                // Gives layers 430, 431 and 432 for types 30, 31 and 32.
                this.layer = 400 + this.type;
                break;
            case 33:
            case 34:
            case 35:
                this.health = 100;
                this.maxHealth = 100;
                this.flags |= 8472;
                this.layer = 500;
                break;
            case 36:
                this.health = 100;
                this.maxHealth = 100;
                this.flags |= 139544;
                this.layer = 400;
                break;
            case 37:
                this.health = 20;
                this.maxHealth = 20;
                this.flags |= 139320;
                this.layer = 500;
                break;
            case 38:
            case 39:
            case 40:
                // Gives health 600, 800 and 1000 for types 38, 39 and 40.
                this.health = 600 + ( this.type - 38 ) * 200;
                this.maxHealth = ( 600 + ( this.type - 38 ) * 200 );
                this.damage = 50;
                this.flags |= 8464;
                this.layer = 400;
                break;
            case 41:
                this.health = 2000;
                this.maxHealth = 2000;
                this.damage = 50;
                this.flags |= 2105616;
                this.layer = 801;
                break;
            case 42:
                this.health = 1000;
                this.maxHealth = 1000;
                this.damage = 10;
                this.flags |= 2105624;
                this.layer = 801;
                break;
            case 43:
                this.damage = 100;
                this.flags |= 8397056;
                this.layer = 400;
                break;
            case 44:
            case 45:
            case 46:
                this.health = 100;
                this.maxHealth = 100;
                this.flags |= 1048576;
                this.layer = 500;
                break;
            case 47:
            case 50:
                this.flags |= 256;
                this.layer = 300;
                break;
            case 48:
            case 51:
                this.flags |= 256;
                this.layer = 301;
                break;
            case 49:
            case 52:
                this.flags |= 256;
                this.layer = 301;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 19:
            case 20:
            case 21:
                this.flags |= 1024;
                this.layer = 200;
                break;
            case 26:
            case 27:
            case 15:
            case 16:
            case 17:
                this.flags |= 1024;
                this.layer = 0;
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 18:
                this.flags |= 1024;
                this.layer = 100;
                break;
            case 105:
                this.damage = 200;
                this.flags |= 524416;
                this.layer = 800;
                // 99999 bounces for types 105 and 103, far above every other shell.
                this.maxBounces = 99999;
                break;
            case 103:
                this.damage = 400;
                this.flags |= 4456576;
                this.layer = 800;
                this.maxBounces = 99999;
                break;
            case 102:
                this.damage = 600;
                this.flags |= 129;
                this.layer = 800;
                // With maxBounces 1 the second contact bursts the shell.
                this.maxBounces = 1;
                break;
            case 101:
                this.damage = 400;
                this.flags |= 129;
                this.layer = 800;
                this.maxBounces = 2;
                break;
            case 100:
                this.damage = 1000;
                this.flags |= 129;
                this.layer = 800;
                this.maxBounces = 0;
                break;
            case 106:
                this.damage = 200;
                this.flags |= 129;
                this.layer = 800;
                this.maxBounces = 1;
                break;
            case 104:
                this.damage = 1000;
                this.flags |= 131;
                this.layer = 800;
                this.maxBounces = 0;
                break;
            case 201:
                this.damage = 150;
                this.flags |= 32897;
                this.layer = 800;
                this.maxBounces = 2;
                break;
            case 200:
                this.damage = 50;
                this.flags |= 32897;
                this.layer = 800;
                // maxBounces 0 bursts type 200 on its first tile or deflector contact.
                this.maxBounces = 0;
                break;
            case 300:
            case 301:
                this.health = 1;
                this.maxHealth = 1;
                this.layer = 500;
                // 524800 is 0x80200. 0x80000 makes applyPhysics burst the object once it starts
                // falling, and 0x200 lets it move without contacts.
                this.flags |= 524800;
                break;
            default:
                // Unlisted types get 0x400, so they stay outside physics and contact tests.
                this.layer = 0;
                this.flags |= 1024;
        }
    }

    /**
     * Draws at the screen point from world.toScreenX and toScreenY. It uses the facing slot, or
     * the other slot when that one is empty, and draws nothing if both are empty. Overlays follow:
     * status markers for non-player units, a health bar for 0x800 objects, an ammo icon and, in
     * game mode 2, a player badge.
     */
    public final void render( Graphics g, boolean isUser, boolean showAmmo )
    {
        int dx = world.toScreenX( this.x );

        int dy = world.toScreenY( this.y );

        Animation anim;

        if( this.sprites[this.facing] != null )
        {
            anim = this.sprites[this.facing];
        }
        else
        {
            if( this.sprites[( this.facing + 1 ) % 2] != null )
                anim = this.sprites[( this.facing + 1 ) % 2];
            else
            {
                return;
            }

        }

        // Outside state 5, type 44 draws frame 0 as a base and then a frame chosen by level over
        // it, while type 300 shows frame 1+level.
        if( ( this.type == 44 ) && ( this.state != 5 ) )
        {
            anim.setFrame( 0 );
        }

        if( ( this.type == 300 ) && ( this.state != 5 ) )
        {
            anim.setFrame( 1 + level );
        }

        anim.draw( g, dx, dy );

        if( ( this.type == 44 ) && ( this.state != 5 ) )
        {
            // Level 0 or below overlays frame 1; a level n above 0 overlays frame 1+n, so level 3
            // uses frame 4.
            if( level <= 0 )
            {
                anim.setFrame( 1 );
                anim.draw( g, dx, dy );
            }
            else if( level > 0 )
            {
                anim.setFrame( 1 + level );
                anim.draw( g, dx, dy );
            }
        }

        Animation marker;

        // marker icons are centred on the frame's anchor box (entry type 3)
        if( ( this.state == 6 ) && ( this.type != 1 ) )
        {
            // A non-player unit in hit state 6 shows this marker.
            marker = world.assets.getAnimation( 327788 );

            short[] frame = anim.currentFrame;

            int pos = anim.frameOffset;

            // Frame records after frameOffset+1 are five shorts long, with a kind first. The scan
            // stops at the first kind 3, and the next four values (x, y, width, height) give the
            // marker centre x + width/2, y + height/2 relative to the draw point.
            for( pos++; frame[pos] != 3; pos += 5 );
            pos++;
            marker.draw( g, dx + frame[pos] + frame[( pos + 2 )] / 2,
                            dy + frame[( pos + 1 )] + frame[( pos + 3 )] / 2 );
        }
        else if( ( this.state == 1 ) && ( isUser ) && ( this.type != 1 ) )
        {
            // The user's idle non-player units in state 1 get a different marker.
            marker = world.assets.getAnimation( 327791 );

            short[] frame = anim.currentFrame;

            int pos = anim.frameOffset;

            for( pos++; frame[pos] != 3; pos += 5 );
            pos++;
            marker.draw( g, dx + frame[pos] + frame[( pos + 2 )] / 2,
                            dy + frame[( pos + 1 )] + frame[( pos + 3 )] / 2 );
        }
        else if( ( this.state == 1 ) && ( this.type != 1 ) && getAge() % 3000 < 3000 )
        {
            // Other units in state 1 show their target's type, as frame target.type-1 of this
            // sheet, provided the target is alive and has 0x40.
            if( ( this.target != null ) && ( this.target.health > 0 ) && ( ( this.target.flags & 0x40 ) != 0 ) )
            {
                marker = world.assets.getAnimation( 327796 );

                short[] frame = anim.currentFrame;

                int pos = anim.frameOffset;

                for( pos++; frame[pos] != 3; pos += 5 );
                pos++;

                int markX = dx + frame[pos] + frame[( pos + 2 )] / 2;
                int markY = dy + frame[( pos + 1 )] + frame[( pos + 3 )] / 2;

                marker.setFrame( this.target.type - 1 );

                marker.draw( g, markX, markY );
            }

        }

        g.setColor( 0 );

        if( ( this.flags & 2048 ) != 0 )
        {
            int hw = LevelScreen.tileWidth;

            // The fill scales the tile width by health. Example: tile width 16 with health 500 of
            // 2000 gives a 4-pixel fill.
            hw = hw * this.health / this.maxHealth;

            // A 5-pixel bar below the point: red background, green fill, white outline.
            g.setColor( 16711680 );
            g.fillRect( dx - LevelScreen.tileWidth / 2, dy + 2, LevelScreen.tileWidth, 5 );
            g.setColor( 65280 );
            g.fillRect( dx - LevelScreen.tileWidth / 2, dy + 2, hw, 5 );
            g.setColor( 16777215 );
            g.drawRect( dx - LevelScreen.tileWidth / 2, dy + 2, LevelScreen.tileWidth, 5 );
        }

        // Drawn above the sprite by the value at index 3 of the current frame, and only when
        // showAmmo is set.
        if( ( ammo > 0 ) && ( ( state == 0 ) || ( state == 1 ) ) )
        {
            if( showAmmo )
            {
                Animation icon = world.assets.getAnimation( 327758 );

                icon.draw( g, dx, dy - anim.currentFrame[3] );
            }

        }

        if( ( world.gameMode == 2 ) && ( type == 1 ) )
        {
            // Badge frame is playerIndex*2. For the user's unit it adds getAge()%200/100, which
            // alternates 0 and 1 every 100 ticks, so player 1 blinks between frames 2 and 3.
            Animation icon;

            ( icon = world.assets.getAnimation( 327760 ) )
                            .setFrame( ( playerIndex << 1 ) + ( isUser ? getAge() % 200 / 100 : 0 ) );

            icon.draw( g, dx, dy - anim.currentFrame[3] );
        }
    }

    /**
     * Runs state logic first, then the throttled physics step, then trail sampling for fast player
     * shells, and finally the death check. State 5 after its animation, state 7, and a lost target
     * in state 1 all return before physics.
     */
    public final void update( int deltaTicks )
    {
        this.ageTicks += deltaTicks;

        switch( this.state )
        {
            case 0:
                // 0x10000 idle objects alternate between their two idle variants each time the age
                // passes timer. force is needed because the state stays 0.
                if( ( this.flags & 65536 ) != 0 && ( getAge() > this.timer ) )
                {
                    this.wasHit = !this.wasHit;

                    setState( 0, true );
                }

                // 0x40000 objects play their state 0 animation once and then enter state 5. The
                // break only leaves the switch, so physics still runs.
                if( ( this.flags & 262144 ) != 0 )
                {
                    if( ( this.sprites[this.facing] != null ) && ( !this.sprites[this.facing].isFinished() ) )
                        break;
                    setState( 5, false );
                } else if( ( this.flags & 128 ) != 0 && state != 5 && ( getAge() > 8000 ) )
                {
                    // Shells with 0x80 that stay in state 0 for more than 8000 ticks burst.
                    setState( 5, false );
                }

                break;
            // State 8 is the constructor's starting state; the first update loads the idle images.
            case 8:
                setState( 0, false );

                break;
            case 1:
                if( ( this.target == null ) || ( this.target.health <= 0 ) )
                {
                    this.target = null;

                    setState( 0, false );

                    // Returning here skips this tick's physics.
                    return;
                }

                break;
            case 3:
                this.jumpTime += deltaTicks;

                // Reset every tick, so gravity never builds up during a jump.
                this.velocityY = 2500;

                break;
            case 6:
                if( ( this.sprites[this.facing] != null ) && ( !this.sprites[this.facing].isFinished() ) ) { break;
                }
                // Once the hit reaction (state 6) finishes, the unit goes back to state 1 if its
                // target is still active, otherwise to idle.
                if( ( ( target == null ) || ( this.target.state == 5 ) ) )
                {
                    setState( 0, false );
                }
                else
                    setState( 1, false );

                break;

            // State 5 waits for its animation, then removes the object through destroy.
            case 5:
                if( ( this.sprites[this.facing] != null ) && ( !this.sprites[this.facing].isFinished() ) )
                    break;
                destroy();

                return;
            // State 7 is set by destroy, and a removed object does nothing.
            case 7:
                return;
            // State 4 is the dying animation entered by 0x20000 objects; it ends in state 5.
            case 4:
                if( ( this.sprites[this.facing] != null ) && ( !this.sprites[this.facing].isFinished() ) )
                    break;
                setState( 5, false );

                break;

        }

        // slower objects are simulated less often with a larger time step
        int speedSqd = this.velocityX * this.velocityX + this.velocityY * this.velocityY;

        // Squared-speed brackets. Below 2000 units per step, physics runs every fourth tick with
        // four times deltaTicks; below 4000 every third tick; below 10000 every second tick;
        // faster objects every tick. Example: vx 1500, vy 0 gives 2250000, so only ticks where
        // tickMod%4 == 0 simulate.
        if( speedSqd < 4000000 )
        {
            if( ( this.tickMod & 3 ) == 0 )
            {
                // gravity is set per bracket before applyPhysics. applyPhysics subtracts it from
                // the scaled velocity and then divides by velStep, so the net drop is
                // gravity/velStep, for example 6425/4 = 1606 when velStep is 4.
                gravity = 6425;

                applyPhysics( deltaTicks << 2 );
            }
        } else if( speedSqd < 16000000 )
        {
            if( this.tickMod % 3 == 0 )
            {
                gravity = 3595;

                applyPhysics( deltaTicks * 3 );
            }
        } else if( speedSqd < 100000000 )
        {
            if( ( this.tickMod & 1 ) == 0 )
            {
                gravity = 1603;

                applyPhysics( deltaTicks << 1 );
            }
        } else
        {
            gravity = 400;

            applyPhysics( deltaTicks );
        }

        // Restores the base value of 400 between updates. collide, reached from inside
        // applyPhysics, sees the bracket value instead.
        gravity = 400;

        this.tickMod += 1;

        // Every fourth tick, a shell owned by a type 1 unit, without 0x8000 and faster than about
        // 3225 units per step (squared 10400000), writes a trail point into the camera's ring
        // buffer. The point holds position, turn count, an animation id and the camera clock;
        // trailIndex wraps modulo the buffer length.
        if( ( this.tickMod & 3 ) == 0 )
        {
            speedSqd = this.velocityX * this.velocityX + this.velocityY * this.velocityY;

            if( ( this.owner != null ) && ( ( this.flags & 0x8000 ) == 0 ) && ( this.owner.type == 1 ) && ( speedSqd > 10400000 ) )
            {
                CameraView camera = world.camera;

                camera.trail[camera.trailIndex][0] = this.x;
                camera.trail[camera.trailIndex][1] = this.y;

                camera.trail[camera.trailIndex][3] = 459074;

                camera.trail[camera.trailIndex][4] = camera.clock;

                camera.trail[camera.trailIndex][2] = world.turnCount;

                camera.trailIndex = ( camera.trailIndex + 1 ) % camera.trail.length;
            }
        }

        // Death check after physics: 0x20000 objects pass through dying state 4, others go
        // straight to 5. States 4 and 5 are excluded so a dying object is not pushed on to state 5
        // before its animation ends.
        if( ( this.health <= 0 ) && ( this.state != 4 ) && ( this.state != 5 ) )
        {
            if( ( this.flags & 131072 ) != 0 )
                setState( 4, false );
            else
                setState( 5, false );

        }
    }

    /**
     * Velocities are multiplied by velStep = timeStep/20 so one call covers several ticks:
     * deltaTicks 20 in the slowest bracket gives timeStep 80 and velStep 4. Vertical then
     * horizontal tile probes bounce or slide the velocity, and nearby objects are tested for
     * contact. The position is then set from the start point plus the final velocity, gravity and
     * map bounds are applied, and velocities are scaled back. Objects with 0x400 are skipped
     * entirely.
     */
    private void applyPhysics( int timeStep )
    {
        this.physicsSteps += 1;
        int velStep;

        if( ( this.flags & 1024 ) == 0 )
        {
            velStep = timeStep / 20;

            this.velocityX *= velStep;

            this.velocityY *= velStep;

            // 0x200 objects skip both tile and object handling and move by plain velocity in the
            // else branch below.
            if( ( this.flags & 512 ) == 0 )
            {
                // The start point is saved here. The probes move x and y provisionally, so the
                // horizontal probe starts from the vertically moved point, but the final position
                // is recomputed from posX and posY plus the resolved velocity.
                int posX = this.x;

                int posY = this.y;

                if( ( this.flags & 256 ) == 0 )
                {
                    // The vertical pass comes first and probes with velocityY alone.
                    int tile = findSurface( this.x, this.y, 0, this.velocityY, 6 );

                    int[] tileType = world.tileTypes[tile];

                    boolean collided = false;

                    // world.pace is the damping, out of 256, applied on contact: pace 64 keeps
                    // 191/256 of a speed, about 75 percent. Walking state 9 is exempt
                    // horizontally, so a walking unit keeps its speed on ground contact.
                    int elast = world.pace;

                    int qelast = world.pace;

                    if( this.state == 9 )
                    {
                        elast = 0;
                    }

                    // Slope tiles (bits 0x10, 0x8, 0x2, 0x4) damp and then rotate the velocity so
                    // the object slides along the incline. For 0x10, a damped vx 3000 and vy -2000
                    // become vx -2000 and vy 3000.
                    if( ( tileType[1] & 0x10 ) != 0 )
                    {
                        this.velocityX = ( this.velocityX * ( 255 - elast ) >> 8 );
                        this.velocityY = ( this.velocityY * ( 255 - qelast ) >> 8 );

                        int tmp = this.velocityX;
                        this.velocityX = Math.min( 0, this.velocityY );
                        this.velocityY = Math.max( 0, tmp );
                        collided = true;
                    }
                    else if( ( tileType[1] & 0x8 ) != 0 )
                    {
                        this.velocityX = ( this.velocityX * ( 255 - elast ) >> 8 );
                        this.velocityY = ( this.velocityY * ( 255 - qelast ) >> 8 );

                        int tmp = -this.velocityX;
                        this.velocityX = Math.max( 0, -this.velocityY );
                        this.velocityY = Math.max( 0, tmp );
                        collided = true;
                    }
                    else if( ( tileType[1] & 0x2 ) != 0 )
                    {
                        this.velocityX = ( this.velocityX * ( 255 - elast ) >> 8 );
                        this.velocityY = ( this.velocityY * ( 255 - qelast ) >> 8 );

                        int tmp = this.velocityX;
                        this.velocityX = Math.abs( this.velocityY );
                        this.velocityY = -Math.abs( tmp );
                        collided = true;
                    }
                    else if( ( tileType[1] & 0x4 ) != 0 )
                    {
                        this.velocityX = ( this.velocityX * ( 255 - elast ) >> 8 );
                        this.velocityY = ( this.velocityY * ( 255 - qelast ) >> 8 );

                        int tmp = -this.velocityX;
                        this.velocityX = -Math.abs( -this.velocityY );
                        this.velocityY = -Math.abs( tmp );
                        collided = true;
                    }
                    else if( ( tileType[1] & 0x20 ) == 0 )
                    {
                        this.velocityY = -this.velocityY * ( 255 - qelast ) >> 8;

                        this.velocityX = this.velocityX * ( 255 - elast ) >> 8;
                        collided = true;
                    }
                    else
                    {
                        this.y += this.velocityY;
                    }

                    // The horizontal pass probes with velocityX alone, from the vertically moved
                    // point.
                    tile = findSurface( this.x, this.y, this.velocityX, 0, 6 );

                    tileType = world.tileTypes[tile];

                    if( ( tileType[1] & 0x10 ) != 0 )
                    {
                        this.velocityX = ( this.velocityX * ( 255 - elast ) >> 8 );
                        this.velocityY = ( this.velocityY * ( 255 - qelast ) >> 8 );

                        int tmp = this.velocityX;
                        this.velocityX = Math.min( 0, this.velocityY );
                        this.velocityY = Math.max( 0, tmp );
                        collided = true;
                    }
                    else if( ( tileType[1] & 0x8 ) != 0 )
                    {
                        this.velocityX = ( this.velocityX * ( 255 - elast ) >> 8 );
                        this.velocityY = ( this.velocityY * ( 255 - qelast ) >> 8 );

                        int tmp = -this.velocityX;
                        this.velocityX = Math.max( 0, -this.velocityY );
                        this.velocityY = Math.max( 0, tmp );
                        collided = true;
                    }
                    else if( ( tileType[1] & 0x2 ) != 0 )
                    {
                        // In this pass the 0x2 and 0x4 slopes rotate the velocity without the
                        // damping used in the vertical pass.
                        int tmp = this.velocityX;
                        this.velocityX = Math.abs( this.velocityY );
                        this.velocityY = -Math.abs( tmp );
                        collided = true;
                    }
                    else if( ( tileType[1] & 0x4 ) != 0 )
                    {
                        int tmp = -this.velocityX;
                        this.velocityX = -Math.abs( -this.velocityY );
                        this.velocityY = -Math.abs( tmp );
                        collided = true;
                    }
                    else if( ( tileType[1] & 0x20 ) == 0 )
                    {
                        // A solid wall reverses the horizontal speed with damping.
                        this.velocityX = -this.velocityX * ( 255 - elast ) >> 8;
                        collided = true;
                    }
                    else
                    {
                        this.x += this.velocityX;
                    }

                    // After a contact, a vertical speed smaller than one gravity step is zeroed so
                    // resting objects settle. Example: gravity 400 and vy 300 give vy 0.
                    if( ( collided ) && ( Math.abs( this.velocityY ) < gravity ) )
                    {
                        this.velocityY = 0;
                    }

                    // Each physics step with any tile contact counts as one bounce.
                    if( collided )
                    {
                        this.bounceCount += 1;

                        if( this.bounceCount > this.maxBounces )
                        {
                            setState( 5, false );
                        }
                    }
                }

                // Only moving objects look for object contacts.
                if( ( this.velocityX != 0 ) || ( this.velocityY != 0 ) )
                {
                    Vector v = GameObject.world.objects;

                    // Scanning from the end keeps the next index valid when collide removes an
                    // object from world.objects through destroy.
                    for( int i = v.size() - 1; i >= 0; i-- )
                    {
                        GameObject other;

                        // Objects more than four tiles (262144 units) away horizontally, or
                        // carrying 0x400, are skipped before the box tests.
                        if( ( ( other = (GameObject)v.elementAt( i ) ).x > this.x + 262144 )
                                        || ( other.x < this.x - 262144 )
                                        || ( ( other.flags & 0x400 ) != 0 ) )
                            continue;
                        // Horizontal and vertical moves are tested separately, so one pair can
                        // register two contacts in a step.
                        if( canCollide( other, this.velocityX, 0, false ) )
                        {
                            boolean explode = false;

                            // A deep hit needs a second test with isOverlap, which shrinks the
                            // other box's height to a quarter. Only a shell (0x80 without 0x8000)
                            // meeting a 0x40 unit can score one, and collide adds half damage for
                            // it.
                            if( ( ( this.flags & 0x80 ) != 0 )
                                            && ( ( this.flags & 0x8000 ) == 0 )
                                            && ( ( other.flags & 0x40 ) != 0 )
                                            && ( canCollide( other, this.velocityX, 0, true ) ) )
                            {
                                explode = true;
                            }

                            collide( other, explode );

                            // A 0x2000 object deflects: horizontal speed reverses and both
                            // components scale by 100/256, so vx 4000 becomes -1563.
                            if( ( other.flags & 0x2000 ) != 0 )
                            {
                                this.velocityX = ( -this.velocityX * 100 >> 8 );
                                this.velocityY = ( this.velocityY * 100 >> 8 );
                            }
                        }

                        // Vertical counterpart: here the vertical speed reverses instead.
                        if( canCollide( other, 0, this.velocityY, false ) )
                        {
                            boolean explode = false;

                            if( ( ( this.flags & 0x80 ) != 0 )
                                            && ( ( this.flags & 0x8000 ) == 0 )
                                            && ( ( other.flags & 0x40 ) != 0 )
                                            && ( canCollide( other, 0, this.velocityY, true ) ) )
                            {
                                explode = true;
                            }

                            collide( other, explode );

                            if( ( other.flags & 0x2000 ) != 0 )
                            {
                                this.velocityX = ( this.velocityX * 100 >> 8 );
                                this.velocityY = ( -this.velocityY * 100 >> 8 );
                            }
                        }
                    }
                }

                // Final position is the saved start plus the resolved velocity.
                this.x = ( posX + this.velocityX );
                this.y = ( posY + this.velocityY );

                // A partner that is not in state 5 follows with the same displacement.
                if( ( this.partner != null ) && ( this.partner.state != 5 ) )
                {
                    this.partner.y += this.velocityY;

                    this.partner.x += this.velocityX;
                }
            } else if( ( this.flags & 256 ) == 0 )
            {
                // 0x200 objects without 0x100 move freely, and their partner moves with them.
                this.x += this.velocityX;

                this.y += this.velocityY;

                if( ( this.partner != null ) && ( this.partner.state != 5 ) )
                {
                    this.partner.x += this.velocityX;

                    this.partner.y += this.velocityY;
                }
            }

            // Gravity and the facing update skip 0x100 objects.
            if( ( this.flags & 256 ) == 0 )
            {
                this.velocityY -= gravity;

                // Objects without 0x40 face their direction of travel; units keep the facing set
                // by their behaviour methods.
                if( ( this.flags & 0x40 ) == 0 )
                {
                    if( this.velocityX > 0 ) this.facing = 1;
                    if( this.velocityX < 0 ) this.facing = 0;
                }

            }

            // The playfield spans x from 0 to tileMap[0].length tiles and y from 0 to twice the
            // row count.
            if( ( this.y < 0 ) || ( this.x < 0 ) || ( this.x > world.tileMap[0].length << 16 ) || ( this.y > 2 * world.tileMap.length << 16 ) )
            {
                // Objects with neither 0x40 nor 0x200000, or with no health left, are destroyed on
                // leaving the field unless in states 4, 5 or 6, which finish their own animations.
                // All others are clamped back inside.
                if( ( ( ( flags & 0x40 ) == 0 ) && ( ( flags & 0x200000 ) == 0 ) ) || ( health <= 0 ) )
                {
                    if( ( this.state != 5 ) && ( this.state != 6 ) && ( this.state != 4 ) )
                    {
                        destroy();

                        this.velocityX = 0;
                    }
                }
                else
                {
                    // y is pinned to the field with its vertical speed zeroed.
                    if( this.y < 0 )
                    {
                        this.y = 0; this.velocityY = 0;
                    }
                    if( this.y > world.tileMap.length << 17 )
                    {
                        this.y = ( world.tileMap.length << 17 );

                        this.velocityY = 0;
                    }
                    if( this.x < 0 )
                    {
                        this.x = ( 0 );
                        // At a side edge x is pinned and rebounds at half speed: vx -3000 at the
                        // left edge becomes 1500.
                        if( this.velocityX < 0 ) this.velocityX = -this.velocityX >> 1;
                    }
                    if( this.x > world.tileMap[0].length << 16 )
                    {
                        this.x = ( world.tileMap[0].length << 16 );

                        if( this.velocityX > 0 ) this.velocityX = -this.velocityX >> 1;
                    }

                }

            }

            // 0x80000 objects burst as soon as velocityY turns negative. Health is set to -1 and
            // state 5 is entered.
            if( ( ( this.flags & 524288 ) != 0 ) && ( this.velocityY < 0 ) )
            {
                this.health = -1;

                setState( 5, false );
            }

            // Undoes the scaling applied at the start of the step when velStep is above 1.
            if( velStep > 1 )
            {
                this.velocityX /= velStep;

                this.velocityY /= velStep;
            }
        }
    }

    /**
     * Returns early while WetCanvas reports locked. Otherwise it destroys a partner not already in
     * state 5, enters state 7 so update ignores the object, notifies the world through
     * hasActiveTarget(true) and removes the object from world.objects.
     */
    public final void destroy()
    {
        if( WetCanvas.isLocked() )
        {
            return;
        }

        if( ( this.partner != null ) && ( this.partner.state != 5 ) )
        {
            this.partner.destroy();
        }

        setState( 7, false );

        world.hasActiveTarget( true );

        world.objects.removeElement( this );
    }

    private void collide( GameObject dst, boolean explode )
    {
        // A child never affects its owner during its first 500 ticks in its state.
        if( ( this.owner == dst ) && ( getAge() < 500 ) )
        {
            return;
        }

        // The unit credited for the hit, used to turn the victim or its owner against it.
        GameObject attacker = null;

        // A non-unit, or dst's own owner, credits its owner when that owner has 0x40 and is not
        // also dst's owner. A unit hitting anything else credits itself.
        if( ( ( this.flags & 0x40 ) == 0 ) || ( this == dst.owner ) )
        {
            if( ( this.owner != null ) && ( ( this.owner.flags & 0x40 ) != 0 ) &&
                            ( this.owner != dst.owner ) )
                attacker = this.owner;
        }
        else
        {
            attacker = this;
        }

        // Touching type 47 or 50 launches this object upward at twenty gravity steps: 8000 at the
        // base value, more in slower physics brackets where gravity is larger.
        if( ( dst.type == 47 ) || ( dst.type == 50 ) )
        {
            this.velocityY = gravity * 20;
        }

        // Pickup path. The beneficiary is this type 1 unit or the type 1 owner of this shell;
        // nothing happens for other objects or for a pickup whose health is already gone.
        if( ( dst.flags & 0x100000 ) != 0 )
        {
            GameObject player = null;   int gained = 0;

            if( this.type == 1 )
            {
                player = this;
            }
            else if( ( ( this.owner != null ) && ( this.owner.type == 1 ) ) )
            {
                player = this.owner;
            }

            if( ( player != null ) && ( dst.health > 0 ) )
            {
                if( dst.type == 45 )
                {
                    // A unit at full health leaves the repair pickup untouched and returns early.
                    if( player.health >= player.maxHealth ) return;
                    world.repairObject( player );
                }
                else if( ( dst.type == 44 ) && ( dst.level != 0 ) )
                {
                    // Slot |level|-1 is clamped at zero before adding, so a negative count cannot
                    // swallow the gain.
                    world.ammo[player.playerIndex][Math.abs( dst.level ) - 1] = Math.max( 0, world.ammo[player.playerIndex][( Math.abs( dst.level ) - 1 )] );

                    // Same rule as spawnChildren: |level| 1..8 grants 3 and above 8 grants 1, so
                    // level 3 adds 3 to slot 2.
                    gained = Math.abs( dst.level ) == 0 ? 0 : Math.abs( dst.level ) > 8 ? 1 : 3;

                    world.ammo[player.playerIndex][( Math.abs( dst.level ) - 1 )] += gained;

                    // On early levels (levelId up to 1) for side 0 the message stays 6000 ticks
                    // and gets an extra text line; otherwise it stays 3000 ticks.
                    if( ( world.levelId <= 1 ) && ( world.playerSide == 0 ) )
                    {
                        world.messageTimer = 6000;

                        world.messageLines = ListMenu.wrapText(
                                        Platform.formatString( Platform.getText( 142 ), new String[] { gained + "", WetCanvas.getWeaponName( Math.abs( dst.level ) - 1 ) } ) + "\\n" +
                                                        Platform.getText( 132 ), world.bigFont, world.viewWidth - 4 );
                    }
                    else
                    {
                        world.messageTimer = 3000;

                        world.messageLines = ListMenu.wrapText(
                                        Platform.formatString( Platform.getText( 142 ),
                                                                        new String[] { gained + "", WetCanvas.getWeaponName( Math.abs( dst.level ) - 1 ) } ),
                                                        world.bigFont, world.viewWidth - 4 );
                    }

                }
                else if( ( dst.type == 44 ) && ( dst.level == 0 ) )
                {
                    // A level 0 pickup grants nothing here and only shows a hint on levels up to
                    // 19 for side 0.
                    if( ( world.levelId <= 19 ) && ( world.playerSide == 0 ) )
                    {
                        world.messageTimer = 6000;

                        world.messageLines = ListMenu.wrapText( Platform.getText(139), world.bigFont, world.viewWidth - 4 );
                    }
                }
                else if( dst.type == 46 )
                {
                    // Type 46 hands its tile position and range to world.assignTargetInRange for
                    // the beneficiary.
                    world.assignTargetInRange( player, dst.x >> 16, dst.y >> 16, dst.rangeX, dst.rangeY );

                    if( ( world.levelId <= 11 ) && ( world.playerSide == 0 ) )
                    {
                        world.messageTimer = 3000;

                        world.messageLines = ListMenu.wrapText( Platform.getText(137), world.bigFont, world.viewWidth - 4 );
                    }
                }

                // Consumes the pickup by dealing its full health. For types 44 and 45 takeDamage
                // also adds that health to the score, since its exclusions cover only type 46
                // among pickups.
                dst.takeDamage( dst.health, this.type );
            }
        }
        else if( ( ( ( this.flags & 0x1 ) != 0 ) && ( ( dst.flags & 0x8 ) != 0 ) ) || ( ( ( this.flags & 0x2 ) != 0 ) &&
                        ( ( dst.flags & 0x10 ) != 0 ) ) || ( ( ( this.flags & 0x4 ) != 0 ) && ( ( dst.flags & 0x20 ) != 0 ) ) )
        {
            // Damage path: reached when attacker bit 0x1, 0x2 or 0x4 meets victim bit 0x8, 0x10 or
            // 0x20. A shell bursts on any such hit.
            if( ( this.flags & 0x80 ) != 0 )
            {
                setState( 5, false );
            }
            // A unit victim takes the attacker as its target and, if idle, becomes active.
            if( ( dst.flags & 0x40 ) != 0 )
            {
                if( ( attacker != null ) && ( attacker != dst ) )
                {
                    dst.target = attacker;

                    faceTarget();

                    if( dst.state == 0 )
                    {
                        dst.setState( 1, false );
                    }

                }

            }
            else if( ( ( dst.flags & 0x200000 ) != 0 ) && ( dst.owner != null ) &&
                            ( dst.owner.state != 5 ) && ( attacker != null ) && ( attacker != dst ) &&
                            ( attacker != dst.owner ) )
            {
                // A 0x200000 victim passes the attacker on to its owner, provided the owner is not
                // in state 5.
                dst.owner.target = attacker;

                if( dst.owner.state == 0 )
                {
                    dst.owner.setState( 1, false );
                }

            }

            // An attacker hitting itself deals no damage.
            if( attacker != dst )
            {
                // Player units take the deep-hit bonus only in game mode 2.
                if( ( explode ) && ( dst.type == 1 ) && ( world.gameMode != 2 ) )
                {
                    explode = false;
                }

                // Example: damage 400 with a deep hit deals 400 + 200 = 600, and takeDamage then
                // clamps it to the victim's remaining health.
                dst.takeDamage( this.damage + ( explode ? this.damage / 2 : 0 ), this.type );

                // The hit object becomes world.focusObject.
                world.focusObject = dst;
            }

            // A dead or 0x400 victim gets no knockback or ram response.
            if( ( dst.health <= 0 ) || ( ( dst.flags & 0x400 ) != 0 ) )
            {
                return;
            }

            // A 0x40 unit with 0x4 ramming a 0x20 victim: 0x4000 units add 10000 to their own age,
            // others take the victim's damage back and have movesUsed set to 5000. A victim
            // without 0x100 is shoved by the rammer's horizontal speed and by 6000 upward.
            if( ( ( this.flags & 0x40 ) != 0 ) && ( ( this.flags & 0x4 ) != 0 ) &&
                            ( ( dst.flags & 0x20 ) != 0 ) )
            {
                if( ( this.flags & 0x4000 ) != 0 )
                {
                    this.ageTicks += 10000;
                }
                else
                {
                    takeDamage( dst.damage, dst.type );

                    this.movesUsed = 5000;
                }

                if( ( dst.flags & 0x100 ) == 0 )
                {
                    dst.velocityX += this.velocityX;

                    dst.velocityY += 6000;
                }

            }
            else if( ( ( dst.type != 7 ) && ( ( dst.flags & 0x100 ) == 0 ) ) )
            {
                // Knockback grows with speed and damage. Damage 400 and vx 5000 give 10*5000/100 =
                // 500 plus 400*5000/1000 = 2000, so dst.velocityX gains 120*2500/100 = 3000. The
                // vertical share uses 80 instead of 120.
                dst.velocityX += 120 * ( 10 * this.velocityX / 100 + this.damage * this.velocityX / 1000 ) / 100;

                dst.velocityY += 80 * ( 10 * this.velocityY / 100 + this.damage * this.velocityY / 1000 ) / 100;

                // The victim's vertical speed is clamped to the range -10000..10000 after the
                // push.
                dst.velocityY = Math.max( -10000, Math.min( dst.velocityY, 10000 ) );
            }

        }
        else if( ( ( dst.flags & 0x2000 ) != 0 ) && ( ( this.flags & 0x80 ) != 0 ) )
        {
            // A shell meeting a deflector without matching damage bits counts a bounce and bursts
            // once past maxBounces.
            this.bounceCount += 1;

            if( this.bounceCount > this.maxBounces )
            {
                setState( 5, false );
            }

            // It also turns the deflector's unit owner against the attacker, waking it from idle.
            if( dst.owner != null && ( dst.owner.state != 5 )
                            && ( ( dst.owner.flags & 0x40 ) != 0 ) && ( attacker != null ) && ( attacker != dst )
                            && ( attacker != dst.owner ) )
            {
                dst.owner.target = attacker;

                if( dst.owner.state == 0 )
                {
                    dst.owner.setState( 1, false );
                }
            }

        }

    }

    /**
     * Tests whether this box, shifted by (dx, dy), overlaps other's box, then rules out pairs that
     * must not interact.
     */
    private boolean canCollide( GameObject other, int dx, int dy, boolean isOverlap )
    {
        if( ( ( other.flags & 0x400 ) != 0 ) || ( other == this ) )
        {
            return false;
        }

        int testLeft;

        int testRight = ( ( testLeft = this.x + this.hitLeft + dx ) + this.hitRight );

        // Rejects when the horizontal intervals are disjoint; touching edges still count as
        // overlap.
        if( ( testLeft > other.x + other.hitLeft + other.hitRight )
                        || ( testRight < other.x + other.hitLeft ) )
            return false;
        int testTop;

        int testBottom = ( ( testTop = this.y + this.hitTop + dy ) - this.hitBottom );

        // This box runs from testTop down to testBottom. The other box runs from its top down by
        // its full height, or by only a quarter of it when isOverlap asks for a deep hit.
        if( testTop < other.y + other.hitTop -

                        ( isOverlap ? other.hitBottom / 4 : other.hitBottom )
                        || ( testBottom > other.y + other.hitTop ) )
            return false;
        // Partners never collide with each other.
        if( ( ( this.partner != null ) && ( this.partner == other ) ) || ( ( other.partner != null ) && ( other.partner == this ) ) )
        {
            return false;
        }

        // A child never touches its owner's partner.
        if( ( this.owner != null ) && ( this.owner.partner != null ) && ( this.owner.partner == other ) ) { return false;
        }
        // Owner and child ignore each other while the child's age in its state is under 500 ticks,
        // whichever of the two is moving.
        if( ( ( this.owner != null ) && ( this.owner == other ) && ( getAge() < 500 ) ) || ( ( other.owner != null ) && ( other.owner == this ) && ( other.getAge() < 500 ) ) )
        {
            return false;
        }

        // Objects with 0x4000 never touch pickups, and a full-health type 1 unit never touches
        // repair pickup type 45, so the pickup stays for later.
        if( ( ( ( this.flags & 0x4000 ) != 0 ) && ( ( other.flags & 0x100000 ) != 0 ) ) || ( ( ( other.flags & 0x4000 ) != 0 ) && ( ( this.flags & 0x100000 ) != 0 ) ) || ( ( ( this.type == 1 ) && ( this.health >= this.maxHealth ) && ( other.type == 45 ) ) || ( ( other.type == 1 ) && ( other.health >= other.maxHealth ) && ( this.type == 45 ) ) ) )
        {
            return false;
        }

        return true;
    }

    // returns the tile id met along the move, halving the step to close in on the surface
    private int findSurface( int x, int y, int speedX, int speedY, int limit )
    {
        // The first probe is taken at the full end point of the move.
        x += speedX;

        y += speedY;

        int res = probeTile( x, y, this.hitLeft, this.hitTop, this.hitRight, this.hitBottom, speedX, speedY );

        int found = res;

        // If the end point is blocked, up to limit halvings of the step search for the surface.
        // Each round backs off by the halved step after a blocked probe and advances after a free
        // one. Example: speedY -4096 with limit 6 narrows to steps of 64 units.
        if( ( world.tileTypes[res][1] & 0x20 ) == 0 )
        {
            while( ( limit > 0 ) && ( ( speedX != 0 ) || ( speedY != 0 ) ) )
            {
                limit--;

                speedX >>= 1;

                speedY >>= 1;

                if( ( world.tileTypes[res][1] & 0x20 ) == 0 )
                {
                    x -= speedX;
                    y -= speedY;

                    // found keeps the most recent blocking tile id.
                    found = res;
                }
                else
                {
                    x += speedX;
                    y += speedY;
                }

                res = probeTile( x, y, this.hitLeft, this.hitTop, this.hitRight, this.hitBottom, speedX, speedY );
            }

        }

        // Returns a blocking tile id when the move meets one, otherwise the passable id from the
        // first probe.
        return found;
    }

    // scans the tiles under the leading edge of the box; slope tiles only count past their incline
    private int probeTile( int x, int y, int hLeft, int hTop, int hRight, int hBottom, int dx, int dy )
    {
        // Box edges in position units, from the same box layout canCollide uses.
        int testLeft = 0; int testRight = ( testLeft = x + hLeft ) + hRight;
        int testTop = 0; int testBottom = ( testTop = y + hTop ) - hBottom;

        // Movement collapses the box to its leading edge, so only tiles ahead of the motion are
        // sampled.
        if( dx > 0 ) testLeft = testRight;
        if( dx < 0 ) testRight = testLeft;
        if( dy > 0 ) testBottom = testTop;
        if( dy < 0 ) testTop = testBottom;

        // Rows and then columns are sampled one tile apart. The last sample is clamped to the far
        // edge, so that edge is always checked even when the box is narrower than a tile.
        for( int testY = testBottom; testY < testTop + 65536; testY += 65536 )
        {
            if( testY > testTop ) testY = testTop;

            for( int testX = testLeft; testX < testRight + 65536; testX += 65536 )
            {
                if( testX > testRight ) testX = testRight;

                int tx = testX >> 16;

                int ty = testY >> 16;

                // Off-map cells read as id 0; on-map cells go through LevelScreen.identity before
                // indexing world.tileTypes.
                int tid = ( tx < 0 ) || ( tx >= world.tileMap[0].length ) || ( ty < 0 ) || ( ty >= world.tileMap.length ) ? 0 : LevelScreen.identity( world.tileMap[ty][tx] );

                int[] hit;

                // Tiles with 0x20 are passable and skipped.
                if( ( ( hit = world.tileTypes[tid] )[1] & 0x20 ) == 0 )
                {
                    if( ( hit[1] & 0x10 ) != 0 )
                    {
                        // Slope tiles compare fractional positions inside the tile, so only the
                        // part beyond the incline blocks; the 50 widens the blocked side by 50
                        // units. Example for 0x10: right edge at fraction 32768 and bottom at
                        // 16384 gives 32818 >= 16384, a hit.
                        if( 50 + ( testRight & 0xFFFF ) >= ( testBottom & 0xFFFF ) ) return tid;
                    }
                    else if( ( hit[1] & 0x8 ) != 0 )
                    {
                        if( 65536 - ( testLeft & 0xFFFF ) - 1 + 50 >= ( testBottom & 0xFFFF ) ) return tid;
                    }
                    else if( ( hit[1] & 0x4 ) != 0 )
                    {
                        if( ( testRight & 0xFFFF ) >= 65536 - ( testTop & 0xFFFF ) - 1 ) return tid;
                    }
                    else if( ( hit[1] & 0x2 ) != 0 )
                    {
                        if( 65536 - ( testLeft & 0xFFFF ) >= 65536 - ( testTop & 0xFFFF ) ) return tid;
                    }
                    else
                    {
                        // Any other tile without 0x20 blocks outright.
                        return tid;
                    }
                }
            }
        }

        // 0 when no sampled tile blocks, the same id used for off-map cells.
        return 0;
    }

    public final int getType()
    {
        return this.type;
    }

    public final int getX()
    {
        return this.x;
    }

    public final int getY()
    {
        // Returns 0 instead of the position while WetCanvas reports suspended.
        if( WetCanvas.isSuspended() )
        {
            return 0;
        }

        return this.y;
    }

    // four rounds of a multiplicative step, mixed with the square of the second round
    public static int nextRandom() {
        randomSeed = (randomSeed + 1) * -1644122275;
        int mixed = (randomSeed + 1) * -1644122275;
        randomSeed = (mixed + 1) * -1644122275;
        randomSeed = (randomSeed + 1) * -1644122275;
        // Shift and multiply bind tighter than XOR, so this is seed ^ ((mixed*mixed) >> 16). The
        // result can be negative; callers wrap it in Math.abs or allow negative remainders.
        randomSeed = randomSeed ^ mixed * mixed >> 16;
        return randomSeed;
    }

    /**
     * Converts power and angle into launch components through GraphicsMath.cosine and sine,
     * shifted right by 10, and spawns a shell.
     */
    public final void fire( int power, int angle )
    {
        spawnProjectile( GraphicsMath.cosine( angle ) * power >> 10,
                        GraphicsMath.sine( angle ) * power >> 10 );
    }

    /**
     * Creates a shell whose type depends on the shooter's type and places it ahead of the shooter.
     * The shell gets its velocity and owner, joins world.objects and becomes the camera focus. For
     * type 1 shooters it also gets 0x1000 and world.tickAmmo is called. Does nothing while
     * suspended.
     */
    private void spawnProjectile( int vx, int vy )
    {
        if( WetCanvas.isSuspended() )
        {
            return;
        }

        int weapon = 0;

        switch ( this.type )
        {
            case 5:
                // Type 5 draws 100, 102 or 105 with equal weight.
                weapon = 100 + Math.abs( nextRandom() ) % 3;

                if( weapon == 100 )
                {
                    weapon = 100;
                }
                else if( weapon == 101 )
                {
                    weapon = 102;
                }
                else
                {
                    weapon = 105;
                }

                break;
            case 7:
                // Type 7 draws 102, 104 or 105.
                weapon = 102 + Math.abs( nextRandom() ) % 3;

                if( weapon == 102 )
                {
                    weapon = 102;
                }
                else if( weapon == 103 )
                {
                    weapon = 104;
                }
                else
                {
                    weapon = 105;
                }

                break;
            case 3:
                weapon = 102;

                break;
            case 2:
                weapon = 101;

                break;
            case 4:
                weapon = 106;

                break;
            default:
                // Any other shooter uses the weapon selected for the world's current player index.
                weapon = world.weaponMode[world.playerIndex];
        }

        // Type 105 always leaves with at least 8000 upward speed.
        if( weapon == 105 ) vy = Math.max( 8000, vy );


        // Spawn point is two velocity steps ahead plus half the box width toward the direction of
        // travel, and vertically at the box top less a quarter of its height. shootAtTarget
        // simulates its arc from this same vertical offset.
        GameObject shot = new GameObject( world, weapon, this.x + ( vx << 1 ) + ( vx > 0 ? this.hitRight / 2 : vx < 0 ? -this.hitRight / 2 : 0 ), this.y + ( vy << 1 ) + this.hitTop - this.hitBottom / 4 );

        shot.velocityX = vx;
        shot.velocityY = vy;

        shot.owner = this;

        world.objects.addElement( shot );

        world.focusObject = shot;

        world.sortByLayer();

        if( this.type == 1 )
        {
            shot.flags |= 4096;

            world.tickAmmo();
        }

    }

    /**
     * Works in two phases. The first calls switch to aiming state 2 and return false until that
     * animation ends; the next call returns to state 1, chooses a launch velocity by random trial
     * and fires. Returns true when done or when there is nothing to shoot; hit state 6 blocks with
     * false.
     */
    public final boolean shootAtTarget()
    {
        if( this.state == 6 )
        {
            return false;
        }
        if( ( this.state == 2 ) || ( this.state == 1 ) )
        {
            if( this.state != 2 )
            {
                setState( 2, false );
            }

            if( ( this.sprites[this.facing] != null ) && ( !this.sprites[this.facing].isFinished() ) )
            {
                return false;
            }
            // State 1 is restored before firing, so the unit does not stay in the aiming state.
            setState( 1, false );

            // getTarget also turns toward the target, or drops to idle when none is left.
            GameObject enemy = getTarget();

            if( enemy == null )
            {
                return true;
            }
            int shootVx = 0; int shootVy = 0;

            int enemyX = enemy.x;

            // Aims half the target's box height above its position.
            int enemyY = enemy.y + enemy.hitBottom / 2;

            int pathX = enemyX - this.x;

            // The height difference is measured from the shooter's box top.
            int pathY = enemyY - this.y - this.hitTop;

            int tries = 0;

            int ok = 0;

            int guessVx = 0; int guessVy = 0;

            do
            {
                tries++;

                // Random horizontal speed: (nextRandom()>>8 & 0x3FF) lies in 0..1023 and is scaled
                // to 0..21978.
                guessVx = Math.abs( nextRandom() >> 8 & 0x3FF ) * 22000 >> 10;

                ok = 0;

                // Raised by 2000 so the speed is at least 2000, then signed toward the target.
                guessVx += 2000;
                if( pathX < 0 ) guessVx = -guessVx;
                // guessVy first holds the flight time in steps, pathX/speed. It is zero when the
                // target is less than one step away, and the method then returns without firing.
                if( ( guessVy = pathX / guessVx ) == 0 )
                {
                    return true;
                }

                // Vertical speed that reaches height pathY after t steps under 400 per step of
                // gravity: vy*t - 200*t*t = pathY gives vy = pathY/t + 200t. Example: pathX 655360
                // (ten tiles) and vx 20000 give t 32; with pathY 0, vy is 6400.
                guessVy = pathY / guessVy + ( guessVy * 400 >> 1 );

                // nextRandom()%40 lies in -39..39, so the factor runs from 41 to 119 percent. The
                // result is capped at 24000.
                if( ( guessVy = guessVy * ( nextRandom() % 40 - 20 + 100 ) / 100 ) > 24000 )
                    guessVy = 24000;

                // After 150 candidates the loop stops, and the 150th candidate is fired although
                // its path was blocked.
                if( tries > 150 )
                {
                    break;
                }
                // Stored before the arc check, so a break leaves the last candidate in place.
                shootVx = guessVx;
                shootVy = guessVy;

                // follow the shot's arc until it has covered the target distance or meets a solid tile
                int x = this.x; int y = this.y; int targetHit = pathX;
                // The simulation starts from the point where spawnProjectile will place the shell.
                int shootVy2 = guessVy; int shootVx2 = guessVx; int px = x + ( shootVx2 << 1 );
                int py = y + ( shootVy2 << 1 ) + this.hitTop - this.hitBottom / 4;

                int time = 0;
                boolean clearShot;
                // Only part of the distance is checked. time sums horizontal steps, and
                // (time>>8)^2 >= 4/3*(pathX>>9)^2 holds once |time| reaches pathX/sqrt(3), about
                // 58 percent of the way.
                int maxCheck = targetHit >> 9;
                int maxCheckSqd = maxCheck * maxCheck;

                while( true )
                {
                    if( ( time >> 8 ) * ( time >> 8 ) >= ( maxCheckSqd << 2 ) / 3 )
                    {
                        clearShot = true;
                        break;
                    }

                    int[] tileType;

                    // Probes a 4000-unit box centred on the point; any tile without 0x20 rejects
                    // the candidate.
                    if( ( ( tileType = world.tileTypes[probeTile( px, py, -2000, -2000, 4000, 4000, shootVx2, shootVy2 )] )[1] & 0x20 ) == 0 )
                    {
                        clearShot = false;
                        break;
                    }

                    // Gravity of 400 per step, the value the launch formula assumes.
                    px += shootVx2; py += shootVy2; shootVy2 -= 400; time += shootVx2;
                }

                // Loops until a candidate's checked arc stays clear.
                ok = clearShot ? 1 : 0;
            }
            while( ok == 0 );

            if( shootVx == 0 )
            {
                shootVx = guessVx;
                shootVy = guessVy;
            }
            spawnProjectile( shootVx, shootVy );

            return true;
        }

        return true;
    }

    /**
     * Walks toward the target for up to walkTime ticks of age, then either stops (canShoot false)
     * or aims and shoots through shootAtTarget while its partner aims too. Returns true when
     * finished or not applicable, false while still under way; hit state 6 returns false.
     */
    public final boolean chaseTarget( int speed, int walkTime, boolean canShoot )
    {
        if( this.state == 6 )
        {
            return false;
        }
        if( ( this.state == 9 ) || ( this.state == 1 ) || ( this.state == 2 ) )
        {
            GameObject enemy = getTarget();

            // A target that is missing, in state 5, not a unit, or the object itself sends the
            // object back to idle.
            if( ( enemy == null ) || ( enemy.state == 5 ) || ( ( enemy.flags & 0x40 ) == 0 ) || ( enemy == this ) )
            {
                setState( 0, false );

                return true;
            }
            // From state 1 it switches to walking, which restarts the age, so walkTime counts from
            // here.
            if( ( this.state != 9 ) && ( this.state != 2 ) )
            {
                setState( 9, false );
            }

            if( ( this.state == 9 ) || ( this.state == 2 ) )
            {
                // Keeps walking while the age is within walkTime and the target is at least 8192
                // units (an eighth of a tile) away horizontally.
                if( ( getAge() <= walkTime ) && ( Math.abs( enemy.x - this.x ) >= 8192 ) && ( this.state != 2 ) )
                {
                    if( this.state == 9 )
                    {
                        if( enemy.x < this.x )
                        {
                            // Speed is capped by the remaining distance, so the walker never
                            // overshoots: speed 3000 with 2000 left gives 2000.
                            this.facing = 0; this.velocityX = -Math.min( speed, this.x - enemy.x );
                        }
                        else
                        {
                            this.facing = 1; this.velocityX = Math.min( speed, enemy.x - this.x );
                        }

                        // Each walking tick adds 20 to movesUsed.
                        movesUsed += 20;
                    }
                }
                else
                {
                    if( !canShoot )
                    {
                        setState( 1, false );

                        return true;
                    }
                    // Aiming is entered once, with the partner aiming too, if the partner is not
                    // in state 5.
                    if( this.state != 2 )
                    {
                        this.velocityX = 0;

                        setState( 2, false );

                        if( ( this.partner != null ) && ( this.partner.state != 5 ) )
                        {
                            this.partner.setState( 2, false );
                        }
                    }
                    // shootAtTarget returns false while the aim animation plays, so this branch
                    // repeats on later calls.
                    boolean finished = shootAtTarget();

                    if( finished )
                    {
                        setState( 1, false );

                        if( ( this.partner != null ) && ( this.partner.state != 5 ) )
                        {
                            this.partner.setState( 0, false );
                        }

                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Sequence: state 1 starts aiming (2). State 2 fires through shootAtTarget, enters 12,
     * registers as world.pendingObject and returns true. State 12 enters 10. When 10's animation
     * ends the unit jumps to the next waypoint, possibly leaving a recruit, and enters 11. When 11
     * ends it clears 0x400, settles in state 1 and returns true. Other calls return false.
     */
    public final boolean attackTarget()
    {
        if( this.state == 6 )
        {
            return false;
        }
        if( ( this.state == 12 ) || ( this.state == 10 ) || ( this.state == 11 ) || ( this.state == 1 ) || ( this.state == 2 ) )
        {
            GameObject enemy = getTarget();

            if( ( enemy == null ) || ( enemy.state == 5 ) || ( ( enemy.flags & 0x40 ) == 0 ) || ( enemy == this ) )
            {
                setState( 0, false );

                return true;
            }

            if( this.state == 1 )
            {
                setState( 2, false );

                if( ( this.partner != null ) && ( this.partner.state != 5 ) )
                {
                    this.partner.setState( 2, false );
                }

            }
            else if( this.state == 2 )
            {
                // Firing hands control to the world through pendingObject and returns the partner
                // to idle.
                if( shootAtTarget() )
                {
                    setState( 12, false );

                    world.pendingObject = this;

                    if( ( this.partner != null ) && ( this.partner.state != 5 ) )
                    {
                        this.partner.setState( 0, false );
                    }

                    return true;
                }
            }
            else if( this.state == 12 )
            {
                setState( 10, false );
            }
            else if( this.state == 10 )
            {
                if( ( this.sprites[this.facing] == null ) || ( this.sprites[this.facing].isFinished() ) )
                {
                    GameObject newPath;

                    // With no next waypoint the unit clears 0x400 (-1025 is every bit except
                    // 0x400) and settles in state 1.
                    if( ( newPath = world.pickNextWaypoint( this.path ) ) == null )
                    {
                        this.flags &= -1025;

                        setState( 1, false );

                        return true;
                    }
                    // Recruit type depends on world.playerSide: 4 for side 1, 5 for side 2, 6
                    // otherwise.
                    int type = 6;

                    if( world.playerSide == 1 )
                    {
                        type = 4;
                    }
                    else if( world.playerSide == 2 )
                    {
                        type = 5;
                    }

                    // Recruits appear only while fewer than three of that type exist, two rows
                    // (131072 units) above the old waypoint.
                    if( world.countKind( type ) < 3 ) {
                        GameObject recruit;
                        ( recruit = new GameObject( world, type, this.path.x, this.path.y + 131072 ) )
                                        .setState( 0, true );

                        // The recruit shares this unit's target.
                        recruit.target = this.target;

                        // -33 clears bit 0x20 on the recruit.
                        recruit.flags &= -33;

                        // Owned by this unit and marked turnPending. It becomes active right away;
                        // the forced setState(0) above has already loaded its images and hit box.
                        recruit.owner = this; recruit.turnPending = true; recruit.setState( 1, false );

                        world.objects.addElement( recruit );

                        world.sortByLayer();
                    }

                    // Moves onto the new waypoint, with y snapped to the tile boundary one row
                    // higher in y than the waypoint's row.
                    this.path = newPath;

                    this.x = this.path.x;

                    this.y = ( ( this.path.y >> 16 ) + 1 << 16 );

                    setState( 11, false );
                }
            }
            else if( this.state == 11 )
            {
                // Once the arrival animation ends the unit becomes solid again and the sequence is
                // complete.
                if( ( this.sprites[this.facing] == null ) || ( this.sprites[this.facing].isFinished() ) )
                {
                    this.flags &= -1025;

                    setState( 1, false );

                    return true;
                }

            }

            return false;
        }

        return true;
    }

    /**
     * Turns toward a target that exists, is not in state 5 and is not the object itself; for type
     * 1 it also corrects the aim angle.
     */
    private void faceTarget()
    {
        if( ( this.target == null ) || ( this.target.state == 5 ) || ( ( this.target == this ) ) )
        {
            return;
        }
        if( this.target.x < this.x )
        {
            this.facing = 0;
        }
        else
            this.facing = 1;

        if( this.type == 1 )
            adjustAim( this.facing );
    }

    /**
     * Returns a target not in state 5, after facing it. Otherwise it drops the object to idle,
     * clears target and returns null.
     */
    private GameObject getTarget()
    {
        if( ( this.target != null ) && ( this.target.state != 5 ) )
        {
            if( this.target.x < this.x )
            {
                this.facing = 0;
            }
            else
            {
                this.facing = 1;
            }
            faceTarget();

            return this.target;
        }

        setState( 0, false );

        this.target = null;

        return null;
    }

    /**
     * Clamps the hit to remaining health, so a non-negative health never goes below zero here:
     * health 150 hit for 400 loses 150. The score gets the clamped amount unless this is type 1,
     * 300, 301 or 46, or carries 0x80 or 0x8000. Units with 0x40 enter hit state 6, and the world
     * is told through hasActiveTarget(true).
     */
    public final void takeDamage( int amount, int typeId )
    {
        amount = Math.min( this.health, amount );

        this.health -= amount;

        if( ( this.type != 1 ) && ( this.type != 300 ) && ( this.type != 301 ) && ( this.type != 46 ) && ( ( this.flags & 0x80 ) == 0 ) && ( ( this.flags & 0x8000 ) == 0 ) )
        {
            world.addScore( amount );
        }

        if( ( this.flags & 0x40 ) != 0 )
        {
            setState( 6, false );
        }

        world.hasActiveTarget( true );
    }

}
