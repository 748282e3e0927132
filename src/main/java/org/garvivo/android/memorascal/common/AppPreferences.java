/*
 * Wraps one private SharedPreferences file in a process-wide singleton that offers typed getters
 * and setters for settings, per-memo values and game counters. init must be given a Context before
 * any read or write, because every accessor goes through the prefs field it sets. Per-item values
 * are stored under a key prefix joined with a memo id or type number. Each write opens its own
 * editor and saves it through commitEditor. Getters fall back to a fixed default per key when
 * nothing is stored.
 */
package org.garvivo.android.memorascal.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

@SuppressLint({"CommitPrefEdits", "NewApi"})
public class AppPreferences {
    private static AppPreferences INSTANCE = new AppPreferences();

    // Name of the preferences file; changing it would leave every value saved so far in the old
    // file.
    private static String prefName = "PREF_GARVIVO";
    // Makes commitEditor use apply; nothing in this class assigns it anywhere else.
    private static boolean useApply = true;
    // Null until init runs.
    private SharedPreferences prefs;

    protected AppPreferences() {
    }

    public static synchronized AppPreferences getInstance() {
        return AppPreferences.INSTANCE;
    }

    public void init(Context context) {
        this.prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    // apply updates the in-memory values at once and writes to disk in the background with no
    // result. commit writes synchronously on the calling thread and returns a success flag, which
    // is ignored here.
    private void commitEditor(Editor editor) {
        if (useApply) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    // Every put opens a fresh editor, so two writes in a row are saved separately rather than as
    // one batch.
    public void putInt(String key, int value) {
        Editor editor = this.prefs.edit();
        editor.putInt(key, value);
        commitEditor(editor);
    }

    public void putLong(String key, long value) {
        Editor editor = this.prefs.edit();
        editor.putLong(key, value);
        commitEditor(editor);
    }

    public void putString(String key, String value) {
        Editor editor = this.prefs.edit();
        editor.putString(key, value);
        commitEditor(editor);
    }

    // Each generic getter returns defValue when the key is missing. A key stored with a different
    // type makes SharedPreferences throw ClassCastException.
    public int getInt(String key, int defValue) {
        return this.prefs.getInt(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        Editor editor = this.prefs.edit();
        editor.putBoolean(key, value);
        commitEditor(editor);
    }

    public long getLong(String key, long defValue) {
        return this.prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return this.prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return this.prefs.getBoolean(key, defValue);
    }

    // After removal, the matching getter returns its default again.
    public void remove(String key) {
        Editor editor = this.prefs.edit();
        editor.remove(key);
        commitEditor(editor);
    }

    // preference key
    private final String LAUNCH_NUM = "launch_num";
    // Changing any of these key strings orphans the value saved under the old string.
    private final String PREF_FIRST_GAME_GACHA = "pref_is_first_game_gacha";
    private final String PREF_PESO_PREF = "pref_key_peso";
    private final String PREF_ITEM_PREF = "pref_key_item";
    // This and the other per-memo keys are prefixes with the id appended, so the text of memo 3
    // lives under "pref_key_memo3".
    private final String PREF_MEMO = "pref_key_memo";
    private final String PREF_MEMO_OPACITY = "pref_memo_opacity";
    private final String PREF_KEY_BACK = "pref_key_back";
    private static final String PREF_MEMO_TEXT_COLOR_INDEX = "pref_memo_text_color_index";
    private static final String PREF_MEMO_TEXT_SIZE = "pref_memo_text_size";
    private final String PREF_MEMO_ALARM = "pref_memo_alarm";
    private final String PREF_MEMO_ALARM_SOUND = "pref_memo_alarm_sound";
    private final String PREF_MEMO_ALARM_TIME = "pref_memo_alarm_time";
    private final String PREF_KEY_KISEKAE_BADGE = "pref_is_kisekae_badge"; // 着せ替え
    private final String PREF_KEY_POINT = "pref_key_point";

    // 共有済みかどうか
    private final String PREF_IS_SHARED_APP = "pref_is_shareded_app";
    private static final String PREF_MAIN_BACK = "pref_main_back";
    private static final String PREF_MAIN_MENU_BUTTON_BACK = "pref_main_menu_button_back";
    private final String PREF_KEY_VIBRATION = "pref_key_vibration";
    private final String PREF_KEY_SOUND_ENABLE = "pref_key_sound_enable";
    private final String PREF_RECOVER_TIME_FOR_STAR = "pref_recover_time_for_star";
    private static final String PREF_CONVERT_POINT = "pref_is_convert_point";
    private static final String PREF_GAME_GACHA_STAR = "pref_game_gacha_star";
    // ローカルプッシュの登録
    private static final String PREF_LOCAL_PUSH_STATUS = "pref_local_push_status";
    // ローカルプッシュ通知が始まった時間
    private static final String PREF_LOCAL_PUSH_START_TIME = "pref_key_local_push_start_time";
    // 壁紙の設定
    private static final String PREF_WALLPAPER = "pref_key_wallpaper";
    private static final String PREF_HOWTO_SETUP_ENABLING = "pref_enable_howto_setup";
    // Day number of the next bonus, counting from 1
    private static final String PREF_BONUS_DAY = "pref_bonus_day";

    private static final String PREF_LAST_SHOW_COMIC_NEW_DAY = "pref_last_show_comic_new_day";
    // These keys are public, so code outside the class can pass them straight to the generic
    // getters.
    public static final String PREF_LAST_REWARD_VIDEO_TIME = "pref_last_reward_videwo_time";
    public static final String PREF_PIN_APP_WIDGET_BADGE = "pref_pin_app_widget_badge";
    public static final String PREF_LAST_LAUNCH_TIME = "pref_last_launch_time";
    public static final String PREF_INSTALL_REFERRER = "pref_install_referrer";
    public static final String PREF_SUGGEST_STAMP = "pref_enable_suggest_stamp";

    /**
     * サウンド設定を取得します.
     *
     * @return サウンドの設定そのもの（無音状態だったとしてもtrueを返します）
     */
    public boolean isSoundEnabled() {
        // With nothing stored, sound counts as enabled.
        return this.getBoolean(PREF_KEY_SOUND_ENABLE, true);
    }

    public void setSoundEnabled(boolean value) {
        this.putBoolean(PREF_KEY_SOUND_ENABLE, value);
    }

    public boolean isNotificationEnabled() {
        // Stored under the literal key "notification"; it stays off until set.
        return this.getBoolean("notification", false);
    }

    public void setNotificationEnabled(boolean value) {
        this.putBoolean("notification", value);
    }

    public boolean isHowtoSetupEnabled() {
        // On by default until setHowtoSetupEnabled(false) is stored.
        return this.getBoolean(PREF_HOWTO_SETUP_ENABLING, true);
    }

    public void setHowtoSetupEnabled(boolean value) {
        this.putBoolean(PREF_HOWTO_SETUP_ENABLING, value);
    }

    public boolean isSharedApp() {
        return this.getBoolean(PREF_IS_SHARED_APP, false);
    }

    public void setSharedApp(boolean value) {
        this.putBoolean(PREF_IS_SHARED_APP, value);
    }

    public boolean isFirstGameGacha() {
        // True until setFirstGameGacha(false) is stored.
        return this.getBoolean(PREF_FIRST_GAME_GACHA, true);
    }

    public void setFirstGameGacha(boolean value) {
        this.putBoolean(PREF_FIRST_GAME_GACHA, value);
    }

    public void setSuggestStampEnabled(boolean value) {
        this.putBoolean(PREF_SUGGEST_STAMP, value);
    }

    public boolean isSuggestStampEnabled() {
        return this.getBoolean(PREF_SUGGEST_STAMP, true);
    }

    public String getInstallReferrer() {
        // Returns "organic" when no referrer has been stored; AnalyticsTracker.init reports this
        // value as a user property.
        return this.getString(PREF_INSTALL_REFERRER, "organic");
    }

    public void setGameGachaStar(int num) {
        this.putInt(PREF_GAME_GACHA_STAR, num);
    }

    public int getGameGachaStar() {
        // Reads 4 when no value has been saved.
        return this.getInt(PREF_GAME_GACHA_STAR, 4);
    }

    public boolean isVibrationEnabled() {
        return this.getBoolean(PREF_KEY_VIBRATION, false);
    }

    public void setVibrationEnabled(boolean value) {
        this.putBoolean(PREF_KEY_VIBRATION, value);
    }

    public void setRecoverTimeForStar(long time) {
        this.putLong(PREF_RECOVER_TIME_FOR_STAR, time);
    }

    public long getRecoverTimeForStar() {
        // 0 means no recovery time has been stored.
        return this.getLong(PREF_RECOVER_TIME_FOR_STAR, 0);
    }

    public int getPoint() {
        return this.getInt(PREF_KEY_POINT, 0);
    }

    /**
     * 背景の透明度を返します.
     *
     * @return 背景の透明度
     */
    public int getMemoOpacity(int id) {
        // Per memo, 100 when unset; memo 7 reads "pref_memo_opacity7".
        return this.getInt(PREF_MEMO_OPACITY + id, 100);
    }

    public void setMemoOpacity(int id, int opacity) {
        this.putInt(PREF_MEMO_OPACITY + id, opacity);
    }

    public void removeMemoOpacity(int id) {
        this.remove(PREF_MEMO_OPACITY + id);
    }

    public int getKeyBack(int id) {
        // Per memo, 0 when unset.
        return this.getInt(PREF_KEY_BACK + id, 0);
    }

    public void setKeyBack(int id, int keyBack) {
        this.putInt(PREF_KEY_BACK + id, keyBack);
    }

    public void removeKeyBack(int id) {
        this.remove(PREF_KEY_BACK + id);
    }

    public int getMemoTextColorIndex(int id) {
        // Per memo, index 0 when unset.
        return this.getInt(PREF_MEMO_TEXT_COLOR_INDEX + id, 0);
    }

    public void setMemoTextColorIndex(int id, int index) {
        this.putInt(PREF_MEMO_TEXT_COLOR_INDEX + id, index);
    }

    public void removeMemoTextColorIndex(int id) {
        this.remove(PREF_MEMO_TEXT_COLOR_INDEX + id);
    }

    public int getMemoTextSize(int id) {
        // Per memo, 1 when unset.
        return this.getInt(PREF_MEMO_TEXT_SIZE + id, 1);
    }

    public void setMemoTextSize(int id, int size) {
        this.putInt(PREF_MEMO_TEXT_SIZE + id, size);
    }

    public void removeMemoTextSize(int id) {
        this.remove(PREF_MEMO_TEXT_SIZE + id);
    }

    public int getMainMenuButtonBack() {
        // 0 when unset.
        return this.getInt(PREF_MAIN_MENU_BUTTON_BACK, 0);
    }

    public void setMainMenuButtonBack(int mainMenuButtonBack) {
        this.putInt(PREF_MAIN_MENU_BUTTON_BACK, mainMenuButtonBack);
    }

    public int getMainBack() {
        // 2 when unset.
        return this.getInt(PREF_MAIN_BACK, 2);
    }

    public void setMainBack(int mainBack) {
        this.putInt(PREF_MAIN_BACK, mainBack);
    }

    /*
     * アラーム
     */
    public boolean isMemoAlarmEnabled(int id) {
        // Each memo has three alarm keys: the enabled flag (false by default), the sound flag
        // (true by default) and the trigger time (0 by default).
        return this.getBoolean(PREF_MEMO_ALARM + id, false);
    }

    public void setMemoAlarmEnabled(int id, boolean value) {
        this.putBoolean(PREF_MEMO_ALARM + id, value);
    }

    public void removeMemoAlarm(int id) {
        this.remove(PREF_MEMO_ALARM + id);
    }

    public boolean isMemoAlarmSoundEnabled(int id) {
        return this.getBoolean(PREF_MEMO_ALARM_SOUND + id, true);
    }

    public void setMemoAlarmSoundEnabled(int id, boolean value) {
        this.putBoolean(PREF_MEMO_ALARM_SOUND + id, value);
    }

    public void removeMemoAlarmSound(int id) {
        this.remove(PREF_MEMO_ALARM_SOUND + id);
    }

    public long getMemoAlarmTime(int id) {
        // AlarmScheduler.schedule uses this value as an RTC wall-clock time in milliseconds.
        return this.getLong(PREF_MEMO_ALARM_TIME + id, 0);
    }

    public void setMemoAlarmTime(int id, long time) {
        this.putLong(PREF_MEMO_ALARM_TIME + id, time);
    }

    public void removeMemoAlarmTime(int id) {
        this.remove(PREF_MEMO_ALARM_TIME + id);
    }

    public String getMemo(int id) {
        // Empty when the memo was never saved or has been removed.
        return this.getString(PREF_MEMO + id, "");
    }

    public void setMemo(int id, String memo) {
        this.putString(PREF_MEMO + id, memo);
    }

    public void removeMemo(int id) {
        this.remove(PREF_MEMO + id);
    }

    /*
     * ペソ
     */
    public int getPeso(int type) {
        // Keyed by type, so type 2 reads "pref_key_peso2"; 0 when unset.
        return this.getInt(PREF_PESO_PREF + type, 0);
    }

    public void setPeso(int type, int peso) {
        this.putInt(PREF_PESO_PREF + type, peso);
    }

    public void removePeso(int type) {
        this.remove(PREF_PESO_PREF + type);
    }

    /*
     * アイテム
     */
    public void setItem(int type, int item) {
        // Keyed by type, like the peso values.
        this.putInt(PREF_ITEM_PREF + type, item);
    }

    public int getItem(int type) {
        return this.getInt(PREF_ITEM_PREF + type, 0);
    }

    public void removeItem(int type) {
        this.remove(PREF_ITEM_PREF + type);
    }

    public void setBonusStamp(String str) {
        // A literal key with no constant; its exact spelling is what finds the saved value.
        this.putString("pref_4bouns_stamp", str);
    }

    public String getBonusStamp() {
        return this.getString("pref_4bouns_stamp", "");
    }

    public int getBonusDay() {
        // Returns 1 before any bonus day has been stored.
        return this.getInt(PREF_BONUS_DAY, 1);
    }

    public void setBonusDay(int day) {
        this.putInt(PREF_BONUS_DAY, day);
    }

    public int getContinuouslyLose() {
        // 0 when unset.
        return this.getInt("pref_continuously_lose", 0);
    }

    public void setContinuouslyLose(int index) {
        this.putInt("pref_continuously_lose", index);
    }

    /**
     * ローカルプッシュの開始時間.
     */
    public void setLocalPushStartTime(long time) {
        this.putLong(PREF_LOCAL_PUSH_START_TIME, time);
    }

    public long getLocalPushStartTime() {
        // 0 when no start time has been recorded.
        return this.getLong(PREF_LOCAL_PUSH_START_TIME, 0);
    }

    public void setLocalPushStatus(int status) {
        this.putInt(PREF_LOCAL_PUSH_STATUS, status);
    }

    public int getLocalPushStatus() {
        // Status 0 when unset.
        return this.getInt(PREF_LOCAL_PUSH_STATUS, 0);
    }

    public void setWallpaper(int status) {
        this.putInt(PREF_WALLPAPER, status);
    }

    public int getWallpaper() {
        // 0 when unset.
        return this.getInt(PREF_WALLPAPER, 0);
    }

    public void setLastLaunchTime(long time) {
        this.putLong(PREF_LAST_LAUNCH_TIME, time);
    }

    public long getLastLaunchTime() {
        // 0 when no launch has been recorded.
        return this.getLong(PREF_LAST_LAUNCH_TIME, 0);
    }

    public void setLastShowComicNewDay(int day) {
        this.putInt(PREF_LAST_SHOW_COMIC_NEW_DAY, day);
    }

    public int getLaunchNum() {
        // 0 before the first stored count.
        return this.getInt(LAUNCH_NUM, 0);
    }

    public void setLaunchNum(int num) {
        this.putInt(LAUNCH_NUM, num);
    }

    public int getLastShowComicNewDay() {
        // 0 when unset.
        return this.getInt(PREF_LAST_SHOW_COMIC_NEW_DAY, 0);
    }

    public void setLastRewardVideoTime(long time) {
        this.putLong(PREF_LAST_REWARD_VIDEO_TIME, time);
    }

    public long getLastRewardVideoTime() {
        // 0 when no reward video time has been stored.
        return this.getLong(PREF_LAST_REWARD_VIDEO_TIME, 0);
    }

    public void setPinAppWidgetBadge(boolean value) {
        this.putBoolean(PREF_PIN_APP_WIDGET_BADGE, value);
    }

    public void setKisekaeBadge(boolean value) {
        this.putBoolean(PREF_KEY_KISEKAE_BADGE, value);
    }

    public boolean isKisekaeBadge() {
        // False until set.
        return this.getBoolean(PREF_KEY_KISEKAE_BADGE, false);
    }

    public void setConvertPoint(boolean value) {
        this.putBoolean(PREF_CONVERT_POINT, value);
    }

    public boolean isConvertPoint() {
        // False until set.
        return this.getBoolean(PREF_CONVERT_POINT, false);
    }

    public void setGachaNotificationEnabled(boolean value) {
        this.putBoolean("pref_key_gacha_notification", value);
    }

    public boolean isGachaNotificationEnabled() {
        // Stored under a literal key; true when unset.
        return this.getBoolean("pref_key_gacha_notification", true);
    }

}
