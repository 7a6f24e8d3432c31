package com.example.oldmanphone;

import com.nlf.calendar.Solar;

import java.util.Calendar;

/**
 * Lunar (Chinese calendar) date of a day. The conversion is done by cn.6tail:lunar.
 */
public class Lunar {
	private com.nlf.calendar.Lunar lunar;

	public Lunar(Calendar cal) {
		lunar = Solar.fromYmd(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)).getLunar();
	}

	/**
	 * Gan-zhi name of the lunar year, e.g. "甲辰"; the caller adds the "year" string.
	 */
	public String cyclical() {
		return lunar.getYearInGanZhi();
	}

	/**
	 * Lunar month and day, e.g. "三月初五", or "闰二月初一" in a leap month.
	 */
	@Override
	public String toString() {
		return lunar.getMonthInChinese() + "月" + lunar.getDayInChinese();
	}
}
