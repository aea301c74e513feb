/*
 * Prepares the entry activity before handing control to EntryProxy: it turns on approval
 * interception with a policy dialog that shows the bundled privacy page, installs a permission
 * requester with the app's translator, and queues Bluetooth, location and storage permissions.
 */
package aec.app.hobolite.cn;

import android.Manifest;
import android.os.Bundle;

import aec.app.hobolite.cn.utils.HoboPermissionTranslator;

import com.lorletec.atlas.activity.EntryProxy;
import com.lorletec.atlas.util.SimplePermissionRequester;
import com.lorletec.atlas.view.SimpleApproveDialog;

/**
 * The app's main activity: the privacy policy to approve, then the permissions that
 * {@link HoboPermissionTranslator} names, then the page.
 */
public class MainActivity extends EntryProxy {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        approveInterceptor = true;
        approveDialog = new SimpleApproveDialog.PolicyDialogBuilder()
                .setName(getString(R.string.default_policy_title))
                .setValue("file:///android_asset/www/privacy.html")
                .build(this);
        permissionRequester = new SimplePermissionRequester();
        permissionRequester.setPermissionTranslator(new HoboPermissionTranslator());
        addRequestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        // Runs last, so the dialog, requester and permission list set above are already in place
        // when the base class's creation runs.
        super.onCreate(savedInstanceState);
    }
}
