/*
 * Turns each vehicle command, parameter read or write, and firmware-upgrade step into one BLE
 * request, and exposes it as an RxJava 1 Observable. That Observable emits a single parsed model
 * and completes, or fails through onError. Each Observable-returning method follows one path on
 * subscription: it builds the target string with BleAddressBuilder, builds the bytes to write if
 * any, links the subscriber to the request's success and error listeners, and installs a parser
 * that mostly maps reply bytes onto a model with RkFieldConverter. It then records the request in
 * the shared map and adds it to the RequestQueue. The map key is fixed when the method is called,
 * and the doOnUnsubscribe hook uses it to cancel a request still waiting for its reply and to drop
 * the entry. The creator stored by setAuthCodeCreator is read at subscription time and attached to
 * each request built from then on.
 */
package com.garvatec.ble.toolbox.protocol;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garvatec.ble.AuthCodeCreator;
import com.garvatec.ble.BleAddressBuilder;
import com.garvatec.ble.DefaultRetryPolicy;
import com.garvatec.ble.PacketUtils;
import com.garvatec.ble.ParseError;
import com.garvatec.ble.RequestQueue;
import com.garvatec.ble.Response;
import com.garvatec.ble.toolbox.BleRequest;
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
import com.garvatec.convert.RkFieldConverter;
import com.garvatec.convert.exception.FieldConvertException;
import com.garvatec.convert.exception.RkFieldException;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * One instance serves any number of devices and calls. Its only state is the request map, the call
 * counter, the queue and the auth code creator. Each request is told apart by its own key, not by
 * any per-device field.
 */
public class Rk410ApiServiceImpl implements Rk410ApiService {
    // pending requests by key, cancelled when the caller unsubscribes
    private final HashMap<String, BleRequest<?>> allRequest = new HashMap<>();
    // numbers the calls, so two calls for one address in the same millisecond get their own keys
    private final AtomicLong callCount = new AtomicLong();
    /**
     * The class only ever calls add on this queue. Everything after that, up to a listener or the
     * parser being called, happens outside this class.
     */
    private RequestQueue mRequestQueue;
    /**
     * Stays null until setAuthCodeCreator runs. It is read inside each OnSubscribe, not when a
     * method is called, so a creator set between calling a method and subscribing is still picked
     * up.
     */
    private AuthCodeCreator mAuthCodeCreator;

    /**
     * Takes only the queue. Until setAuthCodeCreator is called, every request built here is given
     * a null creator.
     */
    public Rk410ApiServiceImpl(RequestQueue mRequestQueue) {
        this.mRequestQueue = mRequestQueue;
    }

    /**
     * Writes key-function data built from 0 to the SPIRIT_KEYFUNC characteristic and emits the
     * parsed RemoteControlResult once before completing. Calling the method only fixes the request
     * key; nothing is built or sent until the Observable is subscribed. unlock, find and openBox
     * repeat this method line for line except for the value given to buildKeyFuncData.
     */
    @Override
    public Observable<RemoteControlResult> lock(String deviceAddress) {
        // The key is built once, when lock is called, from the address and the call's number:
        // address "AA" as the 12th call gives "AA12". Every subscription to the returned
        // Observable uses this same key for its put and its cleanup, because the key is captured
        // by both closures.
        final String requestId = deviceAddress + callCount.incrementAndGet();
        // just followed by flatMap postpones all request building to subscription. Each
        // subscription runs the OnSubscribe below again and makes a new BleRequest, while the key
        // from the line above stays the same for all of them.
        return Observable
                .just(deviceAddress)
                .flatMap(new Func1<String, Observable<RemoteControlResult>>() {
                    @Override
                    public Observable<RemoteControlResult> call(final String address) {
                        // Observable.create passes in the raw subscriber, so only the listener,
                        // the error listener and the parser below can end this stream. If none of
                        // them fires, the subscriber waits until it unsubscribes.
                        return Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
                            @Override
                            public void call(final Subscriber<? super RemoteControlResult> subscriber) {
                                // Combines the device address with the service and characteristic
                                // constants into the string BleRequest receives as its URL. The
                                // four key-function methods are the only ones that target
                                // SPIRIT_KEYFUNC.
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);
                                // The 0 passed here is the only input that changes between lock,
                                // unlock, find and openBox. buildKeyFuncData turns it into the
                                // bytes written.
                                byte[] data = PacketUtils.buildKeyFuncData(0);
                                Response.Listener<RemoteControlResult> listener = new Response.Listener<RemoteControlResult>() {
                                    @Override
                                    public void onResponse(RemoteControlResult response) {
                                        // One onNext then onCompleted makes the stream
                                        // single-valued. Under subscribe(), the completion also
                                        // unsubscribes, which runs the cleanup hook at the end of
                                        // this chain.
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                // Errors the request reports are passed to the subscriber
                                // unchanged. Only field-mapping failures in the parser below are
                                // wrapped, in ParseError.
                                Response.ErrorListener errorLister = subscriber::onError;
                                // The first argument is 1 here and in every other method except
                                // getVehicleStatus and getFault, which pass 0 and no data.
                                BleRequest<RemoteControlResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                // Uses the creator held at subscription time. The request keeps
                                // that reference even if setAuthCodeCreator later stores another
                                // one.
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                // The parser maps the raw reply bytes onto a new
                                // RemoteControlResult. Here the whole result array is mapped; the
                                // get methods that write to SPIRIT_WRT_PARAM strip it with
                                // extractPayload first.
                                request.setResponseDataParser(response -> {
                                    RemoteControlResult entity = null;
                                    try {
                                        entity = RkFieldConverter.bytes2entity(new RemoteControlResult(), response.result);
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        // A mapping failure is logged and then reported straight
                                        // to the subscriber as a ParseError from inside the
                                        // parser. The error therefore reaches the caller even
                                        // though the parser itself returns normally.
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    // Null when conversion failed; otherwise the entity that
                                    // bytes2entity filled.
                                    return entity;
                                });
                                // The entry goes in before the request is queued so that cleanup,
                                // whether from a fast reply or an early unsubscribe, can always
                                // find it. Queuing first could let cleanup run before the put and
                                // leave a finished request in the map.
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                // From here on the request leaves this class. Its result comes
                                // back only through the listener, the error listener or the
                                // parser.
                                mRequestQueue.add(request);
                            }
                        });
                    }
                }).doOnUnsubscribe(new Action0() {
                    // Runs once the downstream subscriber unsubscribes: either after cancelling
                    // early or, under subscribe(), right after onCompleted or onError. The key it
                    // looks up is the one captured when lock was called.
                    @Override
                    public void call() {
                        // Takes the same lock as the put, so a lookup and removal cannot
                        // interleave with a registration on another thread.
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            // The entry is missing when the subscriber unsubscribed before the
                            // OnSubscribe reached the put, or when an earlier cleanup for the same
                            // key already removed it.
                            if (request != null) {
                                // Only a request still waiting for its reply is cancelled. One
                                // whose reply was already delivered is left as is, so the cleanup
                                // that follows normal completion does not cancel finished work.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                // Removed whether or not it was cancelled, so the map does not
                                // keep requests whose subscribers have gone.
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Same request pipeline as lock, but sends key-function data built from 0x11 instead of 0. It
     * parses the reply into the same RemoteControlResult type.
     */
    @Override
    public Observable<RemoteControlResult> unlock(String deviceAddress) {
        // Draws its number from the counter every method shares. If lock is called first on
        // address AA it gets AA1, and unlock called next gets AA2, so each method's cleanup
        // reaches only its own request.
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable
                .just(deviceAddress)
                .flatMap(new Func1<String, Observable<RemoteControlResult>>() {
                    @Override
                    public Observable<RemoteControlResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
                            @Override
                            public void call(final Subscriber<? super RemoteControlResult> subscriber) {
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);
                                // 0x11 is the only value here that differs from lock; the
                                // characteristic, the parser and the cleanup are the same.
                                byte[] data = PacketUtils.buildKeyFuncData(0x11);
                                Response.Listener<RemoteControlResult> listener = new Response.Listener<RemoteControlResult>() {
                                    @Override
                                    public void onResponse(RemoteControlResult response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                // If the write or the reply fails, the subscriber gets onError and
                                // no value. The hook below then cancels the request if
                                // hasHadResponseDelivered is still false at that point.
                                Response.ErrorListener errorLister = subscriber::onError;
                                BleRequest<RemoteControlResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    RemoteControlResult entity = null;
                                    try {
                                        entity = RkFieldConverter.bytes2entity(new RemoteControlResult(), response.result);
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                // Each subscription queues its own new request, so subscribing
                                // twice to one unlock Observable sends the data twice.
                                mRequestQueue.add(request);
                            }
                        });
                    }
                }).doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // hasHadResponseDelivered decides between cancelling and only
                                // forgetting. After a delivered reply, only the map entry is
                                // removed.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Same pipeline as lock and unlock: it writes key-function data built from 0x01 to
     * SPIRIT_KEYFUNC and emits one RemoteControlResult.
     */
    @Override
    public Observable<RemoteControlResult> find(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable
                .just(deviceAddress)
                .flatMap(new Func1<String, Observable<RemoteControlResult>>() {
                    @Override
                    public Observable<RemoteControlResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
                            @Override
                            public void call(final Subscriber<? super RemoteControlResult> subscriber) {
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);
                                // 0x01 is the only payload input that sets find apart from lock,
                                // unlock and openBox.
                                byte[] data = PacketUtils.buildKeyFuncData(0x01);
                                Response.Listener<RemoteControlResult> listener = new Response.Listener<RemoteControlResult>() {
                                    @Override
                                    public void onResponse(RemoteControlResult response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorLister = subscriber::onError;
                                // Built fresh on every subscription from the address just emitted
                                // by just(deviceAddress), so the request always targets the
                                // address the method was called with.
                                BleRequest<RemoteControlResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    RemoteControlResult entity = null;
                                    try {
                                        // Only reply bytes that RkFieldConverter can map onto
                                        // RemoteControlResult produce a value. Anything it rejects
                                        // with one of the three caught exception types ends the
                                        // stream with ParseError instead.
                                        entity = RkFieldConverter.bytes2entity(new RemoteControlResult(), response.result);
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                // The key-function methods have no try around these steps. The
                                // methods that serialise a model argument do, because entity2bytes
                                // can throw before anything is queued.
                                mRequestQueue.add(request);
                            }
                        });
                    }
                }).doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            // If find's reply was delivered before a late unsubscribe, cancel is
                            // skipped because the reply has already reached the listener.
                            if (request != null) {
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Same pipeline as the other three key-function methods, writing data built from 0x02. All
     * four share SPIRIT_KEYFUNC, while every other method here targets SPIRIT_SYNCDATA,
     * SPIRIT_FAULTDATA, SPIRIT_WRT_PARAM, SPIRIT_UEUPGRADE or SPIRIT_UEUPGRADE_DATA.
     */
    @Override
    public Observable<RemoteControlResult> openBox(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable
                .just(deviceAddress)
                .flatMap(new Func1<String, Observable<RemoteControlResult>>() {
                    @Override
                    public Observable<RemoteControlResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
                            @Override
                            public void call(final Subscriber<? super RemoteControlResult> subscriber) {
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);
                                // 0x02 is the only payload input that differs from lock, unlock
                                // and find.
                                byte[] data = PacketUtils.buildKeyFuncData(0x02);
                                Response.Listener<RemoteControlResult> listener = new Response.Listener<RemoteControlResult>() {
                                    @Override
                                    public void onResponse(RemoteControlResult response) {
                                        // Emits the object the parser produced for this reply and
                                        // then ends the stream, so a subscriber never sees more
                                        // than one openBox result.
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorLister = subscriber::onError;
                                BleRequest<RemoteControlResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    RemoteControlResult entity = null;
                                    try {
                                        entity = RkFieldConverter.bytes2entity(new RemoteControlResult(), response.result);
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    // The map now holds this request until the subscriber
                                    // unsubscribes and the hook below removes it.
                                    allRequest.put(requestId, request);
                                }
                                mRequestQueue.add(request);
                            }
                        });
                    }
                }).doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // When an openBox subscription is dropped before the reply
                                // arrives, this is the point where the queued request is
                                // cancelled.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Reads vehicle status from the SPIRIT_SYNCDATA characteristic without writing any data, and
     * emits one VehicleStatus mapped from the raw reply. Apart from the characteristic and the
     * target type, it is built exactly like getFault.
     */
    @Override
    public Observable<VehicleStatus> getVehicleStatus(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        // The key is fixed here as in the other methods. For example, the seventh call on address
        // AA gives AA7, whichever method made the six before it.
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<VehicleStatus>>() {
                    @Override
                    public Observable<VehicleStatus> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<VehicleStatus>() {
                            @Override
                            public void call(final Subscriber<? super VehicleStatus> subscriber) {
                                // SPIRIT_SYNCDATA is targeted only by this method.
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_SYNCDATA);
                                Response.Listener<VehicleStatus> listener = new Response.Listener<VehicleStatus>() {
                                    @Override
                                    public void onResponse(VehicleStatus response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorListener = subscriber::onError;
                                // The first argument is 0 and the data null. Together with
                                // getFault, these are the only requests here that pass no bytes;
                                // every other method passes 1 with built or supplied data.
                                BleRequest<VehicleStatus> request = new BleRequest<>(0, requestUrl, null, listener, errorListener);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    VehicleStatus entity = null;
                                    try {
                                        // The whole result is mapped with no extractPayload step,
                                        // in the same way as the key-function replies.
                                        entity = RkFieldConverter.bytes2entity(new VehicleStatus(), response.result);
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                // Registered under the address-plus-number key, which the hook
                                // below uses to cancel or forget this read.
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                mRequestQueue.add(request);
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // A status read abandoned before its reply is cancelled here; if
                                // the reply already arrived, only the entry goes.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the SPIRIT_FAULTDATA characteristic with no written data and emits one Fault mapped
     * from the whole reply, following getVehicleStatus step for step.
     */
    @Override
    public Observable<Fault> getFault(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<Fault>>() {
                    @Override
                    public Observable<Fault> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<Fault>() {
                            @Override
                            public void call(final Subscriber<? super Fault> subscriber) {
                                // The only two differences from getVehicleStatus are this
                                // characteristic and the Fault type used in the parser below.
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_FAULTDATA);
                                Response.Listener<Fault> listener = new Response.Listener<Fault>() {
                                    @Override
                                    public void onResponse(Fault response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorListener = subscriber::onError;
                                // 0 and null data again, as in getVehicleStatus, so this request
                                // carries nothing to write.
                                BleRequest<Fault> request = new BleRequest<>(0, requestUrl, null, listener, errorListener);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    Fault entity = null;
                                    try {
                                        // Fault is created empty and filled field by field from
                                        // the reply bytes by RkFieldConverter. A reply that does
                                        // not fit its fields produces ParseError.
                                        entity = RkFieldConverter.bytes2entity(new Fault(), response.result);
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                // Queued after the put, for the same reason as in lock: cleanup
                                // must be able to find the entry however fast the reply comes.
                                mRequestQueue.add(request);
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // cancel runs at most once per key, since the entry is removed
                                // straight after and any later cleanup for this key finds nothing.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });

    }

    /**
     * Asks for a firmware version by writing parameter data built from 0x00, 0xF1 and one byte
     * taken from type to SPIRIT_WRT_PARAM. It then emits one FirmwareVersion4102 mapped from the
     * reply's payload. type is captured by the OnSubscribe, so every subscription sends the same
     * byte.
     */
    @Override
    public Observable<FirmwareVersion4102> getFirmwareVersion(String deviceAddress, final int type) {
        // A plain address-plus-number key, with no method prefix and no type in it, unlike
        // getRemoteControllers.
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<FirmwareVersion4102>>() {
                    @Override
                    public Observable<FirmwareVersion4102> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<FirmwareVersion4102>() {
                            @Override
                            public void call(final Subscriber<? super FirmwareVersion4102> subscriber) {
                                // All the parameter get and set methods, and restartECU, share
                                // SPIRIT_WRT_PARAM. What sets them apart is the arguments given to
                                // buildParamData.
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                // The cast keeps only the low eight bits of type. For example, 3
                                // becomes 0x03, while 300 becomes 44 because 300 - 256 = 44, so
                                // values above 255 wrap rather than fail.
                                byte[] data = PacketUtils.buildParamData(0x00, 0xF1, new byte[]{(byte) type});
                                Response.Listener<FirmwareVersion4102> listener = new Response.Listener<FirmwareVersion4102>() {
                                    @Override
                                    public void onResponse(FirmwareVersion4102 response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorLister = subscriber::onError;
                                BleRequest<FirmwareVersion4102> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    FirmwareVersion4102 entity = null;
                                    try {
                                        // extractPayload runs first, so only the part of the
                                        // result it returns, not the whole result array, is mapped
                                        // onto FirmwareVersion4102. Every get method that writes
                                        // to SPIRIT_WRT_PARAM parses this way.
                                        entity = RkFieldConverter.bytes2entity(new FirmwareVersion4102(), PacketUtils.extractPayload(response.result));
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                // Handed to the queue only after the put above, so an early
                                // unsubscribe can always cancel it.
                                mRequestQueue.add(request);
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // Because the entry is removed right after, a second unsubscribe
                                // for this key finds nothing and does nothing.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });

    }

    /**
     * Writes a RemoteController to the device as parameter data built from 0x01, 0x0C and the
     * model's bytes, and emits the device's ConfigResult. It shares 0x0C with
     * getRemoteControllers, which passes 0x00 instead of 0x01.
     */
    @Override
    public Observable<ConfigResult> syncRemoteController(String deviceAddress, final RemoteController remoteController) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ConfigResult>>() {
                    @Override
                    public Observable<ConfigResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                            @Override
                            public void call(final Subscriber<? super ConfigResult> subscriber) {
                                // The try covers building as well as queuing, because entity2bytes
                                // can throw while serialising the model. Any exception then goes
                                // to onError instead of escaping the OnSubscribe, and nothing is
                                // registered or queued.
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // The model is serialised at subscription time, not when the
                                    // method is called, so changes made to remoteController in
                                    // between are what gets sent.
                                    byte[] data = PacketUtils.buildParamData(0x01, 0x0C, RkFieldConverter.entity2bytes(remoteController));
                                    Response.Listener<ConfigResult> listener = new Response.Listener<ConfigResult>() {
                                        @Override
                                        public void onResponse(ConfigResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ConfigResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ConfigResult entity = null;
                                        try {
                                            // Set replies are mapped whole onto ConfigResult,
                                            // without the extractPayload step that the get methods
                                            // use.
                                            entity = RkFieldConverter.bytes2entity(new ConfigResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    // Reached only when every building step above succeeded; an
                                    // exception earlier in the try skips both the put and the add.
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // Catches failures before or during queuing. Failures after
                                    // queuing arrive through the error listener or the parser
                                    // instead.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // A setting whose reply already arrived is not cancelled; only an
                                // unanswered one is.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });

    }

    /**
     * Reads one remote-controller entry. It writes parameter data built from 0x00, 0x0C and one
     * byte from index, then emits the RemoteController mapped from the reply's payload.
     */
    @Override
    public Observable<RemoteController> getRemoteControllers(String deviceAddress, final int index) {
        // Unlike the other keys, this one has a method-name prefix and the index appended. For
        // example, "getRemoteControllers" + "AA" + 12 + "-" + 2 gives "getRemoteControllersAA12-2".
        final String requestId = "getRemoteControllers" + deviceAddress + callCount.incrementAndGet() + "-" + index;
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<RemoteController>>() {
                    @Override
                    public Observable<RemoteController> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<RemoteController>() {
                            @Override
                            public void call(final Subscriber<? super RemoteController> subscriber) {
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                // Each get method that calls buildParamData passes 0x00 first,
                                // while its matching set method passes 0x01 with the same second
                                // value, here 0x0C as in syncRemoteController. The cast keeps the
                                // low byte of index, so index 2 sends 0x02 and index 258 also
                                // sends 0x02.
                                byte[] data = PacketUtils.buildParamData(0x00, 0x0C, new byte[]{(byte) index});
                                Response.Listener<RemoteController> listener = new Response.Listener<RemoteController>() {
                                    @Override
                                    public void onResponse(RemoteController response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorLister = subscriber::onError;
                                BleRequest<RemoteController> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    RemoteController entity = null;
                                    try {
                                        // The same model type that syncRemoteController serialises
                                        // is filled here from the extracted payload.
                                        entity = RkFieldConverter.bytes2entity(new RemoteController(), PacketUtils.extractPayload(response.result));
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                // Stored under the prefixed key built above; the cleanup hook
                                // looks up exactly that string.
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                mRequestQueue.add(request);
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // Reading several indexes means several subscriptions, each with
                                // its own key, so cancelling one leaves the others running.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });

    }


    /**
     * Writes the display flag as parameter data built from 0x01, 0x0F and the encoded boolean, and
     * emits the ConfigResult from the reply. getRemainderRangeStatus reads the same 0x0F setting
     * back.
     */
    @Override
    public Observable<ConfigResult> setRemainderRange(final String deviceAddress, final boolean display) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ConfigResult>>() {
                    @Override
                    public Observable<ConfigResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                            @Override
                            public void call(final Subscriber<? super ConfigResult> subscriber) {
                                // Wrapped in try like the other set methods, so an exception while
                                // encoding the flag or building the packet ends the stream through
                                // onError.
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // The boolean goes through encodeBoolean and then toByteArray
                                    // to become the bytes written. setGatewayStatus encodes its
                                    // flag the same way.
                                    byte[] data = PacketUtils.buildParamData(0x01, 0x0F, PacketUtils.toByteArray(PacketUtils.encodeBoolean(display)));
                                    Response.Listener<ConfigResult> listener = new Response.Listener<ConfigResult>() {
                                        @Override
                                        public void onResponse(ConfigResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ConfigResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ConfigResult entity = null;
                                        try {
                                            // The reply is mapped whole onto ConfigResult, as for
                                            // every set method.
                                            entity = RkFieldConverter.bytes2entity(new ConfigResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // The exception is passed on as it is, not wrapped in
                                    // ParseError as reply-mapping failures are.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the 0x0F setting back. It writes parameter data built from 0x00, 0x0F and no extra
     * bytes, and emits a RemainderRangeStatus mapped from the reply's payload.
     */
    @Override
    public Observable<RemainderRangeStatus> getRemainderRangeStatus(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<RemainderRangeStatus>>() {
                    @Override
                    public Observable<RemainderRangeStatus> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<RemainderRangeStatus>() {
                            @Override
                            public void call(final Subscriber<? super RemainderRangeStatus> subscriber) {
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                // A null third argument means only the two leading values are
                                // given to buildParamData. The other parameter reads here do the
                                // same, except getFirmwareVersion and getRemoteControllers, which
                                // add one byte.
                                byte[] data = PacketUtils.buildParamData(0x00, 0x0F, null);
                                Response.Listener<RemainderRangeStatus> listener = new Response.Listener<RemainderRangeStatus>() {
                                    @Override
                                    public void onResponse(RemainderRangeStatus response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorLister = subscriber::onError;
                                BleRequest<RemainderRangeStatus> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    RemainderRangeStatus entity = null;
                                    try {
                                        // Mapped from the extracted payload, as in the other
                                        // parameter reads, and not from the whole result as in
                                        // setRemainderRange.
                                        entity = RkFieldConverter.bytes2entity(new RemainderRangeStatus(), PacketUtils.extractPayload(response.result));
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                mRequestQueue.add(request);
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // Unsubscribing before the reply cancels this read; after delivery
                                // the hook only forgets it.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });

    }

    /**
     * Serialises a BatteryParameter and writes it as parameter data built from 0x01 and 0x03, then
     * emits the ConfigResult from the reply. getBatteryParameter reads 0x03 back into the same
     * type.
     */
    @Override
    public Observable<ConfigResult> setBatteryParameter(final String deviceAddress, final BatteryParameter batteryParameter) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ConfigResult>>() {
                    @Override
                    public Observable<ConfigResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                            @Override
                            public void call(final Subscriber<? super ConfigResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // entity2bytes runs inside the try, so a model that
                                    // RkFieldConverter cannot serialise ends the stream with that
                                    // exception, and no request is registered.
                                    byte[] data = PacketUtils.buildParamData(0x01, 0x03, RkFieldConverter.entity2bytes(batteryParameter));
                                    Response.Listener<ConfigResult> listener = new Response.Listener<ConfigResult>() {
                                        @Override
                                        public void onResponse(ConfigResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ConfigResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ConfigResult entity = null;
                                        try {
                                            // Whole-result mapping, the same as every set reply;
                                            // only the get methods strip the reply with
                                            // extractPayload.
                                            entity = RkFieldConverter.bytes2entity(new ConfigResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // The build exception reaches the subscriber unwrapped, while
                                    // a reply that fails to map arrives as ParseError.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // Cancelling only undelivered requests means a set that the device
                                // already answered is never cancelled by the completion cleanup.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the 0x03 setting. It writes parameter data built from 0x00, 0x03 and nothing else, and
     * emits a BatteryParameter mapped from the reply's payload, the same type that
     * setBatteryParameter serialises.
     */
    @Override
    public Observable<BatteryParameter> getBatteryParameter(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<BatteryParameter>>() {
                    @Override
                    public Observable<BatteryParameter> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<BatteryParameter>() {
                            @Override
                            public void call(final Subscriber<? super BatteryParameter> subscriber) {
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                // 0x00 first and 0x03 second, the read counterpart of
                                // setBatteryParameter's 0x01 and 0x03.
                                byte[] data = PacketUtils.buildParamData(0x00, 0x03, null);
                                Response.Listener<BatteryParameter> listener = new Response.Listener<BatteryParameter>() {
                                    @Override
                                    public void onResponse(BatteryParameter response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorLister = subscriber::onError;
                                BleRequest<BatteryParameter> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    BatteryParameter entity = null;
                                    try {
                                        // The result type matches the setter's argument, so a
                                        // value read here can be passed to setBatteryParameter.
                                        entity = RkFieldConverter.bytes2entity(new BatteryParameter(), PacketUtils.extractPayload(response.result));
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                mRequestQueue.add(request);
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // A read cancelled before its reply ends here without any value
                                // reaching the subscriber.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Serialises an ElectricMachineParameter and writes it with 0x01 and 0x02 to SPIRIT_WRT_PARAM,
     * then emits the device's ConfigResult. getElectricMachineParameter reads 0x02 back.
     */
    @Override
    public Observable<ConfigResult> setElectricMachineParameter(final String deviceAddress, final ElectricMachineParameter electricMachineParameter) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ConfigResult>>() {
                    @Override
                    public Observable<ConfigResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                            @Override
                            public void call(final Subscriber<? super ConfigResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // Serialisation happens at subscription time inside the try,
                                    // so an exception from entity2bytes becomes onError before
                                    // anything is queued.
                                    byte[] data = PacketUtils.buildParamData(0x01, 0x02, RkFieldConverter.entity2bytes(electricMachineParameter));
                                    Response.Listener<ConfigResult> listener = new Response.Listener<ConfigResult>() {
                                        @Override
                                        public void onResponse(ConfigResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ConfigResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ConfigResult entity = null;
                                        try {
                                            // The ConfigResult is filled from the whole result
                                            // array, like every other set reply.
                                            entity = RkFieldConverter.bytes2entity(new ConfigResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // Logged and then forwarded to the subscriber, which ends the
                                    // stream without any value.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the 0x02 setting by writing parameter data built from 0x00, 0x02 and no extra bytes,
     * and emits an ElectricMachineParameter mapped from the reply's payload.
     */
    @Override
    public Observable<ElectricMachineParameter> getElectricMachineParameter(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ElectricMachineParameter>>() {
                    @Override
                    public Observable<ElectricMachineParameter> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ElectricMachineParameter>() {
                            @Override
                            public void call(final Subscriber<? super ElectricMachineParameter> subscriber) {
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                // Same 0x02 as setElectricMachineParameter with 0x00 in front,
                                // following the get and set pairing used throughout.
                                byte[] data = PacketUtils.buildParamData(0x00, 0x02, null);
                                Response.Listener<ElectricMachineParameter> listener = new Response.Listener<ElectricMachineParameter>() {
                                    @Override
                                    public void onResponse(ElectricMachineParameter response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorLister = subscriber::onError;
                                BleRequest<ElectricMachineParameter> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    ElectricMachineParameter entity = null;
                                    try {
                                        // The payload returned by extractPayload, not the full
                                        // result, fills the new ElectricMachineParameter.
                                        entity = RkFieldConverter.bytes2entity(new ElectricMachineParameter(), PacketUtils.extractPayload(response.result));
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                mRequestQueue.add(request);
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // The request is cancelled only if its reply has not been
                                // delivered; either way the key is then removed.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Serialises an ECUParameter and writes it with 0x01 and 0x04 to SPIRIT_WRT_PARAM, then emits
     * the ConfigResult from the reply. getECUParameter reads 0x04 back.
     */
    @Override
    public Observable<ConfigResult> setECUParameter(final String deviceAddress, final ECUParameter ecuParameter) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ConfigResult>>() {
                    @Override
                    public Observable<ConfigResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                            @Override
                            public void call(final Subscriber<? super ConfigResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // The model bytes are produced at subscription time, so the
                                    // ECUParameter's state at that moment is what gets written.
                                    byte[] data = PacketUtils.buildParamData(0x01, 0x04, RkFieldConverter.entity2bytes(ecuParameter));
                                    Response.Listener<ConfigResult> listener = new Response.Listener<ConfigResult>() {
                                        @Override
                                        public void onResponse(ConfigResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ConfigResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ConfigResult entity = null;
                                        try {
                                            // Mapped whole onto ConfigResult; a mapping failure
                                            // reaches the subscriber as ParseError from inside the
                                            // parser.
                                            entity = RkFieldConverter.bytes2entity(new ConfigResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // Any exception thrown between building the address and
                                    // queuing ends the stream here, and the map stays untouched.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // The same cancel-or-forget rule as in every other method, keyed
                                // by this call's own address-plus-number string.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the 0x04 setting by writing parameter data built from 0x00, 0x04 and no extra bytes,
     * and emits an ECUParameter mapped from the reply's payload.
     */
    @Override
    public Observable<ECUParameter> getECUParameter(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ECUParameter>>() {
                    @Override
                    public Observable<ECUParameter> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ECUParameter>() {
                            @Override
                            public void call(final Subscriber<? super ECUParameter> subscriber) {
                                // Unlike the other get methods, these steps sit inside a try, so
                                // an exception thrown while building or queuing the request ends
                                // the stream through onError.
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // Null third argument as in the other plain parameter reads;
                                    // only 0x00 and 0x04 go to buildParamData.
                                    byte[] data = PacketUtils.buildParamData(0x00, 0x04, null);
                                    Response.Listener<ECUParameter> listener = new Response.Listener<ECUParameter>() {
                                        @Override
                                        public void onResponse(ECUParameter response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ECUParameter> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ECUParameter entity = null;
                                        try {
                                            // Filled from the extracted payload, the same way as
                                            // every get method on SPIRIT_WRT_PARAM.
                                            entity = RkFieldConverter.bytes2entity(new ECUParameter(), PacketUtils.extractPayload(response.result));
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // Catches only failures before or during queuing; a bad reply
                                    // still arrives through the parser as ParseError.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Serialises a MotorControllerParameter and writes it with 0x01 and 0x12 to SPIRIT_WRT_PARAM,
     * then emits the ConfigResult from the reply. getMotorControllerParameter reads 0x12 back.
     */
    @Override
    public Observable<ConfigResult> setMotorControllerParameter(String deviceAddress, final MotorControllerParameter motorControllerParameter) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ConfigResult>>() {
                    @Override
                    public Observable<ConfigResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                            @Override
                            public void call(final Subscriber<? super ConfigResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // 0x12 is the value shared with the matching read; 0x01 in
                                    // front is what every set method here passes.
                                    byte[] data = PacketUtils.buildParamData(0x01, 0x12, RkFieldConverter.entity2bytes(motorControllerParameter));
                                    Response.Listener<ConfigResult> listener = new Response.Listener<ConfigResult>() {
                                        @Override
                                        public void onResponse(ConfigResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ConfigResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ConfigResult entity = null;
                                        try {
                                            // The reply is mapped whole onto ConfigResult, as for
                                            // the other settings.
                                            entity = RkFieldConverter.bytes2entity(new ConfigResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // A serialisation or build failure is reported here,
                                    // unwrapped, and no request is queued.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the 0x12 setting by writing parameter data built from 0x00, 0x12 and no extra bytes,
     * and emits a MotorControllerParameter mapped from the reply's payload.
     */
    @Override
    public Observable<MotorControllerParameter> getMotorControllerParameter(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<MotorControllerParameter>>() {
                    @Override
                    public Observable<MotorControllerParameter> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<MotorControllerParameter>() {
                            @Override
                            public void call(final Subscriber<? super MotorControllerParameter> subscriber) {
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                // The same 0x12 as setMotorControllerParameter, with 0x00 in
                                // front.
                                byte[] data = PacketUtils.buildParamData(0x00, 0x12, null);
                                Response.Listener<MotorControllerParameter> listener = new Response.Listener<MotorControllerParameter>() {
                                    @Override
                                    public void onResponse(MotorControllerParameter response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorLister = subscriber::onError;
                                BleRequest<MotorControllerParameter> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    MotorControllerParameter entity = null;
                                    try {
                                        // The extracted payload fills the same model type that
                                        // setMotorControllerParameter serialises.
                                        entity = RkFieldConverter.bytes2entity(new MotorControllerParameter(), PacketUtils.extractPayload(response.result));
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                mRequestQueue.add(request);
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // Cancels this read only if no reply reached the listener yet.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });

    }

    /**
     * Serialises a SpeedParameter and writes it with 0x01 and 0x13 to SPIRIT_WRT_PARAM, then emits
     * the ConfigResult from the reply. getSpeedParameter reads 0x13 back.
     */
    @Override
    public Observable<ConfigResult> setSpeedParameter(String deviceAddress, final SpeedParameter speedParameter) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ConfigResult>>() {
                    @Override
                    public Observable<ConfigResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                            @Override
                            public void call(final Subscriber<? super ConfigResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // The bytes come from RkFieldConverter at subscription time,
                                    // inside the try that routes failures to onError.
                                    byte[] data = PacketUtils.buildParamData(0x01, 0x13, RkFieldConverter.entity2bytes(speedParameter));
                                    Response.Listener<ConfigResult> listener = new Response.Listener<ConfigResult>() {
                                        @Override
                                        public void onResponse(ConfigResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ConfigResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ConfigResult entity = null;
                                        try {
                                            // The whole result is mapped, the same as the other
                                            // set replies.
                                            entity = RkFieldConverter.bytes2entity(new ConfigResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // Forwards the build exception to the subscriber after logging
                                    // it.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the 0x13 setting by writing parameter data built from 0, 0x13 and no extra bytes, and
     * emits a SpeedParameter mapped from the reply's payload.
     */
    @Override
    public Observable<SpeedParameter> getSpeedParameter(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<SpeedParameter>>() {
                    @Override
                    public Observable<SpeedParameter> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<SpeedParameter>() {
                            @Override
                            public void call(final Subscriber<? super SpeedParameter> subscriber) {
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                // The 0 written here is the same value as the 0x00 the other get
                                // methods pass.
                                byte[] data = PacketUtils.buildParamData(0, 0x13, null);
                                Response.Listener<SpeedParameter> listener = new Response.Listener<SpeedParameter>() {
                                    @Override
                                    public void onResponse(SpeedParameter response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorLister = subscriber::onError;
                                BleRequest<SpeedParameter> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    SpeedParameter entity = null;
                                    try {
                                        // Filled from the extracted payload, matching the type
                                        // setSpeedParameter takes.
                                        entity = RkFieldConverter.bytes2entity(new SpeedParameter(), PacketUtils.extractPayload(response.result));
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                mRequestQueue.add(request);
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // A read dropped before its reply is cancelled here.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });

    }

    /**
     * Serialises a GearParameter and writes it with 0x01 and 0x0E to SPIRIT_WRT_PARAM, then emits
     * the ConfigResult from the reply. getGearParameter reads 0x0E back.
     */
    @Override
    public Observable<ConfigResult> setGearParameter(String deviceAddress, final GearParameter gearParameter) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ConfigResult>>() {
                    @Override
                    public Observable<ConfigResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                            @Override
                            public void call(final Subscriber<? super ConfigResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // Serialised at subscription time inside the try, like every
                                    // set method that takes a model.
                                    byte[] data = PacketUtils.buildParamData(0x01, 0x0E, RkFieldConverter.entity2bytes(gearParameter));
                                    Response.Listener<ConfigResult> listener = new Response.Listener<ConfigResult>() {
                                        @Override
                                        public void onResponse(ConfigResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ConfigResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ConfigResult entity = null;
                                        try {
                                            // Mapped whole onto ConfigResult, without
                                            // extractPayload.
                                            entity = RkFieldConverter.bytes2entity(new ConfigResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // Ends the stream with the unwrapped exception; nothing was
                                    // registered or queued.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the 0x0E setting by writing parameter data built from 0, 0x0E and no extra bytes, and
     * emits a GearParameter mapped from the reply's payload.
     */
    @Override
    public Observable<GearParameter> getGearParameter(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<GearParameter>>() {
                    @Override
                    public Observable<GearParameter> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<GearParameter>() {
                            @Override
                            public void call(final Subscriber<? super GearParameter> subscriber) {
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                // As in getSpeedParameter, the first value is written as 0, equal
                                // to the 0x00 used by the other reads.
                                byte[] data = PacketUtils.buildParamData(0, 0x0E, null);
                                Response.Listener<GearParameter> listener = new Response.Listener<GearParameter>() {
                                    @Override
                                    public void onResponse(GearParameter response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorLister = subscriber::onError;
                                BleRequest<GearParameter> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    GearParameter entity = null;
                                    try {
                                        // The extracted payload fills a new GearParameter, the
                                        // type setGearParameter serialises.
                                        entity = RkFieldConverter.bytes2entity(new GearParameter(), PacketUtils.extractPayload(response.result));
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                mRequestQueue.add(request);
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // Only an undelivered request is cancelled; the key is removed in
                                // either case.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });

    }

    /**
     * Serialises a TurboParameter and writes it with 0x01 and 0x14 to SPIRIT_WRT_PARAM, then emits
     * the ConfigResult from the reply. getTurboParameter reads 0x14 back.
     */
    @Override
    public Observable<ConfigResult> setTurboParameter(String deviceAddress, final TurboParameter turboParameter) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ConfigResult>>() {
                    @Override
                    public Observable<ConfigResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                            @Override
                            public void call(final Subscriber<? super ConfigResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // 0x14 pairs this method with getTurboParameter;
                                    // RkFieldConverter produces the model bytes at subscription
                                    // time.
                                    byte[] data = PacketUtils.buildParamData(0x01, 0x14, RkFieldConverter.entity2bytes(turboParameter));
                                    Response.Listener<ConfigResult> listener = new Response.Listener<ConfigResult>() {
                                        @Override
                                        public void onResponse(ConfigResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ConfigResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ConfigResult entity = null;
                                        try {
                                            // Whole-result mapping onto ConfigResult, as in the
                                            // other set replies.
                                            entity = RkFieldConverter.bytes2entity(new ConfigResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // A build failure is logged and reported unwrapped, and
                                    // nothing is queued.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the 0x14 setting by writing parameter data built from 0x00, 0x14 and no extra bytes,
     * and emits a TurboParameter mapped from the reply's payload.
     */
    @Override
    public Observable<TurboParameter> getTurboParameter(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<TurboParameter>>() {
                    @Override
                    public Observable<TurboParameter> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<TurboParameter>() {
                            @Override
                            public void call(final Subscriber<? super TurboParameter> subscriber) {
                                String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                // The same 0x14 as setTurboParameter, with 0x00 in front.
                                byte[] data = PacketUtils.buildParamData(0x00, 0x14, null);
                                Response.Listener<TurboParameter> listener = new Response.Listener<TurboParameter>() {
                                    @Override
                                    public void onResponse(TurboParameter response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }
                                };
                                Response.ErrorListener errorLister = subscriber::onError;
                                BleRequest<TurboParameter> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                request.setAuthCodeCreator(mAuthCodeCreator);
                                request.setResponseDataParser(response -> {
                                    TurboParameter entity = null;
                                    try {
                                        // The payload from extractPayload, not the full result, is
                                        // mapped onto TurboParameter.
                                        entity = RkFieldConverter.bytes2entity(new TurboParameter(), PacketUtils.extractPayload(response.result));
                                    } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                        ThrowableExtension.printStackTrace(e);
                                        subscriber.onError(new ParseError(e));
                                    }
                                    return entity;
                                });
                                synchronized (allRequest) {
                                    allRequest.put(requestId, request);
                                }
                                mRequestQueue.add(request);
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // Cancel only if still waiting, then forget the key.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });

    }

    /**
     * Writes the open flag as parameter data built from 0x01, 0x15 and the encoded boolean, and
     * emits the ConfigResult from the reply. No method in this class reads 0x15 back.
     */
    @Override
    public Observable<ConfigResult> setGatewayStatus(String deviceAddress, final boolean open) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ConfigResult>>() {
                    @Override
                    public Observable<ConfigResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                            @Override
                            public void call(final Subscriber<? super ConfigResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // The flag is encoded through encodeBoolean and toByteArray,
                                    // the same chain setRemainderRange uses.
                                    byte[] data = PacketUtils.buildParamData(0x01, 0x15, PacketUtils.toByteArray(PacketUtils.encodeBoolean(open)));
                                    Response.Listener<ConfigResult> listener = new Response.Listener<ConfigResult>() {
                                        @Override
                                        public void onResponse(ConfigResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ConfigResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ConfigResult entity = null;
                                        try {
                                            // The reply is mapped whole onto ConfigResult.
                                            entity = RkFieldConverter.bytes2entity(new ConfigResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // Encoding or build failures end the stream here before
                                    // anything is registered.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Opens a firmware upgrade by writing upgrade data built from 0x08 and the serialised
     * UpgradeFirmware to SPIRIT_UEUPGRADE, then emits the UpgradeRequestResult mapped from the
     * whole reply. startPackage, transmitFrameData, endPackage and checkUpgradeFileMD5 are
     * separate requests. This class keeps no state between them, so keeping their order is up to
     * the caller.
     */
    @Override
    public Observable<UpgradeRequestResult> requestUpgrade(String deviceAddress, final UpgradeFirmware upgradeFirmware) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<UpgradeRequestResult>>() {
                    @Override
                    public Observable<UpgradeRequestResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<UpgradeRequestResult>() {
                            @Override
                            public void call(final Subscriber<? super UpgradeRequestResult> subscriber) {
                                try {
                                    // The upgrade commands all go to SPIRIT_UEUPGRADE; only
                                    // transmitFrameData uses SPIRIT_UEUPGRADE_DATA.
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);
                                    // buildUpgradeData takes a leading value and the model bytes:
                                    // 0x08 here, with 0x01, 0x03 and 0x05 in startPackage,
                                    // endPackage and checkUpgradeFileMD5.
                                    byte[] data = PacketUtils.buildUpgradeData(0x08, RkFieldConverter.entity2bytes(upgradeFirmware));
                                    Response.Listener<UpgradeRequestResult> listener = new Response.Listener<UpgradeRequestResult>() {
                                        @Override
                                        public void onResponse(UpgradeRequestResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<UpgradeRequestResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    // Only the upgrade requests set a retry policy. This one
                                    // passes 30000 as the first argument, where the other upgrade
                                    // requests pass 5000; all of them pass 0 and 1f after it.
                                    request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        UpgradeRequestResult entity = null;
                                        try {
                                            // The whole reply is mapped onto UpgradeRequestResult,
                                            // with no extractPayload step.
                                            entity = RkFieldConverter.bytes2entity(new UpgradeRequestResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // Serialisation or build failures end the stream here, so no
                                    // upgrade request is queued.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // Unsubscribing before the reply cancels the upgrade request;
                                // after delivery only the key is dropped.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Writes upgrade data built from 0x01 and the serialised UpgradeStartPackage to
     * SPIRIT_UEUPGRADE, and emits the UpgradeResult mapped from the whole reply.
     */
    @Override
    public Observable<UpgradeResult> startPackage(String deviceAddress, final UpgradeStartPackage upgradeStartPackage) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<UpgradeResult>>() {
                    @Override
                    public Observable<UpgradeResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
                            @Override
                            public void call(final Subscriber<? super UpgradeResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);
                                    // The leading 0x01 and the model's bytes are all that set this
                                    // request apart from endPackage and checkUpgradeFileMD5.
                                    byte[] data = PacketUtils.buildUpgradeData(0x01, RkFieldConverter.entity2bytes(upgradeStartPackage));
                                    Response.Listener<UpgradeResult> listener = new Response.Listener<UpgradeResult>() {
                                        @Override
                                        public void onResponse(UpgradeResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<UpgradeResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    // Same retry policy arguments as transmitFrameData, endPackage
                                    // and checkUpgradeFileMD5: 5000, 0 and 1f.
                                    request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        UpgradeResult entity = null;
                                        try {
                                            // UpgradeResult is also the result type of endPackage,
                                            // checkUpgradeFileMD5 and transmitFrameData, so
                                            // callers tell the steps apart by which method they
                                            // called.
                                            entity = RkFieldConverter.bytes2entity(new UpgradeResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // A start request still waiting when its subscriber leaves is
                                // cancelled here.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Writes the caller's bytes exactly as given to SPIRIT_UEUPGRADE_DATA, with no PacketUtils
     * framing and no serialisation. It ends the stream through the listener or the error listener.
     * Unlike every other method, its parser produces no model.
     */
    @Override
    public Observable<UpgradeResult> transmitFrameData(String deviceAddress, final byte[] data) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<UpgradeResult>>() {
                    @Override
                    public Observable<UpgradeResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
                            @Override
                            public void call(final Subscriber<? super UpgradeResult> subscriber) {
                                try {
                                    // SPIRIT_UEUPGRADE_DATA is targeted only here; the other
                                    // upgrade steps use SPIRIT_UEUPGRADE.
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE_DATA);
                                    // requestData is the caller's array itself, not a copy, so
                                    // changes the caller makes to it before subscribing are what
                                    // gets sent.
                                    byte[] requestData = data;
                                    Response.Listener<UpgradeResult> dataListener = new Response.Listener<UpgradeResult>() {
                                        @Override
                                        public void onResponse(UpgradeResult response) {
                                            // Emits whatever the request delivers to this
                                            // listener; the parser installed below returns null
                                            // for every reply.
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorListener = subscriber::onError;
                                    BleRequest<UpgradeResult> request = new BleRequest<>(1, requestUrl, requestData, dataListener, errorListener);
                                    // 5000, 0 and 1f, the same as the other per-step upgrade
                                    // requests.
                                    request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    // frame data responses carry no parsed result
                                    request.setResponseDataParser(response -> null);
                                    // Each frame is its own request with its own key, so sending
                                    // many frames means many entries, each removed by its own
                                    // cleanup.
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // Here the try guards only the address build, the request
                                    // setup and the queuing, since nothing is serialised.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // A frame still unanswered when its subscriber leaves is
                                // cancelled; a delivered one is only forgotten.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Writes upgrade data built from 0x03 and the serialised UpgradeEndPackage to
     * SPIRIT_UEUPGRADE, and emits the UpgradeResult mapped from the whole reply.
     */
    @Override
    public Observable<UpgradeResult> endPackage(String deviceAddress, final UpgradeEndPackage upgradeEndPackage) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<UpgradeResult>>() {
                    @Override
                    public Observable<UpgradeResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
                            @Override
                            public void call(final Subscriber<? super UpgradeResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);
                                    // 0x03 and the end-package bytes are the only inputs that
                                    // differ from startPackage.
                                    byte[] data = PacketUtils.buildUpgradeData(0x03, RkFieldConverter.entity2bytes(upgradeEndPackage));
                                    Response.Listener<UpgradeResult> listener = new Response.Listener<UpgradeResult>() {
                                        @Override
                                        public void onResponse(UpgradeResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<UpgradeResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    // The same 5000, 0 and 1f retry policy as the other per-step
                                    // upgrade requests.
                                    request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        UpgradeResult entity = null;
                                        try {
                                            // The reply is mapped whole, with no extractPayload,
                                            // like the other upgrade replies.
                                            entity = RkFieldConverter.bytes2entity(new UpgradeResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // An end request abandoned before its reply is cancelled here.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Writes upgrade data built from 0x05 and the serialised UpgradeFirmwareCheck to
     * SPIRIT_UEUPGRADE, and emits the UpgradeResult mapped from the whole reply.
     */
    @Override
    public Observable<UpgradeResult> checkUpgradeFileMD5(String deviceAddress, final UpgradeFirmwareCheck upgradeFirmwareCheck) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<UpgradeResult>>() {
                    @Override
                    public Observable<UpgradeResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
                            @Override
                            public void call(final Subscriber<? super UpgradeResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);
                                    // 0x05 with the check model's bytes; the model is serialised
                                    // at subscription time inside the try.
                                    byte[] data = PacketUtils.buildUpgradeData(0x05, RkFieldConverter.entity2bytes(upgradeFirmwareCheck));
                                    Response.Listener<UpgradeResult> listener = new Response.Listener<UpgradeResult>() {
                                        @Override
                                        public void onResponse(UpgradeResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<UpgradeResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    // 5000, 0 and 1f, as in startPackage, transmitFrameData and
                                    // endPackage.
                                    request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        UpgradeResult entity = null;
                                        try {
                                            // Filled into the same UpgradeResult type the other
                                            // upgrade steps use.
                                            entity = RkFieldConverter.bytes2entity(new UpgradeResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                // Cancel only while the check is still unanswered, then drop the
                                // key.
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Writes parameter data built from 0x01, 0x01 and no extra bytes to SPIRIT_WRT_PARAM, and
     * emits the ConfigResult mapped from the whole reply. It is the only method that passes 0x01
     * first without a model or flag to send.
     */
    @Override
    public Observable<ConfigResult> restartECU(String deviceAddress) {
        final String requestId = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress)
                .flatMap(new Func1<String, Observable<ConfigResult>>() {
                    @Override
                    public Observable<ConfigResult> call(final String address) {
                        return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                            @Override
                            public void call(final Subscriber<? super ConfigResult> subscriber) {
                                try {
                                    String requestUrl = BleAddressBuilder.build(address, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                                    // A null third argument, as in the get methods, yet 0x01
                                    // first, as in the set methods.
                                    byte[] data = PacketUtils.buildParamData(0x01, 0x01, null);
                                    Response.Listener<ConfigResult> listener = new Response.Listener<ConfigResult>() {
                                        @Override
                                        public void onResponse(ConfigResult response) {
                                            subscriber.onNext(response);
                                            subscriber.onCompleted();
                                        }
                                    };
                                    Response.ErrorListener errorLister = subscriber::onError;
                                    BleRequest<ConfigResult> request = new BleRequest<>(1, requestUrl, data, listener, errorLister);
                                    request.setAuthCodeCreator(mAuthCodeCreator);
                                    request.setResponseDataParser(response -> {
                                        ConfigResult entity = null;
                                        try {
                                            // Mapped whole onto ConfigResult, the same as the set
                                            // replies.
                                            entity = RkFieldConverter.bytes2entity(new ConfigResult(), response.result);
                                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                            ThrowableExtension.printStackTrace(e);
                                            subscriber.onError(new ParseError(e));
                                        }
                                        return entity;
                                    });
                                    synchronized (allRequest) {
                                        allRequest.put(requestId, request);
                                    }
                                    mRequestQueue.add(request);
                                } catch (Exception e) {
                                    // Failures while building or queuing end the stream here;
                                    // nothing was registered.
                                    ThrowableExtension.printStackTrace(e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (allRequest) {
                            BleRequest<?> request = allRequest.get(requestId);
                            if (request != null) {
                                if (!request.hasHadResponseDelivered()) {
                                    request.cancel();
                                }
                                allRequest.remove(requestId);
                            }
                        }
                    }
                });
    }

    /**
     * Stores the creator for requests built by later subscriptions. Requests already built keep
     * the reference they were given, so replacing or clearing the creator does not change them.
     */
    @Override
    public void setAuthCodeCreator(AuthCodeCreator mAuthCodeCreator) {
        // A plain field write with no lock, read later inside each OnSubscribe.
        this.mAuthCodeCreator = mAuthCodeCreator;
    }

}
