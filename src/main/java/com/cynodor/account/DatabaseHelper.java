/*
 * Manages one SQLite file, named by dbName inside dbDirectory, that is copied from the app's
 * assets. It gives the DAOs a singleton that shares a single static connection. Until
 * checkDatabaseVersion runs, dbDirectory holds the default path shown below. checkDatabaseVersion
 * points dbDirectory at the app's database folder, drops the cached connections here and in
 * CityDao and MessageDao, and copies the file again when it is missing, has no version row, or has
 * a dbversion below 6. Every query or write method first calls openDatabase, so a connection
 * closed by an earlier caller is reopened on the next use.
 */
package com.cynodor.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.cynodor.app.AppInitializer;
import com.cynodor.network.LoginPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 对从 assets 复制出的数据库文件的访问封装
 * 
 */
public class DatabaseHelper
{
	/**
	 * When the data directory is /data, this builds /data/data/com.cynodor/databases;
	 * checkDatabaseVersion replaces it with the app's own database folder.
	 */
	public static String dbDirectory = "/data"
			+ Environment.getDataDirectory().getAbsolutePath()
			+ "/com.cynodor/databases";
	/**
	 * The same name is used for the asset and for the file on disk.
	 */
	public static final String dbName = "cynodor.db";
	/**
	 * The DAOs refer to tables by index: 0 is the search record table and 1 is the city table.
	 */
	public static final String[] TABLES_NAME = new String[] { "recored",
			"city","history_city","message_count","message_content","version","area"};

	/**
	 * Created lazily by getInstance; later calls return this same object.
	 */
	public static DatabaseHelper instance = null;
	/**
	 * One connection shared by every user of the singleton, so close() closes it for all of them.
	 */
	static SQLiteDatabase database = null;
	static Context appContext = null;
	/**
	 * 检查数据库版本, 过旧或不存在时从 assets 重新复制
	 */
	public static void checkDatabaseVersion(Context context){
		// getDatabasePath(dbName).getParent() gives the folder the platform uses for this app's
		// databases.
		dbDirectory = context.getDatabasePath(dbName).getParent();
		// A process starts with no connection; one kept from an earlier start (the statics of a
		// test run outlive its Application) would read another folder's file.
		database = null;
		CityDao.database = null;
		MessageDao.database = null;
		File file = new File(dbDirectory + "/" + dbName);
		if (file.exists()){
            String sql = "select * from version";
            DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
			Cursor cursor = mHelper.rawQuery(sql);
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				// Only the first row's dbversion is read.
				int type = cursor.getInt(cursor.getColumnIndex("dbversion"));
				// A stored version below 6, for example 5, clears the city_version preference,
				// deletes the file and copies a fresh one. A version of 6 or higher keeps the
				// existing file.
				if(6 > type){
					//清空city版本号
					LoginPrefs.putString(context, "city_version", "");
					AppInitializer.deleteFile(dbDirectory + "/" + dbName,context);
					copyFromAssets(context);
				}
			}else{
				// A version table with no rows is treated as out of date, and the file is copied
				// again.
				copyFromAssets(context);
			}

			mHelper.close();
		}else{
			copyFromAssets(context);
		}
	}

	/**
	 * 取得DatabaseHelper实例, 没有则创建
	 */
	public static synchronized DatabaseHelper getInstance(Context context)
	{
		// The stored context is replaced on every call, even when the instance already exists.
		appContext = context;
		if (instance == null)
		{
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	public DatabaseHelper(Context context)
	{
		openDatabase();
	}

	/**
	 * 打开数据库
	 */
	public synchronized void openDatabase()
	{
		// If the file is absent, database keeps its previous value.
		if (database == null || !database.isOpen())
		{
			File file = new File(dbDirectory + "/" + dbName);
			if (file.exists())
			{
				database = SQLiteDatabase.openDatabase(file.getPath(), null,
						SQLiteDatabase.OPEN_READWRITE);
			}
		}
	}

	/**
	 * 关闭数据库
	 */
	public void close()
	{
		// The isOpen check makes a second close do nothing.
		if (database != null && database.isOpen())
		{
			database.close();
		}
	}

	public static void copyFromAssets(Context context)
	{
		File dir = new File(dbDirectory);
		if (!dir.exists())
		{
			// mkdir creates only the last folder level.
			dir.mkdir();
		}
		File file = new File(dbDirectory + "/" + dbName);
		try
		{
			if (file.exists())
			{
				// The old file is removed first, so the result contains only the asset's bytes.
				file.delete();
			}
			InputStream inStream = context.getAssets().open(dbName);
			FileOutputStream fout = new FileOutputStream(file);
			int len = -1;
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the asset, and each write copies only len bytes, so a
			// short final chunk is not padded to 1024.
			while ((len = inStream.read(buffer)) != -1)
			{
				fout.write(buffer, 0, len);
			}
			inStream.close();
			fout.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public synchronized long insert(String table, ContentValues values)
	{
		openDatabase();
		// SQLiteDatabase.insert returns the new row id, or -1 on error.
		return database.insert(table, null, values);
	}

	public Cursor rawQuery(String whereClause)
	{
		openDatabase();
		// Runs a complete SQL string with no bound arguments.
		return database.rawQuery(whereClause, null);
	}

	/**
	 * 带参数的查询
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		openDatabase();
		return database.rawQuery(sql, selectionArgs);
	}

	public void execSql(String whereClause)
	{
		openDatabase();
		database.execSQL(whereClause);
	}

	/**
	 * 带参数执行SQL
	 */
	public void execSql(String sql, Object[] bindArgs)
	{
		openDatabase();
		database.execSQL(sql, bindArgs);
	}
	
	/**
	 * Does the same as execSql(String).
	 */
	public void execStatement(String whereClause)
	{
		openDatabase();
		database.execSQL(whereClause);
	}

	public void update(String table, ContentValues values, String whereClause,
			String[] whereArgs)
	{
		openDatabase();
		database.update(table, values, whereClause, whereArgs);
	}
}
