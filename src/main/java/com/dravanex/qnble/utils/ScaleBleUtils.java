/*
 * Sorts Bluetooth LE scan results from scales into type codes, and decodes model IDs, state and
 * feature flags from their advertisements. checkScaleType decides the type from the advertised
 * local name, the first manufacturer-data company ID, the service UUIDs and fixed byte positions
 * in either the raw advertisement or the first manufacturer-data entry. Every other public method
 * calls checkScaleType again before reading type-specific bytes, so each call re-parses and
 * re-logs the advertisement. The class has no mutable state; all methods are static and share only
 * the constants.
 */
package com.dravanex.qnble.utils;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.qnble.blemanage.constant.BleConst;
import com.dravanex.qnble.constant.BroadcastConst;
import com.dravanex.qnble.constant.ScaleType;
import com.dravanex.qnble.constant.WSPBleConst;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;

import java.util.List;
import java.util.UUID;

/**
 * 秤芯片广播
 */
public class ScaleBleUtils {
    /**
     * Compared against the first manufacturer-data key after hex parsing, so "ffff" becomes 65535
     * and "01a8" becomes 424.
     */
    private static final String QN_SCALE_COMPANY_BLE_ID = "ffff"; //公司的REF ID
    private static final String ALI_SCALE_COMPANY_BLE_ID = "01a8";
    private static final String TAG = "ScaleBleUtils";

    /**
     * 防止秤使用了公司的广播名字（QN-Scale、QN_Scale,但不是公司秤），做出相应的判定
     * 1.判断广播名
     * 2.判断广播数据接模式
     * 3.判断企业id
     *
     * @param scanResult 扫描结果
     * @return 判定逻辑返回对应型号，非公司秤返回-1
     */
    public static int checkScaleType(ScanResult scanResult) {
        // A null or empty name fails every named branch, so it always reaches the service-UUID
        // branch at the end.
        String localName = scanResult.getLocalName();

        if (!TextUtils.isEmpty(localName) && localName.equals("QN-S3")) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                //企业ID
                int companyID = ScaleBleUtils.decodeCompanyID(scanResult.getScanRecord());
                //是否是本公司的企业id
                boolean isQNCompanyID = (companyID == Integer.parseInt(QN_SCALE_COMPANY_BLE_ID, 16) || companyID == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16));
                if (isQNCompanyID) {
                    byte[] scanData = scanResult.getScanRecord().getBytes();
                    // More than 30 bytes are required, which covers the five header bytes and byte
                    // 20 read below.
                    if (scanData != null && scanData.length > 30) {
                        // Formats raw advertisement bytes 0–4 as ten uppercase hex digits; bytes
                        // 0x0A, 0xFF… give "0AFF…". A prefix mismatch falls through to the error
                        // return at the bottom.
                        String hearStr = String.format("%02X%02X%02X%02X%02X", scanData[0], scanData[1], scanData[2], scanData[3], scanData[4]);
                        QNLogUtils.logAndWrite(TAG, "普通广播秤前缀=" + hearStr);
                        if (hearStr.equals(BroadcastConst.MANUFACTURER_DATA_PREFIX)) {
                            // ">>" binds tighter than "&", so this tests the top bit of byte 20:
                            // 0x80 sign-extends to -1 after the shift and gives 1, while 0x7F
                            // gives 0.
                            boolean supportBodyFat = (scanData[20] >> 7 & 1) == 1;
                            if (supportBodyFat) {
                                return ScaleType.SCALE_BROADCAST_DOUBLE;
                            } else {
                                return ScaleType.SCALE_BROADCAST_SINGLE;
                            }
                        }
                    } else {
                        QNLogUtils.logAndWrite(TAG, "普通广播秤广播数据为空或者长度不对");
                    }
                } else {
                    QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                }
            }
        } else if (!TextUtils.isEmpty(localName) && "QS1".equals(localName)) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                //企业ID
                int companyID = ScaleBleUtils.decodeCompanyID(scanResult.getScanRecord());
                //是否是本公司的企业id
                boolean isQNCompanyID = (companyID == Integer.parseInt(QN_SCALE_COMPANY_BLE_ID, 16) || companyID == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16));
                if (isQNCompanyID) {
                    byte[] scanData = scanResult.getScanRecord().getBytes();

                    // Only bytes 0–8 are read in this branch, so a length over 8 is enough.
                    if (scanData != null && scanData.length > 8) {
                        String hearStr = String.format("%02X%02X%02X%02X%02X", scanData[0], scanData[1], scanData[2], scanData[3], scanData[4]);
                        if (hearStr.equals(BroadcastConst.MANUFACTURER_DATA_PREFIX_QS1)) {
                            // Raw bytes 7 and 8 form a four-digit hex mark, and either of the two
                            // QS1 marks is accepted.
                            String serviceData = String.format("%02X%02X", scanData[7], scanData[8]);
                            if (serviceData.equals(BroadcastConst.MARK_QS1_PREFIX)
                                    || serviceData.equals(BroadcastConst.MARK_QS1_ST_PREFIX)) {
                                return ScaleType.SCALE_BROADCAST_DOUBLE_QS1;
                            }
                        }
                    }
                }
            }
        } else if (!TextUtils.isEmpty(localName) && "OKOK".equals(localName)) {
            // Unlike the QN-S3 and QS1 branches, this one does no company-ID check and relies only
            // on raw bytes 2–3.
            byte[] scanData = scanResult.getScanRecord().getBytes();
            if (scanData != null && scanData.length > 16) {
                // String.format yields uppercase hex, so equalsIgnoreCase lets the prefix constant
                // be written in either case.
                String hearStr = String.format("%02X%02X", scanData[2], scanData[3]);
                QNLogUtils.logAndWrite(TAG, "okok广播秤前缀=" + hearStr);
                if (BroadcastConst.OKOK_MANUFACTURER_DATA_PREFIX.equalsIgnoreCase(hearStr)) {
                    return ScaleType.SCALE_BROADCAST_SINGLE_OKOK;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "okok广播秤广播数据为空或者长度不对");
            }
        } else if (!TextUtils.isEmpty(localName) && "KitchenScale".equals(localName)) {
            byte[] scanData = scanResult.getScanRecord().getBytes();
            if (scanData != null && scanData.length > 16) {
                String hearStr = String.format("%02X%02X", scanData[2], scanData[3]);
                // The two-way prefix at bytes 7–8 is only consulted when the single-direction
                // prefix at bytes 2–3 fails, so a record matching both is reported as single.
                String hearStr2 = String.format("%02X%02X", scanData[7], scanData[8]);
                QNLogUtils.logAndWrite(TAG, "厨房广播秤前缀=" + hearStr + ",双向前缀：" + hearStr2);
                if (BroadcastConst.FOODFIET_MANUFACTURER_DATA_PREFIX.equalsIgnoreCase(hearStr)) {
                    return ScaleType.SCALE_BROADCAST_SINGLE_FOODIET;
                } else if (BroadcastConst.FOODIET_DOUBLE_MANUFACTURER_DATA_PREFIX.equalsIgnoreCase(hearStr2)) {
                    return ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "厨房广播秤广播数据为空或者长度不对");
            }
        } else {
            // Any of the four service UUIDs qualifies, and only then is the company ID checked.
            List<ParcelUuid> ibtUUIds = scanResult.getScanRecord().getServiceUuids();
            //先验证UUID，再判断广播包中的企业ID
            if (ibtUUIds != null && (ibtUUIds.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1))
                    || ibtUUIds.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES))
                    || ibtUUIds.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES))
                    || ibtUUIds.contains(new ParcelUuid(UUID.fromString(WSPBleConst.UUID_WEIGHT_SERVICES)))
            )) {
                SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                    //企业ID
                    int companyID = ScaleBleUtils.decodeCompanyID(scanResult.getScanRecord());
                    //是否是本公司的企业id
                    boolean isQNCompanyID = (companyID == Integer.parseInt(QN_SCALE_COMPANY_BLE_ID, 16) || companyID == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16));
                    if (isQNCompanyID) {
                        //wsp秤
                        if (ibtUUIds.contains(new ParcelUuid(UUID.fromString(WSPBleConst.UUID_WEIGHT_SERVICES))) && companyID == Integer.parseInt(QN_SCALE_COMPANY_BLE_ID, 16)
                                && manufacturerSpecificData.valueAt(0).length > 14) {
                            return ScaleType.SCALE_BLE_DOUBLE_WSP;

                        }
                        byte[] qnScanRecord = manufacturerSpecificData.valueAt(0);
                        // Byte 11 of the manufacturer data being 0x30 or 0x31 marks the two-way
                        // type; anything else, or a shorter entry, yields the default type.
                        if (qnScanRecord != null && qnScanRecord.length > 11 && (qnScanRecord[11] == 0x30 || qnScanRecord[11] == 0x31)) {
                            return ScaleType.SCALE_BLE_DOUBLE;
                        }
                        return ScaleType.SCALE_BLE_DEFAULT;
                    } else {
                        QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                    }
                } else {
                    QNLogUtils.logAndWrite(TAG, "设备广播数据为空");
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "不是qnScale--scanResult:" + scanResult);
            }
        }
        // Every path that does not return a type, including a prefix mismatch after passing the
        // length check, ends here.
        return ScaleType.SCALE_ERROR_COMPANY;
    }

    /**
     * 除了类型124的秤,其他的都返回-1
     */
    public static int checkBroadCastType(ScanResult scanResult) {
        // Returns bit 4 of raw advertisement byte 22 for QS1 scales: 0x10 gives 1 and 0xEF gives
        // 0. All other types give -1.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
            byte[] scanData = scanResult.getScanRecord().getBytes();

            // QS1 classification only guarantees more than 8 bytes, so this length check guards
            // index 22.
            if (scanData.length > 22) {

                return (scanData[22] >> 4) & 0x01;
            }
        }
        return -1;
    }

    /**
     * 取厂商数据中的第一个企业ID，没有时返回0
     */
    public static int decodeCompanyID(ScanRecord scanRecord) {
        // Logs the full advertisement on every call, and checkScaleType calls this on most named
        // and UUID branches.
        QNLogUtils.logAndWrite(TAG, "广播数据:" + BleUtils.bytesToHexStr(scanRecord.getBytes()));
        int companyID = 0;
        SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
        if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
            // SparseArray keeps keys in ascending order, so with several manufacturer entries this
            // picks the smallest company ID. A record with none gives 0, which matches neither
            // company constant.
            companyID = manufacturerSpecificData.keyAt(0);
        }
        QNLogUtils.logAndWrite(TAG, "decodeCompanyID:" + Integer.toHexString(companyID));
        return companyID;
    }

    /**
     * 解析内部型号，非公司设备返回空字符串
     */
    public static String decodeInternalModel(ScanResult scanResult) {
        // "0000" is what a recognised scale returns when its data is too short for the
        // type-specific bytes; unrecognised devices return "" instead.
        String modelID = "0000";
        int scaleType = checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_ERROR_COMPANY) {
            QNLogUtils.logAndWrite(TAG, "解析内部型号时，校验设备为非公司设备");
            return "";
        }
        if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                // Indices here refer to the first manufacturer-data entry, not the raw
                // advertisement that checkScaleType inspected for QS1.
                byte[] scanData = manufacturerSpecificData.valueAt(0);
                if (scanData != null && scanData.length > 23) {
                    // Bytes are written high byte first from index 21 then 20: byte 20 = 0x34 and
                    // byte 21 = 0x12 give "1234".
                    modelID = String.format("%02X%02X", scanData[21], scanData[20]);
                }
            }

        } else if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE || scaleType == ScaleType.SCALE_BROADCAST_SINGLE) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                byte[] scanData = manufacturerSpecificData.valueAt(0);
                if (scanData != null && scanData.length > 16) {
                    // The byte order is reversed in the same way as QS1, using manufacturer bytes
                    // 14 then 13.
                    modelID = String.format("%02X%02X", scanData[14], scanData[13]);
                }
            }
        } else if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET) {
            byte[] scanData = scanResult.getScanRecord().getBytes();
            if (scanData != null && scanData.length > 16) {
                // Kitchen and OKOK single scales read raw advertisement bytes 8 and 9 in their
                // stored order.
                modelID = String.format("%02X%02X", scanData[8], scanData[9]);
            }
        } else if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE_OKOK) {
            byte[] scanData = scanResult.getScanRecord().getBytes();
            if (scanData != null && scanData.length > 16) {
                modelID = String.format("%02X%02X", scanData[8], scanData[9]);
            }
        } else if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET) {
            byte[] scanData = scanResult.getScanRecord().getBytes();
            if (scanData != null && scanData.length > 26) {
                // The two-way kitchen scale reads raw bytes 22 and 23, so it needs more than 26
                // bytes rather than 16.
                modelID = String.format("%02X%02X", scanData[22], scanData[23]);
            }
        } else {

            // All remaining types (SCALE_BLE_DEFAULT, SCALE_BLE_DOUBLE, the WSP type) take the
            // model from the first two manufacturer-data bytes.
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                byte[] scanData = manufacturerSpecificData.valueAt(0);
                if (scanData != null && scanData.length > 1) {
                    modelID = String.format("%02X%02X", scanData[0], scanData[1]);
                }
            }
        }
        QNLogUtils.logAndWrite(TAG, "decodeInternalModel:" + modelID);
        return modelID;
    }

    /**
     * @return true:睡眠，false:用户上秤
     */
    public static boolean decodeState(ScanRecord scanRecord) {
        SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
        // Defaults to sleep, so missing or short manufacturer data (3 bytes or fewer) reads as
        // sleeping.
        boolean isSleep = true;
        if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
            byte[] scanData = manufacturerSpecificData.valueAt(0);
            if (scanData != null && scanData.length > 3) {
                // Only the exact value 1 in byte 3 means a user is on the scale; 0, 2 or 0xFF all
                // count as sleep.
                isSleep = scanData[3] != 1;
            }
        }
        return isSleep;
    }

    /**
     * wsp获取已经注册的用户数
     */
    public static int getWSPRegisterNumber(ScanResult scanResult) {
        // Classification as WSP already guarantees the first manufacturer entry has more than 14
        // bytes, so index 3 is in range.
        int scaleType = checkScaleType(scanResult);

        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP) {

            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] scanRecord = manufacturerSpecificData.valueAt(0);

            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + BleUtils.bytesToHexStr(scanRecord) + ",已注册数为：" + scanRecord[3]);
            // The byte is widened with sign extension, so stored values 0x80–0xFF come back
            // negative.
            return scanRecord[3];
        }
        return 0;
    }

    /**
     * wsp获取支持用户总数的数量
     */
    public static int getWSPToTalNumber(ScanResult scanResult) {
        int scaleType = checkScaleType(scanResult);

        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP) {

            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] scanRecord = manufacturerSpecificData.valueAt(0);

            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + BleUtils.bytesToHexStr(scanRecord) + ",总数为：" + scanRecord[2]);
            // Byte 2 holds the total supported user count and is read with the same sign-extended
            // widening as the registered count.
            return scanRecord[2];
        }
        return 0;

    }

    /**
     * wsp是否支持bow协议
     */
    public static boolean getWspSupprotBow(ScanResult scanResult) {
        int scaleType = checkScaleType(scanResult);

        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP) {

            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] scanRecord = manufacturerSpecificData.valueAt(0);

            // Byte 8 is a bit field shared with the heart-rate and eight-electrode checks. For
            // example 0x1A (binary 0001 1010) sets bit 1, bit 3 and bit 4, so all three report
            // true.
            boolean isSupport = ((scanRecord[8] >> 3) & 0x1) == 1;
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + BleUtils.bytesToHexStr(scanRecord) + ",是否支持bow协议：" + isSupport);
            return isSupport;

        }
        return false;
    }

    /**
     * 是否是QN-Scale
     * 1.名字
     * 2.广播数据
     * 3.部分3方也用qn—sclae,和公司厂商id不一致---》过滤
     */
    public static boolean isQNScale(ScanResult scanResult) {
        // These two exact names are accepted without looking at the advertisement data. Any other
        // name must pass checkScaleType.
        if (scanResult.getLocalName() != null && ("QN-Scale".equals(scanResult.getLocalName()) || "QN-Scale1".equals(scanResult.getLocalName()))) {
            return true;
        } else {
            int scaleType = ScaleBleUtils.checkScaleType(scanResult);
            return scaleType != ScaleType.SCALE_ERROR_COMPANY;
        }
    }

    /**
     * wsp是否阻抗扰乱，广播中对应字节为1时返回true
     */
    public static boolean isWspResistanceDisrupt(ScanResult scanResult) {
        int scaleType = checkScaleType(scanResult);

        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP) {

            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] scanRecord = manufacturerSpecificData.valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + BleUtils.bytesToHexStr(scanRecord));

            if (scanRecord.length > 7) {

                // Masking with 0xff compares the unsigned value, so only the exact byte 0x01 means
                // disrupted.
                return (scanRecord[7] & 0xff) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否阻抗扰乱");
            }

        }

        return false;
    }


    /**
     * wsp是否支持心率
     */
    public static boolean isWspSupportHeartRate(ScanResult scanResult) {
        int scaleType = checkScaleType(scanResult);

        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP) {

            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] scanRecord = manufacturerSpecificData.valueAt(0);

            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + BleUtils.bytesToHexStr(scanRecord));
            if (scanRecord.length > 8) {

                // Bit 1 of byte 8 marks heart-rate support: 0x02 gives true and 0x08 gives false.
                return ((scanRecord[8] >> 1) & 0x1) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持心率");
            }


        }
        return false;

    }


    /**
     * wsp是否支持八电极，根据协议参数确定
     */
    public static boolean isWspSurpportEight(ScanResult scanResult) {
        int scaleType = checkScaleType(scanResult);

        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP) {

            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] scanRecord = manufacturerSpecificData.valueAt(0);

            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + BleUtils.bytesToHexStr(scanRecord));
            if (scanRecord.length > 8) {

                // Bit 4 of byte 8 marks eight-electrode support: 0x10 gives true and 0x0F gives
                // false.
                return ((scanRecord[8] >> 4) & 0x1) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持八电极");
            }

        }
        return false;
    }

}
