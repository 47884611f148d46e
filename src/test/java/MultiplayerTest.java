/*
 * Drives the multiplayer screens against BingoServer, started once on port 8080 in this JVM, while
 * other players' requests go to the same server directly. The server's players, rooms, winners and
 * chat last for the whole class. Each test therefore uses its own names and ends with leave(),
 * which logs out, so later room counts stay right.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each multiplayer job against the stand-in server, with other players sending their own requests. */
public class MultiplayerTest extends MidletTestCase {
 static final String SERVER = "http://localhost:8080/servlet/BingoServlet";

 @BeforeClass
 public static void start() throws Exception {
  BingoServer.start(8080);
  boot();
  passSplash();
 }

 /** Another player's request: the version, then these fields. */
 static Vector other(String command, String name, String room) throws Exception {
  // The server reads the name at index 1, and a known player who names a room at index 2 is
  // counted in that room.
  return HttpClient.request(SERVER, command, room == null ? new String[] {"1.0.0", name} : new String[] {"1.0.0", name, room});
 }

 static void enter(String name, String room) throws Exception {
  logIn(name);
  waitForList(room);
  select(room);
  waitForList("Play");
 }

 /** Back to the rooms list, then Back again, which logs out. */
 static void leave() throws Exception {
  press("Back");
  waitForList("Lobby");
  press("Back");
  waitForList("Single player");
 }

 @Test
 public void loginChecksTheName() throws Exception {
  logIn("a ");
  assertEquals("Please enter a name of at least 2 characters.", ((Alert) waitFor(Alert.class)).getString());
  press("OK");
  // With dora already taken, the server's login loop gives " dora " (trimmed) the first free name,
  // dora2.
  other("c=l", "dora", null);
  ((TextField) ((Form) waitFor(Form.class)).get(0)).setString(" dora ");
  press("OK");
  assertEquals("The name dora is taken, so you play as dora2.", ((Alert) waitFor(Alert.class)).getString());
  assertEquals("dora2", midlet.loginName);
  press("OK");
  waitForList("Lobby");
  press("Back");
  waitForList("Single player");
 }

 @Test
 public void joiningARoomDropsItsPlayerCount() throws Exception {
  // The second erin is renamed erin2, and both then name Lobby in a winners request, so Lobby
  // counts two players.
  for (int i = 0; i < 2; i++) {
   other("c=l", "erin", null);
   other("c=w", i == 0 ? "erin" : "erin2", "Lobby");
  }
  logIn("gus");
  waitForList("Lobby (2)");
  // The count shown in the label is not part of the room name the MIDlet keeps.
  select("Lobby (2)");
  waitForList("Play");
  assertEquals("Lobby", midlet.roomName);
  leave();
 }

 @Test
 public void bingoWithALineIsCheckedByTheServer() throws Exception {
  enter("hana", "Night owls");
  select("Play");
  BingoCanvas board = (BingoCanvas) waitFor(BingoCanvas.class);
  // Waits up to five seconds for the board's game to start.
  for (int i = 0; i < 100 && board.finished; i++)
   Thread.sleep(50);
  assertEquals(75, ((Vector) field(board, "numbers")).size());
  rigMiddleRow(board);
  fillMiddleRow(board);
  press("Bingo");
  assertEquals("Checking bingos...", field(board, "message"));
  // Polls for up to ten seconds until the server's answer replaces the checking message.
  for (int i = 0; i < 100 && "Checking bingos...".equals(field(board, "message")); i++)
   Thread.sleep(100);
  assertEquals("Game over! hana won.", field(board, "message"));
  press("Quit");
  waitForList("Play");
  leave();
 }

 @Test
 public void chatShowsMessagesNewestFirst() throws Exception {
  enter("ivan", "Fast lane");
  select("Chat");
  Form chat = (Form) waitFor(Form.class);
  TextField input = (TextField) chat.get(0);
  // A blank message must add nothing, because the counts below depend on it.
  input.setString("  ");
  press("Send");
  input.setString("hello");
  press("Send");
  // Item 0 is the input field, so a size of 2 means one message is shown.
  for (int i = 0; i < 100 && chat.size() < 2; i++)
   Thread.sleep(50);
  // jay sends the last id seen, 0, and the text as field 4, which the server appends to the room's
  // chat.
  HttpClient.request(SERVER, "c=c", new String[] {"1.0.0", "jay", "Fast lane", "0", "hi"});
  for (int i = 0; i < 100 && chat.size() < 3; i++)
   Thread.sleep(50);
  // One more poll period lets any duplicate arrive; then exactly two messages must show, with the
  // newest at index 1.
  Thread.sleep(BingoServer.PACE + 200);
  assertEquals(3, chat.size());
  assertEquals("jay: hi\n", ((StringItem) chat.get(1)).getText());
  assertEquals("ivan: hello\n", ((StringItem) chat.get(2)).getText());
  assertEquals("", input.getString());
  press("Back");
  waitForList("Play");
  leave();
 }

 @Test
 public void chatWaitsBeforePollingAnUnreachableServerAgain() throws Exception {
  // The thread accepts each connection and closes it at once, counting the tries, until
  // down.close() ends the loop with an exception.
  final ServerSocket down = new ServerSocket(0);
  final int[] tries = {0};
  new Thread() {
   public void run() {
    try {
     while (true) {
      down.accept().close();
      tries[0]++;
     }
    } catch (Exception e) {
    }
   }
  }.start();
  ChatController chat = new ChatController(display, Bingo.strings, "http://localhost:" + down.getLocalPort() + "/", 100, 10, "1.0.0");
  chat.setNick("olga");
  chat.setRoom("Lobby");
  chat.start();
  // At least one poll must fail in the first half second, and no further try may follow in the
  // next second.
  Thread.sleep(500);
  int failed = tries[0];
  Thread.sleep(1000);
  chat.goBack();
  down.close();
  assertTrue(failed > 0);
  assertEquals(failed, tries[0]);
 }

 @Test
 public void winnersAreNumberedOrNone() throws Exception {
  // kim's join starts a game in Fast lane, so kim's bingo is accepted and recorded as the first
  // winner.
  other("c=l", "kim", null);
  other("c=j", "kim", "Fast lane");
  other("c=b", "kim", "Fast lane");
  enter("lena", "Fast lane");
  select("Winners");
  MessageScreen winners = (MessageScreen) waitFor(MessageScreen.class);
  assertEquals("1) kim\n", field(winners, "text"));
  press("OK");
  waitForList("Play");
  press("Back");
  waitForList("Lobby");
  select("Lobby");
  waitForList("Play");
  select("Winners");
  winners = (MessageScreen) waitFor(MessageScreen.class);
  assertEquals("No winners yet.", field(winners, "text"));
  winners.keyPressed(Canvas.KEY_NUM5);
  waitForList("Play");
  leave();
 }

 @Test
 public void logoutFreesTheName() throws Exception {
  enter("nina", "Fast lane");
  leave();
  // After logout the server gives the same name back unchanged, as the first line of its reply.
  assertEquals("nina", other("c=l", "nina", null).elementAt(0));
 }
}
