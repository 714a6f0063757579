package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The "more games" catalogue that Menu.loadGameConfig reads from /mi.
 */
public class c
{
	public int titleId = -1;
	public int type = -1;
	public String data;
	public int count;
	public int index;
	public String[] labels;
	public String[] hints;
	public String[] extras;
	public int[] palette;

	public static int fontIdx;
	public static int codeCount;
	public static int[] codes;
	public static String[] codeNames;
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
			g.drawRegion(softkeyImage, icon * keyW, 0, keyW, keyH, 0, x, y, anchor);
		}
	}
}
