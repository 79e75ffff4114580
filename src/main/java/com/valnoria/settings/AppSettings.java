/*
 * Wraps one private SharedPreferences file named "settings" as a process-wide singleton. It gives
 * typed getters and setters with per-key defaults for browser options such as ad blocking, search
 * engine, user agent, exit-time clearing and download location. The preferences handle is a static
 * field filled only by the constructor, so getInstance must run once before any other call,
 * including the static getHomePage. Every setter goes through the put helpers, which write with
 * apply(), so the new value is readable at once while the disk write finishes in the background.
 * Guide codes and the Barq value are stored Base64-encoded through Base64Codec.
 */
package com.valnoria.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.valnoria.BrowserApp;
import com.valnoria.constants.AppConstants;
import com.valnoria.util.Base64Codec;
import com.valnoria.util.Toaster;

import java.util.Locale;

public class AppSettings {
    /**
     * Created lazily on the first getInstance call and reused after that; context arguments on
     * later calls are ignored.
     */
    private static AppSettings instance;
    private static SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = BrowserApp.getAppContext(context).getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    // 是否使用应用广告过滤ABP
    public boolean isAdBlockPlus() {
        return prefs.getBoolean("AdBlockPlus", true);
    }

    public void setAdBlockPlus(boolean adBlockPlus) {
        putBoolean("AdBlockPlus", adBlockPlus);
    }

    // 版本号，用来记录是否拉起更新日志
    public int getChangelogCode() {
        return prefs.getInt("ChangelogCode", 0);
    }

    public void setChangelogCode(int changelogCode) {
        putInt("ChangelogCode", changelogCode);
    }


    // 多页面的时候，是否按返回直接退出全部页面
    public boolean isQuickBack() {
        return prefs.getBoolean("QuickBack", true);
    }

    public void setQuickBack(boolean quickBack) {
        putBoolean("QuickBack", quickBack);
    }

    // 下载存放的目录
    public String getDownloadDir() {
        // Strips every slash and surrounding whitespace so the value becomes a single folder name,
        // e.g. " My/Files " becomes "MyFiles"; if nothing is left, as with "/", the standard
        // Downloads folder name is used instead.
        String result = prefs.getString("DownloadDir", Environment.DIRECTORY_DOWNLOADS).replace("/", "").trim();
        return "".equals(result) ? Environment.DIRECTORY_DOWNLOADS : result;
    }

    public boolean isIncognito() {
        return prefs.getBoolean("Incognito", false);
    }

    public void setIncognito(boolean incognito) {
        putBoolean("Incognito", incognito);
    }

    public String getMemory() {
        return prefs.getString("Memory", "");
    }

    public void setMemory(String memory) {
        putString("Memory", memory);
    }

    // 是否使用应用自身的夜间模式
    public boolean isNight() {
        return prefs.getBoolean("Night", false);
    }

    public void setNight(boolean night) {
        putBoolean("Night", night);
    }

    // 主页是否锁定横竖屏
    public int getBrowserOrientation() {
        return prefs.getInt("BrowserOrientation", 0);
    }

    public void setBrowserOrientation(int orientation) {
        putInt("BrowserOrientation", orientation);
    }

    // 搜索引擎
    public int getSearchEngine() {
        // Default engine code when none is stored: 4 if the device locale's country is RU
        // (case-insensitive), otherwise 2 or 1 according to the second condition; a saved "Search"
        // value always takes precedence over this default.
        int defaultSearch = Locale.getDefault().getCountry().equalsIgnoreCase("RU") ? 4 : (("google").equalsIgnoreCase("barq") && !Toaster.isAvailable()) ? 2 : 1;
        return prefs.getInt("Search", defaultSearch);
    }

    public void setSearchEngine(int searchEngine) {
        putInt("Search", searchEngine);
    }

    public String getSearchLink() {
        return prefs.getString("SearchLink", AppConstants.googleSearchUrl);
    }

    public void setSearchLink(String searchLink) {
        putString("SearchLink", searchLink);
    }

    // UA模式
    public int getUserAgent() {
        return prefs.getInt("UA", 1);
    }

    public void setUserAgent(int userAgent) {
        putInt("UA", userAgent);
    }

    public String getUserAgentString(String defaultUa) {
        return prefs.getString("UserAgentString", defaultUa);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
    public void putString(String key, String value) {
        // A null value is dropped without touching the stored entry, so the previous value or the
        // getter's default stays in effect.
        if (value != null)
        prefs.edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean isGuided(int guideVersion) {
        // Each guide version has its own flag key, e.g. version 3 reads "Guided_3", so marking one
        // version does not mark any other.
        return prefs.getBoolean("Guided_" + guideVersion, false);
    }

    public void setDownloadInSd(boolean inSd) {
        putBoolean("DownloadInSD", inSd);
    }

    public boolean isDownloadInSd() {
        return prefs.getBoolean("DownloadInSD", false);
    }

    public void setGuided(int guideVersion) {
        putBoolean("Guided_" + guideVersion, true);
    }

    public long getLastCleanTime() {
        // When no clean has been recorded the default is the current time, so elapsed time since
        // the last clean reads as zero until updateLastCleanTime runs.
        return prefs.getLong("LastCleanTime", System.currentTimeMillis());
    }

    public void updateLastCleanTime() {
        putLong("LastCleanTime", System.currentTimeMillis());
    }

    public int getBlockedTimes() {
        return prefs.getInt("BlockedTimes", 0);
    }

    public void incrementBlockedTimes() {
        // Reads the current count and writes it back plus one; the count starts from 0 when the
        // key is absent.
        putInt("BlockedTimes", getBlockedTimes() + 1);
    }

    public long getSaveData() {
        return prefs.getLong("SaveData", 0);
    }

    public void addSaveData(int contentLength) {
        // Adds the int length to the stored long total, e.g. 1500 and then 2500 give 4000.
        putLong("SaveData", getSaveData() + contentLength);
    }

    public boolean isDoNotTrack() {
        return prefs.getBoolean("DNT", false);
    }

    public void setDoNotTrack(boolean dnt) {
        putBoolean("DNT", dnt);
    }

    public boolean isLocation() {
        return prefs.getBoolean("Location", true);
    }

    public void setLocation(boolean enabled) {
        putBoolean("Location", enabled);
    }


    // 退出的时候要清除状态
    public boolean isClearCacheOnExit() {
        return prefs.getBoolean("ClearCacheOnExit", false);
    }

    public void setClearCacheOnExit(boolean enabled) {
        putBoolean("ClearCacheOnExit", enabled);
    }

    public boolean isClearFormDataOnExit() {
        return prefs.getBoolean("ClearFormDataOnExit", false);
    }

    public void setClearFormDataOnExit(boolean enabled) {
        putBoolean("ClearFormDataOnExit", enabled);
    }

    public boolean isClearHistoryOnExit() {
        return prefs.getBoolean("ClearHistoryOnExit", false);
    }

    public void setClearHistoryOnExit(boolean enabled) {
        putBoolean("ClearHistoryOnExit", enabled);
    }
    public boolean isClearWebStorageOnExit() {
        return prefs.getBoolean("ClearWebStorageOnExit", false);
    }

    public void setClearWebStorageOnExit(boolean enabled) {
        putBoolean("ClearWebStorageOnExit", enabled);
    }

    public boolean isClearCookiesOnExit() {
        return prefs.getBoolean("ClearCookiesOnExit", false);
    }

    public void setClearCookiesOnExit(boolean enabled) {
        putBoolean("ClearCookiesOnExit", enabled);
    }

    // 图片模式
    public int getImages() {
        return prefs.getInt("Images", 0);
    }

    public void setImages(int images) {
        putInt("Images", images);
    }

    public boolean isAddToHomepage() {
        return prefs.getBoolean("AddToHomepage", false);
    }

    public void setAddToHomepage(boolean addToHomepage) {
        putBoolean("AddToHomepage", addToHomepage);
    }


    public boolean isExperimentFlag() {
        return prefs.getBoolean("X", false);
    }

    public void setExperimentFlag(boolean experimentFlag) {
        putBoolean("X", experimentFlag);
    }

    public String getCode(int guideVersion) {
        // An absent key decodes from the empty string to "", and any decoding failure also yields
        // "" through Base64Codec; the result is trimmed after decoding.
        return Base64Codec.decodeBase64(prefs.getString("Code_" + guideVersion, "")).trim();
    }

    public void setCode(int guideVersion, String code) {
        // code must be non-null because it is trimmed before being Base64-encoded under "Code_"
        // plus the version.
        code = code.trim();
        putString("Code_" + guideVersion, Base64Codec.encodeBase64(code));
    }

    public boolean isDebug(){ return prefs.getBoolean("Debug", false); }

    public void setDebug(boolean debug) {
        putBoolean("Debug", debug);
    }

    public static String getHomePage() {
        // Returns "about:home" while no "HomePage" string is stored.
        return prefs.getString("HomePage", "about:home");
    }

    public String getBarq() {
        // Returns "" when nothing is stored, since the empty default decodes to an empty string.
        return Base64Codec.decodeBase64(prefs.getString("Barq", ""));
    }

    public void setBarq(String barq) {
        // A null argument is encoded as an empty value rather than skipped, so putString's null
        // check does not apply here.
        putString("Barq", Base64Codec.encodeBase64(barq));
    }
}
