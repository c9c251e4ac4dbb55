/*
 * Exercises Mid's record helpers on the running MIDlet's record stores: the encryption padding,
 * replace-on-write, reading a missing store, deleting a store, and the "ud" settings record. The
 * class start waits for the language menu (state 6, sub-state 3) so the stores exist before any
 * test runs. The settings test also checks that a short or absent "ud" record resets to defaults
 * and writes them back.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import z.grease.Mid;

/** Mid's XTEA-wrapped records and the "ud" settings record (record stores need a started MIDlet). */
public class RecordStoreTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        waitForState(6, 3);
    }

    @Test
    public void recordsAreEncryptedPaddedAndReadBack() throws Exception {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, (byte) 0xff};
        byte[] sealed = Mid.encrypt(data);
        // 10 bytes round up to two 8-byte blocks, giving 16.
        assertEquals("padded to whole 8-byte blocks", 16, sealed.length);
        // The sealed bytes must differ from the plaintext with zero padding, so padding alone
        // cannot pass.
        assertFalse(Arrays.equals(Arrays.copyOf(data, 16), sealed));
        Mid.writeRecord("t", data);
        Mid.writeRecord("t", new byte[] {42, 43});
        RecordStore store = RecordStore.openRecordStore("t", false);
        // Two writes to "t" leave a single record, so the second write replaced the first rather
        // than adding one.
        assertEquals("a write replaces the record", 1, store.getNumRecords());
        store.closeRecordStore();
        DataInputStream in = Mid.readRecord("t");
        byte[] back = new byte[8];
        in.readFully(back);
        // The read-back is decrypted but keeps its padding: 2 bytes come back as one 8-byte block
        // ending in six zeros.
        assertArrayEquals(new byte[] {42, 43, 0, 0, 0, 0, 0, 0}, back);
        assertNull("a missing store reads as null", Mid.readRecord("none"));
    }

    @Test
    public void clearingDeletesTheStore() throws Exception {
        Mid.writeRecord("c", new byte[] {1});
        Mid.clearRecordStore("c");
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores can return null when no store exists, which also counts as deleted.
        assertFalse(stores != null && Arrays.asList(stores).contains("c"));
    }

    @Test
    public void settingsRoundTripAndABrokenRecordFallsBackToDefaults() throws Exception {
        // Non-default values go in before the save, and the opposite values are set before the
        // load, so only a real round trip can restore 3 and true.
        Mid.languageIndex = 3;
        GameCanvas.reloadFlag = true;
        Mid.saveSettings();
        Mid.languageIndex = 0;
        GameCanvas.reloadFlag = false;
        Mid.loadSettings();
        assertEquals(3, Mid.languageIndex);
        assertTrue(GameCanvas.reloadFlag);

        Mid.clearRecordStore("ud");
        RecordStore store = RecordStore.openRecordStore("ud", true);
        store.addRecord(new byte[] {1, 2, 3}, 0, 3);
        store.closeRecordStore();
        Mid.loadSettings();
        // Three bytes are fewer than the int and boolean the settings need (5 bytes), so loading
        // falls back to -1 and false.
        assertEquals("a short record gives no language", -1, Mid.languageIndex);
        assertFalse(GameCanvas.reloadFlag);
        DataInputStream ud = Mid.readRecord("ud");
        assertEquals("and the defaults are written back", -1, ud.readInt());
        assertFalse(ud.readBoolean());

        Mid.clearRecordStore("ud");
        // A non-default index before loading shows that a missing record overwrites it with the
        // default rather than leaving it alone.
        Mid.languageIndex = 4;
        Mid.loadSettings();
        assertEquals("no record: defaults", -1, Mid.languageIndex);
        assertEquals(-1, Mid.readRecord("ud").readInt());
    }
}
