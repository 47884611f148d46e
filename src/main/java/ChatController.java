import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The chat controller.
 */
public final class ChatController implements Runnable, CommandListener {

 /**
  * The MIDlet's display.
  */
 private Display display;

 /**
  * The string resources used by this display.
  */
 private LocalizedStrings strings;

 /**
  * The URL used to post chat messages and receive updates.
  */
 private String url;

 /**
  * The maximum number of items to keep in the chat form.
  */
 private int maxItems;

 /**
  * The current chat polling refresh delay, in milliseconds, until a fetch brings the server's.
  */
 private int refreshDelay = 5000;

 /**
  * The MIDlet version, sent first in every request.
  */
 private String version;

 /**
  * The chat message form.
  */
 private Form chatForm;

 /**
  * The shared text field.
  */
 private TextField inputField;

 /**
  * Displays the previous screen.
  */
 private Command backCommand;

 /**
  * Sends a chat message
  */
 private Command sendCommand;

 /**
  * The screen shown before the chat.
  */
 private Displayable previousScreen;

 /**
  * Indicates whether the background thread is currently running or not.
  */
 private boolean running = false;

 /**
  * The identifier of the newest received chat message.
  */
 private String lastId = "0";

 /**
  * The player's nick.
  */
 private String nick;

 /**
  * The room the player joined.
  */
 private String room;

 /**
  * The background thread used to poll for new messages.
  */
 private Thread pollThread;

 /**
  * Creates the chat controller.
  *
  * @param display
  * @param strings
  * @param url
  * @param maxChars
  * @param maxItems
  * @param version
  */
 public ChatController(Display display, LocalizedStrings strings, String url, int maxChars, int maxItems, String version) {

  this.display = display;
  this.strings = strings;
  this.url = url;
  this.maxItems = maxItems;
  this.version = version;

  // Back command.
  backCommand = new Command(strings.getString("menu.back"), Command.BACK, 2);

  // Add send new chat text message command.
  sendCommand = new Command(strings.getString("menu.sendChat"), Command.SCREEN, 1);
  
  // Text field that will be used in all screens that are shown as part of
  // the chat interface.
  inputField = new TextField(null, null, maxChars, TextField.ANY);

  // Create the chat form.
  chatForm = new Form(strings.getString("chat.title"));
  // The input field must stay at index 0. Clearing the form and inserting messages both rely on
  // this.
  chatForm.append(inputField);
  chatForm.setCommandListener(this);
  chatForm.addCommand(backCommand);
  chatForm.addCommand(sendCommand);
 }

 /**
  * Sets the player's nick.
  *
  * @param nick
  */
 public void setNick(String nick) {
  
  this.nick = nick;
 }

 /**
  * Sets the room the player joined.
  *
  * @param room
  */
 public void setRoom(String room) {
  
  this.room = room;
 }

 /**
  * Shows the chat screen.
  */
 public void start() {

  // running is set before the thread starts, so its loop does not exit at once.
  running = true;
  // The next poll sends "0" instead of the newest id seen in an earlier session.
  lastId = "0";

  // Save the current display, allowing to properly handle back command.
  previousScreen = display.getCurrent();

  // Remove all the existing items from the form.
  while (chatForm.size() > 1) {
   chatForm.delete(chatForm.size() - 1);
  }

  // Show the chat form.
  display.setCurrent(chatForm);

  // Start message polling.
  if (pollThread == null || !pollThread.isAlive()) {
   pollThread = new Thread(this);
   pollThread.start();
  }
 }

 /**
  * Stops the background thread.
  */
 public void stop() {

  // Only the flag is cleared. The thread exits after its current fetch and sleep.
  running = false;
 }

 /**
  * Goes back to the previous screen.
  */
 public void goBack() {

  stop();
  display.setCurrent(previousScreen);
 }

 /**
  * Sends the message typed by the user to the server.
  */
 public void sendMessage() {

  // Blank or whitespace-only text is not sent.
  if (inputField.getString().trim().length() > 0) {
   new Thread(new Runnable() {
    public void run() {
     try {
      int retries = 0;
      final int maxRetries = 3;
      while (true) {
       try {
        // The field is read on every attempt. The payload order is version, nick, room, lastId,
        // text.
        HttpClient.request(url, "c=c", new String[]{version, nick, room, lastId,
               inputField.getString().trim()});
        break;
       }
       catch (Throwable t) {
        // The send is tried at most three times. The third failure reaches the alert below.
        if (retries == maxRetries - 1) {
         throw t;
        }
        retries++;
       }
      }
      // The field is cleared only after a successful send. The response is not used.
      inputField.setString("");
     }
     catch (Throwable t) {
      t.printStackTrace();
      HttpClient.showAlert(strings.getString("error.title"), strings.getString("error.unableToConnect") + ' ' + t.getMessage(), display);
     }
    }
   }).start();
  }
 }

 /**
  * Handles the back and send commands.
  *
  * @param c The command that was pressed by the user.
  * @param d The screen on which the command occurred.
  */
 public void commandAction(Command c, Displayable d) {

  if (c == backCommand) {
   goBack();
  }
  else if (c == sendCommand) {
   sendMessage();
  }
 }

 /**
  * The background loop used to continuously poll for new messages
  * sent by other players in the same room.
  */
 public void run() {

  while (running) {
   fetchMessages();
   try {
    // refreshDelay comes from the last successful fetch and is 5000 before any fetch succeeds.
    Thread.sleep(refreshDelay);
   }
   catch (Exception e) {
   }
  }
 }

 /**
  * Polls for new chat messages sent by other players in
  * the same room.
  */
 private void fetchMessages() {

  try {
   // stop() may have been called during the sleep.
   if (!running) {
    return;
   }
   Vector response = null;
   int retries = 0;
   final int maxRetries = 3;
   while (true) {
    try {
     response = HttpClient.request(url, "c=c", new String[]{version, nick, room, lastId});
     break;
    }
    catch (Throwable t) {
     if (retries == maxRetries - 1) {
      throw t;
     }
     retries++;
    }
   }
   // The first message is always the updated refresh delay.
   refreshDelay = Integer.parseInt(response.elementAt(0).toString());
   // The loop walks backwards and inserts at index 1, so the batch keeps the server's order above
   // older messages. For example, [delay, A, B, C] gives field, A, B, C. Element 1 supplies
   // lastId.
   for (int counter = response.size() - 1; counter > 0; counter--) {
    final String msg = response.elementAt(counter).toString();
    final int firstSpace = msg.indexOf(' ');
    if (counter == 1) {
     lastId = msg.substring(0, firstSpace);
    }
    // Insert message at the first position, right below the
    // shared text field.
    chatForm.insert(1, new StringItem(null, msg.substring(firstSpace + 1) + '\n'));
   }
   response = null;
   // maxItems includes the input field, so at most maxItems-1 messages are kept.
   while (chatForm.size() > maxItems) {
    // Remove the oldest messages from the bottom.
    chatForm.delete(chatForm.size() - 1);
   }
  }
  catch (Throwable t) {
   // Polling keeps going after an error until stop() is called.
   t.printStackTrace();
   // Display the chat form that contains all chat messages.
   display.setCurrent(chatForm);
   HttpClient.showAlert(strings.getString("error.title"), strings.getString("error.unableToConnect") + ' ' + t.getMessage(), display);
  }
 }
}
