/*
 * Uploads a firmware file to a device through an Rk410ApiService and reports progress on a
 * BehaviorSubject. startUeUpgrade builds the firmware description and queues upgradeOnBackground
 * on a single-thread executor. That method requests the upgrade, works out how much of the file is
 * left, runs cycleSendData to send 16 KB packages as 20-byte frames, and ends with an MD5 check
 * that completes the subject. For the request, package, frame and MD5 calls, the worker thread
 * blocks on a shared Semaphore, for up to 35 seconds, until the reply callback releases it, so
 * these steps run strictly one after another. A failure in any step goes through doWithError,
 * which flags the run canceled and errors the subject.
 */
package com.garvatec.upgrade;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garvatec.ble.HexUtil;
import com.garvatec.ble.toolbox.protocol.Rk410ApiService;
import com.garvatec.ble.toolbox.protocol.model.ConfigResult;
import com.garvatec.ble.toolbox.protocol.model.UpgradeEndPackage;
import com.garvatec.ble.toolbox.protocol.model.UpgradeFirmware;
import com.garvatec.ble.toolbox.protocol.model.UpgradeFirmwareCheck;
import com.garvatec.ble.toolbox.protocol.model.UpgradeRequestResult;
import com.garvatec.ble.toolbox.protocol.model.UpgradeResult;
import com.garvatec.ble.toolbox.protocol.model.UpgradeStartPackage;
import com.garvatec.upgrade.model.UeUpgradeResult;
import com.garvatec.upgrade.model.UpgradeUe;
import com.garvatec.upgrade.utils.CRC16;
import com.garvatec.upgrade.utils.MD5;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;
import rx.subjects.BehaviorSubject;

public class UeUpgradeManager {
    /**
     * Package size in bytes, 16 * 1024 = 16384, used to split the file; PACKAGE_SIZE_KB is the
     * same size in KB as sent to the device.
     */
    public static final int PACKAGE_SIZE = 16 * 1024;
    public static final int PACKAGE_SIZE_KB = 16;
    /**
     * Bytes per transmitFrameData call, and the frame length reported in the firmware description.
     */
    public static final int FRAME_SIZE = 20;

    private Rk410ApiService mRk410ApiService = null;
    /**
     * Read by the worker before each device call and written by callers and error callbacks on
     * other threads, hence volatile.
     */
    private volatile boolean mCanceled;
    /**
     * One mutable result object shared by the whole run: every progress emission reuses it, and
     * the check*Error methods write state 1 and a message into it that is then thrown or emitted.
     */
    private UeUpgradeResult ueUpgradeResult = new UeUpgradeResult();

    /**
     * The reply fields are written in reply callbacks just before the semaphore release and read
     * by the worker after its acquire; upgradeOnBackground clears them at the start of each run.
     */
    private UpgradeRequestResult upgradeRequestResult = null;
    private UpgradeResult upgradeStartPackageResult = null;
    private UpgradeResult upgradeEndPackageResult = null;
    private UpgradeResult upgradeFirmwareCheckResult = null;

    private UpgradeUe upgradeUe;
    private DecimalFormat decimalFormat = new DecimalFormat("0.0000");
    /**
     * Starts with an empty result so a new subscriber immediately receives the latest state. An
     * upgrade that completed or failed ends it, and the next start replaces it.
     */
    private volatile BehaviorSubject<UeUpgradeResult> upgradeStateSubject = BehaviorSubject.create(new UeUpgradeResult());
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Description of the run in progress, compared by isCurrentFirmware to ignore a repeated
     * start; doWithError clears it.
     */
    private UpgradeFirmware upgradeFirmware;
    /**
     * Set true and false around upgradeOnBackground on the executor thread.
     */
    private volatile boolean isRunning;

    /**
     * Values passed to setForceUpgradeFlag in the firmware description.
     */
    public static final int DO_NOT_FORCE_UPGRADE = 0;
    public static final int DO_FORCE_UPGRADE = 1;

    /**
     * volatile so the double-checked read in getDefault sees a fully built instance.
     */
    static volatile UeUpgradeManager defaultInstance;

    /**
     * 初始化
     */
    public static UeUpgradeManager getDefault() {
        // The first check skips the lock once an instance exists; the second, under the lock,
        // stops two racing threads from each creating one. The constructor is public, so other
        // instances can still be made directly.
        if (defaultInstance == null) {
            synchronized (UeUpgradeManager.class) {
                if (defaultInstance == null) {
                    defaultInstance = new UeUpgradeManager();
                }
            }
        }
        return defaultInstance;
    }

    public UeUpgradeManager() {
    }

    public void cancelUeUpgrade() {
        // Takes effect only at the next device call; a reply already being awaited is not
        // interrupted, and the run then returns without completing or erroring the subject.
        mCanceled = true;
    }

    /**
     * 开始ECU升级
     */
    public void startUeUpgrade(Rk410ApiService mRk410ApiService, final UpgradeUe upgradeUe, int forceUpgradeFlag) {
        // The worker reads these fields, so they are set before the task is queued.
        this.mRk410ApiService = mRk410ApiService;
        this.upgradeUe = upgradeUe;

        UpgradeFirmware upgradeFirmwareCheck = new UpgradeFirmware();
        upgradeFirmwareCheck.setFirmwareVersion(upgradeUe.getFirmwareVersion());// 设置固件版本
        upgradeFirmwareCheck.setFileLength((int) upgradeUe.getUpgradeFile().length()); // 设置固件长度
        // The package length is given in KB, while the frame length is in bytes.
        upgradeFirmwareCheck.setSinglePackageLength(UeUpgradeManager.PACKAGE_SIZE_KB);
        upgradeFirmwareCheck.setSingleFrameLength(UeUpgradeManager.FRAME_SIZE);
        upgradeFirmwareCheck.setForceUpgradeFlag(forceUpgradeFlag);


        // A start that matches the running upgrade on all five description fields is ignored. Any
        // other start flags the running upgrade canceled; the new task waits in the executor queue
        // until that run returns.
        if (isRunning && isCurrentFirmware(upgradeFirmwareCheck)) {
            return;
        } else {
            if (isRunning) {
                mCanceled = true;
            }
            upgradeFirmware = upgradeFirmwareCheck;
        }
        // A completed or errored subject can emit nothing more, so a fresh one is made;
        // subscribers of the old subject do not see the new run, while subscribeUpgradeObservable
        // hands later subscribers the new one.
        if (upgradeStateSubject.hasCompleted() || upgradeStateSubject.hasThrowable()) {
            upgradeStateSubject = BehaviorSubject.create(new UeUpgradeResult());
        }

        Log.d("UeUpgrade", "requestUpgrade:" + upgradeFirmwareCheck.toString());
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared on the executor thread, after any earlier run has returned, so the
                // cancel aimed at that run does not stop this one.
                mCanceled = false;
                isRunning = true;
                upgradeOnBackground();
                isRunning = false;
            }
        });
    }

    public void startUeUpgrade(Rk410ApiService mRk410ApiService,final UpgradeUe upgradeUe) {
        startUeUpgrade(mRk410ApiService, upgradeUe, DO_NOT_FORCE_UPGRADE);
    }

    public Observable<UeUpgradeResult> subscribeUpgradeObservable() {
        // defer hands every subscriber the subject current when it subscribes, so all of them see
        // the same upgrade.
        return Observable.defer(new Func0<Observable<UeUpgradeResult>>() {
            @Override
            public Observable<UeUpgradeResult> call() {
                return upgradeStateSubject;
            }
        });
    }

    private void upgradeOnBackground() {
        // Cleared so a missing reply is not answered by a value left over from an earlier run.
        upgradeRequestResult = null;
        upgradeStartPackageResult = null;
        upgradeEndPackageResult = null;
        upgradeFirmwareCheckResult = null;
        FileInputStream fileInputStream = null;
        try {
            // Starts with no permits; each step's callback releases one and the worker acquires
            // it, so each acquire waits for the reply to the call just made.
            Semaphore semaphore = new Semaphore(0);

            // requestUpgrade returns false only when canceled; a timeout throws instead.
            if (!requestUpgrade(semaphore)) return;
            fileInputStream = new FileInputStream(upgradeUe.getUpgradeFile());
            int uploadedFileLength = 0;
            long fileLeftLength = upgradeUe.getUpgradeFile().length();
            int packageCount = 0;
            // Result 1 sends the whole file from offset 0, result 2 resumes after the bytes the
            // device already holds, and any other value is handled as a refused request.
            switch (upgradeRequestResult.getResult()) {
                case 1:
                    // Ceiling division: a 40000-byte file gives 40000 / 16384 = 2 with remainder
                    // 7232, so 3 packages.
                    packageCount = (int) (fileLeftLength / PACKAGE_SIZE + (fileLeftLength % PACKAGE_SIZE == 0 ? 0 : 1));
                    break;
                case 2: // 断点续传
                    // Skips the bytes the device reports as received, failing if skip moves a
                    // different distance. Example: 40000-byte file with 32768 received leaves 7232
                    // bytes, one package.
                    uploadedFileLength = upgradeRequestResult.getDownloadedFileSize();
                    if (uploadedFileLength != fileInputStream.skip(uploadedFileLength)) {
                        throw new Exception("升级文件数据流skip异常");
                    }
                    fileLeftLength = upgradeUe.getUpgradeFile().length() - uploadedFileLength;
                    if (fileLeftLength > 0) {
                        packageCount = (int) (fileLeftLength / PACKAGE_SIZE + (fileLeftLength % PACKAGE_SIZE == 0 ? 0 : 1));
                    } else if (fileLeftLength == 0) {
                        // Nothing left to send, so the run goes straight to the MD5 check.
                        fileInputStream.close();
                        if (!checkFirmwareMD5(semaphore)) return;
                        return;
                    } else {
                        throw new Exception("升级文件大小异常");
                    }
                    break;
                default:
                    // The check fills the shared result with state 1 and a message, which is
                    // emitted as onNext rather than as an error, so the subject stays open.
                    if (!checkUpgradeRequestError(upgradeRequestResult)) {
                        throw new Exception("未知错误");
                    }
                    upgradeStateSubject.onNext(ueUpgradeResult);
                    fileInputStream.close();
                    return;
            }
            Log.d("UeUpgrade", "uploadedFileLength:" + uploadedFileLength + "\nfileLeftLength:" + fileLeftLength + "\npackageCount:" + packageCount);

            // cycleSendData's Observable.create runs its loop in this thread when subscribed, so
            // subscribe returns only after all packages are sent, the send fails, or a cancel cuts
            // it short.
            cycleSendData(uploadedFileLength, packageCount, fileLeftLength, semaphore, fileInputStream)
                    .subscribe(new Subscriber<UeUpgradeResult>() {
                        // second counts the progress results that pass the one-second throttle,
                        // giving elapsed seconds. calLeftTime divides the bytes still to send by
                        // the bytes sent since the previous result: file 100000, uploaded 40000,
                        // previous 30000 gives 60000 / 10000 = 6.
                        int second = 0;
                        int lastUploadedDataSize;

                        // The upgrade goes on with the MD5 check, which completes it.
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            doWithError(e);
                        }

                        @Override
                        public void onNext(UeUpgradeResult result) {
                            second++;
                            result.setLeftTime(calLeftTime(result.getUploadedDataSize(), lastUploadedDataSize));
                            lastUploadedDataSize = result.getUploadedDataSize();
                            result.setUpdateTime(second);
                            upgradeStateSubject.onNext(result);
                        }
                    });

            // cycleSendData reads the stream but leaves closing it to this method.
            fileInputStream.close();

            // After a send error or a cancel, mCanceled is true, so this returns false without
            // contacting the device.
            if (!checkFirmwareMD5(semaphore)) return;
        } catch (Exception e) {
            // Reached by timeouts and exceptions outside cycleSendData; errors raised inside it
            // reach the subject through onError instead.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e1) {
                ThrowableExtension.printStackTrace(e1);
            }
            doWithError(e);
        }
    }

    /**
     * 开始循环发送数据
     *
     * @param uploadedFileLength 已发送的长度
     */
    private Observable<UeUpgradeResult> cycleSendData(final int uploadedFileLength, final int packageCount,
                                                      final long fileLeftLength, final Semaphore semaphore,
                                                      final FileInputStream fileInputStream) {
        return Observable.create(new Observable.OnSubscribe<UeUpgradeResult>() {
            @Override
            public void call(Subscriber<? super UeUpgradeResult> subscriber) {
                try {
                    // confirmedFileLength counts bytes confirmed by end-package replies, while
                    // uploadedDataSize counts every frame sent and drives the progress figure.
                    int confirmedFileLength = uploadedFileLength;
                    int uploadedDataSize = uploadedFileLength;
                    int curPackageSize;
                    UpgradeStartPackage upgradeStartPackage = new UpgradeStartPackage();
                    UpgradeEndPackage upgradeEndPackage = new UpgradeEndPackage();
                    // Every package but the last is PACKAGE_SIZE; the last takes the remainder, or
                    // a full package when the length divides evenly. Example: 40000 bytes gives
                    // 16384, 16384 and 7232.
                    for (int i = 0; i < packageCount; i++) {
                        if (i == packageCount - 1) {
                            if (fileLeftLength % PACKAGE_SIZE != 0) {
                                curPackageSize = (int) (fileLeftLength % PACKAGE_SIZE);
                            } else {
                                curPackageSize = PACKAGE_SIZE;
                            }
                        } else {
                            curPackageSize = PACKAGE_SIZE;
                        }
                        upgradeStartPackage.setPackageNo(i);
                        upgradeStartPackage.setCurPackageSize(curPackageSize);
                        // Tells the device how many bytes it has confirmed so far: the resume
                        // offset plus every package whose end reply returned 1.
                        upgradeStartPackage.setDownloadFileSize(confirmedFileLength);
                        if (!startPackage(semaphore, upgradeStartPackage)) return;
                        // Results 1 and 2 allow sending the package; any other reply is turned
                        // into an exception carrying the message checkPackageStartError wrote.
                        if (upgradeStartPackageResult.getResult() == 1
                                || upgradeStartPackageResult.getResult() == 2) {

                            // upgradeData collects the whole package for the CRC; k is the write
                            // offset into it.
                            byte[] upgradeData = new byte[curPackageSize];
                            byte[] frameData = new byte[FRAME_SIZE];
                            int k = 0;
                            int len = 0;
                            // A short read, at end of file or from the stream, is trimmed to the
                            // bytes actually read so only those are sent and counted.
                            while ((len = fileInputStream.read(frameData)) != -1) {
                                if (len < FRAME_SIZE) {
                                    frameData = Arrays.copyOfRange(frameData, 0, len);
                                    len = frameData.length;
                                }

                                if (!transmitFrameData(semaphore, frameData)) return;
                                uploadedDataSize += frameData.length;


                                // The same object is emitted for every frame; throttleFirst passes
                                // only the first emission in each 1000 ms window, so the
                                // subscriber sees about one per second.
                                ueUpgradeResult.setState(0);
                                ueUpgradeResult.setMessage("升级中");

                                Log.d("UeUpgrade", "emitProgress:" + (float) uploadedDataSize / (float) upgradeUe.getUpgradeFile().length());

                                // Bytes sent over the file length, rounded to four places and
                                // parsed back. Example: 8192 of 40000 gives 0.2048.
                                String progressStr = decimalFormat.format((double) uploadedDataSize / upgradeUe.getUpgradeFile().length());
                                ueUpgradeResult.setProgress(Double.parseDouble(progressStr));
                                ueUpgradeResult.setUploadedDataSize(uploadedDataSize);
                                subscriber.onNext(ueUpgradeResult);
                                Log.d("UeUpgrade", "sent frame data:" + HexUtil.bytesToHex(frameData) + " (byte size:" + uploadedDataSize + ")");

                                for (int j = 0; j < frameData.length; j++) {
                                    upgradeData[k + j] = frameData[j];
                                }
                                k = k + len;

                                // When fewer than 20 bytes remain in the package, the next frame
                                // buffer is shrunk so the read does not take bytes from the next
                                // package. Example: 16384 = 819 * 20 + 4, so after 819 frames k is
                                // 16380 and the last read takes 4 bytes.
                                int validLen = curPackageSize - k;
                                // 当前包剩余的长度
                                if (validLen > 0 && validLen < FRAME_SIZE) {
                                    frameData = new byte[validLen];
                                } else if (validLen == 0) {
                                    // Once the package is full, its CRC16 is sent in the end
                                    // package; only result 1 counts the package as confirmed, any
                                    // other reply ends the send with an exception.
                                    short crc = CRC16.GetCrc16(upgradeData);
                                    upgradeEndPackage.setPackageNo(i);
                                    upgradeEndPackage.setPackageCRC(crc);
                                    if (!endPackage(semaphore, upgradeEndPackage)) return;
                                    if (upgradeEndPackageResult.getResult() == 1) {
                                        confirmedFileLength = confirmedFileLength + curPackageSize;
                                    } else {
                                        if (checkPackageEndError(upgradeEndPackageResult)) {
                                            throw new Exception(ueUpgradeResult.getMessage());// 异常终止
                                        } else {
                                            throw new Exception("未知错误");// 异常终止
                                        }
                                    }
                                    // Leaves the frame loop for the next package, which allocates
                                    // a new 20-byte frame buffer.
                                    break;
                                }
                            }
                        } else {
                            if (checkPackageStartError(upgradeStartPackageResult)) {
                                throw new Exception(ueUpgradeResult.getMessage());// 异常终止
                            } else {
                                throw new Exception("未知错误");// 异常终止
                            }
                        }
                    }
                    // Reached only after every package is confirmed; a cancel returns earlier
                    // without onCompleted.
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).throttleFirst(1000, TimeUnit.MILLISECONDS);// 设置1000毫秒内只能触发一次方法
    }

    /**
     * Sends the firmware description and stores the device's reply in upgradeRequestResult for
     * upgradeOnBackground's switch.
     */
    private boolean requestUpgrade(final Semaphore semaphore) throws InterruptedException, TimeoutException {
        if (!mCanceled) {
            mRk410ApiService.requestUpgrade(upgradeUe.getMacAddress(), upgradeFirmware)
                    .subscribe(upgradeRequestResult -> {
                        this.upgradeRequestResult = upgradeRequestResult;
                        semaphore.release();
                    }, throwable -> {
                        doWithError(throwable);
                    });
            // Waits at most 35000 ms for the reply, then throws TimeoutException.
            if (!semaphore.tryAcquire(35000, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException();
            }
            Log.d("UeUpgrade", "upgradeRequestResult:" + upgradeRequestResult.toString());
            return true;
        }
        return false;
    }


    /**
     * Announces package number, size and confirmed length, storing the reply in
     * upgradeStartPackageResult for cycleSendData to inspect.
     */
    private boolean startPackage(final Semaphore semaphore, UpgradeStartPackage upgradeStartPackage) throws TimeoutException, InterruptedException {
        if (!mCanceled) {
            Log.d("UeUpgrade", "upgradeStartPackage:" + upgradeStartPackage.toString());
            mRk410ApiService.startPackage(upgradeUe.getMacAddress(), upgradeStartPackage)
                    .subscribe(upgradeResult -> {
                                upgradeStartPackageResult = upgradeResult;
                                semaphore.release();
                            }
                            , throwable -> doWithError(throwable));
            if (!semaphore.tryAcquire(35000, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException();
            }
            Log.d("UeUpgrade", "upgradeStartPackageResult:" + upgradeStartPackageResult.toString());
            return true;
        }
        return false;
    }

    /**
     * Only the arrival of the reply matters; its content is not read.
     */
    private boolean transmitFrameData(final Semaphore semaphore, byte[] frameData) throws InterruptedException, TimeoutException {
        if (!mCanceled) {
            mRk410ApiService.transmitFrameData(upgradeUe.getMacAddress(), frameData)
                    .subscribe(upgradeResult -> semaphore.release()
                            , throwable -> doWithError(throwable));
            if (!semaphore.tryAcquire(35000, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException();
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the package number and CRC, storing the reply in upgradeEndPackageResult for
     * cycleSendData to inspect.
     */
    private boolean endPackage(final Semaphore semaphore, UpgradeEndPackage upgradeEndPackage) throws TimeoutException, InterruptedException {
        if (!mCanceled) {
            Log.d("UeUpgrade", "upgradeEndPackage:" + upgradeEndPackage.toString());
            mRk410ApiService.endPackage(upgradeUe.getMacAddress(), upgradeEndPackage)
                    .subscribe(upgradeResult -> {
                                upgradeEndPackageResult = upgradeResult;
                                semaphore.release();
                            }
                            , throwable -> doWithError(throwable));
            if (!semaphore.tryAcquire(35000, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException();
            }
            Log.d("UeUpgrade", "upgradeStartPackageResult:" + upgradeEndPackageResult.toString());
            return true;
        }
        return false;
    }

    /**
     * Sends the MD5 of the whole file and waits for the device's verdict. Returns false only when
     * canceled; callers return either way.
     */
    private boolean checkFirmwareMD5(final Semaphore semaphore) throws Exception {
        if (!mCanceled) {
            UpgradeFirmwareCheck upgradeFirmwareCheck = new UpgradeFirmwareCheck();
            upgradeFirmwareCheck.setMd5(MD5.getMD5(upgradeUe.getUpgradeFile()));
            mRk410ApiService.checkUpgradeFileMD5(upgradeUe.getMacAddress(), upgradeFirmwareCheck)
                    .subscribe(upgradeResult -> {
                                upgradeFirmwareCheckResult = upgradeResult;
                                semaphore.release();
                            }
                            , throwable -> doWithError(throwable));
            if (!semaphore.tryAcquire(35000, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException();
            }
            // Result 1 means the device verified the MD5. The restart command is then sent, its
            // outcome is ignored, and the upgrade completes.
            if (upgradeFirmwareCheckResult.getResult() == 1) {
                // 校验正确时，发送重启指令
                Log.d("UeUpgrade", "升级成功,开始发送重启指令");
                mRk410ApiService.restartECU(upgradeUe.getMacAddress())
                        .subscribe(new Subscriber<ConfigResult>() {
                            @Override
                            public void onCompleted() {
                            }
                            @Override
                            public void onError(Throwable e) {
                            }
                            @Override
                            public void onNext(ConfigResult configResult) {
                            }
                        });
                upgradeStateSubject.onCompleted();
            } else {
                // A refused check writes state 1 and a message into the shared result, which is
                // emitted as onNext, so the subject stays open.
                if (!checkFirmwareCheckError(upgradeFirmwareCheckResult)) {
                    throw new Exception("未知错误");// 异常终止
                }
                upgradeStateSubject.onNext(ueUpgradeResult);
            }
            return true;
        }
        return false;
    }

    /**
     * Integer division of bytes still to send by bytes sent since the previous progress result,
     * yielding the count of such intervals left.
     */
    private int calLeftTime(int uploadedDataSize, int lastUploadedDataSize) {
        return (((int) upgradeUe.getUpgradeFile().length()) - uploadedDataSize) / (uploadedDataSize - lastUploadedDataSize);
    }

    /**
     * True only when a run is recorded and file length, version, force flag, frame length and
     * package length all match.
     */
    private boolean isCurrentFirmware(UpgradeFirmware upgradeFirmwareCheck) {
        if (upgradeFirmware == null
                || upgradeFirmware.getFileLength() != upgradeFirmwareCheck.getFileLength()
                || upgradeFirmware.getFirmwareVersion() != upgradeFirmwareCheck.getFirmwareVersion()
                || upgradeFirmware.getForceUpgradeFlag() != upgradeFirmwareCheck.getForceUpgradeFlag()
                || upgradeFirmware.getSingleFrameLength() != upgradeFirmwareCheck.getSingleFrameLength()
                || upgradeFirmware.getSinglePackageLength() != upgradeFirmwareCheck.getSinglePackageLength()) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Clearing upgradeFirmware lets a later start with the same file run again; setting mCanceled
     * stops the remaining steps; the error ends the subject, so the next start replaces it.
     */
    private void doWithError(Throwable throwable) {
        upgradeFirmware = null;
        isRunning = false;
        mCanceled = true;
        upgradeStateSubject.onError(throwable);
    }


    /**
     * Returns false for results 1 and 2 and leaves the shared result untouched; otherwise writes
     * state 1 with a message for a null reply, result 0, or any other value, and returns true.
     */
    private boolean checkUpgradeRequestError(UpgradeRequestResult upgradeRequestResult) {
        if (upgradeRequestResult == null) {
            ueUpgradeResult.setState(1);
            ueUpgradeResult.setMessage("请求升级后终端回复数据为空");
            return true;
        }
        if (upgradeRequestResult.getResult() == 1
                || upgradeRequestResult.getResult() == 2) {
            return false;
        } else {
            if (upgradeRequestResult.getResult() == 0) {
                ueUpgradeResult.setState(1);
                ueUpgradeResult.setMessage("请求升级后终端回复不能升级");
                return true;
            } else {
                ueUpgradeResult.setState(1);
                ueUpgradeResult.setMessage("请求固件升级时出现未知错误");
                return true;
            }
        }
    }

    /**
     * Same rule as for the request reply: results 1 and 2 pass, and a null reply, 0 or any other
     * value writes state 1 with a message.
     */
    private boolean checkPackageStartError(UpgradeResult upgradeStartPackageResult) {
        if (upgradeStartPackageResult == null) {
            ueUpgradeResult.setState(1);
            ueUpgradeResult.setMessage("包开始时终端回复数据为空");
            return true;
        }
        if (upgradeStartPackageResult.getResult() == 1
                || upgradeStartPackageResult.getResult() == 2) {
            return false;
        } else {
            if (upgradeStartPackageResult.getResult() == 0) {
                ueUpgradeResult.setState(1);
                ueUpgradeResult.setMessage("包开始时终端不允许升级");
                return true;
            } else {
                ueUpgradeResult.setState(1);
                ueUpgradeResult.setMessage("包开始时出现未知错误");
                return true;
            }
        }
    }

    /**
     * Only result 1 passes; for result 0 the reason code 1 to 4 picks the message, and any other
     * reason or result writes a generic one.
     */
    private boolean checkPackageEndError(UpgradeResult upgradeResult) {
        if (upgradeResult == null) {
            ueUpgradeResult.setState(1);
            ueUpgradeResult.setMessage("包结束时终端回复数据为空");
            return true;
        }
        if (upgradeResult.getResult() == 1) {
            return false;
        } else {
            if (upgradeResult.getResult() == 0) {
                switch (upgradeResult.getReason()) {
                    case 1:
                        ueUpgradeResult.setState(1);
                        ueUpgradeResult.setMessage("包CRC错误");
                        return true;
                    case 2:
                        ueUpgradeResult.setState(1);
                        ueUpgradeResult.setMessage("写FLASH错误");
                        return true;
                    case 3:
                        ueUpgradeResult.setState(1);
                        ueUpgradeResult.setMessage("接收数据和包数据不符");
                        return true;
                    case 4:
                        ueUpgradeResult.setState(1);
                        ueUpgradeResult.setMessage("packet id不符");
                        return true;
                    default:
                        ueUpgradeResult.setState(1);
                        ueUpgradeResult.setMessage("包结束时出现未知错误");
                        return true;
                }
            } else {
                ueUpgradeResult.setState(1);
                ueUpgradeResult.setMessage("包结束时出现未知错误");
                return true;
            }
        }
    }

    /**
     * Only result 1 passes; a null reply, 0 or any other value writes state 1 with a message and
     * returns true.
     */
    private boolean checkFirmwareCheckError(UpgradeResult upgradeResult) {
        if (upgradeResult == null) {
            ueUpgradeResult.setState(1);
            ueUpgradeResult.setMessage("验证MD5时终端回复数据为空");
            return true;
        }
        if (upgradeResult.getResult() == 1) {
            return false;
        } else {
            if (upgradeResult.getResult() == 0) {
                ueUpgradeResult.setState(1);
                ueUpgradeResult.setMessage("验证MD5时终端不允许升级");
                return true;
            } else {
                ueUpgradeResult.setState(1);
                ueUpgradeResult.setMessage("验证MD5时出现未知错误");
                return true;
            }
        }
    }

}
