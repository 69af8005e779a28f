/*
 * Adapts an Rk4102ApiService to the YadeaApiService interface. Most calls forward unchanged to the
 * wrapped service. getFault and getCustParameter map each emitted RK4102 model into its Yadea
 * counterpart, and setCustParameter builds a CustParameter from the Yadea one before forwarding.
 * Fault mapping folds groups of detailed RK4102 flags into single 0/1 Yadea flags. The
 * custom-parameter mapping packs the start and end times as four bytes into one int and unpacks
 * them in the same order on read.
 */
package com.garvatec.ble.toolbox.protocol.custom;

import android.text.TextUtils;

import com.garvatec.ble.AuthCodeCreator;
import com.garvatec.ble.toolbox.protocol.Rk4102ApiService;
import com.garvatec.ble.toolbox.protocol.model.CallAndMsgParameter;
import com.garvatec.ble.toolbox.protocol.model.ConfigResult;
import com.garvatec.ble.toolbox.protocol.model.CustParameter;
import com.garvatec.ble.toolbox.protocol.model.RK4102ECUParameter;
import com.garvatec.ble.toolbox.protocol.model.RK4102Fault;
import com.garvatec.ble.toolbox.protocol.model.RemoteControlResult;
import com.garvatec.ble.toolbox.protocol.model.RemoteController;
import com.garvatec.ble.toolbox.protocol.model.VehicleStatus;
import com.garvatec.ble.toolbox.protocol.model.YadeaCustParameter;
import com.garvatec.ble.toolbox.protocol.model.YadeaFault;
import com.garvatec.convert.util.ByteConvert;

import rx.Observable;
import rx.functions.Func1;

public class YadeaApiServiceImpl implements YadeaApiService {

    /**
     * Every call goes through this service, which is set once in the constructor.
     */
    private Rk4102ApiService rk4102ApiService;

    public YadeaApiServiceImpl(Rk4102ApiService rk4102ApiService) {
        this.rk4102ApiService = rk4102ApiService;
    }

    /**
     * This and the other unmapped calls return the wrapped service's Observable itself, so their
     * results, errors and scheduling are exactly those of rk4102ApiService.
     */
    @Override
    public Observable<RemoteControlResult> lock(String address) {
        return rk4102ApiService.lock(address);
    }

    @Override
    public Observable<RemoteControlResult> unlock(String address) {
        return rk4102ApiService.unlock(address);
    }

    @Override
    public Observable<RemoteControlResult> find(String address) {
        return rk4102ApiService.find(address);
    }

    @Override
    public Observable<RemoteControlResult> powerOn(String address) {
        return rk4102ApiService.powerOn(address);
    }

    @Override
    public Observable<RemoteControlResult> powerOff(String address) {
        return rk4102ApiService.powerOff(address);
    }

    @Override
    public Observable<YadeaFault> getFault(String address) {
        // The mapping runs on each fault the wrapped service emits; errors pass through map
        // untouched.
        return rk4102ApiService.getFault(address).map(new Func1<RK4102Fault, YadeaFault>() {
            @Override
            public YadeaFault call(RK4102Fault fault) {
                return mappingRK4102FaultToYadea(fault);
            }
        });
    }

    @Override
    public Observable<ConfigResult> setCustParameter(String address, YadeaCustParameter yadeaCustParameter) {
        // Vibration type, auto-lock time, auto-park time and horn volume are always sent as fixed
        // values (0, 2, 2, 1). Only lamp support, light delay, gears and timing come from the
        // caller.
        CustParameter custParameter = new CustParameter();
        custParameter.setVibrationType(0);
        custParameter.setAutoLockTime(2);
        custParameter.setAutoParkTime(2);
        custParameter.setHornVolume(1);
        // Lamp support travels as a hex string, so "1f" becomes 31. A null or non-hex string
        // throws NumberFormatException here, before anything is sent.
        custParameter.setThreeColorLampSupport(Integer.parseInt(yadeaCustParameter.getThreeColorLampSupport(), 16));
        custParameter.setDelayCloseLight(yadeaCustParameter.getDelayCloseLight());
        custParameter.setGearsType(yadeaCustParameter.getGearsType());

        byte startH = 0;
        byte startM = 0;
        // A time is used only if it splits into exactly two parts on ':'. For example, "08:30"
        // gives startH 8 and startM 30, while "8:30:00" or an empty string leaves both at 0.
        // Non-numeric parts throw NumberFormatException, and the byte cast keeps only the low 8
        // bits, so 200 becomes -56.
        if (!TextUtils.isEmpty(yadeaCustParameter.getTimingStartTime())
                && yadeaCustParameter.getTimingStartTime().split(":").length == 2) {
            String[] temp = yadeaCustParameter.getTimingStartTime().split(":");
            startH = (byte) Integer.parseInt(temp[0]);
            startM = (byte) Integer.parseInt(temp[1]);
        }
        byte endH = 0;
        byte endM = 0;
        // Same rule as the start time; for example, "22:15" gives endH 22 and endM 15.
        if (!TextUtils.isEmpty(yadeaCustParameter.getTimingEndTime())
                && yadeaCustParameter.getTimingEndTime().split(":").length == 2) {
            String[] temp = yadeaCustParameter.getTimingEndTime().split(":");
            endH = (byte) Integer.parseInt(temp[0]);
            endM = (byte) Integer.parseInt(temp[1]);
        }
        // The byte order is start hour, start minute, end hour, end minute.
        // mappingRK4102CustParameterToYadea reads indexes 0-3 in the same order, so the round trip
        // holds only while ByteConvert.intToBytes reverses bytesToInt.
        custParameter.setTimingOpenTime(ByteConvert.bytesToInt(new byte[]{startH, startM, endH, endM}));
        return rk4102ApiService.setCustParameter(address, custParameter);
    }

    @Override
    public Observable<YadeaCustParameter> getCustParameter(String address) {
        // Each emitted CustParameter is converted back to the Yadea form, undoing the hex and time
        // packing done in setCustParameter.
        return rk4102ApiService.getCustParameter(address).map(new Func1<CustParameter, YadeaCustParameter>() {
            @Override
            public YadeaCustParameter call(CustParameter custParameter) {
                return mappingRK4102CustParameterToYadea(custParameter);
            }
        });
    }

    @Override
    public Observable<ConfigResult> setCallAndMsgParameter(String address, CallAndMsgParameter callAndMsgParameter) {
        return rk4102ApiService.setCallAndMsgParameter(address, callAndMsgParameter);
    }

    @Override
    public Observable<ConfigResult> setECUParameter(String address, RK4102ECUParameter eucParameter) {
        return rk4102ApiService.setECUParameter(address, eucParameter);
    }

    @Override
    public Observable<RK4102ECUParameter> getECUParameter(String address) {
        return rk4102ApiService.getECUParameter(address);
    }

    @Override
    public Observable<VehicleStatus> getVehicleStatus(String address) {
        return rk4102ApiService.getVehicleStatus(address);
    }

    @Override
    public Observable<ConfigResult> syncRemoteController(String address, RemoteController remoteController) {
        return rk4102ApiService.syncRemoteController(address, remoteController);
    }

    @Override
    public void setAuthCodeCreator(AuthCodeCreator authCodeCreator) {
        // The creator is stored only on the wrapped service; this class keeps no copy.
        rk4102ApiService.setAuthCodeCreator(authCodeCreator);
    }

    /**
     * Each merged Yadea flag is 0 only when every RK4102 source feeding it is 0, and 1 otherwise.
     * For example, electric 0 with hall 3 gives electric 1. Status, turned handle and brake handle
     * are copied as they are, without this normalization.
     */
    public YadeaFault mappingRK4102FaultToYadea(RK4102Fault rk4102Fault) {
        YadeaFault yadeaFault = new YadeaFault();
        yadeaFault.setStatus(rk4102Fault.getStatus());
        if (rk4102Fault.getElectric() == 0 && rk4102Fault.getHall() == 0) {
            yadeaFault.setElectric(0);
        } else {
            yadeaFault.setElectric(1);
        }

        // The controller flag covers both the MOS and phase flags.
        if (rk4102Fault.getMos() == 0 && rk4102Fault.getPhase() == 0) {
            yadeaFault.setController(0);
        } else {
            yadeaFault.setController(1);
        }

        yadeaFault.setTurnedHandle(rk4102Fault.getTurnedHandle());
        yadeaFault.setBrakeHandle(rk4102Fault.getBrakeHandle());

        // The atmosphere lamp combines all six background-light flags, both the cb and sc
        // variants.
        if (rk4102Fault.getCbBackgroundLight1() == 0 && rk4102Fault.getCbBackgroundLight2() == 0 && rk4102Fault.getCbBackgroundLight3() == 0 &&
                rk4102Fault.getScBackgroundLight1() == 0 && rk4102Fault.getScBackgroundLight2() == 0 && rk4102Fault.getScBackgroundLight3() == 0) {
            yadeaFault.setAtmosphereLamp(0);
        } else {
            yadeaFault.setAtmosphereLamp(1);
        }

        // Each light, turn signal and the horn below merges its cb and sc flags the same way.
        if (rk4102Fault.getCbNearLight() == 0 && rk4102Fault.getScNearLight() == 0) {
            yadeaFault.setNearLight(0);
        } else {
            yadeaFault.setNearLight(1);
        }

        if (rk4102Fault.getCbBeam() == 0 && rk4102Fault.getScBeam() == 0) {
            yadeaFault.setBeam(0);
        } else {
            yadeaFault.setBeam(1);
        }

        if (rk4102Fault.getCbTaillight() == 0 && rk4102Fault.getScTaillight() == 0) {
            yadeaFault.setDrivingLamp(0);
        } else {
            yadeaFault.setDrivingLamp(1);
        }

        if (rk4102Fault.getCbBrakeLight() == 0 && rk4102Fault.getScBrakeLight() == 0) {
            yadeaFault.setBrakeLight(0);
        } else {
            yadeaFault.setBrakeLight(1);
        }

        if (rk4102Fault.getCbFrontLeftTurn() == 0 && rk4102Fault.getScFrontLeftTurn() == 0) {
            yadeaFault.setFrontLeftTurn(0);
        } else {
            yadeaFault.setFrontLeftTurn(1);
        }

        if (rk4102Fault.getCbFrontRightTurn() == 0 && rk4102Fault.getScFrontRightTurn() == 0) {
            yadeaFault.setFrontRightTurn(0);
        } else {
            yadeaFault.setFrontRightTurn(1);
        }

        if (rk4102Fault.getCbBackLeftTurn() == 0 && rk4102Fault.getScBackLeftTurn() == 0) {
            yadeaFault.setBackLeftTurn(0);
        } else {
            yadeaFault.setBackLeftTurn(1);
        }
        if (rk4102Fault.getCbBackRightTurn() == 0 && rk4102Fault.getScBackRightTurn() == 0) {
            yadeaFault.setBackRightTurn(0);
        } else {
            yadeaFault.setBackRightTurn(1);
        }
        if (rk4102Fault.getCbHornFault() == 0 && rk4102Fault.getScHornFault() == 0) {
            yadeaFault.setHorn(0);
        } else {
            yadeaFault.setHorn(1);
        }

        // The converter flag merges enable control, output over-voltage and output under-voltage.
        if (rk4102Fault.getDcEnableControl() == 0 && rk4102Fault.getDcOutputOverVoltage() == 0 && rk4102Fault.getDcOutputUnderVoltage() == 0) {
            yadeaFault.setConverter(0);
        } else {
            yadeaFault.setConverter(1);
        }

        // Single-source flags are still normalized, so a source value of 2 becomes 1.
        if (rk4102Fault.getOverCharge() == 0) {
            yadeaFault.setBatteryOverCharge(0);
        } else {
            yadeaFault.setBatteryOverCharge(1);
        }

        if (rk4102Fault.getElecChipHighTemperature() == 0) {
            yadeaFault.setElecChipHighTemperature(0);
        } else {
            yadeaFault.setElecChipHighTemperature(1);
        }

        if (rk4102Fault.getElecChipLowTemperature() == 0) {
            yadeaFault.setElecChipLowTemperature(0);
        } else {
            yadeaFault.setElecChipLowTemperature(1);
        }
        // 0 通信正常 1 异常
        if (rk4102Fault.getBle() == 0) {
            // One BLE flag drives both the Bluetooth and the central-controller communication
            // flags.
            yadeaFault.setBtCommunication(0);
            yadeaFault.setCenterControllerCommunication(0);
        } else {
            yadeaFault.setBtCommunication(1);
            yadeaFault.setCenterControllerCommunication(1);
        }

        // 0 通信正常 1 异常
        if (rk4102Fault.getGpsCommunication() == 0) {
            yadeaFault.setGpsCommunication(0);
        } else {
            yadeaFault.setGpsCommunication(1);
        }

        // 0 通信正常 1 异常
        if (rk4102Fault.getGsmSignalAnomaly() == 0) {
            yadeaFault.setGsmNet(0);
        } else {
            yadeaFault.setGsmNet(1);
        }

        // 0 通信正常 1 异常
        if (rk4102Fault.getRcAnomaly() == 0) {
            yadeaFault.setRadioFrequencyCommunication(0);
        } else {
            yadeaFault.setRadioFrequencyCommunication(1);
        }

        // 0 通信正常 1 异常
        if (rk4102Fault.getEcuCommunication() == 0) {
            yadeaFault.setControllerCommunication(0);
        } else {
            yadeaFault.setControllerCommunication(1);
        }

        // 0 通信正常 1 异常
        if (rk4102Fault.getBmsCommunication() == 0) {
            yadeaFault.setBatteryCommunication(0);
        } else {
            yadeaFault.setBatteryCommunication(1);
        }

        // The power manager flag merges short circuit, hardware fault and power-manager
        // communication.
        if (rk4102Fault.getShortCircuit() == 0 && rk4102Fault.getHardwareFault() == 0 && rk4102Fault.getPowerManagerCommunication() == 0) {
            yadeaFault.setPowerManager(0);
        } else {
            yadeaFault.setPowerManager(1);
        }
        return yadeaFault;
    }

    private YadeaCustParameter mappingRK4102CustParameterToYadea(CustParameter custParameter) {
        YadeaCustParameter yadeaCustParameter = new YadeaCustParameter();
        // Written back as lowercase hex without padding, so 31 becomes "1f" and 5 becomes "5", the
        // form setCustParameter parses.
        yadeaCustParameter.setThreeColorLampSupport(Integer.toHexString(custParameter.getThreeColorLampSupport()));
        yadeaCustParameter.setDelayCloseLight(custParameter.getDelayCloseLight());
        yadeaCustParameter.setGearsType(custParameter.getGearsType());
        byte[] bytes = ByteConvert.intToBytes(custParameter.getTimingOpenTime());
        // Each byte prints as two decimal digits, so bytes 8, 30, 22 and 15 give a start of
        // "08:30" and an end of "22:15". A negative byte prints with its sign, such as "-56".
        yadeaCustParameter.setTimingStartTime(String.format("%02d", bytes[0]) + ":" + String.format("%02d", bytes[1]));
        yadeaCustParameter.setTimingEndTime(String.format("%02d", bytes[2]) + ":" + String.format("%02d", bytes[3]));
        return yadeaCustParameter;
    }

}
