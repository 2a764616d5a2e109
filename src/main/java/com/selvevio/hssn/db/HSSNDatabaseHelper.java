/*
 * Names the database and its schema version, and lists the record classes whose tables the base
 * helper manages. onUpgrade adds the Promo table when coming from version 2, then hands over to
 * the base helper's upgrade.
 */
package com.selvevio.hssn.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.SelveVioDatabaseHelper;

/**
 * Helper class utilized by data persistence layer to create and manage the SQL Lite
 * Database schema.
 */
public class HSSNDatabaseHelper extends SelveVioDatabaseHelper {
    
    public static final String DATABASE_NAME = "hssn.data";
    public static final int DATABASE_VERSION = 4;
    /**
     * Record classes passed to the base helper in this order; Promo is also created on its own
     * during an upgrade from version 2.
     */
    private static final Class<? extends ActiveRecord> dbClasses[] = 
        new Class[] {
            School.class,
            Sport.class,
            Team.class,
            Period.class,
            Game.class,
            GameTeam.class,
            BoxScore.class,
            TeamScore.class,
            Promo.class};
    
    public HSSNDatabaseHelper(Context context) {
        
        super(context, DATABASE_NAME, DATABASE_VERSION, dbClasses);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        // Only version 2 gets the Promo table here; a failure is logged, and the base upgrade
        // still runs.
        switch (oldVersion) {
        case 2:
            try {
                        Promo table = new Promo();
                        table.onCreate(db);
            }
            catch (Exception e) {
                Log.e("HSSNDatabaseHelper", "Failed to create new table MyNewTable", e);
            }
        }
        
        super.onUpgrade(db, oldVersion, newVersion);
    }
}
