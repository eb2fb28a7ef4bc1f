/*
 * A pooled explosion sprite. spawn sets its place, start frame and repeat count, and each render
 * call draws the current cell and then advances it, so the strip animates one cell per call. When
 * the last repeat ends, the particle deactivates and calls Debris.settle.
 */
package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

/**
 * A blast played in the scene: frame is where it starts (below 0: that many frames late), count
 * how many times it plays. Every caller passes kind 0, delay 0 and loop false.
 */
public final class Particle
  {
  public boolean active;

  // The blast strip: first cell (32-pixel cells of the 256-pixel texture), cells in the strip, size
  // in world units.
  private static final int FIRST = 40,CELLS = 6,SIZE = 256;

  private int frame,count,x,y,z;
  private final Sprite3D sprite;

  public Particle(Texture2D texture)
    {
    sprite = new Sprite3D(true,texture.getImage(),Billboard.appearance(texture));
    sprite.setScale(SIZE,SIZE,1.0F);
    }

  public final void spawn(int kind,int frame,int count,int x,int y,int z,int delay,boolean loop)
    {
    this.frame = frame;
    this.count = count;
    this.x = x;
    this.y = y;
    this.z = z;

    active = true;
    }

  public final void render(Graphics3D g)
    {
    // A negative frame counts up toward 0 without drawing; with frame -1 the first call draws
    // nothing and the next draws cell 40.
    if(frame >= 0)
      {
      Billboard.crop(sprite,FIRST + frame,32,32,256,false);
      Billboard.draw(g,sprite,x,y,z);
      }

    // With frame 0 and count 1, cells 40..45 are drawn over six calls, then count reaches 0 and
    // the particle ends.
    if(++frame >= CELLS)
      {
      frame = 0;

      if(--count <= 0)
        {
        active = false;

        // A blast's last particle lets the shot end.
        Debris.settle();
        }
      }
    }
  }
