package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class Worm extends Entity
  {
  public int baseY,bodyOffset,state,action,angle,power,aimX,aimY,armX,armY,direction,column;
  public boolean alive,aiming;
  public Building building;

  public Worm(int i,Texture2D texture,int a,int b,int c,int d,int e,int f,int g,int h,int k) {}
  public final void spawn(int x,int y,int owner) {}
  public final void placeAt(int x) {}
  public final void walk(int direction) {}
  public final void stand() {}
  public final void idle() {}
  public final void jump() {}
  public final void doubleJump() {}
  public final void highJump() {}
  public final void enterBuilding() {}
  public final void adjustAim(int direction) {}
  public final void increasePower() {}
  public final void endAttack() {}
  public final void prepareStrike() {}
  public final void setAnimation(int animation,boolean loop) {}
  public final void setMounted(boolean value) {}
  public final void damage(int kind,boolean deform,int dx,int dy,int dist2) {}
  public final void render(Graphics3D g) {}
  }
