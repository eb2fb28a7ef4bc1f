/*
 * Draws a string of digits into the 3D scene by moving one shared billboard along the line and
 * switching its frame for each character. The text stays until clear is called, and render draws
 * nothing while it is null.
 */
package worms;

import javax.microedition.m3g.Graphics3D;

/**
 * A line of digits standing in the scene (the intro's countdown over the first building), one
 * frame of the effects texture a character, centred on its position.
 */
public final class Label
  {
  // Digits 0..9 are frames 40..49 of textures[7], 32 by 32 pixels.
  static final int FIRST_DIGIT = 40,CELL = 64;

  static Billboard glyph;

  String text;
  int size,x,y,z;

  public final void setText(String text,int size)
    {
    this.text = text;
    this.size = size;
    }

  public final void clear()
    {
    text = null;
    }

  public final void setPosition(int x,int y,int z)
    {
    this.x = x;
    this.y = y;
    this.z = z;
    }

  public final void render(Graphics3D g)
    {
    if(text == null)
      {
      return;
      }

    if(glyph == null)
      {
      // Created on the first render and shared by every Label; each render resets its scale,
      // position and frame.
      glyph = new Billboard(GameCanvas.textures[7],CELL,CELL,0,0,0,FIRST_DIGIT,32,32,256,false,CELL >> 1,CELL >> 1,false,null);
      }

    int w = CELL * size;
    // left is the centre of the first character: "10" at size 1 has w = 64, so its characters sit
    // at x - 32 and x + 32.
    int left = x - (text.length() * w >> 1) + (w >> 1);

    glyph.setScale(w,w,w >> 1,w >> 1,false);

    for(int i = 0;i < text.length();i++)
      {
      int c = text.charAt(i) - '0';

      // Other characters are not drawn but still keep their slot, leaving a gap.
      if(c >= 0 && c <= 9)
        {
        glyph.setPosition(left + i * w,y,z);
        glyph.setFrame(FIRST_DIGIT + c,false,true);
        glyph.render(g);
        }
      }
    }
  }
