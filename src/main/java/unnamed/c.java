/*
 * Holds catalogue entries as parallel name, URL and description arrays with a count, a current
 * index, a palette, a title id and a type, plus static image and layout state shared by all
 * instances, and draws one cell of a horizontal icon strip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The "more games" catalogue that Menu.loadMoreGames reads from /mi.
 */
public class c
{
	public int titleId = -1;
	public int type = -1;
	public String url;
	public int count;
	public int index;
	public String[] names;
	public String[] urls;
	public String[] descriptions;
	public int[] palette;

	public static int fontIdx;
	public static int linkCount;
	public static int[] linkLabels;
	public static String[] linkUrls;
	public static Image softkeyImage;
	public static int keyW;
	public static int keyH;
	public static Image splashImage;
	public static int splashW;
	public static String[] lines;
	public static int scrollDelay;
	public static int scrollPos;
	public static int areaW;
	public static int areaH;
	public static Image gameImage;
	public static int gameW;
	public static int gameH;
	public static int gameX;
	public static int gameY;
	public static int barTop;
	public static int barLeft;

	// draws icon N of the strip /mg/softkeyicons.png
	public static void drawSoftkey(Graphics g, int icon, int x, int y, int anchor)
	{
		if (softkeyImage != null)
		{
			// Icon n starts at x = n * keyW in the strip, so icon 2 with keyW 16 is the 16-wide
			// cell at x 32; a null strip draws nothing.
			g.drawRegion(softkeyImage, icon * keyW, 0, keyW, keyH, 0, x, y, anchor);
		}
	}
}
