package com.sylator.santa;

import com.sylator.santa.core.DataAccess;

import java.io.File;

/**
 * A new, empty database where the program keeps it: Db/SANTA.db beside the jar under test.
 */
public class TestDb {

    public static DataAccess fresh() throws Exception {
        File jar = new File(DataAccess.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String name : new String[]{"SANTA.db", "SANTA.db-wal", "SANTA.db-shm"}) {
            new File(jar.getParentFile(), "Db/" + name).delete();
        }
        return new DataAccess();
    }
}
