/*
 * Creates and versions the SQLite database "sound_control.db" with a single table, mytable, of
 * per-package sound settings: a package name, a volume switch, seven check and seven volume
 * columns, and sound-mode and muon-mode switches with their values, all required.
 */
package jp.gartenia.android.volumecontrolpro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SoundControlDbHelper extends SQLiteOpenHelper {
    public SoundControlDbHelper(Context context) {
    super(context, "sound_control.db", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table mytable ( _id integer primary key autoincrement, " +
                "package_name text not null, " +
                "volume_switch integer not null, " +
                "check1 integer not null, " +
                "check2 integer not null, " +
                "check3 integer not null, " +
                "check4 integer not null, " +
                "check5 integer not null, " +
                "check6 integer not null, " +
                "check7 integer not null, " +
                "volume1 integer not null , " +
                "volume2 integer not null , " +
                "volume3 integer not null , " +
                "volume4 integer not null , " +
                "volume5 integer not null , " +
                "volume6 integer not null , " +
                "volume7 integer not null, " +
                "sound_mode_switch integer not null , " +
                "sound_mode integer not null, " +
                "muon_mode_switch integer not null , " +
                "muon_mode integer not null );");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade drops mytable and recreates it empty, so every stored row is lost; with
        // version 1 passed in the constructor, this runs only after that number is raised.
        db.execSQL("drop table mytable;");
        onCreate(db);
    }
}
