package com.lorletec.atlas.ralrirex.bluetooth.mesh.interceptor;

import java.util.List;

/**
 * description  Mesh 设备的 Vendor 数据拦截器
 */
public interface VendorDataInterceptor {

    /**
     * 拦截 Vendor 数据发送
     *
     * @param bc     Bluetooth mac
     * @param data   要发送的数据
     * @param op     操作码
     * @param offset 数据起始位置
     * @param extra  附加数据
     * @param tag    自定义标记
     * @return true 已处理; false 未处理
     */
    boolean onPreDataSend(String bc, byte[] data, int op, int offset, byte[] extra, String tag);

    /**
     * 拦截返回的数据
     *
     * @param bc     Bluetooth mac
     * @param dest   目标地址
     * @param op     接收到数据的操作码
     * @param data   收到的数据
     * @param tag    自定义标记
     * @return 此次请求有关联的 WatchID 列表
     */
    List<String> onDataReceived(String bc, byte op, byte[] data, short dest, byte[] tag);

    /**
     * 开启 Vendor 数据的监听
     * @param listener Vendor 数据监听回调实例
     */
    void setVendorDataListener(VendorDataListener listener);

    /**
     * Vendor 数据监听
     */
    interface VendorDataListener {

        /**
         * 发送 Vendor 操作回调
         * @param data   要发送的数据
         * @param op     操作码
         * @param offset 数据起始位置
         * @param extra  附加数据
         * @param tag    自定义标记
         * @return 发送结果
         */
        int onVendorSend(byte[] data, int op, int offset, byte[] extra, String tag);

        /**
         * 收到 Mesh 设备发送的 Vendor 数据后的回调，并提供了 WatchID 集合
         *
         * @param bc     Bluetooth mac
         * @param dest   目标地址
         * @param op     接收到数据的操作码
         * @param data   收到的数据
         * @param tag    自定义标记
         * @param watchIDList 此次请求有关联的 WatchID 列表
         */
        void onDataReceivedCallback(String bc, byte op, byte[] data, short dest, byte[] tag, List<String> watchIDList);
    }
}
