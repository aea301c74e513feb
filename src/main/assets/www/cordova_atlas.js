// Calls an action of an AtlasPlugin. Its first argument is the marker: "_exec_sync_" for an action
// that answers at once, anything else for one that answers on the callback later.
window.atlas = {
    exec: function (service, action, args, success, fail, sync) {
        cordova.exec(success, fail, service, action, [sync ? '_exec_sync_' : '_exec_async_'].concat(args || []));
    }
};
