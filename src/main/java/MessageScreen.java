/*
 * Shows a scrollable message canvas: paint fills an off-screen buffer with a tiled image or a
 * plain color, draws either a centered icon or a bold centered title plus wrapped body text, then
 * copies the buffer to the screen shifted by scrollOffset. drawText records contentHeight while
 * drawing, and keyPressed uses it to limit scrolling, so the limits follow the last paint. Any
 * command, a pointer press or a non-scroll key returns to the previous displayable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageScreen extends Canvas implements CommandListener {
	private Display display;
	private Displayable previous;
	private String title;
	private String text;
	private Image icon;
	private int backgroundColor, foregroundColor;
	private TextWrapper textLayout;
	/**
	 * Scroll step: one default-font line plus the one-pixel gap that drawText adds between lines.
	 */
	private int lineHeight = Font.getDefaultFont().getHeight() + 1;

	/**
	 * Zero or negative; the buffer is drawn this many pixels higher, bringing content further down
	 * into view.
	 */
	private int scrollOffset = 0;
	private Image buffer;
	private Image background;
	private int contentHeight;
	private int viewHeight = 0;

	public MessageScreen(Display display, Displayable previous, String title, String text, Image icon, int backgroundColor, int foregroundColor, Image background, Image buffer) {
		System.gc();

		this.display = display;
		this.previous = previous;
		this.title = title;
		this.text = text;
		this.icon = icon;
		this.backgroundColor = backgroundColor;
		this.foregroundColor = foregroundColor;
		this.background = background;
		this.buffer = buffer;
		setCommandListener(this);	
		addCommand(new Command("OK", Command.BACK, 1));

		// leave room at the bottom when the device has a PTT key
		byte bottomMargin = 1;
		// When key code -50 is named PTT, 11 pixels are kept free at the bottom instead of 1; if
		// getKeyName fails, the margin stays 1.
		try { bottomMargin = (byte) ("PTT".equals(getKeyName(-50)) ? 11 : 1); } catch (Throwable thw) {}

		// viewable area
		viewHeight = getHeight() - bottomMargin;

		if (this.buffer == null) {
			// A buffer passed in by the caller is reused; otherwise one is made two screens tall
			// when the height is above 105 pixels and three screens tall otherwise, e.g. a
			// 100-pixel screen gets 300.
			this.buffer = Image.createImage(getWidth(), getHeight() * ((getHeight() > 105) ? 2 : 3));
		}

		System.gc();
	}


	public void paint(Graphics screen) {
		Graphics g = buffer.getGraphics();
		// paint background
		if (background != null) {
			for (int x = 0; x < buffer.getWidth(); x += background.getWidth())
				for (int y = 0; y < buffer.getHeight(); y += background.getHeight())
					g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		}

		// text color
		g.setColor(foregroundColor);

		// print text
		drawText(g);

		// draw border
		g.setColor(0);
		// The border encloses the whole content when the content is taller than the view.
		g.drawRect(0, 0, getWidth() -1, Math.max(viewHeight, contentHeight) -1);

		// copy to screen
		screen.setClip(0, 0, getWidth(), viewHeight);
		screen.drawImage(buffer, 0, scrollOffset, Graphics.LEFT | Graphics.TOP);
	}


	protected void drawText(Graphics g) {
		if (icon != null)
			g.drawImage(icon, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		else { // text message
			int lineStart = 0;
			contentHeight = 0;

			Font normalFont = g.getFont();

			if (title != null) {
				g.setFont(Font.getFont(normalFont.getFace(), Font.STYLE_BOLD, normalFont.getSize()));

				if (textLayout == null)
					textLayout = new TextWrapper();

				// Lines wrap to the width less 4 pixels for border and margin; nextLine yields
				// each line's end index until it returns a negative value.
				textLayout.init(g.getFont(), title, getWidth() - 4 /* border width + margin */);

				contentHeight = 3;

				for (int lineEnd = textLayout.nextLine(); lineEnd > -1; lineEnd = textLayout.nextLine()) {
					g.drawString(title.substring(lineStart, lineEnd), getWidth() / 2, contentHeight, Graphics.HCENTER | Graphics.TOP);
					contentHeight += g.getFont().getHeight() + 1;
					lineStart = lineEnd;
				}
			}

			if (text != null) {
				g.setFont(normalFont);

				if (textLayout == null)
					textLayout = new TextWrapper();

				textLayout.init(g.getFont(), text, getWidth() - 4 /* border width + margin */);

				lineStart = 0;

				contentHeight += 3;

				for (int lineEnd = textLayout.nextLine(); lineEnd > -1; lineEnd = textLayout.nextLine()) {
					// Line breaks left inside a wrapped line are removed before drawing.
					g.drawString(HttpClient.replace(text.substring(lineStart, lineEnd), "\n", ""), 2, contentHeight, Graphics.LEFT | Graphics.TOP);
					contentHeight += g.getFont().getHeight() + 1;
					lineStart = lineEnd;
				}
			}
		}
	}


	private void dismiss() {
		display.setCurrent(previous);
	}


	/** Command action handler.
	*/
	public void commandAction(Command c, Displayable d) {
		dismiss();
	}


	/** Pointer events listener.
	*/
	protected void pointerPressed(int x, int y) {
		dismiss();
	}


	/** Key hit event handler. Up and down scroll the text, any other key dismisses the screen.
	*/
	protected void keyPressed(int keyCode) {
		if (getGameAction(keyCode) == Canvas.UP || keyCode == KEY_STAR) {
			// up
			if (scrollOffset < 0) {
				// The step is limited so scrollOffset never rises above 0: at -5 with a 14-pixel
				// line it moves only 5, reaching 0.
				int delta = Math.min(lineHeight, -scrollOffset);
				scrollOffset += delta;
			}
		} else if (getGameAction(keyCode) == Canvas.DOWN || keyCode == KEY_POUND) {
			// down
			if (contentHeight + scrollOffset > viewHeight) {
				// The step is limited so the content bottom stops at viewHeight: with content 200,
				// view 150 and offset -40 only 10 pixels remain, giving -50.
				int delta = Math.min(lineHeight, contentHeight + scrollOffset - viewHeight);
				scrollOffset -= delta;
			}
		} else
			dismiss();

		repaint();	
	}

}
