package com.ixtafen.androidlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixtafen.androidlib.utils.Utils;

import java.util.List;

/**
 * Wraps one SQLite database described by a name, its table names, column names and a create
 * script. Callers run open() before the insert, erase and fetch methods, which use the db field
 * directly.
 */
public class DBUtils {

	public static DBUtils instance = null;

	private String[] tablesnames;

	private String[] columns;

	private String dbname;

	private DatabaseHelper dbHelper;

	private SQLiteDatabase db;

	/**
	 * Passed to SQLiteOpenHelper when the helper is built; a value above the version stored on the
	 * device makes it call onUpgrade.
	 */
	private int DATABASE_VERSION = 1;

	private String database_create;

	private Context context;


	/**
	 * Constructor
	 * @param context
	 * @param db_name the name of the database
	 * @param tables the list of tables
	 * @param columns the list of columns
	 * @param database_create the create script
	 */
	public DBUtils(Context context, String db_name, String[] tables,
			String[] columns, String database_create) {
		if(Utils.isNullOrEmpty(db_name) || Utils.isNullOrEmpty(database_create) || Utils.isNullOrEmpty(tables) || Utils.isNullOrEmpty(columns))
			throw new IllegalArgumentException("All parameters should have valid values");

		this.context = context;
		this.dbname = db_name;
		this.tablesnames = tables;
		this.database_create = database_create;
		this.columns = columns;
		// instance names the most recently constructed DBUtils; each helper reads the name,
		// version, create script and tables of the DBUtils that built it.
		DBUtils.instance = this;

		dbHelper = new DatabaseHelper(this.context);

	}
	
	/**
	 * Execute a SQL Statement
	 * @param statement
	 */
	public void execStatement(String statement) {
		// Null or empty statements are ignored. A failing statement is swallowed, and since the
		// transaction is then not marked successful, endTransaction rolls it back. A database that
		// cannot be opened throws to the caller.
		if(Utils.isNullOrEmpty(statement))
			return;
		db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(statement);
			db.setTransactionSuccessful();
			return;
		} catch (Exception e) {
			return;
		} finally {
			db.endTransaction();		
		}
	}

	/**
	 * Open method
	 */

	public void open() {

		// open the db in write mode if it is not open yet
		// Reuses a handle that is already open. getWritableDatabase creates the database
		// through onCreate on first use; a failure to open reaches the caller.
		if (db == null || !db.isOpen())
			db = dbHelper.getWritableDatabase();
	}

	/**
	 * Close method if the db is open
	 */
	public void close() {
				
		if(db.isOpen()) {
			dbHelper.close();
		}
	}

	/**
	 * Insert the values
	 * @param table_name the table's name
	 * @param keys the columns names
	 * @param values the values
	 * @return true when every row was inserted; false when none was, because the arguments were
	 *         refused or a row failed
	 */
	public boolean insertValues(String table_name, String[] keys, List<String[]> values) {

		// All rows go in one transaction, begun before the checks that the finally block's
		// endTransaction follows; an exception before setTransactionSuccessful, a failing row's
		// included, rolls back every row inserted so far.
		db.beginTransaction();
		try {

			ContentValues contentValues = new ContentValues();
			
			if(Utils.isNullOrEmpty(table_name) || Utils.isNullOrEmpty(keys) || values == null) 
				throw new IllegalArgumentException("All parameters must have valid values");
			
			// values is column-major: values.get(i) holds every value for keys[i], one entry per
			// row. Its size must therefore equal the number of keys.
			if(keys.length != values.size())
				throw new IllegalArgumentException("The length of keys and values should be the same.");
				
				int kl = keys.length;
				// The row count comes from the first column, so every other column array needs at
				// least this many entries. Example: keys {"a","b"} with values
				// [{"1","2","3"},{"x","y","z"}] inserts three rows: (1,x), (2,y), (3,z).
				int vl = values.get(0).length;

				for (int j = 0; j < vl; j++) {
					contentValues.clear();
					for (int i = 0; i < kl; i++) {
						contentValues.put(keys[i], values.get(i)[j]);
					}

					db.insertOrThrow(table_name, null, contentValues);
				}

				db.setTransactionSuccessful();
				Log.w("DBUtils.insertValues", "Values inserted.");
				return true;

		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Builds one multi-row INSERT from the same column-major layout as insertValues, wrapping
	 * every value in single quotes. Example: table t, keys {a,b}, values [{"1","2"},{"x","y"}]
	 * gives "INSERT INTO t (a, b) values  ('1','x'),  ('2','y')".
	 */
	private String createMultipleInsertStatement(String table_name, String[] keys, List<String[]> values) {

		StringBuffer query = null;

		try {

			if(Utils.isNullOrEmpty(table_name) || Utils.isNullOrEmpty(keys) || values == null) 
				throw new IllegalArgumentException("All parameters must have valid values");
				
				if(keys.length != values.size())
					throw new IllegalArgumentException("The length of keys and values should be the same.");

					int kl = keys.length;
					int vl = values.get(0).length;

					query = new StringBuffer();
					query.append("INSERT INTO ").append(table_name).append(" (");
					

					for (int i = 0; i < kl; i++) {
						 query.append(keys[i]);
						 // Comma between names, closing parenthesis after the last one.
						 if(i != (kl - 1))
							 query.append(", ");
						 else
							 query.append(")");
					}
					
					query.append(" values ");
					
					for (int j = 0; j < vl; j++) {
						 query.append(" (");
						for (int i = 0; i < kl; i++) {
							query.append("'").append(values.get(i)[j]).append("'");
							if(i != (kl - 1)) {
								query.append(",");
							}
						}
						if(j != (vl - 1)) {
							query.append("), ");
						} else {
							 query.append(")");
						}
					}
			
				Log.w("DBUtils.insertValues", "Values inserted.");

		} catch (Exception e) {
		}

		return query.toString();
	}

	/**
	 * Erase the table's tuples
	 * @param tablename
	 * @return
	 * @throws SQLException
	 */
	public boolean eraseTableContent(String tablename) throws SQLException {
		int nRows = 0;
		db.beginTransaction();
		try {
			nRows = db.delete(tablename, null, null);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			
		}finally {
			db.endTransaction();
		}

		// True only when at least one row was removed. An empty table, or a delete that throws
		// SQLException and is rolled back, yields false.
		return nRows > 0;
	}

	@SuppressWarnings("unused")
	private int getColumnCount(String tablename, String columnName) {

		Cursor cur = db.query(tablename, new String[] { columnName }, null,
				null, null, null, null);

		cur.moveToFirst();
		int size = 0;

		do {
			size++;
		} while (cur.moveToNext());

		return size;
	}

	/**
	 * Fetch all the values with the specified column and specified table's name
	 * @param table
	 * @param column_name
	 * @return
	 */
	public Cursor fetchAllData(String table, String column_name) {

		Cursor cursor = null;
		if(Utils.isNullOrEmpty(table) || Utils.isNullOrEmpty(column_name))
			throw new IllegalArgumentException("Column and table name MUST be provided.");
			
		try {
			// Table and column names are concatenated into the SQL, so they must be plain
			// identifiers. Returns null when the query throws; the caller owns the returned cursor
			// and must close it.
			cursor = db.rawQuery("SELECT * FROM " + table + " ORDER BY " + column_name + " ASC", null);
		} catch (Exception e) {
		}

		return cursor;
	}

	/**
	 * Fetch the specified values of the specified column
	 * @param table
	 * @param column_name
	 * @param searchTerm
	 * @return
	 */
	public Cursor fetchSpecificData(String table, String column_name, String searchTerm) {

		Cursor cursor = null;
		
		if(Utils.isNullOrEmpty(table) || Utils.isNullOrEmpty(column_name))
			throw new IllegalArgumentException("Column, searchterm and table name MUST be provided.");
			
		try {
			// A null or empty term returns every row, as fetchAllData does.
			if(Utils.isNullOrEmpty(searchTerm)) {
				cursor = db.rawQuery("SELECT * FROM " + table + " ORDER BY " + column_name + " ASC", null);
			} else {
				// Doubling single quotes keeps the term inside the LIKE literal. % and _ in the
				// term still act as wildcards, and any substring matches.
				String s = searchTerm.replace("'", "''");
				cursor = db.rawQuery("SELECT * FROM " + table + " WHERE " + column_name + " LIKE '%"+ s + "%' ORDER BY " + column_name + " ASC", null);
			}
		} catch (Exception e) {
		}

		return cursor;
	}
	
	/**
	 * Fetch the specified values of the specified column
	 * @param table
	 * @param column_name
	 * @param searchTerm
	 * @return
	 */
	public Cursor fetchRealSpecificData(String table, String column_name, String searchTerm) {

		Cursor cursor = null;
		
		if(Utils.isNullOrEmpty(table) || Utils.isNullOrEmpty(column_name))
			throw new IllegalArgumentException("Column, searchterm and table name MUST be provided.");
			
		try {
			if(Utils.isNullOrEmpty(searchTerm)) {
				cursor = db.rawQuery("SELECT * FROM " + table + " ORDER BY " + column_name + " ASC", null);
			} else {
				// Exact match. The term is bound as an argument, so it needs no quoting.
				cursor = db.rawQuery("SELECT * FROM " + table + " WHERE " + column_name + " = ? ORDER BY " + column_name + " ASC", new String[]{searchTerm});
			}
		} catch (Exception e) {
		}

		return cursor;
	}


	/**
	 * @return the tablesnames
	 */
	public String[] getTablesnames() {
		return tablesnames;
	}

	/**
	 * @param tablesnames
	 *            the tablesnames to set
	 */
	public void setTablesnames(String[] tablesnames) {
		this.tablesnames = tablesnames;
	}

	/**
	 * @return the columns
	 */
	public String[] getColumns() {
		return columns;
	}

	/**
	 * @param columns
	 *            the columns to set
	 */
	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	/**
	 * @return the dbname
	 */
	public String getDbname() {
		return dbname;
	}

	/**
	 * @param dbname
	 *            the dbname to set
	 */
	public void setDbname(String dbname) {
		this.dbname = dbname;
	}

	/**
	 * @return the dATABASE_VERSION
	 */
	public int getDATABASE_VERSION() {
		return DATABASE_VERSION;
	}

	/**
	 * @param dATABASE_VERSION
	 *            the dATABASE_VERSION to set
	 */
	public void setDATABASE_VERSION(int dATABASE_VERSION) {
		DATABASE_VERSION = dATABASE_VERSION;
		// The helper takes its version when it is built, so the current one is closed and a new
		// one built for the next open.
		dbHelper.close();
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * @return the database_create
	 */
	public String getDatabase_create() {
		return database_create;
	}

	/**
	 * @param database_create
	 *            the database_create to set
	 */
	public void setDatabase_create(String database_create) {
		this.database_create = database_create;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, getDbname(), null,
					getDATABASE_VERSION());
		}

		/**
		 * Create the database
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// execSQL runs a single statement, so the create script has to be one statement.
			db.execSQL(getDatabase_create());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.v("DBUTIL", "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");

			// Drops every listed table, then recreates them from the create script, so all stored
			// rows are lost. IF EXISTS lets names that were never created pass.
			String[] tables = getTablesnames();

			for (int i = 0; i < tables.length; i++) {
				db.execSQL("DROP TABLE IF EXISTS " + tables[i]);
			}
			onCreate(db);

		}

	}

}
