package com.selrorel.tools;

import com.selrorel.MShareApplication;
import com.selrorel.sharing.R;

import java.util.Calendar;
import java.util.Locale;

public class DateUtil {

	/**
	 * The value is 172 800 000 ms, which still fits in an int.
	 */
	public static final int TWO_DAY = 2 * 24 * 60 * 60 * 1000;

	/**
	 * Less than an hour ago reads as minutes across any hour, day, month or year boundary: old
	 * 10:58 against now 11:02 gives "just now". Beyond that this compares calendar fields from year
	 * down to hour, not elapsed time: old Dec 31 against now Jan 1 gives "1 year". A future date
	 * never shows a positive difference, so it falls through to "just now".
	 */
	public static String getTimeString(long date) {
		Calendar nowc = Calendar.getInstance(Locale.getDefault());
		Calendar oldc = Calendar.getInstance(Locale.getDefault());
		oldc.setTimeInMillis(date);
		boolean lastHour = date <= nowc.getTimeInMillis() && date > nowc.getTimeInMillis() - 60 * 60 * 1000;

		int oldv, nowv;
		String str;

		oldv = oldc.get(Calendar.YEAR);
		if (!lastHour && (nowv = nowc.get(Calendar.YEAR) - oldv) > 0) {
			str = getPluralString(nowv, R.string.date_year, R.string.date_years);
		} else {
			oldv = oldc.get(Calendar.MONTH);
			if (!lastHour && (nowv = nowc.get(Calendar.MONTH) - oldv) > 0) {
				str = getPluralString(nowv, R.string.date_month, R.string.date_months);
			} else {
				// WEEK_OF_MONTH is only compared when year and month are equal, so both weeks come
				// from the same month.
				oldv = oldc.get(Calendar.WEEK_OF_MONTH);
				if (!lastHour && (nowv = nowc.get(Calendar.WEEK_OF_MONTH) - oldv) > 0) {
					str = getPluralString(nowv, R.string.date_week, R.string.date_weeks);
				} else {
					oldv = oldc.get(Calendar.DAY_OF_MONTH);
					if (!lastHour && (nowv = nowc.get(Calendar.DAY_OF_MONTH) - oldv) > 0) {
						str = getPluralString(nowv, R.string.date_day, R.string.date_days);
					} else {
						oldv = oldc.get(Calendar.HOUR_OF_DAY);
						if (!lastHour && (nowv = nowc.get(Calendar.HOUR_OF_DAY) - oldv) > 0) {
							str = getPluralString(nowv, R.string.date_hour, R.string.date_hours);
						} else {
							oldv = oldc.get(Calendar.MINUTE);
							// Within the last hour an old time in the hour before counts its minutes
							// from 60 back, so 10:58 against 11:02 gives 4.
							if (lastHour && oldc.get(Calendar.HOUR_OF_DAY) != nowc.get(Calendar.HOUR_OF_DAY)) {
								oldv -= 60;
							}
							// A negative minute difference, such as from a future time within the
							// hour, is shown as "just now".
							if ((nowv = nowc.get(Calendar.MINUTE) - oldv) < 0) {
								str = MShareApplication.mContext.getResources().getString(R.string.date_justnow);
							} else if (nowv < 5) {
								str = MShareApplication.mContext.getResources().getString(R.string.date_justnow);
							} else if (nowv < 10) {
								str = MShareApplication.mContext.getResources().getString(R.string.date_minutes, 5);
							} else {
								// Minutes are floored to tens, so 37 shows as 30 and 10–19 show as
								// 10.
								nowv = nowv / 10 * 10;
								str = MShareApplication.mContext.getResources().getString(R.string.date_minutes, nowv);
							}
						}
					}
				}
			}
		}
		return str;
	}

	/**
	 * Singular takes no format argument. Every other n, including 0, uses the plural string
	 * formatted with n.
	 */
	public static String getPluralString(int n, int singleId, int pluralId) {
		return n == 1 ? MShareApplication.mContext.getResources().getString(singleId)
				: MShareApplication.mContext.getResources().getString(pluralId, n);
	}

}
