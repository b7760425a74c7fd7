package com.tm.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ext-meta store and the crash records append records to one file and read them back by key.
 */
@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void appendedRecordsAreReadBackByKeyWithValuesOfOneKeyJoined() {
        // Two records share the key "ext.a", and decoding joins their values in file order.
        byte[] file = join(
                FileStore.encodeRecord("ext.a".getBytes(), "first".getBytes()),
                FileStore.encodeRecord("Exception_UC".getBytes(), new byte[]{0, 1, 2}),
                FileStore.encodeRecord("ext.a".getBytes(), "+more".getBytes()));

        HashMap<String, ByteArrayOutputStream> records = FileStore.decodeRecords(file);

        // There are two keys, although the file holds three records.
        assertEquals(2, records.size());
        assertEquals("first+more", records.get("ext.a").toString());
        assertArrayEquals(new byte[]{0, 1, 2}, records.get("Exception_UC").toByteArray());
    }

    @Test
    public void aRecordCutOffByAnInterruptedAppendIsLeftOut() {
        byte[] complete = FileStore.encodeRecord("ext.a".getBytes(), "kept".getBytes());
        byte[] next = FileStore.encodeRecord("ext.b".getBytes(), "lost".getBytes());
        // Drops the last two bytes of the second record, as an append cut short would.
        byte[] file = join(complete, Arrays.copyOf(next, next.length - 2));

        HashMap<String, ByteArrayOutputStream> records = FileStore.decodeRecords(file);

        // The cut record is left out entirely rather than kept with part of its value. The record
        // before it is unaffected.
        assertEquals(1, records.size());
        assertEquals("kept", records.get("ext.a").toString());
    }

    @Test
    public void readAndDeleteGivesTheStoredBytesOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A missing file gives null, not an empty array.
        assertNull(FileStore.readAndDelete(context, "ro_fbk_qos.dat"));

        FileStore.writeFileWithMode(context, "[1,2]".getBytes(), "ro_fbk_qos.dat", Context.MODE_PRIVATE);

        assertEquals("[1,2]", new String(FileStore.readAndDelete(context, "ro_fbk_qos.dat")));
        // The first read deleted the file, so a second read gives null.
        assertNull(FileStore.readAndDelete(context, "ro_fbk_qos.dat"));
    }
}
