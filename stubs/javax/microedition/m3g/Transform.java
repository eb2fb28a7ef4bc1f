// Stand-in for the JSR 184 renderer (no package serves it): keeps the values it is given, draws nothing.
package javax.microedition.m3g;

public class Transform
  {
  float translation[] = new float[3];

  public void setIdentity()
    {
    translation[0] = translation[1] = translation[2] = 0.0F;
    }

  public void postTranslate(float x,float y,float z)
    {
    // Only sums offsets; JSR 184 multiplies the full 4x4 matrix.
    translation[0] += x;
    translation[1] += y;
    translation[2] += z;
    }
  }
