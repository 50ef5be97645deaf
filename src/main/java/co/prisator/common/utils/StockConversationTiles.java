/*
 * Ships a fixed set of stock conversation icons and copies them to disk when needed. Each Tile
 * pairs a drawable resource id with a name and a file path derived from that name. init copies any
 * tile whose file is missing, and getResIds returns the ids in TILES order.
 */
package co.prisator.common.utils;

import android.content.Context;

import co.prisator.common.R;
import co.prisator.common.models.Conversation;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StockConversationTiles {

    private static final Logger Log = LoggerFactory.getLogger(StockConversationTiles.class);

    /**
     * Array order is the order getResIds reports. Each tile's path is computed when this array is
     * built, on first use of the class.
     */
    public static final Tile[] TILES =
    {
        new Tile(R.drawable.ic_beachball_150x150, "ic_beachball"),
        new Tile(R.drawable.ic_flipflips_150x150, "ic_flipflops"),
        new Tile(R.drawable.ic_flowers_150x150, "ic_flowers"),
        new Tile(R.drawable.ic_seagull_150x150, "ic_seagull"),
        new Tile(R.drawable.ic_sun_150x150, "ic_sun"),
        new Tile(R.drawable.ic_turtles_150x150, "ic_turtles"),
        new Tile(R.drawable.ic_school_of_fish_150x150, "ic_school_of_fish"),
        new Tile(R.drawable.ic_sun_and_sea_150x150, "ic_sun_and_sea"),
        new Tile(R.drawable.ic_palm_and_umbrella_15x150, "ic_palm_and_umbrella"),
    };

    public static void init(final Context context) {
        for (Tile t : TILES) {
            // The try sits inside the loop, so a failure on one tile is logged and the remaining
            // tiles are still copied.
            try {
                final String dstPath = Conversation.getIconPath(t.name);
                // Existing files are left untouched, so repeated init calls only fill in missing
                // icons.
                if (!new File(dstPath).exists()) {
                    FileUtils.copyRawResourceToFile(t.resId, dstPath, context);
                }
            } catch (Throwable e) {
                Log.error("Failed to copy " + t.name + " because " + e.getMessage(), e);
            }
        }
    }

    public static int[] getResIds() {
        final int[] out = new int[TILES.length];

        for (int i = 0; i < TILES.length; i++) {
            out[i] = TILES[i].resId;
        }

        return out;
    }

    public static class Tile {
        public final String name;
        public final String path;
        public final int resId;

        public Tile(final int resId, final String name) {
            this.resId = resId;
            this.name = name;
            path = Conversation.getIconPath(name);
        }
    }
}
