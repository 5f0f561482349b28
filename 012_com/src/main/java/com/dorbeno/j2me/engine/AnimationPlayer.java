/*
 * Plays part-based sprite animations. load reads a .bin file into per-part arrays (layer, sprite
 * ID, X/Y offset), animation records and part points, and wraps the pack's "brush" sprites in a
 * SpriteSheet. playLoops picks a record by name and primes timing. advance turns elapsed time into
 * frame steps through setFrame, rewrites part offsets and recomputes the box that getWidth reads.
 * paint draws the current frame's parts layer by layer around their points, so calls go load,
 * playLoops, then advance and paint.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;

import unnamed.ResourcePack;
import unnamed.SpriteSet;

/**
 * 动画播放器。
 *
 * <p>从 .bin 动画数据文件加载动画序列，按帧推进，并通过精灵表绘制每帧的各个部件。</p>
 *
 * <p>动画数据流程：</p>
 * <ol>
 *   <li>{@link #load(String, ResourcePack)} 加载动画数据文件（.bin）和 "brush" 精灵资源</li>
 *   <li>{@link #advance(int)} 推进动画时间，更新部件点位置和包围盒</li>
 *   <li>{@link #paint(Graphics, int, int, boolean, int, int)} 按图层顺序绘制当前帧的部件</li>
 * </ol>
 */
final class AnimationPlayer {
	/** 是否正在播放 */
	private boolean playing = false;

	/** 部件偏移的缩放系数（16.16 定点，300/320） */
	private int frameTicks = (int) (1288490188800L / ResourcePack.parseFixed("320.0"));

	/** 资源容器 */
	private ResourcePack resources;

	/** 资源容器是否被共享（非独占） */
	private boolean resourcesShared;

	/** 精灵表 */
	private SpriteSheet renderer;

	/** 动画部件点（所有帧共用） */
	private PartPoint[] points;

	/** 每帧位置被重置为 (0,0) 的部件点索引 */
	private int[] fixedPoints;

	/** 全部可用的动画序列 */
	private Animation[] frames;

	/** 每个部件所在的图层 */
	private byte[] layers;

	/** 每个部件的精灵 ID */
	private short[] spriteIds;

	/** 部件的 X / Y 偏移表 */
	private short[] cosTable;
	private short[] sinTable;

	/** 当前播放的动画索引 */
	private int currentAnim = -1;

	/** ---- 当前播放动画状态变量 ---- */

	/** 帧数与帧持续时长 */
	private int frameCount;
	/**
	 * frameDuration divides 0x10000 to give frameStep and multiplies elapsed to give progress, so
	 * a zero duration throws ArithmeticException in playLoops.
	 */
	private int frameDuration;

	/** 循环标志位（bit0=启用循环） */
	private int loopFlags;

	/** 当前帧内已累计的时间 */
	private int elapsed;

	/** 每帧的时间步长 */
	private int frameStep;

	/** 帧内进度（0~65536） */
	private int progress;

	/** 剩余循环次数 */
	private short loopCount;

	/** 当前播放帧索引 */
	private int currentFrame;

	/** 下一帧索引 */
	private int nextFrame;

	/** 当前帧的部件基准索引 */
	private short frameBase;

	/** 当前帧的部件数 */
	private short frameSpriteCount;

	/** 下一帧部件基准与数量 */
	private short nextFrameBase;
	private short nextSpriteCount;

	// 动画包围盒坐标（逐帧更新，供 getWidth 使用）
	private int boundLeft = 0;
	private int boundRight = 0;
	private int boundTop = 0;
	private int boundBottom = 0;

	/** 精灵包围盒的临时计算缓冲区 */
	private static int[] scratchBox = new int[4];

	/**
	 * 启动一次性播放指定动画。
	 *
	 * @param animName 动画名称
	 */
	public final void play(String animName) {
		// With zero loops, bit0 of loopFlags stays as the record sets it, so an unflagged
		// animation plays once and stops on its last frame.
		playLoops(animName, (short) 0);
	}

	/**
	 * 启动指定动画的播放。
	 *
	 * @param animName 动画名称
	 * @param loops    循环播放次数（0=一次播放至结束，大于0=循环 n 次）
	 */
	public final void playLoops(String animName, short loops) {
		// 动画数组为空时跳过播放请求
		if (frames == null) {
			return;
		}

		// 在动画列表中查找目标动画
		int animIdx;
		for (animIdx = 0; animIdx < frames.length; animIdx++) {
			// The match is exact. An unknown name leaves the current playback untouched.
			if (frames[animIdx].name.compareTo(animName) != 0) {
				continue;
			}

			// 校验动画索引有效性
			if (animIdx < 0 || animIdx >= frames.length) {
				return;
			}

			// 设置当前动画索引并提取其配置
			currentAnim = animIdx;
			frameCount = frames[currentAnim].frameStarts.length;
			frameDuration = frames[currentAnim].duration;
			loopFlags = frames[currentAnim].flags;

			// 初始化播放状态
			currentFrame = 0;
			elapsed = 0;
			progress = 0;

			// 计算基础步长：65536（Fixed Point 1.0）除以帧持续时间
			frameStep = 0x10000 / frameDuration;
			// 应用时间比例（1.135）
			int accelScale = ResourcePack.parseFixed("1.135");
			// The product is done in 64 bits and shifted back by 16. If parseFixed yields 16.16, a
			// duration of 4 gives 0x10000/4 = 16384, and 16384 × 74383 >> 16 = 18595 elapsed units
			// per frame.
			frameStep = ((frameStep ^ accelScale) & 0x8000000) != 0
					? -(int) (((long) (-frameStep) * (long) accelScale) >> 16)
					: (int) (((long) frameStep * (long) accelScale) >> 16);

			// 如果已开启循环，无限循环；否则按指定次数循环
			if ((loopFlags & 0x01) != 0) {
				// The record's loop bit grants 32767 restarts, and setFrame spends one on each
				// wrap.
				loopCount = 32767; // 无限循环
			} else {
				if (loops > 0) {
					// A positive count turns looping on for this play only. With loops = 2 the
					// animation wraps twice and runs three times before setFrame reports the end.
					loopFlags |= 0x01;
				}
				loopCount = loops;
			}

			// 播放初始帧 0
			setFrame(0);
			// 推进一次以初始化部件点和包围盒
			advance(0);
			// Only the first match is played. The advance(0) above adds no time and only lays out
			// frame 0's offsets and bounds before the first paint.
			break;
		}

	}

	/**
	 * 查找指定名称动画在数组中的索引。
	 *
	 * @param animName 动画名称
	 * @return 该动画的数组索引，不存在时返回 -1
	 */
	public final int indexOf(String animName) {
		if (frames == null) {
			return -1;
		}
		for (int i = 0; i < frames.length; i++) {
			if (frames[i].name.compareTo(animName) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 获取当前帧的渲染宽度（左右边界之差）。
	 *
	 * @return 动画宽度（像素）
	 */
	public final int getWidth() {
		// If a frame has no drawable part, advance leaves left at 0x10000 and right at 0, so this
		// returns -65536.
		return boundRight - boundLeft;
	}

	/**
	 * 卸载资源容器（仅当资源容器不是共享模式时）。
	 */
	public final void unloadResources() {
		// load sets resourcesShared to true and nothing shown resets it, so after a load this does
		// nothing. dispose clears and closes the pack instead.
		if (resources != null && !resourcesShared) {
			resources.unload();
		}
	}

	/**
	 * 推进动画播放，更新部件偏移和边界。每帧调用一次。
	 *
	 * @param deltaScale 经过的时间增量
	 * @return 本次推进中各帧标志的按位或（bit0=播放结束，bit1=循环重启，高 16 位=帧标志）
	 */
	public final int advance(int deltaScale) {
		// 未播放动画时直接返回
		if (currentAnim == -1) {
			return 0;
		}

		int renderFlags = 0;

		// 累加帧计时器
		elapsed += deltaScale;
		AnimationPlayer p = this;

		// 逐帧推进，直到时间不足一帧
		while (p.elapsed >= p.frameStep) {
			// Each whole frameStep moves one frame, and the remainder carries over. With frameStep
			// 18595 and a delta of 40000, two frames pass and 2810 remains.
			p.elapsed -= p.frameStep;
			// 设为下一帧
			renderFlags |= p.setFrame(p.currentFrame + 1);
		}

		// 计算帧内进度（0~65536）
		p.progress = p.elapsed * p.frameDuration;
		int nnext_anim = p.progress;
		if (nnext_anim < 0) {
			nnext_anim = 0;
		} else if (nnext_anim > 0x10000) {
			nnext_anim = 0x10000;
		}
		p.progress = nnext_anim;

		// 清除所有部件点的脏标记（准备更新）
		int k;
		int i;
		for (k = 0; k < p.frameSpriteCount; k++) {
			p.points[k].dirty = false;
		}

		// 更新每个部件点的偏移位置（帧基准 + 偏移表，按缩放系数缩放）
		for (i = 0; i < p.frameSpriteCount; i++) {
			PartPoint pp2 = p.points[i];
			pp2.update();
			// frameTicks is 300 × 2^32 over the parsed 320, so 61440 if that value is 16.16. It
			// scales the table entry at frameBase + i. The magnitude is shifted so negatives round
			// toward zero: 100 gives 6144000 >> 16 = 93, and -100 gives -93, not -94.
			pp2.offsetX = p.frameTicks * p.cosTable[p.frameBase + i] < 0
					? -(-(p.frameTicks * p.cosTable[p.frameBase + i]) >> 16)
					: p.frameTicks * p.cosTable[p.frameBase + i] >> 16;
			pp2.update();
			pp2.offsetY = p.frameTicks * p.sinTable[p.frameBase + i] < 0
					? -(-(p.frameTicks * p.sinTable[p.frameBase + i]) >> 16)
					: p.frameTicks * p.sinTable[p.frameBase + i] >> 16;
		}
		i = 0;
		// Fixed points are pinned after the offset pass, so they override any offset given this
		// frame.
		for (; i < p.fixedPoints.length; i++) {
			PartPoint pp = p.points[p.fixedPoints[i]];
			pp.setPosition(0, 0);
		}

		// 更新动画包围盒
		try {
			// 重置包围盒边界
			p.boundLeft = 0x10000;
			// The first counted sprite always lowers left and top, while right and bottom never go
			// below zero.
			p.boundRight = 0;
			p.boundTop = 0x10000;
			p.boundBottom = 0;

			int j = 0;
			k = 0;
			// 遍历当前帧所有部件，逐部件扩展包围盒
			for (/*k*/; k < p.frameSpriteCount; k++) {
				short injustify = p.spriteIds[k + p.frameBase];
				if ((injustify < 0 || injustify >= p.renderer.spriteCount)) {
					continue;
				}

				// 取每个精灵的位置和大小信息更新包围盒
				j = k;
				SpriteSheet sp = p.renderer;
				PartPoint pp = p.points[j];
				short sprite_index = (short) injustify;
				// The box is centred on the part point, so a 20 × 10 sprite at (50, 30) spans x
				// 40..60 and y 25..35. scratchBox is static, shared by every player and
				// overwritten per part.
				scratchBox[0] = pp.x - (sp.sprites.frameWidth(sprite_index) >> 1);
				scratchBox[1] = pp.y - (sp.sprites.frameHeight(sprite_index) >> 1);
				scratchBox[2] = sp.sprites.frameWidth(sprite_index);
				scratchBox[3] = sp.sprites.frameHeight(sprite_index);

				if (scratchBox[0] < p.boundLeft) {
					p.boundLeft = scratchBox[0];
				}
				if (scratchBox[0] + scratchBox[2] > p.boundRight) {
					p.boundRight = scratchBox[0] + scratchBox[2];
				}
				if (scratchBox[1] < p.boundTop) {
					p.boundTop = scratchBox[1];
				}
				if (scratchBox[1] + scratchBox[3] > p.boundBottom) {
					p.boundBottom = scratchBox[1] + scratchBox[3];
				}
			}
		} catch (Exception ex) {
			// 包围盒计算失败时忽略
		}

		return renderFlags;
	}

	/**
	 * 设置当前播放的帧。内部方法，由 advance() 调用。
	 *
	 * @param frameIdx 要设置的帧索引
	 * @return 帧标志（高 16 位）与结束/循环标记（低位）
	 */
	private int setFrame(int frameIdx) {

		int markerFlags = 0;

		// 如果超出动画总帧数
		if (frameIdx >= frameCount) {
			// 未启用循环或循环次数已耗尽：停留在最后一帧，返回结束标记
			if ((loopFlags & 0x01) == 0 || loopCount <= 0) {
				// currentFrame stays put. Because the last call set nextFrame to currentFrame once
				// no loop remained, this keeps the last frame's range. The end return carries no
				// frame flags.
				frameBase = nextFrameBase;
				frameSpriteCount = nextSpriteCount;
				markerFlags = 0x01; // 结束标记位
				return markerFlags;
			}
			// 从头循环
			currentFrame = 0;
			markerFlags = 0x02; // 循环重启标记位
			// When the count reaches zero, the last frame's nextFrame becomes itself, and the next
			// overrun ends play.
			loopCount--;
		} else {
			currentFrame = frameIdx;
		}

		// 计算下一帧索引（循环时回到第 0 帧）
		if (currentFrame + 1 >= frameCount) {
			if ((loopFlags & 0x01) != 0 && loopCount > 0) {
				nextFrame = 0;
			} else {
				nextFrame = currentFrame;
			}
		} else {
			nextFrame = currentFrame + 1;
		}

		// 设置当前帧和下一帧的部件索引范围
		frameBase = frames[currentAnim].frameStarts[currentFrame];
		frameSpriteCount = (short) frames[currentAnim].frameCounts[currentFrame];
		nextFrameBase = frames[currentAnim].frameStarts[nextFrame];
		nextSpriteCount = (short) frames[currentAnim].frameCounts[nextFrame];

		// 当前帧的标志放在高 16 位
		byte layerMode = frames[currentAnim].layers[currentFrame];
		markerFlags = layerMode << 16 | markerFlags;
		return markerFlags;
	}

	/**
	 * 按图层顺序绘制当前动画帧的部件。
	 *
	 * @param g            Graphics 实例
	 * @param baseX        X 基准偏移
	 * @param baseY        Y 基准偏移
	 * @param invertX      未使用
	 * @param startSprite  起始部件索引
	 * @param endSprite    结束部件索引（小于 0 时取当前帧最后一个部件）
	 */
	public final void paint(Graphics g, int baseX, int baseY,
			boolean invertX, int startSprite, int endSprite) {
		// 动画未播放时跳过绘制
		if (currentAnim == -1) {
			return;
		}

		int k;
		int l;
		int i1;
		SpriteSheet sp;
		PartPoint pp;

		// 确定实际结束索引
		if (endSprite < 0) {
			endSprite = frameSpriteCount - 1;
		}

		// An exception, such as an index past the arrays, ends the whole paint silently and leaves
		// later parts undrawn.
		try {
			// 按层顺序绘制：遍历所有层号
			k = 0;
			// Layer numbers 0..frameSpriteCount-1 are walked in ascending order, and each pass
			// draws the parts on that layer. A part whose layer lies outside that range is never
			// drawn.
			for (k = 0; k < frameSpriteCount; k++) {
				// 对每个层，渲染该层下的所有部件
				for (l = startSprite; l <= endSprite; l++) {
					// 如果该部件不属于当前层，跳过
					byte layer = layers[l + frameBase];
					if (layer != k) {
						continue;
					}

					short spr_id = spriteIds[l + frameBase];
					// 精灵 ID 越界或为空时跳过
					if (spr_id >= renderer.spriteCount || (spr_id == 0xff || spr_id == -1)) {
						continue;
					}

					// 取出部件点位置，以其为中心绘制精灵
					sp = renderer;
					pp = points[l];
					i1 = 0;

					if (sp.sprites != null) {
						int drawX = baseX + pp.x - (sp.sprites.frameWidth(spr_id) >> 1);
						int drawY = baseY + pp.y - (sp.sprites.frameHeight(spr_id) >> 1);
						if (i1 != 0) {
							sp.sprites.drawFrameTransformed(g, spr_id, drawX, drawY, 2);
						} else {
							sp.sprites.drawFrame(g, spr_id, drawX, drawY);
						}
					}
				}
			}
		} catch (Exception exception) {
			// 绘制失败时忽略
		}
	}

	/**
	 * 从 .bin 动画数据文件加载完整的动画数据及其精灵表。
	 *
	 * @param dataFile   动画数据文件名（不含 .bin 扩展名）
	 * @param resources  资源容器（用于取得 "brush" 精灵资源）
	 */
	public final void load(String dataFile, ResourcePack resources) {
		try {
			AnimationData animData = new AnimationData();
			animData.load(new StringBuffer().append(dataFile).append(".bin").toString());

			// 取出所有动画数据
			frames = animData.animations;
			layers = animData.layers;
			spriteIds = animData.spriteIds;
			cosTable = animData.cosTable;
			sinTable = animData.sinTable;

			// 解码部件点数据
			animData.decode(animData.offset);
			// decode builds points and fixedPoints from the parsed data, so it must run after
			// animData.load.
			points = animData.points;
			fixedPoints = animData.fixedPoints;

			// 标记资源容器为共享（不可独占释放）
			boolean flag = true;
			resourcesShared = flag;

			// 保存资源容器引用，从中取出精灵资源
			this.resources = resources;
			SpriteSet spritesData;

			// A failure stops loading silently. Fields assigned before it keep their new values,
			// and the rest keep their old ones.
			spritesData = this.resources.getSprites("brush");
			renderer = new SpriteSheet(spritesData);
		} catch (Exception ex) {
			// 加载失败时忽略
		}
	}

	/**
	 * 释放所有动画资源。
	 */
	public final void dispose() {
		// The arrays are dropped but currentAnim is kept. Once frames is null, playLoops ignores
		// every request.
		points = null;
		fixedPoints = null;
		frames = null;
		layers = null;
		spriteIds = null;
		cosTable = null;
		sinTable = null;
		renderer = null;
		if (resources != null) {
			resources.clear();
			resources.close();
			resources = null;
		}
	}
}
