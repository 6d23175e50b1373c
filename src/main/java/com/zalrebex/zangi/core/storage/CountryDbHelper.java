/*
 * Keeps a local SQLite database whose countries table is filled from CountryRegistry.countries.
 * Fresh installs and upgrades from versions below 2 both create the table and then insert every
 * registry entry, so it matches the registry at that moment; getInstance shares one helper across
 * callers.
 */
package com.zalrebex.zangi.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.core.model.country.Country;

public class CountryDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "zangi_common";
    private static volatile CountryDbHelper instance = null;
    private static volatile Object lock = new Object();

    public CountryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Double-checked locking on the volatile instance; the first caller's context builds the
     * helper, and contexts passed later are ignored.
     */
    public static CountryDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CountryDbHelper(context);
                }
            }
        }
        return instance;
    }


    private void dropCountriesTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS countries");
    }

    private void createCountriesTable(SQLiteDatabase db) {
        // The name column is title, filled from getName; SQLite assigns id.
        db.execSQL("CREATE TABLE " + "countries" + " (" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, iso TEXT, title TEXT, code INT);");

    }

    private void insertCountries(SQLiteDatabase db) {
        // Each registry entry gets its own bound-parameter insert, so duplicate entries become
        // separate rows.
        for (Country country : CountryRegistry.countries) {
            db.execSQL("Insert into countries (iso, title, code) Values (? , ?, ? );",
                    new Object[]{country.getIso(), country.getName(), country.getCode()});
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        createCountriesTable(db);
        insertCountries(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions before 2 get the countries table rebuilt from scratch
        if (oldVersion < 2) {
            // Dropping first is required because the plain CREATE TABLE fails if the table already
            // exists.
            dropCountriesTable(db);
            createCountriesTable(db);
            insertCountries(db);
        }
    }
}
