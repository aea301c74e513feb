/*
 * Entry activity for a Cordova app that gates loading of the launch page behind licence
 * verification, an optional policy approval dialog and an optional runtime permission request.
 * onCreate runs the steps in order: verify the licence, optionally send the task to the
 * background, register an app status listener, then either show the approval dialog or go straight
 * to onPolicyConfirmed. onPolicyConfirmed requests permissions and finally calls
 * onPermissionReady, which loads launchUrl. Subclasses configure the flow through the protected
 * fields and can override the empty onPolicyDenied and onPermissionDenied hooks. Foreground,
 * background and back-key changes are forwarded to the page as Cordova document events.
 */
package com.lorletec.atlas.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;
import com.lorletec.atlas.intf.ApproveDialog;
import com.lorletec.atlas.intf.PermissionRequester;
import com.lorletec.atlas.licence.LicenceValidator;
import com.elvishew.xlog.XLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaActivity;

public class EntryProxy extends CordovaActivity {

    public static final String TAG = "EntryProxy";
    /**
     * Read only in onCreate, so a subclass must set it, together with approveDialog, before this
     * onCreate reaches the policy step.
     */
    protected boolean approveInterceptor = false;
    protected ApproveDialog approveDialog;
    /**
     * Must be filled before onPolicyConfirmed runs, which can happen inside onCreate; the list
     * keeps duplicates, and its size is compared with the granted list.
     */
    protected final List<String> requestPermissions = new ArrayList<>();
    protected PermissionRequester permissionRequester;
    /**
     * Kept so that onDestroy unregisters the same instance that was registered.
     */
    private Utils.OnAppStatusChangedListener appStatusChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // app licence validation
        LicenceValidator.getInstance().verify(this);

        // hide launcher page right now, keep the entry while running background
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // The activity keeps running with its task moved behind others, so the remaining setup
            // below still happens.
            boolean inBackground = bundle.getBoolean("cdvStartInBackground", false);
            if (inBackground) {
                moveTaskToBack(true);
            }
        }

        // notify status changed, until this activity is destroyed
        AppUtils.registerAppStatusChangedListener(appStatusChangedListener = new Utils.OnAppStatusChangedListener() {
            @Override
            public void onForeground(Activity activity) {
                // The null check skips the event when there is no appView to receive it.
                if (EntryProxy.this.appView != null) {
                    EntryProxy.this.appView.getEngine().loadUrl("javascript:cordova.fireDocumentEvent('toForeground');", false);
                }
            }

            @Override
            public void onBackground(Activity activity) {
                if (EntryProxy.this.appView != null) {
                    EntryProxy.this.appView.getEngine().loadUrl("javascript:cordova.fireDocumentEvent('toBackground');", false);
                }
            }
        });

        // request policy approved
        if (approveInterceptor) {
            if (approveDialog == null) {
                throw new IllegalArgumentException("policy interceptor is true, but approve dialog is null, did you set an un-null object for param approveDialog?");
            }
            approveDialog.init(this);
            // An earlier approval skips the dialog and continues at once.
            if (approveDialog.isApproved()) {
                onPolicyConfirmed();
            } else {
                approveDialog.show(new ApproveDialog.ApproveDialogListener() {
                    @Override
                    public void onConfirmed() {
                        onPolicyConfirmed();
                    }

                    @Override
                    public void onDenied() {
                        // Denial ends the flow here: onPermissionReady is not reached, so
                        // launchUrl is not loaded unless a subclass does so in onPolicyDenied.
                        onPolicyDenied();
                    }
                });
            }
        } else {
            onPolicyConfirmed();
        }
    }

    protected void addRequestPermissions(List<String> permissions) {
        requestPermissions.addAll(permissions);
    }

    protected void addRequestPermissions(String ... permissions) {
        requestPermissions.addAll(Arrays.asList(permissions));
    }

    protected void addRequestPermission(String permission) {
        requestPermissions.add(permission);
    }

    protected void onPolicyDenied() { }

    protected void onPolicyConfirmed() {
        // request dangerous permission
        if (requestPermissions.size() > 0) {
            if (null != permissionRequester) {
                permissionRequester.init(this);
                permissionRequester.setPermissionRequesterListener(new PermissionRequester.PermissionRequesterListener() {
                    @Override
                    public void onGranted(List<String> permissions) {
                        // The page loads only if the granted count equals the requested count; for
                        // example, 3 requested and 2 granted logs a warning and loads nothing, and
                        // a permission added twice counts twice on the requested side.
                        if (permissions.size() == requestPermissions.size()) {
                            onPermissionReady();
                        } else {
                            XLog.tag(TAG).w("the count of request permissions and the granted are mismatch, required permissions may missing...");
                        }
                    }

                    @Override
                    public void onDenied(List<String> validatedPermissions, List<String> invalidatePermissions) {
                        onPermissionDenied(validatedPermissions, invalidatePermissions);
                    }
                });
                permissionRequester.requestPermissions(requestPermissions);
            } else {
                // With no requester, the launch page is never loaded from here; only the warning
                // is logged.
                XLog.tag(TAG).w("request permission list isn't empty, but permissionRequester is null. required permissions may missing...");
            }
        } else {
            // There is nothing to request, so the page loads immediately.
            onPermissionReady();
        }
    }

    protected void onPermissionDenied(List<String> validatedPermissions, List<String> invalidatePermissions) { }

    protected void onPermissionReady() {
        loadUrl(launchUrl);
    }

    @Override
    public void onDestroy() {
        AppUtils.unregisterAppStatusChangedListener(appStatusChangedListener);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (appView != null) {
                appView.getEngine().loadUrl("javascript:cordova.fireDocumentEvent('backKeyPress');", false);
            }
        }
        // The superclass's key handling is not called and false is returned, so no default back
        // action runs from this method; the page only receives the backKeyPress event.
        return false;
    }
}
