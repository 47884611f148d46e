import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet in MicroEmulator, in this JVM, and drives it as a player does.
 */
public abstract class MidletTestCase {
 static Bingo midlet;
 static Display display;
 static List mainMenu;
 static String trialText;

 /** Starts the MIDlet in MicroEmulator's headless mode, in this JVM. */
 static void boot() throws Exception {
  System.setProperty("java.awt.headless", "true");
  Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Bingo", "--propertiesjad", "Bingo.jad"});
  midlet = (Bingo) MIDletBridge.getCurrentMIDlet();
  display = Display.getDisplay(midlet);
 }

 /** Dismisses the splash with a key and waits for the trial alert, then for the main menu. */
 static void passSplash() throws Exception {
  ((SplashCanvas) waitFor(SplashCanvas.class)).keyPressed(0);
  trialText = ((Alert) waitFor(Alert.class)).getString();
  press("OK");
  mainMenu = waitForList("Single player");
 }

 /** Chooses Multiplayer on the main menu, types the name and presses OK. */
 static void logIn(String name) throws Exception {
  select("Multiplayer");
  ((TextField) ((Form) waitFor(Form.class)).get(0)).setString(name);
  press("OK");
 }

 static Displayable waitFor(Class type) throws InterruptedException {
  for (int i = 0; i < 200; i++) {
   if (type.isInstance(display.getCurrent()))
    return display.getCurrent();
   Thread.sleep(50);
  }
  fail("no " + type.getName() + " shown, but " + display.getCurrent());
  return null;
 }

 /** Waits for a list with an entry that starts with this text. */
 static List waitForList(String entry) throws InterruptedException {
  for (int i = 0; i < 200; i++, Thread.sleep(50))
   if (display.getCurrent() instanceof List) {
    List list = (List) display.getCurrent();
    for (int j = 0; j < list.size(); j++)
     if (list.getString(j).startsWith(entry))
      return list;
   }
  fail("no list with " + entry + ", but " + display.getCurrent());
  return null;
 }

 /** Presses the command with this label on the current screen. */
 static void press(String label) throws Exception {
  Displayable d = display.getCurrent();
  Method commands = Displayable.class.getDeclaredMethod("getCommands");
  commands.setAccessible(true);
  Vector all = (Vector) commands.invoke(d);
  for (int i = 0; i < all.size(); i++) {
   Command c = (Command) all.elementAt(i);
   if (c.getLabel().equals(label)) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
    return;
   }
  }
  fail("no command " + label + " on " + d + " " + all);
 }

 /** Selects the entry that starts with this text on the current list. */
 static void select(String entry) throws Exception {
  List list = (List) display.getCurrent();
  for (int i = 0; i < list.size(); i++)
   if (list.getString(i).startsWith(entry)) {
    list.setSelectedIndex(i, true);
    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
    return;
   }
  fail("no entry " + entry);
 }

 static Object field(Object owner, String name) throws Exception {
  Field f = owner.getClass().getDeclaredField(name);
  f.setAccessible(true);
  return f.get(owner);
 }
 /** Moves the cursor to the cell with the arrow keys, then presses FIRE. */
 static void mark(BingoCanvas board, int row, int column) {
  for (int i = 0; i < 4; i++) {
   board.keyPressed(board.getKeyCode(Canvas.UP));
   board.keyPressed(board.getKeyCode(Canvas.LEFT));
  }
  for (int i = 0; i < row; i++)
   board.keyPressed(board.getKeyCode(Canvas.DOWN));
  for (int i = 0; i < column; i++)
   board.keyPressed(board.getKeyCode(Canvas.RIGHT));
  board.keyPressed(board.getKeyCode(Canvas.FIRE));
 }

 /** Swaps the middle row's numbers in as the next balls (ball 0 is called at once), and presses '#' to call faster. */
 static void rigMiddleRow(BingoCanvas board) throws Exception {
  BallCell[] row = ((BallCell[][]) field(board, "cells"))[2];
  Vector balls = (Vector) field(board, "numbers");
  for (int column = 0, next = 1; column < 5; column++) {
   int at = balls.indexOf(row[column].number);
   if (at >= next) {
    balls.setElementAt(balls.elementAt(next), at);
    balls.setElementAt(row[column].number, next++);
   }
  }
  for (int i = 0; i < 3; i++)
   board.keyPressed(Canvas.KEY_POUND);
  assertEquals(1000, midlet.sequenceInterval);
 }

 /** Marks the middle row's numbers while they are among the last three calls, until the row is full. */
 static void fillMiddleRow(BingoCanvas board) throws Exception {
  BallCell[] row = ((BallCell[][]) field(board, "cells"))[2];
  Vector calls = (Vector) field(board, "recentCalls");
  for (int i = 0; i < 300 && !full(row); i++, Thread.sleep(50))
   for (int column = 0; column < 5; column++)
    if (!row[column].marked && calls.contains(row[column].number))
     mark(board, 2, column);
  assertTrue(full(row));
 }

 static boolean full(BallCell[] row) {
  for (int i = 0; i < row.length; i++)
   if (!row[i].marked)
    return false;
  return true;
 }
}
