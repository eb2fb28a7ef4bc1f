/*
 * Runs one unit per instance. Input calls such as walk, jump, adjustAim, increasePower and
 * enterBuilding change its state and velocity. update steps it once a frame against Terrain's
 * ground and buildings, and render draws the current animation cell. launch is the one way into
 * the air state; jumps, falls, blast knock-back and leaving a building all go through it. Damage,
 * death, crate pickup and tutorial steps report into GameCanvas's shared counters.
 */
package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

/**
 * A unit. x, y are its feet; baseY is the floor it stands on (the ground, or the ground under the
 * building it is inside) and bodyOffset is negative, so baseY - bodyOffset is its middle. States:
 * 0 standing, 1 walking, 2 in the air, 5 dead, 13 facing the camera (the intro). The angle is in
 * degrees, counter-clockwise from the way player 0 faces; player 1 shoots along angle + 180, so
 * aiming up is a larger angle for player 0 and a smaller one for player 1.
 */
public final class Worm extends Entity
  {
  /**
   * direction 2 faces left and 3 faces right (walk steps by -STEP for 2). aim sets aimX, aimY,
   * armX and armY from angle, and column follows x.
   */
  public int baseY,bodyOffset,state,angle,power,aimX,aimY,armX,armY,direction,column;
  public boolean alive,aiming;
  public Building building;

  // GameCanvas clears it when aiming starts; nothing reads it.
  public int action;

  /**
   * Per-tick amounts in world units and degrees: power rises POWER_STEP a call up to MAX_POWER,
   * and the aim turns AIM_STEP a call.
   */
  static final int HEALTH = 100,STEP = 24,CLIMB = 40,GRAVITY = 6,MAX_POWER = 100,POWER_STEP = 4,AIM_STEP = 2;

  // Blasts hurt out to REACH units from the body, less the further off.
  static final int REACH = 400;

  int owner,health;
  /**
   * frame runs 0..3 within an animation, and the sprite cell is animation × 4 + frame.
   */
  int vx,vy,animation,frame,frameWidth,frameHeight,scale;
  boolean loop,inside,mounted,boost;
  Billboard sprite;

  public Worm(int i,Texture2D texture,int width,int height,int x,int y,int z,int frame,int frameWidth,int frameHeight,int scale)
    {
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.scale = scale;

    // Drawn standing on its feet: the anchor is the bottom middle.
    sprite = new Billboard(texture,width,height,x,y,z,frame,frameWidth,frameHeight,scale,false,width >> 1,height,false,null);

    bodyOffset = -(height >> 1);
    }

  public final void spawn(int x,int y,int owner)
    {
    this.owner = owner;

    alive = true;
    health = HEALTH;
    aiming = false;
    power = 0;
    building = null;
    // Player 0 faces right at 45; player 1 faces left at -45, which along angle + 180 is 135, also
    // up and away from its side.
    direction = owner == 0 ? 3 : 2;
    angle = owner == 0 ? 45 : -45;
    z = 40;

    // Player 1's units wear the second unit texture.
    sprite.setTexture(GameCanvas.textures[owner == 0 ? 5 : 6],frameWidth,frameHeight,scale);

    aim();
    // placeAt resets the state and puts the unit on the ground. The line after moves it to the
    // given y instead, and update then settles it, starting a fall if it is more than CLIMB above
    // the ground.
    placeAt(x);

    this.y = baseY = y;
    }

  public final void placeAt(int x)
    {
    this.x = x;
    y = baseY = Terrain.heightAt(x);
    column = GameCanvas.columnOf(x);
    state = 0;
    vx = vy = 0;
    inside = mounted = moving = false;

    setAnimation(0,true);
    }

  public final void walk(int direction)
    {
    if(!alive || state == 2)
      {
      return;
      }

    this.direction = direction;

    if(inside)
      {
      // Walking out of a building drops the unit from where it stood inside.
      launch(0,0);

      return;
      }

    // Walking stays within ±3040, inside the ground's ±3072.
    int nx = CameraControl.clamp(x + (direction == 2 ? -STEP : STEP),-3040,3040);
    int ny = Terrain.heightAt(nx);

    // A rise steeper than CLIMB a step blocks; a drop as steep makes the unit fall.
    if(ny - y <= CLIMB)
      {
      // From y 100, a step onto ground at 130 is taken, while ground at 150 refuses it and only
      // the animation and tutorial step follow. Ground at 50 moves the unit and starts a fall.
      x = nx;

      if(y - ny > CLIMB)
        {
        // x has already moved to nx, so the unit falls from the edge rather than from where it
        // stood.
        launch(0,0);

        return;
        }

      y = baseY = ny;
      }

    column = GameCanvas.columnOf(x);

    if(state != 1)
      {
      state = 1;

      setAnimation(1,true);
      }

    event(2);
    }

  public final void stand()
    {
    state = 13;

    setAnimation(7,true);
    }

  public final void idle()
    {
    if(state == 1 || state == 13)
      {
      state = 0;

      setAnimation(0,true);
      }
    }

  public final void jump()
    {
    if(!alive || state == 2)
      {
      return;
      }

    // A plain jump is 14 forward and 40 up, a boosted one 20 and 56. With GRAVITY 6 a plain jump
    // rises for 6 ticks, 114 units in all.
    int forward = direction == 3 ? 1 : -1;

    if(boost)
      {
      launch(forward * 20,56);
      }
    else
      {
      launch(forward * 14,40);
      }

    // The boost set by doubleJump is used by one jump only.
    boost = false;

    event(3);
    }

  // A second press in the hold window: the jump() that follows at once goes further and higher.
  public final void doubleJump()
    {
    boost = true;

    event(4);
    }

  public final void highJump()
    {
    if(!alive || state == 2)
      {
      return;
      }

    // Nearly straight up: 4 sideways and 72 up.
    launch(direction == 3 ? 4 : -4,72);

    event(4);
    }

  /**
   * Into the own building at the unit's column (building): the unit stands at its top, where
   * mounted weapons fire from, hidden unless setMounted shows it there.
   */
  public final void enterBuilding()
    {
    if(building == null || !alive)
      {
      return;
      }

    inside = true;
    state = 0;
    vx = vy = 0;
    moving = false;
    // The unit stands at the horizontal middle of the building and at its top.
    x = building.x + (building.width >> 1);
    column = GameCanvas.columnOf(x);
    y = building.baseY + building.height;
    baseY = building.baseY;

    setAnimation(0,true);

    event(8);
    }

  public final void adjustAim(int direction)
    {
    // Direction 3 gives +2 for player 0 and -2 for player 1, which aims up for both; direction 2
    // aims down.
    int step = direction == 3 == (owner == 0) ? AIM_STEP : -AIM_STEP;

    // From a little below level to straight up, on the unit's side.
    angle = owner == 0 ? CameraControl.clamp(angle + step,-30,90) : CameraControl.clamp(angle + step,-90,30);

    aim();

    // The markers of the weapon in hand follow.
    if(GameCanvas.mountedWeapon)
      {
      GameCanvas.rangeDisplay.setAngle(angle);
      }
    else if(GameCanvas.weaponId == 0)
      {
      GameCanvas.positionAimA();
      }
    else if(GameCanvas.weaponId == 1)
      {
      GameCanvas.positionAimB();
      }
    }

  public final void increasePower()
    {
    // From 0, power reaches exactly 100 in 25 calls and then stops rising.
    if(power < MAX_POWER)
      {
      power += POWER_STEP;
      }

    if(GameCanvas.mountedWeapon)
      {
      GameCanvas.rangeDisplay.setPower(power);
      }
    else
      {
      GameCanvas.crosshair.setPower(power);
      }
    }

  public final void endAttack()
    {
    aiming = false;
    power = 0;

    if(state != 2 && alive)
      {
      state = 0;

      setAnimation(0,true);
      }
    }

  // Strike targeting: the unit calls in the strike while the camera picks the spot.
  public final void prepareStrike()
    {
    setAnimation(6,true);
    }

  public final void setAnimation(int animation,boolean loop)
    {
    this.animation = animation;
    this.loop = loop;

    frame = 0;
    }

  public final void setMounted(boolean value)
    {
    mounted = value;
    }

  public final void damage(int kind,boolean deform,int dx,int dy,int dist2)
    {
    // dist2 is a squared distance, which lookupSqrt turns into a distance.
    int dist = GameCanvas.lookupSqrt(dist2);

    if(!alive || dist >= REACH)
      {
      return;
      }

    int hurt = hurt(kind,deform,dist);

    health -= hurt;

    if(health <= 0)
      {
      alive = false;
      aiming = false;
      inside = false;
      moving = false;
      health = 0;
      state = 5;

      GameCanvas.spawnParticle(0,-1,1,x,y,z,0,false);

      // When the owner's count 7 drops to 0, showResult names the other player as winner.
      GameCanvas.decrementCount(owner,7);

      if(GameCanvas.getCount(owner,7) <= 0)
        {
        GameCanvas.showResult(owner == 0 ? 1 : 0,GameCanvas.labels[57]);
        }

      return;
      }

    // The blast throws a unit in the open away from it.
    if(!inside && hurt > 10)
      {
      // Only a hit above 10 throws the unit, and the sign of dx picks the side. Example: hurt 40
      // throws it at 10 sideways and 20 up.
      launch(dx < 0 ? -(hurt >> 2) : hurt >> 2,hurt >> 1);
      }
    }

  /**
   * One painted frame: gravity while in the air, standing on the ground (which craters may have
   * lowered) or on its building, the building at its column, and a crate there picked up.
   */
  final void update()
    {
    if(!alive)
      {
      return;
      }

    if(inside)
      {
      // Inside, the unit follows the building's top as craters lower it; once the building has
      // fallen, the unit drops from there.
      if(building.active)
        {
        y = building.baseY + building.height;
        baseY = building.baseY;
        }
      else
        {
        launch(0,0);
        }
      }
    else if(state == 2)
      {
      // Gravity is applied before moving, so after launch(0,0) the unit moves down 6 on the first
      // tick and 12 on the next.
      vy -= GRAVITY;
      y += vy;

      int nx = CameraControl.clamp(x + vx,-3040,3040);

      // A wall higher than the unit stops it sideways.
      if(Terrain.heightAt(nx) > y)
        {
        vx = 0;
        }
      else
        {
        x = nx;
        }

      int ground = Terrain.heightAt(x);

      // Landing is tested only while falling (vy ≤ 0), so a jump's rise is not cut short by the
      // ground it leaves from.
      if(vy <= 0 && y <= ground)
        {
        y = ground;
        vx = vy = 0;
        state = 0;
        moving = false;

        setAnimation(0,true);
        }

      baseY = y;
      }
    else
      {
      int ground = Terrain.heightAt(x);

      // Ground lowered by more than CLIMB under a standing unit makes it fall; a smaller change
      // just moves it down.
      if(y - ground > CLIMB)
        {
        launch(0,0);
        }
      else
        {
        y = baseY = ground;
        }
      }

    column = GameCanvas.columnOf(x);

    if(!inside)
      {
      // Only the own buildings that units can enter (tower, keep, castle, stronghold).
      Building b = Terrain.buildingAt(column);

      building = b != null && b.owner == owner && (b.flags & 1) != 0 ? b : null;
      }

    // Terrain holds a crate only once it has landed.
    Mine m = Terrain.objectAt(column);

    if(state != 2 && m != null)
      {
      // Only a unit not in the air picks up. The crate's kind indexes weaponAmmo directly, and
      // activeMines goes down by one.
      GameCanvas.weaponAmmo[owner][m.kind]++;

      m.active = false;

      Terrain.setMine(m,m.column,false);

      GameCanvas.activeMines--;
      }

    // A looping animation wraps to 0; a one-shot one holds frame 3.
    if(++frame > 3)
      {
      frame = loop ? 0 : 3;
      }
    }

  public final void render(Graphics3D g)
    {
    if(alive && (!inside || mounted))
      {
      sprite.setPosition(x,y,z);
      // Example: animation 2 at frame 3 is cell 11. Direction 2 mirrors the cell.
      sprite.setFrame((animation << 2) + frame,direction == 2,true);
      sprite.render(g);
      }
    }

  // Full strength at the blast point, nothing at REACH. The shot type's blast radius scales it: a
  // radius of 200 hurts 50, or 30 for a blast that cuts no ground.
  static final int hurt(int kind,boolean deform,int dist)
    {
    // Integer math that multiplies before dividing. RADIUS 200 at dist 200 with deform gives 50 ×
    // 200 × 200 / 80000 = 25; damage returns earlier when dist reaches REACH.
    return (deform ? 50 : 30) * Debris.RADIUS[kind] * (REACH - dist) / (200 * REACH);
    }

  final void launch(int vx,int vy)
    {
    this.vx = vx;
    this.vy = vy;

    // Any launch takes the unit out of its building and off the mount.
    inside = mounted = false;
    state = 2;
    moving = true;

    setAnimation(2,false);
    }

  final void aim()
    {
    aimX = FixedMath.cos(angle);
    aimY = FixedMath.sin(angle);

    // The hand, 64-unit scale: a quarter forward of the shoulder along the aim, lower the steeper.
    armX = (owner == 1 ? aimX : -aimX) >> 2;
    // armY goes from 4096 at a level aim down to 3072 when |aimY| is 4096.
    armY = 4096 - (Math.abs(aimY) >> 2);
    }

  // Tutorial events come from player 0's unit only: the computer's units move in the tutorial too.
  final void event(int n)
    {
    if(GameCanvas.tutorialOn && owner == 0)
      {
      GameCanvas.advanceTutorial(n);
      }
    }
  }
