package com.quaderen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.quaderen.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WifiAppUtils {

	/** The form of the task dates, as the server sends them and TaskEntry parcels them. */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String stackTraceToString(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}

	/**
	 * True for null, "" and "null", which JSONObject.getString gives for a JSON null.
	 */
	public static boolean isEmptyOrNull(String s) {
		return TextUtils.isEmpty(s) || "null".equals(s);
	}

	/**
	 * Returns null when the text is not a date of DATE_FORMAT.
	 */
	public static Date parseDate(String s) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A null date gives "".
	 */
	public static String formatDate(Date date) {
		return date == null ? "" : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	/**
	 * Points are shown as minutes, e.g. 120 becomes "120分钟".
	 */
	public static String formatMinutes(int minutes) {
		return minutes + "分钟";
	}

	/**
	 * An error dialog with one button; with finish set, the activity is closed when the dialog goes.
	 */
	public void showDialog(final Activity activity, String title, String message, final boolean finish) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.confirm, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (finish) {
							activity.finish();
						}
					}
				}).show();
	}
}
