import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources: the frame data of
 * every animation (blank placeholders: plain shapes, no drawn art), the level
 * file 131072, the sprite table 655370 and the two arrow images.
 * Run from the project folder: java tools/MakeData.java
 */
public class MakeData {

	static final Map<Integer, short[]> FRAMES = new TreeMap<>();

	public static void main(String[] args) throws IOException {
		File out = new File("src/main/resources");
		animations();
		Map<Integer, DataOutputStream> banks = new TreeMap<>();
		Map<Integer, ByteArrayOutputStream> bytes = new TreeMap<>();
		for (Map.Entry<Integer, short[]> e : FRAMES.entrySet()) {
			// The high 16 bits choose the bank file and the low 16 are the key in it, e.g. 327758
			// = 5 × 65536 + 78 goes to f5 as 78.
			int bank = e.getKey() >> 16;
			if (!banks.containsKey(bank)) {
				bytes.put(bank, new ByteArrayOutputStream());
				banks.put(bank, new DataOutputStream(bytes.get(bank)));
			}
			DataOutputStream d = banks.get(bank);
			// Each record holds the key, the length in shorts, then the shorts. The TreeMap keeps
			// keys ascending within a bank.
			d.writeShort(e.getKey() & 0xffff);
			d.writeShort(e.getValue().length);
			for (short s : e.getValue()) {
				d.writeShort(s);
			}
		}
		for (int bank : bytes.keySet()) {
			write(new File(out, "f" + bank), bytes.get(bank).toByteArray());
		}
		write(new File(out, "131072"), levels());

		// Sprite table: symbol 2 is the character '>>'
		ByteArrayOutputStream sprites = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(sprites);
		d.writeByte(1);
		d.writeByte(2);
		// 0xbb is the code point of », which OptionsTest reads back as getSymbol(2).
		d.writeInt(0xbb);
		d.writeInt(-1);
		d.writeByte(0);
		write(new File(out, "655370"), sprites.toByteArray());

		// Arrow images of the link menu: blank placeholders
		for (int id = 65538; id <= 65539; id++) {
			BufferedImage image = new BufferedImage(8, 12, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 12; y++) {
				for (int x = 0; x < 8; x++) {
					image.setRGB(x, y, 0x1994ec);
				}
			}
			ImageIO.write(image, "png", new File(out, id + ".png"));
		}
	}

	static void write(File file, byte[] data) throws IOException {
		try (FileOutputStream f = new FileOutputStream(file)) {
			f.write(data);
		}
	}

	// ---------------------------------------------------------------- frames

	/** A frame: its boxes {tag, x, y, w, h} and its commands */
	static final class Frame {
		final List<int[]> boxes = new ArrayList<>();
		final List<int[]> commands = new ArrayList<>();

		Frame box(int tag, int x, int y, int w, int h) {
			boxes.add(new int[] {tag, x, y, w, h});
			return this;
		}

		/** A shape: 2 filled rect, 3 rect, 4 line, 5 oval */
		Frame shape(int type, int color, int a, int b, int c, int d) {
			// Frame data is shorts, so the colour is split into its high and low 16 bits, e.g.
			// 0xff80c0 gives 0xff and 0x80c0 (a negative short).
			commands.add(new int[] {type, color >> 16, color & 0xffff, a, b, c, d});
			return this;
		}

		/** A filled polygon */
		Frame polygon(int color, int... points) {
			int[] command = new int[4 + points.length];
			command[0] = 6;
			command[1] = color >> 16;
			command[2] = color & 0xffff;
			// The count is of points, i.e. pairs of values.
			command[3] = points.length / 2;
			System.arraycopy(points, 0, command, 4, points.length);
			commands.add(command);
			return this;
		}
	}

	/** Lay out a sequence as Animation reads it */
	static void sequence(int id, int regX, int regY, int w, int h, int duration, List<Frame> frames) {
		List<Integer> data = new ArrayList<>(List.of(regX, regY, w, h, frames.size()));
		// Offsets index the whole array. The header takes 5 shorts plus offset and duration per
		// frame, so with 3 frames the first starts at 11.
		int offset = 5 + frames.size() * 2;
		for (Frame f : frames) {
			data.add(offset);
			data.add(duration);
			// The 2 covers the box count and the command count. A character frame takes 2 + 2 × 5
			// + 2 × 7 = 26, so its frames start at 11, 37 and 63.
			offset += 2 + f.boxes.size() * 5;
			for (int[] c : f.commands) {
				offset += c.length;
			}
		}
		for (Frame f : frames) {
			data.add(f.boxes.size());
			for (int[] b : f.boxes) {
				for (int v : b) {
					data.add(v);
				}
			}
			data.add(f.commands.size());
			for (int[] c : f.commands) {
				for (int v : c) {
					data.add(v);
				}
			}
		}
		short[] s = new short[data.size()];
		for (int i = 0; i < s.length; i++) {
			// Values outside the short range wrap; this is why colours are split above.
			s[i] = (short) (int) data.get(i);
		}
		// An id may be laid out only once; the tile loop checks FRAMES first for this reason.
		if (FRAMES.put(id, s) != null) {
			throw new IllegalStateException("frame data twice: " + id);
		}
	}

	/** A character standing on its registration point, 3 frames, an eye on the side it faces */
	static void character(int w, int h, int color, int facing, int... ids) {
		for (int id : ids) {
			List<Frame> frames = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				// The eye sits 2 in from the left edge or 6 in from the right, by facing.
				int eye = facing == 0 ? 2 : w - 6;
				frames.add(new Frame().box(0, -w / 2 + 1, -h, w - 2, h).box(3, -4, -h - 12, 8, 8)
						.shape(5, color, 0, 0, w, h).shape(2, 0xffffff, eye, 3 + i, 4, 4));
			}
			// Registration is at the bottom centre, so the character stands on its point.
			sequence(id, w / 2, h, w, h, 100, frames);
		}
	}

	/** A round shape centred on its registration point, growing over the frames */
	static void ball(int size, int color, int count, int... ids) {
		for (int id : ids) {
			List<Frame> frames = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				// Grows in whole steps, e.g. size 40 over 5 frames gives 8, 16, 24, 32 and 40.
				int s = size * (i + 1) / count;
				frames.add(new Frame().box(0, -size / 2, -size / 2, size, size).box(3, -4, -size / 2 - 10, 8, 8)
						.shape(5, color, (size - s) / 2, (size - s) / 2, s, s));
			}
			sequence(id, size / 2, size / 2, size, size, 70, frames);
		}
	}

	/** A box standing on its registration point, one frame per colour */
	static void block(int w, int h, int[] colors, int... ids) {
		for (int id : ids) {
			List<Frame> frames = new ArrayList<>();
			for (int color : colors) {
				frames.add(new Frame().box(0, -w / 2, -h, w, h).box(3, -4, -h - 10, 8, 8)
						.shape(2, color, 0, 0, w, h).shape(3, 0x000000, 0, 0, w - 1, h - 1));
			}
			sequence(id, w / 2, h, w, h, 150, frames);
		}
	}

	/** A tile of the map, centred: 0 none, 1 full, 8 and 0x10 lower slopes, 4 and 2 upper slopes */
	static void tile(int id, int shape, int color) {
		Frame f = new Frame().box(0, -10, -10, 20, 20);
		switch (shape) {
			case 1: f.shape(2, color, 0, 0, 20, 20); break;
			case 8: f.polygon(color, 0, 0, 0, 20, 20, 20); break;
			case 0x10: f.polygon(color, 20, 0, 20, 20, 0, 20); break;
			case 4: f.polygon(color, 0, 0, 20, 0, 20, 20); break;
			case 2: f.polygon(color, 0, 0, 20, 0, 0, 20); break;
			default: break;
		}
		sequence(id, 10, 10, 20, 20, 1000, List.of(f));
	}

	static final int[][] TILESETS = {
		{458806, 458807, 458808, 458810, 458812, 458814, 458816, 458818, 458820, 458822, 458824, 458826,
			458828, 458830, 458831, 458832, 458834, 458836, 458837, 458839, 458840, 458841, 458842, 458844,
			458845, 458847, 458849, 458851, -1, -1, -1, -1, -1, -1, -1, -1, 458852},
		{458855, 458856, 458858, 458860, 458862, 458864, 458866, 458868, 458870, 458872, 458874, 458876,
			458878, 458880, 458882, 458884, 458886, 458888, 458890, 458892, 458893, 458895, 458896, 458898,
			458899, 458901, 458903, 458905, 458907, 458909, 458911, 458913, 458915, 458917, 458918, 458920, 458974},
		{458921, 458922, 458923, 458924, 458925, 458926, 458927, 458928, 458929, 458930, 458931, 458932,
			458933, 458935, 458937, 458939, 458941, 458943, 458945, 458946, 458947, 458948, 458949, 458951,
			458952, 458954, 458956, 458958, 458960, 458962, 458964, 458966, 458968, 458970, 458971, 458973, 458974},
		{458977, 458978, 458979, 458980, 458981, 458982, 458983, 458984, 458985, 458986, 458987, 458988,
			458989, 458991, 458993, 458995, 458997, 458999, 459001, 459002, 459003, 459004, 459005, 459007,
			459008, 459010, 459012, 459014, 459016, 459018, 459020, -1, -1, -1, -1, -1, 458852}};

	/** Tile flags as LevelScreen.loadTileSet gives them, by tile set */
	static final int[][] TILE_FLAGS = {
		{32, 65, 72, 80, 68, 66, 65, 65, 65, 65, 65, 65, 1, 1, 1, 1, 1, 1, 72, 80, 68, 66, 8, 16, 32, 32, 1, 1,
			32, 32, 32, 32, 32, 32, 32, 32, 160},
		{32, 65, 72, 80, 68, 66, 65, 65, 65, 65, 65, 1, 1, 1, 1, 1, 1, 1, 72, 80, 68, 66, 8, 16, 32, 32, 32, 32,
			32, 32, 32, 32, 1, 1, 32, 32, 160},
		{32, 65, 72, 80, 68, 66, 65, 65, 65, 65, 65, 1, 1, 1, 1, 1, 1, 1, 72, 80, 68, 66, 8, 16, 32, 32, 32, 32,
			32, 32, 32, 32, 1, 1, 32, 32, 160},
		{32, 65, 72, 80, 68, 66, 65, 65, 65, 65, 65, 65, 1, 1, 1, 1, 1, 1, 72, 80, 68, 66, 8, 16, 32, 32, 32, 32,
			32, 32, 32, 32, -1, -1, -1, -1, 160}};

	static final int[] SOIL = {0x8b5a2b, 0x6b8e23, 0xc2b280, 0x708090};
	static final int[][] DECOR = {{393380, 393382, 393395, 393400}, {393403, 393404, 393416, 458758},
		{458759, 458760, 458761, 458769}, {458776, 458777, 458794, 458803}};

	static void animations() {
		// Menu arrows: normal, pressed, scrolling
		int[][] arrows = {{131126, 131130, 131128}, {131131, 131135, 131133}};
		for (int d = 0; d < 2; d++) {
			for (int i = 0; i < 3; i++) {
				int color = i == 0 ? 0x1994ec : 0xffff00;
				Frame f = new Frame().box(0, 0, 0, 11, 6);
				f.polygon(color, d == 0 ? new int[] {0, 6, 11, 6, 5, 0} : new int[] {0, 0, 11, 0, 5, 6});
				sequence(arrows[d][i], 0, 0, 11, 6, 200, List.of(f));
			}
		}

		// The worm (type 1), the enemies (types 2-7), each facing left then right
		character(14, 18, 0xff80c0, 0, 327809, 327817, 327826, 327825, 327830);
		character(14, 18, 0xff80c0, 1, 327800, 327810, 327829, 327818);
		character(16, 20, 0xd03030, 0, 327859, 327865, 327877, 327847, 327843);
		character(16, 20, 0xd03030, 1, 327848, 327860, 327866, 327844, 327837);
		character(16, 20, 0xe08020, 0, 393229, 327896, 327903, 327891, 327878);
		character(16, 20, 0xe08020, 1, 393228, 327902, 393227, 327895, 327890);
		character(16, 20, 0x8040c0, 0, 393257, 393261, 393250, 393269, 393243, 393230);
		character(16, 20, 0x8040c0, 1, 393260, 393268, 393256, 393275, 393249, 393242);
		character(20, 26, 0x806040, 0, 393338, 393317, 393328, 393340, 393305);
		character(20, 26, 0x806040, 1, 393339, 393327, 393337, 393341, 393316);
		character(16, 20, 0x207020, 0, 393296, 393299, 393287, 393281, 393276);
		character(16, 20, 0x207020, 1, 393298, 393304, 393295, 393280, 393286);
		character(20, 26, 0x404040, 0, 393355, 393373, 393362, 393342);
		character(20, 26, 0x404040, 1, 393361, 393379, 393372, 393354);

		// Shots (types 100-106, 200, 201), blasts, the trail
		ball(6, 0x202020, 1, 459022, 459023, 459024, 459026, 459027, 459029, 459038, 459040, 459043);
		ball(8, 0x800000, 1, 459030, 459037, 459041, 459042);
		ball(4, 0x404040, 1, 459053, 459066);
		ball(40, 0xff8000, 5, 459048, 459060, 524369, 459069);
		ball(20, 0xffc000, 5, 459055, 524303);
		ball(4, 0xffffff, 4, 459074);

		// Crates: the crate, the empty mark, then a mark per weapon 1-9
		int[] crate = new int[11];
		for (int i = 0; i < 11; i++) {
			crate[i] = i == 0 ? 0xa0522d : i == 1 ? 0x808080 : 0x202080 + i * 0x100010;
		}
		block(12, 12, crate, 524290);
		block(12, 12, new int[] {0xffffff, 0xff0000}, 524298);
		block(14, 14, new int[] {0x00c0c0}, 524399, 524400);
		block(12, 4, new int[] {0x606060}, 524394);

		// Props of the levels (types 8-42, 47-52): plain boxes
		block(10, 10, new int[] {0x996633}, 524453, 524454, 524405, 524408, 524410, 524415, 524416, 524421, 524423,
				524418, 524428, 524432, 524435, 524437, 524452, 524439, 524446, 524447, 524448, 524450);
		block(16, 16, new int[] {0x777777}, 524376, 524374, 524372, 524370, 524311, 524309, 524319, 524317,
				524327, 524325, 524346, 524344, 524356, 524354, 524340, 524337, 524384, 524381, 524366, 524364,
				524333, 524335, 524379, 524390, 524388, 524392);
		block(20, 6, new int[] {0x555555}, 524288, 459079, 459078, 524387, 524386, 524385);

		// HUD: weapon icons (9), target marks, player marks (player index * 2 + blink), rank (0-4)
		int[] weapons = new int[9];
		for (int i = 0; i < 9; i++) {
			weapons[i] = 0x303030 + i * 0x181008;
		}
		ball(10, 0x000000, 1, 327786);
		sequence(327717, 6, 6, 12, 12, 1000, frameEach(weapons, 12));
		ball(8, 0xffff00, 1, 327758, 327788, 327791);
		sequence(327796, 4, 4, 8, 8, 1000, frameEach(new int[] {0xff80c0, 0xd03030, 0xe08020, 0x8040c0,
			0x806040, 0x207020, 0x404040}, 8));
		sequence(327760, 4, 14, 8, 8, 1000, frameEach(new int[] {0xff0000, 0xffffff, 0x00ff00, 0xffffff,
			0x0000ff, 0xffffff, 0xffff00, 0xffffff}, 8));
		sequence(196610, 8, 8, 16, 16, 1000, frameEach(new int[] {0x808080, 0xcd7f32, 0xc0c0c0, 0xffd700,
			0xe5e4e2}, 16));
		sequence(327755, 2, 2, 4, 4, 1000, frameEach(new int[] {0xff0000, 0xffffff}, 4));

		// Meters at the bottom left: the moves meter (a frame per object type), the power meter
		int[] types = {0xff80c0, 0xd03030, 0xe08020, 0x8040c0, 0x806040, 0x207020, 0x404040};
		List<Frame> moves = new ArrayList<>();
		for (int color : types) {
			moves.add(new Frame().box(0, 4, -14, 60, 10).shape(3, 0x000000, 3, 5, 61, 11).shape(5, color, 68, 4, 12, 12));
		}
		sequence(327773, 0, 20, 84, 20, 1000, moves);
		sequence(327785, 0, 20, 84, 20, 1000, List.of(new Frame().shape(2, 0x00c000, 4, 6, 60, 10),
			new Frame().shape(2, 0x404040, 4, 6, 60, 10)));
		sequence(327766, -88, 40, 110, 40, 1000, List.of(new Frame().box(0, 92, -34, 60, 10)
			.box(1, 180, -36, 12, 12).shape(3, 0x000000, 3, 5, 61, 11)));
		sequence(327772, -88, 40, 110, 40, 1000, List.of(new Frame().shape(2, 0xff0000, 4, 6, 60, 10),
			new Frame().shape(2, 0x404040, 4, 6, 60, 10)));
		sequence(327770, 1, 0, 2, 10, 1000, List.of(new Frame().shape(2, 0xffffff, 0, 0, 2, 10)));

		// Tiles, by tile set: soil, rock, slopes; the carved edge tile has 8 blank frames
		for (int set = 0; set < 4; set++) {
			for (int t = 0; t < 37; t++) {
				int id = TILESETS[set][t];
				// -1 marks a slot with no tile. Sets share ids such as 458852 and 458974, which
				// are made only once.
				if (id == -1 || FRAMES.containsKey(id)) {
					continue;
				}
				int flags = TILE_FLAGS[set][t];
				// Flag 0x80 (e.g. 160) marks the carved edge tile, which gets 8 blank frames.
				if ((flags & 0x80) != 0) {
					List<Frame> edges = new ArrayList<>();
					for (int i = 0; i < 8; i++) {
						edges.add(new Frame());
					}
					sequence(id, 10, 10, 20, 20, 1000, edges);
				} else {
					// 0x20 means no shape, and the 0x1e bits give the slope shape; anything else
					// is full. E.g. 72 (0x48) is a soil slope of shape 8, 65 is full soil, and 1
					// is full rock in grey.
					int shape = (flags & 0x20) != 0 ? 0 : (flags & 0x1e) != 0 ? flags & 0x1e : 1;
					tile(id, shape, (flags & 0x40) != 0 ? SOIL[set] : 0x505050);
				}
			}
			// Decor layers: hills further back are paler
			for (int l = 0; l < 4; l++) {
				// Layer heights are 120, 95, 70 and 45.
				int h = 120 - l * 25;
				int color = 0xb0d0e0 - l * 0x182010;
				sequence(DECOR[set][l], 0, h, 80, h, 1000, List.of(new Frame()
					.polygon(color, 0, h, 20 + l * 5, 10 + l * 10, 60 - l * 5, 30, 80, h)));
			}
		}
	}

	/** One plain filled frame per colour */
	static List<Frame> frameEach(int[] colors, int size) {
		List<Frame> frames = new ArrayList<>();
		for (int color : colors) {
			frames.add(new Frame().box(0, -size / 2, -size / 2, size, size).shape(2, color, 0, 0, size, size)
				.shape(3, 0x000000, 0, 0, size - 1, size - 1));
		}
		return frames;
	}

	// ---------------------------------------------------------------- levels

	/**
	 * A map: rows from the top ('.' air, '#' soil, '=' rock, '/' and '\' soil slopes rising
	 * to the right and to the left), and its objects: {type, column, row, extra bytes...}
	 * where the row is the one the object stands in.
	 */
	static byte[] map(int tileSet, String[] rows, int[][] objects) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// Width and height take one byte each, so at most 255; the wide map is 64 columns.
		d.writeByte(rows[0].length());
		d.writeByte(rows.length);
		for (String row : rows) {
			for (char c : row.toCharArray()) {
				// Tile codes: 1 soil, 12 rock, 3 and 2 slopes, 0 air or any other character.
				d.writeByte(c == '#' ? 1 : c == '=' ? 12 : c == '/' ? 3 : c == '\\' ? 2 : 0);
			}
		}
		// The count is one more than the listed objects.
		d.writeShort(objects.length + 1);
		d.writeByte(0);
		d.writeShort(tileSet);
		d.writeByte(0);
		d.writeByte(0);
		d.writeShort(0);
		d.writeShort(100);
		for (int[] o : objects) {
			for (int v : o) {
				// Every value is written as one byte, so values above 255 wrap, e.g. 256 becomes
				// 0.
				d.writeByte(v);
			}
		}
		return bytes.toByteArray();
	}

	/** A plain map 32 columns wide: air, a bump in row 8, soil in rows 9-11, rock below */
	static String[] ground(int copies) {
		String[] rows = new String[13];
		for (int r = 0; r < rows.length; r++) {
			// The bump is columns 16 and 17 of row 8.
			String row = r < 8 ? "................................"
					: r == 8 ? "................/\\.............."
					: r < 12 ? "################################" : "================================";
			rows[r] = row.repeat(copies);
		}
		return rows;
	}

	static byte[] levels() throws IOException {
		String[] ground = ground(1);
		String[] wide = ground(2);
		// Presence by side {side 0, side 1, side 2}: 1 there, 3 a target, 4 a target that attacks at once
		byte[][] maps = {
			map(0, ground, new int[][] {{1, 4, 8, 1, 1, 1}, {44, 8, 8, 5, 1, 1, 1}, {45, 11, 8, 1, 1, 1},
				{2, 22, 8, 4, 4, 4}, {43, 22, 8}, {4, 26, 8, 0, 4, 4}}),
			map(1, ground, new int[][] {{1, 4, 8, 1, 1, 1}, {44, 8, 8, 3, 1, 1, 1},
				{3, 22, 8, 4, 4, 4}, {43, 22, 8}, {6, 26, 8, 0, 4, 4}}),
			map(2, ground, new int[][] {{1, 4, 8, 1, 1, 1}, {44, 8, 8, 2, 1, 1, 1}, {45, 11, 8, 1, 1, 1},
				{4, 21, 8, 4, 4, 4}, {5, 25, 8, 0, 3, 4}}),
			map(3, ground, new int[][] {{1, 4, 8, 1, 1, 1}, {44, 8, 8, 6, 1, 1, 1},
				{7, 22, 8, 4, 4, 4}, {43, 22, 8}, {6, 26, 8, 0, 4, 4}}),
			map(0, wide, new int[][] {{1, 4, 8, 1, 1, 1}, {1, 20, 8, 1, 1, 1}, {1, 36, 8, 1, 1, 1},
				{1, 52, 8, 1, 1, 1}, {44, 12, 8, 3, 1, 1, 1}, {44, 44, 8, 4, 1, 1, 1}})};

		// The table: entries 0-39 the campaign stages (ten a map), entry 40 the multiplayer map
		int entries = 41;
		int[] start = new int[maps.length];
		// One count byte plus 4 bytes per entry, so map 0 starts at 1 + 41 × 4 = 165.
		int at = 1 + entries * 4;
		for (int m = 0; m < maps.length; m++) {
			start[m] = at;
			at += maps[m].length;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeByte(entries);
		for (int e = 0; e < entries; e++) {
			// Each offset is relative to the end of its own int, e.g. entry 0 stores 165 - 5 =
			// 160. Entry 40 points at the wide map, entries 0-39 at map e / 10.
			d.writeInt(start[e == 40 ? 4 : e / 10] - (1 + e * 4 + 4));
		}
		for (byte[] m : maps) {
			d.write(m);
		}
		return bytes.toByteArray();
	}
}
