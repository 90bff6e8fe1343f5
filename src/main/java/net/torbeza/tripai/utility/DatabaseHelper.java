/*
 * Stores a station app's search history and favorites in one SQLite file, "tour.db", through a
 * single shared helper. getInstance(Context) must run first: it builds the helper and opens the
 * static db handle, which every query and update method then uses. Fresh installs get the
 * version-5 tables from onCreate, while older files are brought forward by onUpgrade's cumulative
 * steps. Each add method deletes any matching row and then inserts it again, so an entry appears
 * once and carries the newest date. The read methods turn rows into booleans or lists and return
 * false or an empty list when a query throws.
 */
package net.torbeza.tripai.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.torbeza.tripai.activity.BaseActivity;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance(Context) call and reused afterwards; later calls ignore
     * their context.
     */
    private static DatabaseHelper mInstance = null;
    /**
     * Opened once, right after mInstance is created, and shared by all instance methods. Until it
     * is set, those methods throw inside their try blocks, log the error, and do nothing or return
     * false or an empty list.
     */
    private static SQLiteDatabase db = null;

    public static DatabaseHelper getInstance(Context context) {
        String name = "tour.db";

        if (DatabaseHelper.mInstance == null) {
            DatabaseHelper.mInstance = new DatabaseHelper(context, name);
            // Opening the database here makes SQLiteOpenHelper run onCreate or onUpgrade at once,
            // before any query method touches the tables.
            if (db == null) {
                db = DatabaseHelper.mInstance.getReadableDatabase();
            }
        }
        return DatabaseHelper.mInstance;
    }


    /**
     * Lets callers without a Context reach the helper, but only after getInstance(Context) has
     * created it; otherwise it throws.
     */
    @SuppressWarnings("unused")
    public static DatabaseHelper getInstance() throws Exception {
        if (DatabaseHelper.mInstance == null) {
            throw new Exception("dataBase didn't has instance");
        }
        return DatabaseHelper.mInstance;
    }

    public SQLiteDatabase getReadableDataBaseInstance() {
        return db;
    }

    private DatabaseHelper(Context context, String name) {
        // Schema version 5. Raising this number makes SQLiteOpenHelper call onUpgrade with the old
        // number on existing files.
        super(context, name, null, 5);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping before each create lets onCreate run on a file that already holds these tables
        // without failing. Fresh installs go straight to the version-5 layout and never run
        // onUpgrade.
        db.execSQL("drop table if exists tb_action;");
        db.execSQL("create table tb_action(" +
                "action_seq INTEGER PRIMARY KEY AUTOINCREMENT," +
                "action_user varchar(255) default ''," +
                "action_lang_id int not null default '0'," +
                "action_id int not null default '0'," +
                "action_desc varchar(255) default ''," +
                "action_timestamp int not null default '0'," +
                "action_app_ver int not null default '10'," +
                "action_user_region int not null default '0'," +
                "city_id INTEGER NOT NULL DEFAULT '0'" +
                ");");

        db.execSQL("drop table if exists tb_history_station");
        db.execSQL("create table tb_history_station(" +
                "date DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "station_id int not null," +
                "map_type int not null" +
                ");");

        db.execSQL("drop table if exists tb_history_path");
        db.execSQL("create table tb_history_path(" +
                "date DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "start_station_id int not null," +
                "end_station_id int not null," +
                "map_type int not null" +
                ");");

        db.execSQL("drop table if exists tb_history_favorite");
        db.execSQL("create table tb_history_favorite(" +
                "date DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "station_id int not null," +
                "map_type int not null" +
                ");");
    }

    /**
     * The steps are cumulative and run in ascending order. A file at version 1 passes through all
     * four blocks, while a file at version 4 runs only the last one.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE tb_favorite ADD COLUMN favorite_select INTEGER NOT NULL DEFAULT '0';");

            String sql = "create table tb_search_word";
            sql += "(";
            sql += "\tsearch_word_seq INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += "\tsearch_word_title VARCHAR(255) NOT NULL DEFAULT '',";
            sql += "\tsearch_word_lat DOUBLE NOT NULL DEFAULT '0',";
            sql += "\tsearch_word_lon DOUBLE NOT NULL DEFAULT '0',";
            sql += "\tsearch_word_poi_id INTEGER NOT NULL DEFAULT '0',";
            sql += "\tsearch_word_destination_title VARCHAR(255) NOT NULL DEFAULT '',";
            sql += "\tsearch_word_destination_lat DOUBLE NOT NULL DEFAULT '0',";
            sql += "\tsearch_word_destination_lon DOUBLE NOT NULL DEFAULT '0',";
            sql += "\tsearch_word_destination_poi_id INTEGER NOT NULL DEFAULT '0',";
            sql += "\tsearch_word_station INTEGER NOT NULL DEFAULT '0',";
            sql += "\tsearch_word_type INTEGER NOT NULL DEFAULT '0'";
            sql += ");";

            db.execSQL(sql);
        }

        if (oldVersion < 3) {
            // Existing rows get city_id 1 in the two updates below, not the column default of 0.
            db.execSQL("ALTER TABLE tb_action ADD COLUMN city_id INTEGER NOT NULL DEFAULT '0';");
            db.execSQL("ALTER TABLE tb_search_word ADD COLUMN city_id INTEGER NOT NULL DEFAULT '0';");
            db.execSQL("UPDATE tb_action SET city_id = 1");
            db.execSQL("UPDATE tb_search_word SET city_id = 1");
        }

        if (oldVersion < 4) {
            // This table holds only the map type and a combined station_line value. Version 5
            // later reads it back into tb_history_station.
            String sql = "create table tb_search_word_new";
            sql += "(";
            sql += "\tsearch_word_seq INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += "\tsearch_word_map_type INTEGER NOT NULL DEFAULT '0',";
            sql += "\tsearch_word_station_line_id INTEGER NOT NULL DEFAULT '0'";
            sql += ");";

            db.execSQL(sql);
        }

        if (oldVersion < 5) {
            // The three history tables are rebuilt from empty here, with the same definitions as
            // in onCreate.
            db.execSQL("drop table if exists tb_history_station");
            db.execSQL("create table tb_history_station(" +
                    "date DATETIME DEFAULT CURRENT_TIMESTAMP," +
                    "station_id int not null," +
                    "map_type int not null" +
                    ");");

            db.execSQL("drop table if exists tb_history_path");
            db.execSQL("create table tb_history_path(" +
                    "date DATETIME DEFAULT CURRENT_TIMESTAMP," +
                    "start_station_id int not null," +
                    "end_station_id int not null," +
                    "map_type int not null" +
                    ");");

            db.execSQL("drop table if exists tb_history_favorite");
            db.execSQL("create table tb_history_favorite(" +
                    "date DATETIME DEFAULT CURRENT_TIMESTAMP," +
                    "station_id int not null," +
                    "map_type int not null" +
                    ");");

            // The upgrade's own db parameter is passed because the static handle may not be
            // assigned yet while the helper is still opening. The table check keeps the copy from
            // failing when the version-4 step never ran.
            if (isTableExists(db, "tb_search_word_new")) {
                // The station id comes from integer division of the stored value, so 92680 / 46340
                // gives 2 and 92700 / 46340 also gives 2. Ordering by search_word_seq keeps the
                // old insertion order, but all copied rows receive the same CURRENT_TIMESTAMP
                // date.
                db.execSQL("INSERT INTO tb_history_station(station_id, map_type) SELECT search_word_station_line_id / 46340, search_word_map_type FROM tb_search_word_new ORDER BY search_word_seq;");
                db.execSQL("DROP TABLE tb_search_word_new");
            }

            db.execSQL("DROP TABLE IF EXISTS tb_search_word");
        }
    }

    public void addHistoryStation(int stationId, int mapType) {
        // Deleting first removes duplicates, so re-adding a station only refreshes its date and
        // moves it to the top of date-ordered lists.
        removeSearchHistoryStation(stationId, mapType);

        try {
            db.execSQL("INSERT INTO tb_history_station (station_id, map_type) VALUES (" + stationId + "," + mapType + ");");
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    public boolean hasHistoryStation(int stationId, int mapType) {
        try {
            // The ids are ints joined into the SQL text, so only numeric values reach the
            // statement.
            Cursor cr = db.rawQuery("SELECT * FROM tb_history_station where station_id = " + stationId + " AND map_type = " + mapType + ";", null);
            try {
                // True when at least one row matches.
                return cr.moveToNext();
            } finally {
                if (cr != null) {
                    cr.close();
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return false;
        }
    }

    @SuppressWarnings("unused")
    public void removeSearchHistoryStation(int stationId, int mapType) {
        try {
            // Removes every row for the pair, including duplicates.
            db.execSQL("delete from tb_history_station where map_type=" + mapType + " and station_id= " + stationId);
        } catch (Exception e) {
            BaseActivity.Log.e(e.getMessage());
        }
    }

    public void addFavoriteStation(int stationId, int mapType) {
        // removeFavoriteStation also clears the station's history row, so adding a favorite drops
        // it from history.
        removeFavoriteStation(stationId, mapType);

        try {
            db.execSQL("INSERT INTO tb_history_favorite (station_id, map_type) VALUES (" + stationId + "," + mapType + ");");
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    public boolean hasFavoriteStation(int stationId, int mapType) {
        try {
            Cursor cr = db.rawQuery("SELECT * FROM tb_history_favorite where station_id = " + stationId + " AND map_type = " + mapType + ";", null);
            try {
                // Matching rows are counted rather than stepped through; any count above zero
                // means the favorite exists.
                if (cr != null && cr.getCount() > 0) {
                    return true;
                }
                return false;
            } finally {
                if (cr != null) {
                    cr.close();
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return false;
        }
    }

    public ArrayList<Integer> getAllBookmarkStation(int mapType) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        try {
            // Returns distinct station ids for one map type. The list is empty when no rows match
            // or the query fails.
            Cursor cr = db.rawQuery("select distinct station_id from tb_history_favorite where map_type= " + mapType + " order by date desc", null);
            try {
                while (cr.moveToNext()) {
                    result.add(cr.getInt(0));
                }
            } finally {
                if (cr != null) {
                    cr.close();
                }
            }
        } catch (Exception e) {
            BaseActivity.Log.e(e.getMessage());
        }
        return result;
    }

    @SuppressWarnings("unused")
    public void removeFavoriteStation(int stationId, int mapType) {
        // A station removed from favorites is also removed from station history.
        removeSearchHistoryStation(stationId, mapType);

        try {
            db.execSQL("delete from tb_history_favorite where map_type=" + mapType + " and station_id= " + stationId);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    public void addSearchHistoryPath(int startStationId, int endStationId, int mapType) {
        // The same remove-then-insert order keeps one row per start, end and map type.
        removeSearchHistoryPath(startStationId, endStationId, mapType);

        try {
            db.execSQL("INSERT INTO tb_history_path (start_station_id, end_station_id, map_type) VALUES (" + startStationId + "," + endStationId + "," + mapType + ");");
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    public boolean hasSearchHistoryPath(int startStationId, int endStationId, int mapType) {
        try {
            // The order of start and end matters, so A→B and B→A are separate entries.
            Cursor cr = db.rawQuery("SELECT * FROM tb_history_path where start_station_id = " + startStationId + " AND end_station_id = " + endStationId + " AND map_type = " + mapType + ";", null);
            try {
                if (cr != null && cr.getCount() > 0) {
                    return true;
                }
                return false;
            } finally {
                if (cr != null) {
                    cr.close();
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return false;
        }
    }

    @SuppressWarnings("unused")
    public void removeSearchHistoryPath(int startStationId, int endStationId, int mapType) {
        try {
            db.execSQL("delete from tb_history_path where map_type=" + mapType + " and start_station_id = " + startStationId + " and end_station_id = " + endStationId);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Merges path and station history for one map type into a single newest-first list.
     */
    public ArrayList<HistoryData> getAllHistoryData(int mapType) {
        ArrayList<HistoryData> result = new ArrayList<>();

        try {
            // The union puts each kind into the same four columns. Station rows use 0 as the
            // second id and carry the tag 'station', while path rows carry 'path'. SQLite's
            // CURRENT_TIMESTAMP text sorts in time order, and rows added in the same second tie.
            Cursor cr =
                    db.rawQuery("select * from (select start_station_id, end_station_id, 'path', date " +
                            "from tb_history_path where map_type= " + mapType + " " +
                            "union all select station_id, 0, 'station', date from tb_history_station " +
                            "where map_type= " + mapType + " ) as t order by t.date desc", null);
            try {
                while (cr.moveToNext()) {
                    // Builds a HistoryData from columns 0 to 2: the first id, the second id and
                    // the kind tag. The date column is used only for ordering.
                    result.add(new HistoryData(cr.getInt(0), cr.getInt(1), cr.getString(2)));
                }
            } finally {
                if (cr != null) {
                    cr.close();
                }
            }
        } catch (Exception e) {
            BaseActivity.Log.e(e.getMessage());
        }

        return result;
    }

    /**
     * Looks the name up in sqlite_master and reports true when any row matches. The cursor is
     * closed even if the query or count throws.
     */
    private boolean isTableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + tableName + "';", null);
            return (cursor != null && cursor.getCount() > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
