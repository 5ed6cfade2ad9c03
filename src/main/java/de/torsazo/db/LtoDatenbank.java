/*
 * Opens the app's SQLite file through SQLiteOpenHelper and creates the document table the first
 * time the file is opened.
 */
package de.torsazo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.torsazo.db.dao.DocumentDao;

public class LtoDatenbank extends SQLiteOpenHelper {

    public static final String DB_NAME = "lto.db";
    public static final int DB_VERSION = 1;

    public LtoDatenbank(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void onCreate(final SQLiteDatabase db) {
        if (db.isOpen()){
            // Dokumente Tabelle erstellen
            DocumentDao.create(db);
        }
    }

    /**
     * Reruns creation, whose CREATE TABLE IF NOT EXISTS leaves an existing table and its rows
     * unchanged.
     */
    public void onUpgrade( final SQLiteDatabase db, final int oldVersion, final int newVersion ) {
        this.onCreate( db );
    }

}
