/*
 * Queues outgoing mesh vendor commands, sends them one at a time from a fixed-rate background
 * loop, and matches incoming vendor responses to the callback ids of the commands that caused
 * them. onPreDataSend stores each callback id under the command's first byte and enqueues the
 * command. The loop polls the queue, files a one-time 200 ms resend task under the expected
 * response byte, then hands the command to the listener. onDataReceived cancels the oldest pending
 * resend for that response and returns the matching callback ids, except for the 0x31 response
 * shared by dimming and status commands, which is debounced by a main-thread timer and the cached
 * VendorDataWrapper flags.
 */
package aec.app.hobolite.cn.interceptor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ThreadUtils.SimpleTask;
import com.lorletec.atlas.ralrirex.bluetooth.mesh.interceptor.VendorDataInterceptor;
import com.elvishew.xlog.XLog;
import com.ralrirex.connectedmesh.lib.util.BleUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

/**
 * 透传数据拦截器的默认实现
 */
public class HoboliteVendorDataInterceptor implements VendorDataInterceptor {
    public static final String TAG = "HoboliteVendorDataInterceptor";

    /** 灯光数据响应防抖间隔（ms） */
    public static final long VENDOR_DATA_INTERVAL = 300;

    /**
     * Posts the per-address debounce timeouts to the main looper; it holds this interceptor only
     * weakly.
     */
    private final HoboliteInterceptorHandler handler;
    private final Context context;

    /**
     * 存储透传消息的callbackId以便于数据响应后回调; used only while holding this interceptor's lock
     */
    private final Map<String, Map<Integer, List<String>>> vendorSendMap = new HashMap<>();

    /** 存储重发任务以便于data接收后在线程中强制停止 (filed by the send loop, cancelled on the receive thread) */
    private final Map<String, Map<Integer, ConcurrentLinkedDeque<SimpleTask<Integer>>>> vendorRetryTaskMap = new ConcurrentHashMap<>();

    /** 缓存透传数据以便于快速响应（少于300ms的回调不响应） */
    private final Map<String, VendorDataWrapper> vendorDataCachedMap = new ConcurrentHashMap<>();

    /** Filled by the callers and the retry tasks, drained by the send loop, each on its own thread */
    private final ConcurrentLinkedDeque<CommandWrapper> commandQueue = new ConcurrentLinkedDeque<>();

    /**
     * Read by the send loop on its own thread; while it is null, each tick polls a command and
     * returns without sending it.
     */
    private VendorDataListener listener;

    public HoboliteVendorDataInterceptor(Context context) {
        this.context = context;
        handler = new HoboliteInterceptorHandler(this);

        // Runs every 75 ms (VENDOR_DATA_INTERVAL / 4) and sends at most one command per tick, so
        // queued sends are spaced at least one tick apart.
        ThreadUtils.executeBySingleAtFixRate(new SimpleTask<Integer>() {
            @Override
            public Integer doInBackground() throws Throwable {
                CommandWrapper command = commandQueue.poll();
                // Integer.MIN_VALUE marks an idle tick so that onSuccess skips logging it.
                if (command == null || listener == null) {
                    return Integer.MIN_VALUE;
                }

                // 1、需要重试就放到重试队列
                if (command.isSensitive) {
                    // 构建一个重试任务
                    SimpleTask<Integer> retryTask = new SimpleTask<Integer>() {
                        @Override
                        public Integer doInBackground() throws Throwable {
                            // The clone is non-sensitive, so a resent command does not file
                            // another retry; each command is resent at most once.
                            CommandWrapper wrapper = command.clone();
                            // offerFirst puts the resend ahead of commands already waiting, so it
                            // goes out on the next free tick.
                            commandQueue.offerFirst(wrapper);
                            return 0;
                        }

                        @Override
                        public void onSuccess(Integer result) {
                            if (result == 0) {
                                XLog.tag(TAG).i("vendor data send retry, push command to queue success. btAddress = " +
                                        command.btAddress + ", data = " + BleUtil.bytesToHexString(command.data));
                            }
                        }
                    };
                    // 查找命令的响应指令
                    Map<Integer, ConcurrentLinkedDeque<SimpleTask<Integer>>> map =
                            vendorRetryTaskMap.get(command.btAddress);
                    // A new inner map is only stored on the put further down, and only when the
                    // command has a known response.
                    if (map == null) {
                        map = new ConcurrentHashMap<>();
                    }

                    HoboliteCommandEnum hce = HoboliteCommandEnum.findByCommand(command.data[0]);
                    // Unknown first bytes and POWER_OFF get no retry, so no device response is
                    // expected for them. The send below still happens.
                    if (hce != null && hce != HoboliteCommandEnum.POWER_OFF) {
                        int response = hce.getResponse();
                        ConcurrentLinkedDeque<SimpleTask<Integer>> deque = map.get(response);
                        if (deque == null) {
                            deque = new ConcurrentLinkedDeque<>();
                        }
                        // Retries are filed per address under the response byte, in send order, so
                        // onDataReceived cancels them oldest first.
                        deque.offer(retryTask);
                        map.put(response, deque);
                        vendorRetryTaskMap.put(command.btAddress, map);
                        // If no matching response cancels the task within 200 ms, it re-queues a
                        // copy of the command.
                        ThreadUtils.executeBySingleWithDelay(retryTask, 200, TimeUnit.MILLISECONDS);

                    }
                }

                // 2、发送命令
                return listener.onVendorSend(command.addr, command.index,
                        command.vendorOp, command.data, command.callBackId);

            }

            @Override
            public void onSuccess(Integer result) {
                if (result != Integer.MIN_VALUE) {
                    XLog.tag(TAG).i("vendor data queue send success, result = " + result);
                }
            }
        }, VENDOR_DATA_INTERVAL/4, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized boolean onPreDataSend(String btAddress, byte[] addr, int index, int vendorOp, byte[] data, String callBackId) {
        // An empty payload has no command byte, so it is refused and never queued.
        if (data == null || data.length == 0) {
            return false;
        }

        final Map<Integer, List<String>> map = vendorSendMap.get(btAddress);
        Map<Integer, List<String>> callbackIdMap = map == null ? new HashMap<>() : map;

        // 1、调光/状态指令标记为待响应，300ms后再统一回调
        int command = data[0];
        // Both commands are answered with 0x31, so their callbacks are held until a 300 ms quiet
        // period has passed.
        if (command == HoboliteCommandEnum.LIGHT_CONTROL.getCommand() ||
                command == HoboliteCommandEnum.DEVICE_STATUS.getCommand()) {
            VendorDataWrapper dataWrapper = vendorDataCachedMap.get(btAddress);
            dataWrapper = dataWrapper == null ? new VendorDataWrapper() : dataWrapper;
            dataWrapper.isTimesup = false;
            // Clearing isTimesup and setting isDirty blocks any callback until both a fresh
            // response and the new timeout have arrived.
            dataWrapper.isDirty = true;
            vendorDataCachedMap.put(btAddress, dataWrapper);

            // Removing the pending message and posting a new one restarts the 300 ms window on
            // every such send. For example, sends at 0 and 200 ms give a single timeout at 500 ms.
            int what = btAddress.hashCode();
            handler.removeMessages(what);
            Message message = handler.obtainMessage(what);
            message.obj = btAddress;
            handler.sendMessageDelayed(message, VENDOR_DATA_INTERVAL);
        }

        // 2、缓存callbackId
        List<String> callbackIds = callbackIdMap.get(command);
        callbackIds = callbackIds == null ? new ArrayList<>() : callbackIds;
        // Callback ids pile up under the command byte until a matching response drains them all at
        // once.
        callbackIds.add(callBackId);
        callbackIdMap.put(command, callbackIds);
        vendorSendMap.put(btAddress, callbackIdMap);

        // 3、放入发送队列
        commandQueue.offer(new CommandWrapper(btAddress, addr, index, vendorOp, data, callBackId));

        return true;
    }

    @Override
    public synchronized List<String> onDataReceived(String address, byte srcType, byte[] vAddress, short opcode, byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // The byte is sign-extended. All enum codes are below 0x80, so they compare as positive
        // ints.
        int command = data[0];

        // 1、关闭对应的重试队列
        Map<Integer, ConcurrentLinkedDeque<SimpleTask<Integer>>> retryTaskMap = vendorRetryTaskMap.get(address);
        if (retryTaskMap != null) {
            ConcurrentLinkedDeque<SimpleTask<Integer>> tasks = retryTaskMap.get(command);
            if (tasks != null && tasks.size() > 0) {
                // poll removes the oldest retry filed for this response, so one response cancels
                // exactly one pending resend.
                SimpleTask<Integer> task = tasks.poll();
                ThreadUtils.cancel(task);
                XLog.tag(TAG).i("vendor data send retry canceled, btAddress = " + address + ", response = " +
                        BleUtil.bytesToHexString(data));
            }
        }

        // 2、非调光/状态响应直接回调
        final Map<Integer, List<String>> map = vendorSendMap.get(address);
        // For any other response, the stored ids are returned to the caller directly. The debounce
        // path below is also taken when no ids are stored for this address.
        if (map != null && (
                command != HoboliteCommandEnum.LIGHT_CONTROL.getResponse() &&
                        command != HoboliteCommandEnum.DEVICE_STATUS.getResponse()
                        )) {
            return getCallbacks(map, command);
        }

        // 3、防抖动响应
        VendorDataWrapper dataWrapper = vendorDataCachedMap.get(address);
        // A newly built wrapper has its defaults isTimesup = true and isDirty = true. The lines
        // below then overwrite its fields and clear isDirty.
        dataWrapper = dataWrapper == null ? new VendorDataWrapper(address, srcType, vAddress, opcode, data) :
                dataWrapper;
        dataWrapper.btAddress = address;
        dataWrapper.srcType = srcType;
        dataWrapper.vAddress = vAddress;
        dataWrapper.opcode = opcode;
        dataWrapper.data = data;

        // Clearing isDirty records that a response arrived. If the timeout has already fired,
        // executeVendorDataSend reports at once; otherwise the handler reports when it fires.
        dataWrapper.isDirty = false;
        executeVendorDataSend(dataWrapper);

        return null;
    }

    private synchronized void executeVendorDataSend(VendorDataWrapper dataWrapper) {

        // Both orders end in a single report. For example, a 0x30 send at 0, a response at 50 ms
        // and the timeout at 300 ms give a callback at 300 ms. A response at 400 ms instead
        // reports immediately on receipt.
        if (dataWrapper.isTimesup && !dataWrapper.isDirty) {
            Map<Integer, List<String>> callbackIdMap = vendorSendMap.get(dataWrapper.btAddress);

            if (callbackIdMap == null) {
                return;
            }

            // Drains the ids of the first stored command whose response is this data byte. Only
            // one of 0x30 and 0x3f is drained per report.
            List<String> callbackIds = getCallbacks(callbackIdMap,
                    dataWrapper.data[0]);
            if (listener != null) {
                listener.onDataReceivedCallback(dataWrapper.btAddress, dataWrapper.srcType,
                        dataWrapper.vAddress, dataWrapper.opcode, dataWrapper.data, callbackIds);
            }
        }
    }

    /**
     * Called only from synchronized methods, which is what guards the non-concurrent
     * vendorSendMap.
     */
    private List<String> getCallbacks(Map<Integer, List<String>> callbackIdMap, int command) {
        List<String> callbackIds = new ArrayList<>();
        // 通知回调
        for (Map.Entry<Integer, List<String>> entry : callbackIdMap.entrySet()) {
            Integer entryCommand = entry.getKey();

            // Unknown commands map to 0, so they only match a response whose first byte is 0.
            if (command == findResponseByCommand(entryCommand)) {
                callbackIds.addAll(entry.getValue());
                // The loop breaks right after the removal, so the HashMap is never iterated after
                // being modified.
                callbackIdMap.remove(entryCommand);
                break;
            }
        }
        return callbackIds;
    }

    @Override
    public void setVendorDataListener(VendorDataListener listener) {
        this.listener = listener;
    }

    private int findResponseByCommand(int command) {
        HoboliteCommandEnum hce = HoboliteCommandEnum.findByCommand(command);
        return hce != null ? hce.getResponse() : 0;
    }

    /**
     * The Handler runs handleMessage on the main thread and calls the synchronized
     * executeVendorDataSend, so it contends for the interceptor's lock.
     */
    static class HoboliteInterceptorHandler extends Handler {

        private final WeakReference<HoboliteVendorDataInterceptor> weakReference;

        HoboliteInterceptorHandler(HoboliteVendorDataInterceptor interceptor) {
            super(interceptor.context.getMainLooper());
            weakReference = new WeakReference<>(interceptor);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Object obj = msg.obj;
            if (!(obj instanceof String)) {
                return;
            }

            String btAddress = (String) obj;
            // Messages are keyed by the hash of the address, the same what value that
            // onPreDataSend removes and re-posts.
            int what = btAddress.hashCode();

            if (msg.what == what) {
                final HoboliteVendorDataInterceptor interceptor = weakReference.get();
                if (interceptor == null) {
                    return;
                }
                VendorDataWrapper dataWrapper = interceptor.vendorDataCachedMap.get(btAddress);
                if (dataWrapper != null) {
                    // Setting isTimesup marks the quiet period as over. A callback fires now only
                    // if a response already cleared isDirty.
                    dataWrapper.isTimesup = true;
                    interceptor.executeVendorDataSend(dataWrapper);
                }
            }
        }
    }

    /**
     * Pairs each request byte with the response byte expected for it. LIGHT_CONTROL and
     * DEVICE_STATUS both expect 0x31.
     */
    enum HoboliteCommandEnum {
        LIGHT_CONTROL(0x30, 0x31, "自定义调光"),
        EFFECT_CONTROL(0x32, 0x33, "自定义灯效"),

        DEVICE_STATUS(0x3f, 0x31, "获取灯具运行参数"),
        DEVICE_INFO(0x3d, 0x3e, "获取灯具硬件参数"),
        DEVICE_BLE_MAC(0x3b, 0x3c, "获取灯具ble蓝牙地址"),

        DEVICE_FIRMWARE_COUNT(0x34, 0x35, "获取设备固件总串码数量"),
        DEVICE_FIRMWARE_INFO(0x36, 0x37, "获取设备固件总串码信息"),

        CHIP_FIRMWARE_COUNT(0x38, 0x39, "获取芯片固件总串码数量"),
        CHIP_FIRMWARE_INFO(0x3a, 0x3b, "获取芯片固件总串码信息"),

        POWER_OFF(0x42, 0x43, "自杀式关机"),

        NEW_LIGHT_CONTROL(0x50, 0x51, "CCT色温调光指令"),
        HSI_LIGHT_CONTROL(0x52, 0x53, "HSI彩色调光指令"),;

        private final int command;
        private final int response;
        private final String description;

        HoboliteCommandEnum(int command, int response, String description) {
            this.command = command;
            this.response = response;
            this.description = description;
        }

        public int getCommand() {
            return command;
        }

        public int getResponse() {
            return response;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Linear scan over values(). Request codes are distinct, so at most one constant matches,
         * and unknown bytes give null.
         */
        public static HoboliteCommandEnum findByCommand(int command) {
            for (HoboliteCommandEnum item : values()) {
                if (item.command == command) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 封装透传下发命令
     */
    static class CommandWrapper implements Serializable, Cloneable {

        /** 是否敏感命令 */
        boolean isSensitive = true;

        String btAddress;
        byte[] addr;
        int index;
        int vendorOp;
        byte[] data;
        String callBackId;

        public CommandWrapper() {
        }

        public CommandWrapper(String btAddress, byte[] addr, int index, int vendorOp, byte[] data, String callBackId) {
            this.btAddress = btAddress;
            this.addr = addr;
            this.index = index;
            this.vendorOp = vendorOp;
            this.data = data;
            this.callBackId = callBackId;
        }

        /**
         * The result of super.clone() is discarded. The copy is built through the constructor and
         * shares the same addr and data arrays.
         */
        @Override
        protected CommandWrapper clone() throws CloneNotSupportedException {
            super.clone();
            CommandWrapper command = new CommandWrapper(btAddress, addr, index, vendorOp, data, callBackId);
            command.isSensitive = false;
            return command;
        }
    }

    /**
     * Per-address debounce state. isTimesup means the 300 ms window has elapsed, and isDirty means
     * a send is still awaiting its response.
     */
    static class VendorDataWrapper implements Serializable {
        boolean isTimesup =  true;
        boolean isDirty = true;

        String btAddress;
        byte srcType;
        byte[] vAddress;
        short opcode;
        byte[] data;

        VendorDataWrapper() {
        }

        VendorDataWrapper(String btAddress, byte srcType, byte[] vAddress, short opcode, byte[] data) {
            this.btAddress = btAddress;
            this.srcType = srcType;
            this.vAddress = vAddress;
            this.opcode = opcode;
            this.data = data;

        }
    }
}
