/*
 * Turns each device operation into a lazy RxJava Observable. Nothing is sent when a method is
 * called; each subscription builds a BLE address from the device address plus a fixed service and
 * characteristic, encodes the payload, and wraps it in a BleRequest or ImmediateBleRequest that
 * carries mAuthCodeCreator and a reply parser. It then records that request in allRequest under
 * the key fixed at call time and adds it to mRequestQueue. The success listener emits the parsed
 * result once and completes, the error listener forwards onError, and a parser that cannot convert
 * the reply sends ParseError itself. An unsubscribe hook finds the request by the same key,
 * cancels it if no response was delivered, and removes the entry; every access to allRequest is
 * synchronized on the map. Many methods first refuse with QueueBeFullError when mRequestQueue
 * holds more than MAX_QUEUE_SIZE requests.
 */
package com.garvatec.ble.toolbox.protocol;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garvatec.ble.AuthCodeCreator;
import com.garvatec.ble.BleAddressBuilder;
import com.garvatec.ble.CallMsgEncoder;
import com.garvatec.ble.CommandEncoder;
import com.garvatec.ble.DefaultRetryPolicy;
import com.garvatec.ble.ParseError;
import com.garvatec.ble.QueueBeFullError;
import com.garvatec.ble.RequestQueue;
import com.garvatec.ble.Response;
import com.garvatec.ble.toolbox.BleRequest;
import com.garvatec.ble.toolbox.ImmediateBleRequest;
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
import com.garvatec.convert.RkFieldConverter;
import com.garvatec.convert.exception.FieldConvertException;
import com.garvatec.convert.exception.RkFieldException;
import com.garvatec.upgrade.utils.ParamUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import rx.Observable;
import rx.Subscriber;

public class Rk4103ApiServiceImpl implements Rk4103ApiService {
    /**
     * Links each call's requestKey to the request its latest subscription created, so the
     * unsubscribe hook can find that request again. HashMap has no locking of its own, so every
     * get, put and remove in this class runs inside synchronized (allRequest), and any new access
     * must do the same. Entries leave the map only through the doOnUnsubscribe hooks, so a request
     * whose subscription is never unsubscribed stays listed.
     */
    private final HashMap<String, BleRequest<?>> allRequest = new HashMap<>();
    /**
     * Numbers the calls, so that each call's allRequest key is its own even when two calls for one
     * address start in the same millisecond.
     */
    private final AtomicLong callCount = new AtomicLong();
    /**
     * Handed to each request at the moment its subscription runs. It is null until
     * setAuthCodeCreator is called, and a request created before that call keeps the value it was
     * given then.
     */
    private AuthCodeCreator mAuthCodeCreator;
    /**
     * The request queue for the actual ble request will be performed
     */
    private RequestQueue mRequestQueue;

    /**
     * Only the queue is supplied here; the creator arrives later through setAuthCodeCreator. The
     * queue is not checked, so a null queue first fails when a method calls getQueueSize or add on
     * it.
     */
    public Rk4103ApiServiceImpl(RequestQueue requestQueue) {
        mRequestQueue = requestQueue;
    }

    /**
     * Sends command code 0 to the SPIRIT_KEYFUNC characteristic and emits the parsed
     * RemoteControlResult. Each subscription to the returned Observable builds and queues its own
     * request. Subscribing twice therefore sends the command twice under one shared key.
     */
    @Override
    public Observable<RemoteControlResult> lock(String deviceAddress) {
        // Wrapping the address in just and flatMapping over it moves all request building to
        // subscription time. deviceAddress1 inside the lambda is this same address string.
        Observable<String> observable = Observable.just(deviceAddress);

        // The allRequest key: the address followed by the call's number. For example, "dev1" as
        // the 12th call gives "dev112". It is fixed once per call, so two subscriptions to the
        // same returned Observable share it, and the second put replaces the first entry.
        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<RemoteControlResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
                @Override
                public void call(final Subscriber<? super RemoteControlResult> subscriber) {
                    // The target combines the device address with the SERVICE_SPIRIT_SYNC_DATA
                    // service and the SPIRIT_KEYFUNC characteristic. The other keyfunc commands
                    // build the identical target and differ only in the code byte.
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);

                    byte[] params = CommandEncoder.encode(0);

                    // Emits the result and completes at once, so each delivered reply yields
                    // exactly one item followed by the end of the stream.
                    Response.Listener<RemoteControlResult> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    // Failures reported by the queue reach the subscriber as onError carrying the
                    // queue's own error object, unwrapped.
                    Response.ErrorListener errorListener = subscriber::onError;

                    // The leading 1 and the encoded command are handed to the request as they are.
                    // No retry policy is set, so this request runs on the defaults of
                    // ImmediateBleRequest.
                    ImmediateBleRequest<RemoteControlResult> request = new ImmediateBleRequest<>(1, url, params, successResult, errorListener);

                    // Read from the field now, at subscription, so a setAuthCodeCreator call made
                    // between lock and the subscription still applies to this request.
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    // The parser maps the raw reply bytes directly onto a fresh
                    // RemoteControlResult. It does not rethrow the three conversion exceptions: it
                    // prints the trace, sends ParseError to the subscriber and returns null.
                    request.setResponseDataParser(packet -> {
                        RemoteControlResult remoteControlResult = null;

                        try {
                            remoteControlResult = RkFieldConverter.bytes2entity(new RemoteControlResult(), packet.bytes);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }

                        return remoteControlResult;
                    });

                    // The request is stored before add, so the entry already exists by the time
                    // the queue can act on it. An unsubscribe at any later point can then reach
                    // it.
                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        // The hook can run while the request is still waiting or after its reply was delivered,
        // and the delivered check below tells the two cases apart.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    // Only a request still waiting is cancelled, and a finished one is left alone.
                    // The entry is removed in both cases, which keeps allRequest from piling up
                    // completed commands.
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        // Returned without a subscription; until a caller subscribes, no address is built and
        // nothing reaches the queue.
        return resultObservable;
    }

    /**
     * Keyfunc command 0x11, built exactly like lock apart from that byte. A lock still pending and
     * an unlock issued right after it draw different callCount numbers. They therefore hold
     * separate entries, and unsubscribing one cancels only its own request.
     */
    @Override
    public Observable<RemoteControlResult> unlock(String deviceAddress) {
        Observable<String> observable = Observable.just(deviceAddress);

        // Key fixed at call time as address plus the call's number, and shared by every
        // subscription to the returned Observable.
        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<RemoteControlResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
                @Override
                public void call(final Subscriber<? super RemoteControlResult> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);

                    // 0x11 is the only value that differs from lock's request; the address,
                    // request class, parser and registration stay the same.
                    byte[] params = CommandEncoder.encode(0x11);

                    Response.Listener<RemoteControlResult> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    ImmediateBleRequest<RemoteControlResult> request = new ImmediateBleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        RemoteControlResult remoteControlResult = null;

                        try {
                            // If bytes2entity throws, remoteControlResult keeps its null. That
                            // null is returned after the subscriber has already received
                            // ParseError.
                            remoteControlResult = RkFieldConverter.bytes2entity(new RemoteControlResult(), packet.bytes);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return remoteControlResult;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        // Closes over requestKey from above, not over deviceAddress1, so this hook and the
        // registering put always name the same entry.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Keyfunc command 0x01 on SPIRIT_KEYFUNC. Like every keyfunc command it skips the queue-size
     * check, so it is queued no matter how many requests are already waiting.
     */
    @Override
    public Observable<RemoteControlResult> find(String deviceAddress) {
        Observable<String> observable = Observable.just(deviceAddress);

        // Worked key: address "AA:BB" as this instance's 7th numbered call gives "AA:BB7". The
        // counter is shared by all methods, so the number counts every earlier call, not only
        // earlier finds. Calls refused by a queue check elsewhere never take a number.
        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<RemoteControlResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
                @Override
                public void call(final Subscriber<? super RemoteControlResult> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);

                    byte[] params = CommandEncoder.encode(0x01);

                    Response.Listener<RemoteControlResult> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    // An ImmediateBleRequest, as for every keyfunc command and for syncTime. The
                    // parameter reads, the status reads and most setters use plain BleRequest.
                    ImmediateBleRequest<RemoteControlResult> request = new ImmediateBleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        RemoteControlResult remoteControlResult = null;

                        try {
                            remoteControlResult = RkFieldConverter.bytes2entity(new RemoteControlResult(), packet.bytes);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return remoteControlResult;
                    });

                    // Put and add keep this order so the entry is in place before the queue can do
                    // anything with the request.
                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        // hasHadResponseDelivered tells whether the reply already reached the listener. Only when
        // it has not is the request cancelled, and the entry goes either way.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Keyfunc command 0x02 with the same flow as lock: no queue check, an ImmediateBleRequest,
     * raw-reply parsing into RemoteControlResult, and cancellation on early unsubscribe.
     */
    @Override
    public Observable<RemoteControlResult> openBox(String deviceAddress) {
        Observable<String> observable = Observable.just(deviceAddress);

        // Taken when openBox is called, not on subscription. An Observable that is built but never
        // subscribed still advances callCount while leaving allRequest untouched.
        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<RemoteControlResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
                @Override
                public void call(final Subscriber<? super RemoteControlResult> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);

                    byte[] params = CommandEncoder.encode(0x02);

                    Response.Listener<RemoteControlResult> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    // No retry policy is set for keyfunc requests, so each one runs on the
                    // defaults of ImmediateBleRequest.
                    ImmediateBleRequest<RemoteControlResult> request = new ImmediateBleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        RemoteControlResult remoteControlResult = null;

                        try {
                            remoteControlResult = RkFieldConverter.bytes2entity(new RemoteControlResult(), packet.bytes);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return remoteControlResult;
                    });

                    // The lock guards only the put; the add that follows runs outside it, so the
                    // queue is never called while allRequest is held.
                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        // If unsubscription comes before the put above ever ran, get returns null and the hook
        // does nothing.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Keyfunc command 0x04, structured exactly like lock apart from the code byte.
     */
    @Override
    public Observable<RemoteControlResult> powerOn(String deviceAddress) {
        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<RemoteControlResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
                @Override
                public void call(final Subscriber<? super RemoteControlResult> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);

                    // Every keyfunc command here uses the single-argument CommandEncoder.encode:
                    // lock 0, unlock 0x11, find 0x01, openBox 0x02, this one 0x04, powerOff 0x05
                    // and forcePowerOff 0x08.
                    byte[] params = CommandEncoder.encode(0x04);

                    Response.Listener<RemoteControlResult> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    ImmediateBleRequest<RemoteControlResult> request = new ImmediateBleRequest<>(1, url, params, successResult, errorListener);

                    // The creator is taken from the field when this subscription runs, not when
                    // powerOn was called.
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        RemoteControlResult remoteControlResult = null;

                        try {
                            remoteControlResult = RkFieldConverter.bytes2entity(new RemoteControlResult(), packet.bytes);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return remoteControlResult;
                    });

                    // Shares requestKey with any second subscription to the same Observable, so
                    // the later put replaces the earlier request in the map.
                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        // Same cleanup as the other keyfunc commands. After a normal reply it only removes the
        // entry, since a delivered request is not cancelled.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Keyfunc command 0x05; forcePowerOff sends the same request with 0x08 in its place.
     */
    @Override
    public Observable<RemoteControlResult> powerOff(String deviceAddress) {
        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<RemoteControlResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
                @Override
                public void call(final Subscriber<? super RemoteControlResult> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);

                    // 0x05 is the only difference from powerOn's request, which sends 0x04.
                    byte[] params = CommandEncoder.encode(0x05);

                    Response.Listener<RemoteControlResult> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    ImmediateBleRequest<RemoteControlResult> request = new ImmediateBleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        RemoteControlResult remoteControlResult = null;

                        try {
                            remoteControlResult = RkFieldConverter.bytes2entity(new RemoteControlResult(), packet.bytes);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            // ThrowableExtension.printStackTrace only prints the trace. The next
                            // line is what reports the failure to the subscriber, so dropping the
                            // print would not hide the error.
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return remoteControlResult;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        // Cleanup is keyed by the call, so two powerOff calls for one device, each subscribed
        // once, are cancelled independently.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Keyfunc command 0x08 on SPIRIT_KEYFUNC. requestUpgrade uses the same number, but it sends
     * that number through the two-argument encode to SPIRIT_UEUPGRADE. The two requests therefore
     * differ in both encoding and target.
     */
    @Override
    public Observable<RemoteControlResult> forcePowerOff(String deviceAddress) {
        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<RemoteControlResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
                @Override
                public void call(final Subscriber<? super RemoteControlResult> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);

                    // 0x08 through the single-argument encode, with no payload beyond what the
                    // encoder adds.
                    byte[] params = CommandEncoder.encode(0x08);

                    Response.Listener<RemoteControlResult> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    // An ImmediateBleRequest without a retry policy, as for the other keyfunc
                    // commands.
                    ImmediateBleRequest<RemoteControlResult> request = new ImmediateBleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        RemoteControlResult remoteControlResult = null;

                        try {
                            remoteControlResult = RkFieldConverter.bytes2entity(new RemoteControlResult(), packet.bytes);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return remoteControlResult;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        // As in every method, removal uses the key captured when forcePowerOff was called, so the
        // removal cannot reach another call's entry.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads the vehicle status from SPIRIT_SYNCDATA with a plain BleRequest whose leading argument
     * is 0 and which carries no payload. The reply is parsed from its raw bytes, and those bytes
     * are also kept on the result.
     */
    @Override
    public Observable<VehicleStatus> getVehicleStatus(String deviceAddress) {
        // Checked once, when the method is called, not on each subscription, so a queue that grows
        // past the limit later does not stop this Observable from adding. The test is strictly
        // greater: a size equal to MAX_QUEUE_SIZE passes, and this call takes the queue one above
        // it. A refused call returns before callCount is incremented.
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        // Taken only after the queue check passed, so refused calls leave the counter unchanged.
        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<VehicleStatus> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<VehicleStatus>() {
                @Override
                public void call(final Subscriber<? super VehicleStatus> subscriber) {
                    // The target differs from the keyfunc commands only in the characteristic:
                    // SPIRIT_SYNCDATA in place of SPIRIT_KEYFUNC.
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_SYNCDATA);

                    Response.Listener<VehicleStatus> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    // params is null, so this read sends no command bytes. The leading 0 stands
                    // where the command requests pass 1.
                    BleRequest<VehicleStatus> request = new BleRequest<>(0, url, null, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        VehicleStatus vehicleStatus = null;

                        try {
                            // setOriginBytes keeps the untouched reply beside the parsed fields.
                            // It runs only when bytes2entity returns; a thrown exception jumps
                            // straight to the catch and leaves vehicleStatus null.
                            vehicleStatus = RkFieldConverter.bytes2entity(new VehicleStatus(), packet.bytes);
                            vehicleStatus.setOriginBytes(packet.bytes);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return vehicleStatus;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        // A status read answered before unsubscription is not cancelled; only its map entry is
        // dropped.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads the fault record from SPIRIT_FAULTDATA with the same shape as getVehicleStatus: queue
     * check first, leading 0, no payload.
     */
    @Override
    public Observable<RK4103Fault> getFault(String deviceAddress) {
        // Same strict check as getVehicleStatus: only a size above MAX_QUEUE_SIZE is refused.
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<RK4103Fault> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<RK4103Fault>() {
                @Override
                public void call(final Subscriber<? super RK4103Fault> subscriber) {
                    // Only the characteristic differs from getVehicleStatus's target.
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_FAULTDATA);

                    Response.Listener<RK4103Fault> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    // A plain BleRequest with leading 0 and null params; no retry policy is set.
                    BleRequest<RK4103Fault> request = new BleRequest<>(0, url, null, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        RK4103Fault rk4103Fault = null;

                        try {
                            // The fault is parsed from the raw reply, and setFaultBytes then
                            // stores those same bytes. As in getVehicleStatus, the copy is skipped
                            // when parsing throws.
                            rk4103Fault = RkFieldConverter.bytes2entity(new RK4103Fault(), packet.bytes);
                            rk4103Fault.setFaultBytes(packet.bytes);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return rk4103Fault;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Asks for a firmware version through SPIRIT_WRT_PARAM with code 0xf1 and a one-byte system
     * code. It has no queue-size check, unlike getUeUDID, which has the same shape with 0xf2.
     * Outside the upgrade calls, it is the only request here with its own retry policy.
     */
    @Override
    public Observable<FirmwareVersion> getFirmwareVersion(String deviceAddress, int systemCode) {
        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<FirmwareVersion> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<FirmwareVersion>() {
                @Override
                public void call(final Subscriber<? super FirmwareVersion> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                    // (byte) keeps the low 8 bits: systemCode 5 sends 0x05, 0x105 also sends 0x05,
                    // and 200 becomes the signed byte -56, which is 0xC8 on the wire.
                    byte[] params = CommandEncoder.encode(0, 0xf1, new byte[]{(byte) systemCode});

                    Response.Listener<FirmwareVersion> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    // A plain BleRequest with leading 1, unlike the status reads, which pass 0.
                    BleRequest<FirmwareVersion> request = new BleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    // 500, 0 and 1f replace the default policy. The upgrade calls pass 30000 or
                    // 5000 as the first value, so this request has the smallest such value in the
                    // class.
                    request.setRetryPolicy(new DefaultRetryPolicy(500, 0, 1f));

                    request.setResponseDataParser(packet -> {
                        FirmwareVersion firmwareVersion = null;

                        try {
                            // Unlike the command confirmations, the reply first passes through
                            // CommandEncoder.encode(byte[]), and only that output is mapped onto
                            // FirmwareVersion.
                            firmwareVersion = RkFieldConverter.bytes2entity(
                                    new FirmwareVersion(),
                                    CommandEncoder.encode(packet.bytes));
                            // encode runs a second time on the same reply for the stored copy, so
                            // setOriginBytes receives transformed bytes, not packet.bytes as in
                            // getVehicleStatus. The line is skipped when bytes2entity throws.
                            firmwareVersion.setOriginBytes(CommandEncoder.encode(packet.bytes));
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return firmwareVersion;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Requests one UDID entry through SPIRIT_WRT_PARAM with code 0xf2 and a one-byte index. It
     * parses like getFirmwareVersion, but it has the queue-size check and no custom retry policy.
     */
    @Override
    public Observable<UeUDID> getUeUDID(String deviceAddress, int index) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<UeUDID> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<UeUDID>() {
                @Override
                public void call(final Subscriber<? super UeUDID> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                    // index is cut to its low byte like systemCode: 1 sends 0x01, while 256 sends
                    // 0x00 and so asks for the same entry as 0.
                    byte[] params = CommandEncoder.encode(0, 0xf2, new byte[]{(byte) index});

                    Response.Listener<UeUDID> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    // A plain BleRequest with leading 1, the form every SPIRIT_WRT_PARAM call in
                    // this class uses except syncTime.
                    BleRequest<UeUDID> request = new BleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        UeUDID ueUDID = null;

                        try {
                            // Both the parsed entity and the stored original come from
                            // CommandEncoder.encode(packet.bytes), each computed by its own call.
                            ueUDID = RkFieldConverter.bytes2entity(
                                    new UeUDID(),
                                    CommandEncoder.encode(packet.bytes));
                            ueUDID.setOriginBytes(CommandEncoder.encode(packet.bytes));
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return ueUDID;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Writes one remote controller record under code 0x0c with leading 1 and emits the device's
     * ConfigResult. getRemoteControllers reads records through the same code with leading 0 and an
     * index byte.
     */
    @Override
    public Observable<ConfigResult> syncRemoteController(String deviceAddress, RemoteController remoteController) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    // The whole build sits in this try. A conversion failure in entity2bytes
                    // therefore ends the stream with onError before any request exists, and the
                    // unsubscribe hook then finds no entry.
                    try {

                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // The payload is the record as serialized by
                        // RkFieldConverter.entity2bytes, framed by the three-argument encode
                        // together with the leading 1 and the code.
                        byte[] params = CommandEncoder.encode(1,
                                0x0c, RkFieldConverter.entity2bytes(remoteController));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                // The confirmation is parsed from the raw reply, without the
                                // CommandEncoder pass that the parameter reads apply.
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        // Any Exception lands here, including runtime ones thrown by add, and it
                        // is passed on unwrapped rather than as ParseError.
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        // If entity2bytes failed, the put never ran and this lookup returns null.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads the remote controller record selected by index, using code 0x0c with leading 0. Its
     * key adds a prefix and the index, but the put and the remove use the same requestKey, so
     * cleanup works as it does for every other call.
     */
    @Override
    public Observable<RemoteController> getRemoteControllers(String deviceAddress, int index) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        // Unlike every other call, this key adds the method name and the index, e.g.
        // "getRemoteControllers" + "dev1" + 12 + "-" + 2. Like every key it holds the call's
        // number, so no entry overwrites another.
        final String requestKey = "getRemoteControllers" + deviceAddress + callCount.incrementAndGet() + "-" + index;

        Observable<RemoteController> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<RemoteController>() {
                @Override
                public void call(final Subscriber<? super RemoteController> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                    // (byte) index keeps the low 8 bits, so 3 and 259 both send 0x03. Only 0 to
                    // 255 select distinct records.
                    byte[] params = CommandEncoder.encode(0,
                            0x0c, new byte[]{(byte) index});

                    Response.Listener<RemoteController> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    // No try wraps this read, so an exception from build or encode is not turned
                    // into onError by this method.
                    BleRequest<RemoteController> request = new BleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        RemoteController status = null;

                        try {
                            // Parsed from the encode output like the other reads on
                            // SPIRIT_WRT_PARAM. No original bytes are kept on the result, unlike
                            // getFirmwareVersion and getUeUDID.
                            status = RkFieldConverter.bytes2entity(new RemoteController(), CommandEncoder.encode(packet.bytes));

                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return status;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Sends the display flag under code 0x0f with leading 1. getRemainderRangeStatus reads the
     * state back through the same code.
     */
    @Override
    public Observable<ConfigResult> setRemainderRange(String deviceAddress, boolean display) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {

                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // display passes through CommandEncoder.encode twice, the inner call on
                        // the boolean and the outer call on its result, and that output is the
                        // payload.
                        byte[] params = CommandEncoder.encode(1,
                                0x0f, CommandEncoder.encode(CommandEncoder.encode(display)));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                // The confirmation is parsed from the raw reply, as for every
                                // setter's ConfigResult.
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        // Encoding errors end the stream here before the put, so no entry is
                        // stored for them.
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads the remainder-range state through code 0x0f with leading 0 and a null payload. The
     * encode output of the reply is parsed into RemainderRangeStatus.
     */
    @Override
    public Observable<RemainderRangeStatus> getRemainderRangeStatus(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<RemainderRangeStatus> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<RemainderRangeStatus>() {
                @Override
                public void call(final Subscriber<? super RemainderRangeStatus> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                    // A null payload: the read names the code its setter uses but sends no data,
                    // with 0 where the setter passes 1.
                    byte[] params = CommandEncoder.encode(0,
                            0x0f, null);

                    Response.Listener<RemainderRangeStatus> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<RemainderRangeStatus> request = new BleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        RemainderRangeStatus status = null;

                        try {
                            // A conversion failure leaves status null, and the subscriber has
                            // already received ParseError when that null is returned.
                            status = RkFieldConverter.bytes2entity(new RemainderRangeStatus(), CommandEncoder.encode(packet.bytes));

                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return status;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        // If the state was already delivered, only the entry is dropped; otherwise the pending
        // read is cancelled first.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Writes the battery parameters under code 0x03 with leading 1. getBatteryParameter reads the
     * same code with leading 0.
     */
    @Override
    public Observable<ConfigResult> setBatteryParameter(String deviceAddress, BatteryParameter batteryParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        // batteryParameter is captured by the lambda, so each subscription serializes the object
        // as it stands at that moment.
        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {

                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // entity2bytes runs when the subscription does, so changes made to
                        // batteryParameter after this method returns but before subscribing are
                        // what get sent.
                        byte[] params = CommandEncoder.encode(1,
                                0x03, RkFieldConverter.entity2bytes(batteryParameter));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                // The setter's reply is parsed raw into ConfigResult; the
                                // parameter object itself is not read back.
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        // Reached for entity2bytes failures as well as any other exception in the
                        // build. The exception goes to the subscriber unchanged.
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads the battery parameters through code 0x03 with leading 0 and no payload, then maps the
     * encode output of the reply onto BatteryParameter.
     */
    @Override
    public Observable<BatteryParameter> getBatteryParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<BatteryParameter> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<BatteryParameter>() {
                @Override
                public void call(final Subscriber<? super BatteryParameter> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                    // Same code as the setter; the leading 0 and the missing payload are what set
                    // this request apart.
                    byte[] params = CommandEncoder.encode(0,
                            0x03, null);

                    Response.Listener<BatteryParameter> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<BatteryParameter> request = new BleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        BatteryParameter status = null;

                        try {
                            // As in the other parameter reads, the raw reply first passes through
                            // CommandEncoder.encode, so bytes2entity never sees packet.bytes
                            // directly.
                            status = RkFieldConverter.bytes2entity(new BatteryParameter(), CommandEncoder.encode(packet.bytes));

                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return status;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        // A delivered read is not cancelled; an abandoned one still waiting is.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Writes the electric machine parameters under code 0x02, paired with
     * getElectricMachineParameter.
     */
    @Override
    public Observable<ConfigResult> setElectricMachineParameter(String deviceAddress, ElectricMachineParameter electricMachineParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // 0x02 with leading 1 and the serialized entity. The queue check above ran
                        // when the method was called, not at this point.
                        byte[] params = CommandEncoder.encode(1,
                                0x02, RkFieldConverter.entity2bytes(electricMachineParameter));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                // Parsed raw into ConfigResult like every setter confirmation
                                // here.
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads the electric machine parameters through code 0x02 with leading 0.
     */
    @Override
    public Observable<ElectricMachineParameter> getElectricMachineParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ElectricMachineParameter> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ElectricMachineParameter>() {
                @Override
                public void call(final Subscriber<? super ElectricMachineParameter> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                    // No payload is sent; the reply alone carries the parameters.
                    byte[] params = CommandEncoder.encode(0,
                            0x02, null);

                    Response.Listener<ElectricMachineParameter> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ElectricMachineParameter> request = new BleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        ElectricMachineParameter status = null;

                        try {
                            // Parsed from the encode output into ElectricMachineParameter. On
                            // failure, status stays null after ParseError has been sent.
                            status = RkFieldConverter.bytes2entity(new ElectricMachineParameter(), CommandEncoder.encode(packet.bytes));

                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return status;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Writes the ECU parameters from an RK4102ECUParameter under code 0x16; getECUParameter
     * returns the same type.
     */
    @Override
    public Observable<ConfigResult> setECUParameter(String deviceAddress, RK4102ECUParameter rk4102ECUParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // 0x16 with leading 1. A failing entity2bytes is caught below, and then
                        // nothing is queued.
                        byte[] params = CommandEncoder.encode(1,
                                0x16, RkFieldConverter.entity2bytes(rk4102ECUParameter));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads the ECU parameters through code 0x16 with leading 0.
     */
    @Override
    public Observable<RK4102ECUParameter> getECUParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<RK4102ECUParameter> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<RK4102ECUParameter>() {
                @Override
                public void call(final Subscriber<? super RK4102ECUParameter> subscriber) {
                    // Unlike most reads, this body sits in a try that catches any Exception, so a
                    // failure while building the address or command becomes onError right here.
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // null payload, with leading 0 where setECUParameter passes 1.
                        byte[] params = CommandEncoder.encode(0,
                                0x16, null);

                        Response.Listener<RK4102ECUParameter> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<RK4102ECUParameter> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            RK4102ECUParameter status = null;

                            try {
                                // Parsed from the encode output into RK4102ECUParameter; no
                                // original bytes are kept.
                                status = RkFieldConverter.bytes2entity(new RK4102ECUParameter(), CommandEncoder.encode(packet.bytes));

                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return status;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Writes a CustParameter under code 0x17; getCustParameter reads it back.
     */
    @Override
    public Observable<ConfigResult> setCustParameter(String deviceAddress, CustParameter custParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // 0x17 with leading 1 and the entity's serialized bytes.
                        byte[] params = CommandEncoder.encode(1,
                                0x17, RkFieldConverter.entity2bytes(custParameter));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads a CustParameter through code 0x17 with leading 0. Like getECUParameter, its build sits
     * inside a catch-all try.
     */
    @Override
    public Observable<CustParameter> getCustParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<CustParameter> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<CustParameter>() {
                @Override
                public void call(final Subscriber<? super CustParameter> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // A null payload, so only the code and the leading 0 are sent.
                        byte[] params = CommandEncoder.encode(0,
                                0x17, null);

                        Response.Listener<CustParameter> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<CustParameter> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            CustParameter status = null;

                            try {
                                // Same encode-then-parse path as the other parameter reads.
                                status = RkFieldConverter.bytes2entity(new CustParameter(), CommandEncoder.encode(packet.bytes));

                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return status;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Writes call and message settings under code 0x18. This class has no matching read for them.
     */
    @Override
    public Observable<ConfigResult> setCallAndMsgParameter(String deviceAddress, CallAndMsgParameter callAndMsgParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // The payload comes from CallMsgEncoder.encode rather than from
                        // entity2bytes as in the other setters. Anything that encoder throws is
                        // caught below and sent to the subscriber.
                        byte[] params = CommandEncoder.encode(1,
                                0x18, CallMsgEncoder.encode(callAndMsgParameter));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                // The confirmation is parsed raw, as for the other setters.
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Sends code 0x19 with leading 1 and a fixed one-byte payload; the only argument is the
     * address.
     */
    @Override
    public Observable<ConfigResult> clearTotalMiles(String deviceAddress) {
        // Guarded like the other setters, so a full queue refuses this call before any key is
        // taken.
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // The payload is always the single byte 1, so every call sends the same
                        // bytes.
                        byte[] params = CommandEncoder.encode(1,
                                0x19, new byte[]{1});

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                // The confirmation is parsed from the raw reply, as for the
                                // setters.
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Writes motor controller parameters under code 0x12; getMotorControllerParameter reads them
     * back.
     */
    @Override
    public Observable<ConfigResult> setMotorControllerParameter(String deviceAddress, MotorControllerParameter motorControllerParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // 0x12 with leading 1 and the serialized entity.
                        byte[] params = CommandEncoder.encode(1,
                                0x12, RkFieldConverter.entity2bytes(motorControllerParameter));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads motor controller parameters through code 0x12 with leading 0 and no payload.
     */
    @Override
    public Observable<MotorControllerParameter> getMotorControllerParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<MotorControllerParameter> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<MotorControllerParameter>() {
                @Override
                public void call(final Subscriber<? super MotorControllerParameter> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                    byte[] params = CommandEncoder.encode(0,
                            0x12, null);

                    Response.Listener<MotorControllerParameter> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    // No retry policy, and no try around the build, as in most parameter reads.
                    BleRequest<MotorControllerParameter> request = new BleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        MotorControllerParameter status = null;

                        try {
                            // Parsed from the encode output into MotorControllerParameter.
                            status = RkFieldConverter.bytes2entity(new MotorControllerParameter(), CommandEncoder.encode(packet.bytes));

                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return status;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Writes speed parameters under code 0x13; getSpeedParameter reads them back.
     */
    @Override
    public Observable<ConfigResult> setSpeedParameter(String deviceAddress, SpeedParameter speedParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // 0x13 with leading 1. As for every setter, serialization happens at
                        // subscription.
                        byte[] params = CommandEncoder.encode(1,
                                0x13, RkFieldConverter.entity2bytes(speedParameter));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads speed parameters through code 0x13 with leading 0.
     */
    @Override
    public Observable<SpeedParameter> getSpeedParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<SpeedParameter> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<SpeedParameter>() {
                @Override
                public void call(final Subscriber<? super SpeedParameter> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                    byte[] params = CommandEncoder.encode(0,
                            0x13, null);

                    Response.Listener<SpeedParameter> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<SpeedParameter> request = new BleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        SpeedParameter status = null;

                        try {
                            // Parsed from the encode output into SpeedParameter; a failure leaves
                            // status null after ParseError.
                            status = RkFieldConverter.bytes2entity(new SpeedParameter(), CommandEncoder.encode(packet.bytes));

                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return status;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Writes gear parameters under code 0x0e; getGearParameter reads them back.
     */
    @Override
    public Observable<ConfigResult> setGearParameter(String deviceAddress, GearParameter gearParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {

                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // 0x0e with leading 1 and the serialized GearParameter.
                        byte[] params = CommandEncoder.encode(1,
                                0x0e, RkFieldConverter.entity2bytes(gearParameter));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads gear parameters through code 0x0e with leading 0.
     */
    @Override
    public Observable<GearParameter> getGearParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<GearParameter> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<GearParameter>() {
                @Override
                public void call(final Subscriber<? super GearParameter> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                    byte[] params = CommandEncoder.encode(0,
                            0x0e, null);

                    Response.Listener<GearParameter> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<GearParameter> request = new BleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        GearParameter status = null;

                        try {
                            // Parsed from the encode output into GearParameter.
                            status = RkFieldConverter.bytes2entity(new GearParameter(), CommandEncoder.encode(packet.bytes));

                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return status;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Writes turbo parameters under code 0x14; getTurboParameter reads them back.
     */
    @Override
    public Observable<ConfigResult> setTurboParameter(String deviceAddress, TurboParameter turboParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // 0x14 with leading 1 and the serialized TurboParameter.
                        byte[] params = CommandEncoder.encode(1,
                                0x14, RkFieldConverter.entity2bytes(turboParameter));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads turbo parameters through code 0x14 with leading 0.
     */
    @Override
    public Observable<TurboParameter> getTurboParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<TurboParameter> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<TurboParameter>() {
                @Override
                public void call(final Subscriber<? super TurboParameter> subscriber) {
                    String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                    byte[] params = CommandEncoder.encode(0,
                            0x14, null);

                    Response.Listener<TurboParameter> successResult = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };
                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<TurboParameter> request = new BleRequest<>(1, url, params, successResult, errorListener);

                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(packet -> {
                        TurboParameter status = null;

                        try {
                            // Parsed from the encode output into TurboParameter.
                            status = RkFieldConverter.bytes2entity(new TurboParameter(), CommandEncoder.encode(packet.bytes));

                        } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                            ThrowableExtension.printStackTrace(e);
                            subscriber.onError(new ParseError(e));
                        }
                        return status;
                    });

                    synchronized (allRequest) {
                        allRequest.put(requestKey, request);
                    }
                    mRequestQueue.add(request);
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Sends imei and enabled under code 0x15 and emits ConfigResult. It has no queue-size check,
     * so it is queued even when the guarded calls would be refused.
     */
    @Override
    public Observable<ConfigResult> setGatewayStatus(String deviceAddress, String imei, boolean enabled) {
        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {

                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // ParamUtils.getGpsStatusParamsBytes turns imei and enabled into the
                        // payload. Any exception it throws is caught below and sent to the
                        // subscriber.
                        byte[] params = CommandEncoder.encode(1,
                                0x15, ParamUtils.getGpsStatusParamsBytes(imei, enabled));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<ConfigResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        // Catches failures from payload building and from queueing alike.
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Reads the state behind code 0x15 with leading 0 and returns it as GpsParameter. Like its
     * setter, it has no queue-size check.
     */
    @Override
    public Observable<GpsParameter> getGatewayStatus(String deviceAddress) {
        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<GpsParameter> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<GpsParameter>() {
                @Override
                public void call(final Subscriber<? super GpsParameter> subscriber) {
                    // A catch-all try, as in getECUParameter and getCustParameter.
                    try {

                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // No payload is sent.
                        byte[] params = CommandEncoder.encode(0,
                                0x15, null);

                        Response.Listener<GpsParameter> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<GpsParameter> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            GpsParameter params1 = null;

                            try {
                                // the entity starts at offset 3 of the reply
                                byte[] newBytes = Arrays.copyOfRange(packet.bytes, 3, packet.bytes.length);
                                // A 10-byte reply gives newBytes of 7 bytes, indices 3 to 9, and a
                                // 3-byte reply gives an empty array. This read skips the bytes
                                // itself rather than passing the reply through
                                // CommandEncoder.encode like the other parameter reads.
                                params1 = RkFieldConverter.bytes2entity(new GpsParameter(), newBytes);

                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return params1;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Sends a SyncTime entity under code 0x09 and emits ConfigResult. It uses an
     * ImmediateBleRequest like the keyfunc commands and has no queue-size check.
     */
    @Override
    public Observable<ConfigResult> syncTime(String deviceAddress, SyncTime syncTime) {
        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<ConfigResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<ConfigResult>() {
                @Override
                public void call(final Subscriber<? super ConfigResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);

                        // 0x09 with leading 1 and the serialized time entity.
                        byte[] params = CommandEncoder.encode(1,
                                0x09, RkFieldConverter.entity2bytes(syncTime));

                        Response.Listener<ConfigResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        // Declared as BleRequest but built as ImmediateBleRequest, the only
                        // parameter write that does so.
                        BleRequest<ConfigResult> request = new ImmediateBleRequest<>(1, url, params, successResult, errorListener);

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            ConfigResult configResult = null;

                            try {
                                configResult = RkFieldConverter.bytes2entity(new ConfigResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return configResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (IllegalAccessException e) {
                        // Only these three exceptions are caught, each reported unwrapped with the
                        // same body, where the other setters catch any Exception.
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    } catch (RkFieldException e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    } catch (FieldConvertException e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Starts a firmware upgrade by sending the UpgradeFirmware entity under code 0x08 to
     * SPIRIT_UEUPGRADE, and emits UpgradeRequestResult. The upgrade calls are independent
     * requests: the class keeps no upgrade state and enforces no order among them, so the caller
     * must sequence them.
     */
    @Override
    public Observable<UpgradeRequestResult> requestUpgrade(String deviceAddress, UpgradeFirmware upgradeFirmware) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<UpgradeRequestResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<UpgradeRequestResult>() {
                @Override
                public void call(final Subscriber<? super UpgradeRequestResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);

                        // The two-argument encode takes the code and the entity bytes, without the
                        // leading 0 or 1 that the parameter calls pass.
                        byte[] params = CommandEncoder.encode(0x08, RkFieldConverter.entity2bytes(upgradeFirmware));

                        Response.Listener<UpgradeRequestResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<UpgradeRequestResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        // 30000 is the largest first value given to DefaultRetryPolicy in this
                        // class. It is six times the 5000 of the later upgrade steps and sixty
                        // times the 500 of getFirmwareVersion.
                        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            UpgradeRequestResult upgradeRequestResult = null;

                            try {
                                // Parsed from the raw reply into UpgradeRequestResult.
                                upgradeRequestResult = RkFieldConverter.bytes2entity(new UpgradeRequestResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return upgradeRequestResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Sends the start package under code 0x01 to SPIRIT_UEUPGRADE and emits UpgradeResult.
     */
    @Override
    public Observable<UpgradeResult> startPackage(String deviceAddress, UpgradeStartPackage upgradeStartPackage) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<UpgradeResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
                @Override
                public void call(final Subscriber<? super UpgradeResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);

                        // This 0x01 and find's 0x01 belong to different requests: find goes to
                        // SPIRIT_KEYFUNC through the single-argument encode.
                        byte[] params = CommandEncoder.encode(0x01, RkFieldConverter.entity2bytes(upgradeStartPackage));

                        Response.Listener<UpgradeResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<UpgradeResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        // The first value is 5000, shared with transmitFrameData, endPackage and
                        // checkUpgradeFileMD5.
                        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));

                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            UpgradeResult upgradeResult = null;

                            try {
                                upgradeResult = RkFieldConverter.bytes2entity(new UpgradeResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return upgradeResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Sends one block of upgrade data as given to SPIRIT_UEUPGRADE_DATA, with no CommandEncoder
     * framing. The other upgrade steps go to SPIRIT_UEUPGRADE.
     */
    @Override
    public Observable<UpgradeResult> transmitFrameData(String deviceAddress, byte[] data) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<UpgradeResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
                @Override
                public void call(final Subscriber<? super UpgradeResult> subscriber) {
                    try {
                        // The only call in this class that writes to SPIRIT_UEUPGRADE_DATA.
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE_DATA);


                        Response.Listener<UpgradeResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        // replies to frame data are not parsed into a result
                        BleRequest<UpgradeResult> request = new BleRequest<>(1, url, data, successResult, errorListener);

                        // Same 5000 value as the other upgrade steps after requestUpgrade.
                        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> null);

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        // A block not yet answered when the subscriber leaves is cancelled here, like any other
        // request.
        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Sends the end package under code 0x03 to SPIRIT_UEUPGRADE and emits UpgradeResult.
     */
    @Override
    public Observable<UpgradeResult> endPackage(String deviceAddress, UpgradeEndPackage upgradeEndPackage) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<UpgradeResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
                @Override
                public void call(final Subscriber<? super UpgradeResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);

                        // Same two-argument encode as startPackage, here with code 0x03.
                        byte[] params = CommandEncoder.encode(0x03, RkFieldConverter.entity2bytes(upgradeEndPackage));

                        Response.Listener<UpgradeResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<UpgradeResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        // Same 5000 value as startPackage.
                        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            UpgradeResult upgradeResult = null;

                            try {
                                // Parsed raw into UpgradeResult, the same type startPackage and
                                // checkUpgradeFileMD5 emit.
                                upgradeResult = RkFieldConverter.bytes2entity(new UpgradeResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return upgradeResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Sends an UpgradeFirmwareCheck under code 0x05 to SPIRIT_UEUPGRADE and emits the device's
     * UpgradeResult for it.
     */
    @Override
    public Observable<UpgradeResult> checkUpgradeFileMD5(String deviceAddress, UpgradeFirmwareCheck upgradeFirmwareCheck) {
        if (mRequestQueue.getQueueSize() > RequestQueue.MAX_QUEUE_SIZE) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        Observable<String> observable = Observable.just(deviceAddress);

        final String requestKey = deviceAddress + callCount.incrementAndGet();

        Observable<UpgradeResult> resultObservable = observable.flatMap(deviceAddress1 -> {
            return Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
                @Override
                public void call(final Subscriber<? super UpgradeResult> subscriber) {
                    try {
                        String url = BleAddressBuilder.build(deviceAddress1, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);

                        // Code 0x05 with the serialized check entity.
                        byte[] params = CommandEncoder.encode(0x05, RkFieldConverter.entity2bytes(upgradeFirmwareCheck));

                        Response.Listener<UpgradeResult> successResult = result -> {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        };
                        Response.ErrorListener errorListener = subscriber::onError;

                        BleRequest<UpgradeResult> request = new BleRequest<>(1, url, params, successResult, errorListener);

                        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
                        request.setAuthCodeCreator(mAuthCodeCreator);
                        request.setResponseDataParser(packet -> {
                            UpgradeResult upgradeResult = null;

                            try {
                                // Parsed from the raw reply like startPackage and endPackage. A
                                // conversion failure yields ParseError and a null return.
                                upgradeResult = RkFieldConverter.bytes2entity(new UpgradeResult(), packet.bytes);
                            } catch (IllegalAccessException | RkFieldException | FieldConvertException e) {
                                ThrowableExtension.printStackTrace(e);
                                subscriber.onError(new ParseError(e));
                            }
                            return upgradeResult;
                        });

                        synchronized (allRequest) {
                            allRequest.put(requestKey, request);
                        }
                        mRequestQueue.add(request);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        subscriber.onError(e);
                    }
                }
            });
        });

        resultObservable = resultObservable.doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(requestKey);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(requestKey);
                }
            }
        });

        return resultObservable;
    }

    /**
     * Replaces the creator used by requests that later subscriptions build; requests already
     * created keep the one they were handed. Passing null makes later requests carry null.
     */
    @Override
    public void setAuthCodeCreator(AuthCodeCreator authCodeCreator) {
        mAuthCodeCreator = authCodeCreator;
    }
}
