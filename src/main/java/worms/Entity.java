package worms;

public class Entity
  {
  public int x,y,z;
  }
