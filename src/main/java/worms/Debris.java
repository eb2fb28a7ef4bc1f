/*
 * Simulates one projectile in fixed point: a launch method sets its velocity, then every render
 * advances one tick through step and moves the sprite. On a hit the shot bounces (type 9), drops
 * out of the world or explodes. explode applies damage and effects, then settle checks all five
 * debris slots, the blast chunks and the particles. Only when none of them is still active does
 * settle end the attacker's turn and hand the camera back. aim and step are static and work on any
 * flight array.
 */
package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

/**
 * A shot in flight. Types (from useWeapon and launchStrike): 1 and 2 the unit weapons, 0, 3, 7, 8, 9,
 * 10 and 12 the mounted ones, 5, 6 and 11 strike pieces. State 0 idle, 1 flying, 2 (type 9 only)
 * rolling on the ground after its first bounce, 3 exploded while the blast plays out. Positions are
 * world units; the flight state holds x, y and velocity in 1/4096 units and the ticks flown.
 */
public final class Debris extends Entity
  {
  public int type,state;
  public boolean flying,visible;

  // Per type 0..12 (4 is unused): gravity a tick in 1/4096 units, wind pull a tick per unit of wind
  // (the same units), speed per power point in 1/64 units a tick, blast radius, sprite frame. The
  // direct-fire mounted shots 7, 8 and 12 barely drop and the steered 10 flies level under power;
  // none of them drifts.
  static final int GRAVITY[] = {20480,20480,6144,20480,0,20480,20480,4096,4096,20480,20480,20480,8192};
  static final int WIND[] = {640,640,0,640,0,640,640,0,0,640,0,640,0};
  static final int SPEED[] = {92,80,100,92,0,0,0,110,120,80,64,0,128};
  static final int RADIUS[] = {200,120,100,160,0,140,140,120,180,150,200,300,250};
  static final int FRAME[] = {28,29,30,31,28,32,33,34,35,36,37,38,39};

  // The unit whose shot is in flight; its attack ends once the blast has played out. Strikes end
  // their attack in launchStrike.
  static Worm attacker;

  /**
   * Flight state: [0] and [1] position in 1/4096 units, [2] and [3] velocity in the same units a
   * tick, [4] ticks since launch.
   */
  private final int flight[] = new int[5];
  /**
   * heading is in degrees and turns the sprite; speed is kept for steer; fuse counts the rolling
   * ticks of a type 9 shot.
   */
  private int player,heading,speed,fuse;
  private Worm shooter;
  private Building home;
  private final Sprite3D sprite;
  private final int frameWidth,frameHeight,size;

  public Debris(int i,Texture2D texture,int x,int y,int z,int frameWidth,int frameHeight,int size,Appearance appearance)
    {
    sprite = new Sprite3D(true,texture.getImage(),appearance);
    sprite.setScale(frameWidth << 1,frameHeight << 1,1.0F);

    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.size = size;

    setPosition(x,y,z);
    }

  public final void setType(int type,int player)
    {
    this.type = type;
    this.player = player;

    state = 0;
    flying = false;
    visible = true;

    Billboard.crop(sprite,FRAME[type],frameWidth,frameHeight,size,player == 1);
    }

  public final void setPosition(int x,int y,int z)
    {
    this.x = x;
    this.y = y;
    this.z = z;

    // The fixed-point position is reset together with the world one, so the next step starts from
    // here.
    flight[0] = x << 12;
    flight[1] = y << 12;
    }

  /**
   * Sets the velocity of a shot of this type fired at angle degrees with power: player 1 faces
   * the other way, so the aim turns by 180 degrees as positionAimA/B turn the markers. A negative
   * power drops the piece straight down. Returns the heading.
   */
  static final int aim(int flight[],int type,int player,int angle,int power)
    {
    // The tick count restarts, so step's fuel limit and shooter grace period count from this
    // launch.
    flight[4] = 0;

    if(power < 0)
      {
      flight[2] = 0;
      // Falls with no sideways speed; power -1 gives -65536, 16 world units a tick downward before
      // gravity.
      flight[3] = power << 16;

      return 270;
      }

    if(player == 1)
      {
      angle += 180;
      }

    int v = power * SPEED[type];

    // cos is 4096-based and SPEED is in 1/64 units, so >> 6 leaves 1/4096 units: type 0 at power
    // 50 and angle 0 gives 4096 * 4600 >> 6 = 294400, about 72 world units a tick.
    flight[2] = FixedMath.cos(angle) * v >> 6;
    flight[3] = FixedMath.sin(angle) * v >> 6;

    return angle;
    }

  /**
   * One tick of flight: gravity (type 10 only once its 100 ticks of fuel are spent), wind, then the
   * move. Returns -1 out of the world, 2 in a building (other than home), 3 in a unit (not the
   * shooter in its first 8 ticks), 1 on the ground, else 0.
   */
  static final int step(int flight[],int type,Building home,Worm shooter)
    {
    // Pre-increment: the first step is tick 1.
    int t = ++flight[4];

    if(type != 10 || t > 100)
      {
      flight[3] -= GRAVITY[type];
      }

    // Wind changes only the horizontal velocity, by WIND[type] per unit of wind each tick.
    flight[2] += WIND[type] * GameCanvas.wind;
    flight[0] += flight[2];
    flight[1] += flight[3];

    int x = flight[0] >> 12;
    int y = flight[1] >> 12;

    // Anything past 3072 on either side or below -4096 leaves play.
    if(x < -3072 || x >= 3072 || y < -4096)
      {
      return -1;
      }

    Building b = Terrain.buildingAt(GameCanvas.columnOf(x));

    // A building counts as hit only below its top, baseY + height.
    if(b != null && b != home && y < b.baseY + b.height)
      {
      return 2;
      }

    for(int i = GameCanvas.unitCount;--i >= 0;)
      {
      Worm u = GameCanvas.units[i];

      // A unit is a box 64 wide centred on its x and 96 tall from its feet at y; the shooter is
      // ignored for 8 ticks so the shot does not strike it on leaving.
      if(u.alive && (u != shooter || t > 8) && Math.abs(x - u.x) < 32 && y >= u.y && y < u.y + 96)
        {
        return 3;
        }
      }

    // Ground contact is checked last, so a building or unit hit wins in the same tick.
    return y <= Terrain.heightAt(x) ? 1 : 0;
    }

  public final void launch(int angle,int power)
    {
    heading = aim(flight,type,player,angle,power);
    // The magnitude is shifted up by 6 so that steer's speed >> 6 gets back power * SPEED and
    // rebuilds the velocity on the scale aim used.
    speed = Math.abs(power * SPEED[type]) << 6;

    // A negative power is a dropped strike piece, started without a shooter or home.
    start(power >= 0);
    }

  /**
   * Fires so that the shot reaches (x, y) after a number of ticks growing with the distance,
   * solving the same steps as step: after t ticks of pull a from velocity v the shot has moved
   * v * t + a * t * (t + 1) / 2.
   */
  public final void launchTo(int x,int y)
    {
    int dx = x - this.x;
    // Flight time grows one tick per 128 units: dx 1280 gives t = 30 and pull = 465.
    int t = 20 + Math.abs(dx) / 128;
    int pull = t * (t + 1) >> 1;

    flight[4] = 0;
    // Wind adds WIND * wind * k on tick k, so its total over t ticks is that times pull; it is
    // taken off before the distance is spread over t.
    flight[2] = ((dx << 12) - WIND[type] * GameCanvas.wind * pull) / t;
    // Gravity is added back for the same reason. Type 10 skips it because its first 100 ticks have
    // none, and with x bounded to ±3072, t is at most 68.
    flight[3] = ((y - this.y << 12) + (type == 10 ? 0 : GRAVITY[type] * pull)) / t;

    heading = GameCanvas.angleBetween(flight[2] >> 6,flight[3] >> 6,0,0) + 90;
    // The squares are taken as long because a velocity in 1/4096 units, squared, can pass the int
    // range.
    speed = (int)GameCanvas.sqrt((long)flight[2] * flight[2] + (long)flight[3] * flight[3]);

    start(true);
    }

  private final void start(boolean aimed)
    {
    // A mounted shot leaves from inside its own building, which it must not hit on the way out.
    shooter = aimed ? GameCanvas.currentWorm : null;
    // home comes from the firing unit; a dropped piece has neither, so every building and unit can
    // stop it.
    home = aimed ? shooter.building : null;
    // Recorded so settle can end this unit's attack once everything has come down.
    attacker = shooter;

    state = 1;
    fuse = 0;
    flying = true;
    visible = true;
    // moving keeps CameraControl.track following this shot until settle clears it.
    moving = true;

    CameraControl.track(this,false,true);
    }

  public final void detonate(boolean direct)
    {
    // Only a shot in the air can be set off; a call after it exploded does nothing.
    if(flying)
      {
      explode(direct);
      }
    }

  // Turns the heading of a type 10 shot; the turn is mirrored for player 1, so a positive d turns
  // the nose up for both sides.
  public final void steer(int d)
    {
    heading += player == 1 ? -d : d;

    flight[2] = FixedMath.cos(heading) * (speed >> 6) >> 6;
    flight[3] = FixedMath.sin(heading) * (speed >> 6) >> 6;
    }

  private final void explode(boolean direct)
    {
    flying = false;
    visible = false;
    state = 3;

    int r = RADIUS[type];

    GameCanvas.applyExplosion(type,r,x,y,true,direct);
    GameCanvas.impactAt(x,y);
    GameCanvas.spawnParticle(0,0,r / 150,x,y,z,0,false);
    GameCanvas.vibrate(true);
    // A radius of 300 sets flashCount to 3, a radius of 120 to 1.
    GameCanvas.flashCount = r / 100;

    // settle runs here too, so a blast that leaves nothing else moving ends the turn at once.
    settle();
    }

  /**
   * Ends the shot once nothing of it moves: no piece flying, no blast chunk (projectile kind 3)
   * and no particle left. Called by whatever of those finishes last.
   */
  static final void settle()
    {
    // Any other debris still flying keeps the turn going.
    for(int i = 5;--i >= 0;)
      {
      if(GameCanvas.debris[i].flying)
        {
        return;
        }
      }

    for(int i = 10;--i >= 0;)
      {
      Projectile p = GameCanvas.projectiles[i];

      // && binds before ||: a projectile counts only when it is active and of kind 3, and only
      // particles 0..3 are checked.
      if(p.active && p.kind == 3 || i < 4 && GameCanvas.particles[i].active)
        {
        return;
        }
      }

    if(attacker != null)
      {
      // attacker is cleared after endAttack, so later calls of settle do not end the attack twice.
      attacker.endAttack();

      attacker = null;
      }

    // The shot has played out: the turn goes on (mode 2), wherever the camera was sent meanwhile.
    for(int i = 5;--i >= 0;)
      {
      Debris d = GameCanvas.debris[i];

      // Only pieces that exploded or left the world (state 3) are reset; each one found sends the
      // camera to mode 2.
      if(d.state == 3)
        {
        d.state = 0;
        d.moving = false;

        CameraControl.mode = 2;
        }
      }
    }

  public final void render(Graphics3D g)
    {
    if(flying)
      {
      // Flight advances one tick per render, so a shot's speed follows the frame rate.
      int hit = step(flight,type,home,shooter);

      x = flight[0] >> 12;
      y = flight[1] >> 12;

      if(hit == 1 && type == 9)
        {
        // Type 9 bounces, losing half its speed, then rolls until its fuse burns or fire sets it
        // off.
        state = 2;

        // Put back on the surface, with horizontal speed halved and vertical speed flipped and
        // halved: vy -8192 becomes 4096. State 2 stays, so each later landing bounces again.
        flight[1] = Terrain.heightAt(x) << 12;
        flight[2] >>= 1;
        flight[3] = -flight[3] >> 1;
        }
      else if(hit == -1)
        {
        // Leaving the world makes no blast but still goes through settle, so the turn can end.
        flying = false;
        visible = false;
        state = 3;

        settle();

        return;
        }
      else if(hit > 0)
        {
        // A building (2) or a unit (3) is a direct hit; plain ground (1) is not.
        explode(hit > 1);

        return;
        }

      // fuse counts only while rolling; the 41st tick sets it off.
      if(state == 2 && ++fuse > 40)
        {
        explode(false);

        return;
        }
      }

    // The sprite turns with the flight.
    sprite.setOrientation(heading,0.0F,0.0F,1.0F);

    Billboard.draw(g,sprite,x,y,z);
    }
  }
