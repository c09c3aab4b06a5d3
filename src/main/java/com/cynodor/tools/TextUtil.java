/*
 * Builds display strings: a masked phone number, a count shortened with 万, and several Spannable
 * texts that size or color fixed character ranges or put an image over a prefix. Span ranges come
 * from the lengths of concatenated pieces or from fixed offsets, so the input must be long enough
 * for those offsets.
 */
package com.cynodor.tools;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.cynodor.R;
import com.cynodor.network.DensityUtils;
import com.cynodor.view.widget.ResourceImageSpan;

import java.text.DecimalFormat;

public class TextUtil {

    /**
     * 对手机号码中间4位进行隐藏
     */
    public static String maskPhone(String mPhone) {
        // Both null and empty input return null, not an empty string.
        if (StringUtil.isEmpty(mPhone)) {
            mPhone = null;
        } else {
            int rep = 4;
            int start = 3;
            // Indices 3 to 6 become '*', so 12345678901 turns into 123****8901. Numbers shorter
            // than 7 characters are returned unchanged.
            if (mPhone != null && mPhone.length() >= 7) {
                int lengthNum = mPhone.length();
                for (int i = start, count = 0; i < lengthNum && count < rep; count++, i++) {
                    mPhone = TextUtil.replaceCharAt(i, mPhone, "*");
                }
            }
        }

        return mPhone;
    }

    private static String replaceCharAt(int index, String res, String str) {
        return res.substring(0, index) + str + res.substring(index + 1);
    }

    public static String formatCount(int count) {
        DecimalFormat df = new DecimalFormat("###.0");
        String returnCount = "";
        if (count >= 0) {
            // Only counts above 10000 are shortened, rounded to one decimal: 15000 gives 1.5万,
            // 10000 itself stays 10000, and negative counts give an empty string.
            if (count > 10000) {
                String num = String.valueOf(df.format(count / 10000.0));
                returnCount = num + "万";
            } else {
                returnCount = returnCount + count;
            }
        }
        return returnCount;
    }

    /**
     * 价格前面＋¥符号
     */
    public static Spannable createPriceSpan(String ss, Context mContext) {
        Spannable WordtoSpan = new SpannableString("¥" + ss);
        // Only the ¥ sign gets the 12dp size; the price digits keep the view's text size.
        WordtoSpan.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(mContext, 12.0f)), 0, "¥".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return WordtoSpan;
    }

    /**
     * 恭喜xx...等n位用户获得奖品xx,用户和奖品名用指定颜色显示
     */
    public static SpannableStringBuilder createCongratsSpan(Context mContext, String ss, String num, String name, int color) {
        String ll = "恭喜" + ss + "...等" + num + "位用户获得奖品" + name;
        // This prefix's length is where the prize name starts. With ss AB, num 5 and name XY, the
        // name spans 16 to 18 and ss spans 2 to 4, after the two characters 恭喜.
        String xxx = "恭喜" + ss + "...等" + num + "位用户获得奖品";
        SpannableStringBuilder WordtoSpan = new SpannableStringBuilder(ll);
        WordtoSpan.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(color)), 2, ss.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(color)), xxx.length(), ll.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return WordtoSpan;
    }

    /**
     * 恭喜xx用户获得奖品xx,用户和奖品名用指定颜色显示
     */
    public static SpannableStringBuilder createCongratsSimpleSpan(Context mContext, String ss, String name, int color) {
        String ll = "恭喜" + ss + "用户获得奖品" + name;
        // Same range logic without the count: ss covers 2 to ss.length()+2, and the name runs from
        // the prefix length to the end.
        String xxx = "恭喜" + ss + "用户获得奖品";
        SpannableStringBuilder WordtoSpan = new SpannableStringBuilder(ll);
        WordtoSpan.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(color)), 2, ss.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(color)), xxx.length(), ll.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return WordtoSpan;
    }

    /**
     * “/”之前的文字用_e72222颜色显示
     */
    public static SpannableStringBuilder highlightBeforeSlash(Context mContext, String ss) {
        SpannableStringBuilder WordtoSpan = new SpannableStringBuilder(ss);
        // The text must contain '/', because otherwise indexOf returns -1 and gives an end before
        // the start.
        WordtoSpan.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color._e72222)), 0, ss.indexOf("/"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return WordtoSpan;
    }


    /**
     * 带图片的spanned字符串,开头的“替换”两字用图片显示
     *
     * @param resid 图片资源id
     */
    public static SpannableStringBuilder createReplaceSpan(Context mContext, String ss, int resid) {
        // The space after the two replaced characters keeps the image apart from ss, which stays
        // plain text.
        String xx = "替换 " + ss;
        SpannableStringBuilder WordtoSpan = new SpannableStringBuilder(xx);
        ResourceImageSpan imageSpan = new ResourceImageSpan(mContext, resid);
        WordtoSpan.setSpan(imageSpan, 0, "替换".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return WordtoSpan;
    }

    /**
     * 从第7个字符到倒数第3个字符用_3a7abc颜色显示
     */
    public static SpannableStringBuilder highlightTail(Context mContext, String ss) {
        SpannableStringBuilder WordtoSpan = new SpannableStringBuilder(ss);
        // For a 10-character string, indices 6 and 7 are colored. Strings shorter than 8
        // characters give an end before the start.
        WordtoSpan.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color._3a7abc)), 6, ss.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return WordtoSpan;
    }
}
