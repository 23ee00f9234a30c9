/*
 * Serves read-only queries to other components through a content provider, routing each request by
 * its URI path. Calls to "user" read the user table through a DbHelper, "cert" joins the
 * certificate and user tables through a fresh CertDb, and "logout" or any unmatched path returns
 * null. Insert, update, delete and getType do nothing. onCreate must run before query, because it
 * creates the helper that the user path reads from.
 */
package aspn.mobile.dpmshellcom.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.service.CertDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;

public class HelloCompanyProvider extends ContentProvider {
	private static final String TAG = "HelloCompanyProvider";
	private DbHelper db;
		
	public static final String AUTHORITY = "aspn.mobile.dpmshellcom.PROVIDER";
	public static final int USER = 1;
	public static final int LOGOUT = 2;
	public static final int CERT = 3;
	public static final Uri USER_URI = Uri.parse("content://" + AUTHORITY + "/user");
	public static final Uri LOGOUT_URI = Uri.parse("content://" + AUTHORITY + "/logout");
	public static final Uri CERT_URI = Uri.parse("content://" + AUTHORITY + "/cert");
	/**
	 * This is an inner join, so cert rows with no matching userId in user are dropped, and both
	 * tables' columns are returned, so userId appears twice.
	 */
	private final String CERT_USER_QUERY = "SELECT * FROM Cert a INNER JOIN user b ON a.userId=b.userId";

	/**
	 * Matching is exact on the path, so a URI such as ".../user/5" gets NO_MATCH, falls through
	 * the switch and yields a null cursor.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(AUTHORITY, "user", USER);
		sUriMatcher.addURI(AUTHORITY, "logout", LOGOUT);
		sUriMatcher.addURI(AUTHORITY, "cert", CERT);
	}

    public HelloCompanyProvider() {
    }

    @Override
    public boolean onCreate() {
    	// Only the helper is built here; the database file is opened lazily on the first user
    	// query.
    	db = new DbHelper(this.getContext());
    	return true;
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		Cursor result = null;
		Log.i(TAG, "Query[" + uri.toString() + "]");
		
		switch (sUriMatcher.match(uri)) {
		case USER:
			SQLiteDatabase sdb = db.getReadableDatabase();
			// Group, having and order are all passed as null, so the caller's sortOrder is never
			// applied on this path.
			result = sdb.query(UserDb.TABLE_NAME, projection,
					selection, selectionArgs, null, null, null);
			break;

		case LOGOUT:
			break;
			
		case CERT:
			result = selectCertDb();			
			
			Log.d(TAG, "result: " + result);
			
	        // moveToFirst leaves the returned cursor on its first row rather than before it; an
	        // empty or null result only logs a warning and is still returned.
	        if (result != null && result.moveToFirst()) {

	            for (int inx=0; inx < result.getColumnCount(); inx++) {
	                String key = result.getColumnName(inx);
	                Log.d(TAG, key);
	            }
			} else {
				Log.w(TAG, "Cert fail");
			}
			break;			
			
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * Builds a new CertDb on every call and returns the open join cursor. If opening or querying
	 * throws, the error is logged, the database is closed if it was opened, and null is returned.
	 */
	private Cursor selectCertDb() {
		Log.i(TAG, "SelectCertDb");
		
		SQLiteDatabase db = null;
		Cursor result = null;
		try {
			CertDb certDb = new CertDb(getContext());
			db = certDb.getReadableDatabase();
			Log.i(TAG, "Read CertDb");

			result = db.rawQuery(CERT_USER_QUERY, null);
			Log.i(TAG, "Read Complete");
			
		} catch (Exception e) {
			Log.e(TAG, "onError in selectCertDb()", e);
			if (db != null) {
				db.close();
			}
		}
		return result;
	}
}
