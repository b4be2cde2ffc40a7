/*
 * Wraps a platform Dialog behind DialogInterface, set up as a full-width sheet pinned to the
 * bottom of the screen with an alert_dialog layout of title, message, an optional custom view and
 * two buttons. Construction builds the dialog and caches its child views; the setters then fill
 * them, and Builder forwards each call to one instance it creates up front. The FrameLayout itself
 * is not the dialog's content: it is the DialogInterface handed to button listeners, and show,
 * cancel and dismiss delegate to the wrapped Dialog.
 */
package com.miui.miuibbs.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.UiUtil;

public class AlertDialog extends FrameLayout implements DialogInterface{

    private ViewGroup mDefaultLayout;

    private Dialog mDialog;

    private TextView mAlertTitle;

    private TextView mAlertMessage;

    private View mAlertButtonLayout;

    private Button mAlertNegativeButton;

    private Button mAlertPositiveButton;

    public AlertDialog(Context context) {
        this(context, null);
    }

    public AlertDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlertDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDialog();
    }

    /**
     * Called from the three-argument constructor, which the other two chain to, so the dialog and
     * every cached view exist before any setter or Builder call touches them.
     */
    private void initDialog() {
        mDialog = new Dialog(getContext(), R.style.Dialog);
        // Window features must be requested before the setContentView call below; the platform
        // throws if the order is reversed.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, null);
        // Container for setView, which makes it visible and adds the caller's view to it.
        mDefaultLayout = (ViewGroup) UiUtil.findViewById(root, R.id.alert_dialog_layout);

        Window w = mDialog.getWindow();
        w.setGravity(Gravity.BOTTOM);
        w.setWindowAnimations(R.style.AlertDialogStyle);
        // The dimension is truncated to whole pixels and applied to all four sides of the decor
        // view, keeping the sheet off the screen edges.
        int p = (int) getResources().getDimension(R.dimen.dialog_padding);
        w.getDecorView().setPadding(p, p, p, p);

        // MATCH_PARENT width with WRAP_CONTENT height makes the dialog span the screen width and
        // grow only as tall as its content.
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        w.setAttributes(lp);
        mDialog.setContentView(root);

        mAlertTitle = UiUtil.findTextViewById(root, R.id.alert_title);
        mAlertMessage = UiUtil.findTextViewById(root, R.id.alert_message);
        mAlertButtonLayout = root.findViewById(R.id.alert_button_layout);
        mAlertNegativeButton = (Button) UiUtil.findViewById(root, R.id.negative_button);
        mAlertPositiveButton = (Button) UiUtil.findViewById(root, R.id.positive_button);
    }

    /**
     * Shows the button row and the negative button with the given text. A click does not dismiss
     * the dialog: the listener receives this AlertDialog and BUTTON_NEGATIVE, and must call
     * dismiss itself if it wants the dialog closed. setPositiveButton works the same way with
     * BUTTON_POSITIVE.
     */
    public void setNegativeButton(int resId, final DialogInterface.OnClickListener l) {
        mAlertButtonLayout.setVisibility(View.VISIBLE);
        mAlertNegativeButton.setVisibility(View.VISIBLE);
        mAlertNegativeButton.setText(resId);
        mAlertNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                negativeButtonEvent(l);
            }
        });
    }

    private void negativeButtonEvent(DialogInterface.OnClickListener l) {
        l.onClick(this, DialogInterface.BUTTON_NEGATIVE);
    }

    public void setPositiveButton(int resId, final DialogInterface.OnClickListener l) {
        mAlertButtonLayout.setVisibility(View.VISIBLE);
        mAlertPositiveButton.setVisibility(View.VISIBLE);
        mAlertPositiveButton.setText(resId);
        mAlertPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                positiveButtonEvent(l);
            }
        });
    }

    private void positiveButtonEvent(DialogInterface.OnClickListener l) {
        l.onClick(this, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Both title overloads force the title view visible before filling it, while setMessage leaves
     * visibility as the layout or setView left it.
     */
    private void setTitle(int resId) {
        mAlertTitle.setVisibility(View.VISIBLE);
        mAlertTitle.setText(resId);
    }

    private void setTitle(CharSequence title) {
        mAlertTitle.setVisibility(View.VISIBLE);
        mAlertTitle.setText(title);
    }

    private void setMessage(int resId) {
        mAlertMessage.setText(resId);
    }

    private void setMessage(CharSequence title) {
        mAlertMessage.setText(title);
    }

    /**
     * A custom view replaces the message: the message view is hidden and the view is added to the
     * default layout. A second call adds another child rather than replacing the first.
     */
    private void setView(View view) {
        mAlertMessage.setVisibility(View.GONE);
        mDefaultLayout.setVisibility(View.VISIBLE);
        mDefaultLayout.addView(view);
    }

    public void show() {
        mDialog.show();
    }

    @Override
    public void cancel() {
        mDialog.cancel();
    }

    @Override
    public void dismiss() {
        mDialog.dismiss();
    }

    public View findById(int id) {
        return mDialog.findViewById(id);
    }

    /**
     * Holds a single AlertDialog created in the constructor. Each setter changes it immediately
     * and returns the builder, so create and show both act on that same instance, and calling
     * create twice returns the same object.
     */
    public static class Builder {
        private AlertDialog mAlert;

        public Builder(Context context) {
            mAlert = new AlertDialog(context);
        }

        /*以下是添加view的便捷方法*/
        public Builder setTitle(int resId) {
            mAlert.setTitle(resId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mAlert.setTitle(title);
            return this;
        }

        public Builder setMessage(int resId) {
            mAlert.setMessage(resId);
            return this;
        }

        public Builder setMessage(String title) {
            mAlert.setMessage(title);
            return this;
        }

        public Builder setView(View view) {
            mAlert.setView(view);
            return this;
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener l) {
            mAlert.setNegativeButton(resId, l);
            return this;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener l) {
            mAlert.setPositiveButton(resId, l);
            return this;
        }

        public Builder setCancelable(boolean can) {
            mAlert.mDialog.setCancelable(can);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener l) {
            mAlert.mDialog.setOnCancelListener(l);
            return this;
        }

        public void show() {
            mAlert.show();
        }

        public AlertDialog create() {
            return mAlert;
        }
    }
}
