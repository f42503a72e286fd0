/*
 * A library row held in memory, all fields final except the id, which LibraryManager.addItem fills
 * in after the insert through the package-private setId. The four is_ fields are 0/1 ints, stored
 * as they are in the table's INTEGER columns.
 */
package unnamed;

/**
 * An entry of the app's library. Origin 0: found by the storage scan; 1: made by the editors.
 */
public class MediaItem {
    public static final int ORIGIN_SCAN = 0;
    public static final int ORIGIN_EDITOR = 1;

    private long id;
    private final String path;
    private final String title;
    private final String artist;
    private final String album;
    private final int isRingtone;
    private final int isAlarm;
    private final int isNotification;
    private final int isMusic;
    private final int origin;

    public MediaItem(String path, String title, String artist, String album, int origin) {
        // New items start with id 0, not yet in the database, and are marked music only: ringtone,
        // alarm and notification 0, music 1.
        this(0, path, title, artist, album, 0, 0, 0, 1, origin);
    }

    public MediaItem(long id, String path, String title, String artist, String album, int isRingtone,
                     int isAlarm, int isNotification, int isMusic, int origin) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.isRingtone = isRingtone;
        this.isAlarm = isAlarm;
        this.isNotification = isNotification;
        this.isMusic = isMusic;
        this.origin = origin;
    }

    public long getId() {
        return id;
    }

    /**
     * Package-private, so only code in this package, such as the library, can give the item its
     * row id.
     */
    void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getIsRingtone() {
        return isRingtone;
    }

    public int getIsAlarm() {
        return isAlarm;
    }

    public int getIsNotification() {
        return isNotification;
    }

    public int getIsMusic() {
        return isMusic;
    }

    public int getOrigin() {
        return origin;
    }
}
