/*
 * Runs a 5x5 bingo game screen in single-player mode, where balls come from a locally shuffled
 * list of 1 to 75, and in multiplayer mode, where a server supplies the ball list and decides the
 * winner. initLayout loads the images and sizes the board once, and generateBoard fills the cells.
 * A draw thread moves one ball into recentCalls each time game.sequenceInterval passes and
 * repaints every 400 ms. The player moves a selected cursor by keys or pointer and marks it
 * against those recent calls, and claimBingo checks for a full line. The finished, stopped and
 * hidden flags are shared by the draw thread, the poll thread in run() and the UI callbacks, and
 * they control when each loop stops or waits.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Game screen to display board and balls.
 */
public final class BingoCanvas extends Canvas implements Runnable {

  /**
   * Letters for the header row, drawn from smallFontImage at glyph index i rather than as text.
   */
  private static final char[] bingoLetters = new char[] { 'B', 'I', 'N', 'G', 'O' };

  private int cellWidth;

  private int cellHeight;

  private int statusX;

  private int boardX;

  private int boardY;

  private int statusY;

  /**
   * Indexed [row][column], and built the first time generateBoard runs.
   */
  private BallCell[][] cells;

  /**
   * The single cell with selected set; every move clears the old cell's flag before setting the
   * new one's.
   */
  private BallCell cursor;

  /**
   * Once true, input is ignored and the draw thread returns; in multiplayer it also switches run()
   * between asking for a ball list and asking for game status.
   */
  boolean finished;

  /**
   * Set only by stop(); it ends the poll loop and the draw thread for good until a start method
   * clears it.
   */
  boolean stopped;

  /**
   * Kept in step with canvas visibility; the draw thread spins on yield instead of calling balls
   * while it is true.
   */
  boolean hidden;

  boolean multiplayer;

  boolean soundEnabled = true;

  Image backBuffer;

  Image backgroundTile;

  Image statusImage;

  Image digitsImage;

  Image fontImage;

  Image smallFontImage;

  Image overlayImage;

  Image quitMenuImage;

  Image bingoMenuImage;

  Image tumblerImage;

  byte digitWidth;

  byte digitHeight;

  byte fontWidth;

  byte smallFontWidth;

  byte smallFontHeight;

  private Random rng;

  /**
   * Ball order for the current game, as Integer objects; shuffled locally in single-player or
   * replaced by the server list in multiplayer.
   */
  private Vector numbers;

  /**
   * Holds at most the three newest balls, oldest first; markCell accepts a cell only if its number
   * is among them.
   */
  private Vector recentCalls;

  /**
   * Balls called since the last reset; shown in the lower status box and its parity picks which
   * strip of the letter font is drawn.
   */
  private byte recentCount;

  Bingo game;

  /**
   * Poll delay in milliseconds for run(); it holds its start value until the first ball-list reply
   * sets it.
   */
  private int sleepInterval = 15000;

  private String message;

  private TextWrapper messageWrapper;

  private Thread drawThread;

  private Thread pollThread;

  /**
   * Starts true and is cleared by initLayout when the display cannot fit the BINGO header row.
   */
  private boolean hasLetterRow = true;

  /**
   * Pixels kept free at the bottom for soft key labels, subtracted from the height before the
   * board is sized.
   */
  private byte softkeyHeight;

  /**
   * Written by the draw thread each cycle and also read by drawGame to pick the tumbler frame.
   */
  private long currentTime;

  /**
   * Time of the last ball call; compared against game.sequenceInterval so balls are called no
   * faster than that interval.
   */
  private long lastCallTime;

  /**
   * Create new game screen.
   */
  public BingoCanvas(Bingo instance) {
    game = instance;
  }

  /**
   * Initialize game components.
   */
  private void initLayout() {
    // A non-null numbers vector also marks layout as done, so the start methods call initLayout
    // only once.
    numbers = new Vector(75);
    recentCalls = new Vector(3);
    // The status box image and the tumbler animation are loaded only on screens at least 105
    // pixels wide, and the tumbler also needs at least 96 pixels of height.
    if (getWidth() >= 105) {
      try {
        statusImage = Image.createImage("/status.png");
      } catch (Exception e) {}
      if (getHeight() >= 96) {
        // Used for animation
        try {
          tumblerImage = Image.createImage("/tumbler.png");
        } catch (Exception e) {}
      }
    }
    // Use color or bw digits depending on display
    if (Display.getDisplay(game).isColor()) {
      try {
        digitsImage = Image.createImage(getWidth() < 105 ? "/digits_sm.png" : "/digits.png");
      } catch (Exception e) {}
    } else {
      try {
        digitsImage = Image.createImage("/digits_bw.png");
      } catch (Exception e) {}
    }
    // The digit image is a strip of ten glyphs side by side, so one glyph is a tenth of its width.
    digitWidth = (byte)(digitsImage.getWidth() / 10);
    digitHeight = (byte)digitsImage.getHeight();
    try {
      fontImage = Image.createImage("/font.png");
    } catch (Exception e) {}
    // The large font strip holds five letters across, one per bingo column.
    fontWidth = (byte)(fontImage.getWidth() / 5);
    try {
      smallFontImage = Image.createImage("/font2.png");
    } catch (Exception e) {}
    // The small font holds five glyphs across and two strips stacked, so its glyph height is half
    // the image height.
    smallFontWidth = (byte)(smallFontImage.getWidth() / 5);
    smallFontHeight = (byte)(smallFontImage.getHeight() / 2);
    if (getHeight() > 75) { // Normal-height displays only
      try {
        quitMenuImage = Image.createImage("/menu_quit.png");
      } catch (Exception e) {}
      try {
        bingoMenuImage = Image.createImage("/menu_bingo.png");
      } catch (Exception e) {}
    }
    // Space reserved at the bottom for soft key labels
    softkeyHeight = (byte)(HttpClient.isPttKey(this) ? 11 : 1);
    // When both menu images exist, the reserve grows to the taller one plus 5 pixels, but never
    // shrinks below the earlier value.
    if (quitMenuImage != null && bingoMenuImage != null)
      softkeyHeight = (byte)Math.max(softkeyHeight, Math.max(quitMenuImage.getHeight(), bingoMenuImage.getHeight()) + 5);
    // Width of the status column: three digits plus 6 pixels of padding and gap.
    int statusWidth = ((digitWidth * 3) + 6);
    // Example: on a 176-pixel screen with 10-pixel digits, statusWidth is 36 and cellWidth is (140
    // / 5) - 1 = 27, later capped to 22.
    cellWidth = ((getWidth() - statusWidth) / 5) - 1;
    // The header row is dropped on monochrome displays, when five digit rows plus a letter plus 20
    // pixels exceed the usable height, when a letter is wider than a cell, or when the small font
    // glyphs are not exactly 13 pixels wide.
    if (!Display.getDisplay(game).isColor() || (digitHeight * 5) + smallFontHeight + 20 > getHeight() - softkeyHeight ||
        smallFontWidth > cellWidth || smallFontWidth != 13)
      hasLetterRow = false;
    // Usable height is split into six rows when the header row is kept and five otherwise.
    cellHeight = (getHeight() - softkeyHeight) / (5 + (hasLetterRow ? 1 : 0));
    // Don't let cells get too big on large displays
    cellWidth = Math.min(cellWidth, 22);
    cellHeight = Math.min(cellHeight, 22);
    // Center board and status boxes
    int boardWidth = cellWidth * 5;
    // Example: a 176-pixel screen with 22-pixel cells gives boardWidth 110, so statusX = 88 - (110
    // + 36) / 2 = 15 and boardX = 51.
    statusX = (getWidth() / 2) - ((boardWidth + statusWidth) / 2);
    boardX = statusX + statusWidth;
    // Centres all rows, including the header row, vertically in the space above the soft keys.
    boardY = ((getHeight() - softkeyHeight) / 2) - (cellHeight * (5 + (hasLetterRow ? 1 : 0))) / 2 + 1;
    // Centres the status boxes, whose total height is three recent-call rows and one count row
    // with padding; the tumbler then pushes them down by half its height plus 5.
    statusY = ((getHeight() - softkeyHeight) / 2) - ((7 + 4 * (digitHeight + 1) - 1) / 2);
    if (tumblerImage != null) // For tumbler sprite
      statusY += (tumblerImage.getHeight() + 5) / 2;
  }

  /**
   * Pause game on hide.
   */
  protected void hideNotify() {
    hidden = true;
  }

  /**
   * Resume game on show.
   */
  protected void showNotify() {
    hidden = false;
  }

  /**
   * Indicate hit with system alert sound.
   */
  private void playHitSound() {
    // Only play if sound is currently enabled
    if (soundEnabled)
      AlertType.CONFIRMATION.playSound(Display.getDisplay(game));
  }

  /**
   * Indicate miss with system alert sound.
   */
  private void playMissSound() {
    // Only play if sound is currently enabled
    if (soundEnabled)
      AlertType.WARNING.playSound(Display.getDisplay(game));
  }

  /**
   * Indicate bingo with system alert sound.
   */
  private void playWinSound() {
    // Only play if sound is currently enabled
    if (soundEnabled)
      AlertType.ALARM.playSound(Display.getDisplay(game));
  }

  /**
   * Start new offline (singleplayer) game.
   */
  protected void startSingleGame() {
    // Layout depends on canvas size and the Display, so it is done on first start instead of in
    // the constructor.
    if (numbers == null)
      initLayout();
    // Reset board
    resetGame();
    stopped = false;
    hidden = false;
    finished = false;
    multiplayer = false;
    // Generate ball sequence
    if (numbers.isEmpty())
      // Generate array of Integer objects 1-75
      for (int i = 1; i < 76; i++)
        numbers.addElement(new Integer(i));
    // A fresh shuffle each start gives a new ball order even when the list is reused.
    shuffleList(numbers);
    // Start ball draw thread
    if (this.drawThread == null || !this.drawThread.isAlive()) {
      // A new draw thread is made only when none is alive, so a second start while one runs reuses
      // it.
      this.drawThread = new Thread() {
        public void run() {
          // The index advances only when a ball is called, so each 400 ms pass without a call just
          // repaints to animate the tumbler.
          for (int i = 0, max = numbers.size(); i < max;) {
            // Game over or stopped
            if (finished || stopped)
              return;
            else if (hidden) {
              // Yield while hidden to reduce CPU usage
              Thread.yield();
              continue;
            }
            // Display new number once the interval has passed
            currentTime = System.currentTimeMillis();
            // Example: with an interval of 3000 ms and sleeps of 400 ms, a ball is called about
            // every eighth pass.
            if (currentTime - lastCallTime >= game.sequenceInterval) {
              lastCallTime = currentTime;
              Integer number = (Integer)numbers.elementAt(i);
              // Remove top number if array is full
              if (recentCalls.size() == 3)
                recentCalls.removeElementAt(0);
              // Track last three numbers
              recentCalls.addElement(number);
              // Counts every call, so after the first three calls it keeps rising while
              // recentCalls stays at three.
              recentCount += 1;
              i++;
            }
            // Redraw
            repaint();
            try {
              Thread.sleep(400);
            } catch (Exception e) {}
          }
          // Runs only when every ball was called without the loop being stopped; in multiplayer
          // the server is told to close the room with the name "Nobody".
          if (multiplayer)
            try {
              // Up to three tries; a success breaks out, and the third failure is rethrown to the
              // outer catch, which only logs it.
              for (int i = 0; i < 3; i++) try {
                // Force server to end room, since all balls have been called
                HttpClient.request(Bingo.serverUrl, "c=b", new String[] { game.version, "Nobody", game.roomName });
              break;
              } catch (final Throwable t) {
                if (i == 2) throw t; // Throw maxretries reached
              }
            } catch (final Throwable t) {
              // Skip if connection fails
              t.printStackTrace();
            }
          else if (!finished) {
            // In single-player, running out of balls without a claim ends the game with the losing
            // message.
            finished = true;
            message = Bingo.strings.getString("gameover.textSingleLose");
            repaint();
          }
        }
      };
      this.drawThread.start();
    }
  }

  /**
   * Start new online (multiplayer) game.
   */
  protected void startMultiplayerGame() {
    if (numbers == null)
      initLayout();
    stopped = false;
    hidden = false;
    // Starting with finished true makes the poll loop first ask the server for the room's ball
    // list before asking for status.
    finished = true; // Waits below
    multiplayer = true;
    // Poll server for numbers
    if (this.pollThread == null || !this.pollThread.isAlive()) {
      // The canvas itself is the poll thread's Runnable, so run() below is its body.
      this.pollThread = new Thread(this);
      this.pollThread.setPriority(Thread.MIN_PRIORITY);
      this.pollThread.start();
    }
  }

  /**
   * Reset all generated data.
   */
  private void resetGame() {
    stopped = false;
    hidden = false;
    message = null;
    overlayImage = null;
    // A new board is made on every reset, so marks and the cursor return to a fresh state.
    generateBoard();
    recentCount = 0;
    recentCalls.removeAllElements();
  }

  /**
   * Generate a random, legal board.
   */
  protected void generateBoard() {
    System.gc();
    if (this.cells == null)
      this.cells = new BallCell[5][5];
    if (this.rng == null)
      this.rng = new Random();
    // Numbers already placed, checked by equals so a repeated value is drawn again.
    Vector used = new Vector(75);
    Integer key;
    for (byte column = 0; column < 5; column++)
      for (byte row = 0; row < 5; row++) {
        do {
          // Column c gets numbers from 15c + 1 to 15c + 15; for column 2 that is 31 to 45,
          // matching the letter N.
          key = new Integer((Math.abs(rng.nextInt()) % 15) + 1 + (column * 15));
        } while (used.contains(key));
        used.addElement(key);
        // The cell keeps its own row and column so the move methods can find neighbours from the
        // cursor alone.
        cells[row][column] = new BallCell(key, row, column, this);
      }
    used = null;
    // Free space at center of row 3, col 3
    cells[2][2] = new BallCell(new Integer(0), (byte)2, (byte)2, this);
    // The cursor starts on the centre cell after every new board.
    cursor = cells[2][2];
    cursor.selected = true;
    System.gc();
  }

  /**
   * Paint game screen.
   */
  public void paint(Graphics g) {
    final Graphics screen = g;
    // Drawing goes to an off-screen image first and is copied to the screen at the end; the buffer
    // is two screens tall on displays over 105 pixels and three otherwise.
    if (this.backBuffer == null)
      this.backBuffer = Image.createImage(getWidth(), getHeight() *
          // Choose buffer size based on height
          (getHeight() > 105 ? 2 : 3));
    // From here g draws into the buffer, and screen keeps the real target.
    g = backBuffer.getGraphics();
    if (Display.getDisplay(game).isColor())
      g.setColor(254, 242, 175);
    else
      g.setColor(255, 255, 255);
    g.fillRect(0, 0, getWidth(), getHeight());
    // Repeating background (color only)
    if (Display.getDisplay(game).isColor() && backgroundTile != null)
      for (int x = 0; x < getWidth(); x += backgroundTile.getWidth())
        for (int y = 0; y < getHeight(); y += backgroundTile.getHeight())
          g.drawImage(backgroundTile, x, y, Graphics.TOP|Graphics.LEFT);
    // Board, status and messages are drawn over the background and under the border.
    drawGame(g);
    if (Display.getDisplay(game).isColor()) {
      // One-pixel border
      g.setColor(0);
      g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }
    screen.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
  }

  /**
   * Draw game board.
   */
  private void drawGame(final Graphics g) {
    // Show soft key labels
    if (quitMenuImage != null)
      g.drawImage(quitMenuImage, getWidth() - quitMenuImage.getWidth() - 1,
          getHeight() - 1, Graphics.BOTTOM|Graphics.LEFT);
    // An overlay image, such as the win picture, is drawn alone and hides the board and message.
    if (this.overlayImage != null)
      g.drawImage(this.overlayImage, getWidth() / 2, getHeight() / 2,
          Graphics.VCENTER|Graphics.HCENTER);
    else {
      g.setColor(0xa0);
      // A game message also replaces the board, and the return skips all board drawing.
      if (message != null) {
        if (messageWrapper == null)
          messageWrapper = new TextWrapper();
        // Wraps the message to the canvas width minus 5; the loop below treats each value from
        // nextLine as the end of a line and the start of the next, until a negative value ends it.
        messageWrapper.init(g.getFont(), message, getWidth() - 5);
        // Draw centered message
        for (int start = 0, line = 0, b = messageWrapper.nextLine(); b > -1; start = b, b = messageWrapper.nextLine(), line++)
          g.drawString(message.substring(start, b), getWidth() / 2,
              line * g.getFont().getHeight() + 2 +
              // Center message on full-size displays
              (getHeight() > 105 ? getHeight() / 4 : 0),
              Graphics.HCENTER|Graphics.TOP);
        return;
      // Nothing is drawn until the board exists
      } else if (cells != null && cells[0][0] != null) {
        // The claim menu label is shown only while the board is shown.
        if (bingoMenuImage != null)
          g.drawImage(this.bingoMenuImage, 1, getHeight() - 1,
              Graphics.BOTTOM|Graphics.LEFT);
        if (Display.getDisplay(game).isColor()) {
          // Show display indicator
          if (this.statusImage != null) {
            g.drawImage(this.statusImage, statusX, statusY, Graphics.TOP|Graphics.LEFT);
            // Show tumbling animation
            if (this.tumblerImage != null) {
              // The tumbler image is a strip of four frames; the clip shows one frame-wide window
              // above the status box.
              g.setClip(statusX, statusY - this.tumblerImage.getHeight() - 5, this.tumblerImage.getWidth() / 4,
                  this.tumblerImage.getHeight());
              // Shifting the strip left by (currentTime % 4) frame widths picks a frame from the
              // clock, so each repaint may show a different frame.
              g.drawImage(this.tumblerImage, statusX - (int)(currentTime % 4) * this.tumblerImage.getWidth() / 4,
                  statusY - this.tumblerImage.getHeight() - 5, Graphics.TOP|Graphics.LEFT);
              g.setClip(0, 0, this.getWidth(), this.getHeight());
            }
          } else {
            g.setColor(0);
            // Background for digits
            g.fillRoundRect(statusX, statusY, (digitWidth * 3) + 3, (digitHeight + 1) * 3 + 1, 5, 5);
            g.fillRoundRect(statusX, statusY + (3 * (digitHeight + 1) + 3), (digitWidth * 3) + 3, digitHeight + 2, 5, 5);
          }
        } else {
          g.setColor(0);
          g.drawRoundRect(statusX, statusY, (digitWidth * 3) + 3, (digitHeight + 1) * 3 + 1, 5, 5);
          g.drawRoundRect(statusX, statusY + (3 * (digitHeight + 1) + 3), (digitWidth * 3) + 3, digitHeight + 2, 5, 5);
        }
        // Show recent calls indicators
        final int size = recentCalls.size();
        // Walks from the newest call down, drawing it in row 0, so for three calls the last
        // element goes on top and the oldest at the bottom.
        for (int i = size; i > 0 && size - i < 3; i--) {
          final Integer number = (Integer)recentCalls.elementAt(i - 1);
          // Show ball letter (only on full-size bitmap)
          if (getWidth() >= 105 && Display.getDisplay(game).isColor()) {
            g.setClip(statusX + 1, (size - i) * (digitHeight + 1) + 1 + statusY, digitWidth, digitHeight);
            // Picks the letter by column range: ball 42 gives (42 - 1) / 15 = 2, so the strip
            // shifts two letter widths and N shows through the clip.
            g.drawImage(fontImage, statusX + 1 -
                // Determine letter to start from first
                (((number.intValue() - 1) / 15) * fontWidth),
                (size - i) * (digitHeight + 1) + 1 + statusY, Graphics.TOP|Graphics.LEFT);
          }
          // Show ball number on the static digits image
          String string = number.toString();
          // Two-digit balls fill the tens and units slots; one-digit balls fill only the units
          // slot, leaving the tens slot empty.
          if (string.length() == 2) {
            final int number0 = Integer.parseInt(string.substring(0, 1));
            g.setClip(statusX + 1 + digitWidth, (size - i) * (digitHeight + 1) + 1 + statusY, digitWidth, digitHeight);
            // Shifts the digit strip left by digit times digitWidth so the wanted glyph lands in
            // the clip; for 42 the tens glyph 4 is drawn with the strip moved 4 widths left.
            g.drawImage(digitsImage, statusX + 1 + digitWidth - (number0 * digitWidth),
                (size - i) * (digitHeight + 1) + 1 + statusY, Graphics.TOP|Graphics.LEFT);
            final int number1 = Integer.parseInt(string.substring(1, 2));
            g.setClip(statusX + 1 + digitWidth + digitWidth + 1, (size - i) * (digitHeight + 1) + 1 + statusY, digitWidth,
                digitHeight);
            g.drawImage(digitsImage, statusX + 1 + digitWidth + digitWidth + 1
                -
                (number1 * digitWidth),
                (size - i) * (digitHeight + 1) + 1 + statusY, Graphics.TOP|Graphics.LEFT);
          } else {
            // Same units slot as the two-digit case, so one-digit and two-digit numbers stay
            // right-aligned.
            g.setClip(statusX + 1 + digitWidth + digitWidth + 1, (size - i) * (digitHeight + 1) + 1 + statusY, digitWidth, digitHeight);
            g.drawImage(digitsImage, statusX + 1 + digitWidth + digitWidth + 1
                -
                (number.intValue() * digitWidth),
                (size - i) * (digitHeight + 1) + 1 + statusY, Graphics.TOP|Graphics.LEFT);
          }
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // Show number of drawn balls
        String string = Integer.toString(recentCount);
        // The count is centred in the lower box: two digits sit on each side of the box midpoint,
        // and one digit is centred on it.
        if (string.length() == 2) {
          final int number0 = Integer.parseInt(string.substring(0, 1));
          g.setClip(statusX + (((digitWidth * 3) + 3) / 2) - digitWidth, (3 * (digitHeight + 1) + 3) + 1 + statusY, digitWidth,
              digitHeight);
          g.drawImage(digitsImage, statusX + (((digitWidth * 3) + 3) / 2) - digitWidth - (number0 * digitWidth),
              (3 * (digitHeight + 1) + 3) + 1 + statusY, Graphics.TOP|Graphics.LEFT);
          final int number1 = Integer.parseInt(string.substring(1, 2));
          g.setClip(statusX + (((digitWidth * 3) + 3) / 2), (3 * (digitHeight + 1) + 3) + 1 + statusY,
              digitWidth, digitHeight);
          g.drawImage(digitsImage, statusX + (((digitWidth * 3) + 3) / 2) - (number1 * digitWidth),
              (3 * (digitHeight + 1) + 3) + 1 + statusY, Graphics.TOP|Graphics.LEFT);
        } else {
          g.setClip(statusX + (((digitWidth * 3) + 3) / 2) - (digitWidth / 2), (3 * (digitHeight + 1) + 3) + 1 + statusY,
              digitWidth, digitHeight);
          g.drawImage(digitsImage, statusX + (((digitWidth * 3) + 3) / 2) - (digitWidth / 2)
              -
              (recentCount * digitWidth),
              (3 * (digitHeight + 1) + 3) + 1 + statusY, Graphics.TOP|Graphics.LEFT);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        if (hasLetterRow) {
          // Background of the letter row
          g.setColor(0);
          // The letter row background spans five cells plus one pixel so it meets the grid's right
          // edge.
          g.fillRect(boardX, boardY, (cellWidth * 5) + 1, cellHeight);
          // Draw the BINGO letters
          g.setColor(255, 255, 254);
          for (int i = 0; i < bingoLetters.length; i++) {
            g.setClip(boardX + (i * cellWidth) + (cellWidth / 2) - (smallFontWidth / 2), boardY + (cellHeight / 2) -
                (smallFontHeight / 2), smallFontWidth, smallFontHeight);
            // Each letter is centred in its cell by clipping; when recentCount is odd the font
            // image moves up 12 pixels, so the letters switch strips with each new call.
            g.drawImage(smallFontImage, boardX + (i * cellWidth) + (cellWidth / 2) - (smallFontWidth / 2)
                -
                (i * smallFontWidth),
                boardY + (cellHeight / 2) - (smallFontHeight / 2)
                -
                ((recentCount % 2) * 12),
                Graphics.TOP|Graphics.LEFT);
          }
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // Draw 5x5 grid
        g.setColor(0);
        for (int i = 0; i < 5; i++) for (int j = 0; j < 5; j++) {
          final int x = boardX + (j * cellWidth);
          final int y = boardY + (i * cellHeight);
          // Cells are drawn one row lower when the header row takes the first row.
          cells[i][j].paint(g, x, y +
            // Reserve letter row
            (hasLetterRow ? cellHeight : 0), cellWidth, cellHeight);
        }
      }
    }
  }

  /**
   * Handle pointer selection.
   */
  protected void pointerPressed(int x, int y) {
    // Input is ignored once the game ended or while the screen is hidden.
    if (finished || hidden)
      return;
    for (int i = 0; i < 5; i++) for (int j = 0; j < 5; j++) {
      // Moves the cursor to the touched cell and tries to mark it, the same as selecting it by
      // keys and pressing fire.
      if (cells[i][j].contains(x, y)) {
        cursor.selected = false;
        cursor = cells[i][j];
        cursor.selected = true;
        markCell();
        break;
      }
    }
    repaint();
  }

  /**
   * Handle button key presses.
   */
  protected void keyPressed(int keyCode) {
    if (finished || hidden)
      return;
    // Arrow and fire actions come from the device's key mapping, while the star and pound keys are
    // compared as raw codes.
    final int action = getGameAction(keyCode);
    // Example: from 3000 ms, pound gives 2000 then 1000, and further presses keep it at 1000; star
    // adds 1000 with no upper bound.
    if (keyCode == Canvas.KEY_POUND)
      // Interval decrease
      game.sequenceInterval = Math.max((game.sequenceInterval - 1000), 1000);
    else if (keyCode == Canvas.KEY_STAR)
      game.sequenceInterval = game.sequenceInterval + 1000;
    else if (action == Canvas.LEFT)
      moveLeft();
    else if (action == Canvas.RIGHT)
      moveRight();
    else if (action == Canvas.UP)
      moveUp();
    else if (action == Canvas.DOWN)
      moveDown();
    // Marks selected number
    else if (action == Canvas.FIRE) {
      // Fire tries to mark the cursor cell against the recent calls.
      markCell();
    }
    repaint();
  }

  /**
   * Move to adjacent cell.
   */
  private void moveLeft() {
    // Each move stops at the board edge, with columns and rows in the range 0 to 4.
    if (cursor.column > 0) {
      cursor.selected = false;
      cursor = cells[cursor.row][cursor.column - 1];
      cursor.selected = true;
    }
  }

  /**
   * Move to adjacent cell.
   */
  private void moveRight() {
    if (cursor.column < 4) {
      cursor.selected = false;
      cursor = cells[cursor.row][cursor.column + 1];
      cursor.selected = true;
    }
  }

  /**
   * Move to adjacent cell.
   */
  private void moveUp() {
    if (cursor.row > 0) {
      cursor.selected = false;
      cursor = cells[cursor.row - 1][cursor.column];
      cursor.selected = true;
    }
  }

  /**
   * Move to adjacent cell.
   */
  private void moveDown() {
    if (cursor.row < 4) {
      cursor.selected = false;
      cursor = cells[cursor.row + 1][cursor.column];
      cursor.selected = true;
    }
  }

  /**
   * Mark selected cell.
   */
  private void markCell() {
    // Only the last three called balls count, so a number called earlier than that can no longer
    // be marked.
    if (this.recentCalls.contains(cursor.number)) {
      cursor.marked = true;
      repaint();
      // Sound feedback is optional
      if (soundEnabled)
        playHitSound();
    } else
      playMissSound();
  }

  /**
   * Bingo shortcut.
   */
  public void claimBingo() {
    // A claim does nothing unless the marked cells form a line, so a false claim gives no
    // feedback.
    if (hasBingoLine())
      resolveBingoClaim();
  }

  /**
   * Check for a horizontal, vertical or diagonal bingo line.
   */
  private boolean hasBingoLine() {
    // Row i and column i are checked in the same pass; five passes cover every row and every
    // column.
    for (int i = 0; i < 5; i++) {
      // "Five-in-a-row"
      byte row = 0;
      byte col = 0;
      for (int j = 0; j < 5; j++) {
        // row counts along row i and col down column i. The counters reset for each i, so reaching
        // 5 means all five cells in that line are marked.
        if (cells[i][j].marked && ++row == 5)
          return true;
        if (cells[j][i].marked && ++col == 5)
          return true;
      }
    }
    // diag0 follows the main diagonal and diag1 the anti-diagonal from the top right to the bottom
    // left.
    byte diag0 = 0;
    byte diag1 = 0;
    for (int i = 0; i < 5; i++) {
      if (cells[i][i].marked && ++diag0 == 5)
        return true;
      if (cells[i][4 - i].marked && ++diag1 == 5)
        return true;
    }
    return false;
  }

  /**
   * Notify user of successful bingo claim.
   */
  private void resolveBingoClaim() {
    // In multiplayer the server decides the win; this only sends the claim, and the poll thread
    // later reads the result as status.
    if (multiplayer) {
      message = Bingo.strings.getString("gameover.checkingBingos");
      // Check win from thread for multiplayer
      new Thread(new Runnable() {
        public void run() {
          try {
            // Up to three tries, and the third failure is rethrown to the outer catch.
            for (int i = 0; i < 3; i++) try {
              // Force server to check for a bingo win
              HttpClient.request(Bingo.serverUrl, "c=b", new String[] { game.version, game.loginName, game.roomName });
            break;
            } catch (final Throwable t) {
              if (i == 2) throw t; // Throw maxretries reached
            }
          } catch (final Throwable t) {
            t.printStackTrace();
            // A failed claim stops both loops, brings the board back to the front, and shows a
            // connection error alert with the failure's message.
            stop();
            Display.getDisplay(game).setCurrent(BingoCanvas.this);
            HttpClient.showAlert(Bingo.strings.getString("error.title"),
                Bingo.strings.getString("error.unableToConnect") + " " + t.getMessage() + ". " +
                  Bingo.strings.getString("error.tryAgain"),
                Display.getDisplay(game));
          }
        }
      }).start();
    } else {
      // In single-player a valid line ends the game at once with the win message and overlay.
      finished = true;
      message = Bingo.strings.getString("gameover.textSingleWin");
      try {
        overlayImage = Image.createImage("/win.png");
      } catch (Exception e) {}
      repaint();
      if (soundEnabled)
        playWinSound();
    }
  }

  /**
   * Shuffle a list.
   */
  private void shuffleList(final Vector list) {
    if (rng == null)
      rng = new Random();
    // Fisher-Yates from the end: each last unshuffled slot swaps with a random slot at or before
    // it, so every element ends in a random position.
    for (int size = list.size(); size > 1; size--) {
      final int next = Math.abs(rng.nextInt()) % size;
      final Object object = list.elementAt(size - 1);
      // Swap
      list.setElementAt(list.elementAt(next), size - 1);
      // Swap
      list.setElementAt(object, next);
    }
  }

  /**
   * Stop thread and threaded requests.
   */
  public void stop() {
    // Setting finished as well makes the draw thread return and input stop, not only the poll
    // loop.
    stopped = true;
    finished = true;
  }

  /**
   * Retrieves numbers from server in multiplayer mode.
   */
  public void run() {
    // Ends on destroy/disconnect
    while (!stopped) {
      try {
        // While finished is true the loop waits for a new room ball list; once the list loads, the
        // loop polls game status instead.
        if (finished) {
          Vector response = null;
          // Three tries with the room join command; the third failure goes to the outer catch.
          for (int i = 0; i < 3; i++) try {
            response = HttpClient.request(Bingo.serverUrl, "c=j", new String[] { game.version, game.loginName, game.roomName });
          break;
          } catch (final Throwable t) {
            if (i == 2) throw t; // Throw maxretries reached
          }
          // The first reply field sets the poll delay; a value of 1000 makes the loop sleep 3000
          // ms between polls.
          sleepInterval = Integer.parseInt(response.elementAt(0).toString()) * 3;
          String key = response.elementAt(1).toString();
          // A reply over 100 characters is read as the comma-separated ball list; a shorter reply
          // is put into the game-over text as its {0} value.
          if (key.length() > 100) { // Numbers
            resetGame();
            finished = false;
            // The server list replaces any local order, and it is not shuffled here.
            numbers.removeAllElements();
            final TextTokenizer tok = new TextTokenizer();
            tok.reset(key, ",");
            while (tok.hasMoreTokens())
              numbers.addElement(new Integer(Integer.parseInt(tok.nextToken())));
            // Brings the board to the front once the ball list is loaded. Setting it again while it is
            // shown would hide it on hosts that send hideNotify after showNotify, and stall the balls.
            if (!isShown())
              Display.getDisplay(game).setCurrent(this);
            // Start ball draw thread
            if (drawThread == null || !drawThread.isAlive()) {
              // Same draw loop as single-player, reading the server's ball order from numbers.
              drawThread = new Thread() {
                public void run() {
                  for (int i = 0, max = numbers.size(); i < max;) {
                    // Game over or stopped
                    if (finished || stopped)
                      return;
                    else if (hidden) {
                      // Yield while hidden to reduce CPU usage
                      Thread.yield();
                      continue;
                    }
                    currentTime = System.currentTimeMillis();
                    // Display new number once the interval has passed
                    if (currentTime - lastCallTime >= game.sequenceInterval) {
                      lastCallTime = currentTime;
                      Integer number = (Integer)numbers.elementAt(i);
                      // Remove top number if array is full
                      if (recentCalls.size() == 3)
                        recentCalls.removeElementAt(0);
                      // Track last three numbers
                      recentCalls.addElement(number);
                      recentCount += 1;
                      i++;
                    }
                    // Redraw
                    repaint();
                    try {
                      Thread.sleep(400);
                    } catch (Exception e) {}
                  }
                  // When every server ball has been called, the server is told to end the room, up
                  // to three tries, with failures only logged.
                  if (multiplayer)
                    try {
                      for (int i = 0; i < 3; i++) try {
                        // Force server to end room, since all balls have been called
                        HttpClient.request(Bingo.serverUrl, "c=b", new String[] { game.version, "Nobody", game.roomName });
                      break;
                      } catch (final Throwable t) {
                        if (i == 2) throw t; // Throw maxretries reached
                      }
                    } catch (final Throwable t) {
                      // Skip if connection fails
                      t.printStackTrace();
                    }
                  else if (!finished) {
                    finished = true;
                    message = Bingo.strings.getString("gameover.textSingleLose");
                    repaint();
                  }
                }
              };
              drawThread.start();
            }
          } else {
            // Clearing the overlay lets the game-over text show in place of any win picture.
            overlayImage = null;
            message = HttpClient.replace(Bingo.strings.getString("gameover.textMulti"), "{0}", key);
            repaint();
          }
          response = null;
          key = null;
        } else {
          Vector response = null;
          for (int i = 0; i < 3; i++) try {
            // Status poll: the reply's first field is "ok" while play goes on, and otherwise
            // carries the name put into the game-over text.
            response = HttpClient.request(Bingo.serverUrl, "c=s", new String[] { game.version, game.loginName, game.roomName });
          break;
          } catch (final Throwable t) {
            if (i == 2) throw t; // Throw maxretries reached
          }
          final String key = response.elementAt(0).toString();
          // Any other value ends the game locally, and only a reply equal to the player's own
          // login name shows the win picture and sound.
          if (!key.equals("ok")) {
            finished = true;
            message = HttpClient.replace(Bingo.strings.getString("gameover.textMulti"), "{0}", key);
            if (key.equals(game.loginName)) {
              // User won
              try {
                overlayImage = Image.createImage("/win.png");
              } catch (Exception e) {}
              repaint();
              if (soundEnabled)
                playWinSound();
            }
            repaint();
          }
        }
        repaint();
      } catch (final Throwable t) {
        // Any failure after three tries stops both loops and shows a connection error; the loop
        // then sleeps once more and exits because stopped is set.
        t.printStackTrace();
        stop();
        HttpClient.showAlert(Bingo.strings.getString("error.title"),
            Bingo.strings.getString("error.unableToConnect") + " " + t.getMessage() + ". " +
              Bingo.strings.getString("error.tryAgain"), Display.getDisplay(game));
      }
      // Adaptive server polling
      try {
        // Sleeps for the delay from the last ball-list reply, so status polling uses the server's
        // rate.
        Thread.sleep(sleepInterval);
      } catch (Exception e) {}
    }
  }
}
