/*
 * Records the MIDlet instance and its Display, then shows a GameCanvas when the app first starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* 定义Midlet执行类 */
public final class RPGMIDlet extends MIDlet {
	// Midlet唯一实例
	public static RPGMIDlet instance;
	// Display对象
	private static Display display;
	
	public RPGMIDlet() {
		instance = this;
		// 获取Display实例
		display = Display.getDisplay(this);
	}
	
	// Midlet启动
	public void startApp() {
		// A resume after a pause finds a current screen already set and keeps it.
		if (display.getCurrent() == null) {
			// 创建GameCanvas实例并置为当前显示
			display.setCurrent(new GameCanvas());
		}
	}
	
	// Midlet暂停
	public void pauseApp() {
	}
	
	// Midlet销毁
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
