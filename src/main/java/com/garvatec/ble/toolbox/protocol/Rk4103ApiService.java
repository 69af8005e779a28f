/*
 * Declares an rx-based API where every method except setAuthCodeCreator takes a device address
 * string and returns an Observable that carries one typed result. Getters return parameter, status
 * or fault models. Configuration changes return a ConfigResult, and most setters take a model
 * object. Remote actions such as lock or powerOn return a RemoteControlResult, and the firmware
 * upgrade steps return upgrade result models. The interface itself fixes no order between calls.
 */
package com.garvatec.ble.toolbox.protocol;

import com.garvatec.ble.AuthCodeCreator;
import com.garvatec.ble.toolbox.protocol.model.BatteryParameter;
import com.garvatec.ble.toolbox.protocol.model.CallAndMsgParameter;
import com.garvatec.ble.toolbox.protocol.model.ConfigResult;
import com.garvatec.ble.toolbox.protocol.model.CustParameter;
import com.garvatec.ble.toolbox.protocol.model.ElectricMachineParameter;
import com.garvatec.ble.toolbox.protocol.model.FirmwareVersion;
import com.garvatec.ble.toolbox.protocol.model.GearParameter;
import com.garvatec.ble.toolbox.protocol.model.GpsParameter;
import com.garvatec.ble.toolbox.protocol.model.MotorControllerParameter;
import com.garvatec.ble.toolbox.protocol.model.RK4102ECUParameter;
import com.garvatec.ble.toolbox.protocol.model.RK4103Fault;
import com.garvatec.ble.toolbox.protocol.model.RemainderRangeStatus;
import com.garvatec.ble.toolbox.protocol.model.RemoteControlResult;
import com.garvatec.ble.toolbox.protocol.model.RemoteController;
import com.garvatec.ble.toolbox.protocol.model.SpeedParameter;
import com.garvatec.ble.toolbox.protocol.model.SyncTime;
import com.garvatec.ble.toolbox.protocol.model.TurboParameter;
import com.garvatec.ble.toolbox.protocol.model.UeUDID;
import com.garvatec.ble.toolbox.protocol.model.UpgradeEndPackage;
import com.garvatec.ble.toolbox.protocol.model.UpgradeFirmware;
import com.garvatec.ble.toolbox.protocol.model.UpgradeFirmwareCheck;
import com.garvatec.ble.toolbox.protocol.model.UpgradeRequestResult;
import com.garvatec.ble.toolbox.protocol.model.UpgradeResult;
import com.garvatec.ble.toolbox.protocol.model.UpgradeStartPackage;
import com.garvatec.ble.toolbox.protocol.model.VehicleStatus;

import rx.Observable;

public interface Rk4103ApiService {
    /**
     * Shares the UpgradeResult type with startPackage, transmitFrameData and endPackage, so
     * callers handle a single result model across these upgrade steps.
     */
    Observable<UpgradeResult> checkUpgradeFileMD5(String address, UpgradeFirmwareCheck upgradeFirmwareCheck);

    Observable<ConfigResult> clearTotalMiles(String address);

    Observable<UpgradeResult> endPackage(String address, UpgradeEndPackage upgradeEndPackage);

    Observable<RemoteControlResult> find(String address);

    Observable<RemoteControlResult> forcePowerOff(String address);

    Observable<BatteryParameter> getBatteryParameter(String address);

    Observable<CustParameter> getCustParameter(String address);

    /**
     * Returns RK4102ECUParameter, the same model type that setECUParameter accepts.
     */
    Observable<RK4102ECUParameter> getECUParameter(String address);

    Observable<ElectricMachineParameter> getElectricMachineParameter(String address);

    Observable<RK4103Fault> getFault(String address);

    /**
     * The int type is passed alongside address, and this signature does not constrain its allowed
     * values.
     */
    Observable<FirmwareVersion> getFirmwareVersion(String address, int type);

    /**
     * Returns a GpsParameter, while the matching setter setGatewayStatus takes a parameter string
     * and an enabled flag rather than this model.
     */
    Observable<GpsParameter> getGatewayStatus(String address);

    Observable<GearParameter> getGearParameter(String address);

    Observable<MotorControllerParameter> getMotorControllerParameter(String address);

    Observable<RemainderRangeStatus> getRemainderRangeStatus(String address);

    /**
     * Each call returns a single RemoteController for the given index, so reading several needs
     * one call per index; the valid index range is not declared here.
     */
    Observable<RemoteController> getRemoteControllers(String address, int index);

    Observable<SpeedParameter> getSpeedParameter(String address);

    Observable<TurboParameter> getTurboParameter(String address);

    Observable<UeUDID> getUeUDID(String address, int type);

    Observable<VehicleStatus> getVehicleStatus(String address);

    Observable<RemoteControlResult> lock(String address);

    Observable<RemoteControlResult> openBox(String address);

    Observable<RemoteControlResult> powerOff(String address);

    Observable<RemoteControlResult> powerOn(String address);

    Observable<UpgradeRequestResult> requestUpgrade(String address, UpgradeFirmware upgradeFirmware);

    /**
     * This is the only method that returns void and takes no address; the interface does not say
     * whether it must be called before the other operations.
     */
    void setAuthCodeCreator(AuthCodeCreator authCodeCreator);

    Observable<ConfigResult> setBatteryParameter(String address, BatteryParameter batteryParameter);

    Observable<ConfigResult> setCallAndMsgParameter(String address, CallAndMsgParameter callAndMsgParameter);

    Observable<ConfigResult> setCustParameter(String address, CustParameter custParameter);

    Observable<ConfigResult> setECUParameter(String address, RK4102ECUParameter ecuParameter);

    Observable<ConfigResult> setElectricMachineParameter(String address, ElectricMachineParameter electricMachineParameter);

    /**
     * Unlike the model-based setters, this one takes a raw parameter string and a boolean instead
     * of a model object.
     */
    Observable<ConfigResult> setGatewayStatus(String address, String parameter, boolean enabled);

    Observable<ConfigResult> setGearParameter(String address, GearParameter gearParameter);

    Observable<ConfigResult> setMotorControllerParameter(String address, MotorControllerParameter motorControllerParameter);

    /**
     * Takes only an enabled flag, while getRemainderRangeStatus returns a full
     * RemainderRangeStatus model.
     */
    Observable<ConfigResult> setRemainderRange(String address, boolean enabled);

    Observable<ConfigResult> setSpeedParameter(String address, SpeedParameter speedParameter);

    Observable<ConfigResult> setTurboParameter(String address, TurboParameter turboParameter);

    Observable<UpgradeResult> startPackage(String address, UpgradeStartPackage upgradeStartPackage);

    /**
     * Writes one RemoteController, the same type that getRemoteControllers reads back for each
     * index.
     */
    Observable<ConfigResult> syncRemoteController(String address, RemoteController remoteController);

    Observable<ConfigResult> syncTime(String address, SyncTime syncTime);

    /**
     * Carries raw frame bytes rather than a model object, and the signature places no limit on the
     * array length.
     */
    Observable<UpgradeResult> transmitFrameData(String address, byte[] frameData);

    Observable<RemoteControlResult> unlock(String address);
}
