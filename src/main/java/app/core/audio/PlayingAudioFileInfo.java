package app.core.audio;

import javax.sound.sampled.Clip;

/** One audio file that AudioManager plays. */
public class PlayingAudioFileInfo {

    private final long id;
    private final String file;
    private final Clip ref;
    private final String tag;

    public PlayingAudioFileInfo(long id, String file, Clip ref, double volumePercentage, String tag) {
        this.id = id;
        this.file = file;
        this.ref = ref;
        this.tag = tag;
    }

    public long getId() {
        return id;
    }

    public String getFile() {
        return file;
    }

    public Clip getRef() {
        return ref;
    }

    /** The audioUserId that the file was played with. */
    public String getTag() {
        return tag;
    }
}
