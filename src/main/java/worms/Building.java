/*
 * Keeps one building's placement and damage state and draws it. setup loads a type's values and
 * places it through setColumn, which maps the column to world x, stands it on the ground under its
 * columns and rechecks fits. While a building is pending, the static area array marks its columns
 * and render draws the shared marker on each. damage lowers strength by distance: below half it
 * switches to the damaged texture and frame, and at zero it deactivates and leaves the owner's
 * count.
 */
package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

/**
 * A building: types 0 tower, 1 keep, 2 castle, 3 stronghold, 4 science lab, 5 factory, 6 wonder,
 * 7 scenery (no side, never counted), 8 the intro's. x is its left edge, baseY the ground it
 * stands on. While a player places one (pending) it is a ghost that moves a column at a time and
 * tells whether it can stand there (placeable).
 */
public final class Building extends Entity
  {
  /**
   * 12 ints a type as spawnBuilding reads them: width (a whole number of columns), base width (the
   * solid base, which needs flat ground), height, depth of the foundation, strength, flags (1: units
   * can enter), unused, then extra: frame of the building, frame of its damaged look, three unused.
   */
  public static final int specs[] =
  {
    128,96,320,32,100,1,0,0,0,0,0,0,
    256,224,288,32,150,1,0,1,1,0,0,0,
    384,352,352,32,200,1,0,2,2,0,0,0,
    256,224,320,32,250,1,0,3,3,0,0,0,
    256,224,224,32,100,0,0,4,4,0,0,0,
    256,224,256,32,100,0,0,5,5,0,0,0,
    384,352,448,32,200,0,0,6,6,0,0,0,
    128,96,192,16,60,0,0,7,7,0,0,0,
    256,224,256,32,150,0,0,8,8,0,0,0,
  };

  // Highest rise allowed across a building's base.
  static final int FLAT = 48;

  // The columns a ghost building covers, marked on the ground while it is placed.
  static final boolean area[] = new boolean[48];

  /**
   * Shared by every building; the first constructor creates it.
   */
  static Billboard marker;

  public boolean active,pending,placeable;
  public int type,owner,column,baseY,width,height,size;
  public Label label = new Label();

  int offsetY,margin,baseWidth,strength,flags,frame,frameWidth,frameHeight,scale;
  boolean damaged;
  Billboard sprite;

  public Building(int i,Texture2D texture,int frameWidth,int frameHeight,int scale)
    {
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.scale = scale;

    sprite = new Billboard(texture,frameWidth,frameHeight,0,0,0,0,frameWidth,frameHeight,scale,false,0,0,false,null);

    if(marker == null)
      {
      marker = new Billboard(GameCanvas.textures[7],96,32,0,0,0,62,32,32,256,false,48,32,false,null);
      }
    }

  public static final void markArea(boolean value,int column,int size)
    {
    // Expects column + size <= 48, which setColumn's clamp keeps.
    for(int c = column;c < column + size;c++)
      {
      area[c] = value;
      }
    }

  public final void setup(int type,int owner,int column,int offsetY,int width,int depth,int margin,int z,int baseWidth,int height,int strength,int[] extra,int flags)
    {
    this.type = type;
    this.owner = owner;
    this.offsetY = offsetY;
    this.width = width;
    // depth is already in offsetY: the foundation reaches depth (and 50 more) below the ground.
    this.margin = margin;
    this.z = z;
    this.baseWidth = baseWidth;
    this.height = height;
    this.strength = strength;
    this.flags = flags;

    frame = extra[0];
    // Columns are 128 wide, so a width of 384 covers 3.
    size = width >> 7;
    active = true;
    pending = placeable = damaged = false;

    // Drawn from its foundation up, anchored at the bottom middle.
    sprite.setTexture(GameCanvas.textures[1],frameWidth,frameHeight,scale);
    sprite.setScale(width,height - offsetY,width >> 1,height - offsetY,true);
    label.clear();

    setColumn(column);
    }

  public final void damage(int kind,boolean deform,int dx,int dy,int dist2)
    {
    // The distance comes from its square; at or beyond Worm.REACH the hit does nothing.
    int dist = GameCanvas.lookupSqrt(dist2);

    if(dist >= Worm.REACH)
      {
      return;
      }

    strength -= Worm.hurt(kind,deform,dist);

    // Index 4 of a type's specs is its full strength and index 8 its damaged frame, so a keep
    // (150) turns damaged below 75.
    if(!damaged && strength < specs[type * 12 + 4] >> 1)
      {
      damaged = true;
      frame = specs[type * 12 + 8];

      sprite.setTexture(GameCanvas.textures[3],frameWidth,frameHeight,scale);
      }

    if(strength <= 0)
      {
      // Fallen: Terrain.buildingAt no longer returns it, so its columns are free.
      active = false;

      GameCanvas.spawnParticle(0,-1,1,x + (width >> 1),baseY + (height >> 1),z,0,false);

      // Scenery belongs to no side and is never counted.
      if(type != 7)
        {
        GameCanvas.decrementCount(owner,type);
        }
      }
    }

  public final void render(Graphics3D g)
    {
    if(pending)
      {
      for(int c = 0;c < 48;c++)
        {
        if(area[c])
          {
          // Column centres run from -3008 for column 0 to 3008 for column 47.
          int cx = c * 128 + 64 - 3072;

          marker.setPosition(cx,Terrain.heightAt(cx),z + 8);
          marker.setFrame(placeable ? 62 : 63,false,true);
          marker.render(g);
          }
        }

      // A ghost that cannot stand where it is blinks.
      if(!placeable && (GameCanvas.frameCounter & 2) != 0)
        {
        return;
        }
      }

    // Craters move the ground it stands on (Terrain.deform sets baseY).
    y = baseY;

    sprite.setPosition(x + (width >> 1),baseY + offsetY,z);
    sprite.setFrame(frame,owner == 1,true);
    sprite.render(g);
    }

  public final void shift(int direction)
    {
    // The clamp in setColumn holds a ghost at the edge instead of wrapping it.
    setColumn(column + (direction == 2 ? -1 : 1));
    }

  public final void setColumn(int column)
    {
    if(pending)
      {
      // The old columns are unmarked before the move, so only the current ones stay marked.
      markArea(false,this.column,size);
      }

    this.column = CameraControl.clamp(column,0,48 - size);

    // Centres the width within its columns; spec widths are whole columns, so the offset there is
    // 0.
    x = this.column * 128 - 3072 + (size * 128 - width >> 1);

    // As Terrain.placeBuilding stands it: on the lowest ground under its columns.
    baseY = Terrain.groundUnder(this.column,size);
    y = baseY;

    if(pending)
      {
      markArea(true,this.column,size);
      }

    placeable = fits();
    }

  public final void setPlacing(boolean value)
    {
    pending = value;

    if(value)
      {
      // A cancelled ghost leaves its marks: start clean.
      markArea(false,0,48);
      markArea(true,column,size);

      placeable = fits();
      }
    }

  /**
   * On the owner's side of GameCanvas.range, on columns no building stands on, and on ground that
   * rises less than FLAT across the base.
   */
  final boolean fits()
    {
    // Side 0 must lie wholly left of column range and side 1 start at it or beyond. With range 24
    // and size 2, side 0 may use columns up to 22.
    if(owner == 0 ? column + size > GameCanvas.range : column < GameCanvas.range)
      {
      return false;
      }

    // Ground is sampled at both edges of the solid base and at every column centre, and the rise
    // between the lowest and highest sample must stay under FLAT.
    int low = Terrain.heightAt(x + margin);
    int high = low;

    for(int c = column;c < column + size;c++)
      {
      if(Terrain.buildingAt(c) != null)
        {
        return false;
        }

      int h = Terrain.heightAt(c * 128 + 64 - 3072);

      low = Math.min(low,h);
      high = Math.max(high,h);
      }

    int h = Terrain.heightAt(x + margin + baseWidth);

    return Math.max(high,h) - Math.min(low,h) < FLAT;
    }
  }
