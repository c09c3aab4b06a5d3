/*
 * Keeps per-user message counters in message_count, one row per type and user_id, each holding a
 * count and a status. initCounts creates types 0 through 7 for a user who has no rows yet. The
 * update and increase methods only change existing rows, so they have no effect for a user who was
 * never initialised. Every method uses the DatabaseHelper singleton, closes its shared connection
 * afterwards, and prints and swallows exceptions; the read methods then return their starting
 * value.
 */
package com.cynodor.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cynodor.bean.MessageBean;
import com.cynodor.bean.ProtocolMessageCount;
import com.cynodor.tools.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageCountDao {

    /**
     * 获取消息数
     * @param context
     * @return
     */
    public static MessageBean getMessageCount(Context context, String type, String user_id) {
        // This bean is returned even when no row matches, with its fields left at their defaults.
        MessageBean message = new MessageBean();

        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
            String sql = "select * from message_count where type = ? and user_id = ?";
            Cursor cursor = databaseHelper.rawQuery(sql, new String[] { String.valueOf(type), String.valueOf(user_id) });
            if (cursor != null && cursor.getCount() > 0) {
                // If several rows match, the last one read sets the fields.
                while (cursor.moveToNext()) {
                    // The count is read as an int and turned into text; for example, 3 becomes
                    // "3".
                    message.setCount(cursor.getInt(cursor.getColumnIndex("count")) + "");
                    message.setType(cursor.getString(cursor.getColumnIndex("type")));
                    message.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                }
            }
            cursor.close();
            databaseHelper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return message;
    }

    /**
     * 获取所有的消息数
     * @param context
     * @return
     */
    public static List<MessageBean > getMessageCounts(Context context, String user_id) {
        // Holds one bean per row in table order; the list is empty for a user with no rows.
        List<MessageBean> list = new ArrayList<>();
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
            String sql = "select * from message_count where user_id = ?";
            Cursor cursor = databaseHelper.rawQuery(sql, new String[] { String.valueOf(user_id) });
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    MessageBean message = new MessageBean();
                    message.setCount(cursor.getInt(cursor.getColumnIndex("count")) + "");
                    message.setType(cursor.getString(cursor.getColumnIndex("type")));
                    message.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    list.add(message);
                }
            }
            cursor.close();
            databaseHelper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 获取消息状态
     * @param context
     * @return
     */
    public static String getStatus(Context context, String type, String user_id) {
        // "0" is returned when no row matches or the query fails.
        String status = "0";

        try {
            DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
            String sql = "select status from message_count where type = ? and user_id = ?";
            Cursor cursor = mHelper.rawQuery(sql, new String[] { String.valueOf(type), String.valueOf(user_id) });
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    status =  cursor.getString(cursor.getColumnIndex("status"));
                }
            }
            cursor.close();
            mHelper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return status;
    }

    /**
     * 保存消息数
     * @param context
     * @param type
     * @param count
     */
    public static void updateCount(Context context, String type, String count, String user_id) {
        //添加到数据库
        try {
            DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
            // The stored count is replaced with the given text. No row is created when type and
            // user_id match nothing.
            String sql = "update message_count set count = ? where type = ? and user_id = ?";
            mHelper.execSql(sql, new Object[] { String.valueOf(count), String.valueOf(type), String.valueOf(user_id) });
            mHelper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 保存消息数
     * @param context
     * @param list
     */
    public static void updateCounts(Context context, List<ProtocolMessageCount.Data> list, String user_id) {
        //添加到数据库
        try {
            DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
            // Each item runs its own UPDATE without a transaction. An item whose type has no row
            // changes nothing, and an exception stops the items that follow it.
            for (ProtocolMessageCount.Data data: list){
                String sql = "update message_count set count = ? where type = ? and user_id = ?";
                mHelper.execSql(sql, new Object[] { String.valueOf(data.getCount()), String.valueOf(data.getType()), String.valueOf(user_id) });
            }
            mHelper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 根据消息类型，更新消息状态
     * @param context
     * @param type
     * @param status
     * 是否开启消息
     */
    public static void updateStatus(Context context, String type, String status, String user_id) {
        //添加到数据库
        try {
            // Logs the type and status before the write.
            LogUtil.logError("info", "type:" + type + "===status:" + status);
            DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
            String sql = "update message_count set status = ? where type = ? and user_id = ?";
            mHelper.execSql(sql, new Object[] { String.valueOf(status), String.valueOf(type), String.valueOf(user_id) });
            mHelper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 自增消息数
     * @param context
     * @param type
     * @param user_id
     */
    public static void increaseCount(Context context, String type, int count, String user_id) {
        //添加到数据库
        try {
            DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
            // The count is placed in the SQL as a quoted literal; for example, 2 gives "count =
            // count + '2'", and SQLite converts '2' to a number for the addition. Only type and
            // user_id are bound.
            String sql = "update message_count set count = count + '"+ count +"' where type = ? and user_id = ?";
            mHelper.execSql(sql, new Object[] { String.valueOf(type), String.valueOf(user_id) });
            mHelper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获取未读消息数
     * @param context
     * @return
     */
    public static int getUnreadCount(Context context, String user_id) {
        int count = 0;
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
            // Sums the counts of rows with status 1 and a type other than 6 or 7. LIKE without
            // wildcards matches equal text. For example, type 0 with count 2 and type 6 with count
            // 5, both enabled, give 2.
            String sql = "select sum(count) from message_count where status = 1 and user_id = ? and type not like 6 and type not like 7";
            Cursor cursor = databaseHelper.rawQuery(sql, new String[] { String.valueOf(user_id) });
            // An aggregate query returns one row, so this loop reads a single value.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            }
            cursor.close();
            databaseHelper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return count;
    }


    /**
     * 初始化消息数
     * @param context
     * @param user_id
     */
    public static void initCounts(Context context, String user_id) {
        try {
            // Rows are created only when the user has none, so a second call adds no duplicates.
            if (!hasCounts(context, user_id)){
                DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
                // A single ContentValues is reused; each pass overwrites all four keys.
                ContentValues values = new ContentValues();
                // i runs from 0 to 7 inclusive, which gives eight rows with types "0" to "7".
                for (int i = 0; i <= 7; i++){
                    values.put("type", ""+i);
                    values.put("user_id", user_id);
                    values.put("count", 0);
                    values.put("status", "1");
                    mHelper.insert("message_count", values);
                }
                mHelper.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 判断是否有一条消息数记录
     * @param context
     * @param user_id
     * @return
     */
    public static boolean hasCounts(Context context, String user_id) {

        try {
            DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
            String sql = "select * from message_count where user_id = ?";
            Cursor cursor = mHelper.rawQuery(sql, new String[] { String.valueOf(user_id) });
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                mHelper.close();
                return true;
            }
            cursor.close();
            mHelper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        // A failed query also returns false, so initCounts then tries to insert the rows.
        return false;
    }
}
