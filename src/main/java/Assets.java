import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The cache of frame data and images.
 * <p>
 * The frame data of bank b is the resource "/f" + b: records of index
 * (short), length (short) and that many shorts, laid out as Animation reads
 * them. Image commands name an image slot; slot s is image resource 65536 + s.
 */
public final class Assets {

	/** Images by slot (null until loaded) */
	static Vector images;

	/** State - frame data by id */
	private static Hashtable frames;

	/** State - reference counts by frame data */
	private static Hashtable references;

	/** State - slots of images waiting to be loaded */
	private static Vector pending;

	public static void initialize() {
		images = new Vector();
		frames = new Hashtable();
		references = new Hashtable();
		pending = new Vector();
	}

	/**
	 * Load frame data, one sequence per id (null for an id with none).
	 *
	 * @param deferImages
	 *            true to leave the images for loadNext
	 */
	public static short[][] loadFrames(int[] ids, boolean deferImages) {
		short[][] result = new short[ids.length][];

		for (int i = 0; i < ids.length; i++) {
			Integer key = new Integer(ids[i]);
			result[i] = (short[]) frames.get(key);

			if (result[i] == null && (result[i] = readFrames(ids[i])) != null) {
				frames.put(key, result[i]);
				requireImages(result[i], deferImages);
			}
		}
		return result;
	}

	private static short[] readFrames(int id) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(Assets.class.getResourceAsStream("/f" + (id >> 16)));
			while (true) {
				int index = in.readUnsignedShort();
				short[] data = new short[in.readUnsignedShort()];

				for (int i = 0; i < data.length; i++) {
					data[i] = in.readShort();
				}
				if (index == (id & 0xffff)) {
					return data;
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Make sure the images that a sequence's image commands name are loaded,
	 * or queued.
	 */
	private static void requireImages(short[] data, boolean defer) {
		for (int f = 0; f < data[4]; f++) {
			int pos = 0x7fff & data[5 + (f << 1)];
			pos += data[pos] * 5 + 1;

			for (int c = data[pos++]; --c >= 0;) {
				int command = data[pos++];

				if (command == 1) {
					int slot = 0x7ff & data[pos + 2];
					pos += 3;

					while (images.size() <= slot) {
						images.addElement(null);
					}
					if (images.elementAt(slot) == null) {
						Integer s = new Integer(slot);
						if (!defer) {
							images.setElementAt(Platform.getImage(65536 + slot), slot);
						} else if (!pending.contains(s)) {
							pending.addElement(s);
						}
					}
				} else {
					pos += 2 + (command >= 2 && command <= 5 ? 4 : 1 + (data[pos + 2] << 1));
				}
			}
		}
	}

	public static int pendingCount() {
		return pending.size();
	}

	/**
	 * Load the next queued image.
	 */
	public static void loadNext() {
		if (pending.size() > 0) {
			int slot = ((Integer) pending.elementAt(0)).intValue();
			pending.removeElementAt(0);
			images.setElementAt(Platform.getImage(65536 + slot), slot);
		}
	}

	/**
	 * Find a loaded image by resource id, among the slots first to last.
	 */
	public static Image findImage(int id, int first, int last) {
		int slot = id - 65536;
		if (slot >= first && slot < last && slot < images.size()) {
			return (Image) images.elementAt(slot);
		}
		return null;
	}

	public static void addReference(short[] data, int count) {
		Integer old = (Integer) references.get(data);
		references.put(data, new Integer((old == null ? 0 : old.intValue()) + count));
	}

	/**
	 * Drop the frame data that nothing refers to any more.
	 */
	public static void releaseUnused() {
		Vector unused = new Vector();

		for (Enumeration e = frames.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Integer count = (Integer) references.get(frames.get(key));

			if (count != null && count.intValue() <= 0) {
				unused.addElement(key);
			}
		}
		for (int i = unused.size(); --i >= 0;) {
			references.remove(frames.remove(unused.elementAt(i)));
		}
	}

	public static void drawOval(Graphics g, int x, int y, int width, int height) {
		g.fillArc(x, y, width, height, 0, 360);
	}

	/**
	 * Fill a polygon of points (x, y pairs at data[pos...]) as a fan.
	 */
	public static void drawPolygon(Graphics g, int x, int y, short[] data,
			int pos, int count) {
		for (int i = 1; i + 1 < count; i++) {
			g.fillTriangle(x + data[pos], y + data[pos + 1],
					x + data[pos + (i << 1)], y + data[pos + (i << 1) + 1],
					x + data[pos + (i << 1) + 2], y + data[pos + (i << 1) + 3]);
		}
	}
}
