/*
 * Maps a 16-byte status reply through RkField offsets. Voltage, motor current, controller
 * temperature and speed take two bytes each at offsets 0, 2, 4 and 6. Total mileage takes four
 * bytes at offset 8, charge percentage is at offset 14, and remaining mileage is at offset 15.
 * Offsets 12 and 13 form one 16-bit status word that is split into bit fields: a 2-bit vehicle
 * state and single-bit flags. All values are kept as raw ints with no scaling, and originBytes
 * keeps the payload for toHexString.
 */
package com.garvatec.ble.toolbox.protocol.model;

import com.garvatec.ble.HexUtil;
import com.garvatec.convert.RkField;

/**
 * 车辆状态
 */

public class VehicleStatus {

    /**
     * 电池电压
     * 2byte
     */
    @RkField(length = 2, position = 0)
    private int voltage;

    /**
     * 电机电流
     * 2byte
     */
    @RkField(length = 2, position = 2)
    private int electricCurrent;

    /**
     * 控制器温度
     * 2byte
     */
    @RkField(length = 2, position = 4)
    private int controllerTemperature;

    /**
     * 车辆实时速度
     * 2byte
     */
    @RkField(length = 2, position = 6)
    private int speed;

    /**
     * 总里程
     * 4byte
     */
    @RkField(length = 4, position = 8)
    private int totalMileage;

    /**
     * 百分比电量
     * 1byte
     */
    @RkField(length = 1, position = 14)
    private int percentageOfCharge;

    /**
     * 剩余里程
     * 1byte
     */
    @RkField(length = 1, position = 15)
    private int remainingMileage;

    /**
     * 车辆状态 16bit
     */
    @RkField(bitLength = 2, bitPosition = 0, length = 2, position = 12)
    private int carStatus;

    /**
     * 左转指示灯
     */
    @RkField(bitLength = 1, bitPosition = 2, length = 2, position = 12)
    private int leftTurnIndicator;

    /**
     * 右转指示灯
     */
    @RkField(bitLength = 1, bitPosition = 3, length = 2, position = 12)
    private int rightTurnIndicator;

    /**
     * 尾灯指示灯
     */
    @RkField(bitLength = 1, bitPosition = 4, length = 2, position = 12)
    private int taillightIndicator;

    /**
     * 背景灯
     */
    @RkField(bitLength = 1, bitPosition = 5, length = 2, position = 12)
    private int backgroundLight;

    /**
     * 远光灯
     */
    @RkField(bitLength = 1, bitPosition = 6, length = 2, position = 12)
    private int headlightBeam;

    /**
     * 近光灯
     */
    @RkField(bitLength = 1, bitPosition = 7, length = 2, position = 12)
    private int headlightNearLight;

    /**
     * 喇叭
     */
    @RkField(bitLength = 1, bitPosition = 8, length = 2, position = 12)
    private int horn;

    /**
     * 刹车指示
     */
    @RkField(bitLength = 1, bitPosition = 9, length = 2, position = 12)
    private int brakeIndication;

    /**
     * P档状态
     */
    @RkField(bitLength = 1, bitPosition = 10, length = 2, position = 12)
    private int pstatus;

    /**
     * 电门钥匙
     */
    @RkField(bitLength = 1, bitPosition = 11, length = 2, position = 12)
    private int ksistatus;

    /**
     * 故障指示灯
     */
    @RkField(bitLength = 1, bitPosition = 15, length = 2, position = 12)
    private int faultIndication;


    /**
     * Raw 2-byte value from offsets 0 and 1; no unit conversion happens in this class.
     */
    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public int getElectricCurrent() {
        return electricCurrent;
    }

    public void setElectricCurrent(int electricCurrent) {
        this.electricCurrent = electricCurrent;
    }

    public int getControllerTemperature() {
        return controllerTemperature;
    }

    public void setControllerTemperature(int controllerTemperature) {
        this.controllerTemperature = controllerTemperature;
    }

    /**
     * Raw 2-byte value from offsets 6 and 7, returned as decoded.
     */
    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Four bytes from offsets 8 to 11 packed into one int.
     */
    public int getTotalMileage() {
        return totalMileage;
    }

    public void setTotalMileage(int totalMileage) {
        this.totalMileage = totalMileage;
    }

    /**
     * One byte at offset 14, after the two status-word bytes.
     */
    public int getPercentageOfCharge() {
        return percentageOfCharge;
    }

    public void setPercentageOfCharge(int percentageOfCharge) {
        this.percentageOfCharge = percentageOfCharge;
    }

    public int getRemainingMileage() {
        return remainingMileage;
    }

    public void setRemainingMileage(int remainingMileage) {
        this.remainingMileage = remainingMileage;
    }

    /**
     * Two bits at bitPosition 0 of the status word at offsets 12 and 13, so the value ranges from
     * 0 to 3.
     */
    public int getCarStatus() {
        return carStatus;
    }

    public void setCarStatus(int carStatus) {
        this.carStatus = carStatus;
    }

    /**
     * From here to getKsistatus, each flag is one bit of the same status word at positions 2 to 11
     * in field order, so each returns 0 or 1.
     */
    public int getLeftTurnIndicator() {
        return leftTurnIndicator;
    }

    public void setLeftTurnIndicator(int leftTurnIndicator) {
        this.leftTurnIndicator = leftTurnIndicator;
    }

    public int getRightTurnIndicator() {
        return rightTurnIndicator;
    }

    public void setRightTurnIndicator(int rightTurnIndicator) {
        this.rightTurnIndicator = rightTurnIndicator;
    }

    public int getTaillightIndicator() {
        return taillightIndicator;
    }

    public void setTaillightIndicator(int taillightIndicator) {
        this.taillightIndicator = taillightIndicator;
    }

    public int getBackgroundLight() {
        return backgroundLight;
    }

    public void setBackgroundLight(int backgroundLight) {
        this.backgroundLight = backgroundLight;
    }

    public int getHeadlightBeam() {
        return headlightBeam;
    }

    public void setHeadlightBeam(int headlightBeam) {
        this.headlightBeam = headlightBeam;
    }

    public int getHeadlightNearLight() {
        return headlightNearLight;
    }

    public void setHeadlightNearLight(int headlightNearLight) {
        this.headlightNearLight = headlightNearLight;
    }

    public int getHorn() {
        return horn;
    }

    public void setHorn(int horn) {
        this.horn = horn;
    }

    public int getBrakeIndication() {
        return brakeIndication;
    }

    public void setBrakeIndication(int brakeIndication) {
        this.brakeIndication = brakeIndication;
    }

    public int getPstatus() {
        return pstatus;
    }

    public void setPstatus(int pstatus) {
        this.pstatus = pstatus;
    }

    public int getKsistatus() {
        return ksistatus;
    }

    public void setKsistatus(int ksistatus) {
        this.ksistatus = ksistatus;
    }

    /**
     * Bit 15 of the status word; positions 12 to 14 are not mapped to any field.
     */
    public int getFaultIndication() {
        return faultIndication;
    }

    public void setFaultIndication(int faultIndication) {
        this.faultIndication = faultIndication;
    }

    /**
     * Prints only the decoded fields; the raw payload comes from toHexString.
     */
    @Override
    public String toString() {
        return "VehicleStatus{" +
                "voltage=" + voltage +
                ", electricCurrent=" + electricCurrent +
                ", controllerTemperature=" + controllerTemperature +
                ", speed=" + speed +
                ", totalMileage=" + totalMileage +
                ", percentageOfCharge=" + percentageOfCharge +
                ", remainingMileage=" + remainingMileage +
                ", carStatus=" + carStatus +
                ", leftTurnIndicator=" + leftTurnIndicator +
                ", rightTurnIndicator=" + rightTurnIndicator +
                ", taillightIndicator=" + taillightIndicator +
                ", backgroundLight=" + backgroundLight +
                ", headlightBeam=" + headlightBeam +
                ", headlightNearLight=" + headlightNearLight +
                ", horn=" + horn +
                ", brakeIndication=" + brakeIndication +
                ", pstatus=" + pstatus +
                ", ksistatus=" + ksistatus +
                ", faultIndication=" + faultIndication +
                '}';
    }


    /**
     * Has no RkField mapping; it holds whatever setOriginBytes stored.
     */
    private byte[] originBytes;

    public void setOriginBytes(byte[] originBytes) {
        this.originBytes = originBytes;
    }

    public String toHexString() {
        // There is no null guard here, so an unset buffer is passed to HexUtil.bytesToHex as null.
        return HexUtil.bytesToHex(originBytes);
    }

}
