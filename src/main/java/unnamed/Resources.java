package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's data and records. Every resource has an id and lives in /res: a table of ints
 * (id.csv, one row a line, cells separated by commas; byte data too), an image cut into frames of
 * equal width (id.png, frame counts in frames.csv), or both under one id. Record stores are addressed by the
 * index of their name in setStoreNames.
 */
public final class Resources {

	/**
	 * Keyed by Integer id. One id may have both a table and an image.
	 */
	private static final Hashtable tables = new Hashtable();
	/**
	 * The column count of each table read under an id.
	 */
	private static final Hashtable columns = new Hashtable();
	private static final Hashtable images = new Hashtable();
	private static int[] frameCounts;

	private static String[] storeNames;
	private static final Hashtable pending = new Hashtable();
	/**
	 * One bit per store, so store indices must stay below 32.
	 */
	private static int dirty;
	/**
	 * 1 after a failed record read, write or close; reset to 0 when a read or commit starts.
	 */
	private static int status;

	private Resources() {
	}

	private static InputStream open(String name) {
		return Resources.class.getResourceAsStream("/res/" + name);
	}

	/**
	 * The bytes of /res/name, or null.
	 */
	public static byte[] readFile(String name) {
		InputStream in = open(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// read gives -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			Log.logError(e);
			return null;
		}
	}

	/**
	 * The lines of the UTF-8 text /res/name that are not blank, trimmed; null where it is
	 * missing.
	 */
	public static Vector readLines(String name) {
		byte[] data = readFile(name);
		if (data == null) {
			return null;
		}
		Vector lines = new Vector();
		try {
			// UTF-8 decoding errors are logged, and the lines read so far are kept.
			String text = new String(data, "UTF-8");
			int start = 0;
			while (start < text.length()) {
				// A '\r' before the newline is removed by trim, so CRLF files read the same.
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end).trim();
				if (line.length() > 0) {
					lines.addElement(line);
				}
				// Steps past the newline.
				start = end + 1;
			}
		} catch (Exception e) {
			Log.logError(e);
		}
		return lines;
	}

	/**
	 * Reads a table: '#' starts a comment, short rows are padded with 0. Null where it is
	 * missing.
	 */
	private static int[] readTable(String name, int id) {
		Vector lines = readLines(name);
		if (lines == null) {
			return null;
		}
		Vector rows = new Vector();
		int cols = 0;
		for (int l = 0; l < lines.size(); l++) {
			String line = (String) lines.elementAt(l);
			// A '#' may appear anywhere in a line. Lines that hold only a comment are dropped.
			int hash = line.indexOf('#');
			if (hash >= 0) {
				line = line.substring(0, hash).trim();
			}
			if (line.length() == 0) {
				continue;
			}
			Vector cells = new Vector();
			int from = 0;
			// <= reads the cell after a trailing comma too: "1,2," gives 1, 2, 0.
			while (from <= line.length()) {
				int comma = line.indexOf(',', from);
				if (comma < 0) {
					comma = line.length();
				}
				String cell = line.substring(from, comma).trim();
				// An empty cell reads as 0. Any other non-number throws NumberFormatException out
				// of readTable and require.
				cells.addElement(new Integer(cell.length() == 0 ? 0 : Integer.parseInt(cell)));
				from = comma + 1;
			}
			int[] row = new int[cells.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = ((Integer) cells.elementAt(i)).intValue();
			}
			// The widest row sets the width. Shorter rows keep the 0 of the new array in their
			// missing cells.
			cols = Math.max(cols, row.length);
			rows.addElement(row);
		}
		// Row-major: cell (r, c) is at r * cols + c.
		int[] table = new int[rows.size() * cols];
		for (int r = 0; r < rows.size(); r++) {
			int[] row = (int[]) rows.elementAt(r);
			System.arraycopy(row, 0, table, r * cols, row.length);
		}
		// An id of -1 reads a table without recording its columns.
		if (id >= 0) {
			columns.put(new Integer(id), new Integer(cols));
		}
		return table;
	}

	/**
	 * Loads a resource now, whatever its kind; a resource already loaded is kept.
	 */
	public static void require(int id) {
		Integer key = new Integer(id);
		// Each resource is loaded once; release it to load it again.
		if (tables.containsKey(key) || images.containsKey(key)) {
			return;
		}
		int[] table = readTable(id + ".csv", id);
		if (table != null) {
			tables.put(key, table);
		}
		byte[] png = readFile(id + ".png");
		if (png != null) {
			images.put(key, Image.createImage(png, 0, png.length));
		} else if (table == null) {
			// Logged only when the id has neither a .csv nor a .png.
			Log.error("Missing resource " + id);
		}
	}

	/**
	 * Loads the list table id and the resources that it names.
	 */
	public static void load(int id) {
		// Every cell is taken as an id, including the 0 that pads short rows.
		int[] list = getTable(id);
		for (int i = 0; i < list.length; i++) {
			require(list[i]);
		}
	}

	/**
	 * Loading is done as it is asked for, so no work waits: false.
	 */
	public static boolean poll() {
		return false;
	}

	/**
	 * No work of the records layer waits, so back is allowed.
	 */
	public static boolean isBackAllowed() {
		return true;
	}

	public static boolean isLoaded(int id) {
		Integer key = new Integer(id);
		return tables.containsKey(key) || images.containsKey(key);
	}

	public static void release(int id) {
		Integer key = new Integer(id);
		tables.remove(key);
		images.remove(key);
	}

	public static int[] getTable(int id) {
		require(id);
		// Null where the id has no .csv.
		return (int[]) tables.get(new Integer(id));
	}

	/**
	 * The columns of a table that its caller has loaded.
	 */
	private static int getColumns(int id) {
		// Throws where no table was read for the id.
		return ((Integer) columns.get(new Integer(id))).intValue();
	}

	public static int getCell(int id, int row, int col) {
		// Java evaluates the array before the index, so getTable loads the table, and its columns
		// with it, before getColumns runs.
		return getTable(id)[row * getColumns(id) + col];
	}

	public static void setCell(int id, int row, int col, int value) {
		getTable(id)[row * getColumns(id) + col] = value;
	}

	/**
	 * The k-th entry of a reference list (a one-row table).
	 */
	public static int getValue(int id, int k) {
		return getTable(id)[k];
	}

	/**
	 * Rows of a table; the pixel height of an image.
	 */
	public static int getSize(int id) {
		require(id);
		Image image = (Image) images.get(new Integer(id));
		if (image != null) {
			return image.getHeight();
		}
		// Where an id has both, the image height is returned, not the row count. An empty table
		// has 0 columns, and the max keeps the division from failing: it gives 0 rows.
		return getTable(id).length / Math.max(1, getColumns(id));
	}

	public static int indexOf(int id, int col, int value) {
		int rows = getSize(id);
		// The first matching row wins; -1 where none matches.
		for (int i = 0; i < rows; i++) {
			if (getCell(id, i, col) == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tree tables (ref 4 of the menu data): column 1 is the first child, column 2 the next
	 * sibling, -1 for none.
	 */
	public static int countChildren(int id, int node) {
		int count = 0;
		// Walks the sibling chain from the first child until a -1.
		for (int child = getCell(id, node, 1); child >= 0; child = getCell(id, child, 2)) {
			count++;
		}
		return count;
	}

	/**
	 * The cells of a table as bytes.
	 */
	public static byte[] loadData(int id) {
		int[] table = getTable(id);
		byte[] data = new byte[table.length];
		for (int i = 0; i < data.length; i++) {
			// The cast keeps the low 8 bits: 200 becomes -56, 256 becomes 0.
			data[i] = (byte) table[i];
		}
		return data;
	}

	public static void fill(byte[] a, byte value) {
		for (int i = 0; i < a.length; i++) {
			a[i] = value;
		}
	}

	// Images and frames.

	public static Image getImage(int id) {
		require(id);
		return (Image) images.get(new Integer(id));
	}

	public static int getFrameCount(int id) {
		if (frameCounts == null) {
			// Read once and kept for the rest of the run. The file is walked in pairs, so it must
			// have exactly two columns, id then count.
			frameCounts = readTable("frames.csv", -1);
		}
		for (int i = 0; i < frameCounts.length; i += 2) {
			if (frameCounts[i] == id) {
				return frameCounts[i + 1];
			}
		}
		// An image not listed is one frame.
		return 1;
	}

	public static int getImageWidth(int id) {
		return getImage(id).getWidth();
	}

	public static int getFrameWidth(int id) {
		// Integer division: a remainder in the image width is dropped.
		return getImageWidth(id) / getFrameCount(id);
	}

	public static int getFrameHeight(int id) {
		return getImage(id).getHeight();
	}

	/**
	 * Packs an image and a frame into one negative index, below -1 (-1 means no image).
	 */
	public static int getFrame(int image, int frame) {
		// Image 5, frame 2 gives -2 - 2053 = -2055, and the decoders below give back 5 and 2.
		// Image ids must stay below 1024.
		return -2 - (frame << 10 | image);
	}

	public static int decodeImage(int packed) {
		return (-2 - packed) & 0x3ff;
	}

	public static int decodeFrame(int packed) {
		return (-2 - packed) >> 10;
	}

	public static int indexWidth(int image) {
		return getFrameWidth(image);
	}

	public static int indexHeight(int image) {
		return getFrameHeight(image);
	}

	public static int imageMaxWidth(int image) {
		// Values below -1 are packed image and frame pairs; others are plain image ids.
		return getFrameWidth(image < -1 ? decodeImage(image) : image);
	}

	public static int imageMaxHeight(int image) {
		return getFrameHeight(image < -1 ? decodeImage(image) : image);
	}

	// Sounds named by menu actions.

	public static void playSound(int id) {
		Screen.getInstance().playSound(id, 100);
	}

	public static void stopSound(int id) {
		// The id is not used: every sound stops.
		Screen.getInstance().stopSounds();
	}

	// Record stores.

	public static void setStoreNames(String[] names) {
		storeNames = names;
	}

	public static String[] getStoreNames() {
		return storeNames;
	}

	public static int getStatus() {
		return status;
	}

	public static boolean isStorageAvailable() {
		// Record stores are usable only after setStoreNames.
		return storeNames != null;
	}

	private static byte[] readRecord(int store) {
		status = 0;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeNames[store], false);
			// Each store holds one record, id 1.
			return rs.getRecord(1);
		} catch (Exception e) {
			// A store that does not exist gives null without creating one. Status stays 0 for it.
			return null;
		} finally {
			// Runs after the return value is taken too.
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				status = 1;
			}
		}
	}

	public static DataInputStream openRecord(int store) {
		byte[] data = readRecord(store);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	public static void readInts(DataInputStream in, int[] a) throws java.io.IOException {
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readInt();
		}
	}

	public static void skip(DataInputStream in, int n) throws java.io.IOException {
		in.skipBytes(n);
	}

	public static void closeInput(DataInputStream in) {
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	public static void closeOutput(DataOutputStream out) {
		try {
			out.close();
		} catch (Exception e) {
		}
	}

	public static int[] loadInts(int store) {
		DataInputStream in = openRecord(store);
		if (in == null) {
			return null;
		}
		try {
			// The format writeInts uses: an unsigned 16-bit count, then the ints.
			int[] a = new int[in.readUnsignedShort()];
			readInts(in, a);
			return a;
		} catch (Exception e) {
			// A short or broken record gives null and status 1.
			status = 1;
			return null;
		} finally {
			closeInput(in);
		}
	}

	public static void markDirty(int store) {
		dirty |= 1 << store;
	}

	public static void writeBytes(int store, byte[] data) {
		// Kept in memory until commit; a second write before then replaces the first.
		pending.put(new Integer(store), data);
		markDirty(store);
	}

	public static void writeInts(int store, int[] a) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			// The count is written in 16 bits, so more than 65535 ints do not read back as
			// written.
			out.writeShort(a.length);
			for (int i = 0; i < a.length; i++) {
				out.writeInt(a[i]);
			}
		} catch (Exception e) {
			Log.logError(e);
		}
		writeBytes(store, bout.toByteArray());
	}

	/**
	 * Writes what is pending for the store as its one record.
	 */
	public static void commit(int store) {
		// The pending data is taken out even when nothing is written below, so it is dropped.
		byte[] data = (byte[]) pending.remove(new Integer(store));
		if (data == null || (dirty & 1 << store) == 0 || !isStorageAvailable()) {
			return;
		}
		// The dirty bit is cleared before writing, so a failed write is not tried again; status
		// shows the failure.
		dirty &= ~(1 << store);
		status = 0;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeNames[store], true);
			// The first write adds record 1; later writes overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			status = 1;
			Log.logError(e);
		} finally {
			close(rs);
		}
	}

	public static void deleteRecord(int store) {
		// Drops unwritten data, so a later commit does not bring the store back.
		pending.remove(new Integer(store));
		dirty &= ~(1 << store);
		try {
			RecordStore.deleteRecordStore(storeNames[store]);
		} catch (Exception e) {
			// Nothing stored yet.
		}
	}
}
