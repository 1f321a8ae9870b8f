/*
 * Opens a Bluetooth LE link to a printer and exchanges bytes with it through one write
 * characteristic and one notify characteristic. connect runs a fixed sequence: GATT connect,
 * service discovery, connection priority, MTU request, locating both characteristics, and enabling
 * notifications. Each asynchronous step waits on its own lock object, which the matching
 * gattCallback method notifies. write sends data to the write characteristic in pieces of at most
 * 512 bytes and waits for onCharacteristicWrite after each piece, while onCharacteristicChanged
 * appends incoming notification bytes to receiveBuffer for the inherited read methods. The static
 * scanForDevices runs a timed LE scan and keeps named devices whose first manufacturer entry has
 * id 3540.
 */
package it.custom.printer.api.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.SparseArray;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * connected, receiveBuffer, lastWriteTime, writeTimeout, read and readBytes are not declared here
 * and come from BasePrinterConnection.
 */
public class BluetoothPrinterConnection extends BasePrinterConnection 
{
	
	 
	@Override
	public int getType(){
		
		return 4;
	}
	
	@Override
	public void checkConnection() throws CustomException{
		
		super.checkConnection();
	}

	
	/**
	 * Calls disconnect so an instance that is collected while still open still closes its GATT
	 * client; disconnect catches its own errors, so super.finalize is still reached.
	 */
	@Override
	protected void finalize() throws Throwable {
		
		
		disconnect();
		
		super.finalize();
	}
	
	@Override
	public void disconnect() throws CustomException
	{
        // Errors while closing are only logged; the finally block always clears gatt, so a second
        // disconnect does nothing.
        try
        {
            if (gatt!=null)
            {
            	
    			closeGatt();
            	
            }

            Logger.info("Connection closed");
        }
        catch (Exception e)
        {
            Logger.info("Connection closed ERROR");
        }
        finally
        {
			gatt = null;
        }
	}
	
	
	/**
	 * Only the connection and discovery callbacks assign this field; connect clears it first, so a
	 * non-null value after the connect wait means the link came up.
	 */
	private BluetoothGatt gatt = null;
	private BluetoothGattCharacteristic writeCharacteristic = null;
	private BluetoothGattCharacteristic notifyCharacteristic = null;
	private BluetoothGattDescriptor descriptor = null;
	
	/**
	 * Each lock is created just before its operation starts and is notified by the matching
	 * callback: connect, services, descriptor write, character write and MTU.
	 */
	private Object connectLock = null;
	private Object servicesLock = null;
	private Object descriptorLock = null;
	private Object writeLock = null;
	private Object mtuLock = null;
	/** Set by onCharacteristicWrite under writeLock, so that a write sees its confirmation. */
	private volatile boolean writeDone = false;
	
	/**
	 * Static scan state is shared by every instance: the list is replaced on each scan, the flag
	 * gates the callback, and the callback object is created once and reused.
	 */
	private static ArrayList<ScanResult> scanResults = new ArrayList<>();
	private static boolean scanning = false;
	private static ScanCallback scanCallback = null;
	
	
	/**
	 * Only the local descriptor value is changed, with no writeDescriptor call; after that the
	 * client is closed and any error from close is ignored.
	 */
	private void closeGatt(){
		
		if (descriptor!=null ){
			
	        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	        descriptor = null;
		}
		
		if (gatt!=null){
		
			try{
				gatt.close();
			}
			catch(Exception e){
				
			}
			
			gatt = null;
		}
	}
	
	
	/**
	 * Blocks the caller through each setup step and returns the printer id. Any failed step closes
	 * the GATT client and throws code 3.
	 */
	public int connect(BluetoothDevice bluetoothDevice, Context context) throws CustomException
	{
		
		 boolean elapsed;

		 Logger.info("Start connection ...");
		 // The lock must exist before connectGatt, because the connection callback can fire right
		 // away and synchronizes on it.
		 connectLock = new Object();
		gatt = null;
		// The handle is kept locally so it can be closed on failure, because this.gatt is set only
		// by the callback.
		BluetoothGatt pending = bluetoothDevice.connectGatt(context, false, 
				gattCallback, BluetoothDevice.TRANSPORT_LE);
		
		Logger.info("Start waiting connection ...");
	   
		elapsed = false;
		// If the callback notifies before this wait begins, the notify is lost, but gatt is
		// already set, so the check below still passes after the 5000 ms wait.
		synchronized(connectLock) {
	    	
	        try {
	        	connectLock.wait(5000);
	        } catch (InterruptedException e) {
	        	elapsed = true;
	        	Logger.error("TO waiting connection ...");
	        }
		}
		
		// A null gatt means no STATE_CONNECTED callback arrived during the wait.
		if (elapsed || gatt == null){
			if (pending != null) pending.close();
			Logger.error("Connect timeout");
			throw new CustomException(3L);
		}

		Logger.info("Connected!");
	    
	    
	    
		Logger.info("Start discoverServices ...");
		// onServicesDiscovered notifies this lock only when discovery reports GATT_SUCCESS.
		servicesLock = new Object();
        gatt.discoverServices();
		Logger.info("Start waiting discoverServices ...");
	    elapsed = false;
	    synchronized(servicesLock) {
	    	
	        try {
	        	servicesLock.wait(2000);
	        } catch (InterruptedException e) {
	        	elapsed = true;
	        	Logger.error("TO waiting discoverServices ...");
	        }
	    }
	    
	    if (elapsed){
			gatt.close();
			Logger.error("discover Services timeout");
			throw new CustomException(3L);
	    }
	    
	    Logger.info("discoverServices Finished!");
	    
	    
	    
	    // A refused priority request is only logged and setup continues.
	    if (gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH))
	    {
	     	Logger.info("requestConnectionPriority OK!");
	    }
	    else
	    {
	     	Logger.error("requestConnectionPriority faled");
	    }
		
	 	Logger.info("Start set Mtu ...");
	    // The MTU granted in onMtuChanged is only logged and is not stored; that callback notifies
	    // the lock whatever status it reports.
	    int mtuSize = 240;
		mtuLock = new Object();
		gatt.requestMtu(mtuSize);
		Logger.info("Start set Mtu ...");
	    elapsed = false;
	    synchronized(mtuLock) {
	    	
	        try {
	        	mtuLock.wait(4000);
	        } catch (InterruptedException e) {
	        	elapsed = true;
	        	Logger.error("TO waiting set Mtu ...");
	        }
	    }
	    
	    if (elapsed){
			gatt.close();
			Logger.error("set Mtu timeout");
			throw new CustomException(3L);
	    }
	    
	    Logger.info("set Mtu Finished!");
	    
	    
	    Logger.info("Start Init TXRX ...");
	    // Both fields are cleared so that found reflects only this connection's services.
	    writeCharacteristic = null;
	    notifyCharacteristic = null;
		
        // Loop through available GATT Services.
        boolean found = false;
        // Both the write and the notify characteristic must be found in the matching service;
        // found becomes true only once both are set.
        for (int i = 0; i < gatt.getServices().size(); i++)
        {
        	// UUIDs are compared as upper-case strings, and compareTo returning 0 means the
        	// strings are equal.
        	if (gatt.getServices().get(i).getUuid().toString().toUpperCase().compareTo("43555354-5352-5643-3031-435553544F4D") == 0){

                // break leaves only this characteristic loop, and the outer loop goes on through
                // the remaining services. For example, write at j=0 and notify at j=1 sets found
                // at j=1.
                for (int j = 0; j < gatt.getServices().get(i).getCharacteristics().size(); j++)
                {
                	
                	BluetoothGattCharacteristic gattCharacteristic = gatt.getServices().get(i).getCharacteristics().get(j);
                	
                	UUID uuid = gattCharacteristic.getUuid();
                	if (uuid.toString().toUpperCase().compareTo("43555354-4348-4152-3131-435553544F4D") == 0)
                	{
                		writeCharacteristic = gattCharacteristic;
                		
                		if (notifyCharacteristic!=null)
                		{
                        	found = true;
                			break;
                		}
                	}
                	else if (uuid.toString().toUpperCase().compareTo("43555354-4348-4152-3132-435553544F4D") == 0)
                	{
                		notifyCharacteristic = gattCharacteristic;
                		if (writeCharacteristic!=null)
                		{
                        	found = true;
                			break;
                		}
                	}
	            }
            }
        }
        
        if (!found)
        {
        	gatt.close();
            Logger.error("Impossibile to find the correct Characteristics!");
			throw new CustomException(3L);
        }
        
        // Created before writeDescriptor so that onDescriptorWrite has a lock to notify.
        descriptorLock = new Object();
        

        // Default write type means write with response, and each write then waits for
        // onCharacteristicWrite.
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        
        // Turns on local delivery to onCharacteristicChanged; the peripheral also needs the
        // descriptor write below before it sends notifications.
        if ( !gatt.setCharacteristicNotification(notifyCharacteristic, true))
        {
        	gatt.close();
            Logger.error("Seting proper notification status for characteristic failed!");
			throw new CustomException(3L);
        }
        
        
        // This is the standard client characteristic configuration descriptor; writing
        // ENABLE_NOTIFICATION_VALUE to it asks the printer to notify.
        descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);


	    Logger.info("Start waiting Init TXRX ...");
	    elapsed = false;
	    synchronized(descriptorLock) {
	    	
	        try {
	        	descriptorLock.wait(2000);
	        } catch (InterruptedException e) {
	        	elapsed = true;
	        	Logger.error("TO waiting Init TXRX ...");
	        }
	    }
	    
	    if (elapsed){
			gatt.close();
			Logger.error("Init TXRX timeout");
			throw new CustomException(3L);
	    }
	    
	    Logger.info("Init TXRX Finished!");
        // Set only after every setup step succeeds; the id queries throw code 3 while it is false.
        connected = true;
		
		// The link stays open even when the id query returns -1.
		return getPrinterId();
	}
	

	/**
	 * Serializes the command-and-reply exchanges, so concurrent id queries cannot mix their
	 * replies in the receive buffer.
	 */
	private String lock = "lock";  
	
	/**
	 * Sends the prefix and sub-command, then expects exactly one reply byte. For example, 0x2A
	 * gives 42, 0xFF switches to the two-byte query, and any other length gives -1.
	 */
	@Override
	public int getPrinterId() throws CustomException 
	{
		byte[] readBuffer = new byte[1024];
		int id = -1;

		if (!connected)
		{
			throw new CustomException(3L);
		}
		checkConnection();

		synchronized (lock)
		{
			int len;
			try
			{
				write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_PREFIX));
				write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_SUB));

				len = read(readBuffer);
			}
			catch (Exception e)
			{
				Logger.error("getPrinterId Error " + e.getMessage());
				throw new CustomException(4L);
			}

			if (readBuffer == null || len != 1)
				return id;

			id = ByteUtils.toUnsigned(readBuffer[0]);
			if (id==0xFF){
				// Java monitors are reentrant, so getPrinterIdWide can take lock again while this
				// thread already holds it.
				id = getPrinterIdWide();
			}
		}

		return id;
	}
	
	/**
	 * Expects exactly two bytes, high byte first. For example, 0x01 0x2C gives 0x012C = 300; any
	 * other length gives -1.
	 */
	private int getPrinterIdWide() throws CustomException 
	{
		byte[] readBuffer = new byte[1024];
		int id = -1;

		if (!connected)
		{
			throw new CustomException(3L);
		}
		checkConnection();

		synchronized (lock)
		{
			try
			{
				write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_WIDE));
				

				int len = read(readBuffer);
				if (readBuffer == null || len != 2)
					return id;

				id = ByteUtils.toUnsigned(readBuffer[1]);
				// The high byte is shifted into bits 8 to 15 and joined with the low byte already
				// in id.
				id |= (ByteUtils.toUnsigned(readBuffer[0])<<8);
			}
			catch (Exception e)
			{
				Logger.error("getPrinterIdFF Error " + e.getMessage());
				throw new CustomException(4L);
			}
		}

		return id;
	}
	
	/**
	 * Accepts a one-byte reply, such as 0x05 giving 5, or a two-byte big-endian reply; any other
	 * length leaves id at -1 without an error.
	 */
	@Override
	public int getPrinterIdExtended() throws CustomException 
	{
		byte[] readBuffer = new byte[1024];
		int id = -1;

		if (!connected)
		{
			throw new CustomException(3L);
		}
		checkConnection();

		synchronized (lock)
		{
			try
			{
				write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_PREFIX));
				write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_EXTENDED_SUB));

				int len = read(readBuffer);
				if (readBuffer == null)
					return id;

				if (len == 1)
				{
					id = ByteUtils.toUnsigned(readBuffer[0]);
				}
				else if (len == 2)
				{
					id = ByteUtils.toUnsigned(readBuffer[1]);
					id |= (ByteUtils.toUnsigned(readBuffer[0])<<8);
				}

			}
			catch (Exception e)
			{
				Logger.error("getPrinterId5 Error " + e.getMessage());
				throw new CustomException(4L);
			}
		}

		return id;
	}

	
    /**
     * Set to the current time whenever a write call finishes.
     */
    long lastReadTime = System.currentTimeMillis();
	
	/**
	 * Synchronized on the instance, so only one write is in flight per connection. Any failure is
	 * rethrown as code 4, with the cause's message appended.
	 */
	@Override
	public synchronized void write(byte[] data) throws CustomException {
		
		boolean elapsed;
		// Data under 512 bytes goes out as one write; 512 bytes or more take the chunk loop below.
		if (data.length < 512){
		    try {
		        
		    	
		    	lastWriteTime = System.currentTimeMillis();
			  
				// A new lock and a cleared flag for each write, so an old confirmation cannot
				// count for this one.
				writeLock = new Object();
				writeDone = false;
			  
				writeCharacteristic.setValue(data);
			  
			  // False means the write could not be started, and it is reported as a rejection.
			  if (!gatt.writeCharacteristic(writeCharacteristic)) throw new CustomException(4L, "Write rejected");
			  
			    elapsed = false;
			    synchronized(writeLock) {
			    	
			        try {
			        	// Waiting only when writeDone is still false covers a confirmation that
			        	// arrived between writeCharacteristic and this point.
			        	if (!writeDone) writeLock.wait(writeTimeout);
			        } catch (InterruptedException e) {
			        	elapsed=true;
			        	Logger.error("TO write ...");
			        }
			    }
			    
			    // No confirmation within writeTimeout fails the call.
			    if (!writeDone) throw new CustomException(4L, "Write not confirmed");
			    if (!elapsed){
				    Logger.info("bWriteFinishFinished!");
			    }
			    
			    lastReadTime = System.currentTimeMillis();
		    }
		    catch (Exception e) {
		        // A failed, rejected or unconfirmed write is logged and thrown as code 4.
		        Logger.error("writeDataToDevice Error " + e.getMessage());
		        throw new CustomException(4L, "writeDataToDevice Error " + e.getMessage());
		    } 
		}
		else{
			
		    // For example, 1200 bytes go out as 512, 512 and 176, with pos moving 0, 512, 1024 and
		    // 1200.
		    int pos = 0;
		    int txSize;
		    
		    // send the data in chunks of at most 512 bytes
		    do
		    {
		        txSize = 512;
		        if (pos + txSize > data.length)
		        {
		            txSize = data.length - pos;
		        }
		        try {
			        
		        	
			    	lastWriteTime = System.currentTimeMillis();
				  
				  // setValue takes the whole array, so each chunk gets its own array of exactly
				  // txSize bytes.
				  byte[] out = new byte[txSize];
				  System.arraycopy(data, pos, out, 0, out.length);

					writeLock = new Object();
					writeDone = false;
				  
					writeCharacteristic.setValue(out);
				  
				  if (!gatt.writeCharacteristic(writeCharacteristic)) throw new CustomException(4L, "Write rejected");
				   
				    elapsed = false;
				    synchronized(writeLock) {
				    	
				        try {
				        	if (!writeDone) writeLock.wait(writeTimeout);
				        } catch (InterruptedException e) {
				        	elapsed = true;
				        	Logger.error("TO write ...");
				        }
				    }
				    
				    // An unconfirmed chunk stops the loop, and the chunks after it are not sent.
				    if (!writeDone) throw new CustomException(4L, "Write not confirmed");
				    if (!elapsed){
					    Logger.info("bWriteFinishFinished!");
				    }
				    

			    }
			    catch (Exception e) {
			        // A failed chunk is logged and thrown as code 4; the remaining chunks are not sent.
			        Logger.error("writeDataToDevice Error " + e.getMessage());
			        throw new CustomException(4L, "writeDataToDevice Error " + e.getMessage());
			    } 
		        
		        pos += txSize;
		    }
		    while (pos < data.length);
		    
		    lastReadTime = System.currentTimeMillis();
		}
	}

	
	/**
	 * readSize must be from 1 to 1024, otherwise code 2 is thrown. A null or empty reply gives
	 * null, and otherwise the result is a copy of the reply.
	 */
	@Override
	public byte[] writeAndRead(byte[] data, int readSize) throws CustomException {
		
		if (readSize < 1 || readSize > 1024)
		{
			throw new CustomException(2L,"Invalid readSize. It must be between 1-1024");
		}
		
		int size = 0;
		
		checkConnection();
		
		write(data);
		
		byte[] reply = readBytes(readSize);
		
		if (reply!=null){
			size = reply.length;
		}
		
		if (size == 0)
		{
			return null;
		}
		
		// The parameter is reused to hold the copy, since the sent bytes are no longer needed.
		data = new byte[size];
		for (int i=0;i<size;i++)
		{
			data[i] = reply[i];
		}
		
		return data;
	}
	
	
    /**************************************************************
     * 
     *	  part where implement the callbacks to communicate with 
     *    printer over bluetooth LE
     * 
     * *************************************************************/
    
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    	
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            Logger.info("onCharacteristicChanged");

            // Bytes are appended one at a time under the buffer's monitor, in the order they
            // arrive.
            byte[] data = characteristic.getValue();

		    if (data.length > 0) 
		    {
		    	synchronized (receiveBuffer){
		    		for (int i=0;i<data.length;i++){
		    			receiveBuffer.add(data[i]);
		    		}
		    	}
		    }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            Logger.info("onCharacteristicRead");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            Logger.info("onCharacteristicWrite");
            
            // status is not checked, so any completion marks the write done and wakes write.
            synchronized(writeLock) {
	            writeDone = true;
	            writeLock.notifyAll();
	        }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Logger.info("onConnectionStateChange");
            
	        // Connection stores the GATT handle and wakes connect; a disconnect is only logged and
	        // changes neither gatt nor connected.
	        if (newState == BluetoothProfile.STATE_CONNECTED) {
	            // We successfully connected, proceed with service discovery
	            Logger.info("BluetoothProfile.STATE_CONNECTED");
	            BluetoothPrinterConnection.this.gatt = gatt;
	            

	            synchronized(connectLock) {
	            	
	                connectLock.notifyAll();
	            }
	        } 
	        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	            Logger.info("BluetoothProfile.STATE_DISCONNECTED");
	        }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            Logger.info("onServicesDiscovered");
            
	        // On failure no notify is sent, so connect waits out its full 2000 ms.
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	         	Logger.info("BluetoothGatt.GATT_SUCCESS");
	            BluetoothPrinterConnection.this.gatt = gatt;
	            
	            synchronized(servicesLock) {
		            servicesLock.notifyAll();
		        }
	        } else {
	         	Logger.error("onServicesDiscovered received: " + status);
	        }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            Logger.info("onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            Logger.info("onDescriptorWrite");
            
            // Wakes connect whatever the write status was.
            synchronized(descriptorLock){
            	
            	descriptorLock.notifyAll();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            Logger.info("onMtuChanged : mtu=" + mtu + " status=" + status);

            // Wakes connect once the MTU exchange completes, whether or not it succeeded.
            synchronized(mtuLock){
            	
            	mtuLock.notifyAll();
            }
         }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            Logger.info("onReadRemoteRssi");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);

            Logger.info("onReliableWriteCompleted");
        }

    };
    
    /**
     * onScanResult is synchronized on the callback object, the same monitor scanForDevices takes
     * when it clears scanning.
     */
    static private ScanCallback createScanCallback()
    {

    	return new ScanCallback() {
    	   

    	@Override
         public synchronized void onScanResult(int callbackType, ScanResult result) {
            	
    		// Results that arrive after scanForDevices clears scanning are dropped.
    		if (!scanning){
    	    	   return;
    	    }
            	
		    	   Logger.info(result.toString());
		           scanResults.add(result);
           }

    	   @Override
           public void onScanFailed(int errorCode) {
               // Ignore for now
           }

            // Batch results are only counted in the log and are not added to scanResults.
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
 
           	Logger.info("onBatchScanResults " + results.size());
            }
            
    	 };  	
    		
    };
    
	/**
	 * Scans for timeout milliseconds. Code 8 is thrown when there is no adapter or Bluetooth is
	 * off, and null is returned when nothing was seen.
	 */
	public static BluetoothDevice[] scanForDevices(int timeout) throws CustomException {

        BluetoothAdapter bluetoothAdapter = null;
    	BluetoothLeScanner bluetoothScanner = null;
    
    	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    	if (bluetoothAdapter == null) {
    	    // Device doesn't support Bluetooth
    	   Logger.info("Bluetooth Not Supported");
           throw new CustomException(8L,"Bluetooth Not Supported");
    	    
    	}
    	else{
     	   Logger.info("Bluetooth Supported");
    	}

    	if (!bluetoothAdapter.isEnabled()) {
    		 throw new CustomException(8L,"Bluetooth Not Enabled. Turn on bluetooth");
    	}
    	else{
     	   Logger.info("Bluetooth Enabled");
    	}

    	// Scan bluetooth LE
    	scanResults = new ArrayList<>();

        if (scanCallback == null)
        {
            scanCallback = createScanCallback();
        }


        // Set before startScan so the first results are kept.
        scanning = true;

        bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();


        bluetoothScanner.startScan(scanCallback);

        Logger.info("Start search from Bluetooth LE ...");
        Object lock = new Object();
        synchronized (lock) {

            try {
                // Nothing notifies this local lock, so the full timeout always passes. A timeout
                // of 0 blocks until the thread is interrupted, and a negative value makes wait
                // throw, which is caught below so the scan ends at once.
                lock.wait(timeout);
            } catch (InterruptedException e) {
                Logger.info("TO(1) exit from Bluetooth LE ...");
            }
            catch (Exception e) {
                Logger.info("TO(2) exit from Bluetooth LE ...");
            }
        }

        Logger.info("End search from Bluetooth LE ...");


        bluetoothScanner.stopScan(scanCallback);

        Logger.info("End search from Bluetooth LE ...");

        // Results flushed here are still kept, because scanning stays true until the block below.
        bluetoothScanner.flushPendingScanResults(scanCallback);

        // The callback adds each result under its own lock, and this list is read on another thread.
        synchronized (scanCallback) {
            scanning = false;
        }

        // An empty scan returns null rather than an empty array.
        if (scanResults.size() == 0){
    	   Logger.error("No devices Bluetooth LE found!");

           return null;
    	}

    	Logger.info("Start filter " + scanResults.size() + " devices  ...");
    	
    	ArrayList<BluetoothDevice> devicesFiltered = new ArrayList<>();

        ScanResult item;
        BluetoothDevice btDevice;
        boolean found = false;

    	for (int i = 0; i < scanResults.size(); i++)
    	{
    		item = scanResults.get(i);

    		btDevice = item.getDevice();


    		// Devices with no name or an empty name are skipped.
    		if (btDevice.getName() == null){
    	    	
    	    	continue;
    	    }
    		
    		if (btDevice.getName().length() == 0){
    	    	
    	    	continue;
    	    }
    	    
    	    int companyId = 0;
    	    
    	    SparseArray<byte[]> manufacturerSpecificData = item.getScanRecord().getManufacturerSpecificData();
     	   
     	   if (manufacturerSpecificData.size()>=1){
     		  
     		   // Only the first manufacturer-specific entry is checked, and its key is masked to
     		   // 16 bits. With no such data companyId stays 0 and the device is dropped.
     		   companyId = manufacturerSpecificData.keyAt(0) & 0xFFFF;
     	   }

     	    
     	   // Devices whose company id is not 3540 are skipped.
     	   if (companyId != 3540){
     	    	
     	    	continue;
     	   }
     	    
     	   // Devices are compared by address, so a device seen several times during the scan is
     	   // listed once, as its first result.
     	   found = false;
    	   for (int j=0;j<devicesFiltered.size();j++){
    		   
    		   if (devicesFiltered.get(j).getAddress().compareTo(btDevice.getAddress())==0){
    			   
    			   found = true;
    			   break;
    		   }
    	   }
    	   
    	   if (found){
	    	    	
	    	continue;
    	   }
       
    	   devicesFiltered.add(btDevice);
    	}

    	// The order follows the first sighting of each kept device.
    	return  devicesFiltered.toArray(new BluetoothDevice [devicesFiltered.size()]);  
    
	} 	


}
