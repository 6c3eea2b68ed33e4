package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The GPS fixes recorded on this phone, kept until the tracking API has accepted them. */
public final class PointDatabase extends SQLiteOpenHelper {
    public PointDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,
                         int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE points (client_id TEXT PRIMARY KEY, trip_id TEXT NOT NULL,"
                + " latitude REAL NOT NULL, longitude REAL NOT NULL, speed_kph REAL, heading REAL,"
                + " accuracy_m REAL, recorded_at TEXT NOT NULL, offline INTEGER NOT NULL,"
                + " sequence_no INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one.
    }

    /** The number of the trip's points not yet accepted by the server. */
    public int countPending(String tripId) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "points",
                "trip_id=? AND synced=0", new String[]{tripId});
    }

    /** The trip's points not yet accepted by the server, lowest sequence number first. */
    public static ArrayList pendingPoints(PointDatabase db, String tripId) {
        ArrayList points = new ArrayList();
        try (Cursor c = db.getReadableDatabase().query("points",
                new String[]{"client_id", "latitude", "longitude", "speed_kph", "heading",
                    "accuracy_m", "recorded_at", "offline", "sequence_no"},
                "trip_id=? AND synced=0", new String[]{tripId}, null, null, "sequence_no")) {
            while (c.moveToNext()) {
                points.add(new LocationPoint(c.getString(0), c.getDouble(1), c.getDouble(2),
                        c.isNull(3) ? null : c.getDouble(3), c.isNull(4) ? null : c.getDouble(4),
                        c.isNull(5) ? null : c.getDouble(5), c.getString(6), c.getInt(7) != 0,
                        c.getLong(8)));
            }
        }
        return points;
    }

    /** Marks the points with these client ids as accepted by the server. */
    public void markSynced(List clientIds) {
        if (clientIds.isEmpty()) {
            return;
        }
        String[] args = new String[clientIds.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = (String) clientIds.get(i);
        }
        String marks = String.join(",", Collections.nCopies(args.length, "?"));
        getWritableDatabase().execSQL(
                "UPDATE points SET synced=1 WHERE client_id IN (" + marks + ")", args);
    }
}
