package com.garvatec.ble.toolbox.protocol;

import com.garvatec.ble.AuthCodeCreator;
import com.garvatec.ble.toolbox.protocol.model.BatteryParameter;
import com.garvatec.ble.toolbox.protocol.model.CallAndMsgParameter;
import com.garvatec.ble.toolbox.protocol.model.ConfigResult;
import com.garvatec.ble.toolbox.protocol.model.CustParameter;
import com.garvatec.ble.toolbox.protocol.model.ElectricMachineParameter;
import com.garvatec.ble.toolbox.protocol.model.FirmwareVersion4102;
import com.garvatec.ble.toolbox.protocol.model.GearParameter;
import com.garvatec.ble.toolbox.protocol.model.MotorControllerParameter;
import com.garvatec.ble.toolbox.protocol.model.RK4102ECUParameter;
import com.garvatec.ble.toolbox.protocol.model.RK4102Fault;
import com.garvatec.ble.toolbox.protocol.model.RemainderRangeStatus;
import com.garvatec.ble.toolbox.protocol.model.RemoteControlResult;
import com.garvatec.ble.toolbox.protocol.model.RemoteController;
import com.garvatec.ble.toolbox.protocol.model.SpeedParameter;
import com.garvatec.ble.toolbox.protocol.model.TurboParameter;
import com.garvatec.ble.toolbox.protocol.model.UpgradeEndPackage;
import com.garvatec.ble.toolbox.protocol.model.UpgradeFirmware;
import com.garvatec.ble.toolbox.protocol.model.UpgradeFirmwareCheck;
import com.garvatec.ble.toolbox.protocol.model.UpgradeRequestResult;
import com.garvatec.ble.toolbox.protocol.model.UpgradeResult;
import com.garvatec.ble.toolbox.protocol.model.UpgradeStartPackage;
import com.garvatec.ble.toolbox.protocol.model.VehicleStatus;

import rx.Observable;

/**
 * rk4102协议接口
 */
public interface Rk4102ApiService {
    /**
     * 一键寻车
     *
     * @param vin
     * @return
     */
    Observable<RemoteControlResult> find(String vin);

    /**
     * 车辆解锁
     *
     * @param vin
     * @return
     */
    Observable<RemoteControlResult> unlock(String vin);

    /**
     * 车辆锁车
     *
     * @param vin
     * @return
     */
    Observable<RemoteControlResult> lock(String vin);

    /**
     * 车辆上电
     *
     * @param vin
     * @return
     */
    Observable<RemoteControlResult> powerOn(String vin);

    /**
     * 车辆下电
     *
     * @param vin
     * @return
     */
    Observable<RemoteControlResult> powerOff(String vin);

    /**
     * 开启坐桶
     *
     * @param vin
     * @return
     */
    Observable<RemoteControlResult> openBox(String vin);

    /**
     * 读取ECU参数
     *
     * @param vin
     * @return
     */
    Observable<RK4102ECUParameter> getECUParameter(String vin);

    /**
     * 标定ECU
     *
     * @param vin
     * @param ecuParameter
     * @return
     */
    Observable<ConfigResult> setECUParameter(String vin, RK4102ECUParameter ecuParameter);

    /**
     * 读取电池参数
     *
     * @param vin
     * @return
     */
    Observable<BatteryParameter> getBatteryParameter(String vin);

    /**
     * 标定电池参数
     *
     * @param vin
     * @param batteryParameter
     * @return
     */
    Observable<ConfigResult> setBatteryParameter(String vin, BatteryParameter batteryParameter);

    /**
     * 读取电机控制器参数
     *
     * @param vin
     * @return
     */
    Observable<MotorControllerParameter> getMotorControllerParameter(String vin);

    /**
     * 标定电机控制器参数
     *
     * @param vin
     * @param motorControllerParameter
     * @return
     */
    Observable<ConfigResult> setMotorControllerParameter(String vin, MotorControllerParameter motorControllerParameter);

    /**
     * 读取速度参数
     *
     * @param vin
     * @return
     */
    Observable<SpeedParameter> getSpeedParameter(String vin);

    /**
     * 标定速度参数
     *
     * @param vin
     * @param speedParameter
     * @return
     */
    Observable<ConfigResult> setSpeedParameter(String vin, SpeedParameter speedParameter);

    /**
     * 读取Turbo模式参数
     *
     * @param vin
     * @return
     */
    Observable<TurboParameter> getTurboParameter(String vin);

    /**
     * 标定Turbo模式参数
     *
     * @param vin
     * @param turboParameter
     * @return
     */
    Observable<ConfigResult> setTurboParameter(String vin, TurboParameter turboParameter);


    /**
     * 读取电机参数
     *
     * @param vin
     * @return
     */
    Observable<ElectricMachineParameter> getElectricMachineParameter(String vin);

    /**
     * 标定电机参数
     *
     * @param vin
     * @param electricMachineParameter
     * @return
     */
    Observable<ConfigResult> setElectricMachineParameter(String vin, ElectricMachineParameter electricMachineParameter);

    /**
     * 读取挡位参数
     *
     * @param vin
     * @return
     */
    Observable<GearParameter> getGearParameter(String vin);

    /**
     * 标定挡位参数
     *
     * @param vin
     * @param gearParameter
     * @return
     */
    Observable<ConfigResult> setGearParameter(String vin, GearParameter gearParameter);

    /**
     * 标定客户参数
     *
     * @param vin
     * @param custParameter
     * @return
     */
    Observable<ConfigResult> setCustParameter(String vin, CustParameter custParameter);

    /**
     * 读取客户参数
     *
     * @param vin
     * @return
     */
    Observable<CustParameter> getCustParameter(String vin);

    /**
     * 获取遥控器
     *
     * @param vin
     * @param type
     * @return
     */
    Observable<RemoteController> getRemoteControllers(String vin, int type);

    /**
     * 同步遥控器
     *
     * @param vin
     * @param remoteController
     * @return
     */
    Observable<ConfigResult> syncRemoteController(String vin, RemoteController remoteController);

    /**
     * 剩余续航里程开关
     *
     * @param vin
     * @param open
     * @return
     */
    Observable<ConfigResult> setRemainderRange(String vin, boolean open);

    /**
     * 剩余续航里程状态获取
     *
     * @param vin
     * @return
     */
    Observable<RemainderRangeStatus> getRemainderRangeStatus(String vin);

    /**
     * 网关状态开关
     *
     * @param vin
     * @param open
     * @return
     */
    Observable<ConfigResult> setGatewayStatus(String vin, boolean open);

    /**
     * 获取车辆状态
     *
     * @param vin
     * @return
     */
    Observable<VehicleStatus> getVehicleStatus(String vin);

    /**
     * 设置来电短信提醒
     *
     * @param vin
     * @param callAndMsgParameter
     * @return
     */
    Observable<ConfigResult> setCallAndMsgParameter(String vin, CallAndMsgParameter callAndMsgParameter);

    /**
     * 获取硬件版本,固件版本号
     *
     * @param vin
     * @param hardOrSoft
     * @return
     */
    Observable<FirmwareVersion4102> getFirmwareVersion(String vin, int hardOrSoft);

    /**
     * 读取故障码
     *
     * @param vin
     * @return
     */
    Observable<RK4102Fault> getFault(String vin);

    /**
     * 升级请求
     *
     * @param vin
     * @param upgradeFirmware
     * @return
     */
    Observable<UpgradeRequestResult> requestUpgrade(String vin, UpgradeFirmware upgradeFirmware);

    /**
     * 升级开始包
     *
     * @param vin
     * @param startPackage
     * @return
     */
    Observable<UpgradeResult> startPackage(String vin, UpgradeStartPackage startPackage);

    /**
     * 数据帧传输
     *
     * @param vin
     * @param data
     * @return
     */
    Observable<UpgradeResult> transmitFrameData(String vin, byte[] data);

    /**
     * 升级结束包
     *
     * @param vin
     * @param endPackage
     * @return
     */
    Observable<UpgradeResult> endPackage(String vin, UpgradeEndPackage endPackage);

    /**
     * 固件MD5校验
     *
     * @param vin
     * @param upgradeFirmwareCheck
     * @return
     */
    Observable<UpgradeResult> checkUpgradeFileMD5(String vin, UpgradeFirmwareCheck upgradeFirmwareCheck);

    /**
     * This is the only member that does not return an Observable. It just hands the service the
     * AuthCodeCreator it is to use.
     */
    void setAuthCodeCreator(AuthCodeCreator authCodeCreator);
}
