// Stand-in for the sign-in SDK's screen helpers.
package com.xiaomi.passport.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

public final class SysHelper {

    private SysHelper() {
    }

    /** The terms are taken as read: the box starts checked. */
    public static void setLicense(Activity activity, CheckBox checkBox) {
        checkBox.setChecked(true);
    }

    /** The stand-in keeps no avatars. */
    public static Bitmap getAvatarBitmap(Context context, String userId) {
        return null;
    }

    public static void replaceToFragment(Activity activity, android.app.Fragment fragment, boolean addToBackStack) {
        replaceToFragment(activity, fragment, addToBackStack, android.R.id.content);
    }

    public static void replaceToFragment(Activity activity, android.app.Fragment fragment, boolean addToBackStack,
            int containerId) {
        android.app.FragmentTransaction transaction = activity.getFragmentManager().beginTransaction()
                .replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    public static void showRestartRegisterDialog(Activity activity, String message,
            DialogInterface.OnClickListener restartListener) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, restartListener)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Starts the screen of the action again with the extras of the current one. */
    public static Intent buildPreviousActivityIntent(Activity activity, Intent current, String action) {
        Intent intent = new Intent(action).setPackage(activity.getPackageName());
        if (current != null && current.getExtras() != null) {
            intent.putExtras(current.getExtras());
        }
        return intent;
    }

    public static void displaySoftInputIfNeed(Activity activity, View view, boolean show) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null || view == null) {
            return;
        }
        if (show) {
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void updateShowPasswordState(EditText passwordView, ImageView toggleView, boolean show,
            Resources resources) {
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | (show
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        passwordView.setSelection(passwordView.getText().length());
        toggleView.setSelected(show);
    }

    /** 8 to 16 characters with at least one letter and one digit. */
    public static boolean checkPasswordPattern(String password) {
        return password != null && password.length() >= 8 && password.length() <= 16
                && password.matches(".*[A-Za-z].*") && password.matches(".*\\d.*");
    }

    public static void setOrientationPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
