package hg;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import unnamed.GameEntity;
import unnamed.GameUtils;
import unnamed.Item;
import unnamed.Menu;
import unnamed.StartupThread;
import unnamed.Unit;

public class HG
		extends MIDlet
		implements Runnable {
	public static HG instance;
	public static int gameState;
	private static Canvas canvas;
	private static StartupThread startupThread;
	private static boolean started;
	private static int counter;
	private static int counter2;
	private static byte mode;
	private static int stateTimer;
	private static int frameCount;
	private static int delay;
	private static byte subMode;
	private static String[] texts;
	private static int textIndex;
	private static int[] damageTable;
	private static int[] levelTable;
	private static int clearedFlags;
	private static int activeFlags2;
	public static short[][] shortTables;
	private static short[][] animTable;
	public static byte[][] byteTables;
	public static Unit player;
	private static int entityCount;
	private static GameEntity[] entities;
	private static int cameraX2;
	private static int cameraY2;
	private static int killCount;
	private static int deathCount;
	private static GameEntity pendingEntity;
	private static boolean firstRun;
	private static String currentText;
	public static Item currentItem;
	private static int[] valueStack;
	private static int[] variables;
	private static Hashtable labels = null;
	// Saved script state: lastSelected, pc, lastHit, argA..argD, creditCount
	private static int[] frame;
	// Script byte code
	private static byte[] code;
	private static Object pendingArg;
	private static int lastSelected = -1;
	private static int pc;
	private static int lastHit;
	private static int argA;
	private static int argB;
	private static int argC;
	private static int argD;
	private static int creditCount;

	/**
	 * Runs script commands until one of them pauses the script or the code ends.
	 *
	 * @return 4 when the end of the code was reached, else the result of the last executed command.
	 */
	private static int runScript() {
        int result;
        do {
            if (lastHit == 0) {
                if (pc >= code.length) {
                    result = 4;
                    break;
                }

                int cmd = lastHit = readUnsignedByte();

                int v2 = 0, v3 = 0, v4 = 0;			// First opcode argument.
				switch (cmd) {
					case 4:
						v2 = readByte();
						break;
					case 5:
						v2 = (short) readShort();
						break;
					case 6:
					case 83:
						v2 = readMedium();
						break;
					case 7:
						v2 = (code[pc++] & 255) << 24 | (code[pc++] & 255) << 16 | (code[pc++] & 255) << 8 | (code[pc++] & 255);
						break;
					case 8:
					case 9:
					case 10:
					case 11:
					case 15:
					case 17:
					case 18:
					case 33:
					case 95:
					case 113:
					case 114:
					case 115:
					case 116:
						v2 = readUnsignedByte();
						break;
					case 19:
                    case 122:
						v2 = readUnsignedByte();
						v3 = readByte();
						break;
					case 23:
					case 24:
					case 25:
						v2 = readShort();
						break;
					case 81:
					case 82:
						v2 = readMedium();
						v3 = readMedium();
						break;
					case 84:
						v2 = readByte() * 12;
						v3 = readByte() * 12;
						v4 = readUnsignedByte();
						if (popObject() instanceof GameEntity) {
							GameEntity entity = (GameEntity) popObject();
							v2 += ((entity.linkId >> 16) & 0xFFFF) * 12;
							v3 += (entity.linkId & 0xFFFF) * 12;
						}
						break;
					case 85:
						v2 = readByte() * 12 + cameraX2;
						v3 = readByte() * 12 + cameraY2;
						v4 = readUnsignedByte();
						break;
					case 97:
					case 98:
					case 121:
						v2 = readUnsignedByte();
						break;
					case 120:
						v2 = readUnsignedByte();
						v3 = readByte();
						v4 = readByte();
						break;
					case 123:
						v2 = readByte();
						v3 = (short) readShort();
						break;
					case 145:
						v2 = readByte();
						v3 = readByte();
						break;
					default:
						break;
				}
                setArgs(v2, v3, v4, 0);
            }

            if ((result = executeCommand(lastHit, argA, argB, argC, argD)) == 1) {
                lastHit = 0;
            }
        } while (result == 1);
        if (result == 2) {
            lastHit = 0;
        }
        if (result != 4) {
            frame[0] = lastSelected;
            frame[1] = pc;
            frame[2] = lastHit;
            frame[3] = argA;
            frame[4] = argB;
            frame[5] = argC;
            frame[6] = argD;
            frame[7] = creditCount;
        }
        lastSelected = -1;
        return result;
    }

	/**
	 * Executes the given command with the given arguments.
	 *
	 * @param cmd The command to execute.
	 * @param a   The first argument.
	 * @param b   The second argument.
	 * @param c   The third argument.
	 * @param d   The fourth argument.
	 * @return 1 to go on with the next command, 2 when the command is done and the script pauses,
	 *         3 when the same command has to run again next time.
	 */
	private static int executeCommand(int cmd, int a, int b, int c, int d) {
		switch (cmd) {
			/* Push Constant */
			case 4:
			case 5:
			case 6:
			case 7:
				pushValue(a);
				break;
			// push var
			case 8:
				pushValue(getVariable(a));
				break;
			case 9:
				setVariable(a, popValue());
				break;
			case 10:
				pushValue((getVariable(a / 32) & 1 << (a % 32)) != 0 ? 1 : 0);
				break;
			case 11:
				int flag = a;
				boolean value = (popValue() != 0);
				setFlag(flag, value);
				break;
			case 15:
				pushValue(0);
				break;
			case 17: { // Stack Op.
				int op = a;
				int rhs = op == 6 ? 0 : popValue();
				int lhs = popValue();
				int result = 0;
				switch (op) {
					case 1:
						result = lhs + rhs;
						break;
					case 2:
						result = lhs - rhs;
						break;
					case 3:
						result = lhs * rhs;
						break;
					case 4:
						result = lhs / rhs;
						break;
					case 5:
						result = lhs % rhs;
						break;
					case 6:
						result = GameUtils.randomBelow(lhs);
						break;
					case 7:
						result = GameUtils.randomRange(lhs, rhs);
						break;
					default:
						break;
				}
				pushValue(result);
				break;
			}

			case 18: // Compare
				compareValues(a);
				break;
			case 19: // Compare sub.
				pushValue(b);
				compareValues(a);
				break;
			case 23:
				pc = a;
				break;
			case 24:
				if (popValue() != 0) {
					pc = a;
				}
				break;
			case 25:
				if (popValue() == 0) {
					pc = a;
				}
				break;
			case 26:
				if (popObject() instanceof GameEntity) {
					GameEntity dismissed = (GameEntity) popObject();
					switch (dismissed.type) {
						case 5:
							dismissed.flags &= ~0x60;
							removeEntity(dismissed);
							break;
						case 22:
							dismissed.flags &= ~1;
							removeEntity(dismissed);
							break;
						default:
							break;
					}
				}
				break;
			case 33:
				if (--a >= 0) {
					setArgs(a, b, c, d);
					return 3;
				}
				break;
			// Show/wait for message box
			case 81:
			case 82:
				if (isMenuActive()) {
					return 3;
				}
				switch (cmd) {
					case 81: {
						createMenu(b, a, 0x11, 0x11, 0xFFFFFFFF);
						break;
					}
					case 82: {
						Menu m = createMenu(b, a, 0x10, 0xFFFFFFFF, 0x10);
						m.itemType = popArray();
						m.commandIndex = 1;
						m.extraFlags = 0;
						break;
					}
					default:
						break;
				}
				return 2;
			case 83:
				loadSound(GameUtils.soundFor(a));
				playMusic(9);
				return 2;
			case 84:
			case 85:
				if (killCount == a && deathCount == b) {
					break;
				}
				// Step size per call, scaled from the speed argument
				int mx = c * 12 / 128;
				int my = c * 12 / 128;
				pendingEntity = null;
				int up = a - killCount;
				int down = b - deathCount;
				if (up < -mx) {
					killCount -= mx;
				} else if (up > mx) {
					killCount += mx;
				} else {
					killCount = a;
				}
				if (down < -my) {
					deathCount -= my;
				} else if (down > my) {
					deathCount += my;
				} else {
					deathCount = b;
				}
                return 3;
			case 95:
				player.stats[8] = Math.min(Math.max(player.stats[7] + 1, player.stats[8]), damageTable.length - 1);
				player.saveToStorage();
				routeCommand(38, -1);
				break;
			case 97:
				playSoundEffect(4, a, 0);
				break;
 			case 98:
				playSoundEffect(3, a, 0);
				break;
			case 99:
				Menu.showMessage(65614, 20, 4101);
				break;
			case 113:
				Unit target = (a == 0 ? player : (Unit) popObject());
				pushValue(target.getAttribute(popValue()));
				break;
			case 114:
				Unit t2 = (a == 0 ? player : (Unit) popObject());
				t2.setAttribute(popValue(), popValue());
				break;
			case 115:
				Unit t3 = (a == 0 ? player : (Unit) popObject());
				pushValue(t3.hp);
				break;
			case 116:
				Unit t4 = (a == 0 ? player : (Unit) popObject());
				t4.hp = (short) popValue();
				if (t4.hp < 0) {
					t4.hp = 0;
				}
				if (t4.hp > player.maxHp) {
					t4.hp = player.maxHp;
				}
				break;
			case 120:
				int x = b;
				int y = c;
				Unit t5 = (a == 0 ? player : (Unit) popObject());
				if (b >= 0 && c >= 0) {
					if (popObject() instanceof GameEntity) {
						GameEntity targ = (GameEntity) popObject();
						x += ((targ.linkId >> 16) & 0xFFFF);
						y += (targ.linkId & 0xFFFF);
					}
					t5.moveTo(x * 12 << 4, y * 12 << 4, true);
				}
				if (t5.tileX == x && t5.tileY == y) {
					break;
				} else {
					return 3;
				}
			case 121:
				GameEntity t6 = (a == 0 ? player : (Unit) popObject());
				t6.setDirection((byte) b);
				break;
			case 122:
				GameEntity t7 = (a == 0 ? player : (Unit) popObject());
				if (t7.phase == 10) {
					t7.phase = -1;
				}
				t7.setPhase((byte) b);
				break;
			case 123:
				player.applyEffect(0, a, b * 1000, 0, 0);
				break;
			case 129:
				playMusic(1);
				break;
			case 130:
    			playMusic(0);
   				break;
			case 131: // Reset title
				routeCommand(0x2f, -1);
				startStage(3, -1);
   				break;
			case 145: // Set Breakable
				int tx = a;
				int ty = b;
				if (popObject() instanceof GameEntity) {
					GameEntity entity = (GameEntity) popObject();
					switch (entity.type) {
						case 5:
						case 22:
							tx += ((entity.linkId >> 16) & 0xFFFF);
							ty += (entity.linkId & 0xFFFF);
							break;
						default:
							break;
					}
				}
				int i = entityCount;
				while (--i >= 0) {
					GameEntity entity2 = entities[i];
					if (entity2.type == 9 && entity2.tileX == tx && entity2.tileY == ty) {
						entity2.flags |= 0x72;
						entity2.flags &= ~1;
						entity2.setPhase((byte) 8);
					}
				}
				break;
			default:
				break;
		}
		return 1;
	}
}
