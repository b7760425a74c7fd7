package com.tm.common;

import android.content.Context;
import android.text.TextUtils;

import com.tm.common.StoredMessage.Persistence;
import com.tm.common.StoredMessage.SendMode;
import com.tm.config.TMCoreMediator;
import com.tm.config2.FeatureFlags;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store for the extended meta data entries.
 */
public class ExtMetaStore {

	List<StoredMessage> entries;
	
	int totalSize;
	
	private final static String storeFilename = "ro_extmeta.dat";
	
	boolean enabled;
	
	private static final Object lock = new Object();
	
	private Context context = TMCoreMediator.getContext();
	
	public ExtMetaStore() {
		entries = new ArrayList<StoredMessage>();
		totalSize = 0;
		enabled = false;
		
		FeatureFlags config = TMCoreMediator.getConfiguration();
		if (config != null) {
			enabled = config.isExtData();
		}
		
		// Loading runs on a background thread, so entries may appear after construction, and adds
		// racing with it can add a tag twice.
		loadPersisted();
		
	}
		
	void addEntry(StoredMessage message) throws Exception {
		if (!enabled) return;

		synchronized(lock) {
			// A message whose tag already exists replaces the stored one rather than being added
			// beside it.
			StoredMessage existing = findEntry(message.tag);
			
			if (existing!=null) {
				replaceEntry(message, existing );
			}
			else if (checkCapacity(message.size())) {
				insertEntry(message);
				
				//persist the entry so that it can be reloaded after restart
				if (message.persistence==Persistence.PERSISTENT) {
					persistEntry(message);
				}
			}
		}
	}
	
		
	/**
	 * Use this method to add an entry to the internal list and update
	 * the total size accordingly.
	 * @param message
	 */
	private void insertEntry(StoredMessage message) {
		synchronized(lock) {
			entries.add(message);
			totalSize+=message.size();
		}
	}
	
	
	/**
	 * Use this method to remove an entry if it was found in the entries list.
	 * @param message
	 */
	private void removeEntry(StoredMessage message) {
		synchronized(lock) {
			StoredMessage existing = findEntry(message.tag);
            if (existing != null) {
                entries.remove(existing);
                totalSize -= existing.size();
            }
		}
	}
	
	/**
	 * Use this method to replace the current stored data for each tag.
	 * @param message
	 * @param existing
	 * @throws Exception 
	 */
	private void replaceEntry(StoredMessage message, StoredMessage existing) throws Exception {
		//check if we have capacity for the new message
		if (checkCapacity( Math.max( message.size()-existing.size(), 0 ) )) {
			synchronized(lock) {
				removeEntry(existing);
				insertEntry(message);
		
				// Persistent entries are written one at a time, so after a replacement the whole
				// file is rewritten.
				persistAll();
			}
		}
	}
	
	/**
	 * This method will check if there is capacity left to add a new item
	 * @param reqCapacity
	 * @return
	 * @throws Exception
	 */
	private boolean checkCapacity (int reqCapacity) throws Exception {
		// Example: with 19500 already stored, a 600-sized request gives 20100 and throws.
		if ((reqCapacity + totalSize) > 20000) {
			throw new Exception("Maximum sharepoint capacity reached.");
		}
		return true;
	}
	
	
	/**
	 * On occasion this method will be invoked in order to append the current stored message to the overall
	 * status package.
	 * @param stringBuilder
	 */
	public void appendStatus(StringBuilder stringBuilder) {
		
		synchronized(lock) {
			// create a snapshot of all current messages and append to output
			if (stringBuilder==null)
				return;
		
			String storeString = serialize();
			if (!TextUtils.isEmpty(storeString)) {
				stringBuilder.append(storeString);
			}
			
			//compact with selective filtering
			compactEntries();
		
		}
	}

	
	/**
	 * This method removes all messages except those sent with each message
	 */
	void compactEntries() {
		if (!entries.isEmpty()) {
			List<StoredMessage> keptEntries = new ArrayList<StoredMessage>();
			int keptSize = 0;
			for (StoredMessage entry : entries) {
				if (entry.sendMode == SendMode.TO_EACH_MESSAGE) {
					keptEntries.add(entry);
					keptSize +=entry.size();
				}
			}
			//remove any file..
			clearStorage();
			entries.clear();
			totalSize = 0;
			
			//fill with kept values
			if (!keptEntries.isEmpty()) {
				entries = keptEntries;
				totalSize = keptSize;
				//cause the file to be recreated
				persistAll();
			}
		}
	}
	
	/**
	 * This method will create a string output for the contained elements, which is appended to the
	 * status report.
	 * @return
	 */
	private String serialize() {
		if (!entries.isEmpty()) {
			StringBuilder stringBuilder = new StringBuilder();
			// Output looks like MPSH{v{1}...} with each entry's encoded form in between; with no
			// entries nothing is appended.
			stringBuilder.append("MPSH{");
			
			stringBuilder.append("v{1}");
			
			for (StoredMessage entry : entries) {
				stringBuilder.append(entry.toEncodedString());
			}
			stringBuilder.append("}");
			return stringBuilder.toString();
		}
		return "";
	}	
	
	//============== Persistence stuff ==============//
	
	
	private void persistAll() {
		clearStorage();
		for (StoredMessage entry : entries) {
			if (entry.persistence ==Persistence.PERSISTENT) {
				persistEntry(entry);
			}
		}
	}
	
	/**
	 * This method stores an individual entry into the persistence file.
	 * @param entry
	 */
	private void persistEntry(StoredMessage entry)
	{
		byte[] key = entry.tag.getBytes();
		byte[] valueBodyBytes = entry.payload.getBytes();
		// The send mode is stored as its ordinal in the first byte, so reordering SendMode changes
		// how stored files are read back.
		byte valueSendModeByte = (byte)entry.sendMode.ordinal();
		byte[] valueBytes = new byte[valueBodyBytes.length+1];
		
		valueBytes[0] = valueSendModeByte;
		System.arraycopy(valueBodyBytes, 0, valueBytes, 1, valueBodyBytes.length);
		
		byte[] recordBytes = FileStore.encodeRecord(key, valueBytes);
		if (recordBytes != null)
			FileStore.writeFile(recordBytes, storeFilename);
	}
	
	/**
	 * This method loads the persisted entries in a background thread
	 */
	private void loadPersisted() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					byte[] fileContent = FileStore.readCachedFile(storeFilename);
					if (fileContent!=null && fileContent.length>0) {
						HashMap<String, ByteArrayOutputStream> keyVals = FileStore.decodeRecords(fileContent);
						if (keyVals != null)
						{
							for (Map.Entry<String, ByteArrayOutputStream> entry : keyVals.entrySet())
							{
								try
								{
									StoredMessage nuMsg = new StoredMessage();
									nuMsg.persistence = Persistence.PERSISTENT;
									nuMsg.tag = entry.getKey();
									byte[] valBytes = entry.getValue().toByteArray();
									//first byte is the send mode
									byte valSendMode = valBytes[0];
									//take the ordinal value, map to send mode
									nuMsg.sendMode = SendMode.values()[valSendMode];
	
									byte[] body = new byte[valBytes.length-1];
									System.arraycopy(valBytes, 1, body, 0, body.length);
	
									// Both getBytes and new String use the platform default
									// charset, which has to match between write and read.
									nuMsg.payload = new String(body);
									synchronized(lock) {
										entries.add(nuMsg);
										totalSize+=nuMsg.size();
									}
								}
								catch(Exception e) {
									TMCoreMediator.reportException(e);
								}
							}
						}
					}
				}
				catch(Exception e) {
					TMCoreMediator.reportException(e);
				}
			}
		}).start();
	}
	
	void clearStorage() {
		context.deleteFile(storeFilename);
	}
	
	private StoredMessage findEntry(String tag) {

        synchronized (lock) {

            for (StoredMessage entry : entries) {
                if (entry.tag.equals(tag))
                    return entry;
            }
        }

        return null;
    }
	
}
