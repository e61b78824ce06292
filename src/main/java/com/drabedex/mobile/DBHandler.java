/*
 * Keeps the app's settings and a set of notification ids as key/value text rows in one SQLite
 * table, whose name comes from DB_NAME. onCreate creates that table and seeds fixed setting keys,
 * and each getter or setter reads or updates one of those rows by its key. Notification ids are
 * stored as extra rows whose value is the marker 'mkj-notif', so every notification query filters
 * on that value. Each public method opens the database, runs its statement and closes it before
 * returning, so no connection stays open between calls.
 */
package com.drabedex.mobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHandler extends SQLiteOpenHelper {
  /**
   * Raising this number makes onUpgrade drop and recreate the table, which resets every setting
   * and stored notification.
   */
  private static final int DB_VERSION = 3;

  private static final String DB_NAME = "mikajydb";

  private static final String TABLE_NAME = "params";

  private static final String ID_COL = "id";

  private static final String VALUE_COL = "val";

  Context context;

  public DBHandler(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The id column is the primary key, so each setting key or notification id can appear in only
    // one row.
    String query = "create table " + DB_NAME + " (" +
            ID_COL + " text primary key, " +
            VALUE_COL + " text)";

    db.execSQL(query);

    // initialize the database.
    db.execSQL("insert into " + DB_NAME + " (" + ID_COL + ", " + VALUE_COL + ") values ('" + "mikajyuser', '')");
    db.execSQL("insert into " + DB_NAME + " (" + ID_COL + ", " + VALUE_COL + ") values ('" + "mikajypwd', '')");
    db.execSQL("insert into " + DB_NAME + " (" + ID_COL + ", " + VALUE_COL + ") values ('" + "mikajypattern', '')");
    // Flags are stored as the text '0' or '1', and the readers below treat only "1" as true.
    db.execSQL("insert into " + DB_NAME + " (" + ID_COL + ", " + VALUE_COL + ") values ('" + "mikajyappactive', '0')");
    db.execSQL("insert into " + DB_NAME + " (" + ID_COL + ", " + VALUE_COL + ") values ('" + "mikajynotificationactive', '0')");
    db.execSQL("insert into " + DB_NAME + " (" + ID_COL + ", " + VALUE_COL + ") values ('" + "mikajylastserviceexec', '0')");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The old rows are discarded rather than migrated, so onCreate starts again from the seeded
    // defaults.
    db.execSQL("drop table if exists " + DB_NAME);
    onCreate(db);
  }

  public ArrayList<Integer> getNotifications() {
    SQLiteDatabase db = this.getWritableDatabase();

    Cursor cursor = db.rawQuery("select " + ID_COL + " from " + DB_NAME + " where " +
        VALUE_COL + "='mkj-notif'", null);

    ArrayList<Integer> response = new ArrayList<>();

    if (cursor.moveToFirst()) {
      do {
        // Ids are stored as text and converted to int here; for example, an id added as "42" comes
        // back as 42.
        response.add(cursor.getInt(0));
      } while (cursor.moveToNext());
    }

    cursor.close();

    db.close();

    return response;
  }

  public int getNotificationsCount() {
    SQLiteDatabase db = this.getWritableDatabase();

    Cursor cursor = db.rawQuery("select count(*) from " + DB_NAME + " where " +
            VALUE_COL + "='mkj-notif'", null);

    int response = 0;

    // A count(*) query always returns one row, so the result is 0 when no notification rows exist.
    if (cursor.moveToFirst()) {
      response = cursor.getInt(0);
    }

    cursor.close();

    db.close();

    return response;
  }

  public void removeNotification(String notificationid) {
    SQLiteDatabase db = this.getWritableDatabase();

    // Matches on id alone and ignores the value, so any row with that key is deleted.
    db.execSQL("delete from " + DB_NAME + " where " + ID_COL + "=?", new Object[]{notificationid});

    db.close();
  }

  public void removeAllNotifications() {
    SQLiteDatabase db = this.getWritableDatabase();

    db.execSQL("delete from " + DB_NAME + " where " + VALUE_COL + "='mkj-notif'");

    db.close();
  }

  public void addNotification(String notificationid) {
    SQLiteDatabase db = this.getWritableDatabase();

    // Deleting first lets the insert succeed even when the id is already stored, because a
    // duplicate primary key would make a plain insert fail. Adding the same id twice therefore
    // still leaves one row.
    db.execSQL("delete from " + DB_NAME + " where " + ID_COL + "=?", new Object[]{notificationid});

    db.execSQL("insert into " + DB_NAME + " (" + ID_COL + ", " + VALUE_COL + ") values (?, 'mkj-notif')", new Object[]{notificationid});

    db.close();
  }

  public boolean isNotificationActive() {
    SQLiteDatabase db = this.getWritableDatabase();

    Cursor cursor = db.rawQuery("select " + ID_COL + ", " + VALUE_COL + " from " + DB_NAME + " where " +
            ID_COL + "='mikajynotificationactive'", null);

    boolean response = false;

    if (cursor.moveToFirst()) {
      // If the seeded row is missing, the cursor is empty and the flag reads as false.
      response = cursor.getString(1).equals("1");
    }

    cursor.close();
    db.close();

    return response;
  }

  public void deactivateNotification() {
    SQLiteDatabase db = this.getWritableDatabase();
    // An update with no matching row changes nothing and raises no error.
    db.execSQL("update " + DB_NAME + " set " + VALUE_COL + "='0' where " + ID_COL + "='mikajynotificationactive'");
    db.close();
  }

  public void activateNotification() {
    SQLiteDatabase db = this.getWritableDatabase();
    db.execSQL("update " + DB_NAME + " set " + VALUE_COL + "='1' where " + ID_COL + "='mikajynotificationactive'");
    db.close();
  }

  public boolean isAppActive() {
    SQLiteDatabase db = this.getWritableDatabase();

    Cursor cursor = db.rawQuery("select " + ID_COL + ", " + VALUE_COL + " from " + DB_NAME + " where " +
            ID_COL + "='mikajyappactive'", null);

    boolean response = false;

    if (cursor.moveToFirst()) {
      response = cursor.getString(1).equals("1");
    }

    cursor.close();
    db.close();

    return response;
  }

  public void deactivateApp() {
    SQLiteDatabase db = this.getWritableDatabase();
    db.execSQL("update " + DB_NAME + " set " + VALUE_COL + "='0' where " + ID_COL + "='mikajyappactive'");
    db.close();
  }

  public void activateApp() {
    SQLiteDatabase db = this.getWritableDatabase();
    db.execSQL("update " + DB_NAME + " set " + VALUE_COL + "='1' where " + ID_COL + "='mikajyappactive'");
    db.close();
  }

  public void setUser(String user) {
    SQLiteDatabase db = this.getWritableDatabase();
    // The value is passed as a bound argument instead of being joined into the SQL text.
    db.execSQL("update " + DB_NAME + " set " + VALUE_COL + "=? where " + ID_COL + "='mikajyuser'", new Object[]{user});
    db.close();
  }

  public String getUser() {
    SQLiteDatabase db = this.getWritableDatabase();

    //now query the table
    Cursor cursor = db.rawQuery("select " + ID_COL + ", " + VALUE_COL + " from " + DB_NAME + " where " +
            ID_COL + "='mikajyuser'", null);

    // This default is returned when the row is missing, and the seeded value is also empty, so
    // callers get "" in both cases.
    String response = "";

    if (cursor.moveToFirst()) {
      response = cursor.getString(1);
    }

    cursor.close();
    db.close();

    return response;
  }

  public void setPassword(String pwd) {
    SQLiteDatabase db = this.getWritableDatabase();
    //now we update
    db.execSQL("update " + DB_NAME + " set " + VALUE_COL + "=? where " + ID_COL + "='mikajypwd'", new Object[]{pwd});
    db.close();
  }

  public String getPassword() {
    SQLiteDatabase db = this.getWritableDatabase();

    //now query the table
    Cursor cursor = db.rawQuery("select " + ID_COL + ", " + VALUE_COL + " from " + DB_NAME + " where " +
            ID_COL + "='mikajypwd'", null);

    String response = "";

    // Same lookup as getUser, but on the password key; the result is the seeded empty string until
    // setPassword stores a value.
    if (cursor.moveToFirst()) {
      response = cursor.getString(1);
    }

    cursor.close();
    db.close();

    return response;
  }

  public void setPattern(String pattern) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.execSQL("update " + DB_NAME + " set " + VALUE_COL + "=? where " + ID_COL + "='mikajypattern'", new Object[]{pattern});
    db.close();
  }

  public String getPattern() {
    SQLiteDatabase db = this.getWritableDatabase();

    //now query the table
    Cursor cursor = db.rawQuery("select " + ID_COL + ", " + VALUE_COL + " from " + DB_NAME + " where " +
            ID_COL + "='mikajypattern'", null);

    String response = "";

    // Returns whatever text setPattern last stored, or "" until then.
    if (cursor.moveToFirst()) {
      response = cursor.getString(1);
    }

    cursor.close();
    db.close();

    return response;
  }
}
