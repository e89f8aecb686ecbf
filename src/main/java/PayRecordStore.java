/*
 * Stores a single int as four big-endian bytes in record 1 of an RMS record store. The constructor
 * reads it into the shared static field value and turns negative or missing data into 0.
 * writeRecord replaces record 1, or adds it when the store is empty. Both paths open the store
 * with create enabled, and they print and swallow storage or stream errors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PayRecordStore {
	
	/**
	 * Holds the value loaded by the constructor; writeRecord does not update it.
	 */
	public static int value = 0;

	public PayRecordStore() {
		
		value = readRecord("payRecode_RRTE62");
		
		if (value < 0)
			value = 0;

	}
	// Read Data
	private static int readRecord(String recordStoreName) {
		// Stays -1 when the store is empty or reading fails, and the constructor then turns it
		// into 0.
		int b = -1;
		try {
			RecordStore recordStore = null;
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore.getNumRecords() > 0) {
				byte[] record = recordStore.getRecord(1);
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
						record);
				DataInputStream datainputstream = new DataInputStream(
						bytearrayinputstream);
				b = datainputstream.readInt();
				
				datainputstream.close();
				bytearrayinputstream.close();
			}
			
			if (recordStore != null)
				recordStore.closeRecordStore();
			
		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return b;
	}
	
	// Write data
	public static void writeRecord(int b, String recordStoreName) {
		ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(outputstream);
		try {
			
			dataoutputstream.writeInt(b);
			dataoutputstream.flush();
			byte bytes[] = outputstream.toByteArray();
			RecordStore recordStore = null;
			recordStore = RecordStore.openRecordStore(recordStoreName,true);
			if (recordStore.getNumRecords() > 0) {
				// In a new store the first addRecord gets ID 1, which is the ID that is later read
				// and replaced here.
				recordStore.setRecord(1, bytes, 0, bytes.length);
			} else {
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			outputstream.close();
			dataoutputstream.close();
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		}catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


}
