package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

/**
 * An animation played in the scene, such as a blast: kind picks the strip of frames, frame
 * is where it starts (below 0: that many frames late), count how many times it plays, delay the
 * frames before it shows; loop plays it until the level ends.
 */
public final class Particle
  {
  public boolean active;

  // Per kind: first cell (32-pixel cells of the 256-pixel texture), cells in the strip, size in
  // world units.
  private static final int STRIPS[] = {40,6,256,46,4,128,50,2,384};

  private int kind,frame,count,x,y,z,delay;
  private boolean loop;
  private final Sprite3D sprite;

  public Particle(Texture2D texture)
    {
    sprite = new Sprite3D(true,texture.getImage(),Billboard.appearance(texture));
    }

  public final void spawn(int kind,int frame,int count,int x,int y,int z,int delay,boolean loop)
    {
    this.kind = kind * 3;
    this.frame = frame;
    this.count = count;
    this.x = x;
    this.y = y;
    this.z = z;
    this.delay = delay;
    this.loop = loop;

    active = true;

    sprite.setScale(STRIPS[this.kind + 2],STRIPS[this.kind + 2],1.0F);
    }

  public final void render(Graphics3D g)
    {
    if(delay > 0)
      {
      delay--;

      return;
      }

    if(frame >= 0)
      {
      Billboard.crop(sprite,STRIPS[kind] + frame,32,32,256,false);
      Billboard.draw(g,sprite,x,y,z);
      }

    if(++frame >= STRIPS[kind + 1])
      {
      frame = 0;

      if(!loop && --count <= 0)
        {
        active = false;

        // A blast's last particle lets the shot end.
        Debris.settle();
        }
      }
    }
  }
