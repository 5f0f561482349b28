package com.dorbeno.j2me.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * J2ME 游戏主画布类。
 *
 * <p>继承 {@link Canvas} 并实现 {@link unnamed.Drawable}（暂停/恢复回调）和 {@link Runnable}
 * （游戏循环线程）。</p>
 *
 * <p>核心职责：</p>
 * <ul>
 *   <li><b>初始化</b>：设置全屏和固定分辨率，启动游戏线程</li>
 *   <li><b>游戏循环</b>：在独立线程中以固定帧间隔更新 GameController 并重绘</li>
 *   <li><b>绘制</b>：通过 GameController.paint() 绘制画面</li>
 *   <li><b>输入处理</b>：把按键和触屏映射为键位掩码</li>
 *   <li><b>暂停/恢复</b>：在 showNotify/hideNotify 中处理生命周期</li>
 * </ul>
 *
 * <p>游戏循环流程（每帧至少 33ms）：</p>
 * <ol>
 *   <li>等待恢复时检测恢复按键</li>
 *   <li>暂停状态处理并跳过本帧</li>
 *   <li>长按检测（自动重复按键）</li>
 *   <li>更新游戏状态，请求退出时调用 midlet.destroyApp()</li>
 *   <li>repaint() → serviceRepaints()</li>
 *   <li>帧率控制（使用 Thread.yield() 等待到 33ms）</li>
 * </ol>
 */
public final class GameCanvas extends Canvas implements unnamed.Drawable, Runnable {
	/** 共享的游戏专用随机数生成器 */
	public static Random random;
	/** 游戏暂停标志（应用失去焦点时置为 true） */
	public static boolean paused = false;
	/** 屏幕宽度和高度（像素） */
	public static int screenWidth;
	public static int screenHeight;
	/** 屏幕中心点坐标 */
	public static int centerX;
	public static int centerY;
	/** 游戏画布单例引用 */
	public static GameCanvas instance;
	/** 游戏主线程 */
	private static Thread gameThread;
	public static int tickCount = 0;
	/** 下一次自动重复按键的时间戳（0 表示无） */
	private static long keyRepeatTime = 0L;
	/** 最后一次按键的键码 */
	private static int lastKeyCode;
	/** 应用版本号（从 JAD 描述文件读取） */
	public static String appVersion;
	public static String appTitle;
	public static boolean debugEnabled = false;
	/** The operator "more games" link from the JAD, set by GameController. */
	public static boolean operatorEnabled;
	public static String operatorUrl;

	/** 持有的 MIDlet 应用引用 */
	public static MIDletMM midlet = null;
	/** 画布是否已经显示过 */
	private static boolean started = false;
	/** 虚拟键盘选中的字母在数字键 2~9 上的序号 */
	private static int key2Mode;
	private static int key3Mode;
	private static int key4Mode;
	private static int key5Mode;
	private static int key6Mode;
	private static int key7Mode;
	private static int key8Mode;
	private static int key9Mode;

	/** 待恢复标志（应用失去焦点时保存游戏状态，恢复时重新加载） */
	private static boolean needsRestore = false;

	/** 当前触屏按下的坐标 */
	private static int pointerX;
	private static int pointerY;

	/** 当前正在按下的动作键位掩码 */
	private static int pressedKeys = 0;

	/** 最后一次输入字符的时间戳 */
	private static long lastCharTime = 0L;
	/** 最后一次按键的数字键索引 */
	private static byte lastKeyIndex;
	/** 当前文本输入光标位置 */
	public static byte cursorPos = 0;

	/** 数字键逻辑索引常量（与 lastKeyIndex 值对应） */
	private static byte digitKey0 = 0;
	private static byte digitKey1 = 1;
	private static byte digitKey2 = 2;
	private static byte digitKey3 = 3;
	private static byte digitKey4 = 4;
	private static byte digitKey5 = 5;
	private static byte digitKey6 = 6;
	private static byte digitKey7 = 7;
	private static byte digitKey8 = 8;
	private static byte digitKey9 = 9;

	static {
		Runtime.getRuntime().freeMemory();
		// 数字键对应的字符表（未被使用）
		char[][] phoneKeyLayout = {
			{' ', '0'},                              // 0 = 空格/0
			{'-', '.', '?', '!', '[', ']', '1'},     // 1 = 特殊符号
			{'A', 'B', 'C', '2'},                    // 2 = ABC
			{'D', 'E', 'F', '3'},                    // 3 = DEF
			{'G', 'H', 'I', '4'},                    // 4 = GHI
			{'J', 'K', 'L', '5'},                    // 5 = JKL
			{'M', 'N', 'O', '6'},                    // 6 = MNO
			{'P', 'Q', 'R', 'S', '7'},               // 7 = PQRS
			{'T', 'U', 'V', '8'},                    // 8 = TUV
			{'W', 'X', 'Y', 'Z', '9'}                // 9 = WXYZ
		};
	}

	/** 虚拟键盘字符映射表 — QWERTY 键盘布局 */
	public static char[][] keyboardLayout = new char[][]{
		{'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P'},   // QWERTY 行 1
		{'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', ' '},   // QWERTY 行 2
		{'Z', 'X', 'C', 'V', 'B', 'N', 'M', '<', '>', ' '}     // QWERTY 行 3
	};

	/**
	 * 构造游戏画布。
	 *
	 * @param midletRef MIDlet 应用引用（可通过 destroyApp 退出应用）
	 */
	public GameCanvas(MIDletMM midletRef) {
		midlet = midletRef;

		instance = this;
		// 启用全屏模式
		setFullScreenMode(true);
		// 获取系统屏幕分辨率
		screenWidth = getWidth();
		screenHeight = getHeight();
		// 强制分辨率为 640x360
		screenWidth = 640;
		screenHeight = 360;
		// 获取 Display 实例
		Display.getDisplay(midlet);
		// 从 JAD 描述文件读取版本号
		appVersion = midlet.getAppProperty("MIDlet-Version");
		// 计算屏幕中心点
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;

		// 初始化游戏控制器
		GameController.start();

		// random is created after GameController.start, so initialize cannot use it. Both are
		// ready before the threads start.
		random = new Random(System.currentTimeMillis());

		// 启动游戏主线程（处理游戏循环）
		gameThread = new Thread(this);
		gameThread.start();

		// 启动辅助线程
		Thread playerThread = new Thread(new RepaintTask(this));
		playerThread.start();
	}

	/**
	 * 应用恢复 — 重新显示主画布。
	 */
	public final void resume() {
		show();
	}

	/**
	 * 应用暂停 — 保存游戏状态并暂停音频。
	 */
	public final void pause() {
		saveState();
	}

	/**
	 * 垃圾回收辅助方法。
	 */
	public static void collectGarbage() {
		System.gc();
		Thread.yield();
	}

	/**
	 * 当画布显示时调用（由系统触发）。
	 */
	protected final void showNotify() {
		// 清除按键缓存
		clearKeys();
		// 重新显示主画布
		show();
		super.showNotify();
	}

	/**
	 * 当画布隐藏（失去焦点）时调用。
	 */
	protected final void hideNotify() {
		// 处于状态 5 时保存游戏状态
		if (GameController.currentState == 5) {
			saveState();
		}
		try {
			Thread.sleep(100L);
		} catch (Exception ignored) {
		}
		super.hideNotify();
	}

	/**
	 * 显示主游戏画布。
	 *
	 * <p>从暂停恢复时恢复绑定；非首次显示时重新加载保存的音轨。</p>
	 */
	private void show() {
		// needsRestore stays true here; run clears it only after the restore key, so the game
		// keeps waiting until then.
		if (needsRestore) {
			GameController.requestReload();
		}

		// 非首次显示时的处理
		if (started) {
			// 停止并释放所有音频
			Sound.stopAll();
			Sound.releaseAll();
			// 恢复保存的音轨（暂停前的状态）
			Sound.restoreTrack(GameController.lastValue);
		}

		// 标记为已显示过
		started = true;

		// 执行垃圾回收
		System.gc();

		// 清除暂停标志
		paused = false;

		// 设置为当前显示的 Displayable（主画布）
		// Setting the canvas current again makes the platform call showNotify again, so it is set only
		// when it is not current yet.
		if (Display.getDisplay(midlet).getCurrent() != this) Display.getDisplay(midlet).setCurrent(this);

		// 恢复所有音频播放
		Sound.resumeAll();
	}

	/**
	 * 保存游戏状态并暂停应用。当应用失去焦点或暂停时调用。
	 */
	private static void saveState() {
		// 标记需要恢复
		needsRestore = true;

		// 设置暂停标志
		paused = true;

		// 记录当前 HUD 行状态
		Hud.lastSavedType = GameController.currentState;

		// 保存当前音轨状态，便于恢复
		GameController.lastValue = Sound.saveTrack();

		// 停止当前音乐
		Sound.stopAll();
		// 重新设置当前音轨
		Sound.setTrack(Sound.currentTrack);

		// 暂停所有音频
		Sound.pauseAll();
		// 更新游戏控制器
		GameController.update();
		// 执行垃圾回收
		System.gc();
	}

	/**
	 * 游戏主循环。
	 *
	 * <p>在独立线程中运行，反复执行更新和重绘。
	 * 每帧至少约 33ms，通过 Thread.yield() 等待到帧结束。</p>
	 */
	public final void run() {
		try {
			// 游戏主循环
			while (true) {
				// 等待恢复时，按下中键或数字 5 键后恢复游戏状态
				if (needsRestore && isKeyHeld(0x10020)) {
					GameController.restoreAudio();
					needsRestore = false;
					clearKeys();
				}

				// 暂停状态下的处理
				if (paused) {
					// Hud 处于状态 1 且激活时切换到状态 6
					if (Hud.state == 1 && Hud.active) {
						GameController.setNextState((byte) 6);
						GameController.changeState();
					}

					// 清空按键并跳过本帧
					clearKeys();

					// continue skips the update, the repaint and the 33 ms wait.
					continue;
				}

				// 记录帧开始时间（用于帧率控制）
				long currentMills = System.currentTimeMillis();

				// 长按检测：处理延迟按键重复输入
				synchronized (this) {
					if (keyRepeatTime > 0L && currentMills > keyRepeatTime) {
						// This replays the last key. keyPressed finds keyRepeatTime already set and
						// reschedules 250 ms ahead, so a held key fires at 500 ms, then every 250 ms
						// until keyReleased zeroes the timer.
						keyPressed(lastKeyCode);
					}
				}

				// 更新游戏状态，返回 true 时退出应用
				if (GameController.update()) {
					// Returning after destroyApp ends this thread.
					midlet.destroyApp(true);
					return;
				}

				// 请求画布重绘
				repaint();
				// 处理所有待处理的重绘请求（同步绘制）
				serviceRepaints();

				// 固定帧率控制：等待直到 33ms 结束
				while (System.currentTimeMillis() - currentMills < 33L) {
					// A frame that already took 33 ms or more is not shortened, so the loop runs
					// at most about 30 frames per second.
					Thread.yield();
				}
			}
		} catch (Exception ex) {
			// Any exception or OutOfMemoryError ends the loop and the thread, and the game stops
			// updating.
			System.out.println("---> Exception Caught:" + ex.getMessage());
			ex.printStackTrace();
		} catch (OutOfMemoryError ex) {
			System.out.println("---> OutOfMemory Caught:" + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * 从外部请求立即重绘画面。
	 */
	public final void requestRepaint() {
		// Unlike run, this paints from the caller's thread and waits for the paint to finish.
		GameController.stateChanged = true;
		repaint();
		serviceRepaints();
	}

	/**
	 * 绘制游戏画面（通过 repaint/serviceRepaints 机制调用）。
	 *
	 * @param g 当前绘图上下文
	 */
	public final void paint(Graphics g) {
		GameController.paint(g, screenWidth, screenHeight);
	}

	/**
	 * 键盘按下事件回调 — 处理用户按键输入。
	 *
	 * @param keyCode 按下的键代码
	 */
	protected final synchronized void keyPressed(int keyCode) {
		int keyId;
		// 将平台键码映射为游戏内部键 ID
		if ((keyId = mapKeyCode(keyCode)) != 0) {
			pressKey(keyId);
		}

		// 输入锁定时不安排自动重复
		if (GameState.inputLocked) {
			return;
		}

		lastKeyCode = keyCode;
		if (keyRepeatTime == 0L) {
			keyRepeatTime = System.currentTimeMillis() + 500L;
			return;
		} else {
			keyRepeatTime = System.currentTimeMillis() + 250L;
		}
		return;
	}

	/**
	 * 键盘释放事件回调 — 停止连续输入。
	 *
	 * @param keyCode 释放的键代码
	 */
	protected final synchronized void keyReleased(int keyCode) {
		// Releasing any key, mapped or not, clears the repeat timer, even if another key is still
		// down.
		int k;

		// 清除对应的按钮位
		if ((k = mapKeyCode(keyCode)) != 0) {
			clearKey(k);
		}

		// 重置自动重复状态
		keyRepeatTime = 0L;
	}

	/**
	 * 触屏按下事件回调。
	 *
	 * <p>把点击位置映射为按钮或虚拟键盘上的键，并设置相应的动作位。</p>
	 *
	 * @param x 指针在屏幕上的 x 坐标
	 * @param y 指针在屏幕上的 y 坐标
	 */
	protected final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;

		// Hit tests include both edges, so a pixel on a shared border goes to the first region
		// checked: right button, left button, keyboard, then the seven buttonRects. The side
		// buttons use buttonHeight as both width and height.
		int ptrBtn = -1;

		// 检查右侧按钮
		if (pointerX >= GameController.rightRegionX
				&& pointerX <= GameController.rightRegionX + GameController.lineHeight
				&& pointerY >= GameController.rightRegionY
				&& pointerY <= GameController.rightRegionY + GameController.lineHeight) {
			ptrBtn = 36;  // 右侧按钮标记 36
		}
		// 检查左侧按钮
		else if (pointerX >= GameController.leftRegionX
				&& pointerX <= GameController.leftRegionX + GameController.lineHeight
				&& pointerY >= GameController.leftRegionY
				&& pointerY <= GameController.leftRegionY + GameController.lineHeight) {
			ptrBtn = 26;  // 左侧按钮标记 26
		}
		// 检查虚拟键盘（文本输入模式时）
		else if (GameController.currentState == 14 && GameController.nameStep == 1) {
			// 字母按钮行 1（Q-P）
			for (int i = 0; i < 10; i++) {
				if (pointerX >= GameController.gridLeft + i * GameController.lineHeight
						&& pointerX <= GameController.gridLeft + i * GameController.lineHeight + GameController.lineHeight
						&& pointerY >= GameController.gridTop
						&& pointerY <= GameController.gridTop + GameController.lineHeight) {
					// Row ids run 7-16, 17-26 and 27-36. The ptrBtn < 0 test stops the later rows
					// once one key matched.
					ptrBtn = i + 7;
					break;
				}
			}

			// 字母按钮行 2（A-L 及末尾键）
			for (int i = 0; ptrBtn < 0 && i < 10; i++) {
				if (pointerX >= GameController.gridLeft + i * GameController.lineHeight
						&& pointerX <= GameController.gridLeft + i * GameController.lineHeight + GameController.lineHeight
						&& pointerY >= GameController.gridTop + GameController.lineHeight
						&& pointerY <= GameController.gridTop + (GameController.lineHeight << 1)) {
					ptrBtn = i + 17;
					break;
				}
			}

			// 字母按钮行 3（Z-M、<、> 及末尾键）
			for (int i = 0; ptrBtn < 0 && i < 10; i++) {
				if (pointerX >= GameController.gridLeft + i * GameController.lineHeight
						&& pointerX <= GameController.gridLeft + i * GameController.lineHeight + GameController.lineHeight
						&& pointerY >= GameController.gridTop + (GameController.lineHeight << 1)
						&& pointerY <= GameController.gridTop + GameController.lineHeight * 3) {
					ptrBtn = i + 27;
					break;
				}
			}
		}

		// 未命中时，检查 7 个标准按钮区域
		if (ptrBtn < 0) {
			for (int i = 0; i < 7; i++) {
				// Each buttonRects entry is x, y, width, height. Index i sets the same bit that
				// mapKeyCode gives its matching hardware key.
				if (pointerX >= GameController.touchRegions[i][0]
						&& pointerX <= GameController.touchRegions[i][0] + GameController.touchRegions[i][2]
						&& pointerY >= GameController.touchRegions[i][1]
						&& pointerY <= GameController.touchRegions[i][1] + GameController.touchRegions[i][3]) {
					// 锁定状态下忽略按钮 6
					if (GameState.locked && i == 6) {
						// While GameState.locked is set, a tap on button 6 ends the search with no
						// button, so no bit is set.
						break;
					}
					ptrBtn = i;
					break;
				}
			}
		}

		// 根据检测到的按钮设置对应的动作位
		synchronized (GameCanvas.class) {
		switch (ptrBtn) {
			case 0:
				pressedKeys |= 0x10000;
				break;
			case 1:
				pressedKeys |= 0x4000;
				break;
			case 2:
				pressedKeys |= 0x8000;
				break;
			case 3:
				pressedKeys |= 0x1000;
				break;
			case 4:
				pressedKeys |= 0x2000;
				break;
			case 5:
				pressedKeys |= 0x20000;
				break;
			case 6:
				pressedKeys |= 0x40000;
				break;
			case 26:
				// Ids 26 and 36 come from both the side buttons and the last key of keyboard rows
				// two and three, the spaces in keyboardLayout. All four set the pound bit.
				pressedKeys |= 0x400;
				break;
			case 36:
				pressedKeys |= 0x400;
				break;

			// 键盘按钮处理（字符输入）
			case 7:
				// Each keyboard tap sets a digit bit plus that digit's letter index, and typeChar
				// turns the pair back into a letter. Id 7 sets digit 7 with index 1, giving 'Q',
				// the first key of keyboardLayout row 0.
				pressedKeys |= 0x80;
				key7Mode = 1;
				break;
			case 8:
				pressedKeys |= 0x200;
				key9Mode = 0;
				break;
			case 9:
				pressedKeys |= 0x08;
				key3Mode = 1;
				break;
			case 10:
				pressedKeys |= 0x80;
				key7Mode = 2;
				break;
			case 11:
				pressedKeys |= 0x100;
				key8Mode = 0;
				break;
			case 12:
				pressedKeys |= 0x200;
				key9Mode = 2;
				break;
			case 13:
				pressedKeys |= 0x100;
				key8Mode = 1;
				break;
			case 14:
				pressedKeys |= 0x10;
				key4Mode = 2;
				break;
			case 15:
				pressedKeys |= 0x40;
				key6Mode = 2;
				break;
			case 16:
				pressedKeys |= 0x80;
				key7Mode = 0;
				break;
			case 17:
				pressedKeys |= 0x04;
				key2Mode = 0;
				break;
			case 18:
				pressedKeys |= 0x80;
				key7Mode = 3;
				break;
			case 19:
				pressedKeys |= 0x08;
				key3Mode = 0;
				break;
			case 20:
				pressedKeys |= 0x08;
				key3Mode = 2;
				break;
			case 21:
				pressedKeys |= 0x10;
				key4Mode = 0;
				break;
			case 22:
				pressedKeys |= 0x10;
				key4Mode = 1;
				break;
			case 23:
				pressedKeys |= 0x20;
				key5Mode = 0;
				break;
			case 24:
				pressedKeys |= 0x20;
				key5Mode = 1;
				break;
			case 25:
				pressedKeys |= 0x20;
				key5Mode = 2;
				break;
			case 27:
				pressedKeys |= 0x200;
				key9Mode = 3;
				break;
			case 28:
				pressedKeys |= 0x200;
				key9Mode = 1;
				break;
			case 29:
				pressedKeys |= 0x04;
				key2Mode = 2;
				break;
			case 30:
				pressedKeys |= 0x100;
				key8Mode = 2;
				break;
			case 31:
				pressedKeys |= 0x04;
				key2Mode = 1;
				break;
			case 32:
				pressedKeys |= 0x40;
				key6Mode = 1;
				break;
			case 33:
				pressedKeys |= 0x40;
				key6Mode = 0;
				break;
			case 34:
				// The '<' and '>' keys of the bottom row act as the left and center keys rather
				// than letters.
				pressedKeys |= 0x4000;
				break;
			case 35:
				pressedKeys |= 0x10000;
				break;
			default:
				break;
		}
		}

		// 调试输出指针信息
		System.out.println("Pointer " + ptrBtn + " pressed X:" + pointerX + " Y:" + pointerY);
	}

	/**
	 * 触屏拖动事件回调。
	 *
	 * @param x 拖动指针在屏幕上的 x 坐标
	 * @param y 拖动指针在屏幕上的 y 坐标
	 */
	protected final void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		System.out.println("Pointer dragged X:" + x + " Y:" + y);
	}

	/**
	 * 触屏释放事件回调。
	 *
	 * @param x 释放时指针在屏幕上的 x 坐标
	 * @param y 释放时指针在屏幕上的 y 坐标
	 */
	protected final void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		System.out.println("Pointer released X:" + x + " Y:" + y);
	}

	/**
	 * 键码到键位掩码映射。
	 *
	 * @param keyCode 平台键码
	 * @return 对应的键位掩码（0 代表无效键）
	 */
	private static int mapKeyCode(int keyCode) {
		// lastKeyIndex is reset on every call, so keys other than 0-9 leave it at -1.
		lastKeyIndex = -1;
		switch (keyCode) {
			case Canvas.KEY_NUM0:
				lastKeyIndex = 0;
				return 0x01;
			case Canvas.KEY_NUM1:
				lastKeyIndex = digitKey1;
				return 0x02;
			case Canvas.KEY_NUM2:
				lastKeyIndex = digitKey2;
				return 0x04;
			case Canvas.KEY_NUM3:
				lastKeyIndex = digitKey3;
				return 0x08;
			case Canvas.KEY_NUM4:
				lastKeyIndex = digitKey4;
				return 0x10;
			case Canvas.KEY_NUM5:
				lastKeyIndex = digitKey5;
				return 0x20;
			case Canvas.KEY_NUM6:
				lastKeyIndex = digitKey6;
				return 0x40;
			case Canvas.KEY_NUM7:
				lastKeyIndex = digitKey7;
				return 0x80;
			case Canvas.KEY_NUM8:
				lastKeyIndex = digitKey8;
				return 0x100;
			case Canvas.KEY_NUM9:
				lastKeyIndex = digitKey9;
				return 0x200;
			case Canvas.KEY_POUND:
				return 0x400;
			case Canvas.KEY_STAR:
				return 0x800;
			case -1:
				// 方向上键
				return 0x1000;
			case -2:
				// 方向下键
				return 0x2000;
			case -3:
				// 方向左键
				return 0x4000;
			case -4:
				// 方向右键
				return 0x8000;
			case -5:
				// 方向中键
				return 0x10000;
			case -6:
				return 0x20000;  // 左软键
			case -7:
				return 0x40000;  // 右软键
		}
		return 0;
	}

	/**
	 * 获取当前已按下的动作键位掩码。
	 *
	 * @return 按键位掩码
	 */
	public static int getPressedKeys() {
		return pressedKeys;
	}

	/**
	 * 清空所有已按键位。
	 */
	public static synchronized void clearKeys() {
		// This also cancels any pending key repeat.
		pressedKeys = 0;
		lastKeyIndex = -1;
		keyRepeatTime = 0L;
	}

	/**
	 * 清除一个特定的按键位。
	 *
	 * @param mask 要清除的键位
	 */
	public static synchronized void clearKey(int mask) {
		pressedKeys &= ~mask;
	}

	/**
	 * 检查指定按键是否当前被按住。
	 *
	 * @param mask 要检查的键位
	 * @return 如果被按住则返回 true
	 */
	public static boolean isKeyHeld(int mask) {
		if ((pressedKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 检查当前是否有任何按键被按住。
	 *
	 * @return 如果有任何按钮被按住则返回 true
	 */
	public static boolean anyKeyHeld() {
		if (pressedKeys != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 消费（使用后清除）一个按键位。
	 * <p>如果该键位被按住，将其清除并返回 true。</p>
	 *
	 * @param mask 要消费的键位
	 * @return 如果该键位之前被按住则返回 true
	 */
	public static synchronized boolean consumeKey(int mask) {
		if (isKeyHeld(mask)) {
			clearKey(mask);
			return true;
		}
		return false;
	}

	/**
	 * 重置文本输入光标到初始位置。
	 */
	public static void resetCursor() {
		cursorPos = -1;
	}

	/**
	 * 处理数字键输入，将按键转换为字符写入缓冲区。
	 *
	 * @param chars 字符缓冲区
	 */
	public static void typeChar(char[] chars) {
		// cursorPos is -1 after resetCursor, so the first call writes slot 0. At the last slot it
		// stops advancing and later calls overwrite that slot; for a length-3 buffer the positions
		// run 0, 1, 2, 2.
		if (cursorPos >= chars.length) {
			return;
		}

		if (cursorPos < chars.length - 1) {
			cursorPos++;
		}

		// If several digit bits are held, the lowest digit wins, and with none held a zero char is
		// written. The letter index comes only from taps, so a hardware digit key reuses the index
		// left by the last tap.
		if (cursorPos >= 0) {
			// 根据按下的数字键和模式确定输出字符
			chars[cursorPos] = isKeyHeld(0x04)
					? ((key2Mode == 1) ? 'B' : ((key2Mode == 2) ? 'C' : 'A'))
					: (isKeyHeld(0x08)
					? ((key3Mode == 1) ? 'E' : ((key3Mode == 2) ? 'F' : 'D'))
					: (isKeyHeld(0x10)
					? ((key4Mode == 1) ? 'H' : ((key4Mode == 2) ? 'I' : 'G'))
					: (isKeyHeld(0x20)
					? ((key5Mode == 1) ? 'K' : ((key5Mode == 2) ? 'L' : 'J'))
					: (isKeyHeld(0x40)
					? ((key6Mode == 1) ? 'N' : ((key6Mode == 2) ? 'O' : 'M'))
					: (isKeyHeld(0x80)
					? ((key7Mode == 1) ? 'Q' : ((key7Mode == 2) ? 'R' : ((key7Mode == 3) ? 'S' : 'P')))
					: (isKeyHeld(0x100)
					? ((key8Mode == 1) ? 'U' : ((key8Mode == 2) ? 'V' : 'T'))
					: (isKeyHeld(0x200)
					? ((key9Mode == 1) ? 'X' : ((key9Mode == 2) ? 'Y' : ((key9Mode == 3) ? 'Z' : 'W')))
					: (char) 0)))))));
			// 记录本次输入的时间
			lastCharTime = System.currentTimeMillis();
		}
	}

	/**
	 * 模拟按键（将指定键位设置为按下状态）。
	 *
	 * @param mask 要模拟按下的键位
	 */
	public static synchronized void pressKey(int mask) {
		pressedKeys |= mask;
	}
}
