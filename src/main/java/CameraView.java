/**
 * The level's view clock and the trail that fast shots leave behind.
 */
public final class CameraView {

	/** The level viewed */
	final LevelScreen level;

	/** Time in milliseconds since the level started */
	int clock;

	/** Trail ring: {x, y, turn, animation id, time} */
	final int[][] trail = new int[40][5];

	/** Next entry of the trail ring */
	int trailIndex;

	public CameraView(LevelScreen level) {
		this.level = level;
	}
}
