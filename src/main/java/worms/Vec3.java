/*
 * A mutable integer 3-vector. normalize rescales it in place to length 4096 in 12-bit fixed point.
 */
package worms;

public final class Vec3
  {
  public int x,y,z;

  public final void set(int x,int y,int z)
    {
    this.x = x;
    this.y = y;
    this.z = z;
    }

  /**
   * Scales the vector to length 4096 (1.0). The zero vector has no direction and stays zero.
   */
  public final void normalize()
    {
    // Squares are summed in a long: world offsets of a few thousand units overflow an int.
    int length = (int)GameCanvas.sqrt((long)x * x + (long)y * y + (long)z * z);

    if(length == 0)
      {
      return;
      }

    // Shifting before dividing keeps precision: (3000, 4000, 0), of length 5000, becomes (2457,
    // 3276, 0).
    x = (int)(((long)x << 12) / length);
    y = (int)(((long)y << 12) / length);
    z = (int)(((long)z << 12) / length);
    }
  }
