package it.custom.printer.api.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * A printer channel over a Bluetooth RFCOMM socket. The constructor starts two worker threads that
 * live as long as the object. The reader moves incoming bytes into receiveBuffer, and the
 * keep-alive sends a packet after 20 s without writes. Both threads watch state: 0 parks them, 1
 * lets them work, 2 ends their loops. A connect after a disconnect starts them again.
 */
public class BluetoothPrinter extends PrinterChannel {

	/** Standard Connection Type */
	public static final int MODE_STANDARD = 0;
	/** Alternate Connection Type */
	public static final int MODE_ALTERNATE = 1;
	
	/** The Universal Unique Identifier (UUID) implemented by all the Serial Port Services. */
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/** Used in GetPrinterId to implements async calls */
	private String printerIdLock = "lock"; 
	
	/** The bluetooth socket */
	BluetoothSocket socket = null;
	
	/** Used to write data to the bluetooth printer */
	DataOutputStream outputStream = null;
	
	/** Used to read data from the bluetooth printer */
	DataInputStream inputStream = null;
	
	/** The Bluetooth Device */
	BluetoothDevice device = null;

	/** The worker threads' loops, kept so that connect can start them again after a disconnect */
	private Runnable reader, keepAlive;

	/**
	 * Initializes a new instance of the BluetoothPrinter class.
	 */
	public BluetoothPrinter()
	{
		// Connected initialized to false
	    connected = false;
        
		// ReaderThread Loop
		readerThread=new Thread(
			reader = new Runnable() 
			{
				public void run() 
				{
					byte [] buffer=new byte[1024];
					
					// ReaderThread Loop, until the state is 2 (destroyed) or a new thread takes over
					while (state != 2 && readerThread == Thread.currentThread())
					{
						// If disconnected (state 0) the band release his control time
						if (state == 0)
						{
							try { Thread.sleep(50); } catch (Exception ex) { }
							continue;
						}

						// If no socket connection the band release his control time
						if ((socket == null) || (inputStream == null))
						{
							try { Thread.sleep(50); } catch (Exception ex) { }
							continue;
						}
						
						// Read byte
						int bytesRead = 0;
						try 
						{ 
							// read() is called only when available() > 0, so this thread never
							// blocks inside read and keeps seeing state changes. An exception
							// counts as zero bytes read.
							if (inputStream.available() > 0)
								bytesRead=inputStream.read(buffer); 
						}
						catch (Exception ex) { bytesRead = 0; }

						// Add readed byte to the receive buffer
						if (bytesRead > 0)
						{
							// Bytes are appended under the receiveBuffer monitor. Code that
							// consumes receiveBuffer must lock the same object.
							synchronized (receiveBuffer){ for(int i=0; i<bytesRead; i++) receiveBuffer.add(buffer[i]); }
						}
					}
				}
			}
		);
		readerThread.start();
		
		// KeepAlive Loop 
		keepAliveThread=new Thread(keepAlive = new Runnable() {
			@Override
			public void run() {

				// Keep-Alive command: 0x00 0x18
				byte[] keepAlive=new byte[2];
				keepAlive[0]=0;
				keepAlive[1]=0x18;
				
				// Init lastActivity time
				lastActivityTime=System.currentTimeMillis();
				
				// KeepAlive Loop, until the state is 2 (destroyed) or a new thread takes over
				while (state!=2 && keepAliveThread == Thread.currentThread())
				{
					// If disconnected (state 0) the band release his control time
					if (state == 0)
					{ 
						try { Thread.sleep(100); } catch (Exception ex) { } 
						// While parked, the idle clock is kept current. The 20 s count therefore
						// starts only once a stream exists, and no keep-alive is sent right after
						// connecting.
						lastActivityTime = System.currentTimeMillis();
						continue; 
					}
					// If no socket connection the band release his control time
					if (inputStream==null)
					{ 
						try { Thread.sleep(100); } catch (Exception ex) { }
						lastActivityTime = System.currentTimeMillis();
						continue; 
					}
					// Wait 1 second
					try{ Thread.sleep(1000); } catch(Exception ex){ }
					
					// If at least 20 seconds elapsed from the last command, send a KeepAlive packet
					if (( lastActivityTime + 20000L) < System.currentTimeMillis())
					{
						try {
					    	// write() refreshes lastActivityTime itself. Failures are ignored and
					    	// the clock is reset anyway, so a failed keep-alive is retried only
					    	// after another 20 s.
					    	write(keepAlive);
						}
						catch(Exception ex){}
						lastActivityTime = System.currentTimeMillis();
					}
				}
				
			}
		});
		keepAliveThread.start();
	}
	
	/**
	 * Gets the Connection type used by this instance.
	 */
	@Override
	public int getConnectionType() 
	{
		return 0; 
	}
	
	/**
	 * If not connected throws an exception
	 * @throws CustomException
	 */
	@Override
	public void ensureConnected() throws CustomException {
		super.ensureConnected();
	}
	
	/**
	 * The anonymous worker Runnables keep a reference to this object, and running threads are GC
	 * roots. So finalize can run only after both loops have ended.
	 */
	@Override
    protected void finalize() throws Throwable 
	{
	    disconnect(); 
	    super.finalize(); 
    }

	/**
     * Close the current bluetooth connection and stop the worker threads.
     * After disconnection Wait 200mS
	 * @throws CustomException 
     */
	@Override
	public void disconnect() throws CustomException {
		// State 2: the worker threads end their loops
		state = 2;
        
		// Interrupt the working thread
        try
        {
        	// interrupt() wakes the threads from their sleeps so they see state 2 sooner. On a
        	// second disconnect these fields are already null, and the resulting exception is
        	// swallowed.
        	readerThread.interrupt();
        	readerThread = null;
        	keepAliveThread.interrupt();
        	keepAliveThread = null;
        } catch (Exception e) { }
		
        try
        {
            if (socket != null)
            {
                closeSocketStreams();
                
                // The 200 ms pause happens only if a connection was actually up.
                if (connected) 
                {
                	// Wait 200ms after closed connection
                	Thread.sleep(200);
                    connected = false;
                }
                socket = null;
            }
            
            Logger.info("Connection closed");
        }
        catch (Exception ex) 
		{
        	Logger.info("Connection closed ERROR");
		}
        finally
        {
            socket=null;
        }
	}	

	/**
     * If Bluetooth is supported and enabled, return a list of the paired devices.
     * @return An array containing one or more object of the BluetoothDevice class.
	 * @throws CustomException 
     */
	public static BluetoothDevice[] listPairedDevices() throws CustomException
	{
		BluetoothAdapter btAdapter;
		
		// getDefaultAdapter() returns null when the device has no Bluetooth hardware.
		if ((btAdapter=BluetoothAdapter.getDefaultAdapter())!= null)
		{
			Logger.info("Bluetooth Supported");
			if (btAdapter.isEnabled())
			{
				Logger.info("Bluetooth Enabled");
				
				int length = btAdapter.getBondedDevices().size();
				Logger.info("Bonded devices: " + length);
				
		        Iterator<BluetoothDevice> iterator = btAdapter.getBondedDevices().iterator();
		        
		        int deviceCount = 0;
		        BluetoothDevice[] devices = new BluetoothDevice[length];
		        int j=0;
		        while (iterator.hasNext())
		        {
		            devices[j] = iterator.next();
		            deviceCount++; j++;
		        }
				
		        // Returns null, not an empty array, when Bluetooth is on but nothing is paired.
		        // Disabled or missing Bluetooth throws code 8 instead.
		        if (deviceCount == 0) return null;
		        
		        BluetoothDevice[] result = new BluetoothDevice[deviceCount];
		        
				int i = 0;
		        for (int k=0; k<length; k++)
		        {
		            result[i++] = devices[k];
		        }
		        
		        return result;
			}
			throw new CustomException(8L, "Bluetooth Not Enabled. Turn on bluetooth");
		}
		Logger.info("Bluetooth Not Supported");
		throw new CustomException(8L, "Bluetooth Not Supported");
	}
	
	/**
	 * Connect to bluetooth device specified
	 * @param btDevice The device to which connect
	 * @return Printer ID.
	 * @throws CustomException If the connection fails.
	 */
	@Override
	public int connect(BluetoothDevice btDevice) throws CustomException
	{
		ServiceRecordConnector alternateConnection = null;
		StandardConnector standardConnection = null;

		// A disconnect ended the worker threads: start them again, parked
		if (readerThread == null)
		{
			state = 0;
			readerThread = new Thread(reader);
			readerThread.start();
			keepAliveThread = new Thread(keepAlive);
			keepAliveThread.start();
		}

		device = btDevice;

		String devInfo = btDevice.getName();
        Logger.info("BT Device name: "+devInfo);

		devInfo = String.valueOf(devInfo).toUpperCase(Locale.ROOT);
		
		// By default set connection mode to Standard
		int connectionMode = MODE_STANDARD;
		// Names containing S'PRINT-BT (case-insensitive after upper-casing) use the service-record
		// connector. All other devices use the reflective channel-1 connector.
		if (devInfo.indexOf("S'PRINT-BT") >= 0)
        {
			connectionMode = MODE_ALTERNATE;
			Logger.info("Change the BT connection mode to Alternate...");
        }
		
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		btAdapter.enable();
		try
		{
	        // Any socket left from an earlier connection is flushed and closed first, because the
	        // connector threads overwrite the socket field.
	        if (socket != null)
	        {
	            if (connected)
	            {
	                try 
	                { 
	                	outputStream.flush(); 
	                } 
	                catch(Exception ex) { }
	                
	                closeSocketStreams();
	                
	                // Wait 200ms after closed connection
	                Thread.sleep(200); 
	                connected = false;
	            }
	            socket = null;
	        }
		} 
		catch (Exception e) { }
		try
		{
        	// Try to connect 
        	if (connectionMode == MODE_STANDARD)
        	{
        		// The connector thread sets socket and connected. This thread only polls connected
        		// every 50 ms, for up to 4000 ms.
        		standardConnection = new StandardConnector();
        		standardConnection.start();
        	}
        	else
        	{
        		alternateConnection = new ServiceRecordConnector();
        		alternateConnection.start();
        	}

			// Wait for the connection thread, with a 4 second timeout
        	long startTime = System.currentTimeMillis();

        	// Wait the end of connection, with timeout expiration
			while (true)
			{
				// Check connection timeout
				if ((startTime + 4000L) < System.currentTimeMillis())
				{
					connected = false;
					Logger.error("TO exit from Bluetooth Open Socket...");
					break;
				}
				// If is connecting sleep the thread
				if (!connected)
					try {
						Thread.sleep(50);
					} catch (Exception ex) {
					}
				else // Once connected, exit
					break;
			}

            // Stop the connection thread
            try 
            {
            	if (connectionMode == MODE_STANDARD)
            	{
            		// cancel() stops the retry loop after the current attempt. interrupt() cuts
            		// short its sleeps, and join() waits for that attempt to end. A connector
            		// cancelled mid-attempt does not set connected, and the socket it opened is
            		// closed by the disconnect below.
            		standardConnection.cancel();
            		standardConnection.interrupt();
            		standardConnection.join();
            	}
            	else
            	{
            		alternateConnection.cancel(); 
            		alternateConnection.interrupt();
            		alternateConnection.join();
            	}
            } 
            catch(Exception ex) { }
            
            // Success is judged only by the connected flag. The socket used below is the one the
            // connector thread left in the field.
            if (!connected) throw new CustomException(3L, "Connection Error");
    		Logger.info("Bluetooth Open Socket...");
    		
            // The streams are created only after the connection is up. The reader and keep-alive
            // threads stay parked until inputStream is non-null.
            outputStream = new DataOutputStream (new DataOutputStream(socket.getOutputStream()));
            inputStream = new DataInputStream (new DataInputStream(socket.getInputStream()));

            connectionInfo = "ADDRESS:"+btDevice.getAddress()+" NAME:"+
                 btDevice.getName();
	        Logger.info("Bluetooth Open Socket OK");
            
            // State 1: connected
            state = 1;
            
            // Short sleep to allow the socket thread to scan
			try{ Thread.sleep(100);  } catch(Exception ex){}
            // The ID query is the first exchange with the printer. If it throws, the catch below
            // disconnects and reports code 3.
            int printerId = getPrinterId();

            return printerId;
        }
        catch (Exception ex) 
		{
        	Logger.error("BTConnect Error " + ex.getMessage());
        	// disconnect() also sets state 2, which ends both worker loops.
        	disconnect();
            throw new CustomException(3L, "Connection Error");
		}
    }
	
	/**
	 * Returns the Printer ID
	 * @return The printer ID, or -1 if the reply has an unexpected length.
	 * @throws CustomException If not connected or the request fails.
	 */
	@Override
	public int getPrinterId() throws CustomException
	{
		byte[] readBuffer = new byte[1024];

		if (socket==null || !connected) throw new CustomException(3L);
		ensureConnected();
		
		// printerIdLock holds an interned string literal, so every instance shares this monitor.
		// ID queries on different printers therefore run one at a time.
		synchronized(printerIdLock)
		{
			int bytesRead;
			try
			{
				write(ByteUtils.toBytes(PrinterCommands.GET_PRINTER_ID));
				// Both commands are written before a single read. The reply is expected to be
				// exactly one byte.
				write(ByteUtils.toBytes(PrinterCommands.GET_PRINTER_ID_EXT));
				// Read response
				bytesRead = read(readBuffer);
			}
			catch(Exception ex)
			{
				Logger.error("getPrinterId Error " + ex.getMessage());
				throw new CustomException(4L);
			}
			if (bytesRead != 1)
				return -1;
			// toUnsigned maps the signed byte to 0..255, so 0xFF becomes 255 rather than -1.
			int printerId = ByteUtils.toUnsigned(readBuffer[0]);
			// 255: ask for the two-byte ID
			if (printerId == 255)
				return getPrinterIdWide();
			return printerId;
		}
	}
    private int getPrinterIdWide() throws CustomException
    {
        byte[] readBuffer = new byte[1024];

        if (socket == null || !connected) throw new CustomException(3L);
        ensureConnected();

        synchronized (printerIdLock)
        {
            try
            {
                write(ByteUtils.toBytes(PrinterCommands.GET_PRINTER_ID_WIDE));
                // Read response
                int bytesRead = read(readBuffer);

                if (bytesRead != 2)
                    return -1;
                // The two bytes are big-endian. For example, 0x01 0x2C gives 0x012C = 300.
                return ByteUtils.toUnsigned(readBuffer[1]) | (ByteUtils.toUnsigned(readBuffer[0]) << 8);
            }
            catch (Exception ex)
            {
                Logger.error("getPrinterIdFF Error " + ex.getMessage());
                throw new CustomException(4L);
            }
        }
    }

	/**
	 * Returns the Printer ID
	 * @return The printer ID (one or two bytes), or -1 if the reply has an unexpected length.
	 * @throws CustomException If not connected or the request fails.
	 */
	@Override
	public int getPrinterIdV2() throws CustomException
	{
		byte[] readBuffer = new byte[1024];

		if (socket==null || !connected) throw new CustomException(3L);
		ensureConnected();
		
		synchronized(printerIdLock)
		{
			try
			{
				write(ByteUtils.toBytes(PrinterCommands.GET_PRINTER_ID));
				write(ByteUtils.toBytes(PrinterCommands.GET_PRINTER_ID_5));
				// Read response
				int bytesRead = -1;
				bytesRead = read(readBuffer);
				
				// V2 accepts either a one-byte or a two-byte reply. Any other length gives -1.
				if (bytesRead == 1)
					return ByteUtils.toUnsigned(readBuffer[0]);
				else if (bytesRead == 2)
					return ByteUtils.toUnsigned(readBuffer[1]) | (ByteUtils.toUnsigned(readBuffer[0]) << 8);
				else
					return -1;
			}
			catch(Exception ex)
			{
				Logger.error("getPrinterId5 Error " + ex.getMessage());
				throw new CustomException(4L);
			}
		}
	}

	/**
	 * Close the output and inputn data streams, and then the bluetooth socket.
	 */
	private void closeSocketStreams()
	{
		// Streams are closed before the socket. Each field is nulled so the worker threads park
		// instead of using closed streams.
		if (outputStream != null)
		{
			try{ outputStream.close(); } catch(Exception ex){}
			outputStream = null;
		}
		if (inputStream != null)
		{
			try{ inputStream.close(); } catch(Exception ex){}
			inputStream = null;
		}
		if (socket != null)
		{
			try{ socket.close(); } catch(Exception ex){}
			socket = null;
		}
	}
	/**
	 * Write the specified buffer of bytes to the bluetooth device.
	 * @param buffer Buffer of bytes containing the command to send.
	 * @throws CustomException If an error occurs.
 */
@Override
public synchronized void write(byte[] buffer) throws CustomException
{
	if (socket == null)
	{
		Logger.error("Connection closed");
		throw new CustomException(4L, "Connection closed");
	}
	// Data is sent in packets of at most 64 bytes
	int i, j, maxPacket = 64;
	// Buffers shorter than 64 bytes go out in one write. Longer ones are split; for example, 150
	// bytes go as 64 + 64 + 22, each flushed separately.
	if (buffer.length < maxPacket)
	{
		try
		{
			// Every write refreshes the idle clock, which keeps the keep-alive thread quiet during
			// traffic.
			lastActivityTime = System.currentTimeMillis();
			outputStream.write(buffer);
			outputStream.flush();
		}
		catch(Exception ex)
		{
			// Write errors are logged and thrown as code 4, so callers know the data was lost.
			Logger.error("writeDataToDevice Error " + ex.getMessage());
			throw new CustomException(4L, "writeDataToDevice Error " + ex.getMessage());
		}
	}
	else 
	{
		// Split big buffer 
		i=0;
		do
		{
			// Set the correct packet size
			int l=maxPacket;
			if ((i+maxPacket) > buffer.length) l=(buffer.length-i);
			// Add the data to the new buffer
			byte[] nBuffer = new byte[l];
			for(j=0; j<l; j++) nBuffer[j] = buffer[i+j];
		
			try
			{
				lastActivityTime = System.currentTimeMillis();
				outputStream.write(nBuffer);
				outputStream.flush();
			}
			catch(Exception ex)
			{
				Logger.error("writeDataToDevice Error " + ex.getMessage());
				throw new CustomException(4L, "writeDataToDevice Error " + ex.getMessage());
			}
			nBuffer = null;
			i+=l;
		}
		while(i<buffer.length);
	}
}

	
	/**
	 * Writes the command and reads the reply, up to readSize bytes.
	 */
	@Override
	public byte[] read(byte[] buffer, int readSize) throws CustomException {
	
		// readSize must be 1..1024; anything else throws code 2 before anything is sent.
		if (readSize <= 0 || readSize > 1024) throw new CustomException(2L,"Invalid readSize. It must be between 1-1024");
		
		ensureConnected();
		
		// Write input command to socket
		this.write(buffer);
		
		byte[] result = null;
		byte[] readed = null;
		// Read reply from socket
		readed  = this.readResponse(readSize);
 
		// Set the result buffer
		int readedBytes = (readed != null) ? readed.length : 0; 
		// null is returned, not an empty array, when no reply bytes arrive.
		if (readedBytes != 0)
		{
			result = new byte[readedBytes];
			for(int i=0; i<readedBytes; i++) result[i] = readed[i];
		}
		
		return result;
	}
	
	/**
	 * Private class for the alternate method connection to bluetooth device
	 */
	private class ServiceRecordConnector extends Thread 
	{
        boolean cancelled = false;

        public ServiceRecordConnector() 
        {
            Logger.info("Bluetooth BTConnectSocketToServiceRecord... ");
            connected = false;
        }
        
        public void cancel() 
        {
        	cancelled = true;
        }
        
        @Override
        public void run()
        {
            connected = false;
            try
            {
                // Discovery is started here but cancelled before every connect() attempt.
                // Connecting while discovery runs is slow on Android.
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            }
            catch (Exception e) { }

            while (!cancelled)
            {
                socket = null;
                try
                {
                    Logger.info("Bluetooth createInsecureRfcommSocketToServiceRecord... ");
                    socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                    Logger.info("Bluetooth Connecting "+socket);
                }
                catch (Exception e) 
                {
                    Logger.info("Bluetooth Connect (1) Error " + e.getMessage());
                } 
                catch (NoSuchMethodError e)
                {
                    Logger.info("Bluetooth Connect (2) Error " + e.getMessage());
                }
                
                // Socket creation failed: wait 200 ms and try again.
                if (socket == null)
                {
                    Logger.info("Bluetooth Socket Null");
                    try { Thread.sleep(200); } catch (Exception ex) { }
                    continue;
                }
                    
                try
                {
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    btAdapter.cancelDiscovery();
                } 
                catch(Exception e)
                { 
                }
                
                try
                {
                    socket.connect();
                    Logger.info("Bluetooth Connect");
                    connected = !cancelled;
                    return;
                }
                catch (IOException e) 
                {
                    Logger.info("Try fallback Connection...");
                    try
                    {
                        // Fallback via the non-public createRfcommSocket(int) on channel 1,
                        // reached through reflection. If the method is absent, the exception is
                        // caught below and the loop retries.
                        Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                        try { socket.close(); } catch (Exception ex2) { }
                        socket = (BluetoothSocket)m.invoke(device, Integer.valueOf(1));
                        
                        // Wait 500ms before new connection
                        Thread.sleep(500);

                        socket.connect();
                        Logger.info("Bluetooth Connect(2)");
                        connected = !cancelled;
                        return;
                    }
                    catch (Exception ex) 
                    {
                        Logger.error("Fallback failed. Cancelling "+ex.getMessage());
                        try
                        {
                            // closeSocketStreams() also nulls the outer streams and socket, so the
                            // next round starts from scratch.
                            closeSocketStreams();
                            try { Thread.sleep(200); } catch (Exception ex2) { }
                        }
                        catch (Exception ex2) { }
                        socket = null;
                        try { Thread.sleep(50); } catch (Exception ex2) { }
                        e.getMessage();
                    }
                } 
                catch (Exception e)
                {
                    Logger.error("Bluetooth Connect (4) Error " + e.getMessage());
                } 
                catch (NoSuchMethodError e)
                {
                    Logger.error("Bluetooth Connect (5) Error " + e.getMessage());
                }
                socket = null;
                try { Thread.sleep(130); } catch (Exception ex) { }
            }
        }
    }
    
	/**
	 * Private class for the standard method connection to bluetooth device
	 */
    private class StandardConnector extends Thread 
    {
         boolean cancelled = false;

         public StandardConnector() 
         {
             Logger.info("Bluetooth BTConnectStandard... ");
             connected = false;
         }
         
         public void cancel() 
         {
        	 cancelled = true;
         }
         
         @Override
         public void run()
         {
             connected = false;
             try
             {
                 BluetoothAdapter.getDefaultAdapter().startDiscovery();
             }
             catch (Exception e) { }

             while (!cancelled)
             {
                 socket = null;
                 try
                 {
                     Logger.info("Bluetooth createInsecureRfcommSocket... ");
                     // Reflection is needed because createInsecureRfcommSocket(int) is not public
                     // API. NoSuchMethodException and NoSuchMethodError are both caught, and the
                     // loop retries after 200 ms.
                     Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
                     socket = (BluetoothSocket)m.invoke(device, Integer.valueOf(1));
                     
                     Logger.info("Bluetooth Connecting "+socket);
                 }
                 catch (Exception e) 
                 {
                     Logger.info("Bluetooth Connect (1) Error " + e.getMessage());
                 } 
                 catch (NoSuchMethodError e)
                 {
                     Logger.info("Bluetooth Connect (2) Error " + e.getMessage());
                 }
                 
                 if (socket == null)
                 {
                	 Logger.info("Bluetooth Socket Null");
                     try { Thread.sleep(200); } catch (Exception ex) { }
                     continue;
                 }
                 
                 try
                 {
                     BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                     btAdapter.cancelDiscovery();
                 } 
                 catch(Exception e)
                 { 
                 }
                 
                 try
                 {
                     socket.connect();
                     Logger.info("Bluetooth Connect");
                     connected = !cancelled;
                     return;
                 }
                 catch (IOException e) 
                 {
                     Logger.info("Try fallback Connection...");
                     try
                     {
                         Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                         try { socket.close(); } catch (Exception ex2) { }
                         socket = (BluetoothSocket)m.invoke(device, Integer.valueOf(1));
                         
                         // Wait 500ms before new connection
                         Thread.sleep(500);

                         socket.connect();
                         Logger.info("Bluetooth Connect(2)");
                         connected = !cancelled;
                         return;
                     }
                     catch (Exception ex) 
                     {
                         Logger.error("Fallback failed. Cancelling "+ex.getMessage());
                         try
                         {
                             closeSocketStreams();
                             try { Thread.sleep(200); } catch (Exception ex2) { }
                         }
                         catch (Exception ex2) { }
                         socket = null;
                         try { Thread.sleep(50); } catch (Exception ex2) { }
                         e.getMessage();
                     }
                 } 
                 catch (Exception e)
                 {
                     Logger.error("Bluetooth Connect (4) Error " + e.getMessage());
                 } 
                 catch (NoSuchMethodError e)
                 {
                     Logger.error("Bluetooth Connect (5) Error " + e.getMessage());
                 }
                 socket = null;
                 try { Thread.sleep(130); } catch (Exception ex) { }
             }
        }
    }
}
