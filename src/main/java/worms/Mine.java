/*
 * Drops a crate from DROP above the ground in a chosen column, lowering it FALL units per update
 * until it meets the ground, where it is handed to Terrain.setMine. After landing it follows the
 * ground height each frame. Once inactive it clears moving, so the camera stops tracking it.
 * render draws one frame while the crate falls and another after it lands.
 */
package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

/**
 * A crate: a factory's side gets one in turn phase 1. It falls from the sky onto its column, and a
 * unit standing in that column then picks it up (Worm.update): one more of weapon slot kind.
 */
public final class Mine extends Entity
  {
  public boolean active;
  public int kind,column;

  // How high above the ground a crate starts, and how far it falls a frame.
  static final int DROP = 1200,FALL = 32;

  Billboard sprite;

  public Mine(Texture2D texture,int width,int height,int frameWidth,int frameHeight,int scale,Appearance appearance)
    {
    sprite = new Billboard(texture,width,height,0,0,0,28,frameWidth,frameHeight,scale,false,width >> 1,height,false,null);
    }

  /**
   * Starts the fall and glides the camera to it; the glide's end (mode 2) runs turn phase 2, which
   * tracks the crate down.
   */
  public final void place(int kind,int column)
    {
    this.kind = kind;
    this.column = column;

    // Columns are 128 wide, counted from -3072: column 0 centres at -3008 and column 47 at 3008.
    x = column * 128 + 64 - 3072;
    y = Terrain.heightAt(x) + DROP;
    active = true;
    moving = true;

    CameraControl.moveTo(x,y,0,true);
    }

  final void update()
    {
    if(!active)
      {
      // Set off or picked up: nothing is left to track.
      moving = false;

      return;
      }

    int ground = Terrain.heightAt(x);

    if(!moving)
      {
      // Kept on the ground as the ground changes under the crate.
      y = ground;

      return;
      }

    // From a height of 1200 the crate takes 38 frames to land.
    y -= FALL;

    if(y <= ground)
      {
      y = ground;
      moving = false;

      // Registered with the terrain only once, at the moment of landing, when moving clears.
      Terrain.setMine(this,column,true);
      }
    }

  public final void render(Graphics3D g)
    {
    sprite.setPosition(x,y,z);
    sprite.setFrame(moving ? 28 : 29,false,true);
    sprite.render(g);
    }
  }
