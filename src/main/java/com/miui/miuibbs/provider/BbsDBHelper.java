/*
 * Defines and maintains the SQLite schema of the forum database: SQL strings that create, drop and
 * alter each cache table, and the SQLiteOpenHelper callbacks that run them. A new database gets
 * the full version 9 schema through onCreate and initDb. An existing database is brought forward
 * by onUpgrade, which runs every version block above the stored version in ascending order, so
 * each step sees the tables the earlier steps left behind. Most tables key their rows on a server
 * id declared UNIQUE ON CONFLICT REPLACE, so inserting a row whose id already exists replaces the
 * old row instead of failing.
 */
package com.miui.miuibbs.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

public class BbsDBHelper extends SQLiteOpenHelper {

    public static final String sDataBaseName = "forum.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases. Each raise
     * needs a matching oldVersion block there and the new schema in initDb, because new installs
     * never run onUpgrade.
     */
    public static final int sDataBaseVersion = 9;

    public static final String PRIVATE_CONVERSATION_TABLE = "private_conversion";

    public static final String PUBLIC_MESSAGE_TABLE = "public_message";

    public static final String POST_TABLE = "posts";

    public static final String NOTIFICATION_TABLE = "notification";
    
    public static final String MY_FORUM_TABLE = "my_forum";
    
    public static final String MY_LIKE_TABLE = "my_like";
    
    public static final String MY_FAVORITE_TABLE = "my_favorite";
    
    public static final String MY_POST_TABLE = "my_post";
    
    public static final String CHECK_TOTAL_RANK_TABLE = "check_total_rank";
    
    public static final String CHECK_TODAY_RANK_TABLE = "check_today_rank";

    public static final String FORUM_RECOMMEND_TABLE = "forum_recommend";

    public static final String POST_TOPIC_TABLE = "post_topic";

    public static final String INDEX_RECOMMEND_TABLE = "index_recommend";

    public static final String INDEX_SLIDE_TABLE = "index_slide";

    public static final String TAB_LIST_TABLE = "tab_list";

    /**
     * _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so rowids of deleted posts may be reused.
     * pid is the conflict key: saving post pid "5" twice leaves a single row holding the second
     * copy, possibly under a different _id.
     */
    public static final String CREATE_POST_TABLE = "CREATE TABLE " + POST_TABLE + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "pid TEXT UNIQUE ON CONFLICT REPLACE,"
            + "tid TEXT,"
            + "author TEXT,"
            + "authorid TEXT,"
            + "subject TEXT,"
            + "dateline INTEGER,"
            + "message TEXT,"
            + "position INTEGER,"
            + "sticky INTEGER,"
            + "groupid TEXT,"
            + "grouptitle TEXT,"
            + "fromClient TEXT,"
            + "canDelete TEXT,"
            + "hot INTEGER,"
            + "canReward TEXT,"
            + "bestanswer TEXT,"
            + "likes INTEGER,"
            + "isliked TEXT,"
            + "comment TEXT);";

    /**
     * local_unread starts at 1 on every inserted conversation unless the insert sets it.
     */
    public static final String CREATE_PRIVATE_CONVERSATION_TABLE = "CREATE TABLE "
            + PRIVATE_CONVERSATION_TABLE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "id TEXT UNIQUE ON CONFLICT REPLACE,"
            + "touid TEXT,"
            + "tousername TEXT,"
            + "lastauthorid TEXT,"
            + "lastauthor TEXT,"
            + "message TEXT,"
            + "new TEXT,"
            + "dateline TEXT,"
            + "pmnum TEXT,"
            + "local_unread INTEGER DEFAULT 1"
            + ");";

    /**
     * Full schema used on new installs. On upgraded databases the version 6 ALTERs append author
     * and author_id after local_unread, while here they come before it, so the two paths differ in
     * column order. Code must therefore address these columns by name, not by position.
     */
    public static final String CREATE_PUBLIC_MESSAGE_TABLE = "CREATE TABLE "
            + PUBLIC_MESSAGE_TABLE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "id TEXT UNIQUE ON CONFLICT REPLACE,"
            + "message TEXT,"
            + "new TEXT,"
            + "dateline TEXT,"
            + "author TEXT,"
            + "author_id TEXT,"
            + "local_unread INTEGER DEFAULT 1"
            + ");";

    /**
     * Public message layout as of version 5, without the author columns, so that the version 6
     * upgrade step can add them by ALTER.
     */
    public static final String CREATE_PUBLIC_MESSAGE_TABLE_V5 = "CREATE TABLE "
            + PUBLIC_MESSAGE_TABLE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "id TEXT UNIQUE ON CONFLICT REPLACE,"
            + "message TEXT,"
            + "new TEXT,"
            + "dateline TEXT,"
            + "local_unread INTEGER DEFAULT 1"
            + ");";

    public static final String CREATE_NOTIFICATION_TABLE = "CREATE TABLE "
            + NOTIFICATION_TABLE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "id TEXT UNIQUE ON CONFLICT REPLACE,"
            + "type TEXT,"
            + "new TEXT,"
            + "authorid TEXT,"
            + "author TEXT,"
            + "note TEXT,"
            + "dateline TEXT"
            + ");";
    
    public static final String CREATE_MY_FORUM_TABLE= "CREATE TABLE "
        + MY_FORUM_TABLE
        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "id TEXT UNIQUE ON CONFLICT REPLACE,"
        + "uid TEXT,"
        + "title TEXT,"
        + "views TEXT,"
        + "replies TEXT,"
        + "lastpost TEXT,"
        + "dateline TEXT,"
        + "url TEXT,"
        + "attachment TEXT,"
        + "displayOrder TEXT,"
        + "forum TEXT"
        + ");";

    public static final String CREATE_MY_LIKE_TABLE= "CREATE TABLE "
        + MY_LIKE_TABLE
        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "id TEXT UNIQUE ON CONFLICT REPLACE,"
        + "uid TEXT,"
        + "title TEXT,"
        + "views TEXT,"
        + "replies TEXT,"
        + "lastpost TEXT,"
        + "dateline TEXT,"
        + "url TEXT,"
        + "attachment TEXT,"
        + "displayOrder TEXT,"
        + "forum TEXT"
        + ");";
    
    public static final String CREATE_MY_FAVORITE_TABLE= "CREATE TABLE "
        + MY_FAVORITE_TABLE
        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "id TEXT UNIQUE ON CONFLICT REPLACE,"
        + "uid TEXT,"
        + "title TEXT,"
        + "views TEXT,"
        + "replies TEXT,"
        + "lastpost TEXT,"
        + "dateline TEXT,"
        + "url TEXT,"
        + "attachment TEXT,"
        + "displayOrder TEXT,"
        + "forum TEXT"
        + ");";
    
    /**
     * Column names come from PostInfo constants, so renaming one there changes this schema for new
     * installs only. The table has no unique column, so every insert adds a row.
     */
    public static final String CREATE_MY_POST_TABLE= "CREATE TABLE "
        + MY_POST_TABLE
        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + PostInfo.UID+" TEXT,"
        + PostInfo.DATELINE+" TEXT,"
        + PostInfo.MESSAGE+" TEXT,"
        + PostInfo.THREAD+" TEXT"
        + ");";
    
    /**
     * Holds one row per uid: a newer entry for the same user replaces the older one. The today
     * table below has the identical layout.
     */
    public static final String CREATE_CHECK_TOTAL_RANK_TABLE= "CREATE TABLE "
        + CHECK_TOTAL_RANK_TABLE
        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "uid TEXT UNIQUE ON CONFLICT REPLACE,"
        + "name TEXT,"
        + "avatar TEXT,"
        + "groupTitle TEXT,"
        + "lxtimes TEXT,"
        + "lasttiime TEXT,"
        + "rich TEXT,"
        + "totaltimes TEXT,"
        + "offset INTEGER,"
        + "isdouble TEXT"
        + ");";
    
    public static final String CREATE_CHECK_TODAY_RANK_TABLE= "CREATE TABLE "
        + CHECK_TODAY_RANK_TABLE
        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "uid TEXT UNIQUE ON CONFLICT REPLACE,"
        + "name TEXT,"
        + "avatar TEXT,"
        + "groupTitle TEXT,"
        + "lxtimes TEXT,"
        + "lasttiime TEXT,"
        + "rich TEXT,"
        + "totaltimes TEXT,"
        + "offset INTEGER,"
        + "isdouble TEXT"
        + ");";
    
    /**
     * ForumRecommendInfo rows: the forum recommend list, and the topics posted from a forum page
     * (post_topic). user, forum, firstPost, stamp and topic_draft hold JSON text.
     */
    public static final String CREATE_FORUM_RECOMMEND_TABLE = createForumRecommendTable(FORUM_RECOMMEND_TABLE);

    /**
     * Built by the same helper as forum_recommend, so any change to createForumRecommendTable
     * alters both tables.
     */
    public static final String CREATE_POST_TOPIC_TABLE = createForumRecommendTable(POST_TOPIC_TABLE);

    /**
     * Counts such as replies, views and likes are stored as TEXT, so sorting them in SQL compares
     * strings unless they are cast first.
     */
    public static final String CREATE_INDEX_RECOMMEND_TABLE = "CREATE TABLE "
        + INDEX_RECOMMEND_TABLE
        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "id TEXT UNIQUE ON CONFLICT REPLACE,"
        + "name TEXT,"
        + "thread TEXT,"
        + "authorName TEXT,"
        + "url TEXT,"
        + "summary TEXT,"
        + "image TEXT,"
        + "type TEXT,"
        + "displayorder TEXT,"
        + "replies TEXT,"
        + "views TEXT,"
        + "likes TEXT,"
        + "adType TEXT"
        + ");";

    /**
     * This table has no unique column, so inserting the same slides again adds duplicate rows
     * rather than replacing them.
     */
    public static final String CREATE_INDEX_SLIDE_TABLE = "CREATE TABLE "
        + INDEX_SLIDE_TABLE
        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "image TEXT,"
        + "url TEXT"
        + ");";

    /**
     * type tells which tab list (recommend or forum) a row belongs to.
     */
    public static final String CREATE_TAB_LIST_TABLE = "CREATE TABLE "
        + TAB_LIST_TABLE
        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "type TEXT,"
        + "name TEXT,"
        + "url TEXT,"
        + "icon TEXT"
        + ");";

    /**
     * Must stay static because the static field initializers above call it. lastpost and dateline
     * are INTEGER, status is REAL, and the remaining columns are TEXT.
     */
    private static String createForumRecommendTable(String table) {
        return "CREATE TABLE "
            + table
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "id TEXT UNIQUE ON CONFLICT REPLACE,"
            + "title TEXT,"
            + "reply TEXT,"
            + "views TEXT,"
            + "replies TEXT,"
            + "likes TEXT,"
            + "voters TEXT,"
            + "lastpost INTEGER,"
            + "url TEXT,"
            + "dateline INTEGER,"
            + "attachment TEXT,"
            + "displayOrder TEXT,"
            + "fromClient TEXT,"
            + "user TEXT,"
            + "forum TEXT,"
            + "firstPost TEXT,"
            + "stamp TEXT,"
            + "topic_draft TEXT,"
            + "adType TEXT,"
            + "fid TEXT,"
            + "status REAL"
            + ");";
    }

    /**
     * IF EXISTS makes dropping an absent table a no-op rather than an error.
     */
    public static final String DROP_POST_TABLE = "DROP TABLE IF EXISTS " + POST_TABLE + ";";

    public static final String DROP_PRIVATE_CONVERSATION_TABLE = "DROP TABLE IF EXISTS "
            + PRIVATE_CONVERSATION_TABLE + ";";

    public static final String DROP_PUBLIC_MESSAGE_TABLE = "DROP TABLE IF EXISTS "
            + PUBLIC_MESSAGE_TABLE + ";";

    public static final String DROP_NOTIFICATION_TABLE = "DROP TABLE IF EXISTS "
            + NOTIFICATION_TABLE + ";";
    
    public static final String DROP_MY_FORUM_TABLE= "DROP TABLE IF EXISTS "
        + MY_FORUM_TABLE
        + ";";
    
    public static final String DROP_MY_LIKE_TABLE= "DROP TABLE IF EXISTS "
        + MY_LIKE_TABLE
        + ";";
    
    public static final String DROP_MY_FAVORITE_TABLE= "DROP TABLE IF EXISTS "
        + MY_FAVORITE_TABLE
        + ";";
    
    public static final String DROP_MY_POST_TABLE= "DROP TABLE IF EXISTS "
        + MY_POST_TABLE
        + ";";
    
    public static final String DROP_CHECK_TOTAL_RANK_TABLE= "DROP TABLE IF EXISTS "
        + CHECK_TOTAL_RANK_TABLE
        + ";";
    
    public static final String DROP_CHECK_TODAY_RANK_TABLE= "DROP TABLE IF EXISTS "
        + CHECK_TODAY_RANK_TABLE
        + ";";

    /**
     * SQLite's ADD COLUMN fails when the column already exists, so each of these statements may
     * run only once per database. Existing rows get NULL in the new column.
     */
    public static final String ADD_GROUP_ID_POST_TO_TABLE = "ALTER TABLE " + POST_TABLE
            + " ADD COLUMN groupid TEXT";

    public static final String ADD_AUTHOR_TO_PUBLIC_MESSAGE_TABLE = "ALTER TABLE "
            + PUBLIC_MESSAGE_TABLE
            + " ADD COLUMN author TEXT;";

    public static final String ADD_AUTHOR_ID_TO_PUBLIC_MESSAGE_TABLE = "ALTER TABLE "
            + PUBLIC_MESSAGE_TABLE
            + " ADD COLUMN author_id TEXT;";

    public static final String ADD_GROUP_TITLE_TO_POST_TABLE = "ALTER TABLE " + POST_TABLE
            + " ADD COLUMN grouptitle TEXT";

    public static final String ADD_FROM_CLIENT_TO_POST_TABLE = "ALTER TABLE " + POST_TABLE
            + " ADD COLUMN fromClient TEXT";

    private static final String ADD_STICKY_TO_POST_TABLE = "ALTER TABLE " + POST_TABLE
            + " ADD COLUMN sticky INTEGER;";

    public BbsDBHelper(Context context) {
        // The null factory makes SQLite use its default cursor. Opening is lazy: onCreate or
        // onUpgrade runs on the first getReadableDatabase or getWritableDatabase call, not in this
        // constructor.
        super(context, sDataBaseName, null, sDataBaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when forum.db does not exist yet. It creates the version 9 schema directly,
        // and none of the onUpgrade steps run.
        initDb(db);
    }

    private void initDb(SQLiteDatabase db) {
        // These are plain CREATE TABLE statements without IF NOT EXISTS, so any table that already
        // exists makes the call throw. The rebuild path therefore drops tables before calling this
        // method.
        db.execSQL(CREATE_POST_TABLE);
        db.execSQL(CREATE_PRIVATE_CONVERSATION_TABLE);
        db.execSQL(CREATE_PUBLIC_MESSAGE_TABLE);
        db.execSQL(CREATE_NOTIFICATION_TABLE);
        db.execSQL(CREATE_MY_FORUM_TABLE);
        db.execSQL(CREATE_MY_LIKE_TABLE);
        db.execSQL(CREATE_MY_FAVORITE_TABLE);
        db.execSQL(CREATE_MY_POST_TABLE);
        db.execSQL(CREATE_CHECK_TODAY_RANK_TABLE);
        db.execSQL(CREATE_CHECK_TOTAL_RANK_TABLE);
        createV9Tables(db);
    }

    private void createV9Tables(SQLiteDatabase db) {
        // Shared by initDb and the version 9 upgrade so that new and upgraded databases get the
        // same five tables.
        db.execSQL(CREATE_FORUM_RECOMMEND_TABLE);
        db.execSQL(CREATE_POST_TOPIC_TABLE);
        db.execSQL(CREATE_INDEX_RECOMMEND_TABLE);
        db.execSQL(CREATE_INDEX_SLIDE_TABLE);
        db.execSQL(CREATE_TAB_LIST_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The notification table was added in database version 2
        if (oldVersion < 2) {
            db.execSQL(CREATE_NOTIFICATION_TABLE);
        }
        // Drop the private conversation and public message tables of
        // database version 2, they are recreated below
        if (oldVersion == 2) {
            db.execSQL(DROP_PRIVATE_CONVERSATION_TABLE);
            db.execSQL(DROP_PUBLIC_MESSAGE_TABLE);
        }
        // From database version 2 to 3, the table structure of private
        // conversation table and public message table
        // is changed, we need to create these two tables
        if (oldVersion < 3) {
            // Uses the version 5 layout rather than the full schema because the version 6 block
            // then adds author and author_id. The full schema would make those ALTERs fail on
            // duplicate columns.
            db.execSQL(CREATE_PRIVATE_CONVERSATION_TABLE);
            db.execSQL(CREATE_PUBLIC_MESSAGE_TABLE_V5);
        }

        // From database version 3 to 4, the table structure of post table
        // is changed, we need add column groupid to post table
        if (oldVersion < 4) {
            db.execSQL(ADD_GROUP_ID_POST_TO_TABLE);
            db.execSQL(ADD_GROUP_TITLE_TO_POST_TABLE);
            db.execSQL(ADD_FROM_CLIENT_TO_POST_TABLE);
        }

        if (oldVersion < 5) {
            // Rebuilds the two message tables under their current schema and copies the existing
            // rows across.
            upgradeTableToV5(db);
        }

        if (oldVersion < 6) {
            db.execSQL(ADD_AUTHOR_TO_PUBLIC_MESSAGE_TABLE);
            db.execSQL(ADD_AUTHOR_ID_TO_PUBLIC_MESSAGE_TABLE);
        }
        
        if (oldVersion < 7) {
            db.execSQL(ADD_STICKY_TO_POST_TABLE);
        }
        
        if (oldVersion < 8) {
            // These are the same statements initDb runs for new installs, so both paths end with
            // the same version 8 tables.
            db.execSQL(CREATE_MY_FORUM_TABLE);
            db.execSQL(CREATE_MY_LIKE_TABLE);
            db.execSQL(CREATE_MY_FAVORITE_TABLE);
            db.execSQL(CREATE_MY_POST_TABLE);
            db.execSQL(CREATE_CHECK_TODAY_RANK_TABLE);
            db.execSQL(CREATE_CHECK_TOTAL_RANK_TABLE);
        }

        if (oldVersion < 9) {
            // The posts table is only a write-through cache of server posts, so it is rebuilt
            // with the reply columns instead of altered column by column.
            db.execSQL(DROP_POST_TABLE);
            db.execSQL(CREATE_POST_TABLE);
            // For example, upgrading from version 6 runs the blocks for 7, 8 and 9. The upgrade
            // adds sticky, creates the my_* and rank tables, then drops posts and recreates it
            // empty, and finally creates the five version 9 tables.
            createV9Tables(db);
        }
    }

    private void upgradeTableToV5(SQLiteDatabase db) {
        try {
            // Order matters: if the second call throws, the first table has already been rebuilt,
            // and the catch path then drops and recreates tables from scratch.
            changeColumn(db, PRIVATE_CONVERSATION_TABLE, CREATE_PRIVATE_CONVERSATION_TABLE);
            changeColumn(db, PUBLIC_MESSAGE_TABLE, CREATE_PUBLIC_MESSAGE_TABLE_V5);
        } catch (SQLException e) {
            e.printStackTrace();
            // Drops the tables named in cleanAllTable and rebuilds the schema through initDb,
            // discarding all cached rows in them.
            cleanAllTable(db);
            initDb(db);
        }
    }

    private void cleanAllTable(SQLiteDatabase db) {
        // Drops the ten tables initDb creates before createV9Tables; the five version 9 tables are
        // not in this list.
        db.execSQL(DROP_POST_TABLE);
        db.execSQL(DROP_PUBLIC_MESSAGE_TABLE);
        db.execSQL(DROP_PRIVATE_CONVERSATION_TABLE);
        db.execSQL(DROP_NOTIFICATION_TABLE);
        db.execSQL(DROP_MY_FORUM_TABLE);
        db.execSQL(DROP_MY_LIKE_TABLE);
        db.execSQL(DROP_MY_FAVORITE_TABLE);
        db.execSQL(DROP_MY_POST_TABLE);
        db.execSQL(DROP_CHECK_TODAY_RANK_TABLE);
        db.execSQL(DROP_CHECK_TOTAL_RANK_TABLE);
    }

    // Recreates the table with the given schema and copies the old rows into it
    private void changeColumn(SQLiteDatabase db, String tableName, String createTableCmd)
            throws SQLException {
        // Renaming first frees the table name so that createTableCmd can build the new table under
        // it.
        db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");
        db.execSQL(createTableCmd);
        // SELECT * copies values by position, so the old table needs the same number of columns as
        // the new schema, in matching order. Otherwise SQLite rejects the insert or puts values in
        // the wrong columns.
        db.execSQL("INSERT INTO " + tableName + " SELECT * FROM " + tableName
                + "_old;");
        // The _old copy is dropped only after the insert has succeeded. If an earlier step throws,
        // the later steps are skipped and the _old table remains.
        db.execSQL("DROP TABLE " + tableName + "_old");
    }

}
