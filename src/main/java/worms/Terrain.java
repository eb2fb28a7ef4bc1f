/*
 * Holds the ground as static per-column arrays shared with units, buildings and the camera, and
 * keeps the column sprites in step with them. load fills heights and types from a level stream.
 * deform, processColumns and placeBuilding change them and set dirty, and update then moves and
 * retextures only the dirty columns and their scenery. heightAt and groundUnder answer where
 * things stand, and getHudImage builds and caches the ammo strip. The constructor sets the
 * statics, so it must run before any static query.
 */
package worms;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

/**
 * The ground: one column of state per 128 world units, 48 columns from x = -3072. Each column has
 * a height (world y of the ground at its centre), a type, the building standing on it and the
 * crate lying on it. Column types: 0 ground, 1 rock (craters cut half as deep, nothing grows),
 * 2 rubble (left by craters and ruins; regrows to what the level set there), 3 bushes and
 * 4 trees (animated scenery, drawn by GameCanvas while no building stands on the column).
 */
public final class Terrain
  {
  /**
   * Fixed at 48 while the other arrays take columnCount, so the constructor's loop needs
   * columnCount of at most 48.
   */
  public static Billboard scenery[] = new Billboard[48];

  /**
   * left is the world x of column 0's left edge; with 48 columns of 128 it is -3072.
   */
  public static int columnWidth,columnCount,depth,left;
  /**
   * grown keeps each column's type as loaded, which rubble returns to.
   */
  public static int heights[],types[],grown[];
  public static Building occupants[];
  public static Mine objects[];
  /**
   * Set whenever a column's height or type changes; update clears it after rebuilding that
   * column's sprite.
   */
  public static boolean dirty[];

  public static Sprite3D sprites[];
  public static int frameWidth,frameHeight,textureSize;

  public static boolean landscape = true;
  public static Image hud;
  /**
   * hudPlayer and hudAmmo record what the cached hud was drawn for. -1 matches no player, so the
   * first call builds it.
   */
  public static int hudPlayer = -1;
  public static byte hudAmmo[] = new byte[10];

  /**
   * depth is how far each column reaches down below its ground, and the lowest a crater can cut
   * (y = -depth). frameWidth by frameHeight is one cell of the textureSize-wide texture; a column
   * shows the cell of its type.
   */
  public Terrain(Texture2D texture,int columnWidth,int columnCount,int depth,int frameWidth,int frameHeight,int textureSize)
    {
    Terrain.columnWidth = columnWidth;
    Terrain.columnCount = columnCount;
    Terrain.depth = depth;
    Terrain.frameWidth = frameWidth;
    Terrain.frameHeight = frameHeight;
    Terrain.textureSize = textureSize;

    left = -(columnWidth * columnCount >> 1);

    heights = new int[columnCount];
    types = new int[columnCount];
    grown = new int[columnCount];
    occupants = new Building[columnCount];
    objects = new Mine[columnCount];
    dirty = new boolean[columnCount];
    sprites = new Sprite3D[columnCount];

    Appearance appearance = Billboard.appearance(texture);

    for(int i = 0;i < columnCount;i++)
      {
      sprites[i] = new Sprite3D(true,texture.getImage(),appearance);
      sprites[i].setScale(columnWidth,depth,1);

      // Scenery stands on the column's ground, bottom centre; its frames 50..55 sway on the shared
      // sprite sheet (32 by 32 cells), like the other effects.
      scenery[i] = new Billboard(GameCanvas.textures[7],columnWidth,columnWidth,0,0,0,50,32,32,256,false,columnWidth >> 1,columnWidth,false,null);
      }
    }

  /**
   * Reads one level's terrain block: int length, byte n, n pairs (column, height / 8) joined by
   * straight slopes, then runs of (count, type) until every column has a type.
   */
  public final void load(DataInputStream in) throws IOException
    {
    // The block length is not needed, since every field is read in order.
    in.readInt();

    int n = in.readByte();
    int lastColumn = 0;
    int lastHeight = 0;

    for(int i = 0;i < n;i++)
      {
      int column = in.readByte();
      // Heights are stored divided by 8, so a byte of 25 means 200 world units.
      int height = in.readByte() << 3;

      // Columns before the first point take its height; later ones are interpolated from the
      // previous point.
      for(int c = i == 0 ? 0 : lastColumn + 1;c <= column;c++)
        {
        // Point columns must increase. Example: points (2, 80) then (6, 160) give columns 3..6 the
        // heights 100, 120, 140 and 160.
        heights[c] = i == 0 ? height : lastHeight + (height - lastHeight) * (c - lastColumn) / (column - lastColumn);
        }

      lastColumn = column;
      lastHeight = height;
      }

    // Columns after the last point keep its height.
    for(int c = lastColumn + 1;c < columnCount;c++)
      {
      heights[c] = lastHeight;
      }

    for(int c = 0;c < columnCount;)
      {
      // Runs are read until they cover every column; a count of 0 reads another pair without
      // advancing.
      int count = in.readUnsignedByte();
      int type = in.readByte();

      for(;--count >= 0;c++)
        {
        types[c] = grown[c] = type;
        }
      }

    for(int c = columnCount;--c >= 0;)
      {
      occupants[c] = null;
      objects[c] = null;
      dirty[c] = true;

      // Trees start at frame 53 and everything else at 50. Odd columns are mirrored, so
      // neighbouring scenery differs.
      scenery[c].setFrame(types[c] == 4 ? 53 : 50,(c & 1) == 1,true);
      }
    }

  public static final int centreOf(int column)
    {
    // With 48 columns of 128 from -3072, column 0's centre is -3008 and column 47's is 3008.
    return column * columnWidth + (columnWidth >> 1) + left;
    }

  /**
   * World y of the ground at x, on the straight line between the two nearest column centres.
   */
  public static final int heightAt(int x)
    {
    // t is measured from column 0's centre, so columns c and c + 1 bracket x. Example: x = -2900
    // gives t = 108 and c = 0, so the height is heights[0] plus 108/128 of the rise to heights[1].
    int t = x - centreOf(0);

    if(t <= 0)
      {
      return heights[0];
      }

    int c = t / columnWidth;

    if(c >= columnCount - 1)
      {
      return heights[columnCount - 1];
      }

    return heights[c] + (heights[c + 1] - heights[c]) * (t - c * columnWidth) / columnWidth;
    }

  /**
   * How far the ground rises across the column, left edge to right edge, in world units (a
   * column is 128 wide, so 65 is about 27 degrees).
   */
  public static final int slopeAt(int column)
    {
    int l = column > 0 ? column - 1 : column;
    int r = column < columnCount - 1 ? column + 1 : column;

    // Uses the neighbours on both sides, two columns apart, and divides by 2. At an end, one side
    // is the column itself and the divisor is 1. Example: neighbours at 100 and 230 give 65.
    return (heights[r] - heights[l]) / (r - l);
    }

  public static final int columnType(int column)
    {
    return types[column];
    }

  /**
   * A fallen building's columns are free. The slot of a fallen building may be reused for a new
   * one elsewhere, so the recorded building counts only while it still covers the column.
   */
  public static final Building buildingAt(int column)
    {
    Building b = occupants[column];

    // occupants can still name a fallen or moved building, since processColumns clears such
    // entries only once a turn.
    if(b != null && b.active && column >= b.column && column < b.column + b.size)
      {
      return b;
      }

    return null;
    }

  public static final Mine objectAt(int column)
    {
    return objects[column];
    }

  /**
   * A building stands on the lowest ground under its columns, centred across them.
   */
  public static final void placeBuilding(int column,Building b,int owner)
    {
    // The building's old columns are cleared first, so moving it leaves no stale entries.
    for(int c = columnCount;--c >= 0;)
      {
      if(occupants[c] == b)
        {
        occupants[c] = null;
        }
      }

    for(int c = column;c < column + b.size;c++)
      {
      occupants[c] = b;
      }

    b.column = column;
    b.owner = owner;
    // Centring: with size 2 (256 wide) and width 200, x lies 28 past the first column's left edge.
    b.x = column * columnWidth + left + (b.size * columnWidth - b.width >> 1);
    b.baseY = groundUnder(column,b.size);
    }

  public static final int groundUnder(int column,int size)
    {
    int y = heights[column];

    // Starts from the first column and takes the minimum over the next size - 1; size 1 returns
    // that column's own height.
    for(int c = column + size;--c > column;)
      {
      y = Math.min(y,heights[c]);
      }

    return y;
    }

  public static final void setMine(Mine mine,int column,boolean value)
    {
    // Clearing only when the column still holds this mine leaves untouched any other mine placed
    // there since.
    if(value)
      {
      objects[column] = mine;
      }
    else if(objects[column] == mine)
      {
      objects[column] = null;
      }
    }

  public static final void setOrientation(boolean landscape)
    {
    Terrain.landscape = landscape;

    // Dropping the cache makes getHudImage rebuild the strip in the new orientation.
    hud = null;
    }

  /**
   * The HUD strip's weapon image: the current player's weapons 2..11 that have ammo, a 20-pixel
   * cell each with the count in its corner, as wide as the gap between the wind icons. Rebuilt
   * only when the player, the ammo or the orientation changed.
   */
  public static final Image getHudImage()
    {
    int player = GameCanvas.currentPlayer;
    byte ammo[] = GameCanvas.weaponAmmo[player];
    boolean changed = hud == null || hudPlayer != player;

    for(int i = 10;--i >= 0;)
      {
      // The compare runs even after a change is found, so hudAmmo is fully updated for the next
      // call.
      changed |= hudAmmo[i] != ammo[i];
      hudAmmo[i] = ammo[i];
      }

    if(!changed)
      {
      return hud;
      }

    hudPlayer = player;

    Image[] icons = GameCanvas.icons;
    // Weapons that don't fit are left out: the loop stops when the next 20-pixel cell would pass
    // this width.
    int width = GameCanvas.menuRight - GameCanvas.menuLeft;
    Image image = Image.createImage(width,20);
    Graphics g = image.getGraphics();

    g.setColor(0);
    g.fillRect(0,0,width,20);

    int x = 0;

    for(int w = 2;w <= 11 && x + 20 <= width;w++)
      {
      int n = ammo[w - 2];

      if(n > 0)
        {
        // The clip keeps each icon inside its own cell.
        g.setClip(x,0,20,20);
        g.drawImage(icons[w],x + 10,10,Graphics.VCENTER | Graphics.HCENTER);

        // The count is the n-th 5-pixel cell of the digit strip, as in the weapon menu.
        g.setClip(x + 14,13,5,6);
        // Shifting the digit strip left by n × 5 puts digit n under the clip. For n = 3 the strip
        // starts at x - 1, so strip pixels 15..19 show.
        g.drawImage(icons[21],x + 14 - n * 5,13,Graphics.TOP | Graphics.LEFT);

        x += 20;
        }
      }

    // Portrait turns the strip a quarter like every other 2D image (regionTransform).
    hud = landscape ? image : Image.createImage(image,0,0,width,20,Sprite.TRANS_ROT270);

    return hud;
    }

  /**
   * Cuts a crater: the ground within r columns of x drops to the lower half of an ellipse
   * reaching r and a half columns out, a third as deep, centred on the blast at y, never below
   * -depth. Rock gives half as much. With scorch, scenery in the crater is burnt to rubble.
   * Buildings on the cut columns then stand on the new ground.
   */
  public final void deform(int x,int y,int r,boolean scorch)
    {
    // The ellipse reaches half a column past r columns: r = 1 with 128-wide columns gives 192.
    int reach = r * columnWidth + (columnWidth >> 1);
    int from = Math.max(0,GameCanvas.columnOf(x) - r);
    int to = Math.min(columnCount - 1,GameCanvas.columnOf(x) + r);

    for(int c = from;c <= to;c++)
      {
      int d = Math.abs(centreOf(c) - x);

      if(d >= reach)
        {
        continue;
        }

      // Example with reach 192: at d = 0 the cut is y - 64; at d = 128 it is y - 47 (sqrt 20480 is
      // 143, and 143 / 3 is 47).
      int cut = y - (int)GameCanvas.sqrt((long)reach * reach - (long)d * d) / 3;

      if(types[c] == 1)
        {
        // Rock takes the average of the old height and the cut: height 100 and cut 40 give 70.
        cut = heights[c] + cut >> 1;
        }

      // The cut only ever lowers ground, so a blast whose ellipse stays above the surface leaves
      // the column as it was.
      if(cut < heights[c])
        {
        heights[c] = Math.max(cut,-depth);
        dirty[c] = true;

        if(scorch && types[c] != 1)
          {
          types[c] = 2;
          }
        }
      }

    // All 16 building slots are checked, and those overlapping the cut columns re-seat on their
    // lowest ground.
    for(int i = 16;--i >= 0;)
      {
      Building b = GameCanvas.buildings[i];

      if(b.active && b.column <= to && b.column + b.size > from)
        {
        b.baseY = groundUnder(b.column,b.size);
        }
      }
    }

  /**
   * Once a turn, for the columns of the side about to play: the ruins of fallen buildings are
   * cleared to rubble, and rubble left from an earlier turn grows back to the level's ground.
   */
  public final void processColumns(int from,int to)
    {
    for(int c = from;c < to;c++)
      {
      // A stale occupant marks ruins: the column turns to rubble, or stays rock if the level made
      // it rock.
      if(occupants[c] != null && buildingAt(c) == null)
        {
        occupants[c] = null;
        types[c] = grown[c] == 1 ? 1 : 2;
        dirty[c] = true;
        }
      else if(types[c] == 2)
        {
        // Ruins cleared in this call skip this branch, so only rubble from an earlier turn
        // regrows, back to its loaded type.
        types[c] = grown[c];
        dirty[c] = true;
        }
      }
    }

  public final void render(Graphics3D g)
    {
    // CameraControl keeps the visible columns within the ground.
    for(int c = CameraControl.firstColumn;c <= CameraControl.lastColumn;c++)
      {
      g.render(sprites[c],null);
      }
    }

  /**
   * Rebuilds the columns whose ground or type changed since the last frame: the column sprite
   * hangs depth below the ground, textured by type, and its scenery stands on the ground.
   */
  public final void update()
    {
    for(int c = columnCount;--c >= 0;)
      {
      if(dirty[c])
        {
        dirty[c] = false;

        int x = centreOf(c);

        // The sprite is depth tall and centred depth / 2 below the ground, so its top edge is the
        // ground line.
        sprites[c].setTranslation(x,heights[c] - (depth >> 1),0);
        // The column type is the texture cell index.
        Billboard.crop(sprites[c],types[c],frameWidth,frameHeight,textureSize,false);

        scenery[c].setPosition(x,heights[c],0);
        }
      }
    }
  }
