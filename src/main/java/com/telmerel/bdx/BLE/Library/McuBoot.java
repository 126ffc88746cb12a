/*
 * Drives a firmware reflash of a microcontroller over Bluetooth LE as a state machine whose steps
 * are the bootState_t values. sendKinetisHexFile resets counters and calls
 * sendKinetisHexFileCallback. That callback transmits the packet for the current state, sets the
 * strings a reply must contain and starts ReceiveLoop. ReceiveLoop polls the text that setRxString
 * accumulates until it sees an ack, a NACK or a timeout, then calls receiveHandler, which picks
 * the next state or a retry and posts the callback again. Binary commands carry a 4-byte header
 * and a CRC-16 and travel as ISO-8859-1 strings, while chunk transfers use text commands; the
 * cycle ends once BOOT_COMPLETE clears isBootMode.
 */
package com.telmerel.bdx.BLE.Library;

import android.os.Handler;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.DFU.BootProgress;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;

public class McuBoot
{

    /**
     * Stops the run: ReceiveLoop, receiveHandler and sendKinetisHexFileCallback each return at
     * once when isCancelled is set, so any timer post still pending does nothing. No method here
     * sets isCancelled back to false, so a closed instance stays stopped.
     */
    public void close()
    {
        isBootMode = false;
        isCancelled = true;
    }

    private static final String TAG = "McuBoot";

    /**
     * Bytes per BOOT_WRITE_DATA packet, and also the length used to read, erase and write the
     * dual-bank key.
     */
    final int DATA_LEN = 32;
    /**
     * Retry limits are compared with the post-incremented retries counter. With a limit of 5 the
     * run gives up only when the counter already holds 6, which is the seventh failure counted
     * since the last reset.
     */
    final int RETRY_LIMIT_START = 5;
    final int RETRY_LIMIT_PING = 5;

    /**
     * Current step. receiveHandler chooses the next value and sendKinetisHexFileCallback transmits
     * for it.
     */
    public bootState_t bootState;
    /**
     * Must be true for the state machine to run. receiveHandler clears it when a retry limit is
     * exceeded. If it is false while bootState is not BOOT_COMPLETE, the next callback reports a
     * critical error and jumps to BOOT_COMPLETE.
     */
    public boolean isBootMode = false;
    public boolean isDone = false;
    public boolean isCancelled = false;

    /**
     * Set by sendKinetisHexFileCallback when the link is lost or the run stopped before
     * BOOT_COMPLETE. Nothing here clears it.
     */
    public boolean isCriticalError = false;

    /**
     * Single-bank runs go START, PING, ERASE (possibly repeated), then WRITE_INIT, BUFFER_SETUP,
     * BUFFER_SEND and BUFFER_PROGWAIT per chunk, then COMPLETE. Dual-bank runs add
     * DUALBANK_READ_INIT and DUALBANK_READ_DATA after PING, and DUALBANK_ERASE (plus, for bank 2,
     * DUALBANK_WRITE_INIT and DUALBANK_WRITE_DATA) after the last chunk.
     */
    public enum bootState_t
    {
        BOOT_START,
        BOOT_PING,
        BOOT_DUALBANK_READ_INIT,
        BOOT_DUALBANK_READ_DATA,
        BOOT_ERASE,
        BOOT_SECURITY_DISABLE,
        BOOT_WRITE_INIT,
        BOOT_WRITE_DATA,
        BOOT_WRITE_DATA_BUFFER_SETUP,
        BOOT_WRITE_DATA_BUFFER_SEND,
        BOOT_WRITE_DATA_BUFFER_PROGWAIT,
        BOOT_DUALBANK_ERASE,
        BOOT_DUALBANK_WRITE_INIT,
        BOOT_DUALBANK_WRITE_DATA,
        BOOT_COMPLETE
    }

    /**
     * Reply timeout for the current state, in ms. Each state in sendKinetisHexFileCallback sets it
     * anew, from 1000 up to 15000, and ReceiveLoop measures it from startTime.
     */
    int timeoutMs = 2000;

    /**
     * All reply text received since the last send. sendKinetisHexFileCallback clears it first, so
     * one state's reply cannot satisfy the next state's wait.
     */
    String recString;
    /**
     * Raw bytes of the reply. receiveHandler rebuilds it from recString before any state parses
     * it.
     */
    byte[] recBytes;
    /**
     * ReceiveLoop treats the reply as an ack only when recString contains both check strings. An
     * empty recCheckString2 is contained in every string, so in that case only recCheckString
     * counts.
     */
    String recCheckString;
    String recCheckString2;
    /**
     * Reply fragment that marks a refusal. It is ignored while empty.
     */
    String nackCheckString;
    /**
     * Moment the current wait began. It is set at the tail of sendKinetisHexFileCallback, just
     * before ReceiveLoop is posted.
     */
    long startTime;
    BootProgress progressCallback;
    /**
     * Image used in place of hexFile when the dual-bank key read selects bank 2.
     */
    public File hexFileBank2 = null;


    /**
     * Set only by setDualBootHexFile. When true, erasing covers 0x1C000 bytes at the bank offset,
     * and chunks run back to back instead of following the single-bank 512-bytes-then-0x1000
     * layout.
     */
    private boolean isDualBoot = false; // true if the hexFile has BOTH banks present

    /**
     * Added to every flash address for erase and write. It is 0 for single-bank runs, or
     * BANK1_START_ADD or BANK2_START_ADD after the key read.
     */
    int dual_bank_offset = 0x0;
    /**
     * Bank chosen by the key read. After the last chunk, 2 makes DUALBANK_ERASE go on to write the
     * key, while 1 ends the run after the key erase.
     */
    int NewBankNumber = 1;
    String BankString = "Bank1"; // updated later on
    /**
     * Once a state sets this true, nothing here sets it back, so every later reply gets the byte
     * handling in setRxString.
     */
    boolean isRxBytes = false; //false = String response from bluetooth, true = byte[] data

    /**
     * Static, so every McuBoot instance shares it. Choosing bank 2 replaces it with hexFileBank2.
     */
    static File hexFile;
    /**
     * Sum of the sizes of the erases that succeeded so far. Zero selects the first, small
     * single-bank erase.
     */
    int erase_bytes_remaining = 0;
    /**
     * Size asked for by the last erase packet. BOOT_ERASE adds it to the sum when the erase
     * succeeds.
     */
    int erase_bytes_size=0;


    /**
     * File offset of the next chunk; plus dual_bank_offset, it is also the flash address. It
     * advances only after the MCU confirms programming, and is rewound to
     * write_bytes_written_chunk_start when a write init fails.
     */
    int write_bytes_written = 0;
    /**
     * Bytes sent since the last write init on the 32-byte BOOT_WRITE_DATA path. Reaching
     * WRITE_DATA_CHUNK_SIZE sends a new write init.
     */
    int write_bytes_written_chunk = 0;
    /**
     * Length of the chunk announced by the last write init, at most WRITE_DATA_CHUNK_SIZE.
     */
    int write_bytes_chunk_size = 0;
    /**
     * Offset where the current chunk began, kept so failure paths can rewind to it.
     */
    int write_bytes_written_chunk_start = 0;
    /**
     * File length rounded up to a multiple of 4, so 1001 becomes 1004. Writing stops once
     * write_bytes_written reaches it.
     */
    public int write_bytes_total_rounded = 0;
    /**
     * Because this is true, sendKinetisHexFile sets the chunk size to 8192, and a successful write
     * init moves to the buffered text transfer.
     */
    final boolean UseMCUBuffer =true;
    public BluetoothLeService mBluetoothLeService;
    public BleManagerCustom mBleManager;
    /**
     * A single counter shared by every state. Only a finished erase resets it to zero, so failures
     * in earlier states count toward later limits.
     */
    int retries = 0;
    /**
     * Second limit for write-init and buffer-setup failures. Nothing here resets it.
     */
    int write_init_retries = 0;
    /**
     * Largest chunk per write init. It is set to 8192 at each start and lowered to 256 by
     * BOOT_WRITE_INIT once retries reaches 2. Nothing in the run raises it again.
     */
    int WRITE_DATA_CHUNK_SIZE=4096;
    /**
     * Absolute flash address of the bank key. No bank offset is added when the key is read, erased
     * or written.
     */
    final int DUALBANK_KEY_ADDRESS = 0x1F900;
    /**
     * Compared with the word read at DUALBANK_KEY_ADDRESS, where equality selects bank 1.
     * BOOT_DUALBANK_WRITE_DATA writes it as the bytes 88 55 11 00.
     */
    final int DUALBANK_KEY = 0x115588;
    final int BANK1_START_ADD = 0x2000;
    final int BANK2_START_ADD = 0x20000;
    /**
     * Erase total at which single-bank erasing counts as finished.
     */
    final int KINETIS_ERASE_SIZE = 0x1C000;
    final int KINETIS_FIRST_FLASH_CHUNK_SIZE = 512;


    /**
     * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
     * constructs McuBoot. ReceiveLoop and the follow-up callbacks run on that thread, and the
     * Global.sleep calls in them block it.
     */
    final Handler sendTimer = new Handler ();
    /**
     * Set once erasing finishes. A later pass through BOOT_PING then erases only from
     * write_bytes_written onward instead of repeating the full erase.
     */
    private Boolean isErased = false;
    /**
     * Start of the whole run, used for the elapsed seconds logged at BOOT_COMPLETE.
     */
    long initialStartTime;

    /**
     * Copy of write_bytes_written for outside readers, updated when a write init succeeds and when
     * a failure rewinds.
     */
    public int mBroadcastBytesWritten = 0;
    public int mProgressPercent = 0;


    /**
     * Polls every 10 ms on sendTimer. Ack is checked before NACK, so a reply holding both counts
     * as success. With timeoutMs 1000, about 100 polls run before receiveHandler(false, false).
     */
    Runnable ReceiveLoop = new Runnable()
    {
        @Override
        public void run()
        {
            // Returns without reposting, which ends the loop after close().
            if (isCancelled)
                return;

            if(recString.contains(recCheckString) && recString.contains(recCheckString2))
            {
                receiveHandler(true, false);
            }
            else if (recString.contains(nackCheckString) && (nackCheckString.length() > 0))
            {
                // The length test matters: an empty NACK string is contained in any reply and
                // would fail every state that sets none.
                receiveHandler(false, true);
            }
            else
            {
                long endTime = System.currentTimeMillis();
                if((endTime - startTime) > timeoutMs)
                {
                    receiveHandler(false, false);
                    return;
                }
                // Nothing has matched yet, so poll again in 10 ms while setRxString keeps
                // appending to recString.
                sendTimer.postDelayed(this, 10);
            }
        }
    };

    /**
     * Uses the BluetoothLeService transport. The send, clear and connection helpers below use
     * whichever transport is non-null, checking mBluetoothLeService first.
     */
    public McuBoot(BootProgress bootProgress, BluetoothLeService BLEService)
    {
        this.progressCallback = bootProgress;
        this.mBluetoothLeService = BLEService;
        this.bootState = bootState_t.BOOT_START;
        this.mBleManager = null;
    }

    /**
     * Uses the BleManagerCustom transport. The same helpers route every send, queue clear and
     * connection check through it.
     */
    public McuBoot(BootProgress bootProgress, BleManagerCustom bleManager)
    {
        this.progressCallback = bootProgress;
        this.mBleManager = bleManager;
        this.mBluetoothLeService = null;
        this.bootState = bootState_t.BOOT_START;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021 and initial value 0. It feeds each byte
     * most-significant bit first over bytes[i] up to but excluding bytes[len], so len is an end
     * index, not a count. The result is returned low byte first, the order packData and
     * packWriteData put in the packet.
     */
    static public byte[] calculate (byte[] bytes, int i, int len)
    {
        int crc = 0x0000;
        int polynomial = 0x1021;
        for (; i < len; i++)
        {
            byte b = bytes[i];
            for (int j = 0; j < 8; j++)
            {
                // bit is the next message bit and c15 is the CRC's top bit. Their XOR decides
                // whether the polynomial is applied after the shift.
                boolean bit = ((b   >> (7-j) & 1) == 1);
                boolean c15 = ((crc >> 15    & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit)
                {
                    crc ^= polynomial;
                }
            }
        }
        // Shifts pile bits above bit 15, so masking keeps the 16-bit value.
        crc &= 0xffff;

        return new byte[]
                {
                        (byte)(crc & 0xFF),
                        (byte)((crc & 0xffFF) >> 8 & 0xFF)
                };

    }

    /**
     * Rounds up to the next multiple of divisor. For example, roundUp(1001, 4) = 1004 / 4 * 4 =
     * 1004, and roundUp(1004, 4) stays 1004.
     */
    public static int roundUp(int num, int divisor)
    {
        return (num + divisor - 1) / divisor * divisor;
    }


    /**
     * Same CRC-16 as calculate (polynomial 0x1021, start 0), but computed a byte at a time and
     * returned as an int. It supplies the checksum field of the :MU,D buffer setup command.
     */
    int crc16Update(byte[] data)
    {
        int polynomial = 0x1021;
        int crc = 0x0000;
        for (byte b : data)
        {
            // b is sign-extended, so negative bytes also set bits above 15. Those bits only ever
            // move upward and the final mask drops them, so bit 15 and below match the unsigned
            // byte.
            crc ^= b << 8;
            for (int i = 0; i < 8; i++)
            {
                int shifted = crc << 1;
                if ((crc & 0x8000) > 0) crc = shifted ^ polynomial;
                else crc = shifted;
            }
        }
        return crc & 0xffff;
    }

    /**
     * Finds the first 5A A4 pair in recBytes and reads the little-endian 32-bit word at offsets 10
     * to 13 after it. Returns -1 when no such pair exists or the reply is too short, and 0 when
     * the MCU reported success. Known nonzero codes are also logged by name.
     */
    int responseCheck()
    {
        int response = -1;
        int headerOffset = 13;
        for (int i = 0; i < recBytes.length; i++)
        {
            // The bound test uses i+13, which also keeps i+1 in range, so a truncated frame is
            // skipped rather than read past its end.
            if(recBytes[i] == (byte)0x5A && (i+headerOffset) < recBytes.length && recBytes[i+1] == (byte)0xA4) //Response code
            {
                byte[] result = new byte[4];
                result[0] = recBytes[i+headerOffset];
                result[1] = recBytes[i+headerOffset-1];
                result[2] = recBytes[i+headerOffset-2];
                result[3] = recBytes[i+headerOffset-3];
                // The bytes are reversed because ByteBuffer reads big-endian. For example, 65 00
                // 00 00 at offsets 10 to 13 becomes 00 00 00 65, which reads as 0x65.
                response = ByteBuffer.wrap(result).getInt();
                break;
            }
        }

        if (response == 0x65) {
            Log.e(TAG, "BOOT_WRITE_INIT: Bad Erase , kStatus_FlashAlignmentError (101)");
        } else if (response == 0x66) {
            Log.e(TAG, "BOOT_WRITE_INIT: Bad Erase , kStatus_FlashAddressError (102)");
        } else if (response == 0x67) {
            Log.e(TAG, "BOOT_WRITE_INIT: Bad Erase , kStatus_FlashAccessError (103)");
        } else if (response == 0x68) {
            Log.e(TAG, "BOOT_WRITE_INIT: Bad Erase , kStatus_FlashProtectionViolation (104)");
        } else if (response == 0x69) {
            Log.e(TAG, "BOOT_WRITE_INIT: Bad Erase , kStatus_FlashCommandFailure (105)");
        } else if (response == 0x27D8) {
            Log.e(TAG, "BOOT_WRITE_INIT: Bad Erase , kStatus_MemoryRangeInvalid (10200)");
        } else if (response == 0x01) {
            Log.e(TAG, "BOOT_WRITE_INIT:" + " kStatus_Fail (1)");
        } else if (response == 0x02) {
            Log.e(TAG, "BOOT_WRITE_INIT:" + " kStatus_ReadOnly (2)");
        } else if (response == 0x03) {
            Log.e(TAG, "BOOT_WRITE_INIT:" + " kStatus_OutOfRange (3)");
        } else if (response == 0x04) {
            Log.e(TAG, "BOOT_WRITE_INIT:" + " InvalidArgument (4)");
        }

        return response;
    }

    /**
     * Little-endian, with b[0] as the lowest byte; 88 55 11 00 gives 0x115588. Needs at least four
     * bytes.
     */
    int byteToInt(byte[] b)
    {
        int result = b[0] & 0xff;
                result |= (b[1] & 0xff) << 8;
                result |= (b[2] & 0xff) << 16;
                result |= (b[3] & 0xff) << 24;
                return result;
    }

    /**
     * Builds a command packet: the 4-byte header, a CRC-16 over header, data and args, then data
     * and args. With 4 data bytes and two 4-byte args, header[2] becomes 4 + 2*4 = 12, the CRC
     * covers 16 bytes and the packet is 18 bytes long. The header array is modified in place.
     */
    byte[] packData(byte[] header, byte[] data, byte[]args)
    {
        // data[3] is taken as the count of 4-byte arguments, so the length byte covers data plus
        // args but not the CRC. data must have at least four bytes.
        header[2] = (byte)(data.length + (data[3] * 4));
        header[3] = 0;

        // CRC16 CHECK
        byte [] crc16_buffer = new byte[header.length + data.length + args .length] ;
        System.arraycopy(header, 0, crc16_buffer, 0, header.length);
        System.arraycopy(data, 0, crc16_buffer, header.length, data.length);
        System.arraycopy(args , 0, crc16_buffer, header.length + data.length, args .length);

        // The CRC is computed after header[2] is filled in, so the length byte is covered by it.
        byte[] crc16 = calculate(crc16_buffer, 0, crc16_buffer.length);

        byte[] final_str = new byte[header.length + crc16.length + data.length + args .length];
        System.arraycopy(header, 0, final_str, 0, header.length);
        System.arraycopy(crc16 , 0, final_str, header.length, crc16.length);
        System.arraycopy(data, 0, final_str, header.length + crc16.length, data.length);
        System.arraycopy(args , 0, final_str, header.length + crc16.length + data.length, args .length);
        return final_str;
    }

    /**
     * Same framing without arguments, for data packets: the length byte is data.length and the CRC
     * covers header plus data. A 32-byte payload gives a 38-byte packet.
     */
    byte[] packWriteData(byte[] header, byte[] data)
    {
        header[2] = (byte)data.length;
        header[3] = 0;

        // CRC16 CHECK
        byte [] crc16_buffer = new byte[header.length + data.length] ;
        System.arraycopy(header, 0, crc16_buffer, 0, header.length);
        System.arraycopy(data, 0, crc16_buffer, header.length, data.length);

        byte[] crc16 = calculate(crc16_buffer, 0, crc16_buffer.length);

        byte[] final_str = new byte[header.length + crc16.length + data.length];
        System.arraycopy(header, 0, final_str, 0, header.length);
        System.arraycopy(crc16 , 0, final_str, header.length, crc16.length);
        System.arraycopy(data, 0, final_str, header.length + crc16.length, data.length);
        return final_str;
    }

    /**
     * Reads the DATA_LEN bytes at write_bytes_written from hexFile for one BOOT_WRITE_DATA packet,
     * opening the file again on each call. Near the end the block is padded with 0xFF. For
     * example, with a 1004-byte file and 992 written, 12 bytes remain, so 12 are read and bytes 12
     * to 31 become 0xFF.
     */
    byte[] packFileData()
    {
        byte[] data;
        int fileSize = (int)hexFile.length();
        data = new byte[DATA_LEN];
        try
        {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(hexFile));
            if (fileSize > write_bytes_written)
            {
                bis.skip(write_bytes_written);

                int remaining_bytes = write_bytes_total_rounded - write_bytes_written;
                if (remaining_bytes >= DATA_LEN)
                {
                    bis.read(data, 0, DATA_LEN);
                }
                else if (remaining_bytes < 0)
                {
                    Log.e("Write Data Error@!","Writing larger than file!");
                }
                else
                {
                    bis.read(data, 0, remaining_bytes); // If the remaining bytes is less than DATA_LEN, fill with what is left
                }
            }
            else
            {
                data = new byte[]{};
            }
            bis.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, e);
        }

        // Only the first remaining bytes are kept from the read, and the rest of the 32-byte block
        // becomes 0xFF.
        if((write_bytes_total_rounded - write_bytes_written) < DATA_LEN)
        {
            byte[] siliconFF = data.clone();
            Arrays.fill(data, (byte) 0xFF);
            System.arraycopy(siliconFF, 0, data, 0, write_bytes_total_rounded - write_bytes_written);
        }
        return data;
    }

    /**
     * Called with each piece of incoming reply text. recString keeps everything since the last
     * send and is what ReceiveLoop searches. In byte mode recBytes holds only this latest piece,
     * with ISO-8859-1 mapping each char back to one byte.
     */
    public void setRxString(String rxStr)
    {
        recString += rxStr;
        if (isRxBytes) {
            try {
                recBytes = rxStr.getBytes(StandardCharsets.ISO_8859_1);
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        } else recBytes = recString.getBytes();
    }

    /**
     * Entry point. It clears the link's write queue, takes hex as the image, resets the erase sum
     * and sets the rounded total and chunk size, then sends the first packet for the current
     * bootState on the calling thread. The caller must already have set isBootMode to true;
     * otherwise the first callback takes the critical-error path and sends the reset command
     * straight away.
     */
    public void sendKinetisHexFile(File hex)
    {
        McuBootHandleBleError();


        hexFile = hex;
        erase_bytes_remaining = 0;
        int fileSize = (int)hexFile.length();
        // A 20000-byte file gives 20000, and a 20001-byte file gives 20004.
        write_bytes_total_rounded = roundUp(fileSize,4);

        WRITE_DATA_CHUNK_SIZE = 4096;

        if(UseMCUBuffer){WRITE_DATA_CHUNK_SIZE=8192;}



        // Firmware versions whose value divided by 1000 is 10 or 16 (16042 gives 16) need a bank-2
        // image. Without one, isBootMode is cleared and the first callback reports a critical
        // error.
        if (((DeviceData.mcu_fw_version / 1000) == 10) || ((DeviceData.mcu_fw_version / 1000) == 16))
        {
            if (hexFileBank2 == null)
            {
                Log.e(TAG, "Critical Error! Bad Bank2 file!");
                this.isBootMode = false;
            }
        }


        Log.i(TAG, "Starting MCU Reflash with Write Buffer Size of "+WRITE_DATA_CHUNK_SIZE);

        Global.sleep(500);

        initialStartTime = System.currentTimeMillis();
        sendKinetisHexFileCallback();

    }

    /**
     * Logs bytes as space-separated two-digit hex, so {0x5A, 0xA4} becomes "5A A4 ". Null or empty
     * input logs nothing.
     */
    void printBytesToHex(byte[] bytes)
    {
        if(bytes == null || bytes.length <= 0) return;
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes)
            sb.append(String.format("%02X ", b));
        Log.i("HexString", sb.toString());
    }



    /**
     * Sends the two-byte 5A A1 frame after a 100 ms Global.sleep, through the queued sender. It is
     * the same pair several states accept as their reply, and many handler branches send it before
     * the next command, some twice in a row.
     */
    void bootSendAck()
    {
        try
        {
            byte[] ack = {(byte) 0x5A, (byte) 0xA1};
            Global.sleep(100);
            McuBootSendBleString(new String(ack, StandardCharsets.ISO_8859_1));
        }
        catch (Exception e)
        {
            Log.e(TAG, e);
        }
    }


    /**
     * Called once per sent packet: response is true on ack, nackFound is true on NACK, and both
     * are false on timeout. It chooses the next bootState or a retry, counts failures in retries
     * and clears isBootMode when a limit is exceeded. It then posts sendKinetisHexFileCallback
     * after 2 ms. Most retries go back to BOOT_START, which resends the start command and ping and
     * then, with isErased set, erases again from write_bytes_written.
     */
    void receiveHandler(boolean response, boolean nackFound)
    {
        try
        {
            // recBytes is rebuilt from the whole accumulated reply, so responseCheck and the key
            // read see every received byte, not only the last piece.
            recBytes = recString.getBytes(StandardCharsets.ISO_8859_1);
        }
        catch (Exception e)
        {
            Log.e(TAG, e);
            recBytes = recString.getBytes();
        }

        if (isCancelled)
        {
            Log.e(TAG, "update cancelled.");
            return;
        }

        // On a lost link the run stops here. The callback then marks the critical error and
        // returns without sending.
        if (isBleDisconnected()) {
            Log.e(TAG, "update cancelled - Disconnected");
            this.isBootMode = false;
            sendKinetisHexFileCallback();
            return;
        }

        int responseCode;
        switch(bootState)
        {
            // A failure keeps bootState at BOOT_START so the callback resends the start command.
            // Success moves on to the ping.
            case BOOT_START:

                // 1. Done
                if(nackFound)
                {
                    Log.e("BOOT_START", "BOOT_START: NACK received");
                    McuBootHandleBleError();
                    // Post-increment: with RETRY_LIMIT_START at 5, the run stops only when retries
                    // already holds 6.
                    if (retries++ > RETRY_LIMIT_START)
                        this.isBootMode = false;
                    break;
                }
                // 2. Done
                if(!response)
                {
                    Log.e("BOOT_START", "BOOT_START: Timed Out");
                    McuBootHandleBleError();
                    if (retries++ > RETRY_LIMIT_START)
                        this.isBootMode = false;
                    break;
                }

                Log.i(TAG , "BOOT_START Success");

                bootState = bootState_t.BOOT_PING;
                break;


            case BOOT_PING:

                // Both NACK and timeout retry from BOOT_START, which resends the start command
                // before the next ping.
                if (nackFound || response == false) // Nak Received or timeout
                {
                    Log.e(TAG, String.format("BOOT_PING Nak=%b Timeout=%b", nackFound,  !response));
                    McuBootHandleBleError();
                    if (retries++ > RETRY_LIMIT_PING)
                    {
                        this.isBootMode = false;
                    }
                    else
                    {
                        this.isBootMode = true;
                        this.bootState = bootState_t.BOOT_START;
                        break;
                    }
                    break;
                }

                Log.i(TAG, "BOOT_PING(RX) Success - Response Received." );

                // On the first pass this goes to the key read (dual-bank) or to erase. After an
                // earlier erase it is a retry: the MCU is acked and the state goes straight to
                // BOOT_ERASE, even in dual-bank mode, and that erase then starts at
                // write_bytes_written.
                if (!isErased)
                {
                    if (isDualBoot)
                        bootState = bootState_t.BOOT_DUALBANK_READ_INIT;
                    else bootState = bootState_t.BOOT_ERASE;
                }
                else {
                    Global.sleep(100);
                    bootSendAck();
                    Global.sleep(100);
                    bootState = bootState_t.BOOT_ERASE;

                    break;

                }

                break;
            // The limit here is 2, so the run stops when retries already holds 3. On success the
            // read response is acked, and BOOT_DUALBANK_READ_DATA then waits for a 5A A5 frame
            // without sending a command.
            case BOOT_DUALBANK_READ_INIT:

                if(nackFound)
                {
                    Log.e(TAG, "BOOT_DUALBANK_READ_INIT nak");
                    McuBootHandleBleError();
                    if (retries++ > 2)
                    {
                        this.isBootMode = false;
                        break;
                    }
                    this.isBootMode = true;
                    this.bootState = bootState_t.BOOT_START;
                    break;
                }
                else if(response == false)
                {
                    Log.e(TAG, "BOOT_DUALBANK_READ_INIT Timeout");
                    McuBootHandleBleError();
                    if (retries++ > 2)
                    {
                        this.isBootMode = false;
                        break;
                    }
                    this.isBootMode = true;
                    this.bootState = bootState_t.BOOT_START;
                    break;
                }
                Log.i(TAG, "BOOT_DUALBANK_READ_INIT Success" );
                bootState = bootState_t.BOOT_DUALBANK_READ_DATA;

                bootSendAck();
                Global.sleep(200);
                break;

            case BOOT_DUALBANK_READ_DATA:

                if(nackFound)
                {
                    Log.e(TAG, "BOOT_DUALBANK_READ_DATA nak");
                    McuBootHandleBleError();
                    if (retries++ > 2)
                    {
                        this.isBootMode = false;
                        break;
                    }
                    this.isBootMode = true;
                    this.bootState = bootState_t.BOOT_START;
                    break;
                }
                else if(response == false)
                {
                    Log.e(TAG, "BOOT_DUALBANK_READ_DATA Timeout");
                    McuBootHandleBleError();
                    if (retries++ > 2)
                    {
                        this.isBootMode = false;
                        break;
                    }
                    this.isBootMode = true;
                    this.bootState = bootState_t.BOOT_START;
                    break;
                }
                Log.i(TAG, "BOOT_DUALBANK_READ_DATA Success" );

                // The key word is the four bytes at offsets 6 to 9 of the accumulated reply, read
                // little-endian.
                byte[] b = {recBytes[6], recBytes[7], recBytes[8], recBytes[9]};

                long key = getUnsignedInt(byteToInt(b));
                // If the key is present, bank 1 at 0x2000 is written from hexFile. Any other value
                // selects bank 2 at 0x20000, with hexFileBank2 and a new rounded total. For
                // example, bytes 88 55 11 00 give 0x115588 and pick bank 1.
                if (key == DUALBANK_KEY)
                {
                    Log.i(TAG, "**************************");
                    Log.i(TAG, "        BANK 1" );
                    Log.i(TAG, "**************************");

                    dual_bank_offset = BANK1_START_ADD;
                    NewBankNumber = 1;
                    BankString =  "Bank1";

                }
                else
                {
                    Log.i(TAG, "**************************");
                    Log.i(TAG, "        BANK 2" );
                    Log.i(TAG, "**************************");

                    dual_bank_offset = BANK2_START_ADD;
                    NewBankNumber = 2;
                    BankString = "Bank2";
                    hexFile = hexFileBank2;
                    write_bytes_total_rounded = roundUp((int)hexFile.length(),4);
                }

                bootSendAck();
                bootSendAck();

                bootState = bootState_t.BOOT_ERASE;
                break;

            // On NACK or timeout this acks, pings and stays in BOOT_ERASE, so the same erase is
            // resent. The run stops once retries already holds 3. On a reply, responseCheck reads
            // the status before the ack goes out.
            case BOOT_ERASE:

                if(nackFound)
                {
                    Log.e(TAG, "BOOT_ERASE nak");
                    Log.e("BOOT_ERASE", "BOOT_ERASE: NACK received.");
                    McuBootHandleBleError();
                    bootSendAck();
                    sendPing();
                    if (retries++ > 2)
                        this.isBootMode = false;
                    break;
                }
                else if(response == false)
                {
                    Log.e(TAG, "BOOT_ERASE: timeout");
                    McuBootHandleBleError();
                    bootSendAck();
                    sendPing();
                    if (retries++ > 2)
                        this.isBootMode = false;
                    break;

                }
                responseCode = responseCheck();
                bootSendAck();
                if (responseCode == 0) // SUCCESS!
                {
                    Log.i(TAG, "BOOT_ERASE success");
                    // The sum decides whether another erase is needed. Single-bank, 0x8000-byte
                    // file: the first 0x400 erase leaves the sum at 0x400, below both the file
                    // length and 0x1C000, so BOOT_ERASE repeats with 0x1B000 at 0x1000. The sum is
                    // then 0x1B400, above the file length, so the code falls through to finish.
                    erase_bytes_remaining += erase_bytes_size;
                    if (erase_bytes_remaining <= hexFile.length())
                    {
                        if(erase_bytes_remaining < KINETIS_ERASE_SIZE) {
                            Log.i("BOOT_ERASE", "BOOT_ERASE: Completed section");
                            break;
                        }
                        else{
                            Log.i(TAG, "BOOT_ERASE: Finished");
                            retries=0;
                            // Marks erasing done and resets retries, which is one of only two
                            // places that counter is reset. Progress is reported as 3.
                            isErased = true;
                            progressCallback.update_mcuboot_progress(3);
                            bootState = bootState_t.BOOT_WRITE_INIT;
                            break;

                        }
                    }

                    Log.i(TAG, "BOOT_ERASE: Finished");
                    retries=0;
                    isErased = true;
                    progressCallback.update_mcuboot_progress(3);
                    bootState = bootState_t.BOOT_WRITE_INIT;

                }
                else
                {
                    Log.e(TAG, "BOOT_ERASE: Bad Erase , Response =  "+Integer.toHexString(responseCode));
                    bootSendAck();
                    sendPing();
                    if (retries++ > 2)
                        this.isBootMode = false;
                    break;
                }

                break;


            // A failure rewinds write_bytes_written to the chunk start and restarts from
            // BOOT_START, which erases again from there. The run stops when retries already
            // exceeds 8 or write_init_retries already reached 6. The || short-circuits, so
            // write_init_retries only grows while retries is at most 8.
            case BOOT_WRITE_INIT:

                if(nackFound || response == false) //NACK OR TIMEOUT
                {
                    if(nackFound)
                        Log.e(TAG, "BOOT_WRITE_INIT(RX): NAK");
                    else
                        Log.e(TAG, "BOOT_WRITE_INIT(RX) - Timed Out");
                    McuBootHandleBleError();
                    Global.sleep(200);
                    bootSendAck();
                    Global.sleep(200);
                    if (retries++ > 8 || write_init_retries++ >= 6)
                    {
                        Log.e(TAG,"BOOT_WRITE_INIT(RX) - Quiting, too many retries.");
                        this.isBootMode = false;
                        break;
                    }
                    write_bytes_written = write_bytes_written_chunk_start;
                    mBroadcastBytesWritten = write_bytes_written;
                    this.isBootMode = true;
                    this.bootState = bootState_t.BOOT_START;

                    break;
                }
                // Check Response Code
                responseCode = responseCheck();
                // Zero from responseCheck means the MCU accepted the write range. -1 (no 5A A4
                // found) or any status code takes the failure branch.
                if (responseCode == 0)
                {
                    mBroadcastBytesWritten = write_bytes_written;
                    Log.i(TAG, "BOOT_WRITE_INIT(RX) Success.");
                    bootSendAck();
                    // Because UseMCUBuffer is true, the chunk goes through the text buffer
                    // commands rather than 32-byte BOOT_WRITE_DATA packets.
                    bootState = bootState_t.BOOT_WRITE_DATA_BUFFER_SETUP;
                }
                else
                {
                    Log.e(TAG, "BOOT_WRITE_INIT: Bad Erase , Response =  "+Integer.toHexString(responseCode));
                    Global.sleep(100);
                    bootSendAck();
                    if (retries++ > 8 || write_init_retries++ >= 6)
                        this.isBootMode = false;
                    else
                    {
                        int address = write_bytes_written_chunk_start;
                        write_bytes_written = address;
                        this.isBootMode = true;
                        this.bootState = bootState_t.BOOT_START;
                    }
                }

                break;

            // 32-byte packet path. Its send sets no NACK string, so only ack or timeout arrive
            // here. Each ack advances both counters by DATA_LEN; the block that reaches the total
            // ends the image, and a full WRITE_DATA_CHUNK_SIZE returns to write init for the next
            // range.
            case BOOT_WRITE_DATA:

                if(response == false) //TIMEOUT
                {
                    // Up to six timeouts resend the same block, since write_bytes_written is
                    // unchanged. After that the chunk restarts with a new write init from its
                    // start.
                    if (retries++ <= 5)
                    {
                        Log.e(TAG,"BOOT_WRITE_DATA - Timed Out - Retry Number="+retries);
                        McuBootHandleBleError();
                        Global.sleep(200);
                        this.isBootMode = true;
                        this.bootState = bootState_t.BOOT_WRITE_DATA;
                    }
                    else
                    {
                        Log.e(TAG,"BOOT_WRITE_DATA - MAX Retries Hit - Initializing Write Init again"+retries);
                        int address = write_bytes_written_chunk_start;
                        write_bytes_written = address;
                        this.isBootMode = true;
                        this.bootState = bootState_t.BOOT_WRITE_INIT;
                    }
                    break;
                }

                write_bytes_written += DATA_LEN;
                write_bytes_written_chunk += DATA_LEN;

                if (write_bytes_written >= write_bytes_total_rounded)
                {
                    if (isDualBoot)
                    {
                        bootState = bootState_t.BOOT_DUALBANK_ERASE;
                    }
                    else {bootState = bootState_t.BOOT_COMPLETE;}

                    bootSendAck();
                    break;

                }
                else if (write_bytes_written_chunk >= WRITE_DATA_CHUNK_SIZE)
                {
                    bootState = bootState_t.BOOT_WRITE_INIT;
                    bootSendAck();
                    break;
                }

                bootState = bootState_t.BOOT_WRITE_DATA;


                break;


            // Success moves on to sending the raw chunk. NACK and timeout resend the setup under
            // the same limits. The && short-circuits, so write_init_retries only grows while
            // retries is at most 8.
            case BOOT_WRITE_DATA_BUFFER_SETUP:

                if(nackFound) //NACK OR TIMEOUT
                {
                    Log.e(TAG," BUFFER_SETUP - nackFound");
                    if (retries++ <= 8 && write_init_retries++ < 6)
                    {
                        Log.e(TAG,"BUFFER_SETUP - nackFound - Retry Number="+retries);
                        McuBootHandleBleError();
                        Global.sleep(200);
                        this.isBootMode = true;
                        this.bootState = bootState_t.BOOT_WRITE_DATA_BUFFER_SETUP;
                    }
                    else
                    {
                        Log.e(TAG,"BUFFER_SETUP -nackFound  -  Quitting"+retries);
                        this.isBootMode = false;
                    }
                    break;
                }
                if(response == false) //TIMEOUT
                {
                    if (retries++ <= 8 && write_init_retries++ < 6)
                    {
                        Log.e(TAG,"BUFFER_SETUP - Timed Out - Retry Number="+retries);
                        McuBootHandleBleError();
                        Global.sleep(200);
                        this.isBootMode = true;
                        this.bootState = bootState_t.BOOT_WRITE_DATA_BUFFER_SETUP;
                    }
                    else
                    {
                        Log.e(TAG,"BUFFER_SETUP - MAX Retries Hit -  Quitting"+retries);
                        this.isBootMode = false;
                    }
                    break;
                }

                this.isBootMode =true;
                this.bootState = bootState_t.BOOT_WRITE_DATA_BUFFER_SEND;


            break;

            // Failures restart from BOOT_START (start command, ping, erase from
            // write_bytes_written, new write init), because write_bytes_written has not advanced.
            // The run stops once retries already exceeds 5.
            case BOOT_WRITE_DATA_BUFFER_SEND:

                if (nackFound) //NACK OR TIMEOUT
                {

                    if (retries++ <= 5)
                {
                    Log.e(TAG, "BOOT_WRITE_DATA_BUFFER_SEND - nackFound - Retry Number=" + retries);
                    McuBootHandleBleError();
                    Global.sleep(200);
                    this.isBootMode = true;
                    this.bootState = bootState_t.BOOT_START;
                }
                    else

                {
                    Log.e(TAG, "BOOT_WRITE_DATA_BUFFER_SEND - nackFound -MAX Retries Hit -  Quitting" + retries);
                    this.isBootMode = false;
                }
                    break;
                }
                else if (response == false) //TIMEOUT
                {
                    if (retries++ <= 5)
                {
                    Log.e(TAG, "BOOT_WRITE_DATA_BUFFER_SEND - Timed Out - Retry Number=" + retries);
                    McuBootHandleBleError();
                    Global.sleep(200);
                    this.isBootMode = true;
                    this.bootState = bootState_t.BOOT_START;
                }
                    else

                {
                    Log.e(TAG, "BUFFER_SEND - MAX Retries Hit -  Quitting" + retries);
                    this.isBootMode = false;
                }
                    break;
                }
                bootState = bootState_t.BOOT_WRITE_DATA_BUFFER_PROGWAIT;



                break;
            case BOOT_WRITE_DATA_BUFFER_PROGWAIT:

               if (nackFound) //NACK OR TIMEOUT
                {

                    if (retries++ <= 5)
                    {
                        Log.e(TAG, "BUFFER_PROGWAIT - nackFound - Retry Number=" + retries);
                        McuBootHandleBleError();
                        Global.sleep(200);
                        bootSendAck();
                        Global.sleep(200);
                        bootSendAck();
                        this.isBootMode = true;
                        this.bootState = bootState_t.BOOT_START;
                    }
                    else

                    {
                        Log.e(TAG, "BUFFER_PROGWAIT - nackFound -MAX Retries Hit " + retries);
                        this.isBootMode = false;
                        // isBootMode is already false, so the next callback replaces this state
                        // with BOOT_COMPLETE and reports the critical error.
                        bootState = bootState_t.BOOT_WRITE_INIT;

                    }
                    break;
                }
                else if (response == false) //TIMEOUT
                {
                    if (retries++ <= 5)
                    {
                        Log.e(TAG, "BUFFER_PROGWAIT - Timed Out - Retry Number=" + retries);
                        McuBootHandleBleError();
                        Global.sleep(200);
                        bootSendAck();
                        Global.sleep(200);
                        bootSendAck();
                        this.isBootMode = true;
                        this.bootState = bootState_t.BOOT_START;


                    }
                    else

                    {
                        Log.e(TAG, "BUFFER_PROGWAIT - MAX Retries Hit " + retries);
                        bootState = bootState_t.BOOT_WRITE_INIT;
                        this.isBootMode = false;
                    }
                    break;
                }
                // This is the only place the buffered path advances the position, by the chunk
                // just programmed. For example, 0x1000 written plus an 8192-byte chunk gives
                // 0x3000.
                write_bytes_written += write_bytes_chunk_size;

                // The last chunk ends the image: dual-bank runs go on to the key erase, and
                // single-bank runs finish.
                if (write_bytes_written >= write_bytes_total_rounded)
                {
                    Log.i(TAG, "BUFFER_PROGWAIT -Successfully programmed ALL CHUNKS - COMPLETE");
                    this.isBootMode =true;
                    if (isDualBoot)
                    {
                        bootState = bootState_t.BOOT_DUALBANK_ERASE;
                    }
                    else
                    {
                        bootState = bootState_t.BOOT_COMPLETE;
                    }

                    break;
                }
                Log.i("BUFFER_PROGWAIT:","Successfully programmed chunk.");
                this.isBootMode =true;
                bootState = bootState_t.BOOT_WRITE_INIT;
                break;

            // Handles the reply to erasing the 32-byte key. Bank 2 writes the key back next, while
            // bank 1 ends with the key erased. After a completed run, the key is present only if
            // bank 2 was written, so the next run's key read picks the other bank.
            case BOOT_DUALBANK_ERASE:

                if(nackFound)
                {
                    Log.e(TAG, "BOOT_DUALBANK_ERASE: NAK received.");
                    McuBootHandleBleError();
                    bootSendAck();
                    sendPing();
                    if (retries++ > 2)

                        this.isBootMode = false;
                    break;
                }
                else if(response == false)
                {
                    Log.e(TAG, "BOOT_DUALBANK_ERASE: timeout");
                    McuBootHandleBleError();
                    bootSendAck();
                    sendPing();
                    if (retries++ > 2)
                        this.isBootMode = false;
                    break;

                }
                responseCode = responseCheck();
                bootSendAck();
                if (responseCode == 0) // SUCCESS!
                {
                    Log.i(TAG, "BOOT_DUALBANK_ERASE success");

                    if (NewBankNumber == 2)
                    {
                        bootState = bootState_t.BOOT_DUALBANK_WRITE_INIT;
                        break;
                    }
                    else
                    {
                        bootState = bootState_t.BOOT_COMPLETE;
                        break;
                    }


                }
                else
                {
                    Log.e(TAG, "BOOT_DUALBANK_ERASE: Bad Erase , Response =  "+Integer.toHexString(responseCode));
                    bootSendAck();
                    sendPing();
                    if (retries++ > 2)
                        this.isBootMode = false;
                    break;
                }


            // Failure handling matches the key read: back to BOOT_START, stopping once retries
            // already exceeds 2. Success acks and moves on to sending the key data.
            case BOOT_DUALBANK_WRITE_INIT:

                if(nackFound)
                {
                    Log.e(TAG, "BOOT_DUALBANK_WRITE_INIT nak");
                    McuBootHandleBleError();
                    if (retries++ > 2)
                        {
                            this.isBootMode = false;
                            break;
                        }
                    this.isBootMode = true;
                    this.bootState = bootState_t.BOOT_START;
                    break;
                }
                else if(response == false)
                {
                    Log.e(TAG, "BOOT_DUALBANK_WRITE_INIT Timeout");
                    McuBootHandleBleError();
                    if (retries++ > 2)
                    {
                        this.isBootMode = false;
                        break;
                    }
                    this.isBootMode = true;
                    this.bootState = bootState_t.BOOT_START;
                    break;
                }

                Log.i(TAG, "BOOT_DUALBANK_WRITE_INIT Success" );
                bootSendAck();
                this.bootState = bootState_t.BOOT_DUALBANK_WRITE_DATA;
                break;

            // An ack of the key data ends the run through BOOT_COMPLETE, with the same failure
            // limits as the write init above.
            case BOOT_DUALBANK_WRITE_DATA:

                if(nackFound) //NACK RECEIVED
                {
                    Log.e(TAG, "BOOT_DUALBANK_WRITE_DATA nak");
                    McuBootHandleBleError();
                    if (retries++ > 2)
                        {
                            this.isBootMode = false;
                            break;
                        }
                    this.isBootMode = true;
                    this.bootState = bootState_t.BOOT_START;
                    break;
                }
                else if(response == false) //DID NOT GET ACK
                {
                    Log.e(TAG, "BOOT_DUALBANK_WRITE_DATA Timeout");
                    McuBootHandleBleError();
                    if (retries++ > 2)
                    {
                        this.isBootMode = false;
                        break;
                    }
                    this.isBootMode = true;
                    this.bootState = bootState_t.BOOT_START;
                    break;
                }

                Log.i(TAG, "BOOT_DUALBANK_WRITE_DATA Success" );
                bootSendAck();
                bootState = bootState_t.BOOT_COMPLETE;
                break;
        }
        // Always posts the next send, including after a limit cleared isBootMode, so the callback
        // can report the failure and send the reset command.
        new Handler().postDelayed(this::sendKinetisHexFileCallback,2);
    }

    /**
     * Sends the same 5A A6 bytes as BOOT_PING, but does not change state or wait for a reply. The
     * erase states use it after an ack while retrying.
     */
    void sendPing()
    {
        byte[] ping = {(byte)0x5A, (byte)0xA6};
        String stringToSend;
        try {
            Global.sleep(100);
            stringToSend = new String(ping, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            Log.e(TAG, e);
            stringToSend = new String(ping);
        }
        McuBootSendBleString(stringToSend);
        Global.sleep(100);
    }

    /**
     * Transmits for the current bootState. The check strings and recString are cleared first so
     * stale text cannot satisfy the new wait. Each state sets recCheckString, recCheckString2,
     * nackCheckString and timeoutMs and sends its packet, though some states only wait. The tail
     * sets startTime and starts ReceiveLoop while isBootMode is true.
     */
    void sendKinetisHexFileCallback()
    {
        recCheckString2 = "";
        nackCheckString = "";
        recString = "";
        String stringToSend;


        if (isCancelled)
            return;

        // On disconnection the flags mark a failed finish. The next test then sees isBootMode
        // false with BOOT_COMPLETE and returns without sending.
        if (isBleDisconnected() == true) {
            progressCallback.update_mcuboot_status("Critical Error!: Bluetooth Disconnected!.");
            bootState = bootState_t.BOOT_COMPLETE;
            isCriticalError = true;
            isBootMode = false; // Force finish booter
        }

        // If isBootMode was cleared by a retry limit or never set, report the failure and fall
        // through to BOOT_COMPLETE, which still sends the reset command. Once BOOT_COMPLETE has
        // run, isBootMode is false and later calls return here.
        if(!isBootMode && (bootState != bootState_t.BOOT_COMPLETE)){
            progressCallback.update_mcuboot_status("Critical Error!");
            bootState = bootState_t.BOOT_COMPLETE;
            isCriticalError = true;
        }
        else if(!isBootMode) return;

        switch (bootState)
        {
            case BOOT_START:

                // A reply containing :AK is success and :NAK is a refusal, with a 1 s timeout.
                recCheckString = ":AK";
                nackCheckString = ":NAK";
                try
                {
                    stringToSend = new String(":MU,1,99\r".getBytes(), StandardCharsets.ISO_8859_1);
                }
                catch (Exception e)
                {
                    Log.e(TAG, e);
                    return;
                }
                timeoutMs = 1000;
                McuBootSendBleString(stringToSend);
                break;

            case BOOT_PING:
                //5A A7 00 00 01 50 00 00 29 AE


                byte[] ping = {(byte) 0x5A, (byte) 0xA6};
                // The reply must contain exactly these 10 bytes, and 5A A2 counts as NACK. From
                // this state on, isRxBytes stays true.
                byte[] response = {(byte) 0x5A, (byte) 0xA7, (byte) 0x00, (byte) 0x00, 1, 0x50, 0, 0, 0x29, (byte) 0xAE};
                byte[] responseDoubleBank = new byte[0];
                try {
                    recCheckString = new String(response, StandardCharsets.ISO_8859_1);
                    recCheckString2 = new String(responseDoubleBank, StandardCharsets.ISO_8859_1);
                    String pingString = new String(ping, StandardCharsets.ISO_8859_1);
                    nackCheckString = new String(new byte[]{(byte) 0x5A, (byte) 0xA2}, StandardCharsets.ISO_8859_1);

                    Global.sleep(400);
                    timeoutMs = 1000;
                    isRxBytes = true;
                    McuBootSendBleString(pingString);
                } catch (Exception e) {
                    Log.e(TAG, e);
                    return;
                }
                break;

            case BOOT_DUALBANK_READ_INIT:


                // Reads DATA_LEN bytes at DUALBANK_KEY_ADDRESS using command bytes 3,0,0,2 and two
                // little-endian args: address 0x1F900 becomes 00 F9 01 00 and length 32 becomes 20
                // 00 00 00. The ack needs both a 5A A4 and a 5A A1 in the reply.
                Log.i(TAG, " BOOT_DUALBANK_READ_INIT(TX) - Prepping to Read Bank Key");
                progressCallback.update_mcuboot_status("Reading Update Info");

                byte[] header; //C: 5A A4 CMD_LEN FLAGS
                header = new byte[]{(byte)0x5A,(byte)0xA4,(byte)(0x0C),(byte)0}; //FlagNoMSB



                byte[] readKey_String = new byte[0];

                byte [] data = new byte[] // read command
                        {
                                (byte)3,(byte)0,(byte)0,(byte)2
                        };

                byte[] keyAddressBytes = intTo4Byte(DUALBANK_KEY_ADDRESS); //DUALBANK KEY OFFSET
                byte[] keyLengthBytes = intTo4Byte(DATA_LEN); //data len
                byte [] args = new byte[]
                        {
                                keyAddressBytes[0],keyAddressBytes[1],keyAddressBytes[2],keyAddressBytes[3],
                                keyLengthBytes[0],keyLengthBytes[1],keyLengthBytes[2],keyLengthBytes[3]
                        };

                readKey_String = packData(header, data, args);
                byte[] ack_header = {(byte)0x5A,(byte)0xA4};
                try
                {
                    stringToSend =      new String(readKey_String, StandardCharsets.ISO_8859_1);
                    recCheckString =    new String(ack_header, StandardCharsets.ISO_8859_1); //Begin processing response
                    recCheckString2 =   new String(new byte[]{(byte) 0x5A, (byte) 0xA1}, StandardCharsets.ISO_8859_1);
                    nackCheckString =   new String(new byte[]{(byte) 0x5A, (byte) 0xA2}, StandardCharsets.ISO_8859_1);

                }
                catch (Exception e)
                {
                    Log.e(TAG,e);
                    return;
                }

                Global.sleep(300);
                recString = "";
                timeoutMs = 1000;
                isRxBytes = true;
                McuBootSendBleString(stringToSend);

                break;

            case BOOT_DUALBANK_READ_DATA:
                // Sends nothing. After the handler's ack it waits up to 2 s for a 5A A5 data
                // frame, whose offsets 6 to 9 the handler reads as the key.
                Log.i(TAG, "BOOT_DUALBANK_READ_DATA - Reading the Bank Key");
                progressCallback.update_mcuboot_status("Reading Update Info");
                recString = "";
                try
                {
                    recCheckString = new String(new byte[] {(byte)0x5A,(byte)0xA5}, StandardCharsets.ISO_8859_1);
                    recCheckString2 ="";
                    nackCheckString = new String(new byte[]{(byte) 0x5A, (byte) 0xA2}, StandardCharsets.ISO_8859_1);
                }
                catch (Exception e)
                {
                    Log.e(TAG,e);
                    return;
                }
                timeoutMs = 2000;
                isRxBytes = true;
                break;

            case BOOT_ERASE:

                // Picks the range: dual-bank erases 0x1C000 bytes from the bank offset, and
                // single-bank erases 0x400 at 0 first, then 0x1B000 at 0x1000.
                progressCallback.update_mcuboot_status("Erasing");
                byte[] header0; //C: 5A A4 CMD_LEN FLAGS
                header0 = new byte[]{(byte)0x5A,(byte)0xA4,(byte)(0x0C),(byte)0}; //FlagNoMSB

                int erase_size = 0;
                int erase_offset = 0;

                if (isDualBoot)
                {
                    erase_size = 0x1C000;
                }
                else // SINGLEBANK ONLY
                {
                    if (erase_bytes_remaining == 0) // kinetis_first_flash_chunk
                    {
                        erase_size = 0x400;
                    }
                    else
                    {
                        erase_offset = 0x1000; // begin at 0x1000
                        erase_size = 0x1B000; //0x1000 + 0x1B000 = 0x1C000
                    }
                }

                // An erase after a retry starts at write_bytes_written and shrinks by that amount.
                // Single-bank with an earlier erase and 0x3000 written gives offset 0x3000 and
                // size 0x1B000 - 0x3000 = 0x18000.
                if (isErased)
                {
                    erase_offset = write_bytes_written;
                    erase_size = erase_size-write_bytes_written;
                    if (!isDualBoot && write_bytes_written < 0x400)
                        erase_size = 0x400 - write_bytes_written; // keep 0x400 to 0x1000 intact
                }

                erase_bytes_size = erase_size;


                byte[] erase0 = {(byte)2,(byte)0x00,(byte)0x00,(byte)2}; //FlagNoMSB
                // The bank offset is added only here, so for bank 2 an erase at offset 0 starts at
                // 0x20000.
                int eraseAddress0 = (erase_offset+dual_bank_offset);
                byte [] eraseAddress =intTo4Byte(eraseAddress0);
                byte [] eraseSize =intTo4Byte(erase_size);

                byte[] args0
                        =new byte[8];
                args0[0]=eraseAddress[0];args0[1]=eraseAddress[1];args0[2]=eraseAddress[2];args0[3]=eraseAddress[3];
                args0[4]=eraseSize[0];args0[5]=eraseSize[1];args0[6]=eraseSize[2];args0[7]=eraseSize[3];

                String erasePacketString0 = new String(packData(header0,erase0,args0),StandardCharsets.ISO_8859_1);

                Log.i(TAG, String.format("BOOT_ERASE Address Range: (0x%X --> 0x%X) , Erase Size: (0x%X)",eraseAddress0,(erase_offset+erase_size+dual_bank_offset),erase_size));



                try
                {
                    recCheckString = new String(new byte[] {(byte)0x5A,(byte)0xA1}, StandardCharsets.ISO_8859_1);
                    recCheckString2 =""; //No data to return
                    stringToSend = erasePacketString0;
                    nackCheckString = new String(new byte[]{(byte) 0x5A, (byte) 0xA2}, StandardCharsets.ISO_8859_1);
                }
                catch (Exception e)
                {
                    Log.e(TAG,e);
                    return;
                }
                Global.sleep(300);
                timeoutMs = 2000;
                isRxBytes = true;
                // Sent with the no-queue writer. A 5A A1 within 2 s counts as the ack, and the
                // handler then looks for a 5A A4 status frame in the same text through
                // responseCheck.
                McuBootSendBleStringNoQueue(stringToSend);
                break;

            case BOOT_WRITE_INIT: // C: 5A A4 0C 00  04 00 0000 2000h (Flash Begin Address) 00000200h(Length of Write Data)
                // START FLASH WRITE
               if (retries >=2)
                {
                    // After two counted failures, this and every later chunk is at most 256 bytes.
                    WRITE_DATA_CHUNK_SIZE=256;
                }

                progressCallback.update_mcuboot_status("Write Initialize.");


                byte[] header3; //C: 5A A4 CMD_LEN FLAGS
                header3 = new byte[]{(byte)0x5A,(byte)0xA4,(byte)(0x0C),(byte)0}; //FlagNoMSB


                // Dual-bank chunks run back to back from 0. Single-bank runs send 512 bytes at 0
                // first, then jump from 512 to 0x1000, so file bytes 512 to 0xFFF are never sent.
                // For a 20000-byte image with 8192 chunks: 0 to 512, then 4096 to 12288, then the
                // last 7712 bytes at 12288.
                if (isDualBoot)
                {
                    write_bytes_chunk_size = Math.min(write_bytes_total_rounded - write_bytes_written, WRITE_DATA_CHUNK_SIZE);
                    Log.i(TAG, String.format("BOOT_WRITE_INIT(TX) - addresses  = (0x%X)->(0x%X) ", write_bytes_written+dual_bank_offset, write_bytes_written+dual_bank_offset+write_bytes_chunk_size) );
                }
                else
                {
                    if (write_bytes_written == 0)
                    {
                        write_bytes_chunk_size = 512;
                    }
                    else {
                        if (write_bytes_written == 512) {
                            write_bytes_written = 0x1000; //4k
                        }

                        if (((write_bytes_total_rounded - write_bytes_written) > WRITE_DATA_CHUNK_SIZE)) {
                            write_bytes_chunk_size = WRITE_DATA_CHUNK_SIZE;
                            Log.i(TAG, "BOOT_WRITE_INIT(TX) - write init | start =" + write_bytes_written + " size=" + WRITE_DATA_CHUNK_SIZE);
                        } else {
                            write_bytes_chunk_size = (write_bytes_total_rounded - write_bytes_written);
                            Log.i(TAG, "BOOT_WRITE_INIT(TX) -  LAST write init size=" + (write_bytes_total_rounded - write_bytes_written));
                        }
                    }
                }

                byte[] data3 = new byte[]
                        {
                                (byte)4,(byte)0,(byte)0,(byte)2
                        };

                int writeAddress = write_bytes_written + dual_bank_offset;
                byte[] writeAddressBytes = intTo4Byte(writeAddress);
                // Recorded before sending, after any jump to 0x1000, so every failure path can
                // rewind to here.
                write_bytes_written_chunk_start = write_bytes_written;

                byte[] chunkSizeBytes = intTo4Byte(write_bytes_chunk_size);
                byte [] args3 = new byte[]
                        {
                                writeAddressBytes[0],writeAddressBytes[1],writeAddressBytes[2],writeAddressBytes[3],
                                chunkSizeBytes[0],chunkSizeBytes[1],chunkSizeBytes[2],chunkSizeBytes[3]
                        };

                String writeInit_String = new String(packData(header3,data3,args3),StandardCharsets.ISO_8859_1);

                try
                {
                    stringToSend =      writeInit_String;
                    recCheckString =    new String(new byte[] {(byte)0x5A,(byte)0xA1}, StandardCharsets.ISO_8859_1);
                    recCheckString2 =  "";
                    nackCheckString = new String(new byte[]{(byte) 0x5A, (byte) 0xA2}, StandardCharsets.ISO_8859_1);

                }
                catch (Exception e)
                {
                    Log.e(TAG, e);
                    return;
                }

                if(write_bytes_written == 0) Global.sleep(10);
                recString = "";
                timeoutMs = 1200;
                isRxBytes = true;
                // Logs the packet rebuilt from the same arrays, which gives the same bytes as the
                // one sent.
                printBytesToHex(packData(header3,data3,args3));
                McuBootSendBleStringNoQueue(stringToSend);
                break;

            case BOOT_WRITE_DATA:
                // 5A A5 CMD_LEN FLAGS DATA CHECKSUM
                byte[] header1; //C: 5A A5 CMD_LEN FLAGS
                // Sends one 32-byte block from packFileData with a 5A A5 header. The ack is a 5A
                // A4 within 3 s.
                header1 = new byte[]{(byte)0x5A,(byte)0xA5,(byte)(0x00),(byte)0}; //FlagNoMSB

                byte[] fileData;
                fileData =  packFileData();

                byte[] finalBytes = packWriteData(header1,fileData);

                Log.d("BOOT_WRITE_DATA", "writing: " + Integer.toHexString(write_bytes_written) + " TotalFileSize:" + Long.toHexString(hexFile.length()) + "  " + MessageFormat.format("{0,number,#.##%}", ((double) write_bytes_written / write_bytes_total_rounded )));

                try
                {
                    recCheckString = new String(new byte[] {(byte)0x5A,(byte)0xA4}, StandardCharsets.ISO_8859_1);
                    recCheckString2 =  "";
                    stringToSend =      new String(finalBytes, StandardCharsets.ISO_8859_1);
                    timeoutMs = 3000;
                    isRxBytes = true;
                    McuBootSendBleStringNoQueue(stringToSend);

                }
                catch (Exception e)
                {
                    Log.e(TAG,e);
                    return;
                }
                break;

            case BOOT_WRITE_DATA_BUFFER_SETUP:

                // Announces the chunk as text: size, flash address and the crc16Update of its
                // bytes, all in decimal, with AppendCheckSum applied. Reading reopens the file and
                // skips to write_bytes_written, which equals the chunk start here.
                progressCallback.update_mcuboot_status("Writing...");

                int chunkSize = write_bytes_chunk_size;
                try
                {
                    byte[] bytes = new byte[chunkSize];

                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(hexFile));
                    bis.skip(write_bytes_written);
                    bis.read(bytes, 0, chunkSize);
                    bis.close();
                    int checkSum = crc16Update(bytes);
                    int chunkAddress = write_bytes_written_chunk_start + dual_bank_offset;

                    // For example, 8192 bytes at 0x1000 in single-bank mode give
                    // ":MU,D,8192,4096," followed by the CRC, before the checksum is appended.
                    String packetToSend = ":MU,D,"+chunkSize+","+chunkAddress+","+checkSum;
                    packetToSend = BluetoothLeService.AppendCheckSum(packetToSend);
                    stringToSend = new String(packetToSend.getBytes(), StandardCharsets.ISO_8859_1);
                    Log.i("BUFFER_SETUP","Sending  = "+stringToSend);
                }
                catch (Exception e)
                {
                    Log.e("BUFFER_SETUP", "File read error");
                    isBootMode = false;
                    break;
                }
                Global.sleep(100);
                recCheckString = ":MU,D,ST-AK";
                nackCheckString = ":MU,D,Timeout-RX";
                timeoutMs = 1000;
                isRxBytes = true;
                McuBootSendBleStringNoQueue(stringToSend);
                break;


            case BOOT_WRITE_DATA_BUFFER_SEND:
                try
                {
                    // Sends the raw chunk bytes as one queued string after clearing the queue,
                    // then waits up to 15 s for :MU,D,RX-Comp.
                    byte[] bytes2 = new byte[write_bytes_chunk_size];
                    BufferedInputStream bis2 = new BufferedInputStream(new FileInputStream(hexFile));
                    bis2.skip(write_bytes_written);
                    bis2.read(bytes2, 0, write_bytes_chunk_size);
                    bis2.close();

                    stringToSend = new String(bytes2, StandardCharsets.ISO_8859_1);

                    Log.i("BUFFER_SEND","writing: 0x" + Integer.toHexString(write_bytes_written) + " TotalFileSize:" + Long.toHexString(hexFile.length()) + "  " + MessageFormat.format("{0,number,#.##%}", ((double) write_bytes_written / write_bytes_total_rounded )));

                    McuBootHandleBleError();
                    Global.sleep(300);
                    McuBootSendBleString(stringToSend);
                    timeoutMs = 15000;
                    recString = "";
                    recCheckString = ":MU,D,RX-Comp";
                    nackCheckString = ":MU,D,Timeout-RX";
                }

                catch (Exception e)
                {
                    Log.e("BUFFER_SEND","File read error");
                }

                break;



            case BOOT_WRITE_DATA_BUFFER_PROGWAIT:
                // Sends nothing and waits up to 10 s for :MU,D,Prog-Comp, which signals the chunk
                // has been programmed.
                Log.i(TAG," BUFFER_PROGWAIT(TX) - Waiting for :MU,D,Prog-Comp");
                recCheckString = ":MU,D,Prog-Comp";
                nackCheckString = ":MU,D,Timeout-BT";
                timeoutMs = 10000;
                break;




            case BOOT_DUALBANK_ERASE:

                // Erases the 32-byte key at DUALBANK_KEY_ADDRESS with no bank offset.
                // erase_bytes_size is set, but this state's handler never adds it to the erase
                // sum.
                Log.i(TAG, "BOOT_DUALBANK_ERASE(TX) - Erasing Dual Bank Key");
                progressCallback.update_mcuboot_status("Erasing Dual Bank");
                byte[] header4; //C: 5A A4 CMD_LEN FLAGS
                header4 = new byte[]{(byte)0x5A,(byte)0xA4,(byte)(0x0C),(byte)0}; //FlagNoMSB
                erase_bytes_size = DATA_LEN;



                byte[] erase4 = {(byte)2,(byte)0x00,(byte)0x00,(byte)2};
                int eraseAddress4 = DUALBANK_KEY_ADDRESS;
                byte [] eraseAddress4_bytes =intTo4Byte(eraseAddress4);
                byte [] eraseSize4 =intTo4Byte(DATA_LEN);

                byte[] args4 =new byte[8];
                args4[0]=eraseAddress4_bytes[0];args4[1]=eraseAddress4_bytes[1];args4[2]=eraseAddress4_bytes[2];args4[3]=eraseAddress4_bytes[3];
                args4[4]=eraseSize4[0];args4[5]=eraseSize4[1];args4[6]=eraseSize4[2];args4[7]=eraseSize4[3];

                String erasePacketString3 = new String(packData(header4,erase4,args4),StandardCharsets.ISO_8859_1);

                Log.i(TAG, String.format("   Erase Address Range: (0x%X --> 0x%X)", DUALBANK_KEY_ADDRESS,DUALBANK_KEY_ADDRESS+DATA_LEN));

                try
                {
                    recCheckString = new String(new byte[] {(byte)0x5A,(byte)0xA4}, StandardCharsets.ISO_8859_1);
                    recCheckString2 =""; //No data to return
                    stringToSend = erasePacketString3;
                    nackCheckString = new String(new byte[]{(byte) 0x5A, (byte) 0xA2}, StandardCharsets.ISO_8859_1);
                }
                catch (Exception e)
                {
                    Log.e(TAG,e);
                    return;
                }
                Global.sleep(300);
                timeoutMs = 2000;
                isRxBytes = true;
                McuBootSendBleString(stringToSend);
                break;


            case BOOT_DUALBANK_WRITE_INIT:
                // START FLASH WRITE
                Log.i(TAG, "BOOT_DUALBANK_WRITE_INIT(TX) - Initialize Write of Dual Bank Key");
                progressCallback.update_mcuboot_status("Dual Bank Write Initialize.");


                byte[] header6; //C: 5A A4 CMD_LEN FLAGS
                header6 = new byte[]{(byte)0x5A,(byte)0xA4,(byte)(0x0C),(byte)0}; //FlagNoMSB



                byte[] data6 = new byte[]
                        {
                                (byte)4,(byte)0,(byte)0,(byte)2
                        };

                byte[] dualBankAddressBytes = intTo4Byte(DUALBANK_KEY_ADDRESS);

                byte[] dualBankLengthBytes = intTo4Byte(DATA_LEN);
                byte [] args6 = new byte[]
                        {
                                dualBankAddressBytes[0],dualBankAddressBytes[1],dualBankAddressBytes[2],dualBankAddressBytes[3],
                                dualBankLengthBytes[0],dualBankLengthBytes[1],dualBankLengthBytes[2],dualBankLengthBytes[3]
                        };

                byte[] writeInit_String2 = packData(header6,data6,args6);
                try
                {
                    stringToSend =      new String(writeInit_String2, StandardCharsets.ISO_8859_1);
                    recCheckString =    new String(new byte[] {(byte)0x5A,(byte)0xA4}, StandardCharsets.ISO_8859_1);
                    recCheckString2 =  "";
                    nackCheckString = new String(new byte[]{(byte) 0x5A, (byte) 0xA2}, StandardCharsets.ISO_8859_1);

                }
                catch (Exception e)
                {
                    Log.e(TAG, e);
                    return;
                }
                Global.sleep(300);
                recString = "";
                timeoutMs = 1000;
                isRxBytes = true;

                McuBootSendBleString(stringToSend);
                break;

            case BOOT_DUALBANK_WRITE_DATA:

                // The key data block holds the key in its first four bytes and zeros after, framed
                // like a BOOT_WRITE_DATA packet.
                Log.i(TAG, "BOOT_DUALBANK_WRITE_DATA(TX) - Writing Dual Bank Key");
                progressCallback.update_mcuboot_status("Dual Bank Write Initialize.");


                // 5A A5 CMD_LEN FLAGS DATA CHECKSUM
                byte[] header7; //C: 5A A5 CMD_LEN FLAGS
                header7 = new byte[]{(byte)0x5A,(byte)0xA5,(byte)(0x00),(byte)0}; //FlagNoMSB

                write_bytes_written_chunk = 0;
                byte [] dualBankData;
                dualBankData = new byte[DATA_LEN]; //32 bytes

                // DUALBANK_KEY, little-endian
                dualBankData[0] = (byte)0x88;
                dualBankData[1] = (byte)0x55;
                dualBankData[2] = (byte)0x11;
                dualBankData[3] = (byte)0x00;


                byte[] finalBytes7 = packWriteData(header7,dualBankData);
                byte[] ack_header7 = {(byte)0x5A,(byte)0xA4};
                try
                {
                    stringToSend = new String(finalBytes7,StandardCharsets.ISO_8859_1);

                    recCheckString = new String(ack_header7,StandardCharsets.ISO_8859_1);
                    recCheckString2="";
                    nackCheckString = new String(new byte[]{(byte) 0x5A, (byte) 0xA2}, StandardCharsets.ISO_8859_1);


                }
                catch (Exception e)
                {
                    Log.e(TAG, e);
                    return;

                }
                Global.sleep(300);
                recString = "";
                timeoutMs = 1000;
                isRxBytes = true;

                McuBootSendBleString(stringToSend);

                break;

            case BOOT_COMPLETE:
                // Reports success or failure from isBootMode, then clears it and sends the reset
                // text. With isBootMode false the tail starts no receive loop, so the run ends
                // here without waiting for a reply.
                Log.i(TAG, "BOOT_COMPLETE - Resetting MCU");
                if (isBootMode) {
                    progressCallback.update_mcuboot_progress(100);
                    progressCallback.update_mcuboot_status("Update Complete!");
                    long endTime = System.currentTimeMillis();
                    long elapsedTime = (endTime - initialStartTime) / 1000; // seconds
                    Log.i(TAG, "***************************************");
                    Log.i(TAG, "  Elapsed Time: " + elapsedTime + " seconds");
                    Log.i(TAG, "***************************************");
                }
                else progressCallback.update_mcuboot_status("Critical Update Error"); //FAIL
                recCheckString = ":AK";
                recString = "";
                timeoutMs = 2000;
                isBootMode = false;
                McuBootSendBleString(":MU,2,9A\r");
                break;

        }

        // Every state that expects a reply depends on this: startTime marks the start of the
        // timeout, and ReceiveLoop begins polling 10 ms later.
        if(isBootMode)
        {
            startTime = System.currentTimeMillis();
            sendTimer.postDelayed(ReceiveLoop, 10);
        }
    }

    /**
     * With the service, the connection flag is Global.btConnected; with the manager, it is the
     * manager's own isConnected. Having no transport counts as disconnected.
     */
    private boolean isBleDisconnected() {
        if (mBluetoothLeService != null) {
            return !Global.btConnected;
        } else if (mBleManager != null) {
            return !mBleManager.isConnected();
        }
        return true;
    }

    /**
     * Clears the pending write queue of whichever transport is present. It is called before
     * retries and before the raw chunk send.
     */
    private void McuBootHandleBleError()
    {
        if (mBluetoothLeService != null) {

            mBluetoothLeService.clearQueue();

        } else if (mBleManager != null) {

            mBleManager.clearBLEQueue();

        }
    }

    /**
     * With the service, the bytes go through writeBleCharacteristic instead of writeExtended; with
     * the manager, it behaves like McuBootSendBleString. ISO-8859-1 turns each char back into its
     * original byte.
     */
    private void McuBootSendBleStringNoQueue(String str)
    {
        if (mBluetoothLeService != null) {

            try {
                mBluetoothLeService.writeBleCharacteristic(str.getBytes(StandardCharsets.ISO_8859_1));
            }
            catch(Exception e)
            {
                Log.e(TAG, e);
            }

        } else if (mBleManager != null) {

            mBleManager.writeExtended(str);

        }
    }

    /**
     * Sends through writeExtended of whichever transport is present, with the service taking
     * precedence. With neither, nothing is sent.
     */
    private void McuBootSendBleString(String str)
    {
        if (mBluetoothLeService != null) {

            mBluetoothLeService.writeExtended(str);

        } else if (mBleManager != null) {

            mBleManager.writeExtended(str);

        }
    }

    /**
     * Widens to long without sign, so -1 becomes 4294967295 and key words with the top bit set
     * still compare correctly.
     */
    public static long getUnsignedInt(int x) {
        return x & 0x00000000ffffffffL;
    }

    /**
     * Little-endian, the order packData arguments use: 0x2000 becomes 00 20 00 00.
     */
    byte[] intTo4Byte(int val)
    {
        return new byte[] {
                (byte) (val & 0xFF),        // LSB
                (byte) ((val >> 8) & 0xFF),
                (byte) ((val >> 16) & 0xFF),
                (byte) ((val >> 24) & 0xFF)};       // MSB
    }

    /**
     * Turns on dual-bank mode and stores the bank-2 image. Call it before sendKinetisHexFile so
     * BOOT_PING leads to the key read and erase and write use the dual-bank sizes.
     */
    public void setDualBootHexFile(File hexFileBank2) {
        this.hexFileBank2 = hexFileBank2;
        this.isDualBoot = true;
    }
}
