import java.util.Hashtable;
import java.util.Vector;

/**
 * A level's animations: registered first, then loaded a share at a time.
 */
public final class ResourceBank {

	/** Whether images are left for Assets.loadNext */
	private final boolean deferImages;

	/** Loaded animations by id */
	private final Hashtable animations = new Hashtable();

	/** Registered entries {id, loop} not loaded yet */
	private final Vector queue = new Vector();

	/** The number of entries queued since the queue was last empty */
	private int batch;

	public ResourceBank(boolean deferImages) {
		this.deferImages = deferImages;
	}

	/**
	 * Register animations to load.
	 *
	 * @param entries
	 *            {id, loop}: loop 1 plays in a loop, 0 once; id -1 is none
	 */
	public final void registerResources(int[][] entries) {
		// The count restarts only when the queue is empty. Registering more while loading adds to
		// the same batch, so the percentage is of the whole batch.
		if (queue.size() == 0) {
			batch = 0;
		}
		for (int i = 0; i < entries.length; i++) {
			// Ids that are already loaded, and -1, are not queued.
			if (entries[i][0] != -1 && !animations.containsKey(new Integer(entries[i][0]))) {
				queue.addElement(entries[i]);
				batch++;
			}
		}
	}

	/**
	 * Load the registered animations until the given share of them is loaded.
	 */
	public final void loadPercent(int percent) {
		// Example: with a batch of 10, loadPercent(50) loads until 5 are done, and
		// loadPercent(100) empties the queue.
		while (queue.size() > 0 && batch - queue.size() < batch * percent / 100) {
			int[] entry = (int[]) queue.elementAt(0);
			queue.removeElementAt(0);

			short[][] frames = Assets.loadFrames(new int[] {entry[0]}, deferImages);
			// an id registered twice is loaded once
			if (frames[0] != null && !animations.containsKey(new Integer(entry[0]))) {
				animations.put(new Integer(entry[0]), new Animation(frames, entry[1] == 1));
			}
		}
	}

	/**
	 * Get a loaded animation, null if there is none for the id.
	 */
	public final Animation getAnimation(int id) {
		return (Animation) animations.get(new Integer(id));
	}

	public final void releaseResource(int id) {
		Animation animation = (Animation) animations.remove(new Integer(id));
		if (animation != null) {
			animation.release();
		}
	}
}
