/*
 * Keeps a row of tabs in static state: init sets the labels, sprite frames, style and spacing,
 * paint draws them on a panel, and moveSelection moves the highlighted index left or right.
 */
import javax.microedition.lcdui.Graphics;

/* 定义标签栏 */
public class TabBar {
	private static String[] labels;
	private static int[] values;
	public static int selected;
	private static int mode;
	private static int tabWidth, tabOffset;
	
	// 初始化标签栏
	public static void init(int style, String[] tabStr, int[] tabInt, int selectedTab) {
		mode = style;
		labels = tabStr;
		values = tabInt;
		selected = 0;
		int strWidth = GameCanvas.font.stringWidth(tabStr[0]);
		// Spacing uses the first label's width for every tab. With panelWidth 176, a 24-pixel
		// label and 3 tabs, offset is (176 - 6 - 72) / 4 = 24, so tabs start at 27 and sit 48
		// apart.
		int offset = (GameCanvas.panelWidth - 6 - strWidth * tabStr.length) / (tabStr.length + 1);
		tabOffset = offset + (2 << 1) - 1;
		tabWidth = strWidth + offset;
	}
	
	// 描画标签栏
	public static void paint(Graphics g, boolean alone) {
		int width = GameCanvas.panelWidth, height = GameCanvas.panelHeight;
		// The fixed sizes written here stay in tabOffset and tabWidth for later calls.
		if (alone) {
			width = 176;
			height = 204;
			tabOffset = 15;
			tabWidth = 60;
		}
		GameCanvas.drawPanel(g, 0, 0, width, height, true);
		g.setColor(0x5825);
		g.drawLine(1, GameCanvas.fontHeight + 8, width - 2, GameCanvas.fontHeight + 8);
		for (int i = 0; i < labels.length; ++i) {
			if (mode == 0) {
				if (selected == i) {
					g.setColor(0x9589F0);
				} else {
					g.setColor(0x66686D);
				}
				g.drawString(labels[i], tabOffset + i * tabWidth, (selected != i) ? ((2 << 1) + 2) : (2 << 1), g.LEFT | g.TOP);
			} else {
				if (selected == i) {
					g.drawString(labels[i], tabOffset + i * tabWidth, (2 << 1) + 2, g.LEFT | g.TOP);
				} else {
					GameCanvas.manSprite.drawFrameAt(g, values[i], tabOffset + i * tabWidth, (2 << 1) + 1);
				}
			}
		}
	}
	
	// 移动标签选择（2为左键，5为右键）
	public static boolean moveSelection(int key) {
		// Returns true only when the index changed; at either end the key is ignored.
		if (key == 2 && selected > 0) {
			--selected;
			return true;
		}
		if (key == 5 && selected < labels.length - 1) {
			++selected;
			return true;
		}
		return false;
	}
}
