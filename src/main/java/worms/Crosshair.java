/*
 * Draws the aiming sight of a unit weapon as billboards: the sight turned to angle at the stored
 * position, then smaller charge marks stepped back along the aim line, as many as the power set
 * through setPower earns. Callers set angle, position and power before each render. One sprite
 * serves every piece and is rescaled and recropped between them.
 */
package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Sprite3D;

/**
 * The aim marker of the unit weapons: a sight at (x, y) in direction angle, with marks back along
 * the aim line toward the unit that light up as the shot charges. offset is how far the charge
 * gauge (the marker billboard) sits beside it.
 */
public final class Crosshair extends Entity
  {
  public int angle,offset;

  private final int size,reach,marks;
  private int power;
  private final Sprite3D sprite;

  public Crosshair(int size,int offset,int reach,int marks)
    {
    this.size = size;
    this.offset = offset;
    this.reach = reach;
    this.marks = marks;

    sprite = new Sprite3D(true,GameCanvas.textures[7].getImage(),Billboard.appearance(GameCanvas.textures[7]));
    }

  public final void setPosition(int x,int y,int z)
    {
    this.x = x;
    this.y = y;
    this.z = z;
    }

  // Power runs 0..100, the charge of a full shot.
  public final void setPower(int power)
    {
    this.power = power;
    }

  public final void render(Graphics3D g)
    {
    sprite.setScale(size,size,1.0F);
    sprite.setOrientation(angle,0.0F,0.0F,1.0F);

    Billboard.crop(sprite,26,32,32,256,false);
    Billboard.draw(g,sprite,x,y,z);

    // One mark per quarter of the charge, spaced evenly from the sight back toward the unit.
    sprite.setScale(size >> 1,size >> 1,1.0F);

    Billboard.crop(sprite,25,32,32,256,false);

    // The count scales power to marks: with 4 marks, power at half of Worm.MAX_POWER lights 2.
    for(int i = power * marks / Worm.MAX_POWER;i > 0;i--)
      {
      // Marks sit at fractions i/(marks+1) of reach, so none lands on the sight itself; reach 500
      // with 4 marks puts them 100, 200, 300 and 400 back.
      int d = reach * i / (marks + 1);

      // cos and sin are 4096-based, so >> 12 turns them into world units; subtracting steps from
      // the sight back toward the unit.
      Billboard.draw(g,sprite,x - (FixedMath.cos(angle) * d >> 12),y - (FixedMath.sin(angle) * d >> 12),z);
      }
    }
  }
