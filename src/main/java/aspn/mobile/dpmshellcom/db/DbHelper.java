/*
 * Opens one SQLite file, named by DB_NAME, through SQLiteOpenHelper and builds every table from
 * create statements that the service classes supply. On a fresh install onCreate runs ten create
 * statements and then the certificate default-value statement. When the stored version is lower
 * than DB_VERSION, onUpgrade drops the listed tables and rebuilds them by calling onCreate.
 * Upgrading therefore throws away the old rows instead of migrating them.
 */
package aspn.mobile.dpmshellcom.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import aspn.mobile.dpmshellcom.db.service.CertDb;
import aspn.mobile.dpmshellcom.db.service.ChatDb;
import aspn.mobile.dpmshellcom.db.service.DeptDb;
import aspn.mobile.dpmshellcom.db.service.FaqDb;
import aspn.mobile.dpmshellcom.db.service.GroupDb;
import aspn.mobile.dpmshellcom.db.service.NoticeDb;
import aspn.mobile.dpmshellcom.db.service.RoomDb;
import aspn.mobile.dpmshellcom.db.service.RoomUserDb;
import aspn.mobile.dpmshellcom.db.service.RosterDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;

/**
 * 데이터베이스 관련 helper
 *
 */
public class DbHelper extends SQLiteOpenHelper {
	
	//생성 DB NAME
	public final static String DB_NAME = "database";
	
	//DB 최초 생성시 버전, update할때 필요한 정보
	private final static int DB_VERSION = 6;
	
	
	/**
	 * 생성자
	 * @param context
	 */
	public DbHelper(Context context) {
		// A null CursorFactory selects the default cursor. Raising DB_VERSION is what makes
		// SQLiteOpenHelper call onUpgrade on a device holding a file created at an older version.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		// Each statement text comes from its service class, so schema changes belong there and not
		// here.
		db.execSQL(UserDb.getQueryForCreateTable());
		db.execSQL(CertDb.getQueryForCreateTable());
		db.execSQL(DeptDb.getQueryForCreateTable());
		db.execSQL(GroupDb.getQueryForCreateTable());
		db.execSQL(NoticeDb.getQueryForCreateTable());
		db.execSQL(FaqDb.getQueryForCreateTable());
		db.execSQL(RosterDb.getQueryForCreateTable());
		db.execSQL(ChatDb.getQueryForCreateTable());
		db.execSQL(RoomDb.getQueryForCreateTable());
		db.execSQL(RoomUserDb.getQueryForCreateTable());
		// Runs after every create statement, so any table it writes to already exists.
		db.execSQL(CertDb.getQueryForDefaultValue());
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS keeps each drop from failing when the older file never had that table.
		db.execSQL("DROP TABLE IF EXISTS user");
		db.execSQL("DROP TABLE IF EXISTS Cert");
		db.execSQL("DROP TABLE IF EXISTS dept");
		db.execSQL("DROP TABLE IF EXISTS team");
		
		db.execSQL("DROP TABLE IF EXISTS notice");
		
		db.execSQL("DROP TABLE IF EXISTS Faq");
		
		db.execSQL("DROP TABLE IF EXISTS roster");
		
		db.execSQL("DROP TABLE IF EXISTS chat");
		db.execSQL("DROP TABLE IF EXISTS room");
		db.execSQL("DROP TABLE IF EXISTS roomUser");
		
		// Reusing onCreate keeps a single schema definition. After an upgrade the file holds empty
		// tables plus whatever the default-value statement inserts.
		onCreate(db);
	}

}
