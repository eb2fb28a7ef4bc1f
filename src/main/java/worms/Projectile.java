/*
 * A pooled moving sprite whose render call also does its physics. Each call adds the velocity,
 * then either drifts in the background (kind 5) or falls under gravity and bounces on Terrain's
 * ground. A falling one ends through land, which reports to Debris.settle; drift ends without
 * reporting.
 */
package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

/**
 * A small flying thing with its speed in world units a tick: kind 5 drifts with the wind behind the
 * scene until it has crossed the view, kind 3 is a chunk thrown by a blast, falling until it lands
 * (bouncing first if asked).
 */
public final class Projectile
  {
  public boolean active;
  public int kind;

  private int x,y,vx,vy,spin;
  private boolean bounce;
  private final Sprite3D sprite;
  private final int frameWidth,frameHeight,size;

  public Projectile(Texture2D texture,int width,int height,int frameWidth,int frameHeight,int size,Appearance appearance)
    {
    sprite = new Sprite3D(true,texture.getImage(),appearance);
    // width and height are the drawn size in world units; frameWidth, frameHeight and size are the
    // texture cell geometry later passed to crop.
    sprite.setScale(width,height,1.0F);

    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.size = size;
    }

  public final void spawn(int x,int y,int vx,int vy,int kind,boolean bounce,boolean glow)
    {
    this.x = x;
    this.y = y;
    this.vx = vx;
    this.vy = vy;
    this.kind = kind;
    this.bounce = bounce;

    active = true;

    // The cells after 200 hold the drift leaf, the chunk and the glowing chunk.
    Billboard.crop(sprite,kind == 5 ? 200 : glow ? 202 : 201,frameWidth,frameHeight,size,vx < 0);
    }

  public final void render(Graphics3D g)
    {
    x += vx;
    y += vy;

    if(kind == 5)
      {
      // Drift dies once it has passed the downwind edge of the view.
      if(vx > 0 ? x > CameraControl.rightEdge + 200 : x < CameraControl.leftEdge - 200)
        {
        active = false;

        return;
        }

      Billboard.draw(g,sprite,x,y,-200);

      return;
      }

    // Gravity takes 5 from vy each tick, applied after the move, so the first tick moves by the
    // spawn speed.
    vy -= 5;

    // Outside the 48 columns (-3072 to 3071) there is no ground height to test, so the chunk ends
    // there.
    if(x < -3072 || x >= 3072)
      {
      land();

      return;
      }

    int ground = Terrain.heightAt(x);

    if(y <= ground)
      {
      // A bouncing chunk comes back up with a third of its speed until it is too slow to bounce.
      if(!bounce || vy > -15)
        {
        land();

        return;
        }

      // A hit at vy = -45 sends it up at 15 with vx halved. A hit slower than 15 a tick (vy above
      // -15) ends it instead.
      y = ground;
      vy = -vy / 3;
      vx /= 2;
      }

    // Only falling chunks spin, 30 degrees more each tick.
    sprite.setOrientation(spin += 30,0.0F,0.0F,1.0F);

    // z 0 puts chunks in the play plane; drift is drawn at -200, behind it.
    Billboard.draw(g,sprite,x,y,0);
    }

  private final void land()
    {
    active = false;

    // The last chunk of a blast lets the shot end.
    Debris.settle();
    }
  }
