/*
 * Loads a key=value properties resource for the device locale and serves its strings, optionally
 * upper-casing menu entries. Bundles are cached per name and locale in a static table shared by
 * all callers.
 */
import java.io.InputStreamReader;
import java.util.Hashtable;

public class LocalizedStrings {
 private Hashtable strings = new Hashtable();
 private String locale = "";
 private boolean upperCaseMenus = false;

 private static Hashtable bundles = new Hashtable();

 private LocalizedStrings(String name, String locale, boolean upperCaseMenus) {
  this.locale = locale;
  this.upperCaseMenus = upperCaseMenus;
  LineReader reader = null;
  // Tries "/name_locale.properties" first, then the two-letter language form, then
  // "/name.properties". If building a reader throws, reader stays null and the next candidate is
  // tried.
  try {
   String path = "/" + name + "_" + locale + ".properties";
   reader = new LineReader(new InputStreamReader(getClass().getResourceAsStream(path)));
  }
  catch (Throwable t) {
  }
  if (reader == null) {
   try {
	String shortLocale = locale.substring(0, 2);
	String path = "/" + name + "_" + shortLocale + ".properties";
	reader = new LineReader(new InputStreamReader(getClass().getResourceAsStream(path)));
   }
   catch (Throwable t) {
   }
  }
  if (reader == null) {
   locale = "";
   String path = "/" + name + ".properties";
   reader = new LineReader(new InputStreamReader(getClass().getResourceAsStream(path)));
  }

  String line;
  int equalIndex;
  String key, value;
  try {
   while ((line = reader.readLine()) != null) {
	if (line.length() == 0 || line.charAt(0) == '#') {
	 // Empty or comment line, so skipping line.
	 continue;
	}
	// Splits at the first '=' with no trimming: "a=b=c" gives key "a" and value "b=c", and "k = v"
	// gives key "k " and value " v". Lines without '=' are ignored, and a repeated key keeps its
	// last value.
	equalIndex = line.indexOf('=');
	if (equalIndex > -1) {
	 key = line.substring(0, equalIndex);
	 value = line.substring(equalIndex + 1, line.length());
	 strings.put(key, value);
	}
   }
  }
  catch (Throwable t) {
  } finally {
   try {
	reader.close();
   }
   catch (Throwable t) {
   }
  }
 }

 public String getString(String key) {
  String str = (String) strings.get(key);
  // Missing keys return null.
  if (upperCaseMenus && str != null && key != null && key.startsWith("menu.")) {
   str = str.toUpperCase();
  }
  return str;
 }

 public static LocalizedStrings getBundle(String name, boolean upperCaseMenus) {
  if (name == null) {
   return null;
  }
  String systemLocale = System.getProperty("microedition.locale");
  // Turns "en-US" into "en_US", so the cache key becomes name_en_US. bundleKey uses the name alone
  // when the locale is empty.
  String locale = systemLocale == null ? "" : systemLocale.replace('-', '_');
  String key = bundleKey(name, locale);
  LocalizedStrings ls = (LocalizedStrings) bundles.get(key);
  // The upperCaseMenus flag of the first call for a key sticks, since later calls get the cached
  // instance.
  if (ls == null) {
   bundles.put(bundleKey(name, locale), new LocalizedStrings(name, locale, upperCaseMenus));
   ls = (LocalizedStrings) bundles.get(key);
   if (ls == null && key.lastIndexOf('_') > -1) {
	ls = (LocalizedStrings) bundles.get(key.substring(0, key.lastIndexOf('_')));
   }
   if (ls == null) {
	ls = (LocalizedStrings) bundles.get(name);
   }
  }
  return ls;
 }

 protected static String bundleKey(String name, String locale) {
  return (locale != null && locale.length() > 0) ? (name + '_' + locale) : name;
 }
}
