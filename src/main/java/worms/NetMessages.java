package worms;

public final class NetMessages
  {
  public static final byte[] startLevel(int level,int variant) { return null; }
  public static final byte[] command(int command) { return null; }
  public static final byte[] cursor(int cursor) { return null; }
  public static final byte[] weapon(int weapon,int column) { return null; }
  public static final byte[] aimMenu(int layout) { return null; }
  public static final byte[] shot(int x,int y,int power,int angle) { return null; }
  public static final byte[] strike(int x) { return null; }
  public static final byte[] detonate(int x,int y) { return null; }
  public static final byte[] wind(int wind,int player) { return null; }
  public static final byte[] initialWind(int wind) { return null; }
  public static final byte[] mine(int column,int kind) { return null; }
  public static final byte[] victory(int player) { return null; }
  }
