/*
 * Checks the helpers the screens use, each on small inputs with known answers: token splitting,
 * line wrapping by pixel width, repainting of a message screen, locale fallback and upper-casing
 * of strings, and text replacement.
 */
import static org.junit.Assert.*;

import java.util.NoSuchElementException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: tokens, wrapping, messages, strings and replacing. */
public class RulesTest extends MidletTestCase {
 @BeforeClass
 public static void start() throws Exception {
  boot(); // fonts need the device
 }

 @Test
 public void tokenizerSkipsOrReturnsDelimiters() {
  TextTokenizer tokens = new TextTokenizer();
  // Empty tokens between or after delimiters are skipped, and asking past the end throws
  // NoSuchElementException.
  tokens.reset("a,,b,", ",");
  assertTrue(tokens.hasMoreTokens());
  assertEquals("a", tokens.nextToken());
  assertEquals("b", tokens.nextToken());
  assertFalse(tokens.hasMoreTokens());
  try {
   tokens.nextToken();
   fail();
  } catch (NoSuchElementException e) {
  }
  // With delimiters returned, each comma is its own element, even when two are adjacent.
  tokens.reset("a,,b", ",", true);
  String[] all = {"a", ",", ",", "b"};
  for (int i = 0; i < all.length; i++)
   assertEquals(all[i], tokens.nextElement());
  assertFalse(tokens.hasMoreElements());
 }

 @Test
 public void wrapperBreaksAtSpacesAndNewlines() {
  Font font = Font.getDefaultFont();
  TextWrapper lines = new TextWrapper();
  // nextLine returns the offset where the next line starts: with room for "ab" only, the first
  // break falls after the space, at 3, and the second at the end, 5.
  lines.init(font, "ab cd", font.stringWidth("ab"));
  assertEquals(3, lines.nextLine());
  assertEquals(5, lines.nextLine());
  assertEquals(-1, lines.nextLine());
  // A newline breaks the line even when the width would allow more.
  lines.init(font, "a\nbc", 1000);
  assertEquals(2, lines.nextLine());
  assertEquals(4, lines.nextLine());
  assertEquals(-1, lines.nextLine());
  // With no space to break at, the word is cut at the width.
  lines.init(font, "abcdef", font.stringWidth("abc"));
  assertEquals(3, lines.nextLine());
  assertEquals(6, lines.nextLine());
 }

 @Test
 public void messageWithoutTitleRepaintsInPlace() {
  MessageScreen message = new MessageScreen(display, null, null, "No winners yet.", null, 0xffffff, 0, null, null);
  int width = message.getWidth(), height = message.getHeight();
  Image screen = Image.createImage(width, height);
  int[] first = new int[width * height], second = new int[width * height];
  // Painting twice onto the same image must give the same pixels, so the second paint leaves no
  // trace of the first.
  message.paint(screen.getGraphics());
  screen.getRGB(first, 0, width, 0, 0, width, height);
  message.paint(screen.getGraphics());
  screen.getRGB(second, 0, width, 0, 0, width, height);
  assertArrayEquals(first, second);
 }

 private static LocalizedStrings bundle(String locale, boolean upperCaseMenus) {
  // Sets the locale the bundle is chosen for, before loading it.
  System.setProperty("microedition.locale", locale);
  return LocalizedStrings.getBundle("Lookup", upperCaseMenus);
 }

 @Test
 public void stringsFallBackToLanguageThenBase() {
  // fr-CA falls back to fr, and de-DE falls back to the base file; a value may hold '=', and a
  // comment line gives no key.
  assertEquals("French", bundle("fr-CA", false).getString("title"));
  LocalizedStrings base = bundle("de-DE", false);
  assertEquals("Base", base.getString("title"));
  assertEquals("Ok", base.getString("menu.ok"));
  assertEquals("a=b", base.getString("sum"));
  assertNull(base.getString("# comment"));
 }

 @Test
 public void onlyMenuLabelsAreUpperCased() {
  LocalizedStrings strings = bundle("it", true);
  // The menu key is upper-cased, but the title is not.
  assertEquals("OK", strings.getString("menu.ok"));
  assertEquals("Base", strings.getString("title"));
 }

 @Test
 public void replaceSwapsEveryOccurrence() {
  // Every occurrence is replaced, and a null or missing target leaves the text unchanged.
  assertEquals("a+b+c", HttpClient.replace("a b c", " ", "+"));
  assertEquals("x and x", HttpClient.replace("{0} and {0}", "{0}", "x"));
  assertEquals("a b", HttpClient.replace("a b", null, "+"));
  assertEquals("a b", HttpClient.replace("a b", "-", "+"));
 }
}
