/*
 * Caches messages in message_content. It reads pages of 20 for one user and type, newest first,
 * and inserts given lists. Unlike the other DAOs, it uses its own static connection to the
 * DatabaseHelper file. That connection is opened on demand and closed at the end of each method,
 * and DatabaseHelper.checkDatabaseVersion resets it to null. Both methods wrap their work in a
 * transaction.
 */
package com.cynodor.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynodor.bean.ProtocolMessageList;
import com.cynodor.tools.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageDao {

    /**
     * Shared by both methods; it is reopened whenever it is null or closed.
     */
    static SQLiteDatabase database = null;

    /**
     * 获取消息
     * @param context
     * @param start
     * @param user_id
     * @return
     */
    public static List<ProtocolMessageList.Data.Message> getMessages(Context context, String user_id, String type, String start) {
        // start is a row offset: "40" returns rows 41 to 60 in order of descending create_time.
        List<ProtocolMessageList.Data.Message> messageList = new ArrayList<>();
        Cursor cursor = null;

        try {
            if (database == null || !database.isOpen()) {
                File file = new File(DatabaseHelper.dbDirectory + "/" + DatabaseHelper.dbName);
                if (file.exists()) {
                    database = SQLiteDatabase.openDatabase(file.getPath(), null,
                            SQLiteDatabase.OPEN_READWRITE);
                }
            }
            database.beginTransaction();
            String sql = "select * from message_content where  type = ? and user_id = ? order by create_time desc limit ? ,20 ";
            LogUtil.logError("info", "cursor的getcount：" + sql);
            // String.valueOf turns null arguments into the text "null".
            cursor = database.rawQuery(sql, new String[] { String.valueOf(type), String.valueOf(user_id), String.valueOf(start) });
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ProtocolMessageList.Data.Message message = new ProtocolMessageList().new Data().new Message();
                    message.setId(cursor.getString(cursor.getColumnIndex("message_id")));
                    message.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
                    message.setType(cursor.getString(cursor.getColumnIndex("type")));
                    message.setJoin_id(cursor.getString(cursor.getColumnIndex("join_id")));//目标ID
                    message.setRedirect_type(cursor.getString(cursor.getColumnIndex("redirect_type")));//跳转类型
                    message.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    message.setContent(cursor.getString(cursor.getColumnIndex("content")));
                    message.setUrl(cursor.getString(cursor.getColumnIndex("url")));//URL
                    message.setCreate_time(cursor.getString(cursor.getColumnIndex("create_time")));
                    messageList.add(message);
                }
            }
            // The cursor is closed before the transaction ends, and the connection is then closed,
            // so the next call reopens it.
            cursor.close();
            database.setTransactionSuccessful();
            database.endTransaction();
            database.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        // On failure, the messages collected before the exception are returned.
        return messageList;
    }

    /**
     * 保存消息列表
     * @param context
     * @param type
     * @param list
     */
    public void saveMessages(Context context, String type, List<ProtocolMessageList.Data.Message> list) {
        //添加到数据库
        if (database == null || !database.isOpen()) {
            File file = new File(DatabaseHelper.dbDirectory + "/" + DatabaseHelper.dbName);
            if (file.exists()) {
                database = SQLiteDatabase.openDatabase(file.getPath(), null,
                        SQLiteDatabase.OPEN_READWRITE);
            }
        }
        // Opening the file and the transaction calls are outside any try, so their exceptions
        // reach the caller.
        database.beginTransaction();
        // A single ContentValues is reused; each pass sets all nine keys.
        ContentValues values = new ContentValues();
        for (ProtocolMessageList.Data.Message message : list) {
            // Each row has its own try, so a row that throws is skipped and the rest are still
            // committed.
            try {
                // The type argument is stored for every message, not a type taken from the message
                // itself.
                values.put("type", type);
                values.put("message_id", message.getId());
                values.put("user_id", message.getUser_id());
                values.put("title", message.getTitle());
                values.put("content", message.getContent());
                values.put("join_id", message.getJoin_id());
                values.put("redirect_type", message.getRedirect_type());
                values.put("url", message.getUrl());
                values.put("create_time", message.getCreate_time());
                database.insert("message_content", null, values);
            } catch (Exception e) {
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // The connection is closed after each save, like in getMessages.
        database.close();
    }
}
