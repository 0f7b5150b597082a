/*
 * Loads numbered resources from the jar on demand and caches them under their id: integer tables,
 * PNG images or raw bytes, tried in that order by file suffix. sizes holds column and row counts
 * for tables and pixel sizes for images, so getWidth and getHeight serve both kinds. Ids can be
 * queued and loaded one per loadStep call, or loaded at once by any getter, since each getter
 * calls ensureLoaded. The rest wraps RMS record stores that each hold a single record 1, named by
 * an array that must be set first.
 */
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

// 编号资源: /r/<id>.tab 为整数表 (每行一行, 空白分隔, # 开头为注释; 0x 为十六进制, a|b 为动作 a 带值 b), /r/<id>.png 为图片,
// /r/<id>.bin 与 /r/<id>.txt 为字节
public final class Resources {
    /**
     * Maps an id to an int[] table, an Image or a byte[], depending on which file was found.
     */
    private static final Hashtable loaded = new Hashtable();
    private static final Hashtable sizes = new Hashtable();
    /**
     * Ids waiting to load, oldest first.
     */
    private static final Vector queue = new Vector();
    private static String[] storeNames;

    private Resources() {
    }

    // 排入加载队列, 由 loadStep 逐个加载
    public static void load(int id) {
        Integer key = new Integer(id);
        // Skips ids that are already cached or already waiting.
        if (!loaded.containsKey(key) && !queue.contains(key)) {
            queue.addElement(key);
        }
    }

    public static boolean loadStep() {
        if (queue.isEmpty()) {
            return false;
        }
        // Loading happens before removal, so if the load throws, the id stays at the head of the
        // queue.
        ensureLoaded(((Integer) queue.elementAt(0)).intValue());
        queue.removeElementAt(0);
        return true;
    }

    public static boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    public static boolean isLoaded(int id) {
        return loaded.containsKey(new Integer(id));
    }

    public static void ensureLoaded(int id) {
        Integer key = new Integer(id);
        if (loaded.containsKey(key)) {
            return;
        }
        // A .tab file takes precedence over a .png with the same id, and either takes precedence
        // over .bin or .txt.
        byte[] data = read(id, ".tab");
        if (data != null) {
            parseTable(key, data);
            return;
        }
        data = read(id, ".png");
        if (data != null) {
            Image image = Image.createImage(data, 0, data.length);
            loaded.put(key, image);
            sizes.put(key, new int[]{image.getWidth(), image.getHeight()});
            return;
        }
        data = loadBytes(id);
        if (data == null) {
            // An unknown id throws instead of caching nothing.
            throw new IllegalArgumentException("resource " + id);
        }
        loaded.put(key, data);
    }

    /**
     * Rows are the lines that are neither empty nor comments. The table width is the longest row,
     * and shorter rows leave their trailing cells at 0. The table is row-major, so cell (r, c) is
     * at r * width + c.
     */
    private static void parseTable(Integer key, byte[] data) {
        Vector rows = new Vector();
        int width = 0;
        int pos = 0;
        while (pos < data.length) {
            int end = pos;
            while (end < data.length && data[end] != '\n') {
                end++;
            }
            // trim also drops a trailing carriage return from CRLF files.
            String line = new String(data, pos, end - pos).trim();
            pos = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector cells = new Vector();
            int i = 0;
            while (i < line.length()) {
                // Any character at or below a space separates cells, so tabs work as well.
                while (i < line.length() && line.charAt(i) <= ' ') {
                    i++;
                }
                int start = i;
                while (i < line.length() && line.charAt(i) > ' ') {
                    i++;
                }
                if (i > start) {
                    cells.addElement(line.substring(start, i));
                }
            }
            rows.addElement(cells);
            width = Math.max(width, cells.size());
        }
        int[] table = new int[rows.size() * width];
        for (int r = 0; r < rows.size(); r++) {
            Vector cells = (Vector) rows.elementAt(r);
            for (int c = 0; c < cells.size(); c++) {
                String cell = (String) cells.elementAt(c);
                int bar = cell.indexOf('|');
                // Hex goes through long, so 0xFF000000 parses as 4278190080 and wraps to a
                // negative int. A | with text before it passes both numbers to Action.make, and
                // anything else is parsed as decimal.
                table[r * width + c] = cell.startsWith("0x") ? (int) Long.parseLong(cell.substring(2), 16)
                        : bar > 0 ? Action.make(Integer.parseInt(cell.substring(0, bar)), Integer.parseInt(cell.substring(bar + 1)))
                        : Integer.parseInt(cell);
            }
        }
        loaded.put(key, table);
        sizes.put(key, new int[]{width, rows.size()});
    }

    private static byte[] read(int id, String suffix) {
        InputStream in = Resources.class.getResourceAsStream("/r/" + id + suffix);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            closeInput(in);
        }
    }

    public static byte[] loadBytes(int id) {
        byte[] data = read(id, ".bin");
        // .bin takes precedence over .txt.
        return data != null ? data : read(id, ".txt");
    }

    public static int[] getTable(int id) {
        ensureLoaded(id);
        return (int[]) loaded.get(new Integer(id));
    }

    public static Image getImage(int id) {
        ensureLoaded(id);
        return (Image) loaded.get(new Integer(id));
    }

    public static int getCell(int table, int row, int column) {
        // Row-major index. For example, width 19, row 2, column 5 is element 2 * 19 + 5 = 43.
        return getTable(table)[row * getWidth(table) + column];
    }

    public static void setCell(int table, int row, int column, int value) {
        // Changes the cached table in place, so every later read of that table sees the new value.
        getTable(table)[row * getWidth(table) + column] = value;
    }

    // 值列表: 单行或单列的表
    public static int getValue(int id, int index) {
        return getTable(id)[index];
    }

    // 表的列数与行数, 图片的像素宽高
    public static int getWidth(int id) {
        ensureLoaded(id);
        return ((int[]) sizes.get(new Integer(id)))[0];
    }

    public static int getHeight(int id) {
        ensureLoaded(id);
        return ((int[]) sizes.get(new Integer(id)))[1];
    }

    // 精灵表 145: 列 0 宽, 1 高, 2 帧数
    public static int spriteWidth(int sprite) {
        return getCell(145, sprite, 0);
    }

    public static int spriteHeight(int sprite) {
        return getCell(145, sprite, 1);
    }

    // 控件用的图片编号: 256 以上为精灵帧
    public static int frameId(int sprite, int frame) {
        // Adding 1 to the sprite number keeps even sprite 0 at 256 or above. For example, sprite
        // 1, frame 3 is 2 << 8 | 3 = 515. The frame must fit in 8 bits.
        return (sprite + 1) << 8 | frame;
    }

    public static String[] getStoreNames() {
        return storeNames;
    }

    public static void setStoreNames(String[] names) {
        storeNames = names;
    }

    public static boolean canSave() {
        // Every store call indexes storeNames, so setStoreNames must come first.
        return storeNames != null;
    }

    public static DataInputStream openStore(int index) {
        // Copies record 1 of an existing store into memory, so the returned stream still works
        // after the store is closed. Returns null when the store does not exist or reading fails.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeNames[index], false);
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    public static void writeStore(int index, byte[] data) {
        // Creates the store if it is missing. The first write adds record 1, and later writes
        // overwrite it. Errors are ignored.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeNames[index], true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            return;
        } finally {
            closeStore(store);
        }
    }

    public static void deleteStore(int index) {
        // A missing store or any other error is ignored.
        try {
            RecordStore.deleteRecordStore(storeNames[index]);
        } catch (Exception e) {
            return;
        }
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return;
        }
    }

    public static void readInts(DataInputStream stream, int[] values) throws java.io.IOException {
        // Reads values.length big-endian ints, filling the array in order.
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readInt();
        }
    }

    public static void readFully(DataInputStream stream, byte[] data) throws java.io.IOException {
        stream.readFully(data);
    }

    public static void skip(DataInputStream stream, int count) throws java.io.IOException {
        stream.skipBytes(count);
    }

    public static void closeInput(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            return;
        }
    }

    public static void closeOutput(DataOutputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
            return;
        }
    }
}
