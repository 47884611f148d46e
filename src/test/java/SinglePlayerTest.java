/*
 * Plays single-player games on the emulated board: a miss and a false bingo followed by a winning
 * row, a game left to call all its balls, and a pause and resume. Each game starts from the main
 * menu through newGame() and ends with Quit, which must bring back the same menu.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;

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
  // This is the previous game's ball thread, null before any game; joining it waits up to two
  // seconds for that game's calls to stop.
  Thread balls = (Thread) field(field(midlet, "board"), "drawThread");
  if (balls != null)
   balls.join(2000);
  select("Single player");
  return (BingoCanvas) waitFor(BingoCanvas.class);
 }

 @Test
 public void hitMissAndBingoWithARow() throws Exception {
  BingoCanvas board = newGame();
  BallCell[][] cells = (BallCell[][]) field(board, "cells");
  Vector calls = (Vector) field(board, "recentCalls");
  rigMiddleRow(board);

  // Uses column 0 of the top row unless its number is already a recent call, so that the mark must
  // miss.
  int missed = calls.contains(cells[0][0].number) ? 1 : 0;
  mark(board, 0, missed);
  assertFalse(cells[0][missed].marked);
  press("Bingo");
  // A bingo without a full line changes nothing.
  assertNull(field(board, "message"));
  assertFalse(board.finished);

  fillMiddleRow(board);
  press("Bingo");
  assertTrue(board.finished);
  assertEquals("BINGO! You win!", field(board, "message"));
  press("Quit");
  assertSame(mainMenu, waitForList("Single player"));
 }

 @Test
 public void seventyFiveBallsWithoutBingoLose() throws Exception {
  BingoCanvas board = newGame();
  // With no delay between calls, all 75 balls come within the fifty-second wait.
  midlet.sequenceInterval = 0;
  for (int i = 0; i < 500 && field(board, "message") == null; i++)
   Thread.sleep(100);
  assertEquals("Game over! All balls were called.", field(board, "message"));
  assertEquals(75, ((Byte) field(board, "recentCount")).intValue());
  press("Quit");
  assertSame(mainMenu, waitForList("Single player"));
 }

 @Test
 public void resumeShowsTheScreenPausedOn() throws Exception {
  BingoCanvas board = newGame();
  MIDletBridge.getMIDletAccess().pauseApp();
  // The other screen shown during the pause must not be what resume brings back.
  assertTrue(board.hidden);
  display.setCurrent(new Form("Incoming call"));
  waitFor(Form.class);
  MIDletBridge.getMIDletAccess().startApp();
  assertSame(board, waitFor(BingoCanvas.class));
  assertFalse(board.hidden);

  // minimized and restored with nothing in between, as the emulator's window does
  midlet.sequenceInterval = 1000;
  MIDletBridge.getMIDletAccess().pauseApp();
  MIDletBridge.getMIDletAccess().startApp();
  Thread.sleep(500);
  byte count = ((Byte) field(board, "recentCount")).byteValue();
  for (int i = 0; i < 50 && ((Byte) field(board, "recentCount")).byteValue() == count; i++)
   Thread.sleep(100);
  assertTrue(((Byte) field(board, "recentCount")).byteValue() > count);
  mark(board, 0, 0);
  assertSame(((BallCell[][]) field(board, "cells"))[0][0], field(board, "cursor"));
  press("Quit");
  assertSame(mainMenu, waitForList("Single player"));
 }
}
