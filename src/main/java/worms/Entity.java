/*
 * Base for things placed in the game world: a position in world units and a moving flag that the
 * camera reads.
 */
package worms;

public class Entity
  {
  public int x,y,z;

  // Set while the thing is in motion; CameraControl.track follows an entity until this clears.
  public boolean moving;
  }
