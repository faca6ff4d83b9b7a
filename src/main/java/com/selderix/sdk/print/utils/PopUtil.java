/*
 * Shows one modal dialog at a time and keeps it in a shared static field. showOneButtonDialog
 * inflates a one-button layout, fills in the title, message and icon, and wires up the confirm
 * button. showDialog closes any dialog already open and sizes the new window to three quarters of
 * the screen width. dialogDismiss closes the stored dialog and clears the field.
 */
package com.selderix.sdk.print.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selderix.urovosdklibs.R;

public class PopUtil {
    /**
     * Only the most recent dialog is tracked. showDialog replaces it, and dialogDismiss sets it
     * back to null.
     */
    public static Dialog popupWindow;

    public interface MsgPopClickListener {
        boolean onClick(String msg);
    }

    public interface PopClickListener {
        boolean onClick();
    }

    /**
     * @param confrimListener confrimListener.onClick() , return true: 保持当前页面但可能有其他操作，false：会关闭当前页面
     */
    public static void showOneButtonDialog(String title, String msg, boolean isSucc, Context context, PopClickListener confrimListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.popu_dialog_button_one_yellow, null);
        TextView textView_title = view.findViewById(R.id.tittle);
        textView_title.setText(title);
        // A null or empty title hides the title view.
        if (TextUtils.isEmpty(title))
            textView_title.setVisibility(View.GONE);
        TextView textView_message = view.findViewById(R.id.message);
        textView_message.setText(msg);
        // The icon changes only for success. Otherwise the image set in the layout stays.
        if (isSucc)
            ((ImageView)view.findViewById(R.id.image_error)).setImageResource(R.drawable.ic_succ_blue);
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confrimListener != null) {
                    // If the listener returns true, the dialog stays open. If it returns false, or
                    // there is no listener, the dialog is dismissed.
                    if (confrimListener.onClick()) return;
                }
                dialogDismiss();
            }
        });
        showDialog(context, view);
    }

    protected static void showDialog(Context context, View view) {
        // With a null context or a destroyed activity, nothing is shown and any dialog already
        // open stays.
        if (context == null) return;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed()) {
                return;
            }
        }
        // The previous dialog is closed first, so at most one stays referenced.
        dialogDismiss();
        popupWindow = new AlertDialog.Builder(context, R.style.DialogTheme).create();
        // Because the dialog can't be cancelled, the back key and outside touches don't close it.
        // Only the confirm button or dialogDismiss does.
        popupWindow.setCancelable(false);
        popupWindow.show();
        WindowManager.LayoutParams lp = popupWindow.getWindow().getAttributes();
        // 得到屏幕的宽
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // For example, a screen 1080 pixels wide gives a dialog 810 pixels wide.
        lp.width = (int) (width * 0.75); // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;// 高度
        popupWindow.getWindow().setAttributes(lp);
        popupWindow.getWindow().setContentView(view);
        // Clearing this flag lets input fields in the custom view bring up the soft keyboard.
        popupWindow.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public static void dialogDismiss(){
        if (popupWindow !=null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
