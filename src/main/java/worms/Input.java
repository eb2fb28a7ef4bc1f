/*
 * Maps raw key codes to game keys, records presses in an eight-entry ring queue for the game loop
 * and keeps a held flag per key. press and release run on the event thread, while poll, isHeld and
 * clear run on the game thread. The queue and the flags that press, poll and clear touch are
 * guarded by queueLock.
 */
package worms;

import javax.microedition.lcdui.Canvas;

/**
 * Turns the phone's raw key codes into the game keys GameCanvas handles: 0..9 digits (2/4/6/8 also
 * the arrows), 10 '*', 12 left soft, 13 right soft, 16 clear, 17 fire/select, 18 '#'. Key events
 * arrive on the host's event thread and are polled on the game thread, hence the lock.
 */
public final class Input
  {
  public static final int digitKeys[] =
  {
    Canvas.KEY_NUM0,Canvas.KEY_NUM1,Canvas.KEY_NUM2,Canvas.KEY_NUM3,Canvas.KEY_NUM4,
    Canvas.KEY_NUM5,Canvas.KEY_NUM6,Canvas.KEY_NUM7,Canvas.KEY_NUM8,Canvas.KEY_NUM9,
  };

  // raw codes -1..-8 (MIDP arrows, fire, soft keys, clear) as game keys, indexed by -raw - 1
  private static final int SPECIAL_KEYS[] = {2,8,4,6,17,12,13,16};

  private static final Object queueLock = new Object();
  private static final int queue[] = new int[8];
  private static int queueHead;
  private static int queueSize;
  private static final boolean held[] = new boolean[19];

  // -1 for a raw code that is no game key
  private static final int gameKey(int raw)
    {
    // The MIDP digit key codes are consecutive character codes, so subtraction gives the digit.
    if(raw >= Canvas.KEY_NUM0 && raw <= Canvas.KEY_NUM9)
      {
      return raw - Canvas.KEY_NUM0;
      }

    if(raw == Canvas.KEY_STAR)
      {
      return 10;
      }

    if(raw == Canvas.KEY_POUND)
      {
      return 18;
      }

    if(raw <= -1 && raw >= -8)
      {
      // For example, raw -5 reads SPECIAL_KEYS[4], game key 17.
      return SPECIAL_KEYS[-raw - 1];
      }

    return -1;
    }

  public static final void press(int raw)
    {
    int k = gameKey(raw);

    if(k < 0)
      {
      return;
      }

    synchronized(queueLock)
      {
      // held is set even when the queue is full, so isHeld still sees the key.
      held[k] = true;

      // a full queue drops the press: the game is far behind the keys anyway
      if(queueSize < queue.length)
        {
        // Writes the slot after the last queued key, wrapped: head 6 with 3 keys queued writes
        // slot 1.
        queue[(queueHead + queueSize++) % queue.length] = k;
        }
      }
    }

  public static final void release(int raw)
    {
    int k = gameKey(raw);

    if(k >= 0)
      {
      held[k] = false;
      }
    }

  public static final int poll()
    {
    synchronized(queueLock)
      {
      if(queueSize == 0)
        {
        // -66 means no key is waiting; it matches none of the game keys 0..18.
        return -66;
        }

      int k = queue[queueHead];

      // The head moves on with wrap-around, and the taken slot is free again.
      queueHead = (queueHead + 1) % queue.length;
      queueSize--;

      return k;
      }
    }

  public static final boolean isHeld(int key)
    {
    return held[key];
    }

  public static final void clear()
    {
    synchronized(queueLock)
      {
      // Pending presses are dropped; head stays where it is, which does not matter once the size
      // is zero.
      queueSize = 0;

      for(int i = held.length;--i >= 0;)
        {
        held[i] = false;
        }
      }
    }
  }
