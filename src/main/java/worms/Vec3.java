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

  public final void normalize()
    {
    }
  }
