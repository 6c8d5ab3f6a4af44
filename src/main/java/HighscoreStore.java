/*
 * Keeps five high-score slots in a 162-byte array that mirrors record 1 of the "Score" record
 * store. Reads load the record once and then use the array. saveScore inserts into the array,
 * shifting lower entries down, and can write the array back. openStore and closeStore share a
 * reference count so that nested opens keep the store open, and openStore seeds default entries
 * the first time the store is empty.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighscoreStore {
    private static RecordStore store = null;
    private static int openCount = 0;
    private static boolean loaded = false;
    /**
     * Slot n starts at byte n*32. Bytes 0-3 hold the score at seven bits per byte, byte 4 holds
     * the name length, and bytes 5-31 hold up to 27 name bytes.
     */
    private static byte[] scoreData = new byte[162];
    private static final String[] defaultNames = new String[]{"Soldier 1", "Soldier 2", "Soldier 3", "Soldier 4", "Soldier 5"};
    private static final int[] defaultScores = new int[]{5000, 3000, 2000, 1000, 500};

    public static final int getScore(int slot) {
        int offset = slot * 32;
        HighscoreStore.readData();
        // Seven-bit bytes are never negative, so no masking is needed; bytes 0, 0, 39, 8 give 39
        // << 7 | 8 = 5000.
        return scoreData[offset] << 21 | scoreData[offset + 1] << 14 | scoreData[offset + 2] << 7 | scoreData[offset + 3];
    }

    public static final String getName(int slot) {
        int offset = slot * 32;
        HighscoreStore.readData();
        if (scoreData[offset + 4] != 0) {
            // Decodes exactly the stored length with the platform default encoding.
            return new String(scoreData, offset + 5, scoreData[offset + 4]);
        }
        return "";
    }

    public static final void saveScore(int slot, int score, String name, boolean write) {
        int offset = slot * 32;
        // Slots slot..3 move down one place and slot 4 is dropped. For slot 1, bytes 32-127 move
        // to 64-159; for slot 4 nothing moves.
        System.arraycopy(scoreData, offset, scoreData, offset + 32, (5 - slot - 1) * 32);
        // Only the low 28 bits of the score survive.
        scoreData[offset] = (byte)(score >> 21 & 127);
        scoreData[offset + 1] = (byte)(score >> 14 & 127);
        scoreData[offset + 2] = (byte)(score >> 7 & 127);
        scoreData[offset + 3] = (byte)(score & 127);
        byte[] nameBytes = name.getBytes();
        // Bytes past the new length may still hold an older name, but reads stop at the length
        // byte.
        int length = nameBytes.length > 27 ? 27 : nameBytes.length;
        scoreData[offset + 4] = (byte)length;
        for (int i = 0; i < length; ++i) {
            scoreData[offset + 5 + i] = nameBytes[i];
        }
        if (write) {
            HighscoreStore.writeData();
        }
    }

    private static void openStore() throws RecordStoreException {
        // The count lets the nested open from the seeding write return without closing the store,
        // because the outermost caller still holds it.
        ++openCount;
        if (store == null) {
            store = RecordStore.openRecordStore("Score", true);
        }
        if (store.getNumRecords() == 0) {
            for (int i = 0; i < scoreData.length; ++i) {
                scoreData[i] = 0;
            }
            // The zeroed array becomes record 1, the id that setRecord and getRecord address.
            store.addRecord(scoreData, 0, scoreData.length);
            // Each insert shifts only zeros, so the defaults end up in the order 5000, 3000, 2000,
            // 1000, 500. The final call writes them out.
            for (int i = 0; i < 4; ++i) {
                HighscoreStore.saveScore(i, defaultScores[i], defaultNames[i], false);
            }
            HighscoreStore.saveScore(4, defaultScores[4], defaultNames[4], true);
        }
    }

    private static void closeStore() throws RecordStoreException {
        --openCount;
        if (openCount == 0) {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        }
    }

    private static void writeData() {
        try {
            HighscoreStore.openStore();
            // Exceptions are swallowed, so a failed write leaves only the in-memory copy changed.
            store.setRecord(1, scoreData, 0, scoreData.length);
            HighscoreStore.closeStore();
        }
        catch (RecordStoreException recordStoreException) {
        }
    }

    private static void readData() {
        // After the first load, reads come from the array, which saveScore keeps current.
        if (loaded) {
            return;
        }
        try {
            HighscoreStore.openStore();
            store.getRecord(1, scoreData, 0);
            HighscoreStore.closeStore();
        }
        catch (RecordStoreException recordStoreException) {
            // loaded stays false, so the next read tries the store again.
            return;
        }
        loaded = true;
    }
}
