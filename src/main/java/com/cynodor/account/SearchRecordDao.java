/*
 * Keeps recent search terms in TABLES_NAME[0], storing each distinct content once. Saving a term
 * deletes any earlier row with the same content and then inserts it as a new row. getRecords
 * returns at most ten rows in order of descending id. These methods leave the helper's shared
 * connection open for the next caller.
 */
package com.cynodor.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cynodor.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchRecordDao {

    /**
     * 保存一条搜索记录
     * @param context
     * @param content
     */
    public static void saveRecord(Context context, String content) {
        // Only null is rejected, so an empty string is still saved.
        if(content == null){
            return;
        }
        try {
            DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
            String sql = "select * from " + DatabaseHelper.TABLES_NAME[0] + " where content= ?";
            Cursor cursor = mHelper.rawQuery(sql, new String[] { content });
            /**** 如果保存过, 先删除旧记录 ****/
            if (cursor != null && cursor.getCount() > 0) {
                sql = "delete from " + DatabaseHelper.TABLES_NAME[0]
                        + " where content = ?";
                // The delete is bound to the same content, so every earlier copy is removed before
                // the new insert.
                mHelper.execSql(sql, new Object[] { content });
            }
            ContentValues values = new ContentValues();
            values.put("content", content);
            mHelper.insert(DatabaseHelper.TABLES_NAME[0], values);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 删除一条搜索记录
     * @param context
     * @param content
     */
    public static void deleteRecord(Context context, String content) {
        // Returns early when StringUtil.isEmpty reports the content as empty.
        if(StringUtil.isEmpty(content)){
            return;
        }
        try {
            DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
            String sql = "delete from " + DatabaseHelper.TABLES_NAME[0]
                    + " where content = ?";
            mHelper.execSql(sql, new Object[] { content });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 清除本地搜索记录
     * @param context
     */
    public static void clearRecords(Context context) {
        try
        {
            DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
            // Removes every stored term.
            String sql = "delete from " + DatabaseHelper.TABLES_NAME[0];
            mHelper.execSql(sql);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获得本地保存的记录
     * @param context
     * @return
     */
    public static List<ContentHolder> getRecords(Context context) {
        List<ContentHolder> userList = new ArrayList<ContentHolder>();
        try
        {
            // 查询数据库
            DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
            String sql = "select * from " + DatabaseHelper.TABLES_NAME[0]
                    + " order by id desc LIMIT 10";
            Cursor cursor = mHelper.rawQuery(sql);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ContentHolder content = new ContentHolder();
                    // Only the content column is copied into each holder.
                    content.setContent(cursor.getString(cursor.getColumnIndex("content")));
                    userList.add(content);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return userList;
    }
}
