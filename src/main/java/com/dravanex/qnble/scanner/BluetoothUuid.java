package com.dravanex.qnble.scanner;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Expands 16-, 32- and 128-bit Bluetooth UUIDs to the 128-bit form.
 */
final class BluetoothUuid {

    /** Base UUID */
    static final ParcelUuid BASE_UUID =
            ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

    /**
     * Parse UUID from bytes. The {@code uuidBytes} can represent a 16-bit, 32-bit or 128-bit UUID,
     * but the returned UUID is always in 128-bit format. Note UUID is little endian in Bluetooth.
     *
     * @param uuidBytes Byte representation of uuid.
     * @return {@link ParcelUuid} parsed from bytes.
     * @throws IllegalArgumentException If the {@code uuidBytes} cannot be parsed.
     */
    static ParcelUuid fromBytes(byte[] uuidBytes) {
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        int length = uuidBytes.length;
        if (length != 2 && length != 4 && length != 16 ) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }
        // Construct the 128 bit UUID.
        if (length == 16) {
            // Bluetooth sends UUID bytes little-endian, so bytes 8-15 hold the high half and bytes
            // 0-7 the low half.
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long msb = buf.getLong(8);
            long lsb = buf.getLong(0);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        // Construct the 128 bit UUID.
        long shortUuid;
        if (length == 2) {
            // The first byte is the low one: bytes {0x1B, 0x18} give 0x181B.
            shortUuid = uuidBytes[0] & 0xFF;
            shortUuid += (uuidBytes[1] & 0xFF) << 8;
        } else {
            shortUuid = uuidBytes[0] & 0xFF ;
            shortUuid += (uuidBytes[1] & 0xFF) << 8;
            shortUuid += (uuidBytes[2] & 0xFF) << 16;
            shortUuid += (uuidBytes[3] & 0xFF) << 24;
        }
        // The short value lands in bits 32-63 of the base UUID, whose top 32 bits are zero, so
        // adding equals inserting: 0x181B yields 0000181b-0000-1000-8000-00805f9b34fb.
        long msb = BASE_UUID.getUuid().getMostSignificantBits() + (shortUuid << 32);
        long lsb = BASE_UUID.getUuid().getLeastSignificantBits();
        return new ParcelUuid(new UUID(msb, lsb));
    }
}
