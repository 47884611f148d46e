import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SinglePlayerTest extends MidletTestCase {
 @BeforeClass
 public static void start() throws Exception {
  boot();
  passSplash();
 }

 /** Starts a game once the last one's balls have stopped, as a player's hand is slower than them. */
 static BingoCanvas newGame() throws Exception {
  Thread balls = (Thread) field(field(midlet, "board"), "drawThread");
  if (balls != null)
   balls.join(2000);
  select("Single player");
  return (BingoCanvas) waitFor(BingoCanvas.class);
 }

 /** Moves the cursor from wherever it is to the cell with keys, then presses FIRE. */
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

 @Test
 public void hitMissAndBingoWithARow() throws Exception {
  BingoCanvas board = newGame();
  BallCell[][] cells = (BallCell[][]) field(board, "cells");
  Vector balls = (Vector) field(board, "numbers");
  Vector calls = (Vector) field(board, "recentCalls");
  // Balls 1 to 4 are swapped for the middle row's numbers; ball 0 is called at once.
  for (int column = 0, next = 1; column < 5; column++) {
   int at = balls.indexOf(cells[2][column].number);
   if (at >= next) {
    balls.setElementAt(balls.elementAt(next), at);
    balls.setElementAt(cells[2][column].number, next++);
   }
  }
  for (int i = 0; i < 3; i++)
   board.keyPressed(Canvas.KEY_POUND);
  assertEquals(1000, midlet.sequenceInterval);

  int missed = calls.contains(cells[0][0].number) ? 1 : 0;
  mark(board, 0, missed);
  assertFalse(cells[0][missed].free);
  press("Bingo");
  assertNull(field(board, "message"));
  assertFalse(board.finished);

  for (long end = System.currentTimeMillis() + 15000; !rowFree(cells[2]) && System.currentTimeMillis() < end; Thread.sleep(50))
   for (int column = 0; column < 5; column++)
    if (!cells[2][column].free && calls.contains(cells[2][column].number))
     mark(board, 2, column);
  assertTrue(rowFree(cells[2]));
  press("Bingo");
  assertTrue(board.finished);
  assertEquals("BINGO! You win!", field(board, "message"));
  press("Quit");
  assertSame(mainMenu, waitFor(List.class));
 }

 private static boolean rowFree(BallCell[] row) {
  for (int i = 0; i < row.length; i++)
   if (!row[i].free)
    return false;
  return true;
 }

 @Test
 public void seventyFiveBallsWithoutBingoLose() throws Exception {
  BingoCanvas board = newGame();
  midlet.sequenceInterval = 0;
  for (int i = 0; i < 500 && field(board, "message") == null; i++)
   Thread.sleep(100);
  assertEquals("Game over! All balls were called.", field(board, "message"));
  assertEquals(75, ((Byte) field(board, "recentCount")).intValue());
  press("Quit");
  assertSame(mainMenu, waitFor(List.class));
 }

 @Test
 public void resumeShowsTheScreenPausedOn() throws Exception {
  BingoCanvas board = newGame();
  MIDletBridge.getMIDletAccess().pauseApp();
  assertTrue(board.hidden);
  display.setCurrent(new Form("Incoming call"));
  waitFor(Form.class);
  MIDletBridge.getMIDletAccess().startApp();
  assertSame(board, waitFor(BingoCanvas.class));
  assertFalse(board.hidden);
  press("Quit");
  assertSame(mainMenu, waitFor(List.class));
 }
}
