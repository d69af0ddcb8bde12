package nornelin.media;

/**
 * Stream volumes; stream type 2 is the music stream and flag bit 1 asks to show the volume UI.
 */
public interface AudioManager {
    int getStreamVolume(int streamType);

    int getStreamMaxVolume(int streamType);

    void setStreamVolume(int streamType, int index, int flags);
}
