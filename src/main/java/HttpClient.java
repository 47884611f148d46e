import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * HTTP and user interface helper methods.
 */
public final class HttpClient {

 /**
  * Replaces all occurrences of one string by another within a source String.
  *
  * @param str     The source string to modify.
  * @param pattern The string occurrences that need to be replaced.
  * @param replace The replacement occurrences.
  * @return The modified string (or source, if no occurrences were found).
  */
 public static String replace(String str, String pattern, String replace) {
  // If any argument is null, str is returned unchanged.
  if (str == null || pattern == null || replace == null) {
   return str;
  }
  if (str.indexOf(pattern) == -1) {
   return str;
  }
  int index;
  StringBuffer buffer = new StringBuffer(str.length());
  while (true) {
   index = str.indexOf(pattern);
   if (index == -1) {
    break;
   } else {
    // For example, replace("a b c", " ", "+") gives "a+b+c".
    buffer.append(str.substring(0, index));
    buffer.append(replace);
    str = str.substring(index + pattern.length());
   }
  }
  buffer.append(str);
  return buffer.toString();
 }

 /**
  * Indicates if key code -14 is named "Send" or "Enter" on this device.
  *
  * @param canvas
  * @return
  */
 public static boolean isSendKey(Canvas canvas) {
  try {
   // getKeyName() throws for an unknown key code, and that case is treated as not the key.
   return (("Send".equals(canvas.getKeyName(-14))) || ("Enter".equals(canvas.getKeyName(-14))));
  }
  catch (Throwable t) {
   return false;
  }
 }

 /**
  * Indicates if key code -50 is named "PTT" on this device.
  *
  * @param canvas
  * @return
  */
 public static boolean isPttKey(Canvas canvas) {
  try {
   return ("PTT".equals(canvas.getKeyName(-50)));
  }
  catch (Throwable t) {
   return false;
  }
 }

 /**
  * Shows an alert that stays until dismissed.
  *
  * @param header
  * @param content
  */
 public static void showAlert(String header, String content, Display display) {
  Alert alert = new Alert(header);
  // FOREVER keeps the alert on screen until the user dismisses it.
  alert.setTimeout(Alert.FOREVER);
  alert.setString(content);
  display.setCurrent(alert);
 }

 /**
  * Shows a form with an optional image and a text.
  *
  * @param header
  * @param content
  * @param image
  */
 public static void showForm(String header, String content, Image image, Display display) {
  Form form = new Form(header);
  if (image != null) {
   form.append(image);
  }
  form.append(content);
  display.setCurrent(form);
 }

 /**
  * Makes an HTTP GET or POST call.
  *
  * @param url    The URL of the server. Cannot be null.
  * @param action The query string indicating what action the end-point should perform.
  * @param strs   An array of strings that will be written to the server. If it is null, the request will be a GET request. Otherwise, the request is a POST request.
  * @return Vector of strings response, one line per entry.
  * @throws IOException
  */
 public static Vector request(String url, String action, String[] strs) throws IOException {

  Vector vecResponse = new Vector(2);
  String strLine = null;
  HttpConnection conn = null;
  LineReader in = null;
  OutputStream out = null;

  try {
   ByteArrayOutputStream bOut;
   DataOutputStream dOut;
   byte[] buffer;
   if (strs != null) {
	  bOut = new ByteArrayOutputStream();
	  dOut = new DataOutputStream(bOut);

	  for (int i = 0; i < strs.length; i++) {
	   // Each string is written with writeUTF as a 2-byte length followed by the bytes, for
	   // example "ab" is 00 02 61 62. There are no separators, so the server must read the fields
	   // in this order.
	   dOut.writeUTF(strs[i]);
	  }
	  dOut.close();
	  buffer = bOut.toByteArray();

	  // Do a POST request.
	  conn = (HttpConnection) Connector.open(url + ((action != null) ? ('?' + action) : ""));

	  conn.setRequestMethod(HttpConnection.POST);
	  conn.setRequestProperty("Connection", "close");
	  // The whole body is buffered first so that Content-Length is known before it is written.
	  conn.setRequestProperty("Content-Length", Integer.toString(buffer.length));

	  out = conn.openOutputStream();

	  out.write(buffer);
	  out.flush();
   } else { // Do a GET request.
	  // Only spaces are escaped. All other characters go into the query as they are.
	  if (action != null) {
	   // Remember that the space character needs to be
	   // encoded in a URL in a special way.
	   action = HttpClient.replace(action, " ", "+");
	  }
	  conn = (HttpConnection) Connector.open(url + ((action != null) ? ('?' + action) : ""));

	  conn.setRequestMethod(HttpConnection.GET);
	  conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	  conn.setRequestProperty("Connection", "close");
   }
   
   in = new LineReader(new InputStreamReader(conn.openInputStream()));

   // The inline header check applies only to the first line read.
   int fieldCounter = 1;
   while (true) {
	  strLine = in.readLine();

	  // The body ends at end of stream or at a one-character line.
	  if ((strLine == null) || (strLine.length() == 1)) {
	   break;
	  }
	  // Skip the HTTP headers if they are part of the body.
	  if ((fieldCounter == 1) && (strLine.startsWith("HTTP"))) {
	   while (true) {
		strLine = in.readLine();
		if (strLine == null) {
		 break;
		}
		// A blank line ends the headers, and the line after it is the first body line.
		if (strLine.length() == 0) {
		 // First line after the headers; "0" means no content.
		 strLine = in.readLine();
		 if("0".equals(strLine))
		  strLine=null;
		 break;
		}
	   }
	  }
	  // An empty line also ends the body.
	  if ((strLine == null) || (strLine.length() == 0)) {
	   break;
	  }
	  vecResponse.addElement(strLine);
	  fieldCounter++;
   }
  }
  finally {
   try {
	// Each close has its own try block, so a null or failing stream does not prevent the later
	// closes.
	out.close();
   }
   catch (Exception e) {
   }
   try {
	in.close();
   }
   catch (Exception e) {
   }
   try {
	conn.close();
   }
   catch (Exception e) {
   }
  }
  // The returned vector may be empty.
  return vecResponse;
 }
}
