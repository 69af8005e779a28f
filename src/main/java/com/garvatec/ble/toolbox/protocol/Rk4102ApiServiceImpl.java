/*
 * Turns each vehicle operation into a BLE request that starts only on subscription. Each request
 * method first checks the shared RequestQueue's size and fixes a per-call key. It then returns an
 * RxJava 1 Observable whose OnSubscribe builds the characteristic address and the command bytes.
 * It wraps them in a BleRequest with a listener, an error listener and a reply parser, stores that
 * request in allRequest under the key, and adds it to the queue. The listener emits one parsed
 * entity and completes, while parse and build failures go to onError. When the subscriber
 * unsubscribes, a doOnUnsubscribe hook finds the key, cancels the request if no response was
 * delivered yet, and drops the entry. The AuthCodeCreator given to setAuthCodeCreator is read at
 * subscription time and attached to every request.
 */
package com.garvatec.ble.toolbox.protocol;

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
import com.garvatec.convert.RkFieldConverter;
import com.garvatec.convert.exception.FieldConvertException;
import com.garvatec.convert.exception.RkFieldException;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import rx.Observable;
import rx.Subscriber;

/**
 * Every request method here follows one shape and differs only in a few points: the
 * characteristic, the command bytes, the entity parsed from the reply, whether building is wrapped
 * in try/catch, and whether a retry policy is set. On the parameter characteristic, get methods
 * pass 0x00 and set methods pass 0x01 as the first three-argument encode value. The second value
 * is a code shared by the pair, for example 0x03 for both battery calls and 0x14 for both turbo
 * calls.
 */
public class Rk4102ApiServiceImpl implements Rk4102ApiService {
    /**
     * Maps each subscription's key to the BleRequest it built, from the moment the request is
     * stored until the cleanup hook removes it. Every get, put and remove happens inside
     * synchronized (allRequest). Puts run on the subscribing thread, removals run on the thread
     * that unsubscribes, and HashMap has no locking of its own.
     */
    private final HashMap<String, BleRequest<?>> allRequest = new HashMap<>();
    /**
     * Numbers the calls, so that each call's key is its own even when two calls for one address
     * start in the same millisecond.
     */
    private final AtomicLong callCount = new AtomicLong();
    /**
     * Null until setAuthCodeCreator runs. The OnSubscribe bodies read this field when a
     * subscription starts, not when the Observable is created. So a creator set after lock() is
     * called but before its Observable is subscribed still reaches that request.
     */
    private AuthCodeCreator mAuthCodeCreator;
    /**
     * The queue that receives every request built here. Its getQueueSize() is also what each
     * method compares against RequestQueue.queueSize before creating an Observable.
     */
    private RequestQueue mRequestQueue;

    /**
     * Only the queue is set here. Until setAuthCodeCreator is called, every request built by a
     * subscription receives a null creator.
     */
    public Rk4102ApiServiceImpl(RequestQueue mRequestQueue) {
        this.mRequestQueue = mRequestQueue;
    }

    /**
     * Sends CommandEncoder.encode(0x00) to the SPIRIT_KEYFUNC characteristic and emits the
     * RemoteControlResult parsed from the reply. Calling lock() sends nothing. The bytes are built
     * and queued only when the returned Observable is subscribed, once for each subscription.
     */
    @Override
    public Observable<RemoteControlResult> lock(String deviceAddress) {
        // The size check runs when lock() is called, not at subscription, and uses a strict
        // greater-than. With a queueSize of 10, a queue holding 10 requests still passes, and only
        // 11 or more returns the error. A rejected call uses no key number, because callCount is
        // incremented only after this check.
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        // The key is fixed when lock() runs. It is the address followed by the call's number, so
        // address "AA:BB" as the 12th call gives "AA:BB12". Every subscription to the returned
        // Observable uses this same key.
        final String key = deviceAddress + callCount.incrementAndGet();
        // Observable.create inside flatMap delays all of the building below until subscription.
        // Each subscriber therefore causes its own BleRequest to be built and queued, and no work
        // is shared between subscribers.
        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
            @Override
            public void call(Subscriber<? super RemoteControlResult> subscriber) {
                // Combines the device address, the sync-data service and the key-function
                // characteristic into the single address string that BleRequest takes. The six
                // control methods (lock, unlock, find, openBox, powerOn and powerOff) all target
                // this same characteristic.
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);
                // The single-argument encode carries only the command code. The other control
                // methods build their request the same way and change only this code: 0x11, 0x01,
                // 0x02, 0x04 and 0x05.
                byte[] lock = CommandEncoder.encode(0x00);

                // One reply produces exactly one item: onNext and then onCompleted. The Observable
                // never emits a second value from this listener.
                Response.Listener<RemoteControlResult> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                // Errors reported by the queue or request reach the subscriber unwrapped. Only
                // conversion failures in the parser below are wrapped in ParseError.
                Response.ErrorListener errorListener = subscriber::onError;

                // The first argument is 1 for every request that carries a payload. Only
                // getVehicleStatus and getFault pass 0, and they pass a null payload.
                BleRequest<RemoteControlResult> request
                        = new BleRequest<>(1, address,
                        lock, listener, errorListener);
                // Receives the field's value at this moment, which is null if setAuthCodeCreator
                // has not yet run.
                request.setAuthCodeCreator(mAuthCodeCreator);
                // Fills a fresh RemoteControlResult straight from response.data, with no extra
                // encode step. Replies that feed a parameter entity on the parameter
                // characteristic are handled differently: they go through the single-argument
                // CommandEncoder.encode first.
                request.setResponseDataParser(response -> {
                    RemoteControlResult result = null;
                    try {
                        result = RkFieldConverter.bytes2entity(new RemoteControlResult(), response.data);
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        // On any of the three conversion failures, the stack trace is printed and
                        // the subscriber is told through onError. After that, null is still
                        // returned to the request as the parsed value.
                        exception.printStackTrace();
                        // The error is sent from inside the parser, before the request has
                        // finished handling the reply. The subscriber therefore learns of the
                        // failure as soon as conversion fails.
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                // The entry is stored before the request is queued. If the reply arrives and the
                // subscriber unsubscribes at once, the cleanup hook still finds the request under
                // this key. Queuing first could let the hook run before the put and leave a stale
                // entry in the map.
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                // Queuing is the last step. The queue decides when the bytes are written and later
                // calls the listener or the error listener.
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                // Null when this subscription never reached the put, for example because building
                // threw first, or when a previous run of this hook already removed the entry.
                if (request != null) {
                    // hasHadResponseDelivered() separates a finished request from one still
                    // waiting. Only a waiting request is cancelled, so a request whose reply
                    // already reached the listener is never cancelled afterwards.
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    // Removal happens in both cases, so a finished or cancelled request is not
                    // left reachable from allRequest after its subscription ends.
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Follows the same path as lock() on the same key-function characteristic, with command code
     * 0x11. The reply is parsed into a RemoteControlResult directly from response.data.
     */
    @Override
    public Observable<RemoteControlResult> unlock(String deviceAddress) {
        // Like every method here, this uses the queue size at call time. An Observable created
        // while the queue was short can still be subscribed later, when the queue is over the
        // limit, and its request is added anyway.
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        // The key is built outside the OnSubscribe, so it exists even if the Observable is never
        // subscribed. In that case nothing is stored under it.
        final String key = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
            @Override
            public void call(Subscriber<? super RemoteControlResult> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);
                // The only difference from the lock() request is this code. The address, listener,
                // parser and cleanup are built the same way.
                byte[] unlock = CommandEncoder.encode(0x11);

                Response.Listener<RemoteControlResult> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<RemoteControlResult> request
                        = new BleRequest<>(1, address,
                        unlock, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                // A reply that cannot be converted to RemoteControlResult ends this subscription
                // through onError with a ParseError. No RemoteControlResult is emitted in that
                // case.
                request.setResponseDataParser(response -> {
                    RemoteControlResult result = null;
                    try {
                        result = RkFieldConverter.bytes2entity(new RemoteControlResult(), response.data);
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                // The lock is held only for the put, never while queuing. A slow add() therefore
                // does not block cleanup hooks running for other keys.
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            // Cleanup for one key touches only that key's entry. Requests from other calls on the
            // same device address keep running.
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sends command code 0x01 to the key-function characteristic and emits the parsed
     * RemoteControlResult. Apart from the code, building and cleanup match lock().
     */
    @Override
    public Observable<RemoteControlResult> find(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        // Each call draws its own number, so calling find() twice on one address before either
        // subscribes yields two keys, such as "AA:BB5" and "AA:BB6". Their entries and
        // cancellations stay separate.
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
            @Override
            public void call(Subscriber<? super RemoteControlResult> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);
                // Control commands carry no payload beyond this code; the single-argument encode
                // takes no other input.
                byte[] find = CommandEncoder.encode(0x01);

                Response.Listener<RemoteControlResult> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                // The error listener is a method reference to onError. Whatever the queue reports,
                // such as a failure to write or a missing reply, is delivered to the subscriber
                // unchanged.
                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<RemoteControlResult> request
                        = new BleRequest<>(1, address,
                        find, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                // The parsed value becomes the listener's argument. Conversion failures never
                // reach the listener: they go to onError here, and the request receives null
                // instead.
                request.setResponseDataParser(response -> {
                    RemoteControlResult result = null;
                    try {
                        result = RkFieldConverter.bytes2entity(new RemoteControlResult(), response.data);
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    // A request still waiting when the subscriber unsubscribes is cancelled. Once
                    // its reply has been delivered, cancel is no longer called.
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sends command code 0x02 over the key-function characteristic. It builds, parses and cleans
     * up exactly as lock() does, and the result type is RemoteControlResult.
     */
    @Override
    public Observable<RemoteControlResult> openBox(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        // Keys combine the address with the counter value and nothing else. They carry no command
        // name, so entries in allRequest cannot be told apart by operation, only by number.
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
            @Override
            public void call(Subscriber<? super RemoteControlResult> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);
                // Code 0x02 is the only input to the single-argument encode here.
                byte[] openBox = CommandEncoder.encode(0x02);

                // Completion follows the single emission, so a subscriber that waits for
                // onCompleted sees the end right after the parsed result.
                Response.Listener<RemoteControlResult> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<RemoteControlResult> request
                        = new BleRequest<>(1, address,
                        openBox, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    RemoteControlResult result = null;
                    try {
                        result = RkFieldConverter.bytes2entity(new RemoteControlResult(), response.data);
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                // The put replaces any earlier entry under the same key. Keys from different calls
                // never collide, because each call draws a fresh counter value.
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                // The check for null guards against running the cleanup for a subscription whose
                // build threw before the put, or against a second run after the entry is gone.
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sends command code 0x04 to the key-function characteristic and emits the parsed
     * RemoteControlResult. Building errors in this method are not caught here, so they leave
     * call() as thrown.
     */
    @Override
    public Observable<RemoteControlResult> powerOn(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
            @Override
            public void call(Subscriber<? super RemoteControlResult> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);
                // Only the code differs from the other key-function requests; 0x04 is encoded
                // alone.
                byte[] powerOn = CommandEncoder.encode(0x04);

                Response.Listener<RemoteControlResult> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<RemoteControlResult> request
                        = new BleRequest<>(1, address,
                        powerOn, listener, errorListener);
                // Set before the parser and before queuing, so the request already has its creator
                // when the queue first handles it.
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    RemoteControlResult result = null;
                    try {
                        result = RkFieldConverter.bytes2entity(new RemoteControlResult(), response.data);
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                // The request is reachable through allRequest before this add, so an unsubscribe
                // that races with queuing can still cancel it.
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    // cancel() is reached only while no response has been delivered. A request
                    // that already succeeded or failed through the listener is simply removed.
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sends command code 0x05 over the key-function characteristic and emits a
     * RemoteControlResult. It follows the lock() path step for step.
     */
    @Override
    public Observable<RemoteControlResult> powerOff(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<RemoteControlResult>() {
            @Override
            public void call(Subscriber<? super RemoteControlResult> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_KEYFUNC);
                // Encoded as the single code 0x05, the same way as the other control commands.
                byte[] powerOff = CommandEncoder.encode(0x05);

                Response.Listener<RemoteControlResult> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<RemoteControlResult> request
                        = new BleRequest<>(1, address,
                        powerOff, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                // The RemoteControlResult is filled from the raw response.data. A conversion
                // failure yields a ParseError on the subscriber and null for the request.
                request.setResponseDataParser(response -> {
                    RemoteControlResult result = null;
                    try {
                        result = RkFieldConverter.bytes2entity(new RemoteControlResult(), response.data);
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                // After this call, the outcome depends on the queue invoking either the listener
                // or the error listener. This method does not wait for either.
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Queues a request on the SPIRIT_SYNCDATA characteristic with first argument 0 and no payload,
     * then converts response.data into a VehicleStatus. No command bytes are built in this method.
     */
    @Override
    public Observable<VehicleStatus> getVehicleStatus(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<VehicleStatus>() {
            @Override
            public void call(Subscriber<? super VehicleStatus> subscriber) {
                // This method and getFault are the only ones that use a characteristic other than
                // key-function, parameter or upgrade. Here the characteristic is SPIRIT_SYNCDATA.
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_SYNCDATA);

                Response.Listener<VehicleStatus> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                // The null payload and first argument 0 are what set this request apart from the
                // command methods. getFault is the only other method built this way.
                BleRequest<VehicleStatus> request
                        = new BleRequest<>(0, address,
                        null, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    VehicleStatus result = null;
                    try {
                        // The reply is converted directly from response.data, without the extra
                        // encode step the parameter getters apply.
                        result = RkFieldConverter.bytes2entity(new VehicleStatus(), response.data);
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Like getVehicleStatus, sends no payload, but it targets SPIRIT_FAULTDATA, parses an
     * RK4102Fault from response.data, and replaces the request's retry policy.
     */
    @Override
    public Observable<RK4102Fault> getFault(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<RK4102Fault>() {
            @Override
            public void call(Subscriber<? super RK4102Fault> subscriber) {
                // Fault data comes from its own characteristic, SPIRIT_FAULTDATA, which no other
                // method here uses.
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_FAULTDATA);

                Response.Listener<RK4102Fault> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                // First argument 0 and a null payload, matching getVehicleStatus.
                BleRequest<RK4102Fault> request
                        = new BleRequest<>(0, address,
                        null, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                // DefaultRetryPolicy(30000, 0, 1) is also given to requestUpgrade. The upgrade
                // packet methods use 5000 in the first position, and every other method keeps
                // whatever policy BleRequest starts with.
                request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
                request.setResponseDataParser(response -> {
                    RK4102Fault result = null;
                    try {
                        // RK4102Fault is filled straight from response.data. Parse failures reach
                        // the subscriber as ParseError.
                        result = RkFieldConverter.bytes2entity(new RK4102Fault(), response.data);
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sends CommandEncoder.encode(0x00, 0xF1, {type}) on the SPIRIT_WRT_PARAM characteristic. The
     * reply is passed through the single-argument CommandEncoder.encode before it is converted
     * into a FirmwareVersion4102. No set method pairs with code 0xF1.
     */
    @Override
    public Observable<FirmwareVersion4102> getFirmwareVersion(String deviceAddress, int type) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<FirmwareVersion4102>() {
            @Override
            public void call(Subscriber<? super FirmwareVersion4102> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                // type is cast to a single byte, so only its low eight bits are sent. 1 sends
                // 0x01, 257 also sends 0x01, and -1 sends 0xFF.
                byte[] getVersion = CommandEncoder.encode(0x00, 0xF1, new byte[]{(byte) type});

                Response.Listener<FirmwareVersion4102> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                // The version query is sent like any other parameter read: first argument 1 and a
                // three-argument encoded payload.
                BleRequest<FirmwareVersion4102> request
                        = new BleRequest<>(1, address,
                        getVersion, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    FirmwareVersion4102 result = null;
                    try {
                        // Replies on the parameter characteristic that fill a parameter entity go
                        // through the single-argument encode before field conversion. ConfigResult
                        // replies to set calls skip this step and parse response.data as it is.
                        result = RkFieldConverter.bytes2entity(new FirmwareVersion4102(), CommandEncoder.encode(response.data));
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Serialises the RemoteController with RkFieldConverter.entity2bytes and sends it as the
     * payload of encode(0x01, 0x0C, ...). This is the same 0x0C code that getRemoteControllers
     * queries with 0x00. The device's reply is parsed into a ConfigResult.
     */
    @Override
    public Observable<ConfigResult> syncRemoteController(String deviceAddress, RemoteController remoteController) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                // The whole build sits inside try because entity2bytes can throw. An exception
                // raised while encoding reaches onError before anything is stored in allRequest or
                // queued, so the cleanup hook then finds no entry.
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // The entity's fields become the payload bytes, and the three-argument encode
                    // adds the 0x01 and 0x0C codes.
                    byte[] setRemoteController = CommandEncoder.encode(0x01, 0x0C, RkFieldConverter.entity2bytes(remoteController));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setRemoteController, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            // The ConfigResult is read from the raw response.data, as for every
                            // set call here.
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Queries one stored remote controller by index with encode(0x00, 0x0C, {index}). The reply is
     * passed through the single-argument encode and converted into a RemoteController.
     */
    @Override
    public Observable<RemoteController> getRemoteControllers(String deviceAddress, int index) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        // Unlike the other keys, this one starts with the method name and ends with the index,
        // after the call's number: index 1 and index 2 give "...-1" and "...-2".
        final String key = "getRemoteControllers" + deviceAddress + callCount.incrementAndGet() + "-" + index;

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<RemoteController>() {
            @Override
            public void call(Subscriber<? super RemoteController> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                // index is narrowed to a byte the same way as type in getFirmwareVersion: 2 sends
                // 0x02, and 258 also sends 0x02.
                byte[] getRemoteController = CommandEncoder.encode(0x00, 0x0C, new byte[]{(byte) index});

                Response.Listener<RemoteController> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                // Concurrent queries for several indexes each get their own request and key. The
                // queue, not this class, decides the order in which they are written.
                BleRequest<RemoteController> request
                        = new BleRequest<>(1, address,
                        getRemoteController, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    RemoteController result = null;
                    try {
                        // The RemoteController returned here is the same entity type that
                        // syncRemoteController serialises as its payload.
                        result = RkFieldConverter.bytes2entity(new RemoteController(), CommandEncoder.encode(response.data));
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sets the remainder-range display flag with encode(0x01, 0x0F, ...) on the parameter
     * characteristic and parses a ConfigResult from the reply. getRemainderRangeStatus reads the
     * same code back with 0x00.
     */
    @Override
    public Observable<ConfigResult> setRemainderRange(String deviceAddress, boolean display) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // The boolean goes through two encode steps before it becomes the payload:
                    // first encode(display), then the single-argument encode on that result.
                    // setGatewayStatus builds its payload the same way.
                    byte[] setRemainderRange = CommandEncoder.encode(0x01, 0x0F, CommandEncoder.encode(CommandEncoder.encode(display)));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setRemainderRange, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            // Set calls parse the raw reply into ConfigResult; no extra encode
                            // step is applied.
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sends encode(0x00, 0x0F, null) to the parameter characteristic and converts the encoded
     * reply into a RemainderRangeStatus. Unlike the set call, building is not wrapped in try.
     */
    @Override
    public Observable<RemainderRangeStatus> getRemainderRangeStatus(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<RemainderRangeStatus>() {
            @Override
            public void call(Subscriber<? super RemainderRangeStatus> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                // A null payload is passed to the three-argument encode, as in every parameter
                // getter here except getFirmwareVersion and getRemoteControllers. Only the 0x00
                // and 0x0F pair identifies the query.
                byte[] getRemainderRangeStatus = CommandEncoder.encode(0x00, 0x0F, null);

                Response.Listener<RemainderRangeStatus> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<RemainderRangeStatus> request
                        = new BleRequest<>(1, address,
                        getRemainderRangeStatus, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    RemainderRangeStatus result = null;
                    try {
                        // The reply passes through the single-argument encode before conversion,
                        // matching the other parameter getters.
                        result = RkFieldConverter.bytes2entity(new RemainderRangeStatus(), CommandEncoder.encode(response.data));
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Writes a BatteryParameter with encode(0x01, 0x03, entity2bytes(...)) and parses a
     * ConfigResult. getBatteryParameter reads code 0x03 back.
     */
    @Override
    public Observable<ConfigResult> setBatteryParameter(String deviceAddress, BatteryParameter batteryParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // The payload is the converter's byte form of the entity. A failure in
                    // entity2bytes is caught below and sent to onError.
                    byte[] setBatteryParameter = CommandEncoder.encode(0x01, 0x03, RkFieldConverter.entity2bytes(batteryParameter));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setBatteryParameter, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            // Only the device's confirmation is parsed. The written
                            // BatteryParameter is not read back by this call.
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Reads code 0x03 with encode(0x00, 0x03, null) on the parameter characteristic and converts
     * the encoded reply into a BatteryParameter.
     */
    @Override
    public Observable<BatteryParameter> getBatteryParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<BatteryParameter>() {
            @Override
            public void call(Subscriber<? super BatteryParameter> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                // No payload: the pair 0x00, 0x03 alone forms the query.
                byte[] getBatteryParameter = CommandEncoder.encode(0x00, 0x03, null);

                Response.Listener<BatteryParameter> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<BatteryParameter> request
                        = new BleRequest<>(1, address,
                        getBatteryParameter, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    BatteryParameter result = null;
                    try {
                        // The BatteryParameter filled here is the same type setBatteryParameter
                        // serialises. A value read here can be passed back to the setter.
                        result = RkFieldConverter.bytes2entity(new BatteryParameter(), CommandEncoder.encode(response.data));
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Writes an ElectricMachineParameter under code 0x02 with the 0x01 prefix and emits the
     * ConfigResult parsed from the reply. Building is wrapped in try/catch like the other set
     * calls.
     */
    @Override
    public Observable<ConfigResult> setElectricMachineParameter(String deviceAddress, ElectricMachineParameter electricMachineParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();
        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // Serialisation happens inside the try, so a converter failure ends the
                    // subscription through onError.
                    byte[] setElectricMachineParameter = CommandEncoder.encode(0x01, 0x02, RkFieldConverter.entity2bytes(electricMachineParameter));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setElectricMachineParameter, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            // ConfigResult comes from response.data as it is.
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Reads code 0x02 with encode(0x00, 0x02, null). The reply goes through the single-argument
     * encode and is converted into an ElectricMachineParameter.
     */
    @Override
    public Observable<ElectricMachineParameter> getElectricMachineParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ElectricMachineParameter>() {
            @Override
            public void call(Subscriber<? super ElectricMachineParameter> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                // The null payload makes the encoded bytes depend only on the two codes.
                byte[] getElectricMachineParameter = CommandEncoder.encode(0x00, 0x02, null);

                Response.Listener<ElectricMachineParameter> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<ElectricMachineParameter> request
                        = new BleRequest<>(1, address,
                        getElectricMachineParameter, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    ElectricMachineParameter result = null;
                    try {
                        // Parse failures become ParseError on the subscriber. The request receives
                        // null.
                        result = RkFieldConverter.bytes2entity(new ElectricMachineParameter(), CommandEncoder.encode(response.data));
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Writes an RK4102ECUParameter under code 0x16 with the 0x01 prefix and emits the ConfigResult
     * from the reply.
     */
    @Override
    public Observable<ConfigResult> setECUParameter(String deviceAddress, RK4102ECUParameter ecuParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // The entity bytes come from entity2bytes and follow the two codes in the
                    // encoded command.
                    byte[] setECUParameter = CommandEncoder.encode(0x01, 0x16, RkFieldConverter.entity2bytes(ecuParameter));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setECUParameter, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Reads code 0x16 and converts the encoded reply into an RK4102ECUParameter. This getter, like
     * getCustParameter, wraps its build in try/catch, unlike the other parameter getters.
     */
    @Override
    public Observable<RK4102ECUParameter> getECUParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<RK4102ECUParameter>() {
            @Override
            public void call(Subscriber<? super RK4102ECUParameter> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // Query bytes are just the two codes with a null payload.
                    byte[] getECUParameter = CommandEncoder.encode(0x00, 0x16, null);

                    Response.Listener<RK4102ECUParameter> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<RK4102ECUParameter> request
                            = new BleRequest<>(1, address,
                            getECUParameter, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        RK4102ECUParameter result = null;
                        try {
                            // The reply passes through the single-argument encode first, as in the
                            // other parameter getters.
                            result = RkFieldConverter.bytes2entity(new RK4102ECUParameter(), CommandEncoder.encode(response.data));
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Writes a CustParameter under code 0x17 with the 0x01 prefix and emits the ConfigResult
     * parsed from the reply.
     */
    @Override
    public Observable<ConfigResult> setCustParameter(String deviceAddress, CustParameter custParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // The entity is serialised inside the try, so a failed conversion ends the
                    // subscription with that exception.
                    byte[] setCustParameter = CommandEncoder.encode(0x01, 0x17, RkFieldConverter.entity2bytes(custParameter));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setCustParameter, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            // The raw response.data is converted into ConfigResult.
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Reads code 0x17 and converts the encoded reply into a CustParameter. Building is wrapped in
     * try/catch, as in getECUParameter.
     */
    @Override
    public Observable<CustParameter> getCustParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<CustParameter>() {
            @Override
            public void call(Subscriber<? super CustParameter> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // The pair 0x00, 0x17 with no payload forms the read.
                    byte[] getCustParameter = CommandEncoder.encode(0x00, 0x17, null);

                    Response.Listener<CustParameter> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<CustParameter> request
                            = new BleRequest<>(1, address,
                            getCustParameter, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        CustParameter result = null;
                        try {
                            // The single-argument encode is applied to the reply before field
                            // conversion.
                            result = RkFieldConverter.bytes2entity(new CustParameter(), CommandEncoder.encode(response.data));
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    // Build and queue failures are printed and forwarded to the subscriber.
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Writes a CallAndMsgParameter under code 0x18 and emits a ConfigResult. It is the only set
     * call whose payload comes from CallMsgEncoder rather than RkFieldConverter.entity2bytes. No
     * getter for code 0x18 exists in this class.
     */
    @Override
    public Observable<ConfigResult> setCallAndMsgParameter(String deviceAddress, CallAndMsgParameter callAndMsgParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // CallMsgEncoder.encode produces the payload bytes, which the three-argument
                    // encode then places after 0x01 and 0x18.
                    byte[] setCallAndMsgParameter = CommandEncoder.encode(0x01, 0x18, CallMsgEncoder.encode(callAndMsgParameter));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setCallAndMsgParameter, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            // ConfigResult is parsed straight from response.data.
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    // Exceptions from CallMsgEncoder or from building the request reach onError
                    // here.
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Writes a MotorControllerParameter under code 0x12 with the 0x01 prefix and emits the
     * ConfigResult parsed from the reply.
     */
    @Override
    public Observable<ConfigResult> setMotorControllerParameter(String deviceAddress, MotorControllerParameter motorControllerParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // The entity's bytes from entity2bytes become the payload after the two codes.
                    byte[] setMotorControllerParameter = CommandEncoder.encode(0x01, 0x12, RkFieldConverter.entity2bytes(motorControllerParameter));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setMotorControllerParameter, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            // The confirmation is read from the raw reply.
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Reads code 0x12 with a null payload and converts the encoded reply into a
     * MotorControllerParameter. Building is not wrapped in try.
     */
    @Override
    public Observable<MotorControllerParameter> getMotorControllerParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<MotorControllerParameter>() {
            @Override
            public void call(Subscriber<? super MotorControllerParameter> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                // The two codes alone make up the query.
                byte[] getMotorControllerParameter = CommandEncoder.encode(0x00, 0x12, null);

                Response.Listener<MotorControllerParameter> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<MotorControllerParameter> request
                        = new BleRequest<>(1, address,
                        getMotorControllerParameter, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    MotorControllerParameter result = null;
                    try {
                        // The single-argument encode runs on the reply before conversion, as in
                        // the other parameter getters.
                        result = RkFieldConverter.bytes2entity(new MotorControllerParameter(), CommandEncoder.encode(response.data));
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Writes a SpeedParameter under code 0x13 with the 0x01 prefix and emits the ConfigResult
     * parsed from the reply.
     */
    @Override
    public Observable<ConfigResult> setSpeedParameter(String deviceAddress, SpeedParameter speedParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // Converter failures while serialising are caught below and sent to onError.
                    byte[] setSpeedParameter = CommandEncoder.encode(0x01, 0x13, RkFieldConverter.entity2bytes(speedParameter));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setSpeedParameter, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            // ConfigResult comes from response.data unchanged.
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Reads code 0x13 and converts the encoded reply into a SpeedParameter, which can be passed
     * back to setSpeedParameter.
     */
    @Override
    public Observable<SpeedParameter> getSpeedParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<SpeedParameter>() {
            @Override
            public void call(Subscriber<? super SpeedParameter> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                // The 0x00, 0x13 pair with no payload identifies the read.
                byte[] getSpeedParameter = CommandEncoder.encode(0x00, 0x13, null);

                Response.Listener<SpeedParameter> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<SpeedParameter> request
                        = new BleRequest<>(1, address,
                        getSpeedParameter, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    SpeedParameter result = null;
                    try {
                        // A reply that cannot fill SpeedParameter ends the subscription with
                        // ParseError.
                        result = RkFieldConverter.bytes2entity(new SpeedParameter(), CommandEncoder.encode(response.data));
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Writes a GearParameter under code 0x0E with the 0x01 prefix and emits the ConfigResult
     * parsed from the reply.
     */
    @Override
    public Observable<ConfigResult> setGearParameter(String deviceAddress, GearParameter gearParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // The payload is the entity's converter bytes, after codes 0x01 and 0x0E.
                    byte[] setGearParameter = CommandEncoder.encode(0x01, 0x0E, RkFieldConverter.entity2bytes(gearParameter));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setGearParameter, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            // Only the device's confirmation is parsed.
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Reads code 0x0E with a null payload and converts the encoded reply into a GearParameter.
     */
    @Override
    public Observable<GearParameter> getGearParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<GearParameter>() {
            @Override
            public void call(Subscriber<? super GearParameter> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                // No payload is sent; the two codes alone form the request.
                byte[] getGearParameter = CommandEncoder.encode(0x00, 0x0E, null);

                Response.Listener<GearParameter> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<GearParameter> request
                        = new BleRequest<>(1, address,
                        getGearParameter, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    GearParameter result = null;
                    try {
                        // The single-argument encode on the reply comes before conversion.
                        result = RkFieldConverter.bytes2entity(new GearParameter(), CommandEncoder.encode(response.data));
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Writes a TurboParameter under code 0x14 with the 0x01 prefix and emits the ConfigResult
     * parsed from the reply.
     */
    @Override
    public Observable<ConfigResult> setTurboParameter(String deviceAddress, TurboParameter turboParameter) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // entity2bytes runs inside the try, so its failure reaches onError.
                    byte[] setTurboParameter = CommandEncoder.encode(0x01, 0x14, RkFieldConverter.entity2bytes(turboParameter));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setTurboParameter, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            // ConfigResult is read from the raw reply bytes.
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Reads code 0x14 and converts the encoded reply into a TurboParameter. Like the other getters
     * without try, exceptions thrown while building leave call() as thrown.
     */
    @Override
    public Observable<TurboParameter> getTurboParameter(String deviceAddress) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }

        // The key follows the plain address-plus-counter form.
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<TurboParameter>() {
            @Override
            public void call(Subscriber<? super TurboParameter> subscriber) {
                String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                // A null payload with the pair 0x00, 0x14 forms the read.
                byte[] getTurboParameter = CommandEncoder.encode(0x00, 0x14, null);

                Response.Listener<TurboParameter> listener = result -> {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                };

                Response.ErrorListener errorListener = subscriber::onError;

                BleRequest<TurboParameter> request
                        = new BleRequest<>(1, address,
                        getTurboParameter, listener, errorListener);
                request.setAuthCodeCreator(mAuthCodeCreator);
                request.setResponseDataParser(response -> {
                    TurboParameter result = null;
                    try {
                        // The reply goes through the single-argument encode first, then field
                        // conversion.
                        result = RkFieldConverter.bytes2entity(new TurboParameter(), CommandEncoder.encode(response.data));
                    } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                        exception.printStackTrace();
                        subscriber.onError(new ParseError(exception));
                    }
                    return result;
                });
                synchronized (allRequest) {
                    allRequest.put(key, request);
                }
                mRequestQueue.add(request);
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sends the open flag under code 0x15 with the 0x01 prefix and emits the ConfigResult parsed
     * from the reply. No getter for code 0x15 exists in this class.
     */
    @Override
    public Observable<ConfigResult> setGatewayStatus(String deviceAddress, boolean open) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<ConfigResult>() {
            @Override
            public void call(Subscriber<? super ConfigResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_WRT_PARAM);
                    // The boolean is encoded in two steps, encode(open) and then the
                    // single-argument encode, exactly as setRemainderRange does with its flag.
                    byte[] setGatewayStatus = CommandEncoder.encode(0x01, 0x15, CommandEncoder.encode(CommandEncoder.encode(open)));

                    Response.Listener<ConfigResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<ConfigResult> request
                            = new BleRequest<>(1, address,
                            setGatewayStatus, listener, errorListener);
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        ConfigResult result = null;
                        try {
                            // The confirmation is parsed from response.data without an extra
                            // encode step.
                            result = RkFieldConverter.bytes2entity(new ConfigResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sends encode(0x08, entity2bytes(upgradeFirmware)) to the SPIRIT_UEUPGRADE characteristic and
     * emits the UpgradeRequestResult parsed from the reply. Nothing in this class links the
     * upgrade calls or checks their order; each one is an independent queued request, and the
     * order between them is left to the caller.
     */
    @Override
    public Observable<UpgradeRequestResult> requestUpgrade(String deviceAddress, UpgradeFirmware upgradeFirmware) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<UpgradeRequestResult>() {
            @Override
            public void call(Subscriber<? super UpgradeRequestResult> subscriber) {
                try {
                    // Upgrade control packets go to SPIRIT_UEUPGRADE. Only transmitFrameData uses
                    // the separate SPIRIT_UEUPGRADE_DATA characteristic.
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);
                    // The two-argument encode takes one code and the payload, with no second code.
                    // Only the upgrade methods use this form.
                    byte[] requestFirmwareUpgrade = CommandEncoder.encode(0x08, RkFieldConverter.entity2bytes(upgradeFirmware));

                    Response.Listener<UpgradeRequestResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<UpgradeRequestResult> request
                            = new BleRequest<>(1, address,
                            requestFirmwareUpgrade, listener, errorListener);
                    // Given the same 30000 policy as getFault. The later upgrade packets use 5000
                    // in that position.
                    request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        UpgradeRequestResult result = null;
                        try {
                            // UpgradeRequestResult is read straight from response.data.
                            result = RkFieldConverter.bytes2entity(new UpgradeRequestResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sends encode(0x01, entity2bytes(upgradeStartPackage)) to SPIRIT_UEUPGRADE and emits the
     * UpgradeResult parsed from the reply.
     */
    @Override
    public Observable<UpgradeResult> startPackage(String deviceAddress, UpgradeStartPackage upgradeStartPackage) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
            @Override
            public void call(Subscriber<? super UpgradeResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);
                    // The code here is 0x01 in the two-argument form. The 0x01 in the
                    // three-argument parameter commands is a separate encoding that never reaches
                    // this characteristic.
                    byte[] requestFirmwareUpgrade = CommandEncoder.encode(0x01, RkFieldConverter.entity2bytes(upgradeStartPackage));

                    Response.Listener<UpgradeResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<UpgradeResult> request
                            = new BleRequest<>(1, address,
                            requestFirmwareUpgrade, listener, errorListener);
                    // DefaultRetryPolicy(5000, 0, 1) is shared by startPackage, transmitFrameData,
                    // endPackage and checkUpgradeFileMD5.
                    request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        UpgradeResult result = null;
                        try {
                            // UpgradeResult is filled from the raw reply. endPackage and
                            // checkUpgradeFileMD5 parse their replies into the same type.
                            result = RkFieldConverter.bytes2entity(new UpgradeResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Writes caller-supplied frame bytes to the SPIRIT_UEUPGRADE_DATA characteristic without
     * adding any command code. The reply is never converted into an UpgradeResult.
     */
    @Override
    public Observable<UpgradeResult> transmitFrameData(String deviceAddress, byte[] data) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
            @Override
            public void call(Subscriber<? super UpgradeResult> subscriber) {
                try {
                    // The only method that writes to SPIRIT_UEUPGRADE_DATA.
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE_DATA);
                    // The caller's array is used as the payload unchanged. Any framing must
                    // already be present in data.
                    byte[] requestFirmwareUpgrade = data;

                    Response.Listener<UpgradeResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<UpgradeResult> request
                            = new BleRequest<>(1, address,
                            requestFirmwareUpgrade, listener, errorListener);
                    // The same 5000 policy as the other upgrade packets.
                    request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    // The parser ignores the reply and always returns null, so no conversion
                    // failure can reach onError here. Whatever value the listener receives comes
                    // from the request, not from parsing the reply bytes.
                    request.setResponseDataParser(response -> null);
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sends encode(0x03, entity2bytes(upgradeEndPackage)) to SPIRIT_UEUPGRADE and emits the
     * UpgradeResult parsed from the reply.
     */
    @Override
    public Observable<UpgradeResult> endPackage(String deviceAddress, UpgradeEndPackage upgradeEndPackage) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
            @Override
            public void call(Subscriber<? super UpgradeResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);
                    // Two-argument encode with code 0x03 followed by the serialised end package.
                    byte[] requestFirmwareUpgrade = CommandEncoder.encode(0x03, RkFieldConverter.entity2bytes(upgradeEndPackage));

                    Response.Listener<UpgradeResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<UpgradeResult> request
                            = new BleRequest<>(1, address,
                            requestFirmwareUpgrade, listener, errorListener);
                    request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        UpgradeResult result = null;
                        try {
                            // The reply is read into UpgradeResult, the same type startPackage
                            // returns.
                            result = RkFieldConverter.bytes2entity(new UpgradeResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Sends encode(0x05, entity2bytes(upgradeFirmwareCheck)) to SPIRIT_UEUPGRADE and emits the
     * UpgradeResult parsed from the reply. It uses the same 5000 policy as the other upgrade
     * packets.
     */
    @Override
    public Observable<UpgradeResult> checkUpgradeFileMD5(String deviceAddress, UpgradeFirmwareCheck upgradeFirmwareCheck) {
        if (mRequestQueue.getQueueSize() > RequestQueue.queueSize) {
            return Observable.error(new QueueBeFullError("队列任务数已达上限"));
        }
        final String key = deviceAddress + callCount.incrementAndGet();

        return Observable.just(deviceAddress).flatMap(address -> Observable.create(new Observable.OnSubscribe<UpgradeResult>() {
            @Override
            public void call(Subscriber<? super UpgradeResult> subscriber) {
                try {
                    String address = BleAddressBuilder.build(deviceAddress, CGGattAttributes.SERVICE_SPIRIT_SYNC_DATA, CGGattAttributes.SPIRIT_UEUPGRADE);
                    // The check entity is serialised by the converter and prefixed with code 0x05
                    // through the two-argument encode.
                    byte[] requestFirmwareUpgrade = CommandEncoder.encode(0x05, RkFieldConverter.entity2bytes(upgradeFirmwareCheck));

                    Response.Listener<UpgradeResult> listener = result -> {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    };

                    Response.ErrorListener errorListener = subscriber::onError;

                    BleRequest<UpgradeResult> request
                            = new BleRequest<>(1, address,
                            requestFirmwareUpgrade, listener, errorListener);
                    request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
                    request.setAuthCodeCreator(mAuthCodeCreator);
                    request.setResponseDataParser(response -> {
                        UpgradeResult result = null;
                        try {
                            // UpgradeResult is converted from response.data. A mismatch with its
                            // fields ends the subscription with ParseError.
                            result = RkFieldConverter.bytes2entity(new UpgradeResult(), response.data);
                        } catch (IllegalAccessException | RkFieldException | FieldConvertException exception) {
                            exception.printStackTrace();
                            subscriber.onError(new ParseError(exception));
                        }
                        return result;
                    });
                    synchronized (allRequest) {
                        allRequest.put(key, request);
                    }
                    mRequestQueue.add(request);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    subscriber.onError(exception);
                }
            }
        })).doOnUnsubscribe(() -> {
            synchronized (allRequest) {
                BleRequest<?> request = allRequest.get(key);
                if (request != null) {
                    if (!request.hasHadResponseDelivered()) {
                        request.cancel();
                    }
                    allRequest.remove(key);
                }
            }
        });
    }

    /**
     * Only requests built after this call get the new creator, because each OnSubscribe reads the
     * field when its subscription starts. Requests already built keep the creator they were given.
     */
    @Override
    public void setAuthCodeCreator(AuthCodeCreator mAuthCodeCreator) {
        this.mAuthCodeCreator = mAuthCodeCreator;
    }
}
