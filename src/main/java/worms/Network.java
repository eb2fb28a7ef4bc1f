/*
 * Links two phones over Bluetooth and carries game messages between them. connect stores the role
 * in the static waiting, closes any earlier link and starts a thread on the single instance. run
 * then either publishes a serial port service and accepts a caller, or searches with
 * selectService. It hands the stream to BtConnection and loops reading length-prefixed frames,
 * which it applies under GameCanvas.lock. send writes frames from either thread, and an I/O
 * failure on either side ends in GameCanvas.disconnect under the same lock.
 */
package worms;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Bluetooth play. The joining phone offers a serial port service and waits to be found; the hosting
 * phone looks for that service and connects. One thread per attempt connects and then reads the
 * other phone's messages, so the game loop never waits on the radio. Frames are a 2-byte length
 * and a NetMessages message.
 */
public final class Network implements Runnable
  {
  // The service both phones agree on, 128 bits in hex.
  public static final String SERVICE = "5f1e7a2c03b94d6e8a1c40d2b7e9f316";

  /**
   * Every connect thread runs on this one object, so the constructor must have run before connect
   * is called.
   */
  public static Network instance;

  // Set by connect for the thread it starts: true to wait to be found (joining), false to search
  // (hosting).
  public static boolean waiting;

  public Network()
    {
    // Made in loadGame. Nothing here touches the radio, so a game played alone never starts the
    // Bluetooth stack.
    instance = this;
    }

  public static final void connect(boolean wait)
    {
    // A new wait or search drops an earlier link quietly: connected is cleared first so the old
    // reader's failure shows no link-lost dialog.
    GameCanvas.connected = false;

    BtConnection.close();

    // run copies this into a local as its first step, so the rest of that thread keeps the role it
    // started with.
    waiting = wait;

    // Accepting, searching and reading all block, so they run off the caller's thread.
    new Thread(instance).start();
    }

  public static final void send(byte[] message)
    {
    // The stream is read once into a local, so the null check, the lock and the writes all use the
    // same object even if BtConnection.output is replaced meanwhile.
    DataOutputStream out = BtConnection.output;

    // A game played alone, or a link not yet made, sends nothing.
    if(!GameCanvas.connected || out == null)
      {
      return;
      }

    try
      {
      // The game thread and the reader thread both send.
      synchronized(out)
        {
        // writeShort sends the length as two big-endian bytes, and run reads them back with
        // readUnsignedShort, so lengths from 0 to 65535 round-trip.
        out.writeShort(message.length);
        out.write(message);
        out.flush();
        }
      }
    catch(Exception err)
      {
      // A failed write ends the link the same way a failed read does, with the same lock the
      // reader holds when it changes game state.
      synchronized(GameCanvas.lock)
        {
        GameCanvas.disconnect();
        }
      }
    }

  public final void run()
    {
    boolean wait = waiting;

    try
      {
      LocalDevice device = LocalDevice.getLocalDevice();

      StreamConnection connection;

      if(wait)
        {
        // GIAC lets any searching device find this phone.
        device.setDiscoverable(DiscoveryAgent.GIAC);

        // Publishes the shared UUID under the service name. The notifier is kept in BtConnection
        // alongside the connection it produces.
        StreamConnectionNotifier notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + SERVICE + ";name=Forts");

        BtConnection.notifier = notifier;

        // Blocks until the other phone connects.
        connection = notifier.acceptAndOpen();
        }
      else
        {
        String url = null;

        // Searches again while the search dialog (state 9) is up; cancel leaves it and ends this.
        while(url == null && GameCanvas.gameState == 9)
          {
          // selectService returns null when no device offers the service. NOAUTHENTICATE_NOENCRYPT
          // asks for no security, and false means the returned URL need not make this phone
          // master.
          url = device.getDiscoveryAgent().selectService(new UUID(SERVICE,false),ServiceRecord.NOAUTHENTICATE_NOENCRYPT,false);
          }

        // url stays null only if the dialog left state 9 before a service was found.
        if(url == null)
          {
          return;
          }

        connection = (StreamConnection)Connector.open(url);
        }

      // From here BtConnection.input and output carry the link; the read loop below takes input.
      BtConnection.open(connection);

      synchronized(GameCanvas.lock)
        {
        // A wait or search cancelled meanwhile (the dialog closed) drops the link.
        if(GameCanvas.gameState != (wait ? 10 : 9))
          {
          BtConnection.close();

          return;
          }

        GameCanvas.setConnected(true);
        }

      DataInputStream in = BtConnection.input;

      while(true)
        {
        // Reads the 2-byte length, then readFully blocks until exactly that many bytes have
        // arrived. End of stream throws, which leaves the loop through the catch.
        byte[] frame = new byte[in.readUnsignedShort()];

        in.readFully(frame);

        // Messages arrive on this thread and change what the game loop and paint use. One this
        // phone is not ready for waits a tick at a time, at most about 30 s, keeping the order.
        for(int waits = 0;;waits++)
          {
          synchronized(GameCanvas.lock)
            {
            // The counter gives up after waits reaches 401, about 401 × 80 ms of sleeping; the
            // frame is then applied whether ready or not.
            if(waits > 400 || NetMessages.ready(frame))
              {
              NetMessages.apply(frame);

              break;
              }
            }

          // Sleeping outside the lock lets the game thread take it and reach the state the frame
          // needs. Later frames stay unread until this one is applied, so they keep their order.
          Thread.sleep(80);
          }
        }
      }
    catch(Exception err)
      {
      // Only logs; the state change is the disconnect below.
      err.printStackTrace();

      synchronized(GameCanvas.lock)
        {
        GameCanvas.disconnect();
        }
      }
    }
  }
