/*
 * Stores and reads app settings and signed-in user details in two private SharedPreferences files,
 * FILE_CONFIG and FILE_USER_INFO. Boolean flags default to false, the background color defaults to
 * 0, and user fields are plain strings read back as "" when absent. Every write goes through
 * apply(), which updates memory at once and saves to disk in the background. isInited ties setup
 * to the version name recorded by setInited, so a version change makes it report false again.
 */
package com.galrivio.gameppmonitor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 检测的参数偏好设置，字段都属于这个文件，加上KEY_
 *
 */
public class PreferenceUtil {
	public static final String FILE_CONFIG = "config";
	
	public static final String KEY_CONFIG_INITED = "inited";
	public static final String KEY_APP_VERSION = "app_version";
	
	public static final String KEY_CONFIG_TIPS_CONFIRMED = "tips_confirmed";
	public static final String KEY_CONFIG_TEXT_INITED = "text_inited";
	
	public static final String KEY_BACKGROUND_COLOR = "background_color";
	
	public static final String FILE_USER_INFO = "user_info";
	
	public static final String KEY_TOKEN = "token";
	public static final String KEY_USER_NAME = "name";
	public static final String KEY_USER_ID = "user";
	
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_EMAIL = "user";
	public static final String KEY_AVATAR = "avatar";
	
	public static String getToken(Context con)
	{
		return getString(con, FILE_USER_INFO, KEY_TOKEN);
	}

	/**
	 * The id is stored as text, so after clearUserInfo this returns "0" rather than "".
	 */
	public static String getUID(Context con)
	{
		return getString(con, FILE_USER_INFO, KEY_USER_ID);
	}
	
	public static String getUserName(Context con)
	{
		return getString(con, FILE_USER_INFO, KEY_USER_NAME);
	}
	
	/**
	 * Each setString call opens its own editor and applies it separately, so the four fields are
	 * not written as one atomic change.
	 */
	public static void setUserInfo(Context con,String token,int uid,String userName,String avatar)
	{
		setString(con, FILE_USER_INFO, KEY_TOKEN, token);
		setString(con, FILE_USER_INFO, KEY_USER_NAME, userName);
		setString(con, FILE_USER_INFO, KEY_USER_ID, String.valueOf(uid));
		setString(con, FILE_USER_INFO, KEY_AVATAR, avatar);
	}
	
	public static void clearUserInfo(Context con)
	{
		// Keys are overwritten with blanks and a zero id rather than removed from the file.
		setUserInfo(con, "", 0, "", "");
	}
	
	/**
	 * 设置初始化的标志位，记住保存配置的当前版本名字，如果以后更新了，有些初始操作需要重做
	 *
	 * @param con
	 */
	public static void setInited(Context con) {
		SharedPreferences sp = con.getSharedPreferences(FILE_CONFIG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The flag and the version name share one editor, so both are applied together.
		editor.putBoolean(KEY_CONFIG_INITED, true);
		editor.putString(KEY_APP_VERSION, Gutils.getVersionName(con));
		editor.apply();
	}

	/**
	 * 是否已经初始化应用的基本参数
	 *
	 * @param con
	 * @return
	 */
	public static boolean isInited(Context con) {
		SharedPreferences sp = con.getSharedPreferences(FILE_CONFIG,
				Context.MODE_PRIVATE);
		boolean inited = sp.getBoolean(KEY_CONFIG_INITED, false);
		String appVersion = sp.getString(KEY_APP_VERSION, "");
		// For example, saved "1.0" with current "1.1" gives false, so setup work runs again after
		// an update.
		return (inited && Gutils.getVersionName(con).equals(appVersion));
	}

	/**
	 * 当玩家确认了提示信息，就为后面的信息不再提示吧
	 *
	 * @param con
	 */
	public static void setTipsConfirmed(Context con) {
		SharedPreferences sp = con.getSharedPreferences(FILE_CONFIG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_CONFIG_TIPS_CONFIRMED, true);
		editor.apply();
	}

	/**
	 * 是否已经确认了一遍提示信息
	 *
	 * @param con
	 * @return
	 */
	public static boolean isTipsConfirmed(Context con) {
		SharedPreferences sp = con.getSharedPreferences(FILE_CONFIG,
				Context.MODE_PRIVATE);

		return sp.getBoolean(KEY_CONFIG_TIPS_CONFIRMED, false);
	}

	/**
	 * 记录数据库只需要初始化一次
	 *
	 * @param con
	 */
	public static void setTextInited(Context con) {
		SharedPreferences sp = con.getSharedPreferences(FILE_CONFIG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_CONFIG_TEXT_INITED, true);
		editor.apply();
	}

	/**
	 * 数据库是否初始化过
	 */
	public static boolean isTextInited(Context con) {
		SharedPreferences sp = con.getSharedPreferences(FILE_CONFIG,
				Context.MODE_PRIVATE);

		return sp.getBoolean(KEY_CONFIG_TEXT_INITED, false);
	}

	public static void setBackgroundColor(Context con, int color) {
		SharedPreferences sp = con.getSharedPreferences(FILE_CONFIG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(KEY_BACKGROUND_COLOR, color);
		editor.apply();
	}

	public static int getBackgroundColor(Context con) {
		SharedPreferences sp = con.getSharedPreferences(FILE_CONFIG,
				Context.MODE_PRIVATE);
		// A saved color of 0 cannot be told apart from no color saved at all.
		return sp.getInt(KEY_BACKGROUND_COLOR, 0);
	}

	/**
	 * fileName selects which preferences file is written, so the same helper serves both files.
	 */
	public static void setString(Context con, String fileName, String key,
			String value) {
		SharedPreferences sp = con.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static String getString(Context con, String fileName, String key) {
		SharedPreferences sp = con.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		// A missing key yields "" instead of null.
		return sp.getString(key, "");
	}

	
}
