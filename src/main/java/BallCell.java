/*
 * Draws one bingo board cell and hit-tests taps against it. The constructor marks any number below
 * 1 as the pre-marked free space. paint fills the background by marked state and display color
 * support, then draws either the number, by clipping a window onto the canvas's shared digit
 * strip, or the free-space image. paint also records the bounds that contains later checks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BallCell {

	Integer number;
	byte row;
	byte column;
	/**
	 * Starts true for the free cell, and paint reads it to pick the fill.
	 */
	boolean marked = false;
	boolean selected = false;

	private BingoCanvas canvas;
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * Stays null if the resource fails to load; only the free cell's branch of paint reads it.
	 */
	private Image freeImage;

	public BallCell(Integer number, byte row, byte column, BingoCanvas canvas) {
		this.number = number;
		this.row = row;
		this.column = column;
		this.canvas = canvas;

		if (number.intValue() < 1) {
			marked = true;
		}
		if (freeImage == null)
			try {
				freeImage = Image.createImage("/free_space.png");
			} catch (Throwable t) {
			}
	}

	public void paint(Graphics g, int x, int y, int width, int height) {

		// Remembered so contains tests against where the cell was last drawn.
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		if (marked) {
			if (Display.getDisplay(canvas.game).isColor()) {
				g.setColor(0, 255, 0);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(255, 0, 0);
				g.fillArc(x + 1, y + 1, width - 1, height - 1, 0, 360);
				g.setColor(0x000000);
				g.drawRect(x, y, width, height);
			} else {
				g.setColor(0);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(255, 255, 254);
			}
		} else {
			if (Display.getDisplay(canvas.game).isColor()) {
				g.setColor(0, 255, 0);
			} else
				g.setColor(255, 255, 255);
			g.fillRect(x, y, width + 1, height + 1);
			g.setColor(0);
			g.drawRect(x, y, width, height);
		}
		// number
		if (number.toString().length() == 2) { // double-digit
			// first digit
			int first = Integer.parseInt(number.toString().substring(0, 1));
			g.setClip(x + width / 2 - canvas.digitWidth, y + height / 2 - canvas.digitHeight / 2, canvas.digitWidth,
					canvas.digitHeight);
			// The strip holds equal-width glyphs 0 to 9 side by side, so shifting it left by digit
			// times digitWidth puts that glyph under the clip. For 27, first is 2, so the strip
			// starts two glyph widths left of the clip.
			g.drawImage(canvas.digitsImage, x + width / 2 - canvas.digitWidth - first * canvas.digitWidth, y + height / 2
					- canvas.digitHeight / 2, Graphics.LEFT | Graphics.TOP);
			// second digit
			int second = Integer.parseInt(number.toString().substring(1, 2));
			g.setClip(x + width / 2 + 1, y + height / 2 - canvas.digitHeight / 2, canvas.digitWidth, canvas.digitHeight);
			g.drawImage(canvas.digitsImage, x + width / 2 + 1 - second * canvas.digitWidth, y + height / 2 - canvas.digitHeight
					/ 2, Graphics.LEFT | Graphics.TOP);
		} else { // single-digit
			if (number.intValue() > 0) {
				g.setClip(x + width / 2 - canvas.digitWidth / 2, y + height / 2 - canvas.digitHeight / 2, canvas.digitWidth,
						canvas.digitHeight);
				g.drawImage(canvas.digitsImage, x + width / 2 - canvas.digitWidth / 2 - number.intValue() * canvas.digitWidth,
						y + height / 2 - canvas.digitHeight / 2, Graphics.LEFT | Graphics.TOP);
			} else {
				g.setClip(x + width / 2 - freeImage.getWidth() / 2, y + height / 2 - freeImage.getHeight() / 2,
						freeImage.getWidth(), freeImage.getHeight());
				g.drawImage(freeImage, x + width / 2 - freeImage.getWidth() / 2 - number.intValue()
						* freeImage.getWidth(), y + height / 2 - freeImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
			}
		}
		// Resets the clip to the whole canvas so the selection rectangle and later drawing are not
		// confined to the last glyph.
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		// On monochrome screens the outline uses the color left from the fill: near-white on a
		// marked cell, black on an unmarked one.
		if (selected && !canvas.hasPointerEvents()) {
			if (Display.getDisplay(canvas.game).isColor())
				g.setColor(0, 0, 255);
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
		}
	}

	public boolean contains(int x, int y) {
		// Right and bottom edges are exclusive, so with x 10 and width 20, columns 10 to 29 hit.
		// Before the first paint the width is 0, so nothing hits.
		return x >= this.x && x - this.x < this.width && y >= this.y && y - this.y < this.height;
	}
}
