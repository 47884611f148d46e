import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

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

 /** Starts the MIDlet, dismisses the splash, notes the trial alert and waits for the main menu. */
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
  mainMenu = (List) waitFor(List.class);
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

 /** Selects the entry with this text on the current list. */
 static void select(String entry) throws Exception {
  List list = (List) display.getCurrent();
  for (int i = 0; i < list.size(); i++)
   if (list.getString(i).equals(entry)) {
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
}
