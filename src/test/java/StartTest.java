/*
 * Checks the main menu's screens from one boot: the trial notice, the entries, the stored sound
 * setting, help, about and a login without a server. After each test backToMenu() closes any alert
 * and requires the same main menu, so the tests can run in any order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, sound, help and about, from one start of the MIDlet. */
public class StartTest extends MidletTestCase {
 @BeforeClass
 public static void start() throws Exception {
  boot();
  passSplash();
 }

 @After
 public void backToMenu() throws Exception {
  if (display.getCurrent() instanceof Alert)
   press("OK");
  assertSame(mainMenu, waitForList("Single player"));
 }

 @Test
 public void splashThenTrialDaysThenMainMenu() throws Exception {
  // A fresh in-memory record store gives the full trial.
  assertEquals("Trial version: 30 days left.", trialText);
  String[] entries = {"Single player", "Multiplayer", "Sound off", "Help", "About"};
  assertEquals(entries.length, mainMenu.size());
  for (int i = 0; i < entries.length; i++)
   assertEquals(entries[i], mainMenu.getString(i));
 }

 @Test
 public void soundToggleIsStored() throws Exception {
  // The sound entry, at index 2, toggles its label in place and stores 0 for off and 1 for on.
  select("Sound off");
  assertEquals("Sound on", mainMenu.getString(2));
  assertEquals(0, soundRecord());
  select("Sound on");
  assertEquals("Sound off", mainMenu.getString(2));
  assertEquals(1, soundRecord());
 }

 private static int soundRecord() throws Exception {
  // The store is opened without creating it, so the toggle must already have written record 1.
  RecordStore store = RecordStore.openRecordStore("sound", false);
  try {
   return store.getRecord(1)[0];
  } finally {
   store.closeRecordStore();
  }
 }

 @Test
 public void helpNamesTheFireKeyOnSeveralLines() throws Exception {
  select("Help");
  String text = ((Alert) waitFor(Alert.class)).getString();
  Canvas board = (Canvas) field(midlet, "board");
  // The help text starts with the device's name for FIRE; its lines are separated by newlines, and
  // no backslash is left in it.
  assertTrue(text, text.startsWith("Mark a called number with " + board.getKeyName(board.getKeyCode(Canvas.FIRE)) + ";"));
  assertTrue(text.indexOf("\nMove with the arrows.\n") > 0);
  assertEquals(-1, text.indexOf('\\'));
 }

 @Test
 public void aboutShowsTheVersion() throws Exception {
  select("About");
  String text = ((Alert) waitFor(Alert.class)).getString();
  assertTrue(text, text.startsWith("Bingo\n"));
  assertTrue(text, text.endsWith("\nversion 1.0.0"));
 }
 @Test
 public void loginWithoutServerReturnsToTheMenu() throws Exception {
  // This class starts no server, so the login must fail with an alert.
  logIn("alice");
  String text = ((Alert) waitFor(Alert.class)).getString();
  assertTrue(text, text.startsWith("Unable to connect to the server. "));
 }
}
