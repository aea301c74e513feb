/*
 * Shows a consent dialog that can't be cancelled. Its checkbox line is HTML with one link per
 * policy, and acceptance is saved in shared preferences. PolicyDialogBuilder checks the parallel
 * name and URL lists, fills unset colors and texts from the context, and joins the links into one
 * HTML string. SimpleApproveDialog keeps these values and inflates layout_policy_dialog on each
 * show. getApproveString turns each HTML link into a MySpanned that opens AtlasWebView in the
 * hosting Activity. Confirm succeeds only when the box is ticked; it stores the approved flag that
 * isApproved reads back.
 */
package com.lorletec.atlas.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.lorletec.artascope.util.common.android.UiMode;
import com.lorletec.atlas.R;
import com.lorletec.atlas.activity.AtlasWebView;
import com.lorletec.atlas.intf.ApproveDialog;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.kongzue.dialogx.style.IOSStyle;

import java.util.List;

public class SimpleApproveDialog implements ApproveDialog {
    private final int backgroundColor;
    private final String title;
    private final int titleColor;
    /**
     * HTML text built by PolicyDialogBuilder.build; it is parsed again by getApproveString on
     * every show.
     */
    private final String approve;
    private final int approveColor;
    private final String detail;
    private final int detailColor;
    /**
     * Color applied to each link in the checkbox text.
     */
    private final int nameColor;
    private final String confirm;
    private final String deny;
    /**
     * Fallback listener, set by setApproveDialogListener or by a non-null show argument; the click
     * handlers read it only when show received null.
     */
    private ApproveDialogListener listener;

    /**
     * Private, so instances come only from PolicyDialogBuilder.build, which has already replaced
     * unset colors and empty texts with defaults; detail is the one value that may still be null.
     */
    private SimpleApproveDialog(int backgroundColor, String title, int titleColor, String approve, int approveColor,
                                String detail, int detailColor, int nameColor, String confirm, String deny) {
        this.backgroundColor = backgroundColor;
        this.title = title;
        this.titleColor = titleColor;
        this.approve = approve;
        this.approveColor = approveColor;
        this.detail = detail;
        this.detailColor = detailColor;
        this.nameColor = nameColor;
        this.confirm = confirm;
        this.deny = deny;
    }

    @Override
    public void show() {
        // Passes null, so each click uses whatever listener the field holds at the time of the
        // click.
        show(null);
    }

    @Override
    public void show(ApproveDialogListener listener) {
        // A null argument keeps the stored listener rather than clearing it.
        if (listener != null) this.listener = listener;
        MessageDialog mDialog = MessageDialog.build()
                .setCustomView(new OnBindView<MessageDialog>(R.layout.layout_policy_dialog) {
                    @Override
                    public void onBind(MessageDialog dialog, View v) {
                        // The root takes 80% of the app screen width, e.g. 1080 px gives 864 px,
                        // and its height follows the content.
                        v.setLayoutParams(new RelativeLayout.LayoutParams((int) (ScreenUtils.getAppScreenWidth() * 0.8f), RelativeLayout.LayoutParams.WRAP_CONTENT));
                        v.setBackgroundColor(backgroundColor);
                        TextView txtTitle = v.findViewById(R.id.tv_title);
                        txtTitle.setText(title);
                        txtTitle.setTextColor(titleColor);
                        TextView caMessage = v.findViewById(R.id.tv_checkbox_text);
                        // LinkMovementMethod is what lets the ClickableSpan links receive taps;
                        // highlight color 0 hides the tint that would otherwise flash over a
                        // tapped link.
                        caMessage.setMovementMethod(LinkMovementMethod.getInstance());
                        caMessage.setHighlightColor(0);
                        caMessage.setTextColor(approveColor);
                        caMessage.setText(getApproveString(v.getContext(), approve, nameColor));
                        TextView tvDetail = v.findViewById(R.id.tv_detail);
                        tvDetail.setText(detail);
                        tvDetail.setTextColor(detailColor);
                        CheckBox cbApprove = v.findViewById(R.id.cb_approve);
                        TextView txtConfirm = v.findViewById(R.id.tv_confirm);
                        txtConfirm.setText(confirm);
                        txtConfirm.setOnClickListener(v1 -> {
                            // Captures the show() argument; if that was null, the field is read at
                            // click time, so a listener set after show is still called.
                            ApproveDialogListener li = listener;
                            if (cbApprove.isChecked()) {
                                // The flag is written before dismissing and calling back, so
                                // isApproved already returns true inside onConfirmed.
                                SPUtils.getInstance("policy").put("approved", true);
                                dialog.dismiss();
                                if (li == null) {
                                    li = SimpleApproveDialog.this.listener;
                                }
                                if (li != null) {
                                    li.onConfirmed();
                                }
                            } else {
                                // With the box unticked, the dialog stays open and the approve row
                                // plays the approve_require animation as a prompt.
                                v.findViewById(R.id.ll_approve)
                                        .startAnimation(AnimationUtils.loadAnimation(v1.getContext(), R.anim.approve_require));
                            }
                        });
                        TextView txtDeny = v.findViewById(R.id.tv_deny);
                        // Deny neither dismisses the dialog nor changes the stored flag; what
                        // happens next is left to onDenied.
                        txtDeny.setOnClickListener(v1 -> {
                            ApproveDialogListener li = listener;
                            if (li == null) {
                                li = SimpleApproveDialog.this.listener;
                            }
                            if (li != null) {
                                li.onDenied();
                            }
                        });
                        txtDeny.setText(deny);
                    }
                })
                .setCancelable(false)
                .setStyle(IOSStyle.style())
                .setTheme(DialogX.THEME.AUTO);
        // The dialog was built with setCancelable(false), so back press or an outside tap can't
        // close it; within this class only the checked confirm path calls dismiss.
        mDialog.show();
    }

    /**
     * Nothing to prepare here: values are resolved by the builder and the layout is bound on each
     * show.
     */
    @Override
    public void init(Context context) {
    }

    @Override
    public void setApproveDialogListener(ApproveDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isApproved() {
        // Returns the flag stored by a checked confirm; it is false until then, and nothing in
        // this class resets it.
        return SPUtils.getInstance("policy").getBoolean("approved", false);
    }

    /**
     * Turns the HTML approve text into styled spans; the FROM_HTML_MODE_LEGACY branch is the API
     * 24+ form of the same parse.
     */
    private SpannableStringBuilder getApproveString(Context context, String origin, int color) {
        Spanned spanned;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(origin, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            spanned = Html.fromHtml(origin);
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spanned);
        // Html.fromHtml turns each <a href> into a URLSpan; the loop puts a MySpanned with the
        // same range and URL in its place, plus a ForegroundColorSpan in the given color.
        URLSpan[] urlSpans = spannableStringBuilder.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            String url = urlSpan.getURL();
            int start = spannableStringBuilder.getSpanStart(urlSpan);
            int end = spannableStringBuilder.getSpanEnd(urlSpan);
            spannableStringBuilder.setSpan(new MySpanned(context, spannableStringBuilder.subSequence(start, end).toString(), url), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // Removing the URLSpan stops its default view intent for the URL from firing alongside
            // the in-app page that MySpanned opens.
            spannableStringBuilder.removeSpan(urlSpan);
        }
        return spannableStringBuilder;
    }

    /**
     * Click span that holds the context, link text and URL for one policy link.
     */
    static class MySpanned extends ClickableSpan {
        Context context;
        String title;
        String url;

        MySpanned(Context context, String title, String url) {
            this.context = context;
            this.title = title;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // Only an Activity context launches anything; for any other context the tap does
            // nothing. The URL reaches AtlasWebView in the "url" extra, with a fade transition.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                Intent intent = new Intent(activity, AtlasWebView.class);
                intent.putExtra("url", url);
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    /**
     * Collects optional colors and texts plus the required parallel name and URL lists; unset ints
     * stay 0 and unset strings stay null until build fills them.
     */
    public static class PolicyDialogBuilder {
        private int backgroundColor;
        private String title;
        private int titleColor;
        private int approveColor;
        private String detail;
        private int detailColor;
        private String beforePolicy;
        private String afterPolicy;
        private String prefix;
        private String suffix;
        private String connector;
        private String lastConnector;
        private int nameColor;
        private List<String> names;
        private List<String> values;
        private String confirmText;
        private String deniedText;

        public PolicyDialogBuilder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public PolicyDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public PolicyDialogBuilder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public PolicyDialogBuilder setApproveColor(int approveColor) {
            this.approveColor = approveColor;
            return this;
        }

        public PolicyDialogBuilder setDetail(String detail) {
            this.detail = detail;
            return this;
        }

        public PolicyDialogBuilder setDetailColor(int detailColor) {
            this.detailColor = detailColor;
            return this;
        }

        public PolicyDialogBuilder setBeforePolicy(String beforePolicy) {
            this.beforePolicy = beforePolicy;
            return this;
        }

        public PolicyDialogBuilder setAfterPolicy(String afterPolicy) {
            this.afterPolicy = afterPolicy;
            return this;
        }

        public PolicyDialogBuilder setPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public PolicyDialogBuilder setSuffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public PolicyDialogBuilder setConnector(String connector) {
            this.connector = connector;
            return this;
        }

        public PolicyDialogBuilder setLastConnector(String lastConnector) {
            this.lastConnector = lastConnector;
            return this;
        }

        public PolicyDialogBuilder setNameColor(int nameColor) {
            this.nameColor = nameColor;
            return this;
        }

        public PolicyDialogBuilder setConfirmText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public PolicyDialogBuilder setDeniedText(String deniedText) {
            this.deniedText = deniedText;
            return this;
        }

        /**
         * Records nothing and returns the builder; build instead appends AppUtils.getAppName() to
         * the default lead-in text.
         */
        @Deprecated
        public PolicyDialogBuilder setAppName(String appName) {
            return this;
        }

        /**
         * Wraps one name in an immutable single-item list; List.of throws on a null element.
         */
        public PolicyDialogBuilder setName(String name) {
            this.names = List.of(name);
            return this;
        }

        /**
         * Stored as given, not copied, and read by index in build; its size must match the values
         * list.
         */
        public PolicyDialogBuilder setNames(List<String> names) {
            this.names = names;
            return this;
        }

        /**
         * Single URL wrapped the same way as setName, so a null value throws here as well.
         */
        public PolicyDialogBuilder setValue(String value) {
            this.values = List.of(value);
            return this;
        }

        public PolicyDialogBuilder setValues(List<String> values) {
            this.values = values;
            return this;
        }

        /**
         * Validates, writes defaults back into the builder's own fields, then builds the HTML; a
         * second build on the same builder reuses those filled-in values.
         */
        public SimpleApproveDialog build(Context context) {
            // Names and values are parallel: item i of names is the link text and item i of values
            // is its URL, so both must be non-empty and the same size.
            if (names == null || names.size() == 0) {
                throw new IllegalArgumentException("policy names is invalid, did you call setName(s)?");
            }
            if (values == null || values.size() == 0) {
                throw new IllegalArgumentException("policy values is invalid, did you call setValue(s)?");
            }
            if (names.size() != values.size()) {
                throw new IllegalArgumentException("policy names and values size are mismatch");
            }
            // A color of 0 means "not set"; opaque ARGB colors are negative ints
            backgroundColor = backgroundColor == 0 ? Color.TRANSPARENT : backgroundColor;
            // Only an Activity context is checked for light or dark mode: light gets black, dark
            // gets white, and any other context falls back to black.
            if (titleColor == 0) {
                if (context instanceof Activity) {
                    titleColor = UiMode.isAppLight(context) ? Color.BLACK : Color.WHITE;
                } else {
                    titleColor = Color.BLACK;
                }
            }
            // Same light/dark choice as the title, with dark gray on light and light gray on dark;
            // the detail color below uses the same rule.
            if (approveColor == 0) {
                if (context instanceof Activity) {
                    approveColor = UiMode.isAppLight(context) ? Color.DKGRAY : Color.LTGRAY;
                } else {
                    approveColor = Color.DKGRAY;
                }
            }
            if (detailColor == 0) {
                if (context instanceof Activity) {
                    detailColor = UiMode.isAppLight(context) ? Color.DKGRAY : Color.LTGRAY;
                } else {
                    detailColor = Color.DKGRAY;
                }
            }
            // The link color defaults to the accent color of the DialogX iOS theme;
            // Context.getColor needs API 23, hence the Resources fallback.
            if (nameColor == 0) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    nameColor = context.getColor(com.kongzue.dialogx.iostheme.R.color.colorAccent);
                } else {
                    //noinspection deprecation
                    nameColor = context.getResources().getColor(com.kongzue.dialogx.iostheme.R.color.colorAccent);
                }
            }
            // Empty and null both count as unset; the default lead-in is the policy message
            // resource followed directly by the app name.
            title = TextUtils.isEmpty(title) ? context.getString(R.string.default_policy_title) : title;
            beforePolicy = TextUtils.isEmpty(beforePolicy) ? context.getString(R.string.default_policy_message) + AppUtils.getAppName() : beforePolicy;
            afterPolicy = TextUtils.isEmpty(afterPolicy) ? "" : afterPolicy;
            prefix = TextUtils.isEmpty(prefix) ? context.getString(R.string.default_prefix) : prefix;
            suffix = TextUtils.isEmpty(suffix) ? context.getString(R.string.default_suffix) : suffix;
            connector = TextUtils.isEmpty(connector) ? context.getString(R.string.default_connector) : connector;
            lastConnector = TextUtils.isEmpty(lastConnector) ? context.getString(R.string.default_last_connector) : lastConnector;
            // Starts with a space to separate the links from the lead-in. Example with names [A,
            // B, C], URLs [u1, u2, u3], prefix "[", suffix "]" and connector ", ": the loop yields
            // " <a href='u1'>[A]</a>, <a href='u2'>[B]</a>, <a href='u3'>[C]</a>, ".
            StringBuilder policy = new StringBuilder(" ");
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                String value = values.get(i);
                policy.append("<a href='")
                        .append(value)
                        .append("'>")
                        .append(prefix)
                        .append(name)
                        .append(suffix)
                        .append("</a>")
                        .append(connector);
            }
            // drop the trailing connector and use the last connector before the final link
            policy.setLength(policy.length() - connector.length());
            // In the example with lastConnector " and ", the trailing ", " is cut, then the last
            // remaining ", " (before the u3 link) becomes " and ", giving "A, B and C". With one
            // name no connector remains, so lastIndexOf returns -1 and nothing is replaced.
            int li = policy.lastIndexOf(connector);
            if (li > 0) {
                policy.replace(li, li + connector.length(), lastConnector);
            }
            // The approve text is the lead-in, then the links, then the optional trailing text,
            // joined with no added spacing.
            String approve = beforePolicy + policy + afterPolicy;
            // Button labels default to the agree_and_continue and disagree string resources.
            confirmText = TextUtils.isEmpty(confirmText) ? context.getString(R.string.agree_and_continue) : confirmText;
            deniedText = TextUtils.isEmpty(deniedText) ? context.getString(R.string.disagree) : deniedText;
            return new SimpleApproveDialog(backgroundColor, title, titleColor, approve, approveColor, detail, detailColor,
                    nameColor, confirmText, deniedText);
        }
    }
}
