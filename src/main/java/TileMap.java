/*
 * Loads one map level from a binary stream, answers walkability, and draws the level in isometric
 * projection together with its script text. load fills the tile grid, objects, conditions,
 * actions, event groups, strings and encounter table in stream order. paint draws the map through
 * drawMap unless the running script step is full-screen text, then draws the text for that step.
 * drawMap composes into GameCanvas.bufferB, reusing the view saved in bufferA when the camera is
 * at most one tile away on the same layer, and saves a new view when drawn at rest on a new
 * position.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/* 定义地图类 */
public final class TileMap {
	// 静态成员声明
	public static SpriteSheet spriteSheet;
	// 地图宽高
	public byte width, height;
	// 地图瓦片
	public byte[][] tiles;
	// 地图上原有物品以及地图人物位置
	public byte[] objectX, objectY;
	// 地图上物品及人物形象
	public byte[] objectSprite;
	// 地图物品状态
	public byte[] objectActive;
	// 地图索引值
	public byte posX, posY;
	/**
	 * Layer index given to load; drawMap compares it with GameCanvas.cameraLayer to decide whether
	 * the saved view still matches.
	 */
	private byte layer;
	// 地图物品数量
	public byte objectCount;
	// 事件组数量
	public byte groupCount;
	// 每个事件组的动作序号
	public byte[][] groupActions;
	// 每个事件组是否显示
	public byte[] groupFlag;
	// 事件动作类型和参数
	private byte actionCount;
	/**
	 * Parameters are kept by action index; paint takes its string index from actionA for kind 6
	 * and from actionArg for kinds 7 and 8.
	 */
	public byte[] actionKind, actionArg;
	public byte[] actionA, actionB, actionC;
	// 事件条件类型和参数
	private byte conditionCount;
	public byte[] conditionKind, conditionArg;
	public byte[] conditionA, conditionB, conditionC;
	// 字符串数量
	private byte stringCount;
	// 每个字符串的开始索引和结束索引
	public short[] stringStart, stringEnd;
	// 字符串以“123|456|”形式存储
	public String text;
	// 遇敌数据数量
	public byte encounterCount;
	// 战斗背景帧，即读入的遇敌数据数量字节的高4位
	public byte backgroundFrame;
	public byte[] encounterEnemy, encounterSprite;
	// 每个事件组的条件序号
	public byte[][] groupConditions;
	/**
	 * Timing texts in milliseconds for the stages of drawMap, rewritten on each draw.
	 */
	public static String debugG = "0";
	public static String debugTiled = "0";
	public static String debugObject = "0";
	public static String debugSave = "0";
	public static String debugPeople = "0";
	public static String debugScreen = "0";
	
	// 地图载入
	public void load(InputStream is, byte layerIndex) throws IOException {
		layer = layerIndex;
		DataInputStream din = new DataInputStream(is);
		height = din.readByte();
		width = din.readByte();
		tiles = new byte[height][width];
		// Tiles are 4 bits each, two per byte with the high nibble first, so 3 by 3 tiles take 5
		// bytes and the last low nibble is unused.
		byte[] packed = new byte[(height * width + 1) >> 1];
		din.readFully(packed);
		boolean high = true;
		int packedIndex = 0;
		// The fill runs column by column, all rows of column 0 and then column 1, so the stream is
		// column-major while tiles is indexed [row][column].
		for (byte c = 0; c < this.width; ++c) {
			for (byte r = 0; r < height; ++r) {
				tiles[r][c] = (byte) (high ? (packed[packedIndex] >>> 4) & 15 : packed[packedIndex] & 15);
				high = !high;
				if (high) {
					++packedIndex;
				}
			}
		}
		objectCount = din.readByte();
		objectX = new byte[objectCount];
		objectY = new byte[objectCount];
		objectSprite = new byte[objectCount];
		objectActive = new byte[objectCount];
		// Each object is four bytes: row, column, sprite frame and an active flag; drawing shows
		// only objects whose flag is above zero.
		for (int i = 0; i < objectCount; ++i) {
			objectX[i] = din.readByte();
			objectY[i] = din.readByte();
			objectSprite[i] = din.readByte();
			objectActive[i] = din.readByte();
		}
		conditionCount = din.readByte();
		// The A, B and C counts can be smaller than conditionCount; only the first that many
		// records carry each byte, so the three arrays are prefixes by condition index.
		byte conditionACount = din.readByte();
		byte conditionBCount = din.readByte();
		byte conditionCCount = din.readByte();
		conditionKind = new byte[conditionCount];
		conditionArg = new byte[conditionCount];
		conditionA = new byte[conditionACount];
		conditionB = new byte[conditionBCount];
		conditionC = new byte[conditionCCount];
		for (byte i = 0; i < conditionCount; ++i) {
			conditionKind[i] = din.readByte();
			if (conditionKind[i] != 1) {
				conditionArg[i] = din.readByte();
			}
			if (i < conditionACount) {
				conditionA[i] = din.readByte();
			}
			if (i < conditionBCount) {
				conditionB[i] = din.readByte();
			}
			if (i < conditionCCount) {
				conditionC[i] = din.readByte();
			}
		}
		actionCount = din.readByte();
		byte actionACount = din.readByte();
		byte actionBCount = din.readByte();
		byte actionCCount = din.readByte();
		actionKind = new byte[actionCount];
		actionArg = new byte[actionCount];
		actionA = new byte[actionACount];
		actionB = new byte[actionBCount];
		actionC = new byte[actionCCount];
		for (byte i = 0; i < actionCount; ++i) {
			actionKind[i] = din.readByte();
			// Kinds 1 and 16 carry no argument byte. Their actionArg entry stays 0.
			if (actionKind[i] != 1 && actionKind[i] != 16) {
				actionArg[i] = din.readByte();
			}
			if (i < actionACount) {
				actionA[i] = din.readByte();
			}
			if (i < actionBCount) {
				actionB[i] = din.readByte();
			}
			if (i < actionCCount) {
				actionC[i] = din.readByte();
			}
		}
		groupCount = din.readByte();
		groupConditions = new byte[groupCount][];
		groupActions = new byte[groupCount][];
		groupFlag = new byte[groupCount];
		// Each group record is a flag, then a count and that many condition indexes, then a count
		// and that many action indexes.
		for (byte i = 0; i < groupCount; ++i) {
			groupFlag[i] = din.readByte();
			byte count = din.readByte();
			groupConditions[i] = new byte[count];
			for (byte s = 0; s < count; ++s) {
				groupConditions[i][s] = din.readByte();
			}
			count = din.readByte();
			groupActions[i] = new byte[count];
			for (byte s = 0; s < count; ++s) {
				groupActions[i][s] = din.readByte();
			}
		}
		stringCount = din.readByte();
		// The length is a big-endian byte count; each two bytes form one big-endian char, and the
		// cast to char keeps the right value even when the high byte is negative.
		int strlen = (din.readUnsignedByte() << 8) + din.readUnsignedByte();
		stringStart = new short[stringCount + 1];
		stringEnd = new short[stringCount + 1];
		byte[] buf = new byte[strlen];
		din.readFully(buf);
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < strlen; i += 2) {
			strbuf.append((char) ((buf[i] << 8) + (buf[i + 1] & 0xff)));
		}
		text = new String(strbuf);
		byte strNo = 0;
		short lastStart = -1;
		// Each bar closes a string, with start and end both inclusive. For "123|456|" string 0
		// spans 0 to 2, string 1 spans 4 to 6, and the extra slot gets start 8 and end 7, which
		// substring turns into an empty string.
		for (short i = 0; i < (strlen >> 1); ++i) {
			if (strbuf.charAt(i) == '|') {
				stringStart[strNo] = (short) (lastStart + 1);
				stringEnd[strNo++] = (short) (i - 1);
				lastStart = i;
			}
		}
		stringStart[strNo] = (short) (lastStart + 1);
		stringEnd[strNo] = (short) ((strlen >> 1) - 1);
		// The low 4 bits are the entry count and the high 4 bits go to backgroundFrame. For example,
		// 0x23 gives backgroundFrame 2 and 3 pairs. With 0 or a negative byte, encounterEnemy, encounterSprite and
		// backgroundFrame keep their earlier values.
		encounterCount = din.readByte();
		if (encounterCount > 0) {
			backgroundFrame = (byte) (encounterCount >> 4);
			encounterCount &= 15;
			encounterEnemy = new byte[encounterCount];
			encounterSprite = new byte[encounterCount];
			for (byte i = 0; i < encounterCount; ++i) {
				encounterEnemy[i] = din.readByte();
				encounterSprite[i] = din.readByte();
			}
		}
	}
	
	// 判断地图位置是否可通行
	public boolean isWalkable(int x, int y) {
		// x is the row and y the column. Tile values 7 to 15 block, including 8 to 14, which
		// drawMap still draws as frames 0 to 6.
		return x >= 0 && y >= 0 && x < height && y < width && tiles[x][y] < 7;
	}
	
	// 绘制地图
	private void drawMap(Graphics g, int manDir, int manX, int manY) {
		// This is an isometric projection. One row step moves +16 x and +8 y, and one column step
		// moves -16 x and +8 y. Position (posX, posY) lands at (73, 86).
		byte startX, startY;
		boolean atRest = false;
		// At rest (the man still on GameCanvas.lastX, lastY) the origin is 73, 86; while moving,
		// manDir shifts it by half a row or column step, 8 in x and 4 in y.
		if (GameCanvas.lastX == manX && GameCanvas.lastY == manY) {
			startX = 88 - 15;
			startY = 92 - 6;
			atRest = true;
		} else {
			startX = (byte) (88 - 15 + ((manDir == 1 || manDir == 7) ? -8 : 0) + ((manDir == 3 || manDir == 5) ? 8 : 0));
			startY = (byte) (92 - 6 + ((manDir == 1 || manDir == 3) ? -4 : 0) + ((manDir == 7 || manDir == 5) ? 4 : 0));
		}
		long lastTime = System.currentTimeMillis();
		Graphics gB = GameCanvas.bufferB.getGraphics();
		gB.setColor(0x0);
		gB.fillRect(0, 0, 176, 204);
		// The saved view is reused only if bufferA exists, the layer matches and the camera is at
		// most one tile away, counting rows plus columns.
		if (GameCanvas.bufferA != null && GameCanvas.cameraLayer == layer
				&& Math.abs(GameCanvas.cameraX - posX) + Math.abs(GameCanvas.cameraY - posY) <= 1) {
			int xOffset, yOffset;
			xOffset = 0;
			yOffset = 0;
			// The saved view shifts by the projected camera offset: with cameraX one row past posX
			// in the same column it lands at (16, 8).
			byte imgX = (byte) ((GameCanvas.cameraX - posX << 4) - (GameCanvas.cameraY - posY << 4));
			byte imgY = (byte) ((GameCanvas.cameraX - posX << 3) + (GameCanvas.cameraY - posY << 3));
			// The same half step as startX and startY keeps the reused image aligned with the
			// freshly drawn tiles.
			if (!atRest) {
				imgX -= ((manDir == 1 ? 8 : 0) + (manDir == 7 ? 8 : 0)
						- (manDir == 3 ? 8 : 0) - (manDir == 5 ? 8 : 0));
				imgY -= ((manDir == 1 ? 4 : 0) - (manDir == 7 ? 4 : 0)
						+ (manDir == 3 ? 4 : 0) - (manDir == 5 ? 4 : 0));
			}
			gB.setColor(0x0);
			gB.fillRect(0, 0, 176, 204);
			gB.drawImage(GameCanvas.bufferA, imgX, imgY, 20);
			debugG = "drawBufG: " + (System.currentTimeMillis() - lastTime);
			lastTime = System.currentTimeMillis();
			// Tiles are redrawn only when the saved image moved; the empty branches skip tiles
			// inside the screen area picked by the camera direction, and only the rest are drawn
			// over the shifted copy.
			if (imgX != 0 || imgY != 0) {
				for (byte r = 0; r < height; ++r) {
					for (byte c = 0; c < width; ++c) {
						if ((tiles[r][c] & 7) != 7) {
							short x = (short) (startX + (r - posX << 4) - (c - posY << 4));
							short y = (short) (startY + (r - posX << 3) + (c - posY << 3));
							if (GameCanvas.cameraX > posX && x >= 16 + xOffset
									&& y >= 8 + yOffset) {
							} else if (GameCanvas.cameraY < posY && x >= 16 + xOffset
									&& y < 186 - 8 + yOffset) {
							} else if (GameCanvas.cameraX < posX && x < 137 - xOffset
									&& y < 186 - 8 + yOffset) {
							} else if (GameCanvas.cameraY > posY && x < 137 - xOffset
									&& y >= 8 + yOffset) {
							} else {
								spriteSheet.drawFrameAt(gB, tiles[r][c] & 7, x, y);
							}
						}
					}
				}
			}
			debugTiled = "drawTiled: " + (System.currentTimeMillis() - lastTime);
			lastTime = System.currentTimeMillis();
			// Once one object has been drawn, check turns every skip branch off, so each later
			// active object is drawn too and object order matters.
			boolean check = false;
			if (GameCanvas.cameraX != posX || GameCanvas.cameraY != posY
					|| GameCanvas.cameraLayer != layer) {
				for (byte i = 0; i < objectCount; ++i) {
					if (objectActive[i] > 0) {
						short x = (short) (startX + ((objectX[i] - posX) << 4) - ((objectY[i] - posY) << 4));
						short y = (short) (startY + ((objectX[i] - posX) << 3) + ((objectY[i] - posY) << 3));
						if (!check && GameCanvas.cameraX > posX
								&& spriteSheet.isFrameWithin(objectSprite[i], x, y, 16 + xOffset, 8 + yOffset, 186 - 11 + xOffset, 204 - 1 + yOffset)) {
						} else if (!check && GameCanvas.cameraY < posY
								&& spriteSheet.isFrameWithin(objectSprite[i], x, y, 16 + xOffset, 0 + yOffset, 186 - 11 + xOffset, 187 + yOffset)) {
						} else if (!check && GameCanvas.cameraX < posX
								&& spriteSheet.isFrameWithin(objectSprite[i], x, y, 0 + xOffset, 0 + yOffset, 145 + xOffset, 187 + yOffset)) {
						} else if (!check && GameCanvas.cameraY > posY
								&& spriteSheet.isFrameWithin(objectSprite[i], x, y, 0 + xOffset, 8 + yOffset, 145 + xOffset, 203 + yOffset)) {
						} else {
							spriteSheet.drawFrameAt(gB, objectSprite[i], x, y);
							check = true;
						}
					}
				}
			}
		} else {
			// Without a usable saved view every tile is drawn, then every active object, so
			// objects overlap tiles.
			for (byte r = 0; r < height; ++r) {
				for (byte c = 0; c < width; ++c) {
					if ((tiles[r][c] & 7) != 7) {
						spriteSheet.drawFrameAt(gB, tiles[r][c] & 7, startX + (r - posX << 4) - (c - posY << 4), startY + (r - posX << 3) + (c - posY << 3));
					}
				}
			}
			for (byte i = 0; i < objectCount; ++i) {
				if (objectActive[i] > 0) {
					spriteSheet.drawFrameAt(gB, objectSprite[i], startX + ((objectX[i] - posX) << 4) - ((objectY[i] - posY) << 4), startY + ((objectX[i] - posX) << 3) + ((objectY[i] - posY) << 3));
				}
			}
		}
		// Saving happens only at rest on a new position or layer; the camera moves there, and
		// bufferB is copied into bufferA before the man is drawn, so the saved view holds tiles
		// and objects only.
		if (atRest && (GameCanvas.cameraX != posX || GameCanvas.cameraY != posY
				|| GameCanvas.cameraLayer != layer)) {
			GameCanvas.cameraLayer = layer;
			GameCanvas.cameraX = posX;
			GameCanvas.cameraY = posY;
			g.drawImage(GameCanvas.bufferB, 0, 0, 20);
			debugObject = "drawObject: " + (System.currentTimeMillis() - lastTime);
			lastTime = System.currentTimeMillis();
			GameCanvas.bufferA.getGraphics().drawImage(GameCanvas.bufferB, 0, 0, 20);
			debugSave = "Save SB: " + (System.currentTimeMillis() - lastTime);
			lastTime = System.currentTimeMillis();
		}
		// The man is drawn only inside the grid with manDir below 8, at the fixed origin 73, 86
		// without the half-step shift.
		if (manX >= 0 && manY >= 0 && manX < height && manY < width && manDir < 8) {
			GameCanvas.manSprite.drawFrameAt(gB, manDir, 88 - 15 + (manX - posX << 4) - (manY - posY << 4), 92 - 6 + (manX - posX << 3) + (manY - posY << 3));
			// Within a 22 by 30 clip, active objects whose row and column are both at least the
			// man's or the last position's, on neither tile and overlapping his box, are drawn
			// again over him.
			gB.setClip(88 - 11, 92 - 23, 22, 30);
			for (byte i = 0; i < objectCount; ++i) {
				if (objectActive[i] > 0
						&& ((manX <= objectX[i] && manY <= objectY[i])
								|| (GameCanvas.lastX <= objectX[i] && GameCanvas.lastY <= objectY[i]))
						&& (manX != objectX[i] || manY != objectY[i])
						&& (GameCanvas.lastX != objectX[i] || GameCanvas.lastY != objectY[i])
						&& spriteSheet.isFrameInside(objectSprite[i],
								startX + (objectX[i] - posX << 4) - (objectY[i] - posY << 4), startY + (objectX[i] - posX << 3) + (objectY[i] - posY << 3), 88 - 11 + (manX - posX << 4) - (manY - posY << 4), 92 - 23 + (manX - posX << 3) + (manY - posY << 3), 88 + 10 + (manX - posX << 4) - (manY - posY << 4), 92 + 6 + (manX - posX << 3) + (manY - posY << 3))) {
					spriteSheet.drawFrameAt(gB, objectSprite[i], startX + (objectX[i] - posX << 4) - (objectY[i] - posY << 4), startY + (objectX[i] - posX << 3) + (objectY[i] - posY << 3));
				}
			}
			gB.setClip(0, 0, 176, 204);
		}
		debugPeople = "draw People: " + (System.currentTimeMillis() - lastTime);
		lastTime = System.currentTimeMillis();
		g.drawImage(GameCanvas.bufferB, 0, 0, 20);
		debugScreen = "draw Screen: " + (System.currentTimeMillis() - lastTime);
		lastTime = System.currentTimeMillis();
	}
	
	// 绘制事件组
	public void paint(Graphics g, int dir, int x, int y) {
		// triggerIndex -1 means no script runs; otherwise the step's action is
		// groupActions[triggerIndex][scriptStep], and kind 8 skips the map because it paints the
		// whole screen black.
		if (GameCanvas.instance.triggerIndex == -1 || actionKind[groupActions[GameCanvas.instance.triggerIndex][GameCanvas.scriptStep]] != 8) {
			drawMap(g, dir, x, y);
		}
		if (GameCanvas.instance.triggerIndex == -1) {
			return;
		}
		byte action = groupActions[GameCanvas.instance.triggerIndex][GameCanvas.scriptStep];
		switch (actionKind[action]) {
		case 6:
			int top = 150;
			String txt = text.substring(stringStart[actionA[action]],
					stringEnd[actionA[action]] + 1);
			// Argument 1 or 2 prefixes a fixed speaker label that ends in a full-width colon.
			if (actionArg[action] == 1) {
				txt = new StringBuffer(txt).insert(0, "禄东赞：").toString();
			}
			if (actionArg[action] == 2) {
				txt = new StringBuffer(txt).insert(0, "吉鲁：").toString();
			}
			GameCanvas.drawPanel(g, 0, top + 1, 174, 202, true);
			// subIndex pages two lines at a time: with charsPerLine 10, page 1 shows characters 20
			// to 39, cut short at the end of the text.
			txt = txt.substring(GameCanvas.subIndex * GameCanvas.charsPerLine << 1,
					(GameCanvas.subIndex + 1 << 1) * GameCanvas.charsPerLine < txt.length()
							? (GameCanvas.subIndex + 1 << 1) * GameCanvas.charsPerLine : txt.length());
			g.setColor(0xFFFFFF);
			if (txt.length() <= GameCanvas.charsPerLine) {
				g.drawString(txt, (176 - GameCanvas.charsPerLine * GameCanvas.font.charWidth('中')) >> 1,
						(top + ((204 - top - (GameCanvas.font.getHeight() << 1) - (GameCanvas.font.getHeight() >> 2)) >> 1)), g.LEFT | g.TOP);
			} else {
				g.drawString(txt.substring(0, GameCanvas.charsPerLine), (176 - GameCanvas.charsPerLine * GameCanvas.font.charWidth('中')) >> 1,
						top + ((204 - top - (GameCanvas.font.getHeight() << 1) - (GameCanvas.font.getHeight() >> 2)) >> 1) - 1, g.LEFT | g.TOP);
				g.drawString(txt.substring(GameCanvas.charsPerLine, txt.length()),
						(176 - GameCanvas.charsPerLine * GameCanvas.font.charWidth('中')) >> 1,
						top + ((204 - top - (GameCanvas.font.getHeight() << 1) - (GameCanvas.font.getHeight() >> 2)) >> 1) + GameCanvas.font.getHeight() + (GameCanvas.font.getHeight() >> 2) - 4, g.LEFT | g.TOP);
			}
			// On the first page the text up to the full-width colon is redrawn in the highlight
			// colour; with no colon indexOf gives -1 and an empty string is drawn.
			if (GameCanvas.subIndex == 0) {
				g.setColor(0x9589F0);
				g.drawString(txt.substring(0, txt.indexOf("：") + 1),
						(176 - GameCanvas.charsPerLine * GameCanvas.font.charWidth('中')) >> 1,
						top + ((204 - top - (GameCanvas.font.getHeight() << 1) - (GameCanvas.font.getHeight() >> 2)) >> 1), g.LEFT | g.TOP);
			}
			break;
		case 7:
			GameCanvas.drawMessage(g, text.substring(stringStart[actionArg[action]],
					stringEnd[actionArg[action]] + 1));
			break;
		case 8:
			txt = text.substring(stringStart[actionArg[action]],
					stringEnd[actionArg[action]] + 1);
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);
			g.setColor(0xFFFFFF);
			// Lines are charsPerLine characters placed around middleLine. With 25 characters and
			// charsPerLine 10, lines is 2 and middleLine 1, so pieces of 10, 10 and 5 characters
			// go one font height above, at and below the base.
			int lines = txt.length() / GameCanvas.charsPerLine, middleLine = lines >> 1;
			for (byte i = 0; txt.length() > GameCanvas.charsPerLine * i; ++i) {
				if (txt.length() > GameCanvas.charsPerLine * (i + 1)) {
					g.drawString(txt.substring(GameCanvas.charsPerLine * i,
							GameCanvas.charsPerLine * (i + 1)), (176 >> 1),
							((204 - (GameCanvas.font.getHeight() << 1) - (GameCanvas.font.getHeight() >> 2)) >> 1)
							+ GameCanvas.font.getHeight() * (i - middleLine), g.HCENTER | g.TOP);
				} else {
					g.drawString(txt.substring(GameCanvas.charsPerLine * i, txt.length()),
							(176 >> 1), ((204 - (GameCanvas.font.getHeight() << 1) - (GameCanvas.font.getHeight() >> 2)) >> 1)
							+ GameCanvas.font.getHeight() * (i - middleLine), g.HCENTER | g.TOP);
				}
			}
			break;
		default:
			break;
		}
	}
}
