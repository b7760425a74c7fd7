package com.tm.common;

import android.content.Context;

import com.tm.config.TMCoreMediator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Files in the app's private files folder, and the record format of the files that are appended
 * to: each record is the key's length and bytes, then the value's length and bytes (lengths as
 * 4-byte big-endian ints).
 */
public class FileStore {

    /**
     * The stream is closed in every case, including when reading fails.
     */
    public static byte[] readStream(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            input.close();
        }
    }

    /** Content of the file, which is deleted; null if there is no such file. */
    public static byte[] readAndDelete(Context context, String fileName) throws IOException {
        try {
            return readStream(context.openFileInput(fileName));
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            // Deleted in finally, so the file is also removed when reading it throws and its
            // content is lost.
            context.deleteFile(fileName);
        }
    }

    public static void writeFileWithMode(Context context, byte[] data, String fileName, int mode) throws IOException {
        // Other callers may pass another mode; writeFile always appends.
        FileOutputStream out = context.openFileOutput(fileName, mode);
        try {
            out.write(data);
        } finally {
            // Closed even when the write fails, so no file handle stays open.
            out.close();
        }
    }

    /** Appends the data to the file in the core's files folder. */
    public static void writeFile(byte[] data, String fileName) {
        try {
            // Appending lets records from several writes add up in one file for decodeRecords. A
            // failed write is reported, not thrown.
            writeFileWithMode(TMCoreMediator.getContext(), data, fileName, Context.MODE_APPEND);
        } catch (IOException e) {
            TMCoreMediator.reportException(e);
        }
    }

    /** Content of the file in the core's files folder; null if there is no such file. */
    public static byte[] readCachedFile(String fileName) throws IOException {
        File file = new File(TMCoreMediator.getContext().getFilesDir(), fileName);
        // A file missing at the check gives null. Other read errors throw.
        return file.exists() ? readStream(new FileInputStream(file)) : null;
    }

    public static byte[] encodeRecord(byte[] key, byte[] value) {
        try {
            // 8 bytes for the two 4-byte lengths. For example, a 2-byte key and a 3-byte value
            // take 4+2+4+3 = 13 bytes.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8 + key.length + value.length);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(key.length);
            out.write(key);
            out.writeInt(value.length);
            out.write(value);
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The records of a file by key; the values of several records under one key are joined in
     * their order. A record cut off at the end (an interrupted append) is left out.
     */
    public static HashMap<String, ByteArrayOutputStream> decodeRecords(byte[] data) {
        HashMap<String, ByteArrayOutputStream> records = new HashMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // On a ByteArrayInputStream, available() is the number of bytes not yet read.
            while (in.available() > 0) {
                byte[] key = new byte[in.readInt()];
                in.readFully(key);
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                // Keys are decoded with the platform's default charset, so they must be written
                // with the same one.
                String name = new String(key);
                if (!records.containsKey(name)) {
                    records.put(name, new ByteArrayOutputStream());
                }
                // Several records under one key are concatenated in file order.
                records.get(name).write(value);
            }
        } catch (IOException e) {
            // the rest is an incomplete record
        }
        return records;
    }
}
