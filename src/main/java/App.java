import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet entry point. Handles application lifecycle (start, pause, destroy),
 * audio playback (MIDI and sampled sounds), persistent state serialization via
 * RecordStore, and platform/capability detection.
 */
public class App extends MIDlet implements GameConstants, CommandListener, IntConstants, Runnable
{
   /** Audio flag; follows sampledOk when the MMAPI Player class is present. */
   public static boolean soundSupported = true;

   /** Singleton instance of this MIDlet. */
   public static App instance;

   /** Reference to the active CardGame instance, or null when showing menus. */
   public static CardGame game;

   /** When true, saveState() persists the settings; startApp() skips initialization while set. */
   public static boolean saveEnabled = false;

   public static int lastSound = -1;

   private static String launchUrl;

   /** True when the launch URL data has been successfully loaded from resources. */
   public static boolean dataLoaded;

   /** When true, the app will open the URL in a browser after destruction. */
   public static boolean launchUrlEnabled;

   /** Pause state flag. */
   public static boolean paused = false;

   public static boolean muted = false;

   public static boolean soundOff = false;

   /** Together with flashEnabled, flashes the backlight on shutdown. */
   public static boolean flashOnStart = false;

   /** Together with flashOnStart, flashes the backlight on shutdown. */
   public static boolean flashEnabled = false;

   public static int timeoutMs = 5000;

   /** True once the menus are built; only then do '0' and '#' act on them. */
   public static boolean menusBuilt;

   /** Steps of the first loading bar done, 0 to 6. */
   public static int loadProgress;

   /** Duration handed to Display.flashBacklight. */
   public static int flashDuration;

   /** True: all eleven sampled sounds are loaded (GameConstants.soundCount), one for each effect
    *  that playSound can be asked for on a sampled-sound device. */
   public static final boolean isDebug = true;

   public static BitmapFont smallFont;
   public static BitmapFont largeFont;

   public static ScreenHelper screenHelper;

   /** Startup option flags; bit 0 resets the volume when no saved state can be read. */
   public static int loadFlags;

   /** Detected Nokia model identifier, 0 if unknown. */
   public static int platformType = 0;

   /** True if any audio output is available (sampled or MIDI). */
   public static boolean soundAvailable;

   private static Command cancelCommand = new Command("Cancel", Command.EXIT, 1);

   private static Command sendCommand = new Command("Send", Command.OK, 1);

   private static Command receiveCommand = new Command("Receive", Command.OK, 1);

   public static Displayable backScreen;

   public static Display display;

   private static TextField textField;

   /**
    * Detect the Nokia platform from the JavaME system property "microedition.platform"
    * and configure audio capabilities. Also checks for the presence of the
    * MMAPI Player class to determine audio support.
    */
   private static void detectPlatform()
   {
      String sysPlatform;

      // Detect specific Nokia models via the microedition.platform system property
      if ((sysPlatform = System.getProperty("microedition.platform")) != null)
      {
         // Prefixes are tested in order and the first match wins, so "Nokia6630/2." must stay
         // ahead of "Nokia6630" or those phones would get 11 instead of 10. A missing or
         // unrecognized platform leaves platformType at 0.
         if (sysPlatform.startsWith("Nokia3650"))
            platformType = 1;
         else if (sysPlatform.startsWith("Nokia3660"))
            platformType = 2;
         else if (sysPlatform.startsWith("Nokia6600") ||
                  sysPlatform.startsWith("Nokia6620"))
            platformType = 3;
         else if (sysPlatform.startsWith("Nokia6670"))
            platformType = 4;
         else if (sysPlatform.startsWith("Nokia3230"))
            platformType = 5;
         else if (sysPlatform.startsWith("Nokia6680"))
            platformType = 6;
         else if (sysPlatform.startsWith("Nokia6681"))
            platformType = 15;
         else if (sysPlatform.startsWith("Nokia6682"))
            platformType = 16;
         else if (sysPlatform.startsWith("Nokia7610"))
            platformType = 7;
         else if (sysPlatform.startsWith("Nokia7650"))
            platformType = 8;
         else if (sysPlatform.startsWith("NokiaN-Gage"))
            platformType = 9;
         else if (sysPlatform.startsWith("Nokia6630/2."))
            platformType = 10;
         else if (sysPlatform.startsWith("Nokia6630"))
            platformType = 11;
         else if (sysPlatform.startsWith("NokiaN70"))
            platformType = 12;
         else if (sysPlatform.startsWith("Nokia6260"))
            platformType = 13;
         else if (sysPlatform.startsWith("Nokia3250"))
            platformType = 14;
         else if (sysPlatform.startsWith("NokiaN91"))
            platformType = 17;
      }

      // Detect sound capabilities based on device class
      switch (platformType)
      {
      // Only these types set sampledOk; any other type keeps it false, so createPlayers never
      // builds sampled sounds for it.
      case 1:
      case 2:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 14:
      // Enable Nokia Sound playback for these models
         sampledOk = true;
         break;
      }

      // Try to load the MIDI Player class — indicates MMAPI is available
      try
      {
         // If the class is missing, the exception skips both the midiOk switch and the
         // soundSupported assignment, so midiOk stays false and soundSupported keeps its initial
         // value.
         Class.forName("javax.microedition.media.Player");

         switch (platformType)
         {
         // These models keep midiOk false even with MMAPI present, so the theme and effects 9 and
         // 10 go to the sampled branch of playSound when sampledOk is set.
         case 2:
         case 8:
         case 11:
         case 13:
            midiOk = false; // MIDI disabled on these models
            break;

         default:
            midiOk = true;
            break;
         }

         // With MMAPI present, soundSupported follows sampledOk
         soundSupported = sampledOk;

      } catch(ClassNotFoundException e) { }

      // Sound is available if any audio mechanism is detected
      soundAvailable = (soundSupported || sampledOk || midiOk);
   }

   /**
    * MIDlet lifecycle: Called when the MIDlet is started. Performs one-time initialization:
    * platform detection, loader setup, resource text loading, and state restoration,
    * then sets up the game canvas in menu mode.
    */
   public void startApp()
   {
      // startApp is called again on every resume from pause, so an existing instance means setup
      // already ran and must not run twice.
      if (saveEnabled || instance != null)
         return;

      detectPlatform();
      NetworkLoader.init();
      loadLaunchUrl();

      try
      {
         // instance must be set before Display.getDisplay(instance). Any failure during setup
         // shuts the MIDlet down rather than leaving it half started.
         instance = this;
         loadState();
         GameCanvas.nextState = -1;
         display = Display.getDisplay(instance);
         display.setCurrent(new GameCanvas(true));
      }
      catch (Throwable e)
      {
         shutdown();
      }
   }

   public void pauseApp() {}

   /** The waste has been turned back into the stock. */
   public static void onRedeal()
   {
      queueSound(7);
   }

   /** Shuts the MIDlet down, optionally opening the launch URL afterwards. */
   public static void shutdown()
   {
      if (flashEnabled && flashOnStart && Backlight.timeLeft < 0)
         display.flashBacklight(0);

      if (instance != null)
      {
         try
         {
            // Set before destroyApp, so the stopSound call inside closeMidi returns at once and
            // playSound ignores any later requests.
            GameCanvas.stopped = true;
            instance.destroyApp(true);
            if (launchUrlEnabled)
               instance.platformRequest(launchUrl);
         }
         catch(Exception e)
         { }
         finally
         {
            // Runs even when destroyApp or platformRequest throws, so the MIDlet always reports
            // itself destroyed.
            instance.notifyDestroyed();
         }

         // With instance cleared, a further shutdown call skips all of this and can at most flash
         // the backlight.
         instance = null;
      }
   }

   /**
    * MIDlet lifecycle: Called when the MIDlet is being destroyed. Cleans up audio
    * players and serializes current settings to RecordStore.
    */
   public void destroyApp(boolean unconditional)
   {
      closeMidi();
      saveState();

      if (game != null)
      {
         CardGame.resetAssets();
      }
   }

   /**
    * Persists current settings (sound state, volume, menu settings, bonus flags,
    * difficulty, and game parameters) to a record in the "gs" RecordStore.
    * Creates the record if it doesn't exist, otherwise overwrites record 1.
    */
   public static void saveState()
   {
      if (!saveEnabled)
         return;

      try
      {
         // storeCursor runs first so that savedCursor holds the current menu positions before they
         // are written below.
         MenuScreen.storeCursor();
         RecordStore rs = RecordStore.openRecordStore("gs", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos;

         (dos = new DataOutputStream(baos)).writeBoolean(soundOn);
         dos.writeBoolean(effectsOn);
         dos.writeByte(volume);
         dos.writeByte(MenuScreen.startChoice);
         // While a variant-0 game is in play, savedDrawThree is stored instead of the live
         // drawThree. loadState reads it back into drawThree.
         dos.writeBoolean((CardGame.inPlay && CardGame.variant == 0) ? CardGame.savedDrawThree : CardGame.drawThree);
         dos.writeBoolean(CardGame.threePasses);
         dos.writeByte(CardGame.difficulty);

         CardGame.writeState(dos);

         for (int i = -1; ++i < 3; )
            dos.writeByte(MenuScreen.savedCursor[i]);
         // writeUTF throws on null, so a missing name is written as an empty string and read back
         // as one.
         dos.writeUTF((NetworkLoader.playerId != null) ? NetworkLoader.playerId : "");
         dos.writeUTF((CardGame.playerName != null) ? CardGame.playerName : "");

         byte[] data = baos.toByteArray();

         // The store holds a single record. The first save adds it, which makes it record 1
         // because RMS record IDs start at 1, and every later save overwrites it.
         if (rs.getNumRecords() == 0)
            rs.addRecord(data, 0, data.length);
         else
            rs.setRecord(1, data, 0, data.length);

         rs.closeRecordStore();
         dos.close();
         baos.close();
      }
      catch (Exception e) { }
   }

   /**
    * Restores persisted settings from the "gs" RecordStore. Reads back sound state,
    * volume, menu settings, bonus flags, difficulty, and game parameters. Falls back
    * to defaults if the record doesn't exist or can't be read.
    */
   public static void loadState() throws Exception
   {
      DataInputStream dis = null;
      RecordStore rs = null;

      try
      {
         rs = RecordStore.openRecordStore("gs", true);
         // A store created by this call has no record 1, so getRecord throws and the defaults
         // below apply.
         dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

         // Reads must follow the write order in saveState field for field.
         soundOn = dis.readBoolean();
         effectsOn = dis.readBoolean();
         volume = dis.readByte();
         MenuScreen.startChoice = dis.readByte();
         CardGame.drawThree = dis.readBoolean();
         CardGame.threePasses = dis.readBoolean();
         CardGame.difficulty = dis.readByte();

         CardGame.readSavedState(dis);

         for (int i = -1; ++i < 3; )
            MenuScreen.savedCursor[i] = dis.readByte();
         NetworkLoader.playerId = dis.readUTF();
         CardGame.playerName = dis.readUTF();
      }
      catch (Exception e)
      {
         // Fields read before the failure keep their loaded values, and only these defaults are
         // applied on top of them.
         MenuScreen.startChoice = 0;
         MenuScreen.savedCursor[1] = 5;

         if ((loadFlags & 1) != 0)
            volume = 5;
         return;
      }
      finally
      {
         // Closing runs on both paths. An exception from closing is the only way this method
         // throws.
         if (dis != null)
            dis.close();
         if (rs != null)
            rs.closeRecordStore();
      }
   }

   /**
    * Loads and decodes the "/pku" resource from the JAR using an XOR keystream
    * and a checksum. The decoded text is opened via platformRequest on shutdown
    * when launchUrlEnabled is set.
    */
   private void loadLaunchUrl()
   {
      DataInputStream dis = null;

      try
      {
         dis = new DataInputStream(getClass().getResourceAsStream("/pku"));
         // The keys come from the header words through 32-bit products that wrap. For a seed of 3,
         // mult is -9 and the starting state is -81.
         int seed = dis.readInt();
         int mult = seed * -seed;
         int k = dis.readInt() ^ mult;
         int state = mult * -mult;
         int mod = dis.readInt() ^ state;
         int len = dis.readUnsignedShort();
         // The mask limits the buffer to at most 1023 bytes.
         byte[] data = new byte[len & 1023];
         byte ck = 0;

         dis.readFully(data);
         // Decrypt the resource data using a PRNG-based XOR cipher and compute checksum
         while (--len >= 0)
            ck += data[len] ^= state = state * k % mod;
         // Verify checksum and store the decoded URL
         if (dataLoaded = (dis.readByte() == ck))
            launchUrl = new String(data, "UTF-8");
      }
      catch (Exception e)
      {
         // Any read failure, including a missing resource, leaves launchUrl unset.
         dataLoaded = false;
      }
      finally
      {
         if (dis != null)
            try { dis.close(); } catch(Exception e) { }
      }
   }

   /**
    * Handles UI command events: Cancel returns to the previous screen,
    * Send retrieves text from the input TextField, and Receive retrieves
    * the selected item from a List.
    */
   public void commandAction(Command c, Displayable s)
   {
      if (c == cancelCommand)
         Display.getDisplay(instance).setCurrent(backScreen);
      // Retrieve the text entered in the text box
      else if (c == sendCommand)
      {
         CardGame.inputText = textField.getString();
         Display.getDisplay(instance).setCurrent(backScreen);
      }
      // Retrieve the selected item from the list
      else if (c == receiveCommand)
      {
         // This expects choiceList to be a List with at least one item, because getString needs a
         // valid selected index.
         CardGame.inputText = ((List) CardGame.choiceList).getString(
            ((List) CardGame.choiceList).getSelectedIndex());
         Display.getDisplay(instance).setCurrent(backScreen);
      }
   }

   public void run()
   {
      MenuScreen.runLoader();
   }

   /**
    * Queues a sound effect.
    * Only the first queued sound is kept; subsequent calls are ignored until the flag is cleared.
    * @param ordinal the sound effect index to queue
    */
   public static final void queueSound(int ordinal)
   {
      // The first request wins until soundQueued is reset to false. Later ordinals are dropped,
      // not substituted.
      if (!soundQueued)
      {
         soundQueued = true;
         queuedSound = ordinal;
      }
   }

   public static final void createPlayers() throws IOException
   {
      // Create JavaME media players for MIDI audio
      if (midiOk)
      {
         try
         {
            // Index 0 is the menu theme, and indexes 1 and 2 are effects 9 and 10. They come from
            // three consecutive resources starting at 177.
            players = new Player[3];
            volumeControls = new VolumeControl[3];

            for (int i = -1; ++i < 3;)
            {
               players[i] = Manager.createPlayer(
                  new ByteArrayInputStream(
                     ResourceCache.getBytes(177 + i)), "audio/midi");

               // The player is realized first so that getControl can return its VolumeControl;
               // prefetch is left to playSound. If one player fails, the rest are abandoned and
               // their entries stay null.
               players[i].realize();

               volumeControls[i] = (VolumeControl)
                  players[i].getControl("VolumeControl");
            }
         } catch (Exception e) { }
      }

      // Create sampled audio instances for Nokia platforms
      if (sampledOk)
      {
         // There is one Sound per effect ordinal, so playSound indexes sounds directly by ordinal.
         // A resource that fails to load leaves its entry null.
         sounds = new Sound[soundCount];

         for (int i = -1; ++i < soundCount;)
         {
            try
            {
               sounds[i] = new Sound(
                  ResourceCache.getBytes(166 + i), 1);
            } catch (Throwable e) { }
         }
      }
   }

   /**
    * Plays the specified sound effect by index. Selects the appropriate player
    * based on platform capabilities and current audio settings. Respects the
    * sound/effects toggles and the volume, and does not restart the menu theme
    * while it is already playing.
    *
    * @param ordinal the sound effect index (0 = menu theme)
    */
   public static final void playSound(int ordinal)
   {
      if (GameCanvas.stopped)
         return;

      // No audio available on this device
      if (players == null && sounds == null)
         return;

      // Don't restart the same menu theme
      if (ordinal == playingIndex && ordinal == 0)
         return;
      // Respect sound toggle settings for menu theme and effects
      else if (((ordinal == 0) && !soundOn) || ((ordinal != 0) && !effectsOn))
         return;
      
      // Stop current playback before starting new sound
      stopSound(); 
      // Don't play at zero volume
      if (volume == 0)
         return;

      // Use JavaME media player for MIDI-capable devices
      if (midiOk && (ordinal == 0 || ordinal == 9 || ordinal == 10))
      {
         try
         {
            // Ordinal 0 maps to player 0, ordinal 9 to player 1 and ordinal 10 to player 2.
            int index = (ordinal == 0) ? 0 : (ordinal - 9 + 1);
            currentPlayer = players[index];
            currentVolume = volumeControls[index];
            // Volume is raised to at least 3 and then scaled to 0-99. Volume 5 gives 49, volume 10
            // gives 99, and volumes 1 to 3 all give 29.
            currentVolume.setLevel(Math.max(volume, 3) * 99 / 10);
            // A loop count of -1 repeats the theme until it is stopped, while effects play once.
            currentPlayer.setLoopCount( (ordinal == 0) ? -1 : 1 );
            currentPlayer.prefetch();
            currentPlayer.start();
            playingIndex = ordinal;
         }
         catch(Exception e) { }
      }
      // Fall back to sampled audio (Nokia Sound class)
      else if (sampledOk)
      {
         playingIndex = ordinal;
         // Ordinal must be below soundCount. Volume indexes volumeGains, so volume 5 gives a gain
         // of 128.
         currentSound = sounds[ordinal];
         currentSound.setGain(volumeGains[volume]);
         currentSound.play((ordinal == 0) ? 0 : 1);
         playingIndex = ordinal;
      }
   }

   /** Closes and releases all MIDI player resources. */
   public static final synchronized void closeMidi()
   {
      try
      {
         stopSound();

         if (players != null)
         {
            for (int i = -1; ++i < soundCount;)
            {
               if (players[i] != null)
                  players[i].close();
               volumeControls[i] = null;
            }
         }
      } catch (Throwable e) { }
   }

   /** Stops the currently playing sound effect, if any. */
   public static final void stopSound()
   {
      if (GameCanvas.stopped)
         return;

      // Nothing can be playing when no MIDI player has been selected and no sampled sounds exist.
      if (currentPlayer == null && sounds == null)
         return;

      if (playingIndex != -1)
      {
         // Stop MIDI playback and reset media time to beginning
         if (midiOk && currentPlayer != null)
         {
            try
            {
               currentPlayer.stop();
               // Rewinding to 0 makes the next start play from the beginning rather than resume. A
               // MediaException returns early and leaves playingIndex set.
               currentPlayer.setMediaTime(0);
            } catch (MediaException e) { return; }
         }

         // Stop sampled audio and clear current sound
         if (currentSound != null)
         {
            currentSound.stop();
            currentSound = null;
         }

         playingIndex = -1;
      }
   }
   
   /** Toggles the global sound on/off state, stopping current playback and optionally restarting the menu theme. */
   public static final void toggleSound()
   {
      stopSound();
      // This parses as (soundOn | effectsOn) ? false : true. If either flag is on, both turn off;
      // only when both are off do both turn on.
      effectsOn = soundOn = soundOn | effectsOn ? false : true;

      // The theme is queued rather than played, so it goes through the same single-slot queue as
      // effects.
      if (soundOn && menuThemeOn && !paused)
         queueSound(0);
   }

   /**
    * Suspends audio playback and remembers whether it should be resumed.
    */
   public static final void suspendSound()
   {
      // Only the first suspend records anything, so a repeated call cannot replace the remembered
      // state with the value left after stopSound.
      if (!suspended)
      {
         boolean currentlyActive = (soundState == 0 && soundOn);
         stopSound();
         suspended = currentlyActive;
      }
   }

   /** Resumes suspended audio playback. */
   public static final void resumeSound()
   {
      if (suspended)
         suspended = false;
   }

   // Current suspension flag for audio suspend/resume lifecycle
   private static boolean suspended = false;

   // Media players for MIDI playback (one per sound track)
   private static Player [] players = null;

   // Volume controls corresponding to each MIDI player
   private static VolumeControl [] volumeControls;

   public static Player currentPlayer;
   public static VolumeControl currentVolume;
   private static Sound currentSound;
   private static Sound [] sounds;
   /**
    * -1 means nothing is playing; any other value is the ordinal started last.
    */
   private static int playingIndex = -1;

   public static boolean soundOn = true;

   public static boolean effectsOn = true;

   public static boolean midiOk = false;

   public static boolean sampledOk = false;

   public static boolean menuThemeOn = false;

   public static boolean soundQueued = false;

   /**
    * Indexes volumeGains and scales the MIDI level. At 0, playSound stops playback and starts
    * nothing.
    */
   public static int volume = 5;

   public static int queuedSound;

   // Audio state checked by suspendSound()
   private static int soundState = -1;
   
   // Gain values for Nokia Sound playback, indexed by volume
   private static final int[] volumeGains =
   {
      0, 32, 64, 80, 96,
      128, 160, 192, 224, 240,
      255, 0, 21, 32, 48,
      64, 80, 128, 160, 224,
      240, 255
   };
}
