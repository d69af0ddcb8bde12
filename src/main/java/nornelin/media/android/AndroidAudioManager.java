package nornelin.media.android;

import android.content.Context;

import nornelin.media.AudioManager;

/**
 * Only nornelin stream type 2 is passed to Android, as STREAM_MUSIC; all other stream types never
 * reach the platform.
 */
public class AndroidAudioManager implements AudioManager {

    private final android.media.AudioManager audioManager;

    public AndroidAudioManager(final Context context){
        this.audioManager = (android.media.AudioManager) context.
            getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int getStreamVolume(final int streamType){
        // only the music stream (type 2) is mapped to Android
        if(streamType == 2){
            return this.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        } else {
            // Stream types other than 2 report volume 0 instead of failing.
            return 0;
        }
    }

    @Override
    public int getStreamMaxVolume(final int streamType){
        if(streamType == 2){
            return this.audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        } else {
            return 0;
        }
    }

    @Override
    public void setStreamVolume(int streamType, final int index, final int flags){
        if(streamType == 2){
            streamType = android.media.AudioManager.STREAM_MUSIC;
        } else {
            // Stream types other than 2 return without changing any device volume.
            return;
        }
        // Only flag bit 1 is translated; any other bits in flags are dropped.
        int newFlags = 0;
        // flag bit 1 maps to Android's show-UI flag
        if ((flags & 1)!= 0){
            newFlags = newFlags | android.media.AudioManager.FLAG_SHOW_UI;
        }
        this.audioManager.setStreamVolume(streamType, index, newFlags);
    }

}
