/*
 * Stores and reads cities in the "city" table (TABLES_NAME[1]) and in history_city, both in the
 * database file that DatabaseHelper manages. Most methods use the DatabaseHelper singleton and
 * close its shared connection when they finish. saveCities and getAllCities instead keep their own
 * static connection to the same file path, which DatabaseHelper.checkDatabaseVersion resets to
 * null. saveCities first empties the city table through clearCities, then inserts the whole list
 * in one transaction. The read methods map each row into a new AreaArr; the search, hot and
 * all-city reads then sort by the first character of the letter field.
 */
package com.cynodor.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynodor.bean.ProtocolLocation;
import com.cynodor.bean.ProtocolLocation.Data.AreaArr;
import com.cynodor.view.DDApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 城市数据获取
 */
public class CityDao
{
	/**
	 * Connection used only by saveCities and getAllCities, separate from the one in
	 * DatabaseHelper. It stays null until one of them opens it, and
	 * DatabaseHelper.checkDatabaseVersion sets it back to null.
	 */
	static SQLiteDatabase database = null;

	/**
	 * 保存城市数据
	 * @param mCities
	 */
	public void saveCities(Context mContext, DDApplication ddApplication, ArrayList<AreaArr> mCities)
	{
		// The application object is only checked for null; a null value skips all database work.
		if (ddApplication == null)
		{
			return;
		}
		try
		{
			// Clearing runs first, on the helper's connection, which it then closes. This makes
			// the new list replace the stored rows instead of being added to them.
			clearCities(mContext);
			// The file is opened only when there is no live handle, and only if it already exists
			// on disk.
			if (database == null || !database.isOpen())
			{
				File file = new File(DatabaseHelper.dbDirectory + "/" + DatabaseHelper.dbName);
				if (file.exists())
				{
					database = SQLiteDatabase.openDatabase(file.getPath(), null,
							SQLiteDatabase.OPEN_READWRITE);
				}
			}
			// One transaction covers every insert, so the list is committed together at
			// setTransactionSuccessful and endTransaction.
			database.beginTransaction();
			// A single ContentValues is reused for every row; each pass sets all five keys, so no
			// value carries over from the previous city.
			ContentValues values = new ContentValues();
			for (AreaArr data : mCities)
			{
				values.put("name", data.getName());// 城市名字
				values.put("letter", data.getLetter());// 城市key
				values.put("ishot", data.getIs_hot());// 是否热门
				values.put("level", data.getLevel());//级别
				values.put("id", data.getId());//id
				database.insert(DatabaseHelper.TABLES_NAME[1], null, values);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
			// The handle is closed after each save, so the next save or getAllCities reopens it
			// through the check above.
			database.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Adds a city to history_city only when no row with that name exists yet; a repeated name
	 * leaves the stored id and level as they were.
	 */
	public void saveHistoryCity(Context mContext, DDApplication ddApplication, String name, String city_id, String city_level)
	{
		if (ddApplication == null)
		{
			return;
		}
		try
		{
			DatabaseHelper mHelper = DatabaseHelper.getInstance(mContext);
			String sql = "select * from history_city where name = ?";
			// String.valueOf turns a null name into the text "null" before it is bound.
			Cursor mCursor = mHelper.rawQuery(sql, new String[] { String.valueOf(name) });
			if (mCursor != null && mCursor.getCount() <= 0)
			{
				ContentValues values = new ContentValues();
				values.put("name", name);// 城市名字
				values.put("id", city_id);//id
				values.put("level", city_level);//级别
				mHelper.insert("history_city", values);
			}
			mCursor.close();
			mHelper.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 清除数据库里存储的城市数据
	 */
	public void clearCities(Context context){
		try
		{
			DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
			// Deletes every row but keeps the table itself.
			String sql = "delete from " + DatabaseHelper.TABLES_NAME[1];
			mHelper.execSql(sql);
			mHelper.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 根据关键字搜索城市
	 * @param mContext
	 * @param keyword
	 * @return
	 */
	public List<AreaArr> searchCities(Context mContext, String keyword) {
		List<AreaArr> dataList = new ArrayList<AreaArr>();
		try
		{
			DatabaseHelper mHelper = DatabaseHelper.getInstance(mContext);
			String sql = "select * from " + DatabaseHelper.TABLES_NAME[1]+" where name like ? or letter like ?";
			// The keyword is wrapped in % on both sides, so it can match anywhere in name or
			// letter; for example "bei" becomes "%bei%". A null keyword becomes "%null%".
			String pattern = "%" + keyword + "%";
			Cursor cursor  = mHelper.rawQuery(sql, new String[] { pattern, pattern });
			if(cursor != null && cursor.getCount() > 0){
				while (cursor.moveToNext()) {
					ProtocolLocation protocolLocation = new ProtocolLocation();
					AreaArr data = protocolLocation.new Data().new AreaArr();
					data.setId(cursor.getString(cursor.getColumnIndex("id")));
					data.setName(cursor.getString(cursor.getColumnIndex("name")));
					data.setLetter(cursor.getString(cursor.getColumnIndex("letter")));
					data.setIs_hot(cursor.getString(cursor.getColumnIndex("ishot")));
					data.setLevel(cursor.getString(cursor.getColumnIndex("level")));
					dataList.add(data);
				}
			}
			cursor.close();
			mHelper.close();
			// The sort runs in memory after the cursor and helper are closed. Collections.sort is
			// stable, so cities with the same first letter keep the order the query returned them
			// in.
			Collections.sort(dataList,  new LetterComparator());
		}catch (Exception e){
			e.printStackTrace();
		}
		return dataList;
	}

	/**
	 * 查询热门城市
	 * @param mCtx
	 * @return
	 */
	public ArrayList<AreaArr> getHotCities(Context mCtx) {
		ArrayList<AreaArr> dataList = new ArrayList<AreaArr>();
		try
		{
			DatabaseHelper mHelper = DatabaseHelper.getInstance(mCtx);
			// Only rows whose ishot value equals 1 are returned; ishot is stored exactly as
			// getIs_hot() gave it.
			String sql = "select * from " + DatabaseHelper.TABLES_NAME[1]+" where ishot = 1";
			Cursor cursor  = mHelper.rawQuery(sql);
			if(cursor != null && cursor.getCount() > 0){
				while (cursor.moveToNext()) {
					ProtocolLocation protocolLocation = new ProtocolLocation();
					AreaArr data = protocolLocation.new Data().new AreaArr();
					data.setName(cursor.getString(cursor.getColumnIndex("name")));
					data.setLetter(cursor.getString(cursor.getColumnIndex("letter")));
					data.setIs_hot(cursor.getString(cursor.getColumnIndex("ishot")));
					data.setLevel(cursor.getString(cursor.getColumnIndex("level")));
					data.setId(cursor.getString(cursor.getColumnIndex("id")));
					dataList.add(data);
				}
			}
			cursor.close();
			mHelper.close();
			Collections.sort(dataList,  new LetterComparator());
		}catch (Exception e){
			e.printStackTrace();
		}
		return dataList;
	}

	/**
	 * 查询所有城市
	 * @param mCtx
	 * @return
	 */
	public ArrayList<AreaArr> getAllCities(Context mCtx) {
		ArrayList<AreaArr> dataList = new ArrayList<AreaArr>();
		try
		{
			Cursor cursor  = null;
			// The helper is fetched only so that its connection can be closed at the end; the
			// query itself runs on this class's own connection.
			DatabaseHelper mHelper = DatabaseHelper.getInstance(mCtx);
			String sql = "select * from " + DatabaseHelper.TABLES_NAME[1];
			if (database == null || !database.isOpen())
			{
				File file = new File(DatabaseHelper.dbDirectory + "/" + DatabaseHelper.dbName);
				if (file.exists())
				{
					database = SQLiteDatabase.openDatabase(file.getPath(), null,
							SQLiteDatabase.OPEN_READWRITE);
				}
			}
			// The read is wrapped in a transaction that is marked successful and ended once every
			// row has been read. This connection is not closed here, so it stays open for later
			// calls.
			database.beginTransaction();
			cursor = database.rawQuery(sql, null);
			if(cursor != null && cursor.getCount() > 0){
				while (cursor.moveToNext()) {
					ProtocolLocation protocolLocation = new ProtocolLocation();
					AreaArr data = protocolLocation.new Data().new AreaArr();
					data.setName(cursor.getString(cursor.getColumnIndex("name")));
					data.setLetter(cursor.getString(cursor.getColumnIndex("letter")));
					data.setIs_hot(cursor.getString(cursor.getColumnIndex("ishot")));
					data.setLevel(cursor.getString(cursor.getColumnIndex("level")));
					data.setId(cursor.getString(cursor.getColumnIndex("id")));
					dataList.add(data);
				}
			}
			database.setTransactionSuccessful();
			database.endTransaction();
			cursor.close();
			mHelper.close();
			Collections.sort(dataList,  new LetterComparator());
		}catch (Exception e){
			e.printStackTrace();
		}
		return dataList;
	}

	/**
	 * 查询历史城市
	 * @param mCtx
	 * @return
	 */
	public ArrayList<AreaArr> getHistoryCities(Context mCtx, String cityname) {
		ArrayList<AreaArr> dataList = new ArrayList<AreaArr>();
		try
		{
			DatabaseHelper mHelper = DatabaseHelper.getInstance(mCtx);
			String sql = "";
			if(!"".equals(cityname)){
				sql = "select * from history_city";
			}else{
				sql = "select * from history_city";
			}
			// Only name, id and level are read, so letter and ishot stay unset, and the list keeps
			// table order without sorting.
			Cursor cursor  = mHelper.rawQuery(sql);
			if(cursor != null && cursor.getCount() > 0){
				while (cursor.moveToNext()) {
					ProtocolLocation protocolLocation = new ProtocolLocation();
					AreaArr data = protocolLocation.new Data().new AreaArr();
					data.setName(cursor.getString(cursor.getColumnIndex("name")));
					data.setId(cursor.getString(cursor.getColumnIndex("id")));
					data.setLevel(cursor.getString(cursor.getColumnIndex("level")));
					dataList.add(data);
				}
			}
			cursor.close();
			mHelper.close();
		}catch (Exception e){
			e.printStackTrace();
		}
		return dataList;
	}


	/**
	 * 判断城市表是否为空
	 * @param context
	 * @return
     */
	public boolean isCityEmpty(Context context) {
		try
		{
			DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
			String sql = "select * from " + DatabaseHelper.TABLES_NAME[1];
			Cursor cursor  = mHelper.rawQuery(sql);
			// Reports false only when at least one city row exists.
			if(cursor != null && cursor.getCount() > 0){
				cursor.close();
				mHelper.close();
				return false;
			}else{
				cursor.close();
				mHelper.close();
				return true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// A failed query also reports true, the same as an empty table.
		return true;
	}

	/**
	 * Orders cities A to Z by the first character of letter. That letter must be non-empty,
	 * because substring(0,1) throws on an empty string and the exception then reaches the calling
	 * method's catch.
	 */
	private class LetterComparator implements Comparator<AreaArr> {

		@Override
		public int compare(AreaArr arg0, AreaArr arg1) {
			return compareByLetter(arg0, arg1);
		}

		/**
		 * 根据A-Z排序
		 * @param p1
		 * @param p2
		 * @return
		 */
		public int compareByLetter(AreaArr p1, AreaArr p2) {
			String letter1 = p1.getLetter().substring(0,1);
			String letter2 = p2.getLetter().substring(0,1);
			// String.compareTo compares UTF-16 code units, so "B" (66) sorts before "S" (83), and
			// uppercase letters sort before lowercase.
			return letter1.compareTo(letter2);
		}

	}
}
