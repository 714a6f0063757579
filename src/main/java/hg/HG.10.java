package hg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEntity;
import unnamed.GameUtils;
import unnamed.Unit;

public class HG extends MIDlet implements Runnable {

	public static HG instance;
	private static boolean paused;
	private static int counter2;
	private static int level;
	private static byte mode;
	private static int cameraY;
	private static byte nextMode;
	private static byte previousMode;
	private static int timer;
	private static boolean firstLogging;
	private static int[][] levelData;
	private static int activeFlags;
	private static int activeFlags2;
	public static short[][] animationData;
	private static int entityCount;
	private static GameEntity[] entities;
	private static Unit[] units;
	private static int frameCounter;
	private static String[][] stringTable;
	private static Vector queue;
	public static Object[][] levelTable;
	public static byte levelIndex;
	private static short[][][] tileData;
	public static byte[][] tileFlags;
	public static int[] gridConfig;
	public static short mapWidth;
	public static short mapHeight;
	public static byte cellWidth;
	public static byte cellHeight;
	private static byte facing;
	private static byte hudVisible;
	private static int cameraX3;
	private static int cameraY2;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static GameEntity cameraTarget;
	private static int shakeMode;
	private static int shakeTime;
	private static int[] cooldowns;

	// Moves a cell into another group (bits 24..27) and spreads the change to connected cells of the old group
	private static void propagateFlags(int grid[][], int groupCounts[], int x, int y, int newGroup, boolean spread,
			boolean crossDoors) {
		int oldGroup = (grid[y][x] & 0xf000000) >> 24;
		groupCounts[oldGroup]--;
		groupCounts[newGroup]++;
		grid[y][x] &= 0xf0ffffff;
		grid[y][x] |= newGroup << 24;
		int cell = grid[y][x];
		int dir;
		if (spread) {
			for (dir = 4; --dir >= 0;) {
				int nextX = x + directionDx(dir);
				int nextY = y + directionDy(dir);
				int next = grid[nextY][nextX];
				if ((cell & 1 << dir) == 0 && ((cell & 1 << dir << 4) == 0 || crossDoors)
						&& ((next & 0xf000000) >> 24) == oldGroup) {
					int right = (dir + 1) % 4;
					int left = (dir + 3) % 4;
					if ((cell & 1 << right) == 0 && (next & 1 << right) == 0
							&& (grid[y + directionDy(right)][x + directionDx(right)] & 1 << dir) == 0
							|| (cell & 1 << left) == 0 && (next & 1 << left) == 0
							&& (grid[y + directionDy(left)][x + directionDx(left)] & 1 << dir) == 0
							|| (cell & 0xf00) != 256) {
						propagateFlags(grid, groupCounts, nextX, nextY, newGroup, spread,
								crossDoors && (next & 0xf00) == 768);
					} else {
						grid[y][x] |= 16 << dir;
						grid[nextY][nextX] |= 16 << ((dir + 2) % 4);
					}
				}
			}
		}
	}

	private static int loadSection(byte[] data, int offsetX, int offsetY, int[] connCounts, int[] findParams,
			Vector outputVec, int section) {
		int entityEnd = 0;
		try {
			DataInputStream dis;
			short width = (dis = new DataInputStream(new ByteArrayInputStream(data))).readShort();
			short height = dis.readShort();
			byte layerCount = dis.readByte();

			switch (section) {
			case 0:
				loadLayers(dis, tileData, tileFlags, width, height, layerCount, offsetX, offsetY);
				break;
			case 1: {
				// merge the section onto the tiles already there
				short[][][] layers = new short[layerCount - 1][][];
				byte[][] flags = new byte[height][width];
				loadLayers(dis, layers, flags, width, height, layerCount, 0, 0);
				int y = height;
				while (--y >= 0) {
					int x = width;
					while (--x >= 0) {
						int tileX = offsetX + x;
						int tileY = offsetY + y;
						if (layers[0][y][x] != -1 || layers[1][y][x] != -1 || (flags[y][x] & 0xf) > 0) {
							// cells are 12x12 pixels
							invalidateRect(tileX * 12, tileY * 12, tileX * 12 + 12, tileY * 12 + 12);
							int i = entityCount;
							while (--i >= 0) {
								GameEntity entity;
								if ((entity = entities[i]).tileX == tileX && entity.tileY == tileY) {
									removeEntity(entity);
								}
							}
						}
						int layer = layers.length;
						while (--layer >= 0) {
							switch (layers[layer][y][x]) {
							case -3:
							case -1:
								continue;
							case -2:
								tileData[layer][tileY][tileX] = -1;
								tileFlags[tileY][tileX] = 0;
								continue;
							default:
								tileData[layer][tileY][tileX] = layers[layer][y][x];
								continue;
							}
						}
						byte oldFlags = tileFlags[tileY][tileX];
						byte newFlags = flags[y][x];
						int max = Math.max(oldFlags & 7, newFlags & 7);
						tileFlags[tileY][tileX] = (byte) (oldFlags & ~7 | newFlags & ~7 | max);
					}
				}
				break;
			}
			case 2: {
				// overwrite the tiles with the section
				short[][][] layers = new short[layerCount - 1][][];
				byte[][] flags = new byte[height][width];
				loadLayers(dis, layers, flags, width, height, layerCount, 0, 0);
				int y = height;
				while (--y >= 0) {
					int x = width;
					while (--x >= 0) {
						if (layers[0][y][x] == -1 && layers[1][y][x] == -1 && (flags[y][x] & 0xf) <= 0) {
							continue;
						}
						int tileX = offsetX + x;
						int tileY = offsetY + y;
						invalidateRect(tileX * 12, tileY * 12, tileX * 12 + 12, tileY * 12 + 12);
						int layer = layers.length;
						while (--layer >= 0) {
							switch (layers[layer][y][x]) {
							case -3:
								break;
							case -2:
								tileData[layer][tileY][tileX] = -1;
								break;
							default:
								tileData[layer][tileY][tileX] = layers[layer][y][x];
								break;
							}
							tileFlags[tileY][tileX] = flags[y][x];
						}
						int i = entityCount;
						while (--i >= 0) {
							GameEntity entity;
							if ((entity = entities[i]).tileX == tileX && entity.tileY == tileY) {
								removeEntity(entity);
							}
						}
					}
				}
				break;
			}
			default:
				break;
			}

			entityEnd = readEntities(dis, offsetX, offsetY, connCounts, findParams, outputVec);
		} catch (Throwable th) {
		}
		return entityEnd;
	}

	// Picks a random section of the given size and kind and loads it
	private static boolean findAndLoad(int neededConns, byte[][] levelSections, byte[] sectionInfo, int offsetX,
			int offsetY, int width, int height, int kind, int[] connCounts, int[] findParams, Vector outputVec,
			int section) {
		int chosenOffsetX = 0;
		int chosenOffsetY = 0;
		byte[] chosen = null;
		int matchIdx = 0;
		// first pass counts the matches, second pass takes a random one of them
		for (int pass = 0; pass < 2; pass++) {
			int index = levelSections.length;
			while (--index >= 0) {
				byte[] currentSection = levelSections[index];
				if (levelSections[index] == null) {
					continue;
				}
				int candidateX = offsetX;
				int candidateY = offsetY;
				int candidateWidth = sectionWidth(levelSections[index]);
				int candidateHeight;
				if ((candidateHeight = sectionHeight(levelSections[index])) != height || candidateWidth != width
						|| (sectionInfo[index] & 0xff) != kind) {
					continue;
				}
				if (pass == 0) {
					matchIdx++;
					continue;
				}
				if (--matchIdx <= 0) {
					chosen = currentSection;
					chosenOffsetX = candidateX;
					chosenOffsetY = candidateY;
					break;
				}
			}
			if (pass == 0) {
				if (matchIdx == 0) {
					break;
				}
				matchIdx = GameUtils.random(matchIdx) + 1;
			}
		}
		if (chosen != null) {
			loadSection(chosen, chosenOffsetX, chosenOffsetY, connCounts, null, null, section);
			return true;
		}
		return false;
	}

	// Updates which rooms and tiles are visible from the given pixel position
	public static void updateVisibility(int x, int y) {
		int[][] rooms = (int[][]) levelTable[levelIndex][8];
		int parityX = ((int[]) levelTable[levelIndex][6])[10];
		int parityY = ((int[]) levelTable[levelIndex][6])[11];
		int column = cellColumn(x);
		int row = cellRow(y);
		if (rooms != null) {
			int startCell = rooms[row][column];
			int maxColumn = gridConfig[12];
			int maxRow = gridConfig[13];
			floodVisit(rooms, column, row);
			rooms[row][column] |= 0x40000000;
			int dir = 4;
			while (--dir >= 0) {
				int opposite = dir + 2 & 3;
				int dx = directionDx(dir);
				int dy = directionDy(dir);
				int cellY = row + dy;
				for (int cellX = column + dx; cellX >= 0 && cellX <= maxColumn && cellY >= 0 && cellY <= maxRow
						&& (rooms[cellY][cellX] & (1 << opposite | 16 << opposite)) == 0; cellX += dx, cellY += dy) {
					rooms[cellY][cellX] |= 0x40000000;
					// look to both sides of the line of sight
					for (int turn = 3; turn > 0; turn -= 2) {
						int side = (dir + turn) % 4;
						int sideX = cellX + directionDx(side);
						int sideY = cellY + directionDy(side);
						int sideCell = rooms[sideY][sideX];
						if ((rooms[cellY][cellX] & (1 << side | 16 << side)) == 0
								&& (sideCell & (1 << opposite | 16 << opposite)) == 0) {
							if ((sideCell & 0x40000000) == 0 && (sideCell & 0xf00) == 256) {
								discoverCell(sideX, sideY, null, false);
							}
							rooms[sideY][sideX] |= 0x40000000;
						}
					}
				}
			}
			if ((startCell & 0xf00) == 768) {
				int group = startCell & 0xfff00;
				int r = maxRow + 1;
				while (--r >= 0) {
					int[] line = rooms[r];
					int c = maxColumn + 1;
					while (--c >= 0) {
						if ((line[c] & 0xfff00) == group) {
							line[c] |= 0x40000000;
						}
					}
				}
			}
			for (int r = 1; r <= maxRow; r++) {
				int c = maxColumn + 1;
				while (--c >= 1) {
					int cell;
					if (((cell = rooms[r][c]) & 0x20000000) != 0) {
						int top = r * cellHeight - cellHeight / 2 + 1;
						int left = c * cellWidth - cellWidth / 2;
						int spanX = cellWidth;
						int spanY = cellHeight;
						byte[] line = null;
						if ((cell & 0x10) != 0 || (parityY & 1) == 1) {
							top--;
							spanY++;
						}
						if ((cell & 0x20) != 0 && (parityX & 1) == 0) {
							spanX++;
						}
						if ((cell & 0x40) != 0 && (parityY & 1) == 0) {
							spanY++;
						}
						if ((cell & 0x80) != 0 || (parityX & 1) == 1) {
							left--;
							spanX++;
						}
						int tileY = top;
						int rowsLeft = spanY;
						while (--rowsLeft >= 0) {
							line = tileFlags[tileY];
							int tileX = left;
							int colsLeft = spanX;
							while (--colsLeft >= 0) {
								line[tileX] |= 0x50;
								line[tileX] &= ~0x80;
								tileX++;
							}
							tileY++;
						}
						int tileX = left;
						int colsLeft = spanX;
						while (--colsLeft >= 0) {
							line[tileX] |= 0x80;
							tileX++;
						}
					}
				}
			}
		} else {
			int r = tileFlags.length;
			while (--r >= 0) {
				byte[] line;
				int c = (line = tileFlags[r]).length;
				while (--c >= 0) {
					line[c] |= 0x50;
				}
			}
		}
		Unit.refreshAll();
	}

	// Marks all rooms reachable from the given cell as visited
	private static void floodVisit(int[][] rooms, int column, int row) {
		int maxColumn = gridConfig[12];
		int maxRow = gridConfig[13];
		int[] line = rooms[row];
		int cell = line[column] | 0x20000000;
		line[column] = cell;
		if ((cell & 0xf00) == 256 && (cell & 0x80000000) == 0) {
			rooms[row][column] |= 0x80000000;
			discoverCell(column, row, null, false);
		}
		int dir = 4;
		while (--dir >= 0) {
			if ((cell & 17 << dir) == 0) {
				int nextX = column + directionDx(dir);
				int nextY = row + directionDy(dir);
				if (nextX >= 1 && nextX <= maxColumn + 1 && nextY >= 1 && nextY <= maxRow + 1
						&& (rooms[nextY][nextX] & 0x20000000) == 0) {
					floodVisit(rooms, nextX, nextY);
				}
			}
		}
	}

	private static void revealAll() {
		int[][] rooms;
		if ((rooms = (int[][]) levelTable[levelIndex][8]) != null) {
			int maxColumn = gridConfig[12];
			int maxRow = gridConfig[13];
			int r = maxRow + 1;
			while (--r > 0) {
				int c = maxColumn + 1;
				while (--c > 0) {
					if ((rooms[r][c] & 0xf00) != 0) {
						rooms[r][c] |= 0x40000000;
					}
				}
			}
		}
		int r = mapHeight;
		while (--r >= 0) {
			byte[] line = tileFlags[r];
			int c = mapWidth;
			while (--c >= 0) {
				line[c] |= 0x10;
			}
		}
	}

	public static int screenX(int x) {
		return (x >> 4) - cameraX3 + GameUtils.screenWidth / 2;
	}

	public static int screenY(int y) {
		return (y >> 4) - cameraY2 + GameUtils.screenHeight / 2;
	}

	public static int pixelToTileX(int x) {
		return (x >> 4) / 12;
	}

	public static int pixelToTileY(int y) {
		return (y >> 4) / 12;
	}

	public static int tileToFixedX(int x) {
		return (x * 12) << 4;
	}

	public static int tileToFixedY(int y) {
		return (y * 12) << 4;
	}

	public static int toFixed(int pixel) {
		return pixel << 4;
	}

	public static int toFixedUnit(int units) {
		return units << 4;
	}

	public static int cellColumn(int x) {
		return (x - cellWidth / 2) / cellWidth + 1;
	}

	public static int cellRow(int y) {
		return (y - cellHeight / 2) / cellHeight + 1;
	}

	private static boolean isBlocked(int x, int y) {
		try {
			if ((tileFlags[y][x] & 8) != 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	private static boolean checkBlocked(int x, int y, int mask) {
		try {
			return (tileFlags[y][x] & 8) != 0;
		} catch (Exception e) {
			return true;
		}
	}

	// ========================================================================
	// UTILITY & GEOMETRY
	// ========================================================================

	public static boolean isWall(int tx, int ty) {
		try {
			if ((tileFlags[ty][tx] & 8) != 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	public static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
		if (isBlocked(x2, y2)) {
			return false;
		}
		int tx1 = x1;
		int tx2 = x2;
		int ty1 = y1;
		int ty2 = y2;
		int dx = tx2 - tx1;
		int dy = ty2 - ty1;
		int stepX;
		if (dx < 0) {
			dx = -dx;
			stepX = -1;
		} else if (dx > 0) {
			stepX = 1;
		} else {
			stepX = 0;
		}
		int stepY;
		if (dy < 0) {
			dy = -dy;
			stepY = -1;
		} else if (dy > 0) {
			stepY = 1;
		} else {
			stepY = 0;
		}
		int maxD = dx > dy ? dx : dy;
		int curTx = tx1 + stepX;
		int curTy = ty1 + stepY;
		int accumX = dx;
		int accumY = dy;
		for (int i = 0; i < maxD; i++) {
			if (isBlocked(curTx, curTy)) {
				return false;
			}
			accumX += dx;
			accumY += dy;
			if (accumX > maxD) {
				accumX -= maxD;
				curTx += stepX;
			}
			if (accumY > maxD) {
				accumY -= maxD;
				curTy += stepY;
			}
		}
		return true;
	}

	public static int directionDx(int dir) {
		switch (dir) {
		case 1:
			return 1;
		case 3:
			return -1;
		default:
			return 0;
		}
	}

	public static int directionDy(int dir) {
		switch (dir) {
		case 0:
			return -1;
		case 2:
			return 1;
		default:
			return 0;
		}
	}

	public static byte directionTo(int fromX, int fromY, int toX, int toY) {
		if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
			if (toX < fromX) {
				return 3;
			}
			return 1;
		}
		if (toY < fromY) {
			return 0;
		}
		return 2;
	}

	private static boolean inSector(int dir, int originX, int originY, int targetX, int targetY) {
		int dx = targetX - originX;
		int halfX = dx / 2;
		int dy = targetY - originY;
		int halfY = dy / 2;
		switch (dir) {
		case 0:
			return dy < 0 && dx >= halfY && dx <= -halfY;
		case 1:
			return dx > 0 && dy >= -halfX && dy <= halfX;
		case 2:
			return dy > 0 && dx >= -halfY && dx <= halfY;
		case 3:
			return dx < 0 && dy >= halfX && dy <= -halfX;
		default:
			return false;
		}
	}

	public static void setPendingValue(int mode, int duration) {
		if (mode == shakeMode) {
			if (shakeTime < duration) {
				shakeTime = duration;
			}
		} else {
			shakeMode = mode;
			shakeTime = duration;
		}
	}

	private static void updateCamera(boolean snapToPosition) {
		if (cameraTarget != null) {
			// map size in pixels
			int borderX = mapWidth * 12;
			int borderY = mapHeight * 12;
			int x;
			if (borderX < GameUtils.screenWidth) {
				x = GameUtils.screenWidth / 2;
			} else {
				int halfScreenWidth = GameUtils.screenWidth / 2;
				int rightBorder = borderX - halfScreenWidth;
				if (cameraTarget.followTarget != null) {
					x = (cameraTarget.posX * 3 / 4 >> 4) + (cameraTarget.followTarget.posX / 4 >> 4);
				} else {
					// look ahead in the facing direction
					x = (cameraTarget.posX >> 4) + directionDx(cameraTarget.direction) * 12 / 2;
				}
				if (x > rightBorder) {
					x = rightBorder;
				} else if (x < halfScreenWidth) {
					x = halfScreenWidth;
				}
			}
			int y;
			if (borderY < GameUtils.screenHeight) {
				y = GameUtils.screenHeight / 2;
			} else {
				int halfScreenHeight = GameUtils.screenHeight / 2;
				int bottomBorder = borderY - halfScreenHeight;
				if (cameraTarget.followTarget != null) {
					y = (cameraTarget.posY * 3 / 4 >> 4) + (cameraTarget.followTarget.posY / 4 >> 4) - 12;
				} else {
					y = (cameraTarget.posY >> 4) + directionDy(cameraTarget.direction) * 12 / 2 - 12;
				}
				if (y > bottomBorder) {
					y = bottomBorder;
				} else if (y < halfScreenHeight) {
					y = halfScreenHeight;
				}
			}
			// smooth camera movement unless snapping
			if (snapToPosition) {
				cameraTargetX = x;
				cameraTargetY = y;
			} else {
				if (cameraTargetX != x) {
					int difX;
					if ((difX = x - cameraTargetX) > 1 || difX < -1) {
						difX /= 2;
						if (cameraTarget.direction >>> 1 != 0) {
							difX /= 2;
						}
					}
					cameraTargetX += difX;
				}
				if (cameraTargetY != y) {
					int difY;
					if ((difY = y - cameraTargetY) > 1 || difY < -1) {
						difY /= 2;
						if ((cameraTarget.direction & 1) != 0) {
							difY /= 2;
						}
					}
					cameraTargetY += difY;
				}
			}
		}
		cameraX3 = cameraTargetX;
		cameraY2 = cameraTargetY;

		// screen shake
		if (shakeMode != 0) {
			switch (shakeMode) {
			case 1:
				cameraX3 += GameUtils.randomRange(-4, 4);
				cameraY2 += GameUtils.randomRange(-2, 2);
				break;
			default:
				break;
			}
			if ((shakeTime -= 100) <= 0) {
				shakeTime = 0;
				shakeMode = 0;
			}
		}
	}
}
