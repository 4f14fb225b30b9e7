/*
 * Parses a raw advertisement once, in the constructor, into service UUIDs, a device name and
 * manufacturer data keyed by company id, and keeps the raw bytes for getBytes. Each structure is a
 * length byte counting the type and data, then a type byte, then the data. Parsing walks the
 * structures until a zero length, the end of the array, or a length that runs past it. The getters
 * hand out the live collections, so callers share them.
 */
package com.dravanex.qnble.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One advertisement, parsed from its raw bytes: length-type-value structures of the Bluetooth core
 * specification (Vol 3, Part C, 11).
 */
public class ScanRecord {
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final byte[] bytes;
    private final List<ParcelUuid> serviceUuids = new ArrayList<>();
    private final SparseArray<byte[]> manufacturerSpecificData = new SparseArray<>();
    private String deviceName;

    /**
     * A malformed tail ends the parsing; what came before it is kept.
     */
    public ScanRecord(byte[] bytes) {
        // A null array skips the loop, leaving every field empty and getBytes returning null.
        this.bytes = bytes;
        int pos = 0;
        try {
            while (bytes != null && pos < bytes.length) {
                // Example: bytes 03 03 E0 FF give length 3 and type 0x03 at position 1, with data
                // E0 FF; one 16-bit UUID is added, pos moves to 4 and the loop ends.
                int length = bytes[pos++] & 0xFF;
                // A zero length marks the padding after the last significant structure.
                if (length == 0) {
                    break;
                }
                // A structure cut off by the end of the array is not read.
                if (pos + length > bytes.length) {
                    break;
                }
                int type = bytes[pos] & 0xFF;
                byte[] data = Arrays.copyOfRange(bytes, pos + 1, pos + length);
                switch (type) {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        addUuids(data, 2);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        addUuids(data, 4);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        addUuids(data, 16);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        // Decoded with the platform default charset; a later name structure
                        // overwrites an earlier one.
                        deviceName = new String(data);
                        break;
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                        // The company id is the first two bytes, little-endian.
                        int companyId = ((data[1] & 0xFF) << 8) + (data[0] & 0xFF);
                        // A repeated company id keeps only the last data; a structure with fewer
                        // than two data bytes throws in the line above and ends parsing through
                        // the catch.
                        manufacturerSpecificData.put(companyId, Arrays.copyOfRange(data, 2, data.length));
                        break;
                    default:
                        break;
                }
                pos += length;
            }
        } catch (RuntimeException e) {
            // keep what was parsed
        }
    }

    private void addUuids(byte[] data, int size) {
        // Bytes left over that don't fill a whole UUID are ignored. Example: 5 bytes with size 2
        // give two UUIDs.
        for (int i = 0; i + size <= data.length; i += size) {
            serviceUuids.add(BluetoothUuid.fromBytes(Arrays.copyOfRange(data, i, i + size)));
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
