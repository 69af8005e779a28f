/*
 * Declares the service's operations: every method except setAuthCodeCreator takes a String first
 * and returns an rx Observable of a model type, so callers subscribe to get the reply or the
 * error. Seven parameter models, from BatteryParameter to TurboParameter, can each be both read
 * and written. Every set method, plus restartECU and syncRemoteController, emits ConfigResult. The
 * upgrade calls emit UpgradeResult, except requestUpgrade.
 */
package com.garvatec.ble.toolbox.protocol;

import com.garvatec.ble.AuthCodeCreator;
import com.garvatec.ble.toolbox.protocol.model.BatteryParameter;
import com.garvatec.ble.toolbox.protocol.model.ConfigResult;
import com.garvatec.ble.toolbox.protocol.model.ECUParameter;
import com.garvatec.ble.toolbox.protocol.model.ElectricMachineParameter;
import com.garvatec.ble.toolbox.protocol.model.Fault;
import com.garvatec.ble.toolbox.protocol.model.FirmwareVersion4102;
import com.garvatec.ble.toolbox.protocol.model.GearParameter;
import com.garvatec.ble.toolbox.protocol.model.MotorControllerParameter;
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

public interface Rk410ApiService {
    Observable<UpgradeResult> checkUpgradeFileMD5(String str, UpgradeFirmwareCheck upgradeFirmwareCheck);

    Observable<UpgradeResult> endPackage(String str, UpgradeEndPackage upgradeEndPackage);

    /**
     * find, lock, openBox and unlock all take only the String and emit RemoteControlResult.
     */
    Observable<RemoteControlResult> find(String str);

    Observable<BatteryParameter> getBatteryParameter(String str);

    Observable<ECUParameter> getECUParameter(String str);

    Observable<ElectricMachineParameter> getElectricMachineParameter(String str);

    Observable<Fault> getFault(String str);

    /**
     * Unlike most reads, this takes a second int argument, as getRemoteControllers does.
     */
    Observable<FirmwareVersion4102> getFirmwareVersion(String str, int i);

    Observable<GearParameter> getGearParameter(String str);

    Observable<MotorControllerParameter> getMotorControllerParameter(String str);

    /**
     * Reads a RemainderRangeStatus model, while the matching write, setRemainderRange, takes only
     * a boolean.
     */
    Observable<RemainderRangeStatus> getRemainderRangeStatus(String str);

    Observable<RemoteController> getRemoteControllers(String str, int i);

    Observable<SpeedParameter> getSpeedParameter(String str);

    Observable<TurboParameter> getTurboParameter(String str);

    Observable<VehicleStatus> getVehicleStatus(String str);

    Observable<RemoteControlResult> lock(String str);

    Observable<RemoteControlResult> openBox(String str);

    /**
     * Emits UpgradeRequestResult, the one upgrade call whose reply type is not UpgradeResult.
     */
    Observable<UpgradeRequestResult> requestUpgrade(String str, UpgradeFirmware upgradeFirmware);

    /**
     * Takes no model yet emits ConfigResult, like the setters.
     */
    Observable<ConfigResult> restartECU(String str);

    /**
     * The only member that is void and has no leading String; it hands the service an
     * AuthCodeCreator rather than starting a request.
     */
    void setAuthCodeCreator(AuthCodeCreator authCodeCreator);

    Observable<ConfigResult> setBatteryParameter(String str, BatteryParameter batteryParameter);

    Observable<ConfigResult> setECUParameter(String str, ECUParameter eCUParameter);

    Observable<ConfigResult> setElectricMachineParameter(String str, ElectricMachineParameter electricMachineParameter);

    /**
     * One of two setters, with setRemainderRange, that takes a plain boolean instead of a model
     * object.
     */
    Observable<ConfigResult> setGatewayStatus(String str, boolean enabled);

    Observable<ConfigResult> setGearParameter(String str, GearParameter gearParameter);

    Observable<ConfigResult> setMotorControllerParameter(String str, MotorControllerParameter motorControllerParameter);

    Observable<ConfigResult> setRemainderRange(String str, boolean enabled);

    Observable<ConfigResult> setSpeedParameter(String str, SpeedParameter speedParameter);

    Observable<ConfigResult> setTurboParameter(String str, TurboParameter turboParameter);

    Observable<UpgradeResult> startPackage(String str, UpgradeStartPackage upgradeStartPackage);

    /**
     * Writes a RemoteController and emits ConfigResult; its read side, getRemoteControllers, needs
     * an extra int.
     */
    Observable<ConfigResult> syncRemoteController(String str, RemoteController remoteController);

    /**
     * The only member that takes raw bytes; it emits the same UpgradeResult as startPackage,
     * endPackage and checkUpgradeFileMD5.
     */
    Observable<UpgradeResult> transmitFrameData(String str, byte[] frameData);

    Observable<RemoteControlResult> unlock(String str);
}
