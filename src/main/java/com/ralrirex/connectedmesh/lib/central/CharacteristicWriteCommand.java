/*
 * Runs one queued GATT characteristic write. After an optional delay it logs the payload, finds
 * the service and characteristic on the given connection, sets the value and write type, and
 * starts the write. If the connection, service or characteristic is missing, it logs an error and
 * signals command completion to the central's BLE service, if one is set, instead of writing. So
 * each execution either starts a write or ends the command at once.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BluetoothCommand;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.UUID;

/**
 * Encapsulates a write characteristic command for the command queue.
 */
class CharacteristicWriteCommand extends BluetoothCommand {
    private static final String TAG = "CharacteristicWriteCommand";
	private UUID characteristicUuid;
	private UUID serviceUuid;
	private byte[] data;
	private BluetoothDevice device;
	private boolean withResponse;
	private int delay;

	public CharacteristicWriteCommand ( byte[] data, BluetoothDevice device, int delay, boolean withResponse,
                                        UUID serviceUuid, UUID charUuid ) {
		this.data = data;
		this.characteristicUuid = charUuid;
		this.serviceUuid = serviceUuid;
		this.withResponse = withResponse;
		this.delay = delay;
	}
	
	@Override
	public byte[] getdata() {
		return data;
	}

	@Override
	public void executeCommand(BluetoothGatt gatt) {

		// The sleep blocks the calling thread before anything else runs, so a positive delay also
		// holds back the error checks below. Zero or a negative value skips it.
		if(this.delay > 0) {
			Util.sleep(this.delay);
		}

        PlLog.d(TAG, "send " + data.length + ", " + Util.byte2HexStr_haspace(data));
        // Only payloads whose first byte is 6 are also recorded in the test log.
        if (6 == this.data[0]){
			/* 输出到文件 */
            TestLog.writeData(
                    MeshService.getInstance().test_func,
                    "#  #   send " + Util.byte2HexStr_haspace(data));
        }
        // No write is issued on this path, so no write callback will follow. Completion is
        // reported here directly.
        if(null == gatt) {
            PlLog.e(TAG, "lost connection");
            if (PlMeshCentral.getInstance().mPlBleService != null) {
                PlMeshCentral.getInstance().mPlBleService.onCommandComplete();
            }
            return;
        }

        BluetoothGattService serv = gatt.getService(serviceUuid);
		if (serv == null) {
            PlLog.e(TAG, "service not found!");
            if (PlMeshCentral.getInstance().mPlBleService != null) {
                PlMeshCentral.getInstance().mPlBleService.onCommandComplete();
            }
			return;
		}
		BluetoothGattCharacteristic ch = serv.getCharacteristic(characteristicUuid);
		if (ch == null) {
            PlLog.e(TAG, "char not found!");
            if (PlMeshCentral.getInstance().mPlBleService != null) {
                PlMeshCentral.getInstance().mPlBleService.onCommandComplete();
            }
			return;
		}
		ch.setValue(this.data);
		// The default write type asks the peripheral to acknowledge the write. The no-response
		// type sends the write without an acknowledgement.
		if(withResponse) {
			ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		} else {
			ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}
		// The write only starts here. Its outcome arrives later through the GATT callback, not
		// from this method.
		gatt.writeCharacteristic(ch);
	}
}
