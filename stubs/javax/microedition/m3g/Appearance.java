// Stand-in for the JSR 184 renderer (no package serves it): keeps the values it is given, draws nothing.
package javax.microedition.m3g;

public class Appearance
  {
  /**
   * This stub has two texture units, while the JSR 184 Appearance accepts as many as Graphics3D
   * reports in its numTextureUnits property.
   */
  Texture2D textures[] = new Texture2D[2];

  public void setTexture(int index,Texture2D texture)
    {
    textures[index] = texture;
    }
  }
