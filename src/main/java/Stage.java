/**
 * The game's stage: the node of the flow on show, the menu over it, and the
 * steps of a loading in progress.
 */
public final class Stage {

	/** The flow that runs on this stage */
	final StageController screen;

	/** Image - the background behind the menus */
	final int imageId;

	/** The node of the flow on show */
	int currentNode;

	/** The menu on show over the node, null for none */
	ListMenu currentView;

	/** Steps - whether steps are being taken (instead of frames) */
	boolean stepping;

	/** Steps - whether these are the data steps, drawn in the last extraCount percent */
	boolean dataLoading;

	/** Steps - the next step and the number of steps */
	int stepIndex, stepTotal;

	/** Steps - the share of the data steps in percent */
	int extraCount;

	public Stage(int imageId, StageController screen) {
		this.imageId = imageId;
		this.screen = screen;
		screen.stage = this;
		reset();
	}

	/**
	 * Start over from the start steps.
	 */
	public final void reset() {
		currentView = null;
		screen.start();
	}

	/**
	 * Take a step, or run a frame of the node on show.
	 */
	public final void update(int time) {
		if (stepping) {
			screen.step(stepIndex);

			if (++stepIndex >= stepTotal) {
				stepping = false;
				screen.stepsDone();
			}
		} else {
			screen.update(currentNode, time);
		}
	}

	/**
	 * Start a run of steps.
	 */
	final void begin(int total, int extra, boolean data) {
		stepping = true;
		stepIndex = 0;
		stepTotal = total;
		extraCount = extra;
		dataLoading = data;
	}

	/**
	 * Show a node, with a menu over it or none.
	 */
	final void show(int node, ListMenu view) {
		currentNode = node;
		currentView = view;

		if (view != null) {
			view.resetSelection();
		}
	}
}
