/*
 * Represents one bike from a server reply by copying a JSONObject into typed fields once, at
 * construction, and then serving them through getters and setters. Setters change only these
 * fields, while the source object is kept as given and is what toString prints, so the two can
 * differ after any setter runs. The BLE command stays raw text until parseBleCommand turns it into
 * a JSONObject, and toLatLng pairs the coordinates for the map.
 */
package com.quariria.customer.bean;

import com.amap.api.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class BikeInfo{


    private String gpsId;
    private String carNum;
    private String bleInfo;
    private String bleCommand;

    private double longitude;
    private double latitude;
    private double dayPrice;
    /**
     * Not read from the JSON, so it is 0.0 until setExtraPrice runs.
     */
    private double extraPrice;

    private int rssi;
    private int unitMinute;
    private int unitPrice;
    private int mileRange;

    private int electricQuantity;
    private int carType;

    private int gpsStatus;
    private int gpsType;
    private int lockStatus;

    private int status;
    private int schoolId;
    private int bleType;
    private int offlineFlag;
    private String bleName;
    private String deviceName;
    private long nowTime;
    private long gpsUpdateTime;

    /**
     * Never written after construction; toString returns its text.
     */
    private JSONObject json;

    /**
     * Uses the org.json opt getters, so absent keys never throw: ints and longs become 0, strings
     * become empty text and doubles become NaN, so a reply without coordinates gives NaN latitude
     * and longitude. A null json throws NullPointerException on the first read.
     */
    public BikeInfo(JSONObject json) {
        this.json = json;

        unitPrice = json.optInt("unitPrice");
        mileRange = json.optInt("mileRange");
        rssi = json.optInt("rssi");
        // A missing dayPrice is NaN, not 0, so any sum that uses it is also NaN.
        dayPrice = json.optDouble("dayPrice");
        gpsId = json.optString("gpsId");
        longitude = json.optDouble("longitude");
        latitude = json.optDouble("latitude");
        carNum = json.optString("carNum");
        bleInfo = json.optString("bleInfo");
        // The JSON key is bleCommond, not bleCommand.
        bleCommand = json.optString("bleCommond");
        // Both times are read as longs; a missing key or a non-numeric value gives 0.
        nowTime = json.optLong("nowTime");
        electricQuantity = json.optInt("electricQuantity");
        carType = json.optInt("carType");
        lockStatus = json.optInt("lockStatus");
        schoolId = json.optInt("schoolId");
        gpsStatus = json.optInt("gpsStatus");
        gpsType = json.optInt("gpsType");
        gpsUpdateTime = json.optLong("gpsUpdateTime");
        unitMinute = json.optInt("unitMinute");
        status = json.optInt("status");
        // 2 = opened through FastBle, 3 = through the garvatec Rk4103 service; a type 2 bike with
        // no bleName is GPS-only. bleName is the name the bike advertises (type 3: also the auth
        // key), deviceName the name a type 3 bike advertises.
        bleType = json.optInt("bleType");
        bleName = json.optString("bleName");
        deviceName = json.optString("deviceName");
        offlineFlag = json.optInt("offlineFlag");
    }

    @Override
    public String toString() {
        // Gives the JSON as received, not the current field values: after setLockStatus(1) on a
        // bike read with lockStatus 0, toString still shows 0.
        return json.toString();
    }

    public int getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(int unitPrice) {
        this.unitPrice = unitPrice;
    }

    public int getMileRange() {
        return mileRange;
    }

    public void setMileRange(int mileRange) {
        this.mileRange = mileRange;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public double getDayPrice() {
        return dayPrice;
    }

    public void setDayPrice(double dayPrice) {
        this.dayPrice = dayPrice;
    }

    public String getGpsId() {
        return gpsId;
    }

    public void setGpsId(String gpsId) {
        this.gpsId = gpsId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getCarNum() {
        return carNum;
    }

    public void setCarNum(String carNum) {
        this.carNum = carNum;
    }

    public String getBleInfo() {
        return bleInfo;
    }

    public void setBleInfo(String bleInfo) {
        this.bleInfo = bleInfo;
    }

    // Falls back to an empty object when the stored command is not valid JSON
    public JSONObject parseBleCommand() {
        // Parses afresh on every call and returns a new object, so edits to the result are lost;
        // to change the command, call setBleCommand with new text.
        try {
            return new JSONObject(bleCommand);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
            return new JSONObject();
        }
    }

    public void setBleCommand(String bleCommand) {
        this.bleCommand = bleCommand;
    }

    public double getExtraPrice() {
        return extraPrice;
    }

    public void setExtraPrice(double extraPrice) {
        this.extraPrice = extraPrice;
    }

    public long getNowTime() {
        return nowTime;
    }

    public void setNowTime(long nowTime) {
        this.nowTime = nowTime;
    }

    public int getElectricQuantity() {
        return electricQuantity;
    }

    public void setElectricQuantity(int electricQuantity) {
        this.electricQuantity = electricQuantity;
    }

    public int getCarType() {
        return carType;
    }

    public void setCarType(int carType) {
        this.carType = carType;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public int getGpsStatus() {
        return gpsStatus;
    }

    public void setGpsStatus(int gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    public int getGpsType() {
        return gpsType;
    }

    public void setGpsType(int gpsType) {
        this.gpsType = gpsType;
    }

    public long getGpsUpdateTime() {
        return gpsUpdateTime;
    }

    public void setGpsUpdateTime(long gpsUpdateTime) {
        this.gpsUpdateTime = gpsUpdateTime;
    }

    public int getUnitMinute() {
        return unitMinute;
    }

    public void setUnitMinute(int unitMinute) {
        this.unitMinute = unitMinute;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Latitude goes first, although the fields are declared longitude first; NaN from a missing
     * key is passed on unchanged.
     */
    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * This getter and the three below have no setters, so bleType, bleName, deviceName and
     * offlineFlag keep their constructor values for the object's life.
     */
    public int getBleType() {
        return bleType;
    }

    public String getBleName() {
        return bleName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getOfflineFlag() {
        return offlineFlag;
    }
}
