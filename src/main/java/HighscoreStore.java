import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighscoreStore {
    private static RecordStore store = null;
    private static int openCount = 0;
    private static boolean loaded = false;
    private static byte[] scoreData = new byte[162];
    private static final String[] defaultNames = new String[]{"Soldier 1", "Soldier 2", "Soldier 3", "Soldier 4", "Soldier 5"};
    private static final int[] defaultScores = new int[]{5000, 3000, 2000, 1000, 500};

    public static final int getScore(int n) {
        int n2 = n * 32;
        HighscoreStore.readData();
        return scoreData[n2] << 21 | scoreData[n2 + 1] << 14 | scoreData[n2 + 2] << 7 | scoreData[n2 + 3];
    }

    public static final String getName(int n) {
        int n2 = n * 32;
        HighscoreStore.readData();
        if (scoreData[n2 + 4] != 0) {
            return new String(scoreData, n2 + 5, scoreData[n2 + 4]);
        }
        return "";
    }

    public static final void saveScore(int n, int n2, String string, boolean bl) {
        int n3 = n * 32;
        System.arraycopy(scoreData, n3, scoreData, n3 + 32, (5 - n - 1) * 32);
        scoreData[n3] = (byte)(n2 >> 21 & 127);
        scoreData[n3 + 1] = (byte)(n2 >> 14 & 127);
        scoreData[n3 + 2] = (byte)(n2 >> 7 & 127);
        scoreData[n3 + 3] = (byte)(n2 & 127);
        byte[] nameBytes = string.getBytes();
        int n4 = nameBytes.length > 27 ? 27 : nameBytes.length;
        scoreData[n3 + 4] = (byte)n4;
        for (int i = 0; i < n4; ++i) {
            scoreData[n3 + 5 + i] = nameBytes[i];
        }
        if (bl) {
            HighscoreStore.writeData();
        }
    }

    private static void openStore() throws RecordStoreException {
        ++openCount;
        if (store == null) {
            store = RecordStore.openRecordStore("Score", true);
        }
        if (store.getNumRecords() == 0) {
            for (int i = 0; i < scoreData.length; ++i) {
                scoreData[i] = 0;
            }
            store.addRecord(scoreData, 0, scoreData.length);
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
            store.setRecord(1, scoreData, 0, scoreData.length);
            HighscoreStore.closeStore();
        }
        catch (RecordStoreException recordStoreException) {
        }
    }

    private static void readData() {
        if (loaded) {
            return;
        }
        try {
            HighscoreStore.openStore();
            store.getRecord(1, scoreData, 0);
            HighscoreStore.closeStore();
        }
        catch (RecordStoreException recordStoreException) {
            return;
        }
        loaded = true;
    }
}
