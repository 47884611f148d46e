/*
 * Shows a splash screen with a tiled background image or a solid color, plus a logo, until a key,
 * a tap or the timer dismisses it. Dismissal waits for the midlet to be ready, then shows the
 * return screen and calls checkTrial.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

	private Image background;
	private Image logo;
	private int delay = -1;
	private int bgColor;
	private Bingo midlet;
	private Displayable returnScreen;

	public SplashCanvas(Displayable screen, Image background, Image logo, int delay, int bgColor, Bingo midlet) {
		this.returnScreen = screen;
		this.background = background;
		this.logo = logo;
		this.delay = delay;
		this.midlet = midlet;
		this.bgColor = bgColor;
	}

	protected void paint(Graphics g) {
		if (this.background != null) {
			for (int x = 0; x < getWidth(); x += this.background.getWidth())
				for (int y = 0; y < getHeight(); y += this.background.getHeight())
					g.drawImage(this.background, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(this.bgColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		boolean canShowTitle = (getHeight() > this.logo.getHeight());
		int logoX = getWidth() / 2;
		// If the canvas is not taller than the logo, the logo is pinned to the top instead of
		// centered.
		int logoY = canShowTitle ? getHeight() / 2 : 0;
		g.drawImage(this.logo, logoX, logoY, Graphics.HCENTER | (canShowTitle ? Graphics.VCENTER : Graphics.TOP));
	}

	protected void showNotify() {
		// Each showing with a positive delay starts its own timer thread.
		if (this.delay > 0) {
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	private void dismiss() {
		if(delay == -1)
			return;
		
		// Setting delay to -1 marks the splash as dismissed, so a later timer, key or tap returns
		// early. The loop then polls every 250 ms on the calling thread until midlet.ready.
		delay = -1;
		while (!midlet.ready)
			try {
				Thread.sleep(250);
			} catch (Throwable t) {
			}

		Display.getDisplay(midlet).setCurrent(this.returnScreen);
		this.midlet.checkTrial();
	}

	protected void keyPressed(int keyCode) {
		dismiss();
	}

	protected void pointerPressed(int x, int y) {
		dismiss();
	}

	public void run() {
		if (this.delay > 0) {
			try {
				Thread.sleep(this.delay);
			} catch (Throwable t) {
			}
			// Rechecked after sleeping because a key or tap may already have dismissed the splash.
			if(delay>0)
			dismiss();
		}
	}
}
