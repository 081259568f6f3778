package com.dorsavia.passenger.storage;

import org.mapdb.StoreDirect;
import org.mapdb.StoreWAL;

import java.io.File;

/**
 * The files of a MapDB file database: the file itself and its data and transaction-log files beside it.
 */
final class DatabaseFiles {
    private DatabaseFiles() {
    }

    /** Deletes the database file and the files beside it. */
    static void delete(File dbFile) {
        // The return values are ignored, so a missing file, such as an absent transaction log, is
        // no error.
        dbFile.delete();
        // The companion files are named by appending MapDB's extensions to the full database path.
        new File(dbFile.getPath() + StoreDirect.DATA_FILE_EXT).delete();
        new File(dbFile.getPath() + StoreWAL.TRANS_LOG_FILE_EXT).delete();
    }
}
