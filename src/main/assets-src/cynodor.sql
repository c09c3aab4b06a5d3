-- The database the app copies from its assets on first start (DatabaseHelper.copyFromAssets).
-- build/aapt.sh turns this file into assets/cynodor.db; columns as the DAOs in com.cynodor.account read them.
CREATE TABLE recored (id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT);
CREATE TABLE city (id TEXT, name TEXT, letter TEXT, ishot TEXT, level TEXT);
CREATE TABLE history_city (id TEXT, name TEXT, level TEXT);
CREATE TABLE message_count (type TEXT, user_id TEXT, count INTEGER, status TEXT);
CREATE TABLE message_content (message_id TEXT, user_id TEXT, type TEXT, join_id TEXT, redirect_type TEXT,
    title TEXT, content TEXT, url TEXT, create_time TEXT, UNIQUE (message_id, type));
CREATE TABLE version (dbversion INTEGER);
INSERT INTO version (dbversion) VALUES (6);
CREATE TABLE area (id TEXT, name TEXT, level TEXT);
CREATE TABLE user (id TEXT, token TEXT, phone TEXT, nick_name TEXT, head_large TEXT, head_middling TEXT,
    head_little TEXT, status TEXT, login TEXT, password TEXT, login_type TEXT, area_code TEXT);
