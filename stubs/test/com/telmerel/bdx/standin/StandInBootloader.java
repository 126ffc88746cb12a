package com.telmerel.bdx.standin;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the MCU bootloader behind a stand-in rangefinder's UART link (the side McuBoot
 * talks to). ":MU,1" starts it and ":MU,2" ends it; meanwhile it answers the ping (5A A6) and the
 * framed erase and write-memory commands (5A A4, checked by their CRC-16) with an ack (5A A1) and
 * a generic response of status 0, or a NAK (5A A2); ":MU,D,size,address,crc" announces a block,
 * whose bytes it takes, checks against the CRC and programs into its flash.
 */
public class StandInBootloader
{
    private static final byte[] PING_REPLY = {0x5A, (byte) 0xA7, 0, 0, 1, 0x50, 0, 0, 0x29, (byte) 0xAE};

    /** The MCU's flash, erased to 0xFF. */
    public final byte[] flash = new byte[0x20000];
    /** Every block taken, as "size@address". */
    public final java.util.List<String> blocks = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Set to make the device refuse what comes next with a NAK. */
    public volatile boolean nak;
    public boolean active, done;

    private final StandInDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ByteArrayOutputStream block;
    private int blockSize, blockAddress, blockCrc;

    StandInBootloader(StandInDevice device)
    {
        this.device = device;
        Arrays.fill(flash, (byte) 0xFF);
    }

    /** One ":MU,..." line. */
    void command(String[] p)
    {
        switch (p[1])
        {
            case "1": active = true; device.send(nak ? ":NAK" : ":AK"); break;
            case "2": active = false; done = true; device.send(":AK"); break;
            case "D":
                blockSize = Integer.parseInt(p[2]);
                blockAddress = Integer.parseInt(p[3]);
                blockCrc = Integer.parseInt(p[4]);
                block = new ByteArrayOutputStream();
                device.send(":MU,D,ST-AK");
                break;
            default: device.send(":NAK"); break;
        }
    }

    /** Takes a write while the bootloader runs; false for a text line. */
    boolean write(byte[] value)
    {
        if (!active) return false;
        if (block != null)
        {
            block.write(value, 0, Math.min(value.length, blockSize - block.size()));
            if (block.size() == blockSize) program();
            return true;
        }
        if (value.length < 2 || value[0] != 0x5A) return false;
        int type = value[1] & 0xFF;
        if (type == 0xA6) raw(PING_REPLY);
        else if (type == 0xA4) frame(value);
        return true; // 5A A1: the app's ack
    }

    private void frame(byte[] v)
    {
        ByteBuffer in = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        int length = in.getShort(2) & 0xFFFF;
        byte[] covered = new byte[4 + length];
        System.arraycopy(v, 0, covered, 0, 4);
        System.arraycopy(v, 6, covered, 4, Math.min(length, v.length - 6));
        int tag = v[6];
        if (nak || v.length != 6 + length || crc16(covered) != (in.getShort(4) & 0xFFFF))
        {
            raw(new byte[]{0x5A, (byte) 0xA2});
            return;
        }
        int address = in.getInt(10), size = in.getInt(14);
        if (tag == 0x02) Arrays.fill(flash, address, Math.min(flash.length, address + size), (byte) 0xFF);
        // ack, then the generic response: tag A0, status 0, the command's tag
        ByteBuffer out = ByteBuffer.allocate(2 + 6 + 12).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[]{0x5A, (byte) 0xA1, 0x5A, (byte) 0xA4, 0x0C, 0, 0, 0, (byte) 0xA0, 0, 0, 2}).putInt(0).putInt(tag);
        byte[] reply = out.array();
        byte[] header = new byte[16];
        System.arraycopy(reply, 2, header, 0, 4);
        System.arraycopy(reply, 8, header, 4, 12);
        int crc = crc16(header);
        reply[6] = (byte) crc;
        reply[7] = (byte) (crc >> 8);
        raw(reply);
    }

    /** The block is in: received, then (after programming takes its time) programmed or refused. */
    private void program()
    {
        byte[] data = block.toByteArray();
        block = null;
        device.send(":MU,D,RX-Comp");
        boolean good = !nak && crc16(data) == blockCrc;
        if (good)
        {
            System.arraycopy(data, 0, flash, blockAddress, Math.min(data.length, flash.length - blockAddress));
            blocks.add(data.length + "@" + blockAddress);
        }
        handler.postDelayed(() -> device.send(good ? ":MU,D,Prog-Comp" : ":MU,D,Timeout-BT"), 100);
    }

    private void raw(byte[] bytes)
    {
        device.sendRaw(new String(bytes, StandardCharsets.ISO_8859_1));
    }

    /** CRC-16/XMODEM (polynomial 0x1021, start 0). */
    static int crc16(byte[] data)
    {
        int crc = 0;
        for (byte b : data)
        {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }
}
