/*
 * Static helper layer for a MIDP game that covers random numbers and integer math, save slots in
 * RMS record stores, sprite, frame, animation and font tables read from one chunked resource file
 * and drawn through Graphics, localized string tables plus a pool of dynamic strings, text
 * wrapping and scrolling text fields, and a sound table that drives a SoundPlayer. All state lives
 * in static fields, so the loaders run first: loadSpriteFile, then loadSpriteImages before sprite
 * drawing, loadLanguage before table strings, and loadSoundTable and loadSoundPlayer before the
 * sound calls. A save is written as beginWrite, then writes to the returned stream, then endWrite,
 * which stamps the size into the 4-byte header that readRecordStream checks. Every store name is
 * getString(0) followed by the slot id.
 */
package unnamed;

import hg.HG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{
	/**
	 * Seeded from the clock when the class loads; seedRandom replaces the seed so that a sequence
	 * can be repeated.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	
	// таблица для быстрого целочисленного корня
	private static final byte[] sqrtTable = new byte[] {
		0,16,22,27,32,35,39,42,45,48,50,53,55,57,
		59,61,64,65,67,69,71,73,75,76,78,80,81,83,
		84,86,87,89,90,91,93,94,96,97,98,99,101,102,
		103,104,106,107,108,109,110,112,113,114,115,116,
		117,118,119,120,121,122,123,124,125,126,-128,
		-128,-127,-126,-125,-124,-123,-122,-121,-120,-119,
		-118,-117,-116,-115,-114,-113,-112,-112,-111,-110,
		-109,-108,-107,-106,-106,-105,-104,-103,-102,-101,
		-101,-100,-99,-98,-97,-96,-96,-95,-94,-93,
		-93,-92,-91,-90,-89,-89,-88,-87,-86,-86,
		-85,-84,-83,-83,-82,-81,-80,-80,-79,-78,
		-78,-77,-76,-75,-75,-74,-73,-73,-72,-71,
		-71,-70,-69,-69,-68,-67,-67,-66,-65,-64,
		-64,-63,-63,-62,-61,-61,-60,-59,-59,-58,
		-57,-57,-56,-55,-55,-54,-53,-53,-52,-52,
		-51,-50,-50,-49,-48,-48,-47,-47,-46,-45,
		-45,-44,-44,-43,-42,-42,-41,-41,-40,-39,
		-39,-38,-38,-37,-37,-36,-35,-35,-34,-34,
		-33,-32,-32,-31,-31,-30,-30,-29,-29,-28,
		-27,-27,-26,-26,-25,-25,-24,-24,-23,-22,
		-22,-21,-21,-20,-20,-19,-19,-18,-18,-17,
		-16,-16,-15,-15,-14,-14,-13,-13,-12,-12,
		-11,-11,-10,-10,-9,-9,-8,-8,-7,-7,
		-6,-6,-5,-5,-4,-4,-3,-3,-2,-2,
		-1
	};

	/**
	 * Callers pass paths that start with '/', which resolve from the archive root; the result is
	 * null when the resource is absent, and loadSpriteFile checks for that.
	 */
	public static InputStream getResourceStream(String path)
	{
		return Runtime.getRuntime().getClass().getResourceAsStream(path);
	}
	
	public static final void seedRandom(long seed)
	{
		random.setSeed(seed);
	}

	/**
	 * Masking clears the sign bit, so the remainder always falls in 0..value-1 even when nextInt
	 * is negative. Any value of 1 or less returns 0 without drawing a number.
	 */
	public static final int randomInt(int value)
	{
		if (value > 1)
			return (random.nextInt() & 0x7fffffff) % value;
		return 0;
	}
	
	/**
	 * Both bounds are inclusive: for low 3 and high 5, randomInt(3) gives 0..2, and adding low
	 * gives 3..5. Reversed bounds return high.
	 */
	public static final int randomBetween(int low, int high)
	{
		if (high < low) return high;
		return randomInt((high - low) + 1) + low;
	}

	/**
	 * Picks one set bit with equal chance by drawing k in 0..count-1 and returning the k-th set
	 * bit counted from bit 0. For bits 0b10110, count is 3; a draw of 1 skips bit 1 and returns 2.
	 * Zero input returns -1.
	 */
	public static final int randomSetBitIndex(int bits)
	{
		int count = bitCount(bits);
		
		if (count == 0)
			return -1;
		
		count = randomInt(count);
		
		for (int i = 0; i < 32; ++i)
		{
			if ((bits & 1) == 1)
			{
				if (count == 0) return i;
				--count;
			}
			// The unsigned shift lets bit 31 be reached and keeps a negative input from being
			// sign-filled.
			bits >>>= 1;
		}

		return -1;
	}
	
	/**
	 * Integer square root: a chain of range tests chooses a shift so that the shifted value
	 * indexes the table, the unsigned table entry is scaled back by a matching shift as a first
	 * estimate, and large inputs are refined with Newton steps. Any negative input returns -1.
	 */
	public static int isqrt(int value)
	{
		int result = value;
		
		// Each bucket is a power-of-two range, and the right shift used with it keeps the table
		// index inside the array for every value in that range.
		if (result >= 65536)
		{
			if (result >= 16777216)
			{
				if (result >= 268435456)
				{
					if (result >= 1073741824)
						result = (sqrtTable[result >> 24] & 0xff) << 8;
					else
						result = (sqrtTable[result >> 22] & 0xff) << 7;
				}
				else if (result >= 67108864)
					result = (sqrtTable[result >> 20] & 0xff) << 6;
				else
					result = (sqrtTable[result >> 18] & 0xff) << 5;

				// Two Newton steps, each (r + 1 + value / r) / 2, are used in the top range, where
				// the scaled seed is coarsest.
				result = (result + 1 + value / result) >> 1;
				result = (result + 1 + value / result) >> 1;
				
				// The Newton steps round upward, so the estimate is lowered by one when its square
				// passes value.
				if (result * result > value)
					--result;
			}
			else
			{
				if (result >= 1048576)
				{
					if (result >= 4194304)
						result = (sqrtTable[result >> 16] & 0xff) << 4;
					else
						result = (sqrtTable[result >> 14] & 0xff) << 3;
				}
				else if (result >= 262144)
					result = (sqrtTable[result >> 12] & 0xff) << 2;
				else
					result = (sqrtTable[result >> 10] & 0xff) << 1;
				
				// In the 2^16..2^24 range the seed is close enough that one Newton step and a
				// single downward check are used.
				result = (result + 1 + value / result) >> 1;

				if (result * result > value) --result;
			}
		}
		else
		{
			// Below 65536 no Newton step runs: the scaled table entry plus one is checked once and
			// lowered if its square is too large; values under 256 index the table directly.
			if (result >= 256)
			{
				if (result >= 4096)
				{
					if (result >= 16384)
						result = (sqrtTable[result >> 8] & 0xff) + 1;
					else
						result = ((sqrtTable[result >> 6] & 0xff) >> 1) + 1;
				}
				else if (result >= 1024)
					result = ((sqrtTable[result >> 4] & 0xff) >> 2) + 1;
				else
					result = ((sqrtTable[result >> 2] & 0xff) >> 3) + 1;
				
				if (result * result > value) --result;
			}
			else if (result >= 0)
				result = (sqrtTable[result] & 0xff) >> 4;
			else
				result = -1;
		}

		return result;
	}

	public static final int square(int v)
	{
		return v * v;
	}

	/**
	 * Doubles 1 once per loop pass, so it returns 2 to the power d for d of 1 or more; the
	 * do-while runs at least once, so d of 0 or less gives 2, and the result depends only on d.
	 */
	public static int powerOfTwo(int p, int d)
	{
		p = 1;
		do { p <<= 1; } while (--d > 0);
		return p;
	}
	
	/**
	 * Java masks shift distances to five bits, so bit 32 tests bit 0 again.
	 */
	public static boolean isBitSet(int value, int bit)
	{
		if ((value & (1 << bit)) != 0) 
			return true; 
		else 
			return false;
	}

	/**
	 * The unsigned shift makes a negative value end after 32 steps with all its set bits counted;
	 * 0b1011 gives 3.
	 */
	public static int bitCount(int value)
	{
		int i;

		for (i = 0; value != 0; value >>>= 1)
		{
			if ((value & 1) != 0)
				++i;
		}
		
		return i;
	}

	/**
	 * Big-endian pair: (0x12, 0x34) gives 0x1234. The cast to short makes the result negative
	 * whenever hi is 0x80 or above.
	 */
	public static short packBytesBE(int hi, int lo)
	{
		return (short)(((hi & 0xff) << 8) | (lo & 0xff));
	}

	/**
	 * The first argument is the low byte: (0x34, 0x12) gives 0x1234. The result stays in 0..65535,
	 * and it is used for the little-endian counts, offsets and UTF-16 characters of the language
	 * files.
	 */
	private static int packBytesLE(int hi, int lo)
	{
		return ((lo & 0xff) << 8) | (hi & 0xff);
	}

	/**
	 * Packs channels into 0xRRGGBB with each masked to 8 bits; pure white alone is replaced by
	 * 0xffffffff, which also sets the top byte.
	 */
	public static int packRgb(int r, int g, int b)
	{
		r = ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
		if (r == 0x00ffffff) r = 0xffffffff;
		return r;
	}

	// имя хранилища сохранений: строка 0 + id
	public static boolean recordExists(int id)
	{
		boolean exists = false;
		RecordStore file = null;
		
		try
		{
			// Opening without the create flag throws when the store is missing, so reaching the
			// next line means the store exists.
			file = RecordStore.openRecordStore(getString(0) + id, false);
			
			exists = true;
		}
		catch (Exception ex1)
		{
		}
		finally
		{
			// A failure while closing is ignored and does not change the result.
			try { file.closeRecordStore(); }
			catch (Exception ex2) { }
		}
		
		return exists;
	}
	
	/**
	 * Does nothing when the slot is absent. Record 1 is deleted only when the store holds exactly
	 * one record, and the store is closed before deleteRecordStore because RMS refuses to delete a
	 * store that is still open. Errors are ignored.
	 */
	public static final void deleteSave(int id)
	{
		if (!recordExists(id)) return;

		try
		{
			RecordStore file = RecordStore.openRecordStore(getString(0) + id, false);
			
			if (file.getNumRecords() == 1)
				file.deleteRecord(1);
			
			file.closeRecordStore();
			RecordStore.deleteRecordStore(getString(0) + id);
		}
		catch (Throwable thr) { }
	}
	
	/**
	 * Record 1 holds a 2-byte big-endian slot id, a 2-byte total length that counts the header,
	 * and then the payload. For id 3 and a 20-byte record the header is 00 03 00 14 and the stream
	 * covers the 16 payload bytes. Any mismatch or failure gives null, and a slot id above 65535
	 * can never match the 16-bit field.
	 */
	public static DataInputStream readRecordStream(int id)
	{
		DataInputStream stream = null;
		RecordStore file = null;
		
		try
		{
			byte[] record = null;
			
			file = RecordStore.openRecordStore(getString(0) + id, false);
			// A missing record 1 throws, and the catch turns that into a null result.
			if ((record = file.getRecord(1)) != null)
			{
				// заголовок: fileIdent(2), fileSize(2)
				if (record.length >= 4)
				{
					int fileIdent = ((record[0] & 0xff) << 8) | (record[1] & 0xff);
					
					if (fileIdent == id)
					{
						int fileSize = ((record[2] & 0xFF) << 8) | (record[3] & 0xFF);
						
						if (fileSize == record.length)
						{
							stream = new DataInputStream(new ByteArrayInputStream(record, 4, fileSize - 4));
						}
					}
				}
			}
		}
		catch (Exception ex1)
		{
			stream = null;
		}
		finally
		{
			try
			{
				if (file != null)
					file.closeRecordStore();
			}
			catch (Exception ex2) { }
		}

		return stream;
	}

	/**
	 * Shared between beginWrite and endWrite, so only one save can be built at a time; calling
	 * beginWrite again drops the unfinished one.
	 */
	private static ByteArrayOutputStream recordBuffer = null;

	/**
	 * Writes the low 16 bits of id big-endian plus two zero bytes that reserve the size field; the
	 * caller writes the payload into the returned stream before calling endWrite.
	 */
	public static DataOutputStream beginWrite(int id)
	{
		recordBuffer = new ByteArrayOutputStream();
		
		recordBuffer.write((id >> 8) & 0xff);
		recordBuffer.write(id & 0xff);
		recordBuffer.write(0);
		recordBuffer.write(0);
		
		return new DataOutputStream(recordBuffer);
	}

	/**
	 * Returns false when no beginWrite is pending. The id is read back from the buffer, not passed
	 * in, and the size field gets the low 16 bits of the full record length, so a record longer
	 * than 65535 bytes fails the length check in readRecordStream.
	 */
	public static boolean endWrite()
	{
		if (recordBuffer == null) return false;
		
		try
		{
			if (recordBuffer.size() < 4) return false;
			
			byte[] record = recordBuffer.toByteArray();
			int size = record.length;
			int id = ((record[0] & 0xff) << 8) | (record[1] & 0xff);
			
			record[2] = (byte)(size >> 8);
			record[3] = (byte)(size);
			
			// Cleared before the store write, so the session ends even if that write fails, and a
			// repeated endWrite returns false.
			recordBuffer = null;
			
			return writeRecord(id, record);
		}
		catch (Throwable thr)
		{
			return false;
		}
	}
	
	/**
	 * Opens or creates the slot store. A new store first gets a one-byte placeholder so that
	 * record 1 exists for setRecord. The write needs free space of at least twice the record
	 * length; otherwise it returns false without writing.
	 */
	private static boolean writeRecord(int id, byte[] record)
	{
		boolean success = true;
		boolean newEmptyFile = false;
		RecordStore file = null;

		try
		{
			file = RecordStore.openRecordStore(getString(0) + id, true);
			
			// если записи еще нет (файл только что создан)
			if (file.getNumRecords() < 1)
			{
				// Only the first byte of record is stored here; setRecord below replaces it with
				// the full record.
				file.addRecord(record, 0, 1);
				newEmptyFile = true;
			}

			if (file.getSizeAvailable() < record.length << 1)
				success = false;
			else
			{
				file.setRecord(1, record, 0, record.length);
				// Once the real data is written the new store is kept; if the space check failed,
				// the placeholder store is deleted after closing.
				newEmptyFile = false;
			}
		}
		catch (Exception ex)
		{
			success = false;
		}
		
		if (file != null)
		{
			try
			{
				// The store is closed first because deleteSave opens it again and then deletes it.
				file.closeRecordStore();
				// пустой новый файл удаляем
				if (newEmptyFile)
					deleteSave((short)id);
			}
			catch (Exception ex) { }
		}
		
		return success;
	}

	public static void clearScreen(Graphics g, int color)
	{
		g.setColor(color);
		// screenWidth and screenHeight must already be set, as the fill covers exactly that area
		// from the origin.
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void setScreenClip(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	// рамка из кусков спрайта 175, с заливкой фона или без
	public static void drawBorderedBox(Graphics g, int x, int y, int width, int height, int spriteSet, int bgColor)
	{
		// Sprite 175 is used as a 3x3 grid of tiles; frame codes put the column in the low nibble
		// and the row in the next, so 0, 1 and 2 are the top row, 16, 17 and 18 the middle and 32,
		// 33 and 34 the bottom.
		short spriteW = spriteData[175][0];
		short spriteH = spriteData[175][1];
		
		// The right column and bottom row start one tile before the far edge, so their tiles end
		// exactly at x + width and y + height.
		int rightX = x + width - spriteW;
		int bottomY = y + height - spriteH;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipRight = clipX + clipW;
		int clipH = g.getClipHeight();
		int clipBottom = clipY + clipH;
		
		// Intersects the box with the caller's clip. The width shrinks only by how far the box
		// runs past the clip's right edge: for x 10, width 100 and a clip ending at 80, boxClipW
		// is 70.
		int boxClipX = clipX >= x ? clipX : x;
		int boxClipY = clipY >= y ? clipY : y;
		int boxClipW = clipRight >= x + width ? width : width - (x + width - clipRight);
		int boxClipH = clipBottom >= y + height ? height : height - (y + height - clipBottom);
		
		// если рамка не обрезана, крайний столбец/строка не входят в отсечение
		int innerClipW = width == boxClipW ? width - spriteW : boxClipW;
		int innerClipH = height == boxClipH ? height - spriteH : boxClipH;
		
		g.setClip(boxClipX, boxClipY, boxClipW, boxClipH);
		
		// левый верхний угол
		drawSpriteFrame(g, x, y, 175, 0);
		
		// The narrowed clip stops the repeated edge tiles from overdrawing the bottom corner when
		// the height is not a multiple of the tile height.
		g.setClip(boxClipX, boxClipY, innerClipW, innerClipH);

		// левый край
		int fillY = y + spriteH;
		
		// The do-while draws at least one edge tile even when the box is only two tiles tall.
		do
		{
			drawSpriteFrame(g, x, fillY, 175, 16);
		}
		while ((fillY += spriteH) < bottomY);
		
		g.setClip(boxClipX, boxClipY, boxClipW, boxClipH);

		// левый нижний угол
		drawSpriteFrame(g, x, bottomY, 175, 32);
		
		int fillX = x + spriteW;
		
		// A bgColor of -1 fills the inside with the middle tile; any other value fills a rectangle
		// and draws only the top and bottom edge tiles.
		if (bgColor == -1)
		{
			// середина рисуется кусками спрайта
			do
			{
				drawSpriteFrame(g, fillX, y, 175, 1);
				
				g.setClip(boxClipX, boxClipY, innerClipW, innerClipH);

				fillY = y + spriteH;
				
				do
				{
					drawSpriteFrame(g, fillX, fillY, 175, 17);
				}
				while ((fillY += spriteH) < bottomY);
				
				g.setClip(boxClipX, boxClipY, boxClipW, boxClipH);
				
				drawSpriteFrame(g, fillX, bottomY, 175, 33);
			}
			while ((fillX += spriteW) < rightX);
		}
		else
		{
			// Inner area after removing one tile on each side; the fill is skipped when the box is
			// two tiles or less in either direction.
			int w = width - (spriteW << 1);
			int h = height - (spriteH << 1);
			
			if (w > 0 && h > 0)
			{
				g.setColor(bgColor);
				g.fillRect(x + spriteW, y + spriteH, w, h);
			}
			
			// Only the width is narrowed, so the top and bottom tiles can reach their full height.
			g.setClip(boxClipX, boxClipY, innerClipW, boxClipH);
			
			// верхняя и нижняя границы
			do
			{
				drawSpriteFrame(g, fillX, y, 175, 1);
				drawSpriteFrame(g, fillX, bottomY, 175, 33);
			}
			while ((fillX += spriteW) < rightX);
		}
		
		g.setClip(boxClipX, boxClipY, boxClipW, boxClipH);

		// правый верхний угол
		drawSpriteFrame(g, rightX, y, 175, 2);

		g.setClip(boxClipX, boxClipY, boxClipW, innerClipH);
		
		// правый край
		fillY = y + spriteH;
		
		do
		{
			drawSpriteFrame(g, rightX, fillY, 175, 18);
		}
		while ((fillY += spriteH) < bottomY);
		
		g.setClip(boxClipX, boxClipY, boxClipW, boxClipH);

		// правый нижний угол
		drawSpriteFrame(g, rightX, bottomY, 175, 34);

		// Restores the caller's clip exactly as it was on entry.
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	/**
	 * Draws 45-degree lines two pixels apart that run down and to the left, first from points on
	 * the top edge and then from points on the right edge; any line that would pass the bottom is
	 * cut there.
	 */
	public static void drawStripes(Graphics g, int x, int y, int w, int h)
	{
		int bottomY = y + h;
		int i;
		int z;
		int vx, vy, vx2, vy2;
		
		// диагональные линии от верхнего края
		z = w + (w & 1);
		
		for (i = z - 2; i >= 0; i -= 2)
		{
			vx = x + i;
			vy = y;
			vy2 = y + i;
			vx2 = x;
			
			// обрезка снизу
			if (vy2 > bottomY)
			{
				// Moving the end point right by the overshoot keeps the line at 45 degrees while
				// ending it on the bottom edge.
				vx2 += (vy2 - bottomY);
				vy2 = bottomY;
			}
			
			g.drawLine(vx, vy, vx2, vy2);
		}
		
		// диагональные линии от правого края
		z = h + (w + h & 1);
		
		for (i = z - 2; i >= 0; i -= 2)
		{
			vx = x + w;
			vy = y + i;
			vy2 = y + i + w;
			vx2 = x;

			if (vy2 > bottomY)
			{
				vx2 += (vy2 - bottomY);
				vy2 = bottomY;
			}

			g.drawLine(vx, vy, vx2, vy2);
		}
	}

	/** INT */
	private static int[] intValues = null;

	/**
	 * Reads the integer table filled by loadSpriteFile; it is null until that chunk has been read.
	 */
	public static int getInt(int index)
	{
		return intValues[index];
	}
	
	/**
	 * Percent 0 gives color1 and 100 gives color2.
	 */
	public static int blendColor(int color1, int color2, int percent)
	{
		return blendColorScaled(color1, color2, percent, 100);
	}

	/**
	 * Interpolates each 8-bit channel linearly and drops the top byte. For black to 0xFF0000 with
	 * val 1 and complete 2, red is 255 * 1 / 2 = 127, giving 0x7F0000. A complete of 0 throws
	 * ArithmeticException.
	 */
	public static int blendColorScaled(int color1, int color2, int val, int complete)
	{
		int r1 = (color1 >> 16) & 0xFF;
		int g1 = (color1 >> 8) & 0xFF;
		int b1 = (color1) & 0xFF;
		
		int r2 = (color2 >> 16) & 0xFF;
		int g2 = (color2 >> 8) & 0xFF;
		int b2 = (color2) & 0xFF;

		int r = r1 + (((r2 - r1) * val) / complete);
		int g = g1 + (((g2 - g1) * val) / complete);
		int b = b1 + (((b2 - b1) * val) / complete);
		
		return (r << 16) | (g << 8) | b;
	}
	
	/** Fonts */
	private static Font[] fonts = null;
	/**
	 * Per font: [0] and [1] are x and y offsets that drawText adds, [2] is extra height added
	 * once, and [3] is the line height that getFontHeight returns.
	 */
	private static int[][] fontMetrics = null;
	/**
	 * The font last applied by setFontIndex, or -1 when the default font is in use.
	 */
	private static int fontIndex = -1;

	public static Font getFontAt(int index)
	{
		// Any missing table or out-of-range index, -1 included, falls back to the platform default
		// font.
		if (fonts == null || index >= fonts.length || index < 0)	
			return Font.getDefaultFont();
		else
			return fonts[index];
	}
	
	public static int getFontIndex()
	{
		return fontIndex;
	}

	public static void setFontIndex(Graphics g, int index)
	{
		if (fonts == null || index >= fonts.length || index < 0)
		{
			fontIndex = -1;
			g.setFont(Font.getDefaultFont());
		}
		else
		{
			fontIndex = index;
			g.setFont(fonts[index]);
		}
	}

	/**
	 * Sums per-character widths; an empty string gives 0.
	 */
	public static int stringWidth(String string, Font font)
	{
		int w = 0;
		
		for (int i = string.length(); --i >= 0;)
			w += font.charWidth(string.charAt(i));
		
		return w;
	}
	
	public static int getFontHeight(int font)
	{
		if (fonts == null || font >= fonts.length || font < 0) 
			return Font.getDefaultFont().getHeight();
		// The stored height already includes the [2] extra added by adjustFontMetrics.
		return fontMetrics[font][3];
	}
	
	/** Sprite info и Image's */
	private static Image[] images = null;
	/**
	 * Twelve shorts per sprite: [0] and [1] tile width and height, set when the image loads; [2]
	 * and [3] grid columns and rows; [4] default anchor; [5] and [6] draw offsets; [7] flags, low
	 * nibble the file format; [8] group bits; [9] active bits; [10] source sprite; [11] extra
	 * byte. A null slot means no sprite.
	 */
	private static short[][] spriteData = null;
	/**
	 * Seven shorts per frame: width, height, source x, source y, x and y draw offset, then the
	 * transform for drawRegion.
	 */
	private static short[] frameData = null;
	
	/**
	 * Each sequence holds a value added to the start time unless it is -1, the id of the sequence
	 * that follows, and then the frame codes from position 2 on.
	 */
	private static short[][] animTable = null;
	/**
	 * When not -1, loadSpriteImages takes the source-image path for every sprite; it is reset to
	 * -1 after each load.
	 */
	private static short preloadSprite = -1;
	
	/**
	 * For fonts whose file height is -1, draws a sample string in black at (7, 7) on a white
	 * offscreen image, scans the pixels for the ink bounds, and turns them into offsets and a line
	 * height. Every font then gets its [2] extra added to [3].
	 */
	private static void adjustFontMetrics()
	{
		int fontCount = fonts.length;
		int width;
		int height;
		int[] argb = null;
		Graphics imgGraphics = null;
		Image imgFont = null;
		
		for (int i = 0; i < fontCount; ++i)
		{
			// высота не указана - вычисляем по отрисованной строке
			if (fontMetrics[i][3] == -1)
			{
				// The 7-pixel margin on each side fits the sample drawn at (7, 7); the image is
				// sized from font 0 and reused for later fonts.
				height = fonts[0].getHeight() + 14;
				width = fonts[0].stringWidth("\u00c4g)") + 14;
				
				if (imgFont == null)
				{
					argb = new int[width * height];
					imgFont = Image.createImage(width, height);
					imgGraphics = imgFont.getGraphics();
				}
				
				imgGraphics.setColor(0x00ffffff);
				imgGraphics.fillRect(0, 0, width, height);
				
				imgGraphics.setFont(fonts[i]);
				imgGraphics.setColor(0);
				imgGraphics.drawString("\u00c4g)", 7, 7,  Graphics.LEFT | Graphics.TOP);
				
				int minX = -1;
				int minY = -1;
				int maxY = -1;
				imgFont.getRGB(argb, 0, width, 0, 0, width, height);

				// Pixel 0 lies in the margin, so it gives the background, and the scan can start
				// at index 1.
				int background = argb[0] & 0x00ffffff;
			
				// границы нарисованной строки
				for (int j = 1; j < argb.length; ++j)
				{
					int row = j / width;
					int col = j % width;
					if ((argb[j] & 0x00ffffff) != background)
					{
						if (col < minX || minX == -1)
							minX = col;
						if (row < minY || minY == -1)
							minY = row;
						if (row > maxY || maxY == -1)
							maxY = row;
					}
				}
			
				int textHeight = maxY - minY;
				
				int factor = 0;

				// For a font height of 16 with ink on rows 3 to 12, textHeight 9 pads to 15 with
				// factor 3, and the y offset grows by 7 - 3 + 3 = 7.
				if (textHeight < fonts[i].getHeight())
				{
					factor = (fonts[i].getHeight() - textHeight) / 2;
					textHeight = textHeight + (2 * factor);
				}
				
				// Added with +=, so any offsets read from the file act as extra adjustments on top
				// of the measured ones.
				fontMetrics[i][0] += 7 - minX;
				fontMetrics[i][1] += (7 - minY) + factor;
				fontMetrics[i][3] = textHeight;
			}
			
			fontMetrics[i][3] = fontMetrics[i][3] + fontMetrics[i][2];
		}
		
		System.gc();
	}
	
	/**
	 * After two header shorts the file is a run of chunks, each an id short and a size short
	 * followed by its body, ending at id -1. Known ids are parsed and the others are skipped by
	 * size. Any read error ends the load silently, leaving the tables parsed up to that point.
	 */
	public static void loadSpriteFile(String file)
	{
		InputStream resourceStream = null;
		
		if ((resourceStream = getResourceStream(file)) == null)
			return;
		
		try
		{
			DataInputStream infile = new DataInputStream(resourceStream);
			
			short signature = infile.readShort();
			short version = infile.readShort();
			
			if (signature == 18260 || version == 1281)
			{
				short chunkIdent;
				
				// An end of file before the -1 id throws EOFException, which the catch absorbs.
				while ((chunkIdent = infile.readShort()) != -1)
				{
					short chunkSize = infile.readShort();
					
					switch (chunkIdent)
					{
						case 16718: // таблица анимаций
						{
							short sequences = infile.readShort();
	
							animTable = new short[sequences][];
							
							for (int i = 0; i < sequences; ++i)
							{
								short length = infile.readShort();
								// length + 2 shorts are read per sequence, so the count word
								// itself is not stored.
								short[] animation = animTable[i] = new short[length + 2];
								
								for (int j = 0; j < length + 2; ++j)
									animation[j] = infile.readShort();
							}
							break;
						}
						case 17231: // целые значения
						{
							short count = infile.readShort();
							intValues = new int[count];
							
							for (int i = 0; i < count; ++i)
								intValues[i] = infile.readInt();
							
							break;
						}
						case 17998: // шрифты
						{
							short count = infile.readShort();
							fonts = new Font[count];
							fontMetrics = new int[count][4];
							
							for (int i = 0; i < count; ++i)
							{
								byte style;
								
								// The masks 0x60, 7 and 0x18 pick out the bits that the MIDP face,
								// style and size constants use, so the byte holds those constants
								// OR'ed together.
								if ((style = infile.readByte()) == -1)
									fonts[i] = Font.getDefaultFont();
								else
									fonts[i] = Font.getFont(style & 0x60, style & 7, style & 0x18);

								// смещения и высота шрифта
								fontMetrics[i][0] = infile.readByte();
								fontMetrics[i][1] = infile.readByte();
								fontMetrics[i][2] = infile.readByte();
								fontMetrics[i][3] = infile.readByte();
							}
							
							// Runs as soon as the font chunk is read, as it needs the Font objects
							// and the raw metrics.
							adjustFontMetrics();
							break;
						}
						case 18004: // кадры, по 7 значений на кадр
						{
							short frames = infile.readShort();
							
							frameData = new short[frames * 7];
							
							for (int i = 0; i < frames; ++i)
							{
								// The file order is source x, source y, width, height, offsets and
								// transform, while storage puts width and height first.
								int offset = i * 7;
								
								frameData[offset + 2] = infile.readShort();
								frameData[offset + 3] = infile.readShort(); 
								frameData[offset] = infile.readShort();
								frameData[offset + 1] = infile.readShort();
								frameData[offset + 4] = infile.readShort();
								frameData[offset + 5] = infile.readShort();
								frameData[offset + 6] = (short)infile.readByte();
							}
							break;
						}
						case 18772: // описания спрайтов
						{
							short numSpr = infile.readShort();
							spriteData = new short[numSpr][];
							images = new Image[numSpr];

							for (int i = 0; i < numSpr; ++i)
							{
								// -1 leaves the slot null, so hasSprite reports false for it.
								short pixelMask = (short)infile.readByte();
								
								if (pixelMask == -1)
									continue;
								
								short[] sprite = spriteData[i] = new short[12];
								
								// The flag byte moves to the high byte; for sprites with their own
								// data the low nibble later receives the format.
								pixelMask = (short)(pixelMask << 8);
								
								if ((pixelMask & 0x200) != 0)
								{
									// спрайт берет данные и картинку другого спрайта
									short source = infile.readShort();
									// Copies the whole description of the source, which must
									// appear earlier in this chunk; a later or empty source makes
									// arraycopy throw, and that ends the load.
									System.arraycopy(spriteData[source], 0, sprite, 0, sprite.length);
									sprite[7] |= pixelMask;
									sprite[10] = source;
								}
								else
								{
									byte format = infile.readByte();
									byte imgSets = infile.readByte();
									
									sprite[7] = (short)(pixelMask | format);
									sprite[2] = (short)((imgSets >> 4) & 0x0f);
									sprite[3] = (short)(imgSets & 0x0f);
									sprite[4] = (short)infile.readByte();
									sprite[5] = infile.readShort();
									sprite[6] = infile.readShort();
									sprite[8] = infile.readShort();
									
									if ((pixelMask & 0x100) != 0)
									{
										sprite[10] = infile.readShort();
										sprite[11] = (short)infile.readByte();
									}
								}
							}
							break;
						}
						case 20556:
							infile.skip(chunkSize);
							break;
						default:
							infile.skip(chunkSize);
							break;
					}
				}
			}
		}
		catch (Throwable thr)
		{
		}
		finally
		{
			try { resourceStream.close(); }
			catch (Throwable thr2) { }
		}
	}
	
	/**
	 * Passing true sets bit 1 of [9] so loadSpriteImages will load the image; false clears [9] so
	 * the next load drops it. For a sprite that shares another's image and has none yet, the
	 * source's image is dropped and its [9] gets bit 2, forcing a reload.
	 */
	public static void setSpriteActive(int id, boolean loadImg)
	{
		short[] rdata;
		
		if (id < 0 || (rdata = spriteData[id]) == null)
			return;
		
		if (loadImg)
		{
			// спрайт с общей картинкой: исходный спрайт помечается на перезагрузку
			if (images[id] == null && (rdata[7] & 0x300) != 0 && rdata[10] != id)
			{
				short sourceID = rdata[10];
				spriteData[sourceID][9] |= 2;
				images[sourceID] = null;
			}

			rdata[9] |= 1;
			return;
		}

		rdata[9] = 0;
	}
	
	/**
	 * Applies setSpriteActive to every sprite whose [8] group bits share a bit with flag.
	 */
	public static void lockSpritesByFlag(int flag, boolean locked)
	{
		int id = spriteData.length;
		short[] spriteInfo;
		
		while (--id >= 0)
		{
			if ((spriteInfo = spriteData[id]) != null && (spriteInfo[8] & flag) != 0)
			{
				setSpriteActive(id, locked);
			}
		}
	}

	/**
	 * First drops the image of every sprite whose [9] is 0 and runs gc, then loads each active
	 * sprite that has no image. With progress set, it reports 33..65: at index 50 of 100 sprites
	 * it sends 50 * 33 / 100 + 33 = 49.
	 */
	public static void loadSpriteImages(boolean progress)
	{
		short[] sprInfo;
		
		// выгружаем неиспользуемые картинки
		for (int i = 0; i < images.length; ++i)
		{
			if ((sprInfo = spriteData[i]) != null && sprInfo[9] == 0)
				images[i] = null;
		}
		
		System.gc();
		
		int imgIdx = 0;
		
		try
		{
			for (; imgIdx < spriteData.length; ++imgIdx)
			{
				if ((sprInfo = spriteData[imgIdx]) == null) continue;
				
				short sprInMask = sprInfo[7];
		
				if (sprInfo[9] != 0 && images[imgIdx] == null)
				{
					Image imgTemp = null;
					
					try
					{
						// Sprites with no flags, or that name themselves as source, load their own
						// file.
						if (sprInMask == 0 || sprInfo[10] == imgIdx)
							imgTemp = Image.createImage(getImagePath(imgIdx));
						
						// Flag 0x200 takes whatever image the source slot holds at this point in
						// the pass, which may still be null.
						if ((sprInMask & 0x200) != 0)
						{
							imgTemp = images[sprInfo[10]];
						}
						else if (((sprInMask & 0x100) != 0 && sprInfo[11] != -1) || preloadSprite != -1)
						{
							short originID = sprInfo[10];
							
							if (images[originID] == null)
								imgTemp = Image.createImage(getImagePath(originID));
							else
								imgTemp = images[originID];
						}
					}
					catch (Throwable thr1) { }
					
					// The tile size is the image size divided by grid columns and rows; when the
					// image is null the old [0] and [1] stay.
					if (imgTemp != null)
					{
						sprInfo[0] = (short)(imgTemp.getWidth() / spriteData[imgIdx][2]);
						sprInfo[1] = (short)(imgTemp.getHeight() / spriteData[imgIdx][3]);
					}
					
					images[imgIdx] = imgTemp;
				}
				
				if (progress)
					HG.setLoadProgress(imgIdx * 33 / images.length + 33);
			}
		}
		catch (Throwable thr2)
		{
		}
		finally
		{
			preloadSprite = -1;
		}
	}
	
	/**
	 * Pads the id to three digits and adds an extension from the format nibble: sprite 7 as PNG
	 * gives "/007.png" and sprite 123 as JPEG gives "/123.jpg". Other format values get no
	 * extension.
	 */
	private static String getImagePath(int sprID)
	{
		String fileDirectory = null;
		
		if (sprID < 10)
			fileDirectory = "/00" + sprID;
		else if (sprID < 100)
			fileDirectory = "/0" + sprID;
		else
			fileDirectory = "/" + sprID;
		
		// младшие 4 бита маски - формат файла
		switch (spriteData[sprID][7] & 0x0f)
		{
		case 0:
			fileDirectory += ".png";
			break;
		case 1:
			fileDirectory += ".jpg";
			break;
		}
		
		return fileDirectory;
	}
	
	public static boolean hasSprite(int sprID)
	{
		if (spriteData[sprID] != null) 
			return true; 
		else 
			return false;
	}
	
	public static int getSpriteWidth(int sprID)
	{
		return spriteData[sprID][0];
	}

	public static int getSpriteHeight(int sprID)
	{
		return spriteData[sprID][1];
	}

	public static int getSpriteField(int sprID, int field)
	{
		return spriteData[sprID][field];
	}
	
	public static int passThrough(int a, int b)
	{
		return a;
	}
	
	/**
	 * Builds a grid frame code in the layout drawFrameWithFlags decodes, with column a, row b and
	 * transform c; (2, 1, 0) gives 0x12. The values are not masked, so any value above 15 spills
	 * into the next field.
	 */
	public static int packNibbles(int a, int b, int c)
	{
		int packed = 0;
		
		packed |= a;
		packed |= b << 4;
		packed |= c << 8;
		
		return packed;
	}
	
	public static int getFrameWidth(int sprID, int frame)
	{
		int index = decodeFrameIndex(frame);
		int frameW = 0;
		
		// A table frame with stored width 0 takes the sprite's tile width, as do grid codes.
		if (index == -1 || (frameW = frameData[index * 7]) == 0) 
			frameW = spriteData[sprID][0];

		return frameW;
	}
	
	public static int getFrameHeight(int sprID, int frame)
	{
		int index = decodeFrameIndex(frame);
		int frameH = 0;
		
		if (index == -1 || (frameH = frameData[index * 7 + 1]) == 0)
			frameH = spriteData[sprID][1];

		return frameH;
	}
	
	public static int getFrameField(int frame, int field)
	{
		frame = decodeFrameIndex(frame);
		
		// Grid codes have no table entry and give -1.
		if (frame != -1)
			return frameData[frame * 7 + field];
		else
			return -1;
	}
	
	// бит 0x4000 означает индекс в таблице кадров
	private static int decodeFrameIndex(int frame)
	{
		if ((frame & 0x4000) == 0)
			return -1;
		
		// 0x4005 gives table entry 5. Grid codes stay below 0x4000 because their transform field
		// ends at bit 11.
		return frame & 0x3fff;
	}
	
	/**
	 * Draws the whole sheet with the sprite's anchor and offsets; nothing is drawn before its
	 * image is loaded.
	 */
	public static void drawSpriteAt(Graphics g, int x, int y, int sprID)
	{
		Image img = images[sprID];
		
		if (img != null)
		{
			short[] sprite = spriteData[sprID];
			
			g.drawImage(img, x + sprite[5], y + sprite[6], sprite[4]);
		}
	}
	
	public static void drawSpriteFrame(Graphics g, int x, int y, int sprID, int frameID)
	{
		drawFrameWithFlags(g, x, y, sprID, frameID, 0);
	}
	
	/**
	 * Resolves a frame code to a source rectangle and transform, applies alignment by hand because
	 * drawRegion is always called with LEFT|TOP, shifts by the sprite offsets, and skips frames
	 * that lie wholly off the screen.
	 */
	public static void drawFrameWithFlags(Graphics g, int x, int y, int sprID, int frameID, int flags)
	{
		int srcX, srcY;
		short vWidth, vHeight;
		int trans;
		int frameIndex;
	
		if (sprID == -1) return;

		Image img = images[sprID];

		if (img == null || frameID == -1)
			return;

		short[] sprite = spriteData[sprID];
		
		frameIndex = decodeFrameIndex(frameID);
		
		// drawSpriteFrame passes 0, so its frames use the sprite's own anchor from [4].
		if (flags == 0) 
			flags = sprite[4];

		if (frameIndex != -1)
		{
			int offset = frameIndex * 7;
			short frameX = frameData[offset + 2];
			short frameY = frameData[offset + 3];
			
			vWidth = frameData[offset];
			vHeight = frameData[offset + 1];
			trans = frameData[offset + 6];
			x += frameData[offset + 4];
			y += frameData[offset + 5];
			
			// нулевой размер - кадр задан номером в сетке спрайта
			if (vWidth == 0)
			{
				// A zero width in the frame table marks source x and y as a grid column and row,
				// not as pixels.
				vWidth = sprite[0];
				vHeight = sprite[1];
				srcX = vWidth * frameX;
				srcY = vHeight * frameY;
			}
			else
			{
				srcX = frameX;
				srcY = frameY; 
			}
		}
		else
		{
			// биты 0-3: столбец, 4-7: строка, 8-11: трансформация
			vWidth = sprite[0];
			vHeight = sprite[1];
			// Frame 0x213 means column 3, row 1, transform 2.
			srcX = vWidth * (frameID & 0x0f);
			srcY = vHeight * ((frameID >> 4) & 0x0f);
			trans = (frameID >> 8) & 0x0f;
		}

		if (flags != 0)
		{
			// HCENTER wins over RIGHT, and VCENTER over BOTTOM.
			if ((flags & Graphics.HCENTER) != 0) 
				x -= vWidth >> 1;
			else if ((flags & Graphics.RIGHT) != 0) 
				x -= vWidth;
			
			if ((flags & Graphics.VCENTER) != 0) 
				y -= vHeight >> 1;
			else if ((flags & Graphics.BOTTOM) != 0) 
				y -= vHeight;
		}

		int drawX = x + sprite[5];
		int drawY = y + sprite[6];

		// кадр вне экрана не рисуется
		if (drawX > screenWidth - g.getTranslateX()
			|| drawY > screenHeight - g.getTranslateY()
			|| drawX + vWidth - g.getTranslateX() < 0
			|| drawY + vHeight - g.getTranslateY() < 0)
			return;
		
		// trans goes straight to drawRegion, so it must be one of the MIDP Sprite transform
		// values.
		g.drawRegion(img, srcX, srcY, vWidth, vHeight, trans, drawX, drawY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Like the grid path of drawFrameWithFlags but without anchor, offsets or screen culling; the
	 * mask uses the same nibbles.
	 */
	public static void drawTiledSprite(Graphics g, int x, int y, int sprID, int mask)
	{
		int trans = (mask >> 8) & 0x0f;
		int row = (mask >> 4) & 0x0f;
		int column = mask & 0x0f;
	
		if (sprID == -1) return;

		Image img = images[sprID];
		short[] sprInfo = spriteData[sprID];

		if (img != null)
		{
			short sprW = sprInfo[0];
			short sprH = sprInfo[1];
			
			g.drawRegion(img, column * sprW, row * sprH, sprW, sprH, trans, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	// animation[offset]: id, +1: позиция в таблице, +2: время, +3: время конца, +4: кадр
	public static void setAnimation(short[] animation, int offset, int id)
	{
		// Starting a sequence puts the position at 2, its first frame, and sets the end time to
		// [offset + 2] plus the sequence duration unless that is -1. The caller supplies the time
		// in [offset + 2]; -1 stops the animation.
		if (id == -1) 
			animation[offset] = -1;
		else
		{
			short[] animator;
			short frames;

			animator = animTable[id];
			frames = animator[0];
			
			animation[offset + 4] = animator[2];

			if (frames != -1)
			{
				animation[offset + 3] = (short)(animation[offset + 2] + frames);
			}

			animation[offset + 1] = 2;
		}
	
		animation[offset] = (short)id;
	}
	
	/**
	 * Steps to the next frame code. Past the end, the sequence's [1] link decides: a link to
	 * itself loops back to position 2, and any other id starts that sequence. For a table {d, 5,
	 * 10, 11} at position 3, the next position 4 reaches the length 4, so sequence 5 starts.
	 */
	public static void advanceAnimation(short[] animation, int offset)
	{
		short id = animation[offset];
		if (id != -1)
		{
			short[] atable = animTable[id];
			short nextFrame = (short)(animation[offset + 1] + 1);
			
			// конец таблицы
			if (nextFrame >= atable.length)
			{	
				// значение 1 - следующая анимация
				int link = atable[1];

				// ссылка на себя - зацикливание
				if (link == id)
				{
					animation[offset + 1] = 2;
					animation[offset + 4] = atable[2];
				}
				else
					setAnimation(animation, offset, link);
			}
			else
			{
				animation[offset + 4] = atable[nextFrame];
				animation[offset + 1] = nextFrame;
			}
		}
	}

	/**
	 * Font -1 uses the default font with no metric offsets. Alignment is applied by hand and
	 * drawString always gets LEFT|TOP. Effects 1 and 2 draw a hlColor copy one pixel down-right
	 * under the text, effect 3 draws color there and hlColor on top, and other values draw plain
	 * text.
	 */
	public static void drawText(Graphics g, int x, int y, String text, int fontID, int alignment, int effect, int color, int hlColor)
	{
		if (text == null) return;

		Font font;

		if (fontID == -1)
			font = Font.getDefaultFont();
		else
		{
			font = getFontAt(fontID);
			x += fontMetrics[fontID][0];
			y += fontMetrics[fontID][1];
		}
		
		if ((alignment & Graphics.HCENTER) != 0)
			x -= stringWidth(text, font) >> 1;
		else if ((alignment & Graphics.RIGHT) != 0) 
			x -= stringWidth(text, font);

		if ((alignment & Graphics.VCENTER) != 0)
			y -= getFontHeight(fontID) >> 1;
		else if ((alignment & Graphics.BOTTOM) != 0)
			y -= getFontHeight(fontID);

		// Sets the Graphics font only after the width was measured with the same Font object.
		setFontIndex(g, fontID);
		
		switch (effect)
		{
		case 1:
		case 2:
			// тень
			g.setColor(hlColor);
			g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
			break;
		case 3:
			g.setColor(color);
			g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
			g.setColor(hlColor);
			g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
			return;
		}

		g.setColor(color);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}
	
	// рисование числа справа налево спрайтом-цифрами или шрифтом
	public static int drawNumber(Graphics g, int x, int y, int number, int alignment, int sprID)
	{
		int width, height, charWidth;
		int stringWidth = 2;
		
		charWidth = sprID != -1 ? spriteData[sprID][0] : stringWidth("0", getFontAt(0));
		height = sprID != -1 ? spriteData[sprID][1] : getFontHeight(0); 

		boolean sign = false;
		
		if (number < 0)
		{
			number = 0 - number;
			sign = true;
		}
			
		// For LEFT with 123, width 6 and x 10, width becomes 12 and x 22, so the digits land at
		// 22, 16 and 10; RIGHT treats x as the right edge.
		if ((alignment & Graphics.RIGHT) != 0)
			x -= charWidth;
		else 
		{
			int absNumber = number;
			width = 0;
			
			if (sprID != -1)
			{
				while ((absNumber /= 10) > 0)
					width += charWidth;
			}
			else
			{
				while ((absNumber /= 10) > 0)
					width += charWidth;
			}
			
			if ((alignment & Graphics.LEFT) != 0)
				x += width;
			else if ((alignment & Graphics.HCENTER) != 0)
				x += (width - charWidth) / 2;
		}
		
		if ((alignment & Graphics.BOTTOM) != 0)
			y -= height;
		else if ((alignment & Graphics.VCENTER) != 0)
			y -= height / 2;
		
		// Font 0 is set even when sprite digits are drawn.
		setFontIndex(g, 0);
		
		do
		{
			int d = number % 10;
			number /= 10;

			stringWidth += charWidth;

			if (sprID != -1)
			{
				drawFrameWithFlags(g, x, y, sprID, d, Graphics.LEFT | Graphics.TOP);
				x -= charWidth;
			}
			else
			{
				g.drawChar((char)('0' + d), x, y, Graphics.LEFT | Graphics.TOP);
				x -= charWidth;
			}
				
		} while (number > 0);

		if (sign)
		{
			// кадр 10 - знак минуса
			if (sprID != -1)
				drawFrameWithFlags(g, x, y, sprID, 10, Graphics.LEFT | Graphics.TOP);
			else 
				g.drawChar('-', x, y, Graphics.LEFT | Graphics.TOP);
			
			stringWidth += charWidth;
		}
		
		return stringWidth;
	}
	
	// бегущая строка: [6] - смещение прокрутки, [7] - шаг, [12] - задержка перед прокруткой
	public static int[] initTextField(int[] fieldInfo, String text, int font, int x, int y, int width, int height, int alignment, int effect, int color, int hlColor)
	{
		// [0] to [3] are x, y, width and height (font height + 2 when height is 0 or less), [4]
		// the text width, [5] the font height, [8] the alignment and [9] to [11] the effect and
		// colors.
		if (fieldInfo == null)
			fieldInfo = new int[13];
		
		fieldInfo[0] = x;
		fieldInfo[1] = y;
		fieldInfo[2] = width;
		fieldInfo[3] = height > 0 ? height : getFontHeight(font) + 2;
		fieldInfo[4] = stringWidth(text, getFontAt(font));
		fieldInfo[5] = getFontHeight(font);
		fieldInfo[6] = 0;
		// Text wider than the field scrolls 2 pixels per draw and always starts left-aligned.
		fieldInfo[7] = fieldInfo[4] > width ? 2 : 0; 
		fieldInfo[8] = fieldInfo[4] > width ? alignment & ~(Graphics.HCENTER | Graphics.RIGHT) : alignment; 
		fieldInfo[9] = effect;
		fieldInfo[10] = color;
		fieldInfo[11] = hlColor;
		fieldInfo[12] = 1000;
		
		// Text that fits never scrolls; a negative scroll shifts the draw point, so for width 100
		// HCENTER text is centered on x + 50 and RIGHT text ends at x + 100.
		if (fieldInfo[4] <= fieldInfo[2])
		{
			if ((fieldInfo[8] & Graphics.HCENTER) != 0)
				fieldInfo[6] = -(fieldInfo[2] / 2);
			if ((fieldInfo[8] & Graphics.RIGHT) != 0)
				fieldInfo[6] = -fieldInfo[2];
		}

		return fieldInfo;
	}
	
	/**
	 * Clips to the field trimmed to the caller's vertical clip, draws the text shifted left by the
	 * scroll offset, then advances the scroll. The 1000 delay drops by 100 per draw, so scrolling
	 * starts after ten draws; once the offset passes the text width it resets to minus the field
	 * width, so the text comes back in from the right.
	 */
	public static void drawTextField(Graphics g, int[] fieldInfo, String text, int font)
	{
		int x = fieldInfo[0];
		int y = fieldInfo[1];
		int width = fieldInfo[2];
		int height = fieldInfo[3];
		int scroller = fieldInfo[6];

		int newHeight = height;
		int newY = y;
		int newX = x;
						
		if ((fieldInfo[8] & Graphics.VCENTER) != 0)
		{
			newY -= height / 2;
		}

		int screenY = g.getClipY();
		int screenH = g.getClipHeight() + screenY;
		
		// Only the vertical extent is trimmed; the horizontal clip is always the full field width.
		if (screenY > newY)
		{
			screenY -= newY;
			newY += screenY;
			newHeight -= screenY;
		}
				
		if (screenH < newY + newHeight)
		{
			newHeight -= (newY + newHeight) - screenH;
		}
		
		if (newHeight > 0)
		{
			g.setClip(newX, newY, width, newHeight);
			
			drawText(g, x - scroller, y, text, font, fieldInfo[8], fieldInfo[9], fieldInfo[10], fieldInfo[11]);
			
			if (fieldInfo[12] > 0)
				fieldInfo[12] = fieldInfo[12] - 100;
			else
			{
				if ((scroller = scroller + fieldInfo[7]) > fieldInfo[4])
					scroller = -fieldInfo[2];
			}
				
			fieldInfo[6] = scroller;
		}
	}
	
	public static void triggerAction()
	{	
		HG.getSetting(9);
	}
	
	public static void openUrl(String url)
	{
		// A failed platformRequest is ignored, and handleAction runs whether or not a URL was
		// given.
		if (url != null && url.length() > 0)
		{
			try { ((MIDlet)HG.instance).platformRequest(url); } catch (Exception ex) {}
		}
		
		HG.handleAction(4100, 0);
	}

	/**
	 * Screen size that clearScreen, setScreenClip and the frame culling read; it must be set
	 * before drawing.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	
	/** Строки */
	private static byte languageMode = 0;
	// биты групп строк, которые нужно держать загруженными
	private static int keptStringGroups = 0;
	/**
	 * Read from /ldf in mode 1; set to "EN" when reading /ldf fails.
	 */
	private static String languageCode = null;
	
	private static String[][] languageStrings = null;
	/**
	 * Slot of each dynamic string in group 7; slots set to null are reused by addStringToPool.
	 */
	private static Vector stringPool = new Vector();

	// индекс строки: биты 0-15 - номер, 16-22 - группа (7 - динамические), бит 23 - удалить после чтения
	public static String getString(int index)
	{
		int id = index & 0xffff;
		int group = (index & 0x7f0000) >> 16;

		if (group == 7)
		{
			if (id >= 0 && id < stringPool.size())
			{
				String result = (String)stringPool.elementAt(id);
				
				if ((index & 0x800000) != 0)
					releaseString(index);
				
				return result;
			}
			else
				return "null";
		}

		if (languageStrings == null)
		{
			return null;
		}

		if (group >= 0 && group < 7)
		{
			if (languageStrings[group] == null)
			{
				// группа загружается по требованию
				if (HG.stringGroupModes[group] == 4)
				{
					loadLanguageFile(group);
					// The retry happens only after the load succeeded, so it cannot recurse again.
					if (languageStrings[group] != null)
						return getString(index);
				}
				
				return "";
			}
			
			if (id >= 0 && id < languageStrings[group].length) 
			{
				if (languageStrings[group][id] == null)
					return "null";
				else
					return languageStrings[group][id];
			}
			else 
				return "";
		}
		
		return "Illegal macrogroup (" + group + ")";
	}

	/**
	 * /ldf holds a skipped byte, the mode and, in mode 1, a length byte with the code bytes. Mode
	 * 0 builds no tables. A read error sets the code to "EN" but keeps whatever mode was read.
	 */
	public static void loadLanguage()
	{
		DataInputStream stream = null;
		
		try
		{
			stream = new DataInputStream(getResourceStream("/ldf"));
			stream.readByte();
			languageMode = stream.readByte();

			if (languageMode == 1)
			{
				byte[] temp = new byte[stream.read()];
				stream.read(temp);
				languageCode = new String(temp);
			}
		} catch (Exception ex)
		{
			languageCode = "EN";
		} finally
		{
			try
			{
				stream.close();
			} catch (Exception ex)
			{
			}
		}

		if (languageMode == 0)
			return;

		languageStrings = new String[7][];

		refreshLanguages();
	}

	/**
	 * Sets or clears the group's bit; the effect comes on the next refreshLanguages.
	 */
	public static void keepStringGroup(int group, boolean keep)
	{
		if (keep)
			keptStringGroups |= 1 << group;
		else
			keptStringGroups &= ~(1 << group);
	}

	// keeps the string group of a level text loaded from the next refreshLanguages() on
	public static void keepStringGroupOf(int stringId)
	{
		keepStringGroup((stringId & 0x7f0000) >> 16, true);
	}

	public static boolean isLanguageLoaded(int language)
	{
		if (languageStrings[2] != null)
			return true;
		else
			return false;
	}

	/**
	 * Mode 1 groups are always loaded and kept. Any other nonzero mode loads only while the group
	 * is kept. A group that is not kept and not mode 1 is dropped, and mode 0 groups are never
	 * loaded here.
	 */
	public static void refreshLanguages()
	{
		boolean set = false;

		for (int i = 0; i < 7; ++i)
		{
			set = (keptStringGroups & (1 << i)) != 0;

			if (languageStrings[i] == null)
			{
				if (((set && HG.stringGroupModes[i] != 0)
						|| (HG.stringGroupModes[i] == 1)))
					loadLanguageFile(i);
			} else
			{
				if (!set && (HG.stringGroupModes[i] != 1))
					languageStrings[i] = null;
			}
		}
	}

	private static void loadLanguageFile(int index)
	{
		// Builds "/" + code + "." + group name + ".lng"; code EN and group name g give
		// "/EN.g.lng".
		String fileName = "/" + languageCode + "." + HG.stringGroups[index]
				+ ".lng";
		languageStrings[index] = readLanguageTable(fileName);
	}

	/**
	 * Layout: two skipped bytes, an encoding byte, a little-endian count, count + 1 little-endian
	 * offsets, then the string bytes back to back. Offsets 0, 5 and 12 give two strings of 5 and 7
	 * bytes. After a failure the array is still returned, with null entries from the point of
	 * failure on.
	 */
	private static String[] readLanguageTable(String fileName)
	{
		String[] strings = null;
		
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(getResourceStream(fileName));
			stream.read();
			stream.read();
			int encoding = stream.read();

			int i;
			int stringLength;

			// число строк, затем таблица смещений
			int count = packBytesLE(stream.read(), stream.read());
			int[] offsets = new int[count + 1];
			strings = new String[count];
			
			for (i = 0; i < count + 1; ++i)
				offsets[i] = packBytesLE(stream.read(), stream.read());
			
			for (i = 0; i < count; ++i)
			{
				byte[] dataBytes = new byte[stringLength = offsets[i + 1] - offsets[i]];
				
				stream.read(dataBytes, 0, stringLength);
				strings[i] = decodeString(dataBytes, stringLength, encoding);
			}
		} catch (Exception ex)
		{
		} finally
		{
			try
			{
				stream.close();
			} catch (Exception ex)
			{
			}
		}

		return strings;
	}
	
	/**
	 * 0 uses the platform default charset, 1 reads little-endian UTF-16 pairs and drops an odd
	 * last byte, and 2 is modified UTF-8 read with readUTF. Carriage returns become newlines, so
	 * wrapText breaks on them; bytes 41 00 42 00 in mode 1 give "AB".
	 */
	private static String decodeString(byte[] data, int length, int encoding)
	{
		String string = null;
		
		switch (encoding)
		{
		case 0:
			string = new String(data);
			break;
		case 1: // UTF-16 LE
			StringBuffer buffer = new StringBuffer(length / 2);
			
			for (int dataOffset = 0; dataOffset < length - 1; dataOffset += 2)
				buffer = buffer.append((char) packBytesLE(data[dataOffset],
						data[dataOffset + 1]));
			
			string = buffer.toString();
			break;
		case 2: // UTF-8, длина дописывается спереди для readUTF
			byte[] utfData = new byte[data.length + 2];
			utfData[0] = (byte) (length >>> 8);
			utfData[1] = (byte) (length);
			System.arraycopy(data, 0, utfData, 2, length);
			
			try
			{
				string = new DataInputStream(new ByteArrayInputStream(utfData))
						.readUTF();
			} catch (Exception ex)
			{
			}
			break;
		}
		
		return string.replace('\r', '\n');
	}
	
	// пробельные символы
	private static char[] spaceChars = {' ',' ','\t'};
	// символы, после которых можно перенести строку
	private static char[] wrapChars = {'-','.',',','/'};

	// '\\' - следующий символ без обработки, '|' - место мягкого переноса
	public static String[] wrapText(String string, Font font, int lineWidth)
	{
		// stringBuffer holds the current word, with width wordWidth; returnerMe holds the words
		// already placed on the current line, with width accumulatedLineWidth; and vector collects
		// finished lines. A word is placed once a space or wrap character is added, and it keeps
		// that character. At 6 pixels per character and width 30, "ab cd ef" wraps to "ab cd" and
		// "ef", and the space at the break is dropped.
		char[] chars = string.toCharArray();
		int i = 0;
		int j;
		int accumulatedLineWidth = 0;
		int wordWidth = 0;
		boolean direct = false;
		boolean wordFound = false;
		boolean charFound = false;
		boolean hyphenAllowed = false;

		Vector vector = new Vector();
		StringBuffer returnerMe = new StringBuffer();
		StringBuffer stringBuffer = new StringBuffer();

		while (i < chars.length)
		{
			// An escaped character skips the special cases and is not classed as space or wrap
			// character.
			if (direct)
				direct = false;
			else
			{
				switch (chars[i])
				{
				case '\n':
					returnerMe = returnerMe.append(stringBuffer);
					vector.addElement(returnerMe.toString());
					returnerMe.delete(0, returnerMe.length());
					stringBuffer.delete(0, stringBuffer.length());
					accumulatedLineWidth = 0;
					wordWidth = 0;
					wordFound = false;
					charFound = false;
					hyphenAllowed = false;
					++i;
					continue;
				case '\\':
					direct = true;
					++i;
					continue;
				// A soft hyphen point places the word piece before it when that piece plus a
				// hyphen still fits, and enables hyphenation. If the piece does not fit after an
				// earlier point, the line ends with '-' and the '|' is processed again on the new
				// line. The '|' itself is never output.
				case '|':
				{
					int width = font.charWidth('-');
					
					if (stringBuffer.length() > 0)
					{
						if ((accumulatedLineWidth + wordWidth + width) <= lineWidth)
						{
							returnerMe = returnerMe.append(stringBuffer);
							accumulatedLineWidth += wordWidth;
							stringBuffer.delete(0, stringBuffer.length());
							wordWidth = 0;
							hyphenAllowed = true;
						}
						else if (hyphenAllowed)
						{
							returnerMe = returnerMe.append('-');
							vector.addElement(returnerMe.toString());
							returnerMe.delete(0, returnerMe.length());
							accumulatedLineWidth = 0;
							hyphenAllowed = false;
							continue;
						}
					}
					
					++i;
					continue;
				}
				default:
					for (j = 0; j < spaceChars.length; ++j)
					{
						if (chars[i] == spaceChars[j])
						{
							wordFound = true;
							break;
						}
					}
					
					for (j = 0; j < wrapChars.length; ++j)
					{
						if (chars[i] == wrapChars[j])
						{
							charFound = true;
							break;
						}
					}
					break;
				}
			}

			int charWidth = font.charWidth(chars[i]);
			
			// символ не влезает в строку
			if (accumulatedLineWidth + wordWidth + charWidth > lineWidth)
			{
				// A space that overflows ends the line and is dropped.
				if (wordFound)
				{
					returnerMe = returnerMe.append(stringBuffer);
					vector.addElement(returnerMe.toString());
					returnerMe.delete(0, returnerMe.length());
					stringBuffer.delete(0, stringBuffer.length());
					wordWidth = 0;
					accumulatedLineWidth = 0;
					wordFound = false;
					charFound = false;
					hyphenAllowed = false;
					
					++i;
					continue;
				}
				
				// The line ends with '-' and i stays, so the current character is placed again on
				// the new line.
				if (hyphenAllowed && (!charFound || stringBuffer.length() > 0))
				{
					returnerMe = returnerMe.append('-');
					vector.addElement(returnerMe.toString());
					returnerMe.delete(0, returnerMe.length());
					accumulatedLineWidth = 0;
					hyphenAllowed = false;
					continue;
				}
				
				// A word that fits on an empty line moves there whole.
				if (wordWidth + charWidth <= lineWidth)
				{
					vector.addElement(returnerMe.toString());
					returnerMe.delete(0, returnerMe.length());
					accumulatedLineWidth = 0;
				}
				else
				{
					// A word wider than the line is cut: the line and the word so far are each
					// output on their own, and the current character starts a new piece.
					if (returnerMe.length() > 0)
					{
						vector.addElement(returnerMe.toString());
						returnerMe.delete(0, returnerMe.length());
						accumulatedLineWidth = 0;
					}
					
					if (stringBuffer.length() > 0)
					{
						returnerMe = returnerMe.append(stringBuffer);
						vector.addElement(returnerMe.toString());
						returnerMe.delete(0, returnerMe.length());
						stringBuffer.delete(0, stringBuffer.length());
						accumulatedLineWidth = 0;
						wordWidth = 0;
					}
				}
			}

			stringBuffer = stringBuffer.append(chars[i]);
			wordWidth += font.charWidth(chars[i]);

			// A space or wrap character ends the word, so the word is placed on the line with that
			// character.
			if (charFound || wordFound)
			{
				returnerMe = returnerMe.append(stringBuffer);
				accumulatedLineWidth += wordWidth;
				stringBuffer.delete(0, stringBuffer.length());
				wordWidth = 0;
				wordFound = false;
				charFound = false;
				hyphenAllowed = false;
			}

			++i;
		}

		// Flushes the last line; an empty input gives an empty array.
		if (returnerMe.length() + stringBuffer.length() > 0)
		{
			returnerMe = returnerMe.append(stringBuffer);
			vector.addElement(returnerMe.toString());
		}

		String[] returnThis = new String[vector.size()];
		vector.copyInto(returnThis);

		return returnThis;
	}
	
	// замена {ключ} значениями из таблицы
	public static String expandTokens(String source, Hashtable tokens)
	{
		// Scans right to left so that replacing a token leaves the text before it unchanged, and
		// the key can be cut from the original source at the same positions. Unknown keys stay as
		// written, and a value that contains '{' is not expanded again. "{a}{b}" with a mapped to
		// "x" and b to "yy" gives "xyy".
		if (source.indexOf('{') == -1) 
			return source;
		
		StringBuffer buffer = new StringBuffer(source);
		boolean replaced = false;
		int i = buffer.length();
		
		while (--i >= 0)
		{
			if (buffer.charAt(i) == '{')
			{
				int bufferLength = buffer.length();
				
				for (int j = i; j < bufferLength; ++j)
				{
					if (buffer.charAt(j) == '}')
					{
						String token = (String)tokens.get(source.substring(i + 1, j));
						
						if (token != null)
						{
							buffer = buffer.delete(i, j + 1).insert(i, token);
							replaced = true;
						}
						
						break;
					}
				}
			}
		}
		
		return (replaced ? buffer.toString() : source);
	}
	
	/**
	 * Such strings are freed by the first getString that reads them.
	 */
	public static int addString(String string)
	{
		return addStringToPool(string, true);
	}
	
	/**
	 * The index is 0x70000 with the pool slot, plus bit 23 when del is set. The first null slot is
	 * reused: for a pool of s0, null and s2 a string lands in slot 1, giving 0x870001 with del.
	 */
	public static int addStringToPool(String string, boolean del)
	{
		int id;
		int delBit;
		delBit = (del ? 0x800000 : 0);
		
		// сначала проверяем освобожденные индексы
		id = stringPool.size();
		for (int i = 0; i < id; ++i)
		{
			if (stringPool.elementAt(i) == null)
			{
				stringPool.setElementAt(string, i);
				return 0x70000 | delBit | i;
			}
		}

		stringPool.addElement(string);
		return 0x70000 | delBit | id;
	}
	
	/**
	 * Only group 7 indexes inside the pool are freed; the slot turns null and can be handed out
	 * again.
	 */
	public static void releaseString(int index)
	{
		int id = index & 0xffff;
		int group = (index & 0x7f0000) >> 16;
		
		// удалять можно только динамические строки
		if (group != 7 || id < 0 || id >= stringPool.size()) return;

		stringPool.setElementAt(null, id);
	}

	//********************************************************************************************
	//
	// Music methods
	//
	//********************************************************************************************
	// запись звука - 11 int'ов: [0] состояние (0 - играет), [1] флаги, [2] тип, [3] приоритет,
	// [4] группа, [5] следующий звук, [6] параметр, [7] вид, [9] взведен, [10] ссылка на другой звук
	public static int soundCount = 0;
	/**
	 * Eleven ints per sound, entry at sound * 11, laid out as listed above.
	 */
	public static int[] soundTable = null;
	/**
	 * Created by reflection, so it stays null if the class cannot be made, and the calls that
	 * check for null then do nothing.
	 */
	private static SoundPlayer soundPlayer = null;
	/**
	 * The group last passed to playSound, or -1.
	 */
	private static int currentSound = -1;

	/**
	 * The file name is the index, padded to two digits, with an extension from the type slot:
	 * sound 3 of type 1 opens "/03.mid" and sound 12 of type 6 opens "/12.wav". Errors give null.
	 */
	public static InputStream openSoundStream(int sound)
	{
		InputStream rstream = null;
		String ext = null;

		try
		{
			switch (soundTable[sound * 11 + 2])
			{
				case 1:
					ext = ".mid";
					break;
				case 2:
					ext = ".amr";
					break;
				case 4:
					ext = ".mmf";
					break;
				case 6:
					ext = ".wav";
					break;
				case 7:
					ext = ".mp3";
					break;
			}

			rstream = getResourceStream((sound < 10 ? "/0" : "/") + sound + ext);
		}
		catch (Throwable thr) { }
		
		return rstream;
	}
	
	/**
	 * /st holds a count short, then per sound a flags byte; -1 marks an empty entry filled with
	 * defaults, and otherwise type, priority, group, next, an int parameter, kind and link follow.
	 * The state slot starts at -1 and the armed slot at 0.
	 */
	public static void loadSoundTable()
	{
		try
		{
			DataInputStream inf = new DataInputStream(getResourceStream("/st"));
			soundCount = inf.readShort();
			soundTable = new int[soundCount * 11];
			
			for (int i = 0; i < soundCount; ++i)
			{
				int off = i * 11;
				byte soundFlags = inf.readByte();
				
				soundTable[off + 1] = soundFlags;
				
				if (soundFlags != -1)
				{
					soundTable[off + 2] = inf.readByte();
					soundTable[off + 3] = inf.readByte();
					soundTable[off + 4] = inf.readByte();
					soundTable[off + 5] = inf.readByte();
					soundTable[off + 6] = inf.readInt();
					soundTable[off + 7] = inf.readByte();
					soundTable[off + 9] = 0;
					soundTable[off] = -1;
					soundTable[off + 10] = inf.readByte();
				}
				else
				{
					soundTable[off + 1]		= 0;
					soundTable[off + 2]		= -1;
					soundTable[off + 3]		= 0;
					soundTable[off + 4]		= -1;
					soundTable[off + 5]		= -1;
					soundTable[off + 6]		= -1;
					soundTable[off + 7]		= -1;
					soundTable[off + 9]		= 0;
					soundTable[off]			= -1;
					soundTable[off + 10]	= -1;
				}
			}
			inf.close();
		}
		catch (Throwable thr) { }
	}
	
	public static void loadSoundPlayer()
	{
		try
		{
			soundPlayer = (SoundPlayer)Class.forName("unnamed.SoundPlayer").newInstance();
		}
		catch (Throwable thr) { }
	}
	
	/**
	 * Treats its argument as a group and plays a random member. Asking for the same group again
	 * does nothing. Everything is stopped first; with setting 4 above 0, play needs setting 1 or 3
	 * equal to 1, and setting 2 equal to 1 stops all sounds again at once.
	 */
	public static void playSound(int sound)
	{
		if (currentSound == sound) return;
		
		stopAllSounds();

		currentSound = sound;
		
		if (sound == -1) return;
		
		if (HG.getSetting(4) > 0)
		{
			if (HG.getSetting(1) == 1 || HG.getSetting(3) == 1)
				playRandomSound(currentSound);
			
			if (HG.getSetting(2) == 1)
				stopAllSounds();
		}
		else
		{
			if (HG.getSetting(1) != 0 || HG.getSetting(3) != 0)
				playRandomSound(currentSound);
		}
	}
	
	public static int getCurrentSound()
	{
		return currentSound;
	}
	
	/**
	 * A linked entry plays the linked sound, but the checks read the original entry's kind, flags,
	 * state and priority, and only the type is read from the linked one. Errors are ignored.
	 */
	public static void tryPlaySound(int id)
	{
		if (id == -1) return;
		
		try
		{
			if (soundPlayer == null) return;

			int off = id * 11;
			
			if (soundTable[off + 10] != -1) 
				id = soundTable[off + 10];
			
			if (soundTable[id * 11 + 2] == -1) return;
			
			if (soundTable[off + 7] == 4 && HG.getSetting(4) <= 0 && (soundTable[off + 1] & 0x20) == 0) return;
			
			if (soundTable[off + 7] == 5 && HG.getSetting(5) <= 0) return;

			if (((soundTable[off + 1] & 0x10) == 0 && HG.getSetting(1) == 1)
				|| ((soundTable[off + 1] & 0x20) == 0 && HG.getSetting(2) == 1)) return;

			// A sound whose state is 0 already is not restarted.
			if (soundTable[off] == 0) return;
			
			// звук с меньшим приоритетом останавливается, с большим или равным - не даёт играть
			int priority = soundTable[off + 3];
			// A playing sound of equal or higher priority blocks this one. The scan goes in index
			// order, so lower-priority sounds met before such a sound are already stopped when it
			// returns.
			for (int i = 0; i < soundCount; ++i)
			{
				if (soundTable[i * 11] == 0)
				{
					int prior = soundTable[i * 11 + 3];
					if (prior >= priority)
						return;
					if (prior < priority)
						stopSoundInstance(i);
				}
			}
			
			soundPlayer.createPlayer(id);
			SoundPlayer.startPlayer(id);
		}
		catch (Throwable thr) { }
	}
	
	/**
	 * Two passes: count the sounds in the group, then play the k-th one with equal chance. Members
	 * 2, 5 and 9 with a draw of 1 play sound 5. Only one member is tried, even if tryPlaySound
	 * rejects it.
	 */
	public static void playRandomSound(int group)
	{
		int cnt = 0;
		for (int i = 0; i < soundCount; ++i)
		{
			if (soundTable[i * 11 + 4] == group)
				++cnt;
		}
		
		if (cnt > 0)
		{
			cnt = randomInt(cnt);
			
			for (int i = 0, j = 0; i < soundCount; ++i)
			{
				if (soundTable[i * 11 + 4] == group)
				{
					if (j == cnt)
					{
						tryPlaySound(i);
						return;
					}
					++j;
				}
			}
		}
	}
	
	public static void stopSoundInstance(int soundID)
	{
		if (soundPlayer != null)
		{
			// Resolves the link the same way tryPlaySound does, so the player that was started is
			// the one stopped.
			if (soundTable[soundID * 11 + 10] != -1) soundID = soundTable[soundID * 11 + 10];
			soundPlayer.stopPlayer(soundID);
		}
	}
	
	public static void stopAllSounds()
	{
		if (soundPlayer != null)
		{
			for (int i = 0; i < soundCount; ++i)
			{
				// Only entries whose state slot is 0 are stopped.
				if (soundTable[i * 11] == 0)
					soundPlayer.stopPlayer(i);
			}
		}
	}
	
	public static void pauseSounds()
	{
		try
		{
			if (soundPlayer != null)
				SoundPlayer.muteAll();
		} catch (Throwable t)
		{
		}
	}
	
	public static void resumeSounds()
	{
		try
		{
			if (soundPlayer != null)
				SoundPlayer.resumeAll();
		} catch (Throwable t)
		{
		}
	}
		
	public static void clearSoundFlags()
	{
		for (int i = 0; i < soundCount; ++i)
		{
			// Clears the armed slot of every sound.
			soundTable[i * 11 + 9] = 0;
		}
	}
	
	public static void armSoundGroup(int group)
	{
		// A negative group is ignored; every member of the group goes through armSound.
		if (group < 0) return;
		for (int i = 0; i < soundCount; ++i)
		{
			if (soundTable[i * 11 + 4] == group)
			{
				armSound(i);
			}
		}
	}
	
	public static void armSound(int id)
	{
		if (id < 0 || id >= soundCount) return;
		
		int off = id * 11;
		
		// Only sounds with no link and with flag bit 1 set are armed.
		if (soundTable[off + 10] == -1 && (soundTable[off + 1] & 1) != 0)
			soundTable[off + 9] = 1;
	}
	
	public static void flushPlayer()
	{
		try
		{
			// With no player the call throws, and the catch ignores it.
			soundPlayer.refreshPlayers();
		} catch (Throwable t)
		{
		}
	}

	public static void resetSoundEngine()
	{
		SoundPlayer.applySoundSettings();
	}
	
	public static void playFixedSound(int soundID, int group)
	{
		SoundPlayer.playSlot(21);
	}
	
	/**
	 * Stops the sound, then with flag 8 repeats it, or a random member of its group if it has one.
	 * After that, a next sound in [5] starts too, again through its group when it has one, so the
	 * repeat and the chain can both happen.
	 */
	public static void finishSound(int soundID)
	{
		int off = soundID * 11;
			
		stopSoundInstance(soundID);
		
		// повтор звука или случайного из его группы
		if ((soundTable[off + 1] & 8) != 0)
		{
			int gr = soundTable[off + 4];
			if (gr != -1)
				playRandomSound(gr);
			else
				tryPlaySound(soundID);
		}
		
		int followingSound = soundTable[off + 5];
		if (followingSound != -1)
		{
			int gr = soundTable[followingSound * 11 + 4];
			if (gr != -1)
				playRandomSound(gr);
			else
				tryPlaySound(followingSound);
		}
	}
}
