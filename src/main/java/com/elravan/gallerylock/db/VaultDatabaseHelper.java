/*
 * Stores vault items and a password in the SQLite database SafeBox at schema version 3, through
 * one shared helper. table_vault is created with seven columns. onUpgrade adds star and folder
 * step by step, and onCreate reuses it, so new and upgraded databases end with the same nine
 * columns. Each method takes the open database and a table name from the caller and splices the
 * name into SQL, while values go in as bound parameters. Reads close their cursor on every path
 * and return an empty or false result when a query fails.
 */
package com.elravan.gallerylock.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elravan.gallerylock.model.Vault;

import java.util.ArrayList;

public class VaultDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Filled lazily by getInstance; the helper keeps the first Context passed, and later contexts
     * are ignored.
     */
    public static VaultDatabaseHelper instance;

    public VaultDatabaseHelper(Context context) {
        // Raising the version above 3 makes SQLiteOpenHelper call onUpgrade with the stored and
        // new numbers, so onUpgrade's loop must handle each new step.
        super(context, "SafeBox", null, 3);
    }

    public static synchronized VaultDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VaultDatabaseHelper(context);
        }
        return instance;
    }

    private void addStarColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE table_vault ADD COLUMN star TEXT";
        db.execSQL(sql);
    }

    private void addFolderColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE table_vault ADD COLUMN folder TEXT";
        db.execSQL(sql);
    }

    /**
     * Column order matters: parent goes into usedName and encryptPath into nowName, which is the
     * column updateFolder matches on. OR IGNORE skips a row that breaks a constraint instead of
     * failing. Other errors are printed and swallowed, so the caller cannot tell whether a row was
     * written.
     */
    public void insertItem(SQLiteDatabase db, String table, Vault vault) {
        try {
            SQLiteStatement sql = db.compileStatement("insert OR IGNORE into " + table + "(" + "path" + "," + "usedName" + "," + "width" + "," + "height" + "," + "nowName" + "," + "type" + "," + "date" + "," + "star" + "," + "folder" + ")" + "values" + "(" + "?" + "," + "?" + "," + "?" + "," + "?" + "," + "?" + "," + "?" + "," + "?" + "," + "?" + "," + "?" + ")");
            sql.bindString(1, vault.path);
            // Text fields that no reader needs (parent, star, folder) may be null: a null is
            // stored as NULL, and getAllItems puts a row without a folder into "main".
            DatabaseUtils.bindObjectToProgram(sql, 2, vault.parent);
            sql.bindLong(3, vault.width);
            sql.bindLong(4, vault.height);
            // path, encryptPath and type use bindString, which throws on null; that exception is
            // caught below and the row is skipped.
            sql.bindString(5, vault.encryptPath);
            sql.bindString(6, vault.type);
            sql.bindLong(7, vault.date);
            DatabaseUtils.bindObjectToProgram(sql, 8, vault.star);
            DatabaseUtils.bindObjectToProgram(sql, 9, vault.folder);
            sql.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertPassword(SQLiteDatabase db, String table, String password) {
        // The statement is compiled outside the try, so a missing table raises to the caller,
        // while a failed insert is only printed.
        SQLiteStatement sql = db.compileStatement("insert into " + table + "(password)" + "values" + "(" + "?" + ")");
        sql.bindString(1, password);
        try {
            sql.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on nowName, so every row with that nowName gets the new folder; nothing changes when
     * no row matches.
     */
    public void updateFolder(SQLiteDatabase db, String table, String nowName, String folder) {
        db.execSQL("update " + table + " set folder=? where nowName=?", new String[]{folder, nowName});
    }

    public boolean tableExists(SQLiteDatabase db, String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            // Counts sqlite_master entries of type table with the trimmed name; a count above zero
            // means the table exists.
            cursor = db.rawQuery("select count(*) as KeepOnLineService from sqlite_master where type ='table' and name =? ", new String[]{tableName.trim()});
            if (cursor != null && cursor.moveToNext() && cursor.getInt(0) > 0) {
                result = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return result;
    }

    public void createPasswordTable(SQLiteDatabase db, String tableName) {
        try {
            db.execSQL("create table if not exists " + tableName + "(" + "password" + " TEXT NOT NULL );");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteItem(SQLiteDatabase db, String tableName, Vault vault) {
        // Removes every row whose path equals the item's path, not just one.
        db.execSQL("delete from " + tableName + " where path = ?", new String[]{vault.path});
    }

    public void deletePassword(SQLiteDatabase db, String table, String password) {
        try {
            db.execSQL("delete from " + table + " where password=?", new String[]{password});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first row; returns the empty string when the table has no rows or the query
     * fails, so callers see an unset password as empty.
     */
    public String getPassword(SQLiteDatabase db, String table) {
        String password = "";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select password from " + table, null);
            if (cursor == null || cursor.isClosed()) {
                if (cursor != null) {
                    cursor.close();
                }
                return "";
            }
            boolean success = cursor.moveToFirst();
            if (success) {
                password = cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return password;
    }

    public void updatePassword(SQLiteDatabase database, String table, String newPwd) {
        try {
            // There is no where clause, so every row gets the new password, and a table with no
            // rows stays empty.
            database.execSQL("update " + table + " set password=?", new String[]{newPwd});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createVaultTable(SQLiteDatabase db, String tableName) {
        // Creates only the first seven columns; star and folder come from onUpgrade, which
        // onCreate always runs.
        db.execSQL("create table if not exists " + tableName + "(" + "path" + " TEXT, " + "usedName" + " TEXT, " + "width" + " INTEGER, " + "height" + " INTEGER, " + "nowName" + " TEXT, " + "type" + " TEXT, " + "date" + " INTEGER " + ");");
    }

    /**
     * Returns true when at least one row has this path, and false when none match or the query
     * fails.
     */
    public boolean itemExists(SQLiteDatabase db, String table, String path) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + table + " where path=?", new String[]{path});
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return true;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return false;
    }

    public ArrayList<Vault> getAllItems(SQLiteDatabase database, String table) {
        ArrayList<Vault> vaults = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Sorted newest first by date. On a table without star or folder this nine-column
            // select fails, and the caught error leaves the list empty.
            cursor = database.rawQuery("select path,usedName,width,height,nowName,type,date,star,folder" + " from " + table + " order by " + "date" + " DESC", null);
            if (cursor == null || cursor.isClosed()) {
                if (cursor != null) {
                    cursor.close();
                }
                return vaults;
            }
            while (cursor.moveToNext()) {
                Vault vault = new Vault(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getLong(6), cursor.getString(7), cursor.getString(8));
                // Items without a folder belong to the main folder
                if (TextUtils.isEmpty(vault.folder) || TextUtils.equals(vault.folder, "null")) {
                    // A folder stored as the text null is treated the same as a missing one.
                    vault.setFolder("main");
                }
                vaults.add(vault);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return vaults;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createVaultTable(db, "table_vault");
        // Upgrading from 1 to 3 adds star, then folder, so a fresh database has the same columns
        // as an upgraded one.
        onUpgrade(db, 1, 3);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recreates the base table if it is missing, because the ALTER steps below need it.
        if (!tableExists(db, "table_vault")) {
            createVaultTable(db, "table_vault");
        }
        // Version 2 adds the star column, version 3 the folder column
        for (int i = oldVersion; i < newVersion; i++) {
            if (i == 1) {
                addStarColumn(db);
            } else if (i == 2) {
                addFolderColumn(db);
            }
        }
    }
}
