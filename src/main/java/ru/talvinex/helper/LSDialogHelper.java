/*
 * Static helpers that build and show an AlertDialog with an optional title, a message and up to
 * two buttons, optionally with the message centred, plus a ready-made low-balance dialog. Every
 * showAlert overload passes its arguments on to the six-argument one, filling the rest with null.
 * Every showAlertCenterText overload calls that one too and then centres the message view, which
 * is looked up only after the dialog has been shown.
 */
package ru.talvinex.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.event.TabletDialogHideEvent;
import ru.talvinex.ui.MainActivity;

@Deprecated
public final class LSDialogHelper {

    /**
     * Buttons null gives a single OK button with positiveHandler; one label gives only a positive
     * button; two or more use the first two labels and ignore the rest. An empty array reaches
     * buttons[0] and throws ArrayIndexOutOfBoundsException, so callers pass null or at least one
     * label.
     */
    public static AlertDialog showAlert(Context ctx, String title, String text, String[] buttons,
            DialogInterface.OnClickListener positiveHandler, DialogInterface.OnClickListener negativeHandler) {
        AlertDialog dlg = null;
        AlertDialog.Builder builder;
        // The LSAlertDialog style is applied only from LOLLIPOP on; older versions get the default
        // builder and the transparent window background below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(ctx);
        } else {
            builder = new AlertDialog.Builder(ctx, R.style.LSAlertDialog);
        }

        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        builder.setMessage(text);

        if (buttons == null) {
            builder.setPositiveButton(android.R.string.ok, positiveHandler);
        } else if (buttons.length == 1) {
            builder.setPositiveButton(buttons[0], positiveHandler);
        } else {
            builder.setPositiveButton(buttons[0], positiveHandler);
            builder.setNegativeButton(buttons[1], negativeHandler);
        }

        try {
            dlg = builder.create();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dlg.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            dlg = null;
        }

        return dlg;
    }

    public static AlertDialog showAlert(Context ctx, String title, String text) {
        return showAlert(ctx, title, text, null, null, null);
    }

    public static AlertDialog showAlert(Context ctx, String title, String text, DialogInterface.OnClickListener ok) {
        return showAlert(ctx, title, text, null, ok, null);
    }

    public static AlertDialog showAlert(Context ctx, String text) {
        return showAlert(ctx, null, text, null, null, null);
    }

    public static AlertDialog showAlert(Context ctx, String text, DialogInterface.OnClickListener ok) {
        return showAlert(ctx, null, text, null, ok, null);
    }

    public static AlertDialog showAlertCenterText(Context ctx, String title, String text, String[] buttons,
            DialogInterface.OnClickListener positiveHandler, DialogInterface.OnClickListener negativeHandler) {
        final AlertDialog alertDialog = showAlert(ctx, title, text, buttons, positiveHandler, negativeHandler);

        // The dialog is null after a BadTokenException, and the message view may be missing, so
        // both are checked before the cast.
        if (alertDialog != null && alertDialog.findViewById(android.R.id.message) != null) {
            ((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        }

        return alertDialog;
    }

    public static AlertDialog showAlertCenterText(Context ctx, String title, String text) {
        return showAlertCenterText(ctx, title, text, null, null, null);
    }

    public static AlertDialog showAlertCenterText(Context ctx, String text) {
        return showAlertCenterText(ctx, null, text, null, null, null);
    }

    public static AlertDialog showAlertCenterText(Context ctx, String text,
            DialogInterface.OnClickListener positiveHandler) {
        return showAlertCenterText(ctx, null, text, null, positiveHandler, null);
    }

    /**
     * Shows a two-button dialog: fill up, or close with negativeHandler. Fill up on a tablet from
     * MainActivity posts TabletDialogHideEvent and then opens fill-up; on a tablet from any other
     * context it stores the open_fill_up_money flag and finishes the activity, so ctx must then be
     * an Activity or the cast throws ClassCastException. Off a tablet it opens fill-up only from
     * MainActivity and otherwise just closes.
     */
    public static void showNoMoney(final Context ctx, final boolean isTablet,
            final DialogInterface.OnClickListener negativeHandler) {
        showAlertCenterText(
                ctx,
                ctx.getString(R.string.bet_failed),
                ctx.getString(R.string.err_balance_small),
                new String[] {ctx.getString(R.string.fill_up), ctx.getString(R.string.close)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        if (isTablet) {
                            if (ctx instanceof MainActivity) {
                                EventBus.getDefault().post(new TabletDialogHideEvent());
                                ((MainActivity) ctx).openFillUpMoney();
                            } else {
                                SharedPreferences preferences = LSApplication.getInstance().getPreferences();
                                preferences.edit().putBoolean("open_fill_up_money", true).apply();
                                ((Activity) ctx).finish();
                            }
                        } else {
                            if (ctx instanceof MainActivity)
                                ((MainActivity) ctx).openFillUpMoney();
                        }
                    }
                }, negativeHandler);
    }
}
