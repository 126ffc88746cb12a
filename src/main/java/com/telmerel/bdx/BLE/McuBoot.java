/*
 * Streams a file into a device's flash over a BLE link by stepping a state machine: each step
 * sends one frame, then polls the text collected by setRxString until it holds the expected reply,
 * a negative reply, or the step's timeout passes. sendKinetisHexFile starts the run,
 * sendKinetisHexFileCallback sends for the current bootState and schedules ReceiveLoop, and
 * ReceiveLoop calls receiveHandler, which picks the next state and posts the callback again. The
 * sequence is start, ping, a sectioned erase, then for each chunk a write-init, a text buffer
 * setup, the raw chunk and a wait for programming, ending with a final command. All progress lives
 * in shared fields: byte offsets, retry counters, the expected-reply strings and recString, which
 * the transport must feed through setRxString. Frames go out through the BluetoothLeService or the
 * BleManagerCustom given to the constructor, and results go to the BootProgress callback.
 */
package com.telmerel.bdx.BLE;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.telmerel.bdx.BluetoothLeService;
import com.telmerel.bdx.DFU.BootProgress;
import com.telmerel.bdx.Global;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;

/**
 * One instance holds one run: isCancelled is only ever set, never cleared, so after close every
 * later callback and posted runnable on the instance returns at once.
 */
public class McuBoot {
	/**
	 * The caller must set this true before sendKinetisHexFile; while it is false,
	 * sendKinetisHexFileCallback turns any unfinished state into BOOT_COMPLETE with an error and
	 * schedules no ReceiveLoop.
	 */
	public  boolean isBootMode = false;
	public  boolean isDone = false;
	public  boolean isCancelled = false;
	private Context context;
	BootProgress progCallback;
	static File hexFile;
	/**
	 * Reply timeout in milliseconds for the current step, set by each send step, from 1000 up to
	 * 14000.
	 */
	int timeoutMs = 2000;
	long count = 0;
	/**
	 * Set from the ping step onward and cleared nowhere in this class, so every later reply is
	 * decoded one byte per char as ISO-8859-1.
	 */
	boolean isRxBytes = false;
	static TextView txtView;
    final boolean UseMCUBuffer = true;
    final static private String TAG = McuBoot.class.getSimpleName();
	/**
	 * Stays true once the erase finishes, so a restart through BOOT_START that passes the ping
	 * again goes straight to BOOT_WRITE_INIT instead of erasing a second time.
	 */
	private Boolean isErased = false;

    /**
     * Constructor for the BleManagerCustom transport; mBluetoothLeService is left null, so
     * isBleConnected, McuBootSendBleString and McuBootHandleBleError all fall through to the
     * manager.
     */
    public McuBoot(Context ctx, BootProgress progress,BleManagerCustom manager)
    {
        progCallback = progress;
        mBleManager = manager;
        mBluetoothLeService = null;
        bootState = bootState_t.BOOT_START;
        context = ctx;
    }
    /**
     * Constructor for the BluetoothLeService transport; connection state then comes from
     * Global.btConnected rather than from the service.
     */
    public McuBoot(Context ctx, BootProgress progress,BluetoothLeService ble)
    {
        progCallback = progress;
        mBluetoothLeService = ble;
        bootState = bootState_t.BOOT_START;
        context = null;
        mBleManager = null;
    }
	/**
	 * Stops the run: ReceiveLoop, receiveHandler and sendKinetisHexFileCallback each return at
	 * once when isCancelled is set, so anything already posted ends without sending.
	 */
	public void close()
	{
		isBootMode = false;
		isCancelled = true;
	}
	
    /**
     * Byte-wise form of the polynomial-0x1021 CRC-16 with initial value 0, returned low byte
     * first; length acts as an end index, so the loop covers message[start] up to message[length -
     * 1].
     */
    public static byte[] calculate(byte[] message, int start, int length) {
        int crc;
        crc = 0;
        while (start < length) {
            byte part1 = message[start];
            // Swaps the two bytes of the 16-bit register before the next message byte is xored
            // into its low half.
            int i = (crc << 8 | (crc >>> 8)) & 0xffff;
            crc = i ^ (part1 & 0xFF);
            i = (crc & 0xFF) >> 4;
            crc ^= i;
            i = (crc << 12) & 0xffff;
            crc ^= i;
            i = ((crc & 0xFF) << 5) & 0xffff;
            crc ^= i;
            crc &= 0xffff;
            ++start;
        }
        // Little-endian output: a CRC of 0x31C3 becomes {0xC3, 0x31}.
        byte[] responseBytes = new byte[2];

        int b1 = crc&0xff; // 0b00000000 11111111 bit masking to get byte 1
        int b2 = (crc >> 8)&0xff; //shift 8 to get byte 2 & bitmask 0xff

        responseBytes[0] = (byte)b1;  //Payload array LSB->>MSB
        responseBytes[1] = (byte)b2;


        return responseBytes;
}
    /**
     * Rounds n up to a multiple of a with integer division: roundUp(1001, 4) is (1001 + 3) / 4 * 4
     * = 1004, and an exact multiple such as 1000 stays unchanged.
     */
    public static int roundUp(int n, int a) {
        return (n + a - 1) / a * a;
    }
    /**
     * Bit-wise CRC-16, polynomial 0x1021, initial 0, most significant bit first; buffer setup uses
     * it for the checksum of a whole chunk.
     */
    int crc16_update(byte[] bytes)
	{
		int crc = 0x0000;
		int polynomial =  0x1021;

		 for (int j = 0; j < bytes.length; j++) {
			    // Each byte is shifted into the top of the 16-bit register; sign extension of a
			    // negative byte sets only bits above bit 15, which left shifts never bring down
			    // and the final mask removes.
			    crc ^= bytes[j] << 8;
			    for (int i = 0; i < 8; i++) {
			      int shifted = crc << 1;
			      if ((crc & 0x8000) > 0)
			          crc = shifted ^ polynomial;
			      else
			          crc = shifted;
			    }
			 
		}
		 crc &= 0xffff;
		
		return crc;
	}
    /**
     * Runs the same bit loop as crc16_update, then takes the absolute value of the unmasked
     * register and returns its low eight bits.
     */
    int crc8_calc(byte[] bytes)
    {
        int  crc8 = 0;
        int polynomial = 0x1021;

         for (int j = 0; j < bytes.length; j++) {
              crc8 ^= bytes[j] << 8;
              for (int i = 0; i < 8; i++) {

                  int shifted = crc8 << 1;
                  if((crc8  & 0x8000) >0)
                  {
                      crc8 = shifted ^ polynomial;
                  }
                  else
                  {
                      crc8 = shifted;
                  }

              }

        }
        crc8 = Math.abs(crc8);
        crc8 = crc8 &0xff;
        return crc8;
    }
    /**
     * Splits the low 16 bits of value little-endian: 0x1234 becomes {0x34, 0x12}; higher bits are
     * dropped.
     */
    byte[] int_to_2byte(int value)
    {
    	  byte[] responseBytes = new byte[2];
          int b1 = value&0xFF; // 0b00000000 11111111 bit masking to get byte 1
          int b2 = (value >> 8)&0xFF; //shift 8 to get byte 2 & bitmask 0xff

          responseBytes[0] = (byte) b1;  //Payload array LSB->>MSB
          responseBytes[1] = (byte) b2;
          
          return responseBytes;    	
    }
    /**
     * Little-endian four-byte form used for start addresses and lengths in erase and write-init
     * frames: 0x1000 becomes {0x00, 0x10, 0x00, 0x00}.
     */
    byte[] int_to_4byte(int value)
    {
        byte[] responseBytes = new byte[4];
        int b1 = value&0xFF; // 0b00000000 11111111 bit masking to get byte 1
        int b2 = (value >> 8)&0xFF; //shift 8 to get byte 2 & bitmask 0xff
        int b3 = (value >> 16)&0xFF;
        int b4 = (value >> 24)&0xFF;



        responseBytes[0] = (byte) b1;  //Payload array LSB->>MSB
        responseBytes[1] = (byte) b2;
        responseBytes[2] = (byte) b3;
        responseBytes[3] = (byte) b4;


        return responseBytes;
    }
    /**
     * Maps a signed byte to its unsigned value as a char: -1 becomes 256 - 1 = 255, while 0 to 127
     * pass through unchanged.
     */
    char byte_to_char(byte a)
    {
    	char nu = 0;
    	if(a < 0)
    	{
    		 nu = (char) (256 -a *-1);
    	}
    	else
    	{
    		nu = (char) (a);
    	}
    	return nu;
    }
    /**
     * Builds a framed command of header, CRC, data and persist. cmd is changed in place before
     * hashing, so the CRC covers the final length field. data needs at least four bytes; for the
     * erase and write-init frames it is {op, 0, 0, 2}, so cmd[2] = 4 + 2 * 4 = 12, the byte count
     * of data plus the eight-byte persist, and the frame is 4 + 2 + 4 + 8 = 18 bytes.
     */
    byte[] pack_data(byte[] cmd,byte [] data, byte [] persist)
    {
    	cmd[2] =(byte) (data.length + (data[3] *4)); // Number of data points, *4 for 32 bit vals for kinetis command
    	cmd[3] = 0;		
    	byte[] hashpackarray = new byte[cmd.length + data.length + persist.length ];

   	 	System.arraycopy(cmd, 0, hashpackarray, 0,cmd.length);
    	System.arraycopy(data, 0, hashpackarray, cmd.length, data.length);
    	System.arraycopy(persist, 0, hashpackarray, cmd.length + data.length, persist.length);

    	int crc_flash = crc16_update(hashpackarray );
    	String crcString = Integer.toHexString(crc_flash);

        byte [] crc = calculate(hashpackarray,0,hashpackarray.length);


		// Layout: command header, CRC, arguments, data
		byte[] packarray = new byte[crc.length + cmd.length + data.length + persist.length ];
		
		int i = 0;
		System.arraycopy(cmd, 0,packarray, i,cmd.length);
		i=i+cmd.length;
		System.arraycopy(crc, 0,packarray, i, crc.length);
		i=i+crc.length;
		System.arraycopy(data, 0,packarray, i, data.length);
		i=i+data.length;
		System.arraycopy(persist, 0,packarray, i, persist.length);

    	
    	return packarray;
    }
    /**
     * Frames a data packet as header, CRC and data, with cmd[2] holding the data length: a 32-byte
     * block puts 0x20 there and gives a 38-byte frame, and the CRC covers the header after that
     * field is set.
     */
    byte[] pack_writedata(byte[] cmd,byte [] data)
    {
    	cmd[2] = (byte) data.length; // Number of data bytes
    	cmd[3] = 0;		

    	byte[] hashpackarray = new byte[cmd.length + data.length];
   	 	System.arraycopy(cmd, 0, hashpackarray, 0,cmd.length);
    	System.arraycopy(data, 0, hashpackarray, cmd.length, data.length);

    	int crc_flash = crc16_update(hashpackarray );
    	String crcString = Integer.toHexString(crc_flash);

        byte [] crc = calculate(hashpackarray,0,hashpackarray.length);


		// Layout: command header, CRC, data
		byte[] packarray = new byte[crc.length + cmd.length + data.length];
		
		int i = 0;
		System.arraycopy(cmd, 0,packarray, i,cmd.length);
		i=i+cmd.length;
		System.arraycopy(crc, 0,packarray, i, crc.length);
		i=i+crc.length;
		System.arraycopy(data, 0,packarray, i, data.length);

    	
    	return packarray;
    }  
    /**
     * Reads the block of at most DATA_LEN bytes at offset write_bytes_written, opening the file
     * afresh and skipping ahead on each call, so a retry rereads the same block until
     * BOOT_WRITE_DATA advances the offset.
     */
    byte[] pack_file_data()
    {
    
    	int length = (int) hexFile.length();
    	byte[] tx_data = new byte[32];
    	
    	 BufferedInputStream bis = null;
		 try {
			 bis = new BufferedInputStream(new FileInputStream(hexFile));
			 
			 // Once the offset reaches the file length, an empty block is returned.
			 if(length > write_bytes_written)
    		 {
    		 
    			 long available = bis.skip(write_bytes_written);

    			 // Full 32-byte reads while a whole block remains of the rounded total; the tail
    			 // reads only what is left of it.
    			 if((write_bytes_total_rounded - write_bytes_written) >=32 )
    			 {
    			 	bis.read(tx_data, 0,DATA_LEN);
    			 }
    			 else
    			 {
    				 if((write_bytes_total_rounded - write_bytes_written) < 0 )//check for overwrite
    				 {
    					 Log.e("Write Data Error@!","Writing larger than file!");
    				 }
    				 else
    				 {
    					 bis.read(tx_data, 0,(write_bytes_total_rounded - write_bytes_written));
    				 }

    			 }

    		 }
			 else
			 {

				 tx_data = new byte [0];
			 }
			 bis.close();
			 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		 //Pad the last block with 0xFF after the remaining bytes
		if((write_bytes_total_rounded - write_bytes_written) < DATA_LEN )
		{
			 // Example: a file rounded to 1004 bytes with 992 written leaves 12, so bytes 12 to 31
			 // of the block become 0xFF and bytes 0 to 11 keep what was read.
			 byte[] clone2 = tx_data.clone();
			for (int i = 0; i < tx_data.length; i++) {
				tx_data[i] = -1;
			}
			System.arraycopy(clone2, 0,tx_data, 0,(write_bytes_total_rounded - write_bytes_written));



		}

    
    	return tx_data;
    }  
    /**
     * Appends the link checksum: the XOR of all command bytes, xored again with 0x0D and 0xAB,
     * written as a comma, two uppercase hex digits and a carriage return. For "A" (0x41): 0x41 ^
     * 0x0D = 0x4C, then ^ 0xAB = 0xE7, giving A,E7 and a carriage return.
     */
    String append_comm_checksum(String command)
    {
    	byte[] txbytes = command.getBytes();

    	byte xorsum = 0;
    	
    	for (int i = 0; i < command.length(); i++) {
        	xorsum ^= txbytes[i];
    	}
    	xorsum = (byte) (0x0D^xorsum);
    	xorsum = (byte) (xorsum^ 0xab);

    	// byte_to_char turns a negative xorsum such as (byte) 0xE7 into 231 before it is formatted
    	// as two hex digits.
    	String completetx = String.format(","+"%02X\r", Math.abs(byte_to_char(xorsum)));

    	return command+completetx;
    }
    /**
     * Called by the transport with each piece of received text; appends it to recString, which
     * sendKinetisHexFileCallback empties at each step and ReceiveLoop searches every 10 ms.
     * recBytes is rebuilt from the whole buffer on every call; in text mode it uses the platform
     * default charset instead.
     */
    public void setRxString(String rxstring)
    {
    	recString += rxstring;

    	if(isRxBytes)
		{
				try {
					// In byte mode recBytes holds everything in recString since the last clear,
					// so the status parse in receiveHandler sees the whole reply.
					recBytes = recString.getBytes("ISO-8859-1");
					char[] phrase = recString.toCharArray();
					byte[] arry = recBytes;
					byte[] recchk = recCheckString.getBytes("ISO-8859-1");

					phrase.toString().contains(recCheckString);
				} catch (Exception e) {
					return;
				}
		}
		else
		{
			recBytes = recString.getBytes();
		}
    }
    /**
     * Entry point: stores the file, computes the rounded length that ends the write loop, and
     * picks the chunk size by Android API level (5376 from API 26, 1280 below API 22, otherwise
     * 4096) before sending the first frame. isBootMode must already be true, or the first callback
     * reports a critical error and jumps to BOOT_COMPLETE.
     */
    public void sendKinetisHexFile(File file)
    {
        hexFile = file;
        // A zero erase count makes the first BOOT_ERASE frame cover the first 1024 bytes.
        erase_bytes_remaining = 0;

        write_bytes_total_rounded =roundUp((int) hexFile.length(),4);

        WRITE_DATA_CHUNK_SIZE = 4096;

            if (Build.VERSION.SDK_INT >= 26)
            {
                WRITE_DATA_CHUNK_SIZE = 5376;
            }
            else
                if (Build.VERSION.SDK_INT < 22)
                {
                    WRITE_DATA_CHUNK_SIZE = 1280;
                }


        Log.i(TAG,"Starting MCU Reflash with Write Buffer Size of "+WRITE_DATA_CHUNK_SIZE);


        sendKinetisHexFileCallback();

    }

    /**
     * Flash address where chunked writing resumes: after the first 512-byte chunk at 0,
     * BOOT_WRITE_INIT moves write_bytes_written from 512 to this address, so file bytes 512 to
     * 0xFFF are never sent.
     */
    final int KINETIS_FLASH_START = 0x00001000;
    final int KINETIS_ERASE_SIZE = 0x00001000*26;
    /**
     * Holds the number of bytes erased so far, grown by erase_bytes_size after each successful
     * erase. For a large file: 0 becomes 1024, the section at 0x1000 of length 0x19000 brings it
     * to 0x19400, then start 0x1A000 with length 0x20000 - 0x1A000 = 0x6000 brings it to 0x1F400,
     * which ends erasing.
     */
    int erase_bytes_remaining = 0;
    /**
     * Length of the erase frame last sent, added to the erased count only when that frame
     * succeeds.
     */
    int erase_bytes_size = 0;
    final int KINTETIS_FIRST_FLASH_CHUNK_SIZE = 512;
	/**
	 * Offset of the next byte to send, used both as the file offset and as the flash address; only
	 * success branches move it forward, and failures in write-init or the 32-byte path rewind it
	 * to write_bytes_written_chunk_start.
	 */
	int write_bytes_written = 0;
	/**
	 * Bytes sent in the current chunk by the 32-byte BOOT_WRITE_DATA path; BOOT_WRITE_INIT zeroes
	 * it.
	 */
	int write_bytes_written_chunk = 0;
	/**
	 * Length announced by the last write-init: 512 for the first chunk, then WRITE_DATA_CHUNK_SIZE
	 * or the smaller remainder; PROGWAIT success advances write_bytes_written by it.
	 */
	int write_bytes_chunk_size = 0;
	int write_bytes_written_chunk_start = 0;
	/**
	 * File length rounded up to a multiple of 4; reaching it moves the run to BOOT_COMPLETE. A
	 * 20000-byte file with 4096-byte chunks goes as 512 bytes at 0, then chunks at 4096, 8192,
	 * 12288 and 16384, the last being 20000 - 16384 = 3616 bytes.
	 */
	public int write_bytes_total_rounded = 0;
	int WRITE_DATA_CHUNK_SIZE = 4096;
	final int DATA_LEN = 32;
    /**
     * Failure counter shared by whichever step is running; success branches reset it. The tests
     * use post-increment, so in retries++ > 2 the old values 0, 1 and 2 retry and the fourth
     * failure in a row stops the run.
     */
    int retries = 0;
    /**
     * Incremented on write-init and buffer-setup failures once the retries test passes, and reset
     * nowhere in this class, so those steps get six retries across the whole update.
     */
    int write_init_retries = 0;

	/**
	 * Text received since the current step began; ReceiveLoop matches it against the check strings
	 * below.
	 */
	String recString;
    /**
     * A step succeeds when recString contains both recCheckString and recCheckString2; an empty
     * string always matches, so a step that sets one of them empty relies on the other.
     */
    String recCheckString;
	String recCheckString2;

	/**
	 * Marker of a negative reply; left empty, as in BOOT_WRITE_DATA, it disables nack detection.
	 */
	String nackCheckString;
	/**
	 * recString re-encoded by setRxString, scanned by receiveHandler for the status word that
	 * follows a 0xA4 byte.
	 */
	byte[] recBytes;
	public BluetoothLeService mBluetoothLeService;
	public BleManagerCustom mBleManager;

    /**
     * Steps of the update in send order; sendKinetisHexFileCallback decides what each one sends,
     * and receiveHandler picks the next one from the reply.
     */
    public enum bootState_t {
        BOOT_START,
        BOOT_PING,
        BOOT_ERASE,
        BOOT_SECURITY_DISABLE,
        BOOT_WRITE_INIT,
        BOOT_WRITE_DATA,
        BOOT_WRITE_DATA_BUFFER_SETUP,
        BOOT_WRITE_DATA_BUFFER_SEND,
        BOOT_WRITE_DATA_BUFFER_PROGWAIT,
        BOOT_COMPLETE
    };
	public bootState_t bootState;
    /**
     * Logs bytes as space-separated two-digit hex on one line; null or empty arrays log nothing.
     */
    void print_bytestohex(byte[] arry)
    {

        if(arry == null) {
            return;
        }
        if(arry.length> 0)
        {
            StringBuilder sb = new StringBuilder(arry.length);
            for (byte b : arry) {
                sb.append(String.format(  "%02X ", b));

            }
            Log.i("HexString", sb.toString());
        }

    }



	/**
	 * Sends the two-byte acknowledgement after 150 ms; the sleep runs on the handler's thread, so
	 * receive polling is held up for that time too.
	 */
	void bootSendAck()
	{
		try {
			byte [] arryret = new byte[2];
			arryret[0] = 0x5A;
			arryret[1] = (byte) 0xA1;
			Thread.sleep(150, 0);

			// ISO-8859-1 decodes each byte to one char, so 0xA1 becomes the single char 0x00A1
			// rather than a replacement character.
			String resBytes =  new String(arryret,"ISO-8859-1");
			McuBootSendBleString(resBytes);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}
	/**
	 * Picks the next state from a step's outcome, which ReceiveLoop reports as ack, nack or
	 * neither for a timeout, then posts sendKinetisHexFileCallback 2 ms later to send it. Failures
	 * clear the transport queue first; giving up sets isBootMode false, which the next callback
	 * turns into an error report and BOOT_COMPLETE.
	 */
	void receiveHandler(boolean ack, boolean nack)
	{
        if(isCancelled)
        {
            Log.e(TAG,"update cancelled.");
            return;
        }
        // On disconnect the callback runs at once; with isBootMode false and the state set to
        // BOOT_COMPLETE there, it ends the run without sending anything.
        if(!isBleConnected())//check for bluetooth connection
        {
            Log.e(TAG,"update cancelled - Disconnected");
            isBootMode = false;
            sendKinetisHexFileCallback();
            return;
        }
        switch (bootState)
		{
			case BOOT_START:
			{
				// A failed start leaves bootState unchanged, so the next callback resends the
				// start command.
				if(nack == true)//nack received
				{
					Log.e("BOOT_START", "BOOT_START: NACK received");
					McuBootHandleBleError();
					if (retries++ > 2) {
						isBootMode = false;
					}
				}
				else if(ack != true)//timed out
				{
					Log.e("BOOT_START", "BOOT_START: Timed Out");
					McuBootHandleBleError();
					if (retries++ > 2) {
						isBootMode = false;
					}
				}
				else
				{
					Log.i(TAG,"BOOT_START Success");
					retries = 0;
					bootState = bootState_t.BOOT_PING;
				}
			}
			break;
			case BOOT_PING:
			{
				// Ping failures go back to BOOT_START rather than resending the ping, so the start
				// command is repeated first.
				if(nack == true)
				{
					Log.e(TAG,"BOOT_PING nak");
					McuBootHandleBleError();
					if (retries++ > 2) {
						isBootMode = false;
					}
					else//retry ping
					{
						isBootMode = true;
						bootState = bootState_t.BOOT_START;
					}
				}
				else if(ack != true)
				{
					Log.e(TAG,"BOOT_PING Timeout");

					McuBootHandleBleError();
					if (retries++ > 2) {
						isBootMode = false;
					}
					else//retry ping
					{
						isBootMode = true;
						bootState = bootState_t.BOOT_START;
					}
				}
				else
				{
					retries = 0;
					Log.i(TAG,"BOOT_PING Success");

					if(isErased == false)
					{
						bootState = bootState_t.BOOT_ERASE;
					}
					else
					{
						bootState = bootState_t.BOOT_WRITE_INIT;
					}
				}
			}
			break;
			case BOOT_ERASE:
			{

				if(nack == true)
				{
					Log.e(TAG,"BOOT_ERASE nak");
					Log.e("BOOT_ERASE", "BOOT_ERASE: NACK received.");
					McuBootHandleBleError();
					if (retries++ > 2) {
						isBootMode = false;
					}
				}
				else if (ack != true)
				{
					Log.e(TAG,"BOOT_ERASE: timeout");
					McuBootHandleBleError();
					if (retries++ > 2) {
						isBootMode = false;
					}
				}
				else
				{
					// The status is a little-endian 32-bit word at offsets 9 to 12 after the first
					// 0xA4 byte, provided at least 12 bytes follow it; bytes 01 00 00 00 there
					// give 1. With no such header the default of 1 counts as a bad erase.
					int uStatus2 = 1;//default to bad erase

					for (int i = 0; i < recBytes.length; i++) {
						if (recBytes[i] == (byte) 0xA4)//find response header byte 0xA4
						{
							if ((i + 12) < recBytes.length) {
								byte[] lenBytes2 = new byte[4];
								lenBytes2[0] = recBytes[i + 12];
								lenBytes2[1] = recBytes[i + 11];
								lenBytes2[2] = recBytes[i + 10];
								lenBytes2[3] = recBytes[(i + 9)];
								int uStatus = ByteBuffer.wrap(lenBytes2).getInt();
								uStatus2 = uStatus;
								break;
							}

						}
					}
					if (uStatus2 == 0) {
						Log.i(TAG, "BOOT_ERASE success");

						bootSendAck();
						erase_bytes_remaining += erase_bytes_size;
						// Erasing ends once the count passes the file length or reaches 0x1f000;
						// otherwise bootState stays BOOT_ERASE and the next frame covers the
						// following section.
						if (erase_bytes_remaining > hexFile.length() || erase_bytes_remaining >= 0x1f000) {

							Log.i("BOOT_ERASE", "BOOT_ERASE: Finished");
							retries = 0;
							bootState = bootState_t.BOOT_WRITE_INIT;
							isErased = true;
							progCallback.update_mcuboot_progress(3);

						}
						else {
							Log.i("BOOT_ERASE", "BOOT_ERASE: Completed section");
							retries = 0;
						}
					} else {
						Log.e(TAG, "BOOT_ERASE: Bad Erase , Response =  " + Integer.toHexString(uStatus2));
						if (retries++ > 2) {
							isBootMode = false;
						}
					}
				}
			}
			break;
			case BOOT_WRITE_INIT:
			{
				// Every write-init failure, whether nack, timeout or nonzero status, rewinds to
				// the chunk start and restarts from BOOT_START, so the start command and ping run
				// again before this write-init is resent.
				if(nack == true)
				{
					Log.e(TAG,"BOOT_WRITE_INIT: NAK");
					bootSendAck();
					try {
						Thread.sleep(100);
					}
					catch (Exception e)
					{}

					McuBootHandleBleError();
					if (retries++ <= 8 && write_init_retries++ < 6) {
						Log.e("BOOT_WRITE_INIT", "Nack Received ");
						write_bytes_written = write_bytes_written_chunk_start;
                        mBroadcastBytesWritten = write_bytes_written;
						isBootMode = true;
						bootState = bootState_t.BOOT_START;
					} else {
						Log.e("BOOT_WRITE_INIT", "Nack Received - Quiting");
						isBootMode = false;
					}
				}
				else if(ack != true)
				{
					bootSendAck();
					try {

						Thread.sleep(100);
					}
					catch (Exception e)
					{

					}
					Log.e("BOOT_WRITE_INIT", "Timed Out");

					McuBootHandleBleError();

					if (retries++ <= 8 && write_init_retries++ < 6) {
                        write_bytes_written = write_bytes_written_chunk_start;
						isBootMode = true;
						bootState = bootState_t.BOOT_START;
					}
					else
					{

						isBootMode = false;
					}
				}
				else
				{

					int uStatus2 = 1;//default to bad status
					for(int i =0;i < recBytes.length ;i++)
					{
						if( recBytes[i] == (byte)0xA4)//find response header byte 0xA4
						{
							if((i+12) < recBytes.length)
							{
								byte[] lenBytes2= new byte[4];
								lenBytes2[0] = recBytes[i+12];
								lenBytes2[1] = recBytes[i+11];
								lenBytes2[2] = recBytes[i+10];
								lenBytes2[3] = recBytes[(i+9)];
								int uStatus = ByteBuffer.wrap(lenBytes2).getInt();
								uStatus2 = uStatus;
								break;
							}

						}
					}
					if(uStatus2 == 0) {


                        mBroadcastBytesWritten = write_bytes_written;
                        retries = 0;
						Log.i("BOOT_WRITE_INIT","Success.");
						bootSendAck();
						bootState = bootState_t.BOOT_WRITE_DATA_BUFFER_SETUP;
					}
					else
					{
						Log.e("BOOT_WRITE_INIT", "BOOT_WRITE_INIT: Bad Erase , Response =  "+Integer.toHexString(uStatus2));

						if(retries++ <= 8 && write_init_retries++ <6)
						{
                            write_bytes_written = write_bytes_written_chunk_start;
							isBootMode = true;
							bootState = bootState_t.BOOT_START;
						}
						else
						{

							isBootMode = false;
						}

					}
				}


			}
			break;
			case BOOT_WRITE_DATA:
			{

				// The 32-byte path checks only ack; its nack string is empty, so every failure
				// arrives as a timeout, and the same block is resent because write_bytes_written
				// moves only on success.
				if(ack != true )
				{
					// Old values 0 to 5 retry the block, so the seventh failure in a row rewinds
					// to the chunk start and redoes the write-init.
					if(retries++ <= 5)
					{
						Log.e("BOOT_WRITE_DATA:","Timed Out - Retry Number=" +retries);
						McuBootHandleBleError();
						try {

							Thread.sleep(200);
						}
						catch (Exception e)
						{

						}
						isBootMode = true;
						bootState = bootState_t.BOOT_WRITE_DATA;
					}
					else
					{
						Log.e("BOOT_WRITE_DATA:","MAX Retries Hit - Initializing Write Init again" +retries);
						write_bytes_written = write_bytes_written_chunk_start;
						isBootMode = true;
						bootState = bootState_t.BOOT_WRITE_INIT;
					}

				}
				else
				{
					// Each acknowledged block advances both the file offset and the count within
					// the chunk by 32.
					write_bytes_written +=  DATA_LEN ;
					write_bytes_written_chunk += DATA_LEN ;
					if (write_bytes_written >= write_bytes_total_rounded)
					{
						retries = 0;
						bootState =  bootState_t.BOOT_COMPLETE;
						bootSendAck();
					}
					else
					{
						// A full chunk needs a new write-init announcing the next range before
						// more blocks go out.
						if(write_bytes_written_chunk >= WRITE_DATA_CHUNK_SIZE )
						{
							retries = 0;
							bootState = bootState_t.BOOT_WRITE_INIT;
							bootSendAck();
						}
						else
						{
							retries = 0;
							bootState =  bootState_t.BOOT_WRITE_DATA;
						}
					}

				}
			}
			break;
			case BOOT_WRITE_DATA_BUFFER_SETUP:
			{
				// Setup failures resend the same setup command; this break leaves the switch, so
				// the 2 ms repost below still runs.
				if(nack== true)
				{
					Log.e( "BUFFER_SETUP", "nackFound");
					if(retries++ <= 8 && write_init_retries++ < 6)
					{
						Log.e("BUFFER_SETUP","nackFound - Retry Number=" +retries);
						McuBootHandleBleError();
						try {

							Thread.sleep(200);
						}
						catch (Exception e)
						{

						}
						isBootMode = true;
						bootState = bootState_t.BOOT_WRITE_DATA_BUFFER_SETUP;
					}
					else
					{
						Log.e("BUFFER_SETUP","nackFound  -  Quitting" +retries);
						isBootMode = false;
					}
					break;
				}
				if(ack != true)
				{
					if(retries++ <= 8 && write_init_retries++ < 6)
					{
						Log.e("BUFFER_SETUP","Timed Out - Retry Number=" +retries);
						McuBootHandleBleError();
						try {

							Thread.sleep(200);
						}
						catch (Exception e)
						{

						}
						isBootMode = true;
						bootState = bootState_t.BOOT_WRITE_DATA_BUFFER_SETUP;
					}
					else
					{
						Log.e("BUFFER_SETUP","MAX Retries Hit -  Quitting" +retries);
						isBootMode = false;
					}
				}
				else
				{
					isBootMode = true;
					bootState = bootState_t.BOOT_WRITE_DATA_BUFFER_SEND;//Ack received, continue onto the next sequence
				}
			}
			break;
			case BOOT_WRITE_DATA_BUFFER_SEND:
			{
				// Send failures restart from BOOT_START; write_bytes_written still equals the
				// chunk start, since it moves only in the PROGWAIT success branch, so no rewind is
				// needed.
				if(nack == true)
				{
					if(retries++ <= 5)
					{
						Log.e("BUFFER_SEND:","nackFound - Retry Number=" +retries);
						McuBootHandleBleError();
						try {

							Thread.sleep(200);
						}
						catch (Exception e)
						{

						}
						isBootMode = true;
						bootState = bootState_t.BOOT_START;
					}
					else
					{
						Log.e("BUFFER_SEND:","nackFound -MAX Retries Hit -  Quitting" +retries);
						isBootMode = false;
					}
				}
				else if(ack != true)
				{
					if(retries++ <= 5)
					{
						Log.e("BUFFER_SEND:","Timed Out - Retry Number=" +retries);
						McuBootHandleBleError();
						try {

							Thread.sleep(200);
						}
						catch (Exception e)
						{

						}
						isBootMode = true;
						bootState = bootState_t.BOOT_START;
					}
					else
					{
						Log.e("BUFFER_SEND:","MAX Retries Hit -  Quitting" +retries);
						isBootMode = false;
					}
				}
				else
				{
					isBootMode = true;
					bootState = bootState_t.BOOT_WRITE_DATA_BUFFER_PROGWAIT;//Ack received, continue onto the next sequence
				}
			}
			break;
			case  BOOT_WRITE_DATA_BUFFER_PROGWAIT:
			{


				// Programming failures go back to BOOT_WRITE_INIT for the same chunk, since
				// write_bytes_written has not advanced.
				if(nack== true)
				{

					if(retries++ <= 5)
					{
						Log.e("BUFFER_PROGWAIT:","nackFound - Retry Number=" +retries);
						McuBootHandleBleError();
						try {

							Thread.sleep(200);
						}
						catch (Exception e)
						{

						}
						isBootMode = true;
						bootState = bootState_t.BOOT_WRITE_INIT;
					}
					else
					{
						// Past five retries this quits.
						Log.e("BUFFER_PROGWAIT:","nackFound -MAX Retries Hit " +retries);
						isBootMode = false;
						bootState = bootState_t.BOOT_WRITE_INIT;
					}
					break;
				}
				if(ack != true )
				{
					if(retries++ <= 5)
					{
						Log.e("BUFFER_PROGWAIT:","Timed Out - Retry Number=" +retries);
						McuBootHandleBleError();
						try {

							Thread.sleep(200);
						}
						catch (Exception e)
						{

						}
						isBootMode = true;
						bootState = bootState_t.BOOT_WRITE_INIT;
					}
					else
					{
						Log.e("BUFFER_PROGWAIT:","MAX Retries Hit "  +retries);
						isBootMode = false;
						bootState = bootState_t.BOOT_WRITE_INIT;
					}

				}
				else
				{
					write_bytes_written +=  write_bytes_chunk_size ;//advance by the length of the programmed chunk
					int checkwrtie = write_bytes_written;
					int checkroundedup = write_bytes_total_rounded;
					if (write_bytes_written >= write_bytes_total_rounded)
					{
						Log.i("BUFFER_PROGWAIT:","Successfully programmed ALL CHUNKS - COMPLETE");

						isBootMode = true;

						bootState =  bootState_t.BOOT_COMPLETE;
					}
					else
					{

						Log.i("BUFFER_PROGWAIT:","Successfully programmed chunk.");
						isBootMode = true;
						bootState =  bootState_t.BOOT_WRITE_INIT;
					}

				}
			}
			break;
		}
		// Posting rather than calling lets this method return before the next send; the new
		// Handler binds to the current thread's Looper, the one running ReceiveLoop.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				sendKinetisHexFileCallback();
			}
		}, 2);
	}
	/**
	 * Created with the constructing thread's Looper, so the object must be built on a thread that
	 * has one; ReceiveLoop and the 2 ms reposts all run there.
	 */
	final Handler sendTimer = new Handler();
	/**
	 * Time the current step's frame went out; ReceiveLoop measures timeoutMs from it.
	 */
	long startTime ;
	/**
	 * Sends the frame for the current bootState, sets the reply to expect and its timeout, and
	 * starts ReceiveLoop while the run is active. The receive buffer and check strings are cleared
	 * first so a reply to an earlier step cannot satisfy the new one.
	 */
	void sendKinetisHexFileCallback()
	{
		recCheckString2 = "";

		nackCheckString = "";
		recString = "";
        if(isCancelled)
        {

            return;
        }
        if(!isBleConnected())//check for bluetooth connection
        {
            progCallback.update_mcuboot_status("Critical Error!: Bluetooth Disconnected!.");
            bootState = bootState_t.BOOT_COMPLETE;
			isBootMode = false;
        }
		// Giving up from any other state becomes BOOT_COMPLETE, which still sends the final
		// command below; if the state is already complete with isBootMode false, nothing is sent.
		if(isBootMode== false && bootState != bootState_t.BOOT_COMPLETE)
		{
			progCallback.update_mcuboot_status("Critical Error!");
            bootState = bootState_t.BOOT_COMPLETE;
		}
		else
		{
			if(isBootMode== false)
				return;
		}
		switch (bootState)
		{
			case BOOT_START:
			{
				// Text command; the reply must contain :AK for success, while :NAK counts as a
				// nack, within 1000 ms.
				String ok = new String(":MU,1,99\r");
				recCheckString = ":AK";//MCU Boot
                nackCheckString = ":NAK";
				String mcubootString = null;
				try {

                    mcubootString = new String(ok.getBytes(),"ISO-8859-1");

				}
				catch (Exception e)
				{

					return;
				}


				timeoutMs = 1000;

				McuBootSendBleString(mcubootString);
				startTime = System.currentTimeMillis();
			}
			break;
			case BOOT_PING:
			{

				// Two-byte frame; success needs the exact ten-byte sequence in check to appear in
				// the reply, and 0x5A 0xA2 counts as a nack.
				byte [] arry = new byte[2];
				arry[0] = 0x5A;
				arry[1] = (byte) 0xA6;


				byte[] check = new byte[10];
                check[0] = 0x5A;
                check[1] = (byte) 0xA7;
                check[2] = (byte) 0x00;
                check[3] = (byte) 0x00;
                check[4] = (byte) 0x01;
                check[5] = (byte) 0x50;
                check[6] = (byte) 0x00;
                check[7] = (byte) 0x00;
                check[8] = (byte) 0x29;
                check[9] = (byte) 0xAE;


				byte [] check2 = new byte[0];
                String checkstr ;
                String checkstr2 ;
				String mcubootString ;

                try {
					checkstr = new String(check,"ISO-8859-1");
					checkstr2 = new String(check2,"ISO-8859-1");
					mcubootString = new String(arry,"ISO-8859-1");
					recCheckString = checkstr;
					recCheckString2 = checkstr2;
                    nackCheckString = new String(new byte [] {0x5A,(byte)0xA2},"ISO-8859-1");


                }
				catch (Exception e)
				{

					return;
				}
				try {
					Thread.sleep(400,0);
				}catch (Exception e)
				{}
                timeoutMs = 1000;

                isRxBytes = true;
				McuBootSendBleString(mcubootString);

				startTime = System.currentTimeMillis();
			}
			break;
			case BOOT_ERASE:
			{
				progCallback.update_mcuboot_status( "Erasing");
				byte[] arry = new byte[4];
				arry[0] = 0x5A;
				arry[1] = (byte) 0xA4;
				arry[2] = (byte) 0x00;
				arry[3] = (byte) 0x00;

				// persist carries start and length little-endian; pack_data turns header, these
				// four bytes and persist into an 18-byte frame with the CRC after the header.
				byte[] cmdarray = new byte[4];
				cmdarray[0] = 0x02;
				cmdarray[1] = 0x00;
				cmdarray[2] = 0x00;
				cmdarray[3] = 0x02;
				int start=0;
				int length=0;
				// The first erase covers only the first 1024 bytes; every later one starts at
				// KINETIS_FLASH_START plus what the later ones erased before it, and none passes
				// 0x20000 (0x1000 + 0x1f000, the count that ends erasing). The count grows only on
				// success, so a failed section is retried with the same range.
				if (erase_bytes_remaining == 0)
				{
					start = 0;
					length = 1024;
				}
				else
				{
					start = KINETIS_FLASH_START + erase_bytes_remaining - 1024;
					length = Math.min(0x19000, 0x20000 - start);
				}

				erase_bytes_size = length;
				byte [] startbyte = int_to_4byte(start);
				byte [] lenbyte = int_to_4byte(length);
				byte[] persist = new byte[8];
				persist[0] = startbyte[0];
                persist[1] = startbyte[1];
                persist[2] = startbyte[2];
                persist[3] = startbyte[3];
                persist[4] = lenbyte[0];
                persist[5] = lenbyte[1];
                persist[6] = lenbyte[2];
                persist[7] = lenbyte[3];


				cmdarray = pack_data(arry, cmdarray,persist);


				Log.i("BOOT_ERASE"," TotalFileSize:" +Long.toHexString(hexFile.length()) + "  "+MessageFormat.format("{0,number,#.##%}", ((double)erase_bytes_remaining) /hexFile.length()));


				// Success only needs 0x5A 0xA4 somewhere in the reply; receiveHandler then checks
				// the status word that follows it.
				byte [] check = new byte [0];
                byte [] check2 = new byte [] {0x5a,(byte)0xA4};
                String checkstr ;
                String checkstr2 ;
				String mcubootString ;

				try {

					checkstr = new String(check,"ISO-8859-1");
					checkstr2 = new String(check2,"ISO-8859-1");
					mcubootString = new String(cmdarray,"ISO-8859-1");

					recCheckString = checkstr;
					recCheckString2 = checkstr2;

                    nackCheckString = new String(new byte [] {0x5A,(byte)0xA2},"ISO-8859-1");

				}
				catch (Exception e)
				{

					return;
				}

				try {
					Thread.sleep(300,0);
				}catch (Exception e)
				{}
				// Erase frames get 2000 ms, against 1000 ms for the start, ping and write-init
				// frames.
				timeoutMs = 2000;
				isRxBytes = true;
				McuBootSendBleString(mcubootString);

				startTime = System.currentTimeMillis();
			}
			break;
			case BOOT_WRITE_INIT:
			{
				progCallback.update_mcuboot_status( "Write Initialize.");
				// Starting a chunk resets the in-chunk count used by the 32-byte path.
				write_bytes_written_chunk = 0;
				byte[] arry = new byte[4];
				arry[0] = 0x5A;
				arry[1] = (byte) 0xA4;
				arry[2] = (byte) 0x00;
				arry[3] = (byte) 0x00;

				byte[] cmdarray = new byte[4];
				cmdarray[0] = (byte) 0x04;
				cmdarray[1] = (byte) 0x00;
				cmdarray[2] = (byte) 0x00;
				cmdarray[3] = (byte) 0x02;

				// The first chunk is always 512 bytes at offset 0.
				if(write_bytes_written == 0) {
					write_bytes_chunk_size = 512;
				}
				else
				{
					if(write_bytes_written == 512)
					{
						write_bytes_written = 0x1000;
					}
					// Full chunks while more than WRITE_DATA_CHUNK_SIZE remains; the remainder is
					// the last chunk, and it is a multiple of 4 because the total is rounded and
					// every chunk size is too.
					if (write_bytes_total_rounded - write_bytes_written > WRITE_DATA_CHUNK_SIZE) {
						write_bytes_chunk_size = (int) WRITE_DATA_CHUNK_SIZE;
						Log.i("BOOT_WRITE_INIT", " write init | start =" + write_bytes_written + " size=" + WRITE_DATA_CHUNK_SIZE);
					} else {
						write_bytes_chunk_size = (int) (write_bytes_total_rounded - write_bytes_written);
						Log.i("BOOT_WRITE_INIT", " LAST write init size=" + (write_bytes_total_rounded - write_bytes_written));
					}
				}

				byte [] startbyte = int_to_4byte(write_bytes_written);
				// Recorded before sending, so a failure anywhere in this chunk can rewind to it.
				write_bytes_written_chunk_start = write_bytes_written;
				byte [] lenbyte = int_to_4byte(write_bytes_chunk_size);
				byte[] persist = new byte[8];
				persist[0] = startbyte[0];
                persist[1] = startbyte[1];
                persist[2] = startbyte[2];
                persist[3] = startbyte[3];
                persist[4] = lenbyte[0];
                persist[5] = lenbyte[1];
                persist[6] = lenbyte[2];
                persist[7] = lenbyte[3];


				cmdarray = pack_data(arry, cmdarray,persist);

				// Success needs 0x5A 0xA4 and a zero byte anywhere in the reply; receiveHandler
				// then parses the status word.
				byte [] check = new byte[2];
                check[0] = 0x5A;
                check[1] = (byte) 0xA4;
                byte [] check2 = new byte [] {0x00};
                String checkstr ;
                String checkstr2 ;
				String mcubootString ;


				try {
					mcubootString = new String(cmdarray,"ISO-8859-1");
					checkstr = new String(check,"ISO-8859-1");
					checkstr2 = new String(check2,"ISO-8859-1");
					recCheckString = checkstr;
					recCheckString2 = checkstr2;
					nackCheckString = new String(new byte [] {0x5A,(byte)0xA2},"ISO-8859-1");

                }
				catch (Exception ex)
				{

					return;
				}
				try {
					Thread.sleep(300,0);
				}catch (Exception e)
				{}
				// Cleared again after the 300 ms sleep, so anything received during the sleep is
				// dropped.
				recString = "";
				timeoutMs = 1000;
				
				isRxBytes = true;
				McuBootSendBleString(mcubootString);
				startTime = System.currentTimeMillis();
			}
			break;
			case BOOT_WRITE_DATA:
			{
				byte[] arry = new byte[4];
				arry[0] = 0x5A;
				arry[1] = (byte) 0xA5;
				arry[2] = (byte) 0x00;
				arry[3] = (byte) 0x00;

				// pack_file_data reads the block at write_bytes_written, padding a short tail with
				// 0xFF, and pack_writedata frames it as header, CRC and data.
				byte[] tx_data = pack_file_data();
				byte[] cmdarray = pack_writedata(arry, tx_data);
				print_bytestohex(cmdarray) ;
				double test = ((double) write_bytes_written) / write_bytes_total_rounded;
				Log.d("BOOT_WRITE_DATA", "writing: " + Integer.toHexString(write_bytes_written) + " TotalFileSize:" +Long.toHexString(hexFile.length()) + "  "+MessageFormat.format("{0,number,#.##%}", test));

				byte [] check = new byte[2];
                check[0] = 0x5A;
                check[1] = (byte) 0xA1;//MCU BOOT
                byte [] check2 = new byte [] {};
                String checkstr ;
                String checkstr2 ;
				String mcubootString ;
				try {
					checkstr = new String(check,"ISO-8859-1");
					checkstr2 = new String(check2,"ISO-8859-1");
					mcubootString = new String(cmdarray,"ISO-8859-1");
					recCheckString = checkstr;
					recCheckString2 = checkstr2;
				}
				catch (Exception ex)
				{

					return;
				}

				// Each 32-byte block waits up to 3000 ms for 0x5A 0xA1 in the reply.
				timeoutMs = 3000;

				isRxBytes = true;
				McuBootSendBleString(mcubootString);
				startTime = System.currentTimeMillis();
			}
			break;
			case  BOOT_WRITE_DATA_BUFFER_SETUP:
			{
				progCallback.update_mcuboot_status("Writing...");
				try {
					// Reads the whole chunk to take its CRC-16; the command text carries size,
					// start offset and CRC in decimal plus the link checksum, for example
					// :MU,D,4096,4096,<crc>,XX.
					int size = write_bytes_chunk_size;
					String writeString;
					byte[] tx_data = new byte[size];
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(hexFile));
					long test = bis.skip(write_bytes_written);

					int test3 = bis.read(tx_data, 0,size);
					bis.close();
					int crc = crc16_update(tx_data);
					writeString = append_comm_checksum(":MU,D," + write_bytes_chunk_size + "," + write_bytes_written_chunk_start + "," + crc);

					try {
						writeString = new String(writeString.getBytes(), "ISO-8859-1");
                    } catch (Exception ex) {
						return;
					}
					Log.i("BUFFER_SETUP", "Sending  = " + writeString);
					recCheckString = ":MU,D,ST-AK";
					nackCheckString = ":MU,D,Timeout-RX";
					timeoutMs = 1000;
					isRxBytes = true;
					McuBootSendBleString(writeString);
					startTime = System.currentTimeMillis();
					break;
				} catch (Exception e) {
					Log.e("BUFFER_SETUP", "File read error");
				}
			}
			// on error, continues with the buffer send
			case  BOOT_WRITE_DATA_BUFFER_SEND:
			{
				// Sends the raw chunk, read again from the same offset, as one ISO-8859-1 string,
				// then waits up to 14000 ms, the longest timeout of any step, for :MU,D,RX-Comp.
				int size ;
				byte[] tx_data ;
				try {
					size =write_bytes_chunk_size;
					tx_data = new byte[size];
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(hexFile));
					long test = bis.skip(write_bytes_written);
					int test3 = bis.read(tx_data, 0,size);
					bis.close();
					String txString = new String(tx_data,"ISO-8859-1");
					double test2 = (double) (((double) write_bytes_written) / write_bytes_total_rounded);
					Log.i("BUFFER_SEND", "writing: 0x" + Integer.toHexString(write_bytes_written) + " TotalFileSize:" + Long.toHexString(hexFile.length()) + "  " + MessageFormat.format("{0,number,#.##%}", test2));
					McuBootSendBleString(txString);

					timeoutMs = 14000;
					recString = "";
					recCheckString = ":MU,D,RX-Comp";
					nackCheckString = ":MU,D,Timeout-RX";
					startTime = System.currentTimeMillis();
				}
				catch (Exception e)
				{
					Log.e("BUFFER_SEND","File read error");

				}
			}
			break;

			// Sends nothing; it only restarts the clock and waits up to 3000 ms for the
			// programming-complete text.
			case BOOT_WRITE_DATA_BUFFER_PROGWAIT:
			{
				Log.i("BUFFER_PROGWAIT:","Waiting for :MU,D,Prog-Comp");
				recCheckString = ":MU,D,Prog-Comp";
				nackCheckString = ":MU,D,Timeout-BT";
				timeoutMs = 3000;
				startTime = System.currentTimeMillis();
			}
			break;
			// isBootMode is read before it is cleared below: true here means the run reached
			// completion without giving up.
			case BOOT_COMPLETE:
			{
				Log.i("BOOT_COMPLETE", "Resetting MCU");
				if(isBootMode ==true)
                {
					progCallback.update_mcuboot_progress(100);
					progCallback.update_mcuboot_status("Update Complete!");
                }
                else
                    {
                    progCallback.update_mcuboot_status( "Critical Update Error");
                    }

                String delete = new String(":MU,2,9A\r");
                recCheckString = ":AK";//MCU Boot
				recString = "";
                timeoutMs = 2000;

                // Cleared before sending, so the check below schedules no ReceiveLoop and the
                // reply to the final command is not awaited.
                isBootMode = false;
				McuBootSendBleString(delete);
                startTime = System.currentTimeMillis();
			}
			break;
			default:
				break;
		}
		if(isBootMode== true)
		 sendTimer.postDelayed(ReceiveLoop,10);

	}
    /**
     * Polls every 10 ms, checking the expected reply first, then a non-empty nack marker, then the
     * timeout; each outcome calls receiveHandler once and ends polling, since only the waiting
     * branch reposts.
     */
    Runnable ReceiveLoop = new Runnable() {
        @Override
        public void run() {

            if(isCancelled)
                return;
            if(recString.contains(recCheckString)&& recString.contains(recCheckString2)) //check for expected return string
            {
                receiveHandler(true,false);
            }
            else
            {
                if(recString.contains(nackCheckString) && nackCheckString.length()>0)
                {
                    receiveHandler(false,true);//nack received
                }
                else
                {
                    if(System.currentTimeMillis() - startTime > timeoutMs)//check for timeout
                    {


                        receiveHandler(false,false);//Timeout


                    }
                    else
                    {

                        sendTimer.postDelayed(this,10);//Keep running receive command

                    }
                }

            }



        }
    };
	public int mBroadcastBytesWritten = 0;
	public int mProgressPercent = 0;
	/**
	 * The service path reads the shared Global.btConnected flag; with neither transport set the
	 * link counts as down, which ends the run.
	 */
	private boolean isBleConnected()
    {

        if(mBluetoothLeService != null)
        {
            return  Global.btConnected;
        }
        else
        {
            if(mBleManager != null)
            {
                return  mBleManager.isConnected();
            }
            else
                return false;
        }

    }
    /**
     * Calls clearQueue on the service if set, else on the manager, before each retry or restart.
     */
    private void McuBootHandleBleError()
    {
        if(mBluetoothLeService != null)
        {
            mBluetoothLeService.clearQueue();
        }
        else
        {
            if(mBleManager != null)
            {

                mBleManager.clearQueue();
            }
        }
    }
    /**
     * Writes through the service if set, else through the manager; with neither set the frame is
     * dropped without error.
     */
    private void McuBootSendBleString(String stringresponse)
    {
        if(mBluetoothLeService != null)
        {
            mBluetoothLeService.writeExtended(stringresponse);
        }
        else
        {
            if(mBleManager != null)
            {
                mBleManager.writeExtended(stringresponse);
            }
        }
    }


}
