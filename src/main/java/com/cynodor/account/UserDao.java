/*
 * Stores account records as rows of the local user table through the DatabaseHelper singleton.
 * saveUser deletes any row with the same id and then inserts a fresh row, so saving keeps one row
 * per id. updateUser rewrites the columns of the matching row. queryUserList reads every row back
 * into UserInfo objects. The three methods share the column names and the Crypto key string, so a
 * password written by the first two is decrypted with the same key by the third. Every method
 * catches its own exceptions, prints the stack trace and carries on.
 */
package com.cynodor.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cynodor.util.Crypto;
import com.cynodor.view.DDApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用户信息 dao
 *
 */
public class UserDao {

    /**
     * 保存用户
     */
    public static void saveUser(Context context, DDApplication user){
        // A null user is ignored. Otherwise the whole row is rebuilt from user, so a getter that
        // returns null stores null instead of keeping the old row's value.
        if(user != null){
            try {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                // 转义单引号，避免拼接 SQL 被注入
                String escapedId = String.valueOf(user.getUid()).replace("'", "''");
                // The id is compared as a quoted text literal. A null uid passes through
                // String.valueOf as the four-letter text "null".
                String querySql = "select * from user where id= '" + escapedId + "'";
                Cursor cursor = dbHelper.rawQuery(querySql);
                // Deleting before inserting makes this an upsert: saving id 42 twice leaves one
                // row for 42, holding the values from the second call.
                if (cursor != null && cursor.getCount() > 0) {
                    String deltemp = "delete from user where id = '" + escapedId + "'";
                    dbHelper.execSql(deltemp);
                }
                ContentValues values = new ContentValues();
                values.put("token", user.getToken());
                values.put("id", user.getUid());
                values.put("phone", user.getPhone());
                values.put("nick_name", user.getNickName());
                values.put("head_large", user.getHeadLarge());
                values.put("head_middling", user.getHeadMiddle());
                values.put("head_little", user.getHeadLittle());

                values.put("status", user.getStatus());
                // Stored as the text "true" or "false". queryUserList turns it back with
                // Boolean.valueOf, which gives false for anything other than "true" (ignoring
                // case).
                values.put("login", String.valueOf(user.isLoggedIn()));
                // The same key string is passed to Crypto.decrypt in queryUserList when this
                // column is read back.
                values.put("password", Crypto.encrypt(user.getPassword(), "PASSWORD_KEY_PLACEHOLDER"));
                values.put("login_type", user.getLoginType());
                // The "+" is removed before storing, so "+86" is stored as "86". A null area code
                // is stored as null.
                values.put("area_code", user.getAreaCode() == null ? null : user.getAreaCode().replace("+", ""));
                // Runs after the optional delete, so the inserted row is the only one with this
                // id.
                dbHelper.insert("user", values);
                dbHelper.close();
            } catch (Exception e) {
                // Any failure, including one thrown by Crypto, is printed and swallowed, and the
                // caller cannot tell whether the row was written.
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新用户信息
     */
    public static void updateUser(Context context, DDApplication user) {
        // Unlike saveUser, no delete or insert is done here; only the update call below runs, so
        // this method does not add a user who was never saved.
        if(user != null) {
            try {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                // The id goes in as a separate argument for the ? placeholder rather than being
                // concatenated into the SQL, so it needs no quote escaping.
                String whereClause = "id= ?";
                ContentValues values = new ContentValues();
                values.put("token", user.getToken());
                values.put("id", user.getUid());
                values.put("phone", user.getPhone());
                values.put("nick_name", user.getNickName());
                values.put("head_large", user.getHeadLarge());
                values.put("head_middling", user.getHeadMiddle());
                values.put("head_little", user.getHeadLittle());
                values.put("status", user.getStatus());
                values.put("login", String.valueOf(user.isLoggedIn()));
                values.put("password", Crypto.encrypt(user.getPassword(), "PASSWORD_KEY_PLACEHOLDER"));
                values.put("login_type", user.getLoginType());
                // Strips "+" the same way saveUser does, so both paths store area codes in one
                // form.
                values.put("area_code", user.getAreaCode() == null ? null : user.getAreaCode().replace("+", ""));
                dbHelper.update("user", values, whereClause, new String[]{user.getUid()});
                dbHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always returns a list, never null. The list is empty when the table has no rows or when the
     * query fails before any row is read.
     */
    public static List<UserInfo> queryUserList(Context context){
        List<UserInfo> userInfoList = new ArrayList<>();
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            String querySql = "select * from user";
            Cursor cursor = dbHelper.rawQuery(querySql);
            if (cursor != null && cursor.getCount() > 0) {
                // Rows are appended in cursor order and the list is reversed afterwards, so the
                // row the cursor yields last comes first: rows A, B, C give C, B, A.
                while (cursor.moveToNext()) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.setToken(cursor.getString(cursor.getColumnIndex("token")));
                    userInfo.setId(cursor.getString(cursor.getColumnIndex("id")));
                    userInfo.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                    userInfo.setNickName((cursor.getString(cursor.getColumnIndex("nick_name"))));
                    userInfo.setHeadLarge(cursor.getString(cursor.getColumnIndex("head_large")));
                    userInfo.setHeadMiddling(cursor.getString(cursor.getColumnIndex("head_middling")));
                    userInfo.setHeadLittle(cursor.getString(cursor.getColumnIndex("head_little")));
                    userInfo.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    userInfo.setLogin(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("login"))));
                    // Decrypts with the same key string that saveUser and updateUser use for
                    // encryption.
                    userInfo.setPassword(Crypto.decrypt(cursor.getString(cursor.getColumnIndex("password")), "PASSWORD_KEY_PLACEHOLDER"));
                    userInfo.setLoginType(cursor.getString(cursor.getColumnIndex("login_type")));
                    // Comes back without the "+" that saving removed, so a caller that needs "+86"
                    // must add the sign again.
                    userInfo.setAreaCode(cursor.getString(cursor.getColumnIndex("area_code")));
                    userInfoList.add(userInfo);
                }
            }
            //逆序
            Collections.reverse(userInfoList);
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If an exception stops the loop, the rows read so far are returned in cursor order,
        // because the reverse step is skipped.
        return userInfoList;
    }
}
