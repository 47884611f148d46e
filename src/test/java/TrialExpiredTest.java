/*
 * Boots with a trial first-run time 31 days back, then checks three things: the expired trial
 * shows 0 days, each main menu entry tried leaves the menu as it is, and Exit ends the MIDlet,
 * leaving the emulator's launcher current.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class TrialExpiredTest extends MidletTestCase {
 @Test
 public void menuDoesNothingButExitEnds() throws Exception {
  boot();
  ByteArrayOutputStream firstRun = new ByteArrayOutputStream();
  // 31L keeps the product in long, since 2,678,400,000 ms is past int's limit; writeLong gives the
  // 8 bytes stored below.
  new DataOutputStream(firstRun).writeLong(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
  RecordStore store = RecordStore.openRecordStore("trial", true);
  store.addRecord(firstRun.toByteArray(), 0, 8);
  store.closeRecordStore();
  passSplash();
  assertEquals("Trial version: 0 days left.", trialText);

  String[] entries = {"Single player", "Multiplayer", "Help", "About"};
  for (int i = 0; i < entries.length; i++) {
   select(entries[i]);
   Thread.sleep(200);
   assertSame(mainMenu, display.getCurrent());
  }
  press("Exit");
  assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
 }
}
