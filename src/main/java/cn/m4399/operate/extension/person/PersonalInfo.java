/*
 * Holds a user's personal profile (real name, birthday, QQ, phone), which a server response fills
 * through the ResponseParser callbacks. Callers snapshot it with copy, compare snapshots with
 * isSame, and check it with validate. The birthday is stored as "yyyy-MM-dd" with a 1-based month;
 * getBirthdayParts and setBirthday convert to and from Calendar's 0-based month.
 */
package cn.m4399.operate.extension.person;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class PersonalInfo
        implements ResponseParser, Cloneable {
    String realName = "";
    String birthday = "";
    String qq = "";
    String phone = "";

    /**
     * Two nulls count as equal and a single null as different. Otherwise all four fields must
     * match, and TextUtils.equals treats two null strings as equal.
     */
    static boolean isSame(@Nullable PersonalInfo lhs, @Nullable PersonalInfo rhs) {
        if (lhs == null && rhs == null) {
            return true;
        }
        if (lhs == null || rhs == null) {
            return false;
        }

        return TextUtils.equals(lhs.realName, rhs.realName) &&
                TextUtils.equals(lhs.birthday, rhs.birthday) &&
                TextUtils.equals(lhs.qq, rhs.qq) &&
                TextUtils.equals(lhs.phone, rhs.phone);
    }

    /**
     * Shallow clone; the fields are immutable strings, so the copy can be edited without touching
     * the original. The class implements Cloneable, so the catch and null return are not reached.
     */
    PersonalInfo copy() {
        try {
            return (PersonalInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    boolean isEmpty() {
        return TextUtils.isEmpty(realName) && TextUtils.isEmpty(birthday) &&
                TextUtils.isEmpty(qq) && TextUtils.isEmpty(phone);
    }

    /**
     * Month comes back 0-based for Calendar, so "1990-05-07" gives {1990, 4, 7}. An empty birthday
     * yields today's date.
     */
    int[] getBirthdayParts() {
        if (TextUtils.isEmpty(birthday)) {
            Calendar calendar = Calendar.getInstance();
            return new int[]{calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)};
        }

        String[] parts = birthday.split("-");
        return new int[]{Integer.parseInt(parts[0]),
                Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2])};
    }

    @Override
    public boolean isSuccess(int status, JSONObject obj) {
        return status == 200;
    }

    @Override
    public void parse(JSONObject obj) {
        // Absent keys become empty strings, so parse never leaves a field null.
        realName = obj.optString("personal_realname", "");
        birthday = obj.optString("personal_birthday", "");
        qq = obj.optString("personal_qq", "");
        phone = obj.optString("personal_phone", "");
    }

    @NonNull
    @Override
    public String toString() {
        return "VipInfoModel{" +
                "realName='" + realName + '\'' +
                ", birthday='" + birthday + '\'' +
                ", qqAccount='" + qq + '\'' +
                ", phoneNo='" + phone + '\'' +
                '}';
    }

    /**
     * Reverses getBirthdayParts: 1990, 4, 7 becomes "1990-05-07".
     */
    void setBirthday(int year, int monthOfYear, int dayOfMonth) {
        birthday = String.format(Locale.CHINA, "%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
    }

    /**
     * Returns 0 when valid, else the string id of the first failed check: birthday, then QQ, then
     * an exactly 11-character phone. The real name is not checked.
     */
    int validate() {
        if (TextUtils.isEmpty(birthday)) {
            return R.string.m4399_ope_vip_info_birthday_length_wrong;
        }

        if (TextUtils.isEmpty(qq)) {
            return R.string.m4399_ope_vip_info_qq_length_wrong;
        }

        if (phone != null && phone.length() != 11) {
            return R.string.m4399_ope_vip_info_phone_length_wrong;
        }

        return 0;
    }
}
