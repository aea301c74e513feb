/*
 * Turns Android permission strings into localized, human-readable names for a permission prompt. A
 * lookup table of six permissions maps each permission string to a string resource. Both translate
 * overloads end in the varargs one: it looks up each permission, skips any with no entry, and
 * joins the names with newlines. For example, BLUETOOTH_SCAN plus CAMERA gives only the Bluetooth
 * scan text, because CAMERA has no entry.
 */
package aec.app.hobolite.cn.utils;

import aec.app.hobolite.cn.R;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lorletec.atlas.intf.PermissionRequester;

import java.util.List;

public class HoboPermissionTranslator implements PermissionRequester.PermissionTranslator {

    @Override
    public String translate(Context context, List<String> permissionList) {
        Log.d("==Test==", "----permissionList = " + permissionList);
        // The list is copied into an array so both overloads share one code path.
        return translate(context, permissionList.toArray(new String[0]));
    }

    @Override
    public String translate(Context context, String... permissions) {
        Log.d("==Test==", "----permissions = " + permissions);
        StringBuilder sb = new StringBuilder();
        if (permissions.length > 0) {
            for (String permission : permissions) {
                // findByName returns an empty string for a permission missing from the table.
                String permissionName = PermissionDefine.findByName(context, permission);
                // A name is also skipped when its resource text is empty, so no blank lines
                // appear.
                sb.append(TextUtils.isEmpty(permissionName) ? "" : permissionName + "\n");
            }
            // Each name was appended with a newline, so dropping the last character removes the
            // trailing one. An empty builder, meaning no names matched, is left as it is.
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }


    enum PermissionDefine {
        //存储
        READ_EXTERNAL_STORAGE(android.Manifest.permission.READ_EXTERNAL_STORAGE, R.string.permission_read_external_storage),
        //蓝牙相关
        BLUETOOTH(android.Manifest.permission.BLUETOOTH, R.string.permission_bluetooth),
        /**
         * Needed for Bluetooth scanning on older platform levels, so it is listed with the
         * Bluetooth group.
         */
        ACCESS_FINE_LOCATION(android.Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_access_fine_location),
        BLUETOOTH_CONNECT(android.Manifest.permission.BLUETOOTH_CONNECT, R.string.permission_bluetooth_connect),
        BLUETOOTH_SCAN(android.Manifest.permission.BLUETOOTH_SCAN, R.string.permission_bluetooth_scan),
        BLUETOOTH_ADVERTISE(android.Manifest.permission.BLUETOOTH_ADVERTISE, R.string.permission_bluetooth_advertise);

        private final String name;
        private final int resId;

        PermissionDefine(String name, int resId) {
            Log.d("==Test==", "----name = " + name + "resId" + resId);
            this.name = name;
            this.resId = resId;
        }

        public String getName() {
            return name;
        }

        public int getResId() {
            return resId;
        }

        public static String findByName(Context context, String name) {
            Log.d("==Test==", "----name = " + name);
            PermissionDefine targetDefine = null;
            for (PermissionDefine def : PermissionDefine.values()) {
                // The loop has no break, so the last match would win, but the six permission
                // strings are distinct.
                if (def.getName().equals(name)) targetDefine = def;
            }
            // getString resolves the text in the context's current locale.
            return targetDefine != null ? context.getString(targetDefine.getResId()) : "";
        }
    }
}
