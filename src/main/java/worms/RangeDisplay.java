/*
 * Draws the aiming aid for a mounted weapon. setup picks the player, the shot type's weapon cell
 * and the Debris to aim with, and must come before any setter, since each setter re-traces using
 * that Debris. Each setter records its value and re-flies the shot to cache the landing point.
 * render draws the weapon turned to the angle, re-traces (marking the path if asked) and marks the
 * landing spot.
 */
package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

/**
 * The aim of a mounted weapon: the weapon on its mount at the unit's position, turned to the aim,
 * and where the shot at this angle and power comes down, found by flying the same steps as Debris.
 * While no power is charged it shows the reach of a full shot. A path display also marks the
 * flight every 4 ticks (the direct-fire weapons).
 */
public final class RangeDisplay
  {
  private final Sprite3D mount,mark;
  /**
   * Flight state for the trace: slots 0 and 1 are x and y in 12-bit fixed point, and the other
   * slots are for Debris.aim and Debris.step.
   */
  private final int flight[] = new int[5];
  private int player,x,y,angle,power,landX,landY;
  private boolean path;
  private Debris debris;

  public RangeDisplay(Texture2D texture)
    {
    mount = new Sprite3D(true,texture.getImage(),Billboard.appearance(texture));
    mount.setScale(96,96,1.0F);

    mark = new Sprite3D(true,GameCanvas.textures[7].getImage(),Billboard.appearance(GameCanvas.textures[7]));
    mark.setScale(48,48,1.0F);

    Billboard.crop(mark,27,32,32,256,false);
    }

  public final void setup(int player,boolean path,Debris debris)
    {
    this.player = player;
    this.path = path;
    this.debris = debris;

    // The mounted weapons are drawn in 64-pixel cells, one per shot type; player 1's is mirrored.
    Billboard.crop(mount,debris.type,64,64,256,player == 1);
    }

  // (x, y) is the unit inside its building; the shot leaves 64 above it.
  public final void setPosition(int x,int y)
    {
    this.x = x;
    this.y = y;

    debris.setPosition(x,y + 64,0);

    trace(null);
    }

  public final void setAngle(int angle)
    {
    this.angle = angle;

    trace(null);
    }

  public final void setPower(int power)
    {
    this.power = power;

    trace(null);
    }

  // Flies the shot from the muzzle until it hits something; with g, marks every 4th tick.
  private final void trace(Graphics3D g)
    {
    Worm unit = GameCanvas.currentWorm;

    // Shifting by 12 gives fixed point: x = 100 becomes 409600.
    flight[0] = x << 12;
    flight[1] = y + 64 << 12;

    // While power is 0 (not yet charged), the trace uses full power and so shows the reach.
    Debris.aim(flight,debris.type,player,angle,power > 0 ? power : Worm.MAX_POWER);

    // Stops at the first nonzero step result or after 400 ticks. The test (t & 3) == 3 marks ticks
    // 3, 7, 11 and so on.
    for(int t = 0;t < 400 && Debris.step(flight,debris.type,unit.building,unit) == 0;t++)
      {
      if(g != null && (t & 3) == 3)
        {
        Billboard.draw(g,mark,flight[0] >> 12,flight[1] >> 12,0);
        }
      }

    // If 400 ticks pass without a hit, the landing mark is wherever the shot was then.
    landX = flight[0] >> 12;
    landY = flight[1] >> 12;
    }

  public final void render(Graphics3D g)
    {
    // Player 1's mount cell is mirrored, so it turns by angle + 180 to point along that player's
    // shots.
    mount.setOrientation(player == 1 ? angle + 180 : angle,0.0F,0.0F,1.0F);

    Billboard.draw(g,mount,x,y + 64,0);

    // Without path, this only refreshes landX and landY for the mark below.
    trace(path ? g : null);

    Billboard.draw(g,mark,landX,landY,0);
    }
  }
