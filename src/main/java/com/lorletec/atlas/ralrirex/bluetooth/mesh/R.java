package com.lorletec.atlas.ralrirex.bluetooth.mesh;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int add_device_timeout = 2131689499;
        public static final int delete_device_failed = 2131689522;
        public static final int device_not_found = 2131689524;
        public static final int invalid_ack_type = 2131689541;
        public static final int invalid_unit_index = 2131689542;
        public static final int join_mesh_failed = 2131689546;
        public static final int join_mesh_failed_bt_is_disable = 2131689547;
        public static final int join_mesh_failed_bt_is_off = 2131689548;
        public static final int join_mesh_failed_bt_is_turning_off = 2131689549;
        public static final int join_mesh_failed_bt_is_turning_on = 2131689550;
        public static final int join_mesh_failed_bt_is_unknown = 2131689551;
        public static final int missing_bluetooth_address = 2131689603;
        public static final int missing_callback = 2131689604;
        public static final int missing_mesh_id = 2131689606;
        public static final int missing_password = 2131689607;
        public static final int missing_vendor_op = 2131689612;
        public static final int missing_watch_id = 2131689613;
        public static final int missing_watch_targets = 2131689614;
        public static final int set_mesh_info_failed = 2131689675;
        public static final int vendor_send_failed = 2131689681;
    }
}
