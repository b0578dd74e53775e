import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one of several frame sequences. Each sequence is a short array: registration x and y,
 * width, height and frame count, then for each frame an offset into the same array and a duration
 * in milliseconds. Only the low 15 bits of an offset are used.
 */
final public class Animation {

	/** Frame data */
	short[][] frames;
	// Each sequence: x/y/width/height/frame count, then offset and duration per frame...

	/** Frame data - controls this animation */
	short[] currentFrame;

	/** Frame - the current frame index in the current animation */
	int frameIndex;

	/** Frame - the current frame index into the animation data */
	int frameOffset;

	/** State - the timer */
	private int elapsed;

	/** State - whether to reset the timer after each frame change */
	private boolean freezeTimer;

	/** State - the number of loops, -1 for infinite */
	private int loopCount;

	/** State - the number of remaining loops */
	private int remainingLoops;

	/** Profile - whether to check on-screen bounds when drawing */
	private boolean clipToScreen = true;

	/**
	 * Animation constructor.
	 * 
	 * @param frames
	 *            frame data
	 * @param recycleFrames
	 *            whether to loop indefinitely
	 */
	public Animation(short[][] frames, boolean recycleFrames) {
		setFrames(frames, recycleFrames);
	}

	/**
	 * Animation constructor.
	 */
	public Animation() {
	}

	/**
	 * Set Frames for Animation
	 * 
	 * @param frames
	 *            frame data
	 * @param recycleFrames
	 *            whether to loop indefinitely
	 */
	private void setFrames(short[][] frames, boolean recycleFrames) {
		this.frames = frames;

		// Reference data
		for (int i = frames.length; --i >= 0;) {
			// Each non-null sequence gains one reference here. Release drops exactly the same set,
			// so the two must stay paired.
			if (frames[i] != null) {
				Assets.addReference(frames[i], 1);
			}
		}

		// Initialise
		play(0, recycleFrames ? -1 : 1, false);
	}

	/**
	 * Animation constructor - for a single sequence.
	 * 
	 * @param frame
	 *            sequence data
	 * @param recycleFrame
	 *            whether to loop indefinitely
	 */
	public Animation(short[] frame, boolean recycleFrame) {
		this(new short[][] {frame}, recycleFrame);
	}

	/**
	 * Advances with the give number of milliseconds, looping animation.
	 * 
	 * @param increment
	 *            number of milliseconds to advance
	 */
	public final void advance(int increment) {
		// Add time, move through frames
		elapsed += increment;

		// Consumes as many whole frame durations as the added time covers, so one long step can
		// pass over several frames.
		int offsetIndex;
		for (short duration = currentFrame[6 + (frameIndex << 1)];
			elapsed >= duration;
			duration = currentFrame[offsetIndex + 1]) {

			elapsed -= duration;

			// With a frozen timer, leftover time is discarded rather than carried into the next
			// frame.
			if (freezeTimer) {
				elapsed = 0;
			}

			int frameCount = currentFrame[4];

			// Move forwards
			frameIndex++;

			if (frameIndex >= frameCount) {
				// A count of -1 never reaches zero, so the animation loops forever. A count of 0
				// behaves like 1. Example: 2 loops over 3 frames shows 0,1,2,0,1,2 and then holds
				// frame 2.
				if (remainingLoops > 0) {
					remainingLoops--;
				}

				// Back to beginning
				frameIndex = 0;

				if (remainingLoops == 0) {
					// Stop
					frameIndex =
						frameCount - 1;
				}
			}

			// Refers to the new frame's offset slot; its duration sits in the next slot, where the
			// loop update reads it.
			offsetIndex = 5 + (frameIndex << 1);
			frameOffset = 0x7fff & currentFrame[offsetIndex];
		}
	}

	/**
	 * Draw the animation at the specified coordinates.
	 * 
	 * @param g
	 *            graphics context
	 * @param x
	 *            left coordinate in pixels
	 * @param y
	 *            top coordinate in pixels
	 */
	public final void draw(Graphics g, int x, int y) {
		// Prepare coordinates
		int x_reg = currentFrame[0];
		int y_reg = currentFrame[1];
		// (x, y) is where the registration point lands, so the frame's top-left is shifted back by
		// the registration values.
		int x_offset = x - x_reg;
		int y_offset = y - y_reg;

		// Check screen bounds
		if (clipToScreen) {
			// Frame width and height
			int frameWidth = currentFrame[2];
			// The frame is skipped only when its bounding box cannot touch the screen.
			int frameHeight = currentFrame[3];

			// Within the screen?
			if ((x_offset + frameWidth < 0) || (y_offset + frameHeight < 0)
				|| (x_offset > Platform.getScreenWidth())
				|| (y_offset > Platform.getScreenHeight())) {
				return;
			}
		}

		// Command count
		int pos =
			(frameOffset + ((currentFrame[frameOffset]) * 5) + 1);

		// Commands
		for (int i = currentFrame[pos++]; --i >= 0;) {
			// What type of command are we doing?
			int command = currentFrame[pos++];

			// Commands start after the frame's leading count of five-short records, so a count of
			// 2 puts the command count at offset + 11. Command 1 is an image: x, y and a slot
			// whose low 11 bits index Assets.images and whose bits 13 and 14 request horizontal
			// and vertical flips. Other commands first give a colour as high and low shorts, so
			// 0x00ff and 0xff00 give 0xffff00.
			if (command == 1) {
				// Drawing - sort out transformation and coordinates
				int dx =
					x_offset + (currentFrame[pos++]);
				int dy =
					y_offset + (currentFrame[pos++]);
				int imageSlot =
					currentFrame[pos++];
				// Draw
				Image image = (Image) Assets.images.elementAt(
						0x7ff & imageSlot);

				int flip = imageSlot >>> 13;

				// Flipped images need the Nokia DirectGraphics call; unflipped ones use the
				// standard drawImage.
				if (flip != 0) {
					int manipulation =
						(((flip & 1) != 0) ? DirectGraphics.FLIP_HORIZONTAL
									: 0)
							| (((flip & 2) != 0) ? DirectGraphics.FLIP_VERTICAL
									: 0);

					DirectUtils.getDirectGraphics(g).drawImage(
							image,
							dx,
							dy,
							Graphics.TOP | Graphics.LEFT,
							manipulation);
				} else {
					g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Colour
				g.setColor(
					((currentFrame[pos++]) << 16)
						| ((currentFrame[pos++]) & 0xffff));

				// Drawing - sort out transformation and coordinates
				if (command == 4) {
					// Line
					g.drawLine(
						x_offset + currentFrame[pos++],
						y_offset + currentFrame[pos++],
						x_offset + currentFrame[pos++],
						y_offset + currentFrame[pos++]);
				} else if (command == 3) {
					// Rectangle
					g.drawRect(
						x_offset + currentFrame[pos++],
						y_offset + currentFrame[pos++],
						currentFrame[pos++],
						currentFrame[pos++]);
				} else if (command == 2) {
					// Rectangle - filled
					g.fillRect(
						x_offset + currentFrame[pos++],
						y_offset + currentFrame[pos++],
						currentFrame[pos++],
						currentFrame[pos++]);
				} else if (command == 5) {
					// Oval
					Assets.drawOval(
						g,
						x_offset + currentFrame[pos++],
						y_offset + currentFrame[pos++],
						currentFrame[pos++],
						currentFrame[pos++]);
				} else {
					// Shape - polygon
					int pointCount = (currentFrame[pos++]);

					// Any command other than 1 to 5 is a polygon of pointCount x/y pairs read from
					// pos, relative to the offset.
					Assets.drawPolygon(
							g,
							x_offset,
							y_offset,
							currentFrame,
							pos,
							pointCount);

					// Done
					pos += pointCount << 1;
				}
			}
		}
	}

	/**
	 * Play an animation with a particular sequence number.
	 * 
	 * @param sequenceNumber
	 *            the index into the frame data
	 * @param loopCount
	 *            the number of loops, -1 is for infinite
	 * @param freezeTimerValue
	 *            flag to reset the timer after each frame change
	 */
	public final void play(int sequenceNumber, int loopCount,
			boolean freezeTimerValue) {
		// Start - this state will be used for everything from now on
		currentFrame = frames[sequenceNumber];

		// Whether to loop it and freeze the timer whilst animating
		this.loopCount = loopCount;
		// Switching sequence always restarts at frame 0, with the loop count refilled and the
		// timer cleared.
		this.freezeTimer = freezeTimerValue;

		// Reset it all
		setFrame(0);
	}

	/**
	 * Get the current sequence number.
	 * 
	 * @return index into frame data
	 */
	public final int currentIndex() {
		// Matches by reference, so currentFrame must be one of the frames arrays, or the scan runs
		// past the end and throws.
		int i = 0;

		for (; (currentFrame != frames[i]); i++) {}

		return i;
	}

	/**
	 * Set current frame number for Animation
	 * 
	 * @param frameNumber
	 *            frame number
	 */
	public final void setFrame(int frameNumber) {
		// Start - this state will be used for everything from now on
		frameIndex = Math.max(0,
				Math.min(frameNumber, currentFrame[4] - 1));
		// Out-of-range numbers are clamped to the first or last frame. Seeking also refills
		// remainingLoops.
		frameOffset = 0x7fff & currentFrame[5 + (frameIndex << 1)];
		remainingLoops = loopCount;

		elapsed = 0;
	}

	/**
	 * Get whether the animation has finished.
	 * 
	 * @return <code>true</code> to indicate it has
	 */
	public final boolean isFinished() {
		// An endless animation (-1) always reports finished, as does one whose loops have run out.
		return (remainingLoops == 0) || (loopCount == -1);
	}

	/**
	 * Release animation resources.
	 */
	public final void release() {
		// Free - drop references to the frame data
		if (frames != null) {
			// Calls after the first do nothing, since frames is cleared below.
			for (int i = frames.length; --i >= 0;) {
				if (frames[i] != null) {
					Assets.addReference(frames[i], -1);
				}
			}

			Assets.releaseUnused();
			frames = null;
		}
	}

	/**
	 * Applies the animation state to another instance.
	 * 
	 * @param dest
	 *            the animation to apply this one to
	 */
	public final void copyTo(Animation dest) {
		// The destination shares the same frame arrays, each gaining a reference, and restarts at
		// sequence 0. Only the endless-or-once choice carries over, so any other loop count
		// becomes 1.
		dest.setFrames(
			frames,
			loopCount == -1);
	}
}
