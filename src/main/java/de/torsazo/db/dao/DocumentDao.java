/*
 * Stores saved documents in one SQLite table keyed by url and turns rows back into LtoHtml
 * objects. Each method gets the database from the helper it inherits, runs one statement, and
 * closes the database in finally, so no connection stays open between calls. Writes run in a
 * transaction that commits only when the statement finished without an exception.
 */
package de.torsazo.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.torsazo.beans.LtoHtml;

import java.util.ArrayList;
import java.util.List;

public class DocumentDao extends GenericDao {

    private static final String TABLENAME = "document";

    public static final String SQL_DELETE = "DELETE FROM "+ TABLENAME +" WHERE url = ?";

    /**
     * Newest saves come first because rows are sorted by in_date descending; the page count is not
     * stored as a column.
     */
    public static final String SQL_SELECT = "SELECT url, title, subtitle, teaser, in_date, doc_date, html FROM "+ TABLENAME +" order by in_date DESC";

    /**
     * Because url is the primary key, saving a document whose url already exists replaces that row
     * instead of failing, so saving the same url twice leaves one row holding the later values.
     */
    private static final String SQL_INSERT = "INSERT OR REPLACE INTO "+ TABLENAME +" ( url, title, subtitle, teaser, in_date, doc_date, html ) VALUES ( ?, ?, ?, ?, ?, ?, ? )";

    private static final String SQL_URL_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS doc_uniq_url ON lto.documents ( url );";

    /**
     * Every column is NOT NULL, so a document missing any of its string fields cannot be stored.
     */
    private static final String SQL_CREATE = ""
       +"CREATE TABLE IF NOT EXISTS "+ TABLENAME +" ( "
       +"url TEXT NOT NULL PRIMARY KEY, "
       +"title TEXT NOT NULL, "
       +"subtitle TEXT NOT NULL, "
       +"teaser TEXT NOT NULL, "
       +"in_date BIGINT NOT NULL, "
       +"doc_date TEXT NOT NULL, "
       +"html TEXT NOT NULL  "
       +");";

    public DocumentDao(final Context context) {
        super(context);
    }

    /**
     * Static so the open helper can call it with its own database handle while the database is
     * being created.
     */
    public static void create(final SQLiteDatabase db){
        db.execSQL( SQL_CREATE );
    }

    public List<LtoHtml> select() {
        final List<LtoHtml> ergebnis = new ArrayList< LtoHtml >();
        Cursor cursor = null;
        final SQLiteDatabase readableDb = _db.getWritableDatabase();
        try {
            cursor = readableDb.rawQuery( SQL_SELECT, null );

            // An empty table leaves moveToFirst false, so the loop is skipped and an empty list is
            // returned.
            if( cursor.moveToFirst() ) {
                do {
                    // Column indexes follow the SELECT order; each row becomes a document with
                    // page count 1.
                    ergebnis.add(
                        new LtoHtml(
                            cursor.getString( 0 ),
                            cursor.getString( 1 ),
                            cursor.getString( 2 ),
                            cursor.getString( 3 ),
                            cursor.getLong( 4 ),
                            cursor.getString( 5 ),
                            cursor.getString( 6 )
                        )
                    );
                }
                while( cursor.moveToNext() );
            }
        }
        finally {
            if( cursor != null  &&  !cursor.isClosed() ) {
                cursor.close();
            }
            // The database is closed after every read; the next call gets a freshly opened one
            // from the helper.
            if( readableDb.isOpen() ) {
                readableDb.close();
            }
        }
        return ergebnis;
    }

    public void delete( final String url ) {
        final SQLiteDatabase writableDb = _db.getWritableDatabase();
        try {
            writableDb.beginTransaction();

            final SQLiteStatement deleteStmnt = writableDb.compileStatement( SQL_DELETE );
            // A url with no matching row deletes nothing and raises no error.
            deleteStmnt.bindString( 1, url );
            deleteStmnt.executeInsert();
            deleteStmnt.close();

            // Skipped when an earlier step throws, so endTransaction in finally rolls the delete
            // back.
            writableDb.setTransactionSuccessful();
        }
        finally {
            writableDb.endTransaction();
            if( writableDb.isOpen() ) {
                writableDb.close();
            }
        }
    }

    public void insert( final LtoHtml doc ) {
        final SQLiteDatabase writableDb = _db.getWritableDatabase();
        try {
            writableDb.beginTransaction();

            // Statement params
            final SQLiteStatement insertStmnt = writableDb.compileStatement( SQL_INSERT );
            insertStmnt.bindString( 1, doc.getUrl() );
            insertStmnt.bindString( 2, doc.getTitle() );
            insertStmnt.bindString( 3, doc.getSubtitle() );
            insertStmnt.bindString( 4, doc.getTeaser() );
            insertStmnt.bindLong( 5, doc.getInDate() );
            insertStmnt.bindString( 6, doc.getDocDate() );
            insertStmnt.bindString( 7, doc.getHtml() );
            insertStmnt.executeInsert();
            insertStmnt.close();

            writableDb.setTransactionSuccessful();
        }
        finally {
            writableDb.endTransaction();
            if( writableDb.isOpen() ) {
                writableDb.close();
            }
        }
    }
}
