package com.lorletec.atlas.ralrirex.bluetooth.mesh.interceptor;

import java.util.List;

/**
 * description  Mesh 设备的 Vendor 数据拦截器
 */
public interface VendorDataInterceptor {

    /**
     * 拦截 Vendor 数据发送
     *
     * @param btAddress  Bluetooth mac
     * @param addr       Bluetooth mac 的字节
     * @param index      单元索引
     * @param vendorOp   操作码
     * @param data       要发送的数据
     * @param callbackId 页面的回调标识
     * @return true 已处理; false 未处理
     */
    boolean onPreDataSend(String btAddress, byte[] addr, int index, int vendorOp, byte[] data, String callbackId);

    /**
     * 拦截返回的数据
     *
     * @param btAddress Bluetooth mac
     * @param srcType   数据的来源类型
     * @param vAddress  设备的 Vendor 地址
     * @param opcode    接收到数据的操作码
     * @param data      收到的数据
     * @return 此次请求有关联的 WatchID 列表
     */
    List<String> onDataReceived(String btAddress, byte srcType, byte[] vAddress, short opcode, byte[] data);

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
         * @param addr       Bluetooth mac 的字节
         * @param index      单元索引
         * @param vendorOp   操作码
         * @param data       要发送的数据
         * @param callbackId 页面的回调标识
         * @return 发送结果
         */
        int onVendorSend(byte[] addr, int index, int vendorOp, byte[] data, String callbackId);

        /**
         * 收到 Mesh 设备发送的 Vendor 数据后的回调，并提供了 WatchID 集合
         *
         * @param btAddress Bluetooth mac
         * @param srcType   数据的来源类型
         * @param vAddress  设备的 Vendor 地址
         * @param opcode    接收到数据的操作码
         * @param data      收到的数据
         * @param watchIDList 此次请求有关联的 WatchID 列表
         */
        void onDataReceivedCallback(String btAddress, byte srcType, byte[] vAddress, short opcode, byte[] data, List<String> watchIDList);
    }
}
