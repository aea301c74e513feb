// Calls an action of an AtlasPlugin. Its first argument is the marker: "_exec_sync_" for an action
// that answers at once, anything else for one that answers on the callback later.
window.atlas = {
    exec: function (service, action, args, success, fail, sync) {
        cordova.exec(success, fail, service, action, [sync ? '_exec_sync_' : '_exec_async_'].concat(args || []));
    }
};

// Values the plugins' document events carry: BluetoothMesh fires 'bluetoothEvent' with the adapter's
// state as the event's [0], e.g. event[0] === plus.bluetoothMesh.BLUETOOTH_STATE.POWER_ON.
window.plus = window.plus || {};
plus.bluetoothMesh = {
    BLUETOOTH_STATE: { UNKNOWN: 0, POWER_ON: 1, POWER_OFF: 2 }
};
