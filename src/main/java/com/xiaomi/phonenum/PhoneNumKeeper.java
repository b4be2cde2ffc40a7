/*
 * Abstract base for per-SIM-slot phone-number lookup: subclasses supply blocking setUp, peek,
 * obtain, verify, invalidate and dispose, and this class runs the blocking obtain and verify on a
 * cached thread pool behind Futures. Two maps keyed by slotId hold the last Future per slot, so
 * overlapping requests for one slot share one running task. obtainAndVerifyPhoneNum chains a
 * verify task onto the obtain Future. The slot-based invalidate methods resolve slot to sub id to
 * Sim to the locally cached number, then delegate to the abstract PhoneNum overloads.
 */
package com.xiaomi.phonenum;

import android.content.Context;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.bean.Sim;
import com.xiaomi.phonenum.innetdate.InNetDateHelper;
import com.xiaomi.phonenum.innetdate.InNetDateResult;
import com.xiaomi.phonenum.phone.PhoneInfoManager;
import com.xiaomi.phonenum.phone.PhoneUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class PhoneNumKeeper {
    /**
     * Keyed by slotId; an entry is replaced only after its Future is done, and both maps are read
     * and written only inside synchronized methods.
     */
    private Map<Integer, Future<PhoneNum>> obtainfutures = new HashMap<Integer, Future<PhoneNum>>();
    private Map<Integer, Future<PhoneNum>> obtainAndVerifyfutures = new HashMap<Integer, Future<PhoneNum>>();
    protected PhoneUtil phoneUtil;
    private final int slotCount;

    private ExecutorService executor = Executors.newCachedThreadPool();

    PhoneNumKeeper(Context context) {
        phoneUtil = PhoneInfoManager.getDefaultPhoneUtil(context);
        // The slot count is read once at construction and not refreshed afterwards.
        slotCount = phoneUtil.getPhoneCount();
    }

    public int getSlotCount() {
        return slotCount;
    }

    /**
     * 设置 PhoneNumKeeper ，放置于 Application 的 onCreate() 方法中
     */
    public abstract void setUp(SetupFinishedListener listener);

    /**
     * 获取本地缓存的手机号码
     *
     * @return 本地缓存的手机号码
     */
    public abstract PhoneNum peekPhoneNum(Sim sim);

    /**
     * 优先返回本地手机号码，如果未缓存手机号码，则请求云端获取。 在请求网络获取手机号之前检查参数和必要的权限。
     *
     * @return 手机号码
     */
    public abstract PhoneNum blockObtainPhoneNum(int slotId) throws IOException;

    /**
     * 优先返回本地手机号码，如果未缓存手机号码，则请求云端获取。 在请求网络获取手机号之前检查参数和必要的权限。
     *
     * @return 手机号码
     */
    public synchronized Future<PhoneNum> obtainPhoneNum(final int slotId) {
        // Reuses a pending lookup: two calls for slot 0 while the first is still running return
        // the same Future, and the first call after it completes starts a new lookup; synchronized
        // makes this check-and-put atomic.
        if (obtainfutures.get(slotId) == null || obtainfutures.get(slotId).isDone()) {
            Future<PhoneNum> future = new FutureTask<PhoneNum>(new Callable<PhoneNum>() {
                @Override
                public PhoneNum call() {
                    PhoneNum phone;
                    try {
                        phone = blockObtainPhoneNum(slotId);
                        return phone;
                    } catch (IOException e) {
                        // IOException is turned into an IO_EXCEPTION result so the Future
                        // completes normally; other exceptions surface from get() as
                        // ExecutionException.
                        return Error.IO_EXCEPTION.result(e.getMessage());
                    }
                }
            }) {
                @Override
                public void run() {
                    super.run();
                }
            };
            // The cast is needed because the field type is Future, while the object is a
            // FutureTask and therefore also a Runnable.
            executor.execute((Runnable) future);
            obtainfutures.put(slotId, future);
        }
        return obtainfutures.get(slotId);
    }

    /**
     * 先获取手机号码，获取到手机号后再进行校验，返回校验后的手机号码
     *
     * @param slotId 卡槽
     * @return 校验后的手机号码
     */
    public synchronized Future<PhoneNum> obtainAndVerifyPhoneNum(final int slotId) {
        if (obtainAndVerifyfutures.get(slotId) == null
                || obtainAndVerifyfutures.get(slotId).isDone()) {
            // Calling obtainPhoneNum here re-enters the same lock and reuses any pending obtain
            // for this slot instead of starting another.
            final Future<PhoneNum> phoneNumFuture = obtainPhoneNum(slotId);
            Future<PhoneNum> verifyFuture = new FutureTask<PhoneNum>(new Callable<PhoneNum>() {
                @Override
                public PhoneNum call() {
                    try {
                        // Blocks a pool thread until the obtain finishes, then hands that result,
                        // including any error result, to blockVerifyPhoneNum.
                        PhoneNum phone = phoneNumFuture.get();
                        phone = blockVerifyPhoneNum(slotId, phone);
                        return phone;
                    } catch (IOException e) {
                        return Error.IO_EXCEPTION.result(e.getMessage());
                    } catch (InterruptedException e) {
                        // Interruption and failures thrown by the obtain task are both reported as
                        // UNKNOW results carrying the exception message.
                        return Error.UNKNOW.result(e.getMessage());
                    } catch (ExecutionException e) {
                        return Error.UNKNOW.result(e.getMessage());
                    }
                }
            }) {
                @Override
                public void run() {
                    super.run();
                }
            };
            executor.execute((Runnable) verifyFuture);
            obtainAndVerifyfutures.put(slotId, verifyFuture);
        }

        return obtainAndVerifyfutures.get(slotId);
    }

    /**
     * 校验手机号码
     *
     * @param slotId 卡槽
     * @param verifyPhoneNum phoneNum
     * @return 校验后的手机号码 {@link PhoneNum}
     */
    public abstract PhoneNum blockVerifyPhoneNum(int slotId, PhoneNum verifyPhoneNum) throws IOException;

    /**
     * 本地删除指定的手机号码，下次将请求网络获取手机号
     *
     * @param phoneNum 手机号码
     * @return 是 否成功删除
     */
    public abstract boolean invalidatePhoneNum(PhoneNum phoneNum);

    /**
     * 本地删除指定的手机号码，下次将请求网络获取手机号
     *
     * @param slotId 卡槽
     * @return 是 否成功删除
     */
    public boolean invalidatePhoneNum(int slotId) {
        // A slot with no Sim returns false without touching the cache; otherwise the peeked
        // number, which may be null, goes to the PhoneNum overload.
        int subId = phoneUtil.getSubIdForSlotId(slotId);
        Sim sim = phoneUtil.getSimForSubId(subId);
        if (sim == null) {
            return false;
        }
        PhoneNum phoneNum = peekPhoneNum(sim);
        return invalidatePhoneNum(phoneNum);
    }

    /**
     * 本地删除校验TOKEN，下次将请求网络获取已校验的手机号
     *
     * @param slotId 卡槽
     * @param phoneNum 手机号码
     * @return 是 否成功删除
     */
    public abstract boolean invalidateVerifiedToken(int slotId, PhoneNum phoneNum);
    /**
     * 本地删除校验TOKEN，下次将请求网络获取已校验的手机号
     *
     * @param slotId 卡槽
     * @return 是 否成功删除
     */
    public boolean invalidateVerifiedToken(int slotId) {
        int subId = phoneUtil.getSubIdForSlotId(slotId);
        Sim sim = phoneUtil.getSimForSubId(subId);
        if (sim == null) {
            return false;
        }
        PhoneNum phoneNum = peekPhoneNum(sim);
		   // Same slot to Sim lookup as invalidatePhoneNum(int), with slotId passed on alongside
		   // the peeked number.
		   return invalidateVerifiedToken(slotId, phoneNum);
    }
    /**
     * 释放所有的资源，需要手动调用
     */
    public abstract void dispose();

    public interface SetupFinishedListener {

        public void onSetupFinished(Error error);
    }
	/**
	 * Builds a new helper from the given context on each call and does not depend on setUp having
	 * run.
	 */
	public InNetDateResult getInNetDate(Context context, int slotId) throws IOException {
		InNetDateHelper indHelper = new InNetDateHelper(context);
		return indHelper.getInNetDate(slotId);
    }
}
