/*
 * Shows Android alert dialogs in one call each: a message dialog with a single 确定 button, and a
 * confirm dialog whose 确定 and 取消 buttons pass the tap to the two methods of a caller-supplied
 * IButtonClick.
 */
package org.vv.business;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** 
 * @Title: DialogUtils.java 
 * @Description: 提示与确认对话框
 */
public class DialogUtils {

	/**
	 * 确认对话框的按钮回调
	 */
	public interface IButtonClick {
		void doOKButton();

		void doCancelButton();
	}

	public static void showMsgDialog(Context context, String title, String msg) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", null).show();
	}

	public static void showConfirmDialog(Context context, String title,
			String msg, final IButtonClick buttonClick) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						buttonClick.doOKButton();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						buttonClick.doCancelButton();
					}
				}).show();
	}
}
