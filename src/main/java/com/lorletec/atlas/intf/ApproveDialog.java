/*
 * Contract for a consent dialog that is set up with a context, shown with a listener told of
 * confirm or deny, and asked afterwards whether approval was given.
 */
package com.lorletec.atlas.intf;

import android.content.Context;

public interface ApproveDialog {
    void init(Context context);

    void setApproveDialogListener(ApproveDialogListener listener);

    void show();

    void show(ApproveDialogListener listener);

    boolean isApproved();

    interface ApproveDialogListener {
        void onConfirmed();

        void onDenied();
    }
}
