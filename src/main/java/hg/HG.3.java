package hg;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import unnamed.Audio;
import unnamed.GameEntity;
import unnamed.GameUtils;
import unnamed.Item;
import unnamed.Menu;
import unnamed.StartupThread;
import unnamed.Unit;

public class HG extends MIDlet implements Runnable
{
	public static HG midlet;

	public static int globalState;

	private static Canvas canvas;

	private static StartupThread startupThread;

	private static boolean paused;

	private static int state;

	private static int counter2;

	private static Image background;

	private static int timer;

	private static int level;

	private static byte mode;

	private static int counter;

	private static int cameraX2;

	private static int cameraX;

	private static int cameraY;

	private static Menu[] menuStack;

	private static byte direction;

	private static long elapsedTime;

	private static boolean soundOn;

	private static boolean vibrateOn;

	private long startTime = System.currentTimeMillis();

	private static int[] itemIds;

	private static int[][] scriptRows;

	private static int[][] levelData;

	private static int activeFlags;

	private static int heldFlags;

	private static int clearedFlags;

	private static int activeFlags2;

	public static short[][] spriteFrames;

	public static short[][] animationData;

	private static short[] spriteParams;

	private static short[][] animTable;

	public static Unit player;

	private static int entityCount;

	private static GameEntity[] entities;

	private static int actorCount;

	private static Unit[] actors;

	private static short[] actorTimers;

	private static short[] bullets;

	private static int bulletCount;

	private static int cursorY;

	private static int boardWidth;

	private static int lives2;

	private static int frameCounter;

	private static int firstActor;

	private static int gridSize;

	private static int introDone;

	private static String[] messageLines;

	private static int messageY;

	private static int messageTimer;

	private static int[][] dialogSlots;

	private static String[][] dialogText;

	private static Item activeScreen;

	private static Vector pendingCommands;

	public static byte keyState;

	public static byte[][] tileFlags;

	public static int[] gridConfig;

	private static int cameraX3;

	private static int cameraY2;

	private static int[][] battleUnits;

	private static int battleTimer;

	private static int battleDelay;

	private static int battleRound;

	private static int bonusScore;

	public static Item selectedItem;

	private static int[] objectKeys;

	// entries are stored as (id, value) pairs; returns the pair index or -1
	private static int findKeyIndex(int id)
	{
		int i = itemIds.length;

		while (true)
		{
			i -= 2;

			if (i < 0)
				break;

			if (itemIds[i] == id)
				break;
		}

		return i >> 1;
	}

	public static void markFlag(int pickedUp, boolean keepInventory)
	{
		int i = HG.findKeyIndex(pickedUp);

		if (keepInventory)
		{
			HG.applyFlags();
			heldFlags |= 1 << i;
			return;
		}

		clearedFlags |= 1 << i;
	}

	public static void applyFlags()
	{
		clearedFlags |= activeFlags | heldFlags;
	}

	public static String formatRoute(int routeIndex, int levelIndex)
	{
		StringBuffer sb = null;
		int[] route = scriptRows[routeIndex];
		int[] levelRow = levelData[levelIndex];

		for (int i = 3; i < route.length; i++)
		{
			sb = (sb == null ? new StringBuffer() : sb.append(',').append(' ')).append(GameUtils.intToString(itemIds[(route[i] << 1) + 1]));
		}

		sb = sb.append(':').append('\n');
		int len = levelRow.length;

		for (int i = 0; i < len; i++)
		{
			sb = sb.append(GameUtils.intToString(levelRow[i])).append(' ');

			if (i + 1 < len)
			{
				sb = sb.append('/').append(' ');
			}
		}

		return sb.append('\n').append('\n').toString();
	}

	private static int getArgValue(int i)
	{
		int[] route = scriptRows[1];
		return 3 < route.length ? itemIds[(route[3] << 1) + 1] : 0;
	}

	private static void updateGame()
	{
		switch (HG.currentState())
		{
			case 0:
			case 1:
			case 3:
			case 7:
			case 8:
			case 10:
			case 11:
			{
				if ((gridConfig != null) && (gridConfig[24] > 0) && ((gridConfig[24] -= 100) <= 0))
				{
					gridConfig[24] = 0;
					gridConfig[24] = 0;
					int entityIndex = HG.entityCount;

					while (--entityIndex >= 0)
					{
						GameEntity target = HG.entities[entityIndex];

						switch (target.typeIndex)
						{
							case 17:
							case 18:
							case 19:
							{
								if (target.state != 10)
								{
									((Unit) target).changeState(2);
								}

								break;
							}
							case 22:
							case 23:
							case 24:
							{
								target.setState((byte) 1);
								break;
							}
						}
					}
				}

				HG.resumeSuspended();
				HG.updateCamera(false);

				// visible tile window around the camera
				int centerTileX = HG.cameraX3 / 12;
				int centerTileY = HG.cameraY2 / 12;
				int halfWidth = GameUtils.screenWidth / 12 / 2 + 2;
				int halfHeight = GameUtils.screenHeight / 12 / 2 + 2;
				HG.cursorY = centerTileY - halfHeight;
				HG.boardWidth = centerTileX - halfWidth;
				HG.lives2 = centerTileX + halfWidth;
				HG.frameCounter = centerTileY + halfHeight + 6;
				int minY = HG.cursorY * 12;
				int minX = HG.boardWidth * 12;
				int maxX = HG.lives2 * 12;
				int maxY = HG.frameCounter * 12;

				if (bullets != null)
				{
					int bulletIndex = HG.bulletCount;

					while (--bulletIndex >= 0)
					{
						int offset = bulletIndex << 3;
						short bulletX = bullets[offset + 6];
						short bulletY = bullets[offset + 7];

						if (bulletY >= minY && bulletX >= minX && bulletX <= maxX)
						{
							if (bulletY > maxY)
								break;

							if (bullets[offset] != -1)
							{
								GameUtils.releaseBullet(HG.bullets, offset);
							}
						}
					}
				}

				int entityIndex = HG.entityCount;

				while (--entityIndex >= 0)
				{
					GameEntity target = HG.entities[entityIndex];
					target.advanceFrames();

					if (((target.flags & 1) == 0) || target.tileY > HG.frameCounter || target.tileX > HG.lives2 || target.tileX < HG.boardWidth)
					{
						continue;
					}

					if (target.tileY < HG.cursorY)
						break;

					if ((tileFlags[target.tileY][target.tileX] & 64) != 0)
					{
						target.update();
					}
				}

				int actorIndex = HG.actorCount;

				// update actor timers
				while (--actorIndex >= 0)
				{
					HG.actorTimers[actorIndex] -= 100;

					switch (HG.actorTimers[actorIndex] / 100)
					{
						case 0:
							HG.removeActor(actorIndex);
							continue;
						case 3:
							GameEntity fromObj = new GameEntity((byte) 11);
							fromObj.setMoveTarget(148, 287);
							fromObj.setOwner(HG.actors[actorIndex]);
							HG.addEntity(fromObj);
							continue;
					}
				}

				int temp = 0;

				// sort entities by their drawing key
				int count = HG.entityCount;
				int shift = 0;
				boolean sorted;

				do
				{
					sorted = true;

					int index = count;

					while (--index > shift)
					{
						GameEntity first = HG.entities[index - 1];
						GameEntity second = HG.entities[index];

						if (first.packedKey > second.packedKey)
						{
							HG.entities[index - 1] = second;
							HG.entities[index] = first;
							sorted = false;
						}
					}

					shift++;
				}
				while (!sorted);

				GameEntity target;
				gridSize = HG.entityCount;

				while ((--gridSize > 0) && ((target = HG.entities[gridSize]).tileY >= HG.frameCounter || target.tileX >= HG.lives2 || target.tileX <= HG.boardWidth))
				{
				}

				firstActor = gridSize;

				while ((--firstActor > 0) && (HG.entities[firstActor].tileY >= HG.cursorY))
				{
				}

				if (firstActor < 0)
				{
					firstActor = 0;
				}

				if (dialogSlots != null)
				{
					int slotIndex = HG.dialogSlots.length;

					while (--slotIndex >= 0)
					{
						int[] slot = HG.dialogSlots[slotIndex];

						if (slot[2] >= 0)
						{
							slot[1] -= 16;

							if (--slot[2] < 0)
							{
								HG.dialogText[slotIndex] = null;
							}
						}
					}
				}

				// scroll the message box in or out
				if (messageLines != null)
				{
					if (HG.introDone < 0)
					{
						int targetY = GameUtils.screenHeight - (HG.messageLines.length + 1) * GameUtils.getFontHeight(0);

						if (HG.messageY > targetY)
						{
							HG.messageY--;
						}
						else
						{
							HG.messageY = targetY;

							if ((HG.messageTimer -= 100) < 0)
							{
								HG.messageLines = null;
							}
						}
					}
					else if ((HG.messageTimer -= 100) < 0)
					{
						if (HG.messageY < GameUtils.screenHeight + 1)
						{
							HG.messageY++;
						}
						else
						{
							HG.messageLines = null;
						}
					}
				}

				// keep or pick the player's target
				if (HG.currentState() != 11 && Unit.primaryTarget != -1)
				{
					targetSearch:
					switch (HG.getUnitStat(Unit.primaryTarget, 2))
					{
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						{
							int range = Math.max(3, 1 + HG.getUnitStat(Unit.primaryTarget, 9)) * 192;
							int rangeSq = range * range;

							if (HG.player.target == null)
							{
								int candidateIndex = HG.gridSize;
								GameEntity candidate;

								do
								{
									if (--candidateIndex < HG.firstActor)
										break targetSearch;

									candidate = HG.entities[candidateIndex];
								}
								while ((candidate.kind != 3) ||
										((candidate.flags & 4) == 0) ||
										(!withinRange(HG.player.range, HG.player.posX, HG.player.posY, candidate.posX, candidate.posY)) ||
										(HG.player.pixelDistanceSq(candidate) > rangeSq) ||
										(!canReach(HG.player.tileX, HG.player.tileY, candidate.tileX, candidate.tileY)) ||
										((tileFlags[candidate.tileY][candidate.tileX] & 64) == 0));

								HG.player.target = candidate;
								break;
							}

							if (HG.player.target.state != 10 &&
									HG.player.target.kind == 3 &&
									withinRange(HG.player.range, HG.player.posX, HG.player.posY, HG.player.target.posX, HG.player.target.posY) &&
									HG.player.pixelDistanceSq(HG.player.target) <= rangeSq)
							{
								break;
							}

							HG.player.target = null;
							break;
						}
						default:
						{
							HG.player.target = null;
							break;
						}
					}
				}

				updateTimer();
				return;
			}

			case 4:
			{
				Menu menu = Menu.create(65577, 9, 12);
				menu.commandIndex = 5;
				long latestTime = 0L;

				// preselect the most recently saved slot
				for (int slot = 4; slot <= 5; slot++)
				{
					if (GameUtils.hasRecord(slot))
					{
						long savedTime = 0L;

						try
						{
							DataInputStream stream = GameUtils.openRecord(slot);
							savedTime = stream.readLong();
							stream.readInt();
							stream.close();
						}
						catch (Throwable ignore)
						{
						}

						if (savedTime > latestTime)
						{
							menu.commandIndex = slot;
						}

						latestTime = savedTime;
					}
				}

				break;
			}
			case 5:
			{
				int cellSize = GameUtils.screenHeight / 10;
				int namex = centerOffset(cellSize);
				int itemSize = cellSize * 3 / 4;
				int pickY = battleTimer * GameUtils.screenWidth / 1000;
				int pickX = namex + battleDelay * cellSize / 100;
				int row = HG.battleUnits.length;

				while (--row >= 0)
				{
					int[] info = battleUnits[row];
					int statusX = 14;

					// shift the position history
					while (statusX >= 5)
					{
						info[statusX--] = info[statusX];
					}

					info[4] += info[2];

					if (info[4] > 1000)
					{
						info[4] = -info[1];
					}
					else if (info[4] < -info[1])
					{
						info[4] = 1000;
					}

					int centerX = namex + info[0] * cellSize;
					int left = centerX - itemSize / 2;
					int top = info[4];
					int bottom = info[4] + info[1];
					int right = centerX + itemSize / 2;
					int topY = top * GameUtils.screenWidth / 1000;
					int bottomY = bottom * GameUtils.screenWidth / 1000;

					if (pickX > left && pickX < right && pickY > topY && pickY < bottomY)
					{
						switch (info[3])
						{
							case 0:
								battleRound = 5;
								continue;
							case 1:
								battleRound = 5;
								battleTimer = 500;
								battleDelay = 660;
								continue;
							case 2:
								closeDialog(info[3]);
								continue;
							default:
								continue;
						}
					}
				}

				if (battleRound != 5)
				{
					switch (battleRound)
					{
						case 0:
							battleDelay -= 20;
							break;
						case 1:
							battleTimer += 20;
							break;
						case 2:
							battleDelay += 20;
							break;
						case 3:
							battleTimer -= 20;
							break;
						default:
							break;
					}

					// snap to the grid and stop on a whole step
					switch (battleRound & 0x1)
					{
						case 0:
						{
							if (battleDelay > 0 && (battleDelay = (battleDelay + 10) / 20 * 20) % 100 == 0)
							{
								battleRound = 5;
							}

							break;
						}
						case 1:
						{
							if ((battleTimer = (battleTimer + 10) / 20 * 20) % 100 == 0)
							{
								battleRound = 5;
							}

							break;
						}
					}

					if (battleDelay < -50)
					{
						closeDialog(-1);
					}
				}

				if ((bonusScore -= 100) <= 0)
				{
					closeDialog(2);
				}

				return;
			}
			case 6:
				Menu.updateCurrent();
				return;

			case 9:
			{
				if (HG.updateMessage())
				{
					enterState(0);
					return;
				}

				break;
			}
		}
	}

	public static int stateTransition(int function, int arg)
	{
		DataInputStream fis = null;

		switch (function)
		{
			case 0: /* prepare common resources */
				try
				{
					fis = new DataInputStream(GameUtils.openResource("/dt"));

					loadDefinitions(fis);
					readRecords(fis);
					loadVariables(fis);
					readUnitStats(fis);
					fis.readShort();

					//sprites
					{
						short count = fis.readShort();
						spriteFrames = new short[count][];
						animationData = new short[count][];
						spriteParams = new short[count << 4];

						animTable = new short[count][];
						animTable[1] = new short[]{
								4, 200, 0, -22, 41, 144, 283, 46, 0, 41, 144, 283, 1, 23, 41,
								144, 283, -46, 0, 41, 144, 283, 8, 300, 0, -50, 39, 147,
								286, 79, 0, 39, 147, 286, 1, 50, 39, 147, 286, -79, 0,
								39, 147, 286, 64, 200, -9, -2, 23, 144, 283, 38, 0, 23, 144, 283, 5,
								11, 23, 144, 283, -38, 0, 23, 144, 283, 16, 600, -1, -19, 37, 147,
								286, 28, 0, 37, 147, 286, 1, 19, 37, 147, 286, -28, 2, 39, 147, 286,
								2, 200, 9, -15, 35, -1, -1, 40, 0, 35, -1, -1, -6, 25, 35, -1, -1,
								-40, 0, 35, -1, -1, 32, 200, 9, -15, 35, -1, -1, 40, 0, 35, -1, -1,
								-6, 25, 35, -1, -1, -40, 0, 35, -1, -1
						};
						animTable[6] = new short[]{
								-1, 100, 0, -9, 41, 144, 283, 18, 0, 41, 144, 283, 0, 14, 41,
								144, 283, -18, 0, 41, 144, 283
						};
						animTable[7] = new short[]{-1, 500, 2, -10, 25, -1, -1, 40, 0, 25, -1, -1, 0, 14, 25, -1, -1, -40, 0, 25, -1, -1};

						for (int i = 0; i < count; i++)
						{
							spriteParams[(i << 4) + 0] = fis.readShort();
							spriteParams[(i << 4) + 1] = fis.readShort();
							spriteParams[(i << 4) + 2] = fis.readShort();
							spriteParams[(i << 4) + 3] = fis.readShort();
							spriteParams[(i << 4) + 4] = fis.readShort();
							spriteParams[(i << 4) + 5] = fis.readShort();
							spriteParams[(i << 4) + 6] = fis.readShort();
							spriteParams[(i << 4) + 7] = (short) fis.readByte();
							spriteParams[(i << 4) + 8] = (short) fis.readByte();
							spriteParams[(i << 4) + 9] = (short) fis.readByte();
							spriteParams[(i << 4) + 10] = (short) fis.readByte();
							spriteParams[(i << 4) + 11] = (short) fis.readByte();
							spriteParams[(i << 4) + 12] = (short) fis.readByte();
							spriteParams[(i << 4) + 13] = (short) fis.readByte();
							spriteParams[(i << 4) + 14] = (short) fis.readByte();
							spriteParams[(i << 4) + 15] = (short) fis.readByte();

							final int index = i;

							{
								int len = fis.readByte();
								spriteFrames[index] = new short[len];

								for (int i2 = 0; i2 < len; i2++)
								{
									spriteFrames[index][i2] = fis.readShort();
								}
							}

							{
								int af = 0;
								short len = fis.readShort();
								int bf = fis.readByte();
								animationData[index] = new short[len];

								for (int i2 = 0; i2 < bf; i2++)
								{
									animationData[index][af++] = fis.readShort();
									animationData[index][af++] = fis.readShort();
									animationData[index][af++] = fis.readShort();
									animationData[index][af++] = fis.readShort();
									animationData[index][af++] = fis.readShort();
									animationData[index][af++] = fis.readShort();

									// count of the shorts that follow
									animationData[index][af++] = (short) fis.readByte();

									for (int i3 = animationData[index][af - 1]; --i3 >= 0; )
									{
										animationData[index][af++] = fis.readShort();
									}
								}
							}
						}
					}

					fis.readShort();
					loadRemainingData(fis);
				}
				catch (Throwable o)
				{
				}
				finally
				{
					try
					{
						fis.close();
					}
					catch (Throwable ignore)
					{
					}
				}

				GameUtils.lockSpritesByFlag(16, true);
				GameUtils.setFlag(2, true);
				GameUtils.armSound(21);
				break;

			case 1:
				Menu.unloadMenuTable();

				if (arg == 1)
				{
					loadLevel(1, 0);
					GameUtils.setFlag(6, true);
					GameUtils.setFlag(5, false);
					GameUtils.setFlag(4, false);
				}
				else
				{
					startNewLevel(1, 0, 0, -1);
					GameUtils.setFlag(6, false);
					GameUtils.setFlag(5, true);
					GameUtils.setFlag(4, true);
					player.statusMask |= 1;
					player.statusMask |= 2;
				}

				GameUtils.refreshLanguages();
				HG.switchState(1, true);
				player.resetMode((byte) 0);
				Unit.primaryTarget = -1;
				selectedItem = null;
				activeScreen = null;
				saveGame(5);
				applyLevelState();
				return 12288;

			case 2: /* load level */
				GameUtils.lockSpritesByFlag(-1, false);
				GameUtils.lockSpritesByFlag(16, true);
				GameUtils.setMuted(false);

				Menu.unloadMenuTable();

				loadMap(arg);
				applyLevelState();
				return 12288;

			case 3: /* new game */
				GameUtils.lockSpritesByFlag(-1, false);
				GameUtils.lockSpritesByFlag(16, true);
				GameUtils.setMuted(false);

				Menu.unloadMenuTable();
				GameUtils.setFlag(6, false);
				GameUtils.setFlag(5, true);
				GameUtils.setFlag(4, true);
				GameUtils.refreshLanguages();
				int world = arg & 0xFF;
				int stage = (arg >>> 16) & 0xFF;
				startNewLevel(1, world, stage, -1);
				HG.switchState(1, true);
				applyLevelState();
				saveGame(5);
				return 12288;

			case 4: /* continue */
				loadLevel(1, arg);
				HG.switchState(1, true);
				applyLevelState();
				saveGame(5);
				return 12288;

			case 6:
				GameUtils.setFlag(2, true);
				break;

			case 7:
				Menu.open();
				break;
		}

		Audio.refresh();
		return -1; /* unchanged */
	}

	public static void updateMenu(int p0)
	{
		switch (p0)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				GameUtils.playSound(-1);
				closeMenu();
				break;
			case 6:
				if (getFlagState(1) != 0 || getFlagState(3) != 0)
				{
					GameUtils.playRandomSound(1);
				}
				break;
		}

		Audio.refresh();
	}
}
