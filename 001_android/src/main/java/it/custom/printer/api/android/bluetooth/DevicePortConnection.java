/*
 * Talks to a printer through a device file path, opening that one file for both writing and
 * reading, and starts two background threads in its constructor. The reader thread polls the input
 * stream and appends each received byte to the inherited receiveBuffer. The keep-alive thread
 * sends a single byte once no write has happened for 20 seconds. Both threads idle while state is
 * 0 or no input stream exists, and end once state is 2. open creates the streams, sets state to 1
 * and queries the printer id, while disconnect sets state to 2 and closes the streams.
 */
package it.custom.printer.api.android.bluetooth;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.ConnectionConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DevicePortConnection extends BasePrinterConnection {
	
	private String ioLock = "lock";
	File portFile = null;
	FileOutputStream outputStream = null;
	FileInputStream inputStream = null;
	
	public DevicePortConnection(){
		this.connected = false;
		this.readerThread = new Thread(reader = new Runnable() {
		    public void run() {
		    	// Buffer for one read pass. The loop ends once state is 2 or once readerThread no
		    	// longer refers to this thread, as after disconnect sets it to null.
		    	byte[] tmp = new byte[1024];
		    	// state: 0 = paused, 1 = running, 2 = stopped
		        while (state != 2 && readerThread == Thread.currentThread()){
		        	if(state == 0) {
		        		// paused
		        		try {
							Thread.sleep(50);
						} 
		        		catch (Exception ex) {}
		            	continue;
		            }
		            
		            if(inputStream == null) {
		            	// not ready
						try {
							Thread.sleep(50);
						} 
						catch (Exception ex) {}
		            	continue;
		            }
		            
		            int len = 0;
		            // available() is checked first so read is only called when bytes are waiting.
		            // Any exception leaves len at 0, and the loop simply tries again.
		            try {
		            	if (inputStream.available() > 0)
		            		len = inputStream.read(tmp);
		            } catch (Exception ex) {
		            }
		            if (len > 0) {
		            	// Locks receiveBuffer so these appends do not interleave with other code
		            	// that uses the same buffer lock.
		            	synchronized(receiveBuffer) {
		            		for (int i=0; i<len; i++)
		            			receiveBuffer.add(tmp[i]);
		            	}
		            }
		        }
		    }
		});
		
		this.readerThread.start(); 
		
		this.keepAliveThread = new Thread(keepAlive = new Runnable() {
		    public void run() {
		    	byte[] buffer = new byte[1];
		    	// CAN byte sent as keep-alive
		    	buffer[0] = 24;
		        lastActivityTime = System.currentTimeMillis();
		    	while (state != 2 && keepAliveThread == Thread.currentThread()){
		        	if(state == 0) {
		        		// paused
		        		try { Thread.sleep(100); } 
		        		catch (Exception ex) {}
		        		// The timer is reset on each paused pass, so resuming does not trigger an
		        		// immediate keep-alive.
		        		lastActivityTime = System.currentTimeMillis();
		            	continue;
		            }
		        	
		        	if(inputStream == null) {
		        		// not ready
		        		try { Thread.sleep(100); } 
		        		catch (Exception ex) {}
		        		lastActivityTime = System.currentTimeMillis();
		            	continue;
		            }

		    		// With a one-second sleep per pass, the byte goes out roughly 20 to 21 seconds
		    		// after the last write. For example, after a write at t=0 the check at t=20s
		    		// fails because 20000 < 20000 is false, and the check at t=21s sends it.
		    		try { Thread.sleep(1000); } 
	        		catch (Exception ex) {}
		    		if ((lastActivityTime + 20000) < System.currentTimeMillis()) {
		    			// no activity since 20s
			    		try { write(buffer); } 
			    		catch (Exception ex) {}
			    		lastActivityTime = System.currentTimeMillis();
		    		}
		        }
		    }
		});
		this.keepAliveThread.start(); // start keep alive
	}

	@Override
	public int getType() {
		return 3; 
	}

	@Override
	public void clearInput() throws CustomException {
		super.clearInput();
	}

	@Override
	protected void finalize() throws Throwable {
        // Stops the threads and closes the streams if the object is collected without an explicit
        // disconnect.
        disconnect();
		super.finalize();
	}

	@Override
	public void disconnect() throws CustomException {
		// close port
		state = 2;
        // Interrupting wakes the threads from their sleeps, and nulling the fields makes each
        // loop's thread check fail, so the old loops exit.
        try {
        	this.readerThread.interrupt();
        	this.readerThread = null;
        	this.keepAliveThread.interrupt();
        	this.keepAliveThread = null;
    		this.connected = false;
        } catch(Exception ex) {}
        try {
    		this.portFile = null;
        	this.connected = false;
	        // Each stream is closed in its own try, so a failure closing one still lets the other
	        // be closed.
	        if(this.outputStream != null) {
	            try { this.outputStream.close(); } 
	            catch (Exception e1) {}
	            this.outputStream = null;
	        }
	        if (this.inputStream != null) {
	            try { this.inputStream.close(); } 
	            catch (Exception e2) {}
	        	this.inputStream = null;
	        }
	        Logger.info("Connection closed");
        } 
        catch (Exception ex1) {
            Logger.info("Connection closed ERROR");
        } 
        finally {
    		// Drops the references even if logging or closing threw.
    		this.portFile = null;
	        this.inputStream = null;
	        this.outputStream = null;
		}
	}

	public int open(String serialPort) throws CustomException {
        // Called first because a prior disconnect sets state to 2 and nulls both thread fields,
        // which ends the old loops.
        restartThreads();
        try {
    		portFile = new File(serialPort);
			outputStream = new FileOutputStream(portFile);
			inputStream = new FileInputStream(portFile);
    		this.connectionInfo = "DEVPORT:" + serialPort;
            this.connected = true;
            // State becomes 1 only after both streams exist, which lets the threads start polling
            // and pinging.
            this.state = 1;
            if (ConnectionConfig.openDelay > 0) Thread.sleep(ConnectionConfig.openDelay);
            return this.getPrinterId();
        } catch(Exception ex) {
            Logger.error("COMConnect Error " + ex.getMessage());
            // Any failure, including one from the id query, closes whatever was opened and reports
            // error code 3.
            disconnect();
            throw new CustomException(3L, "Connection Error");
        }
    }

	
	@Override
	public int getPrinterId() throws CustomException
	{
		byte[] buffer = new byte[1024];
		int len = 0;
		if (inputStream == null || !this.connected) {
    		throw new CustomException(3L);
    	}

        // Holding ioLock keeps the request and the reading of its reply together for callers using
        // the same lock.
        synchronized(this.ioLock)
    	{
	        // Input is cleared before the request so bytes received earlier are not taken as the
	        // reply.
	        this.clearInput();
	        try {
	            this.write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_PREFIX));
	            this.write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_SUB));
	            len = this.read(buffer);
	        } catch (Exception ex) {
	            Logger.error("getPrinterId Error " + ex.getMessage());
	            throw new CustomException(4L);
	        }

	        if (buffer == null) {
	            throw new CustomException(4L);
	        }
	        
	        // Only a one-byte reply is an id, and any other length falls through to -1. A reply
	        // byte of 255 leads to the wide query instead of being returned.
	        if (len == 1) {
	            int id = ByteUtils.toUnsigned(buffer[0]);
	            if (id != 255) {
	            	return id;
	            }
	            // 255 means the id has to be read with the two-byte command
	            return getPrinterIdWide();
	        }
    	}
        return -1;
    }
	
	/**
	 * Sends a single command and expects a two-byte id, high byte first.
	 */
	private int getPrinterIdWide() throws CustomException
	{
		byte[] buffer = new byte[1024];
		int len = 0;
		if (inputStream == null || !this.connected) {
    		throw new CustomException(3L);
    	}

        synchronized(this.ioLock) {
	        this.clearInput();
	        try {
	        	this.write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_WIDE));
	            len = this.read(buffer);
	        } catch (Exception ex) {
	            Logger.error("getPrinterIdFF Error " + ex.getMessage());
	            throw new CustomException(4L);
	        }
	        if (buffer != null && len == 2) {
	        	// For reply bytes 1 and 44, the result is (1 << 8) | 44 = 256 | 44 = 300. Any
	        	// length other than 2 gives -1.
	        	return (ByteUtils.toUnsigned(buffer[1]) | (ByteUtils.toUnsigned(buffer[0]) << 8));
	        }
        }
        return -1;
    }
	
	@Override
	public int getPrinterIdExtended() throws CustomException
	{
		byte[] buffer = new byte[1024];
		int len = 0;
		if (inputStream == null || !this.connected) {
    		throw new CustomException(3L);
    	}

    	synchronized(this.ioLock)
    	{
	        this.clearInput();
	        try {
	            this.write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_PREFIX));
	            this.write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_EXTENDED_SUB));
	            len = this.read(buffer);
	        } catch (Exception ex) {
	            Logger.error("getPrinterId Error " + ex.getMessage());
	            throw new CustomException(4L);
	        }
	        // A one-byte reply is returned as is, and a two-byte reply is combined high byte first
	        // as in getPrinterIdWide. Other lengths give -1.
	        if (buffer != null) {
	        	if (len == 1) {
	        		return ByteUtils.toUnsigned(buffer[0]);
	        	}
	        	else if (len == 2) {
	        		return (ByteUtils.toUnsigned(buffer[1]) | (ByteUtils.toUnsigned(buffer[0]) << 8));
	        	}
	        }
    	}
        return -1;
    }

	@Override
	synchronized public void write(byte[] data) throws CustomException {
        try {
            this.lastActivityTime = System.currentTimeMillis();
        	this.outputStream.write(data);
        	this.outputStream.flush();
        }
        catch(Exception ex) {
        	throw new CustomException(4L, "writeDataToDevice Error " + ex.getMessage());
        }
    }

	@Override
	public byte[] writeAndRead(byte[] data, int readSize) throws CustomException {
    	// A readSize outside 1 to 1024, such as 0 or 2048, throws error code 2 without touching
    	// the port.
    	if (readSize >= 1 && readSize <= 1024) {
        	byte[] buff;
        	int i;
        	this.clearInput();
        	this.write(data);
        	// The reply is copied into a fresh array of its own length, and a null or empty reply
        	// is returned as null.
        	byte[] output = this.readBytes(readSize);
        	int len = 0; 
        	if (output != null) 
        		len = output.length;
        	if (len != 0) {
        		buff = new byte[len];
        		for (i=0; i<len; i++) buff[i] = output[i];
        	}
        	else {
        		buff = null;
        	}
        	return buff;
    	}
    	else {
    		throw new CustomException(2L, "Invalid readSize. It must be between 1-1024");
    	}
    }
}
