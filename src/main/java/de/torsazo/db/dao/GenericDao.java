/*
 * Base for DAOs: each instance builds its own open helper from the given context, and close
 * releases that helper.
 */
package de.torsazo.db.dao;

import android.content.Context;

import de.torsazo.db.LtoDatenbank;

public class GenericDao {
    
    protected LtoDatenbank _db = null;

    public GenericDao( final Context context ) {
        this._db = new LtoDatenbank( context ); }
    
    public void close() {
        if( _db != null ) {
            _db.close(); }
    }
}
