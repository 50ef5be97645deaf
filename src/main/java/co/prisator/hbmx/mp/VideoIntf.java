/*
 * Reads a video's attributes and commits new ones, limited to the given VideoFields.
 */
package co.prisator.hbmx.mp;

import java.util.HashSet;

public interface VideoIntf {
    VideoAttributes getAttributes();

    void commit(VideoAttributes attributes, HashSet<VideoFields> fields);
}
