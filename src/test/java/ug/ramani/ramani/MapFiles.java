package ug.ramani.ramani;

import android.media.RingtoneManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper: one external storage folder for the whole run (the app keeps paths under it in
 * static fields), and the map data made by stubs/mapdata/make.sh copied where MainActivity
 * downloads it.
 */
final class MapFiles {

    static final Path OUT = Paths.get("stubs/mapdata/out").toAbsolutePath();
    static final Path STORAGE = Paths.get("target/sdcard").toAbsolutePath();
    static final String[] NAMES = {"uganda.map", "names", "properties", "locationIndex", "geometry",
            "nodes", "edges", "location_index", "txmp", "readme.txt"};

    private MapFiles() {
    }

    /**
     * Points external storage at the fixed folder and empties vetmp/r1ds; the device also has its
     * notification sound.
     */
    static File emptyFolder() throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        File folder = new File(Environment.getExternalStorageDirectory(), "vetmp/r1ds");
        folder.mkdirs();
        for (File f : folder.listFiles()) {
            f.delete();
        }
        return folder;
    }

    /** As if all ten files had been downloaded. */
    static File install() throws IOException {
        File folder = emptyFolder();
        for (String name : NAMES) {
            Files.copy(OUT.resolve(name), folder.toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        return folder;
    }
}
