/*
 * Holds the reply to an authentication request: the RkField annotations read a 1-byte result code
 * at offset 0 and a 6-byte MAC at offset 1. The auth code, its string form and the connected
 * address are set through setters instead. error builds a failed result from a colon-separated
 * MAC, and isSuccess, getResultDesc and getMacAddress all derive from result and address.
 */
package com.garvatec.ble.toolbox.protocol.model;

import com.garvatec.ble.HexUtil;
import com.garvatec.convert.RkField;

import java.util.Locale;

/**
 * 鉴权结果
 */
public class AuthResult {
    /**
     * 车辆蓝牙实际蓝牙MAC地址 6byte
     */
    @RkField(length = 6, position = 1)
    private byte[] address;

    /**
     * 鉴权结果 1byte：0表示鉴权成功，1表示鉴权失败，
     * 2表示EDR连接已存在，3表示BLE连接已存在。
     */
    @RkField(length = 1, position = 0)
    private int result;

    private byte[] authCode;
    private String authCodeStr;

    private String connectedDeviceAddress;

    private boolean success;

    /**
     * 默认鉴权失败
     */
    public static AuthResult error(String macAddress, byte[] authCode) {
        AuthResult authResult = new AuthResult();
        // Removing colons turns a MAC like "AA:BB:CC:DD:EE:FF" into 12 hex digits, which become
        // the 6 address bytes; a null macAddress throws here.
        authResult.address = HexUtil.hexToBytes(macAddress.replace(":", ""));
        // Code 1 makes isSuccess false and getResultDesc return the failure text.
        authResult.result = 1;
        authResult.authCode = authCode;
        return authResult;
    }

    public boolean isSuccess() {
        // success is reassigned from result on every call, so a value from setSuccess does not
        // last; only 0 counts, and codes 2 and 3 also give false.
        if (result == 0) {
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    public byte[] getAuthCode() {
        return authCode;
    }

    public void setAuthCode(byte[] authCode) {
        this.authCode = authCode;
    }

    public String getAuthCodeStr() {
        return authCodeStr;
    }

    public void setAuthCodeStr(String authCodeStr) {
        this.authCodeStr = authCodeStr;
    }

    public String getConnectedDeviceAddress() {
        return connectedDeviceAddress;
    }

    public void setConnectedDeviceAddress(String connectedDeviceAddress) {
        this.connectedDeviceAddress = connectedDeviceAddress;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getResult() {
        return result;
    }

    public String getMacAddress() {
        if (address != null) {
            // Each byte prints as two upper-case hex digits, negatives as their unsigned value;
            // address must hold at least 6 bytes or this throws.
            return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                    address[0], address[1], address[2], address[3], address[4], address[5]);
        }
        return "";
    }

    public String getResultDesc() {
        switch (result) {
            case 0:
                return "鉴权成功";
            case 1:
                return "鉴权失败";
            case 2:
                return "EDR连接已存在";
            case 3:
                return "BLE连接已存在";
        }
        // Any code outside 0 to 3 falls back to the failure text.
        return "鉴权失败";
    }
}
