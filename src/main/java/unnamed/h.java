package unnamed;

import hg.HG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * The game's screen: HG paints it and schedules the next frame itself.
 */
public class h extends Canvas
{
	public h()
	{
		// Full screen mode gives HG the whole display, with no title or soft-key bar.
		setFullScreenMode(true);
	}

	protected void paint(Graphics g)
	{
		HG.paint(g);
	}

	protected void keyPressed(int keyCode)
	{
		HG.setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode)
	{
		HG.setKey(keyCode, false);
	}

	protected void sizeChanged(int w, int h)
	{
		HG.setDisplaySize(w, h);
	}

	protected void hideNotify()
	{
		// Whenever the canvas is hidden, the game is paused.
		HG.instance.pauseApp();
	}
}
