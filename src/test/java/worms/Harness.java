/*
 * Tests drive the game only through this class: start launches MicroEmulator headless and waits
 * for the new MIDlet, and get, set and call reach its statics by dotted paths. key sends phone key
 * codes to the canvas. Timing rests on ticks, a fixed sleep, and on waitFor and waitUntilSet,
 * which poll every 20 ms until a time limit fails the test.
 */
package worms;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator through its own MIDlet class loader, as a user's start does,
 * and reaches into that loader's classes by reflection: test code cannot name them directly.
 */
public final class Harness
  {
  private final MIDlet midlet;
  private final ClassLoader loader;

  private Harness(MIDlet midlet)
    {
    this.midlet = midlet;
    loader = midlet.getClass().getClassLoader();
    }

  // Extra MicroEmulator arguments come before the MIDlet class; the record store is in memory unless they say otherwise.
  public static Harness start(String... args) throws Exception
    {
    // The MIDlet from an earlier start in this JVM is remembered so that only a newly started one
    // is taken.
    MIDlet old = MIDletBridge.getCurrentMIDlet();
    String all[] = new String[args.length + 1];
    System.arraycopy(args,0,all,0,args.length);
    all[args.length] = "worms.WormsForts3D";
    Headless.main(all);
    // Polls every 20 ms for up to a minute, then waits up to another minute for gameState 3 before
    // handing the harness out.
    long end = System.currentTimeMillis() + 60000;
    while(System.currentTimeMillis() < end)
      {
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      if(m != null && m != old && m.getClass().getName().equals("worms.WormsForts3D"))
        {
        Harness h = new Harness(m);
        h.waitFor("GameCanvas.gameState",3,60000);
        return h;
        }
      Thread.sleep(20);
      }
    throw new AssertionError("the MIDlet did not start");
    }

  // Starts the game and picks the first language, which leaves it in the title menu.
  public static Harness startInTitle() throws Exception
    {
    Harness h = start();
    // FIRE on the language list picks its first entry; labels is then polled until it is no longer
    // null.
    h.key(-5);
    h.waitUntilSet("GameCanvas.labels",10000);
    return h;
    }

  // Picks a game type (command 0, 3, 51...) and a level (0..19) as the menus do, and waits for play.
  public void play(int gameType,int level) throws Exception
    {
    call("GameCanvas.handleCommand",gameType);
    // Levels are commands from 19 up, so level 8 is command 27.
    call("GameCanvas.handleCommand",19 + level);
    waitFor("GameCanvas.gameState",2,20000);
    }

  public Class<?> type(String simpleName) throws ClassNotFoundException
    {
    return Class.forName("worms." + simpleName,true,loader);
    }

  // Follows a path such as "GameCanvas.units[4].x" from a static field of a class in package worms.
  public Object get(String path) throws Exception
    {
    // "GameCanvas.units[4].x" splits into GameCanvas, units[4] and x: the first names the class,
    // and each later part reads a field and then, with an index, an array element.
    String parts[] = path.split("\\.");
    Object value = null;
    Class<?> owner = type(parts[0]);
    for(int i = 1;i < parts.length;i++)
      {
      String name = parts[i];
      int index = -1;
      if(name.endsWith("]"))
        {
        index = Integer.parseInt(name.substring(name.indexOf('[') + 1,name.length() - 1));
        name = name.substring(0,name.indexOf('['));
        }
      Field f = field(owner,name);
      // Static fields ignore the object, so the first step reads from the class; instance fields
      // read from the value of the step before.
      value = f.get(Modifier.isStatic(f.getModifiers()) ? null : value);
      if(index >= 0)
        {
        value = Array.get(value,index);
        }
      if(value == null)
        {
        // A null anywhere ends the walk with null, which waitUntilSet relies on.
        return null;
        }
      owner = value.getClass();
      }
    return value;
    }

  public int getInt(String path) throws Exception
    {
    return ((Number)get(path)).intValue();
    }

  public boolean getBool(String path) throws Exception
    {
    return ((Boolean)get(path)).booleanValue();
    }

  public void set(String path,Object value) throws Exception
    {
    int dot = path.lastIndexOf('.');
    String head = path.substring(0,dot);
    // A head with no dot is a class name and the field is static; a longer head is first resolved
    // to the object that owns the field.
    Object target = head.indexOf('.') < 0 ? null : get(head);
    Class<?> owner = target == null ? type(head) : target.getClass();
    field(owner,path.substring(dot + 1)).set(target,value);
    }

  // Calls a static method by class and name, matching the number of arguments.
  public Object call(String path,Object... args) throws Exception
    {
    int dot = path.lastIndexOf('.');
    Class<?> owner = type(path.substring(0,dot));
    // Overloads are told apart only by argument count; invoke unboxes the arguments for primitive
    // parameters.
    for(Method m : owner.getDeclaredMethods())
      {
      if(m.getName().equals(path.substring(dot + 1)) && m.getParameterTypes().length == args.length)
        {
        m.setAccessible(true);
        return m.invoke(null,args);
        }
      }
    throw new NoSuchMethodException(path);
    }

  private static Field field(Class<?> owner,String name) throws NoSuchFieldException
    {
    // Walks up the superclasses so inherited fields are found, and makes private ones accessible.
    for(Class<?> c = owner;c != null;c = c.getSuperclass())
      {
      try
        {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
        }
      catch(NoSuchFieldException err)
        {
        }
      }
    throw new NoSuchFieldException(name);
    }

  // Raw phone key codes go through the emulator's display to the canvas, as the emulator's keypad sends them.
  public void press(int code)
    {
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
    }

  public void release(int code)
    {
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
    }

  // One press held over two game ticks, so the game's poll sees it.
  public void key(int code) throws InterruptedException
    {
    // With ticks at 80 ms plus 20, the key stays down 180 ms and the next key waits another 100
    // ms.
    press(code);
    ticks(2);
    release(code);
    ticks(1);
    }

  public void pauseAndResume() throws Exception
    {
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    MIDletBridge.getMIDletAccess(midlet).startApp();
    }

  public void ticks(int n) throws InterruptedException
    {
    Thread.sleep(n * 80L + 20);
    }

  public void waitFor(String path,Object expected,long ms) throws Exception
    {
    long end = System.currentTimeMillis() + ms;
    Object value = null;
    while(System.currentTimeMillis() < end)
      {
      value = get(path);
      // Compared as strings, so an Integer 2 matches a byte field of 2 and true matches a Boolean.
      if(String.valueOf(value).equals(String.valueOf(expected)))
        {
        return;
        }
      Thread.sleep(20);
      }
    throw new AssertionError(path + " was " + value + ", not " + expected);
    }

  public void waitUntilSet(String path,long ms) throws Exception
    {
    long end = System.currentTimeMillis() + ms;
    while(get(path) == null)
      {
      if(System.currentTimeMillis() > end)
        {
        throw new AssertionError(path + " stayed null");
        }
      Thread.sleep(20);
      }
    }

  // The game's thread never ends by itself, so a stopped game is held paused.
  public void stop() throws Exception
    {
    // Writes paused by reflection rather than calling pauseApp, so the game's own pause handling
    // is not run.
    field(midlet.getClass(),"paused").set(midlet,Boolean.TRUE);
    }
  }
