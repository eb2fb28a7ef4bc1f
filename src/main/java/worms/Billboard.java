/*
 * Wraps an M3G Sprite3D that shows one cell of a grid texture, and keeps its position, size and
 * anchor here until it is drawn. crop picks the cell, refresh applies the crop and scale, and
 * render adds blinking, pulsing and ground tracking each frame before placing the anchor at (x,
 * y). Position changes take effect at the next render; frame, texture and size changes need
 * refresh, or apply set to true.
 */
package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

/**
 * A textured sprite in the scene showing one frame of a texture cut into equal cells: the aim and
 * strike markers, the hand weapons and the terrain's animated scenery.
 */
public class Billboard
  {
  /**
   * frame can be set directly, but the crop only follows at the next refresh, setFrame or animate.
   */
  public int frame;
  public boolean tracking,pulsing,blinking;

  private final Sprite3D sprite;
  /**
   * step is animate's direction, +1 or -1. size is the texture's side in pixels. ticks counts
   * render calls and drives blinking and pulsing.
   */
  private int x,y,z,width,height,originX,originY,frameWidth,frameHeight,size,ticks,step = 1;
  private boolean flip;

  public Billboard(Texture2D texture,int width,int height,int x,int y,int z,int frame,int frameWidth,int frameHeight,int scale,boolean flip,int originX,int originY,boolean b,Object c)
    {
    sprite = new Sprite3D(true,texture.getImage(),appearance(texture));

    this.frame = frame;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    size = scale;
    this.flip = flip;

    setPosition(x,y,z);
    setScale(width,height,originX,originY,true);
    }

  public static final Appearance appearance(Texture2D texture)
    {
    Appearance appearance = new Appearance();

    appearance.setTexture(0,texture);

    return appearance;
    }

  /**
   * Cuts cell frame out of a texture of size by size pixels, cells laid out row by row; a negative
   * crop width mirrors the image.
   */
  public static final void crop(Sprite3D sprite,int frame,int frameWidth,int frameHeight,int size,boolean flip)
    {
    // With size 256 and 32-pixel cells there are 8 columns, so frame 62 is cut at (192, 224).
    int columns = size / frameWidth;

    sprite.setCrop(frame % columns * frameWidth,frame / columns * frameHeight,flip ? -frameWidth : frameWidth,frameHeight);
    }

  public static final void draw(Graphics3D g,Sprite3D sprite,int x,int y,int z)
    {
    sprite.setTranslation(x,y,z);

    g.render(sprite,null);
    }

  public final void setPosition(int x,int y,int z)
    {
    this.x = x;
    this.y = y;
    this.z = z;
    }

  public final void setRotation(int angle)
    {
    // Turns the sprite about the z axis, toward the viewer.
    sprite.setOrientation(angle,0.0F,0.0F,1.0F);
    }

  // Width, height and the anchor point (from the top left) in world units; apply false leaves the
  // change for refresh.
  public final void setScale(int width,int height,int originX,int originY,boolean apply)
    {
    this.width = width;
    this.height = height;
    this.originX = originX;
    this.originY = originY;

    if(apply)
      {
      refresh();
      }
    }

  public final void setTexture(Texture2D texture,int frameWidth,int frameHeight,int scale)
    {
    sprite.setImage(texture.getImage());

    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    size = scale;

    refresh();
    }

  // A new frame starts a plain billboard: the strike marker sets its modes again after this.
  public final void setFrame(int frame,boolean flip,boolean apply)
    {
    this.frame = frame;
    this.flip = flip;

    tracking = false;
    pulsing = false;
    blinking = false;

    if(apply)
      {
      refresh();
      }
    }

  public final void refresh()
    {
    crop(sprite,frame,frameWidth,frameHeight,size,flip);

    sprite.setScale(width,height,1.0F);
    }

  public final void setX(int x)
    {
    this.x = x;
    }

  // Steps the frame through first..last and back again; every caller passes loop false.
  public final void animate(int first,int last,boolean loop)
    {
    // Bounces without showing an end frame twice. With first 0 and last 3, frames run
    // 0,1,2,3,2,1,0,1. A frame far below first snaps to first.
    frame += step;

    if(frame > last)
      {
      frame = last - 1;
      step = -1;
      }
    else if(frame < first)
      {
      frame = first + (frame < first - 1 ? 0 : 1);
      step = 1;
      }

    crop(sprite,frame,frameWidth,frameHeight,size,flip);
    }

  public final void render(Graphics3D g)
    {
    ticks++;

    // Blinking hides the sprite every other 4 frames.
    if(blinking && (ticks & 4) != 0)
      {
      return;
      }

    // A tracking marker stands on the ground under its x, which the strike targeting moves.
    if(tracking)
      {
      y = Terrain.heightAt(x);
      }

    int w = width;
    int h = height;

    // Pulsing swells the sprite by up to a quarter and back over 16 frames.
    if(pulsing)
      {
      int p = ticks & 15;

      if(p > 8)
        {
        // p rises 0..8 and falls back, and 8 adds w * 8 >> 5, a quarter: a width of 96 reaches
        // 120.
        p = 16 - p;
        }

      w += w * p >> 5;
      h += h * p >> 5;
      }

    sprite.setScale(w,h,1.0F);

    // The sprite is drawn around its centre, so the anchor (scaled with the sprite) is moved back by
    // its offset from there.
    draw(g,sprite,x + (w >> 1) - originX * w / width,y - (h >> 1) + originY * h / height,z);
    }
  }
