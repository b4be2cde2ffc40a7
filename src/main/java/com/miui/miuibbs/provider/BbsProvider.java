/*
 * Serves the app's SQLite tables through a ContentProvider. A static UriMatcher, filled in
 * onCreate, turns each content URI under one authority into an int code, and every operation
 * switches on that code to pick a table name. The database comes from a BbsDBHelper that is also
 * built in onCreate, so no query or write works before the framework calls onCreate. The private
 * conversation, public message and notification tables can also be read together through the
 * base_msg and common_msg URIs as merged cursors, which is why writes to those three tables also
 * notify both aggregate URIs. Insert, update and delete each end by notifying the URI they were
 * given, whether or not it matched.
 */
package com.miui.miuibbs.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

public class BbsProvider extends ContentProvider {
	/**
	 * Opened in onCreate and used by every operation; shutdown closes it.
	 */
	private SQLiteOpenHelper mDBHelper;
	
	/**
	 * Shared by every public URI below and by every pattern registered with the matcher, so
	 * changing it here changes both sides together.
	 */
	public static final String sAuthority = "com.miui.enbbs.provider";
	/**
	 * Collection URIs handed to clients; insert appends the new row id to these, so a private
	 * conversation insert that gets row 12 returns the sPCUri path followed by /12.
	 */
	public static final Uri sPostUri = Uri.parse("content://"+sAuthority+"/post");
	public static final Uri sPCUri = Uri.parse("content://"+sAuthority+"/private_conversation");
	public static final Uri sPMUri = Uri.parse("content://"+sAuthority+"/public_message");
	public static final Uri sNotifyUri = Uri.parse("content://"+sAuthority+"/notification");
	public static final Uri sBaseMsgUri = Uri.parse("content://"+sAuthority+"/base_msg");
	public static final Uri sCommonMsgUri = Uri.parse("content://"+sAuthority+"/common_msg");
	public static final Uri sMyForumUri = Uri.parse("content://"+sAuthority+"/my_forum");
	public static final Uri sMyLikeUri = Uri.parse("content://"+sAuthority+"/my_like");
	public static final Uri sMyFavoriteUri = Uri.parse("content://"+sAuthority+"/my_favorite");
	public static final Uri sMyPostUri = Uri.parse("content://"+sAuthority+"/my_post");
	
	public static final Uri sCheckTodayRankUri = Uri.parse("content://" + sAuthority + "/check_today_rank");
	public static final Uri sCheckTotalRankUri = Uri.parse("content://" + sAuthority + "/check_total_rank");
	public static final Uri sForumRecommendUri = Uri.parse("content://" + sAuthority + "/forum_recommend");
	public static final Uri sPostTopicUri = Uri.parse("content://" + sAuthority + "/post_topic");
	public static final Uri sIndexRecommendUri = Uri.parse("content://" + sAuthority + "/index_recommend");
	public static final Uri sIndexSlideUri = Uri.parse("content://" + sAuthority + "/index_slide");
	public static final Uri sTabListUri = Uri.parse("content://" + sAuthority + "/tab_list");
	/**
	 * Match codes returned by sUriMatcher. Only post, private conversation, public message and
	 * notification have an id variant, and only query handles those id codes.
	 */
	private static final int POST = 4;
	private static final int POST_ID = 5;
	private static final int PC = 6;
	private static final int PC_ID = 7;
	private static final int PM = 8;
	private static final int PM_ID = 9;
	private static final int NOTIFY = 10;
	private static final int NOTIFY_ID = 11;
	private static final int BASE_MSG = 12;
	private static final int COMMON_MSG = 13;
	private static final int MY_FORUM = 14;
	private static final int MY_LIKE = 15;
	private static final int MY_FAVORITE = 16;
	private static final int MY_POST = 17;
	
	private static final int CHECK_TODAY_RANK = 18;
	private static final int CHECK_TOTAL_RANK = 19;
	private static final int FORUM_RECOMMEND = 20;
	private static final int POST_TOPIC = 21;
	private static final int INDEX_RECOMMEND = 22;
	private static final int INDEX_SLIDE = 23;
	private static final int TAB_LIST = 24;

	/**
	 * An unmatched URI yields NO_MATCH and lands in each switch's default branch: query and insert
	 * return null, update and delete return 0, and bulkInsert defers to the base class.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Registers every path pattern, where # matches a numeric segment, then creates the database
	 * helper. The matcher is static, so its patterns are shared by all instances of this class.
	 */
	@Override
	public boolean onCreate() {
		sUriMatcher.addURI(sAuthority, "post", POST);
		sUriMatcher.addURI(sAuthority, "post/#", POST_ID);
		sUriMatcher.addURI(sAuthority, "private_conversation", PC);
		sUriMatcher.addURI(sAuthority, "private_conversation/#", PC_ID);
		sUriMatcher.addURI(sAuthority, "public_message", PM);
		sUriMatcher.addURI(sAuthority, "public_message/#", PM_ID);
		sUriMatcher.addURI(sAuthority, "notification", NOTIFY);
		sUriMatcher.addURI(sAuthority, "notification/#", NOTIFY_ID);
		sUriMatcher.addURI(sAuthority, "base_msg", BASE_MSG);
		sUriMatcher.addURI(sAuthority, "common_msg", COMMON_MSG);
		sUriMatcher.addURI(sAuthority, "my_forum", MY_FORUM);
		sUriMatcher.addURI(sAuthority, "my_like", MY_LIKE);
		sUriMatcher.addURI(sAuthority, "my_favorite", MY_FAVORITE);
		sUriMatcher.addURI(sAuthority, "my_post", MY_POST);
		
		sUriMatcher.addURI(sAuthority, "check_today_rank", CHECK_TODAY_RANK);
		sUriMatcher.addURI(sAuthority, "check_total_rank", CHECK_TOTAL_RANK);
		sUriMatcher.addURI(sAuthority, "forum_recommend", FORUM_RECOMMEND);
		sUriMatcher.addURI(sAuthority, "post_topic", POST_TOPIC);
		sUriMatcher.addURI(sAuthority, "index_recommend", INDEX_RECOMMEND);
		sUriMatcher.addURI(sAuthority, "index_slide", INDEX_SLIDE);
		sUriMatcher.addURI(sAuthority, "tab_list", TAB_LIST);
		
		mDBHelper = new BbsDBHelper(getContext());
		return false;
	}

	/**
	 * Picks a table from the match code and delegates to the private helper, passing projection,
	 * selection, arguments and sort order unchanged. For id URIs the trailing number is matched
	 * but never added to the selection, so post/5 and post return the same rows for the same
	 * selection.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Every branch below reads through this one handle; the merged cases run their queries on
		// it one after another.
		final SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor ret = null;
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch(sUriMatcher.match(uri)){
		case POST:
		case POST_ID:
			ret = query(db, builder, "posts", uri,  projection, selection, selectionArgs, sortOrder);
			break;
		case PC:
		case PC_ID:
			// The private_conversation URI reads the table named private_conversion, the same
			// table name every write path uses.
			ret = query(db, builder, "private_conversion", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case PM:
		case PM_ID:
			ret = query(db, builder, "public_message", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case NOTIFY:
		case NOTIFY_ID:
			ret = query(db, builder, "notification", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case BASE_MSG:
			// Runs the same projection, selection and sort order against three tables, so every
			// column named must exist in each of them. MergeCursor lists all rows of the first
			// cursor, then the second, then the third, so sortOrder orders rows only within each
			// table; with 2, 1 and 3 matches the merged cursor has 6 rows in table order.
			Cursor[] baseMsgs = new Cursor[]{
					query(db, builder, "private_conversion", uri, projection, selection, selectionArgs, sortOrder),
					query(db, builder, "public_message", uri, projection, selection, selectionArgs, sortOrder),
					query(db, builder, "notification", uri, projection, selection, selectionArgs, sortOrder)
			};
			ret = new MergeCursor(baseMsgs);
			ret.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case COMMON_MSG:
			// Same merge as base_msg without the notification table: private conversation rows
			// first, then public message rows.
			Cursor[] commMsgs = new Cursor[]{
					query(db, builder, "private_conversion", uri, projection, selection, selectionArgs, sortOrder),
					query(db, builder, "public_message", uri, projection, selection, selectionArgs, sortOrder)
			};
			ret = new MergeCursor(commMsgs);
			ret.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case MY_FORUM:
			ret = query(db, builder, "my_forum", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case MY_LIKE:
			ret = query(db, builder, "my_like", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case MY_FAVORITE:
			ret = query(db, builder, "my_favorite", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case MY_POST:
			ret = query(db, builder, "my_post", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case CHECK_TODAY_RANK:	
            ret = query(db, builder, "check_today_rank", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case CHECK_TOTAL_RANK:
            ret = query(db, builder, "check_total_rank", uri, projection, selection, selectionArgs, sortOrder);
            break;
		case FORUM_RECOMMEND:
			ret = query(db, builder, "forum_recommend", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case POST_TOPIC:
			ret = query(db, builder, "post_topic", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case INDEX_RECOMMEND:
			ret = query(db, builder, "index_recommend", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case INDEX_SLIDE:
			ret = query(db, builder, "index_slide", uri, projection, selection, selectionArgs, sortOrder);
			break;
		case TAB_LIST:
			ret = query(db, builder, "tab_list", uri, projection, selection, selectionArgs, sortOrder);
			break;
		default:
			break;
		}
		return ret;		
	}

	/**
	 * Reuses the caller's builder. setTables replaces the table on each call, which is what lets
	 * the merged queries share one builder. No grouping or having clause is applied. The cursor is
	 * registered for change notifications on the requested uri, so a notifyChange on that uri
	 * tells the client to re-query.
	 */
	private Cursor query(SQLiteDatabase db, SQLiteQueryBuilder builder, String table, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		builder.setTables(table);
		// Strict mode makes the builder validate the caller's selection clause before running the
		// query.
		builder.setStrict(true);

		Cursor ret = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		ret.setNotificationUri(getContext().getContentResolver(), uri);
		return ret;
	}
	
	/**
	 * Returns no MIME type for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Inserts one row into the matched collection's table and returns the collection URI with the
	 * new row id appended. The result is null for an id URI, an aggregate URI, an unknown URI, or
	 * a failed insert. SQLiteDatabase.insert returns -1 on failure, which the rowId > 0 checks
	 * turn into a null result.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {		
		final SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Uri ret = null;
		long rowId = 0;
		ContentResolver cr = getContext().getContentResolver();
		switch(sUriMatcher.match(uri)){
		case PC:
			rowId = db.insert("private_conversion", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sPCUri, rowId);
				// Notifies the merged views as well, since their cursors watch base_msg and
				// common_msg rather than sPCUri.
				cr.notifyChange(sBaseMsgUri, null);
				cr.notifyChange(sCommonMsgUri, null);
			}
			break;
		case PM:
			rowId = db.insert("public_message", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sPMUri, rowId);
				cr.notifyChange(sBaseMsgUri, null);
				cr.notifyChange(sCommonMsgUri, null);
			}
			break;
		case NOTIFY:
			rowId = db.insert("notification", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sNotifyUri, rowId);
				cr.notifyChange(sBaseMsgUri, null);
				cr.notifyChange(sCommonMsgUri, null);
			}
			break;
		case POST:
			rowId = db.insert("posts", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sPostUri, rowId);

			}
			break;
		case MY_FORUM:
			rowId = db.insert("my_forum", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sMyForumUri, rowId);
				cr.notifyChange(sMyForumUri ,null);
			}
			break;
		case MY_LIKE:
			rowId = db.insert("my_like", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sMyLikeUri, rowId);
				cr.notifyChange(sMyLikeUri ,null);
			}
			break;
		case MY_FAVORITE:
			rowId = db.insert("my_favorite", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sMyFavoriteUri, rowId);
				cr.notifyChange(sMyFavoriteUri ,null);
			}
			break;
		case MY_POST:
			rowId = db.insert("my_post", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sMyPostUri, rowId);
				cr.notifyChange(sMyPostUri ,null);
			}
			break;
		case CHECK_TODAY_RANK:
			rowId = db.insert("check_today_rank", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sCheckTodayRankUri , rowId);
				cr.notifyChange(sCheckTodayRankUri , null);
			}
			break;
		case CHECK_TOTAL_RANK:
		    rowId = db.insert("check_total_rank" , null , values);
		    if(rowId > 0)
		    {
		        ret = ContentUris.withAppendedId(sCheckTotalRankUri, rowId);
		        cr.notifyChange(sCheckTotalRankUri, null);
		    }
		    break;
		// As for posts, only the trailing notify below fires.
		case FORUM_RECOMMEND:
			rowId = db.insert("forum_recommend", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sForumRecommendUri, rowId);
			}
			break;
		case POST_TOPIC:
			rowId = db.insert("post_topic", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sPostTopicUri, rowId);
			}
			break;
		case INDEX_RECOMMEND:
			rowId = db.insert("index_recommend", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sIndexRecommendUri, rowId);
			}
			break;
		case INDEX_SLIDE:
			rowId = db.insert("index_slide", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sIndexSlideUri, rowId);
			}
			break;
		case TAB_LIST:
			rowId = db.insert("tab_list", null, values);
			if(rowId > 0)
			{
				ret = ContentUris.withAppendedId(sTabListUri, rowId);
			}
			break;
		default:
			break;
		}
		// Fires on every call, including failed inserts and unmatched URIs, so observers of the
		// passed URI may re-query even when ret is null.
		cr.notifyChange(uri, null);
		return ret;
	}

	/**
	 * Deletes rows matching selection from the matched collection's table and returns the count
	 * SQLiteDatabase.delete reports. A null selection removes every row but yields a count of 0;
	 * passing "1" as the selection removes every row and returns the real count. Id and aggregate
	 * URIs delete nothing and return 0.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int ret = 0;
		switch(sUriMatcher.match(uri)){
		case PC:
			ret = db.delete("private_conversion", selection, selectionArgs);
			// Message-table deletes refresh the merged base_msg and common_msg cursors before the
			// passed URI is notified.
			getContext().getContentResolver().notifyChange(sBaseMsgUri, null);
			getContext().getContentResolver().notifyChange(sCommonMsgUri, null);
			break;
		case PM:
			ret = db.delete("public_message", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(sBaseMsgUri, null);
			getContext().getContentResolver().notifyChange(sCommonMsgUri, null);
			break;
		case NOTIFY:
			ret = db.delete("notification", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(sBaseMsgUri, null);
			getContext().getContentResolver().notifyChange(sCommonMsgUri, null);
			break;
		case POST:
			ret = db.delete("posts", selection, selectionArgs);
			break;
		case MY_FORUM:
			ret = db.delete("my_forum", selection, selectionArgs);
			break;
		case MY_LIKE:
			ret = db.delete("my_like", selection, selectionArgs);
			break;
		case MY_FAVORITE:
			ret = db.delete("my_favorite", selection, selectionArgs);
			break;
		case MY_POST:
			ret = db.delete("my_post", selection, selectionArgs);
			break;
		case CHECK_TODAY_RANK:
			ret = db.delete("check_today_rank", selection, selectionArgs);
			break;
		
		case CHECK_TOTAL_RANK:
		    ret = db.delete("check_total_rank", selection, selectionArgs);
			break;
		case FORUM_RECOMMEND:
			ret = db.delete("forum_recommend", selection, selectionArgs);
			break;
		case POST_TOPIC:
			ret = db.delete("post_topic", selection, selectionArgs);
			break;
		case INDEX_RECOMMEND:
			ret = db.delete("index_recommend", selection, selectionArgs);
			break;
		case INDEX_SLIDE:
			ret = db.delete("index_slide", selection, selectionArgs);
			break;
		case TAB_LIST:
			ret = db.delete("tab_list", selection, selectionArgs);
			break;
		default:break;
		}
		// The URI passed in is notified here, even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return ret;
	}

	/**
	 * Applies values to rows matching selection in the matched table and returns the affected-row
	 * count; a null selection updates every row. As in delete, id and aggregate URIs change
	 * nothing and return 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int ret = 0;
		ContentResolver cr = getContext().getContentResolver();
		switch(sUriMatcher.match(uri)){
		case PC:
			ret = db.update("private_conversion", values, selection, selectionArgs);
			cr.notifyChange(sBaseMsgUri, null);
			cr.notifyChange(sCommonMsgUri, null);
			break;
		case PM:
			ret = db.update("public_message", values, selection, selectionArgs);
			cr.notifyChange(sBaseMsgUri, null);
			cr.notifyChange(sCommonMsgUri, null);
			break;
		case NOTIFY:
			ret = db.update("notification", values, selection, selectionArgs);
			cr.notifyChange(sBaseMsgUri, null);
			cr.notifyChange(sCommonMsgUri, null);
			break;
		// Posts, like the recommend, topic, index and tab tables, rely only on the notify at the
		// end of the method.
		case POST:
			ret = db.update("posts", values, selection, selectionArgs);
			
			break;
		case MY_FORUM:
			ret = db.update("my_forum", values, selection, selectionArgs);
			cr.notifyChange(sMyForumUri, null);
			break;
		case MY_LIKE:
			ret = db.update("my_like", values, selection, selectionArgs);
			cr.notifyChange(sMyLikeUri, null);
			break;
		case MY_FAVORITE:
			ret = db.update("my_favorite", values, selection, selectionArgs);
			cr.notifyChange(sMyFavoriteUri, null);
			break;
		case MY_POST:
			ret = db.update("my_post", values, selection, selectionArgs);
			cr.notifyChange(sMyPostUri, null);
			break;
		case CHECK_TODAY_RANK:
			ret = db.update("check_today_rank", values, selection, selectionArgs);
			cr.notifyChange(sCheckTodayRankUri, null);
			break;
		case CHECK_TOTAL_RANK:
			ret = db.update("check_total_rank", values, selection, selectionArgs);
			cr.notifyChange(sCheckTotalRankUri, null);
			break;
		case FORUM_RECOMMEND:
			ret = db.update("forum_recommend", values, selection, selectionArgs);
			break;
		case POST_TOPIC:
			ret = db.update("post_topic", values, selection, selectionArgs);
			break;
		case INDEX_RECOMMEND:
			ret = db.update("index_recommend", values, selection, selectionArgs);
			break;
		case INDEX_SLIDE:
			ret = db.update("index_slide", values, selection, selectionArgs);
			break;
		case TAB_LIST:
			ret = db.update("tab_list", values, selection, selectionArgs);
			break;
		default:break;
		}
		// Runs on every call, matched or not.
		cr.notifyChange(uri, null);
		return ret;
	}

	/**
	 * Hands the batch to the base class, which applies each operation in turn through this
	 * provider's insert, update and delete. No database transaction is opened here, so earlier
	 * operations stay applied if a later one throws.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		return super.applyBatch(operations);
	}
	
	/**
	 * Inserts every ContentValues into one table inside a transaction and returns how many rows
	 * got an id. With three values where the second violates a constraint, db.insert returns -1
	 * for it, the other two commit, and the result is 2. An empty array inserts nothing, still
	 * sends the notifications, and returns 0. Id, aggregate and unknown URIs fall back to the base
	 * class, which calls insert once per value.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		final SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int ret = 0;
		String table;
		Uri changedUri;
		ContentResolver cr = getContext().getContentResolver();
		// Only table and changedUri vary by match; the insert loop below is shared by every case.
		switch(sUriMatcher.match(uri)){
		case PC:
			table = "private_conversion";
			changedUri = sPCUri;
			break;
		case PM:
			table = "public_message";
			changedUri = sPMUri;
			break;
		case NOTIFY:
			table = "notification";
			changedUri = sNotifyUri;
			break;
		case POST:
			table = "posts";
			changedUri = sPostUri;
			break;
		case MY_FORUM:
			table = "my_forum";
			changedUri = sMyForumUri;
			break;
		case MY_LIKE:
			table = "my_like";
			changedUri = sMyLikeUri;
			break;
		case MY_FAVORITE:
			table = "my_favorite";
			changedUri = sMyFavoriteUri;
			break;
		case MY_POST:
			table = "my_post";
			changedUri = sMyPostUri;
			break;
		case CHECK_TODAY_RANK:
			table = "check_today_rank";
			changedUri = sCheckTodayRankUri;
		    break;
		case CHECK_TOTAL_RANK:
		    table = "check_total_rank";
		    changedUri = sCheckTotalRankUri;
			break;
		case FORUM_RECOMMEND:
			table = "forum_recommend";
			changedUri = sForumRecommendUri;
			break;
		case POST_TOPIC:
			table = "post_topic";
			changedUri = sPostTopicUri;
			break;
		case INDEX_RECOMMEND:
			table = "index_recommend";
			changedUri = sIndexRecommendUri;
			break;
		case INDEX_SLIDE:
			table = "index_slide";
			changedUri = sIndexSlideUri;
			break;
		case TAB_LIST:
			table = "tab_list";
			changedUri = sTabListUri;
			break;
		default:return super.bulkInsert(uri, values);
		}
		db.beginTransaction();
		try {
			for (ContentValues contentValues : values) {
				long rowId = db.insert(table, null, contentValues);
				if(rowId > 0)
				{
					ret++;
				}
				// Lets waiting threads use the database. Yielding commits the rows inserted so far
				// and starts a new transaction, so under contention the batch is not applied as
				// one unit.
				db.yieldIfContendedSafely();
			}
			db.setTransactionSuccessful();
			// Notifications go out before endTransaction. Every matched table, message table or
			// not, notifies base_msg and common_msg. The passed uri itself is notified only
			// through changedUri, which equals it for collection URIs.
			cr.notifyChange(changedUri, null);
			cr.notifyChange(sBaseMsgUri, null);
			cr.notifyChange(sCommonMsgUri, null);
		} finally{
			// Runs even when an insert throws; without setTransactionSuccessful, the work since
			// the last yield is rolled back.
			db.endTransaction();
		}
		return ret;
	}
	
	/**
	 * Closes the helper's database; SQLiteOpenHelper opens it again on the next get*Database call,
	 * so later operations still reach the tables.
	 */
	public void shutdown(){
		mDBHelper.close();
	}
}
