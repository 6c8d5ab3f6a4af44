/*
 * Keeps one on/off flag in a record store and caches it in static fields. Each read or write opens
 * the store, touches one record by id and closes it again; true is stored as the second byte of
 * recordPayload, false as the first.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore
{
    private static final int INDEX_SOUND = 1;
    private static final byte[] recordPayload =
    {
        (byte) 'F', (byte) 'T'
    };
    private static RecordStore store = null;
    private static boolean enabled;
    private static boolean loaded = false;

    public static final boolean isEnabled()
    {
        // On a failed read it returns false without setting loaded, so the next call reads the
        // store again.
        if (!loaded)
        {
            try
            {
                enabled = readRecord(INDEX_SOUND);
                loaded = true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        return enabled;
    }

    public static final void setEnabled(boolean on)
    {
        try
        {
            writeRecord(INDEX_SOUND, on);
        }
        catch (Exception ex)
        {
        }
        // The cache takes the new value even when the write failed.
        enabled = on;
    }

    private static void openStore() throws RecordStoreException
    {
        if (store == null)
        {
            store = RecordStore.openRecordStore("Settings", true);
        }
        // Record ids start at 1, so three records make ids 1 to 3 valid; each starts as the second
        // byte and so reads as true.
        if (store.getNumRecords() == 0)
        {
            store.addRecord(recordPayload, 1, 1);
            store.addRecord(recordPayload, 1, 1);
            store.addRecord(recordPayload, 1, 1);
        }
    }

    private static void closeStore() throws RecordStoreException
    {
        if (store != null)
        {
            store.closeRecordStore();
            store = null;
        }
    }

    private static boolean readRecord(int index) throws RecordStoreException
    {
        boolean result = false;
        openStore();
        byte[] payload;
        if ((payload = store.getRecord(index)) != null && payload.length == 1)
        {
            result = payload[0] == recordPayload[1];
        }
        closeStore();
        return result;
    }

    public static final void writeRecord(int index, boolean value) throws RecordStoreException
    {
        openStore();
        store.setRecord(index, recordPayload, value ? 1 : 0, 1);
        closeStore();
    }
}
