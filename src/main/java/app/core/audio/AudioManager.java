/*
 * Plays audio files through Java Sound clips on a chosen or default output mixer, and keeps a list
 * of what is playing so that it can be stopped. A single instance is created lazily by get(),
 * which on non-macOS systems opens a persistent output line that close() releases. play() opens a
 * clip, sets its gain from a percentage, starts it and records it under an increasing id; a line
 * listener then removes the entry and closes the clip when playback stops. The list is shared by
 * play(), the stop methods and that listener, which all run under the instance's monitor.
 * getOutputDevices() supplies the mixer names that play() accepts as a source.
 */
package app.core.audio;

import app.core.logging.Logger;
import app.utils.OSUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioManager {

    // Singleton
    private static AudioManager instance = null;

    /**
     * Line opened by createAudioDeviceHack() and kept running until close(). It stays null on
     * macOS or when the line could not be obtained.
     */
    private SourceDataLine outputPort = null;
    /**
     * Holds entries for clips started by play(). Entries are removed by the stop listener or by
     * stopAudioWithTag(), or cleared by stopAllAudio().
     */
    private ArrayList<PlayingAudioFileInfo> audioFilesPlaying = new ArrayList<PlayingAudioFileInfo>();
    /**
     * Next id handed out by play(). It is incremented while the instance monitor is held, so ids
     * start at 0 and do not repeat within the instance.
     */
    private long currentId = 0;

    private AudioManager(){}

    /**
     * A second null check under the class lock keeps concurrent first calls from each building an
     * instance. load() runs only in a call that found no instance at the first check.
     */
    public static AudioManager get(){
        if (instance == null) {
            synchronized (AudioManager.class) {
                if (instance == null) {
                    instance = new AudioManager();
                }
            }
            if (instance != null) {
                instance.load();
            }
        }
        return instance;
    }

    private void load() {
        if (!OSUtils.isMacOs()) {
            // Opens an output line that stays open until close() is called.
            createAudioDeviceHack();
        }
    }

    /**
     * Requests a 44.1 kHz, 8-bit, mono, signed, big-endian source line from the default system and
     * starts it without writing any data. Failures are only printed, so afterwards outputPort may
     * be null or obtained but not opened.
     */
    private void createAudioDeviceHack() {
        try {
            AudioFormat format = new AudioFormat(44100, 8, 1, true, true);
            DataLine.Info outputPortInf = new DataLine.Info(SourceDataLine.class, format);

            outputPort = (SourceDataLine) AudioSystem.getLine(outputPortInf);
            outputPort.open();
            outputPort.start();
        } catch (LineUnavailableException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no line was obtained. Clips in the playing list are not touched here.
     */
    public void close() {
        if (outputPort != null) {
            outputPort.stop();
            outputPort.close();
        }
    }

    /**
     * Plays audioFile on the mixer whose name matches source ignoring case. It falls back to the
     * default clip when source is null, blank, "Default" or matches no mixer. Any failure is
     * logged and printed, and then nothing is added to the list.
     */
    public synchronized void play(String audioFile, String source, double volumePercentage, String audioUserId) {
        try {
            AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(new File(audioFile));
            Clip clip = null;

            // Get the audio line device
            if (source != null && !source.isBlank() && !source.equalsIgnoreCase("Default")) {
                Mixer.Info[] infos = AudioSystem.getMixerInfo();
                for (Mixer.Info mi : infos) {
                    if (mi.getName().equalsIgnoreCase(source)) {
                        clip = AudioSystem.getClip(mi);
                        break;
                    }
                }
            }

            // If not found yet, get default one.
            if (clip == null) {
                clip = AudioSystem.getClip();
            }

            // Check if MP3 or other file type
            if (audioFile.endsWith(".mp3")) {
                // The .mp3 test is case-sensitive, so a file ending in .MP3 takes the plain open
                // path below.
                AudioFormat mp3Format = audioInputStream.getFormat();

                // MP3 input is converted to 16-bit signed PCM with the source sample rate, channel
                // count and byte order. The frame size is 2 bytes per channel (4 for stereo), and
                // the frame rate equals the sample rate. If no installed converter supports this,
                // getAudioInputStream throws IllegalArgumentException, which the generic catch
                // logs.
                AudioFormat pcmFormat = new AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED,
                        mp3Format.getSampleRate(),
                        16,
                        mp3Format.getChannels(),
                        (16 * mp3Format.getChannels()) / 8,
                        mp3Format.getSampleRate(),
                        mp3Format.isBigEndian()
                );

                AudioInputStream pcmIn = AudioSystem.getAudioInputStream(pcmFormat, audioInputStream);

                clip.open(pcmIn);
            } else {
                clip.open(audioInputStream);
            }
            // Clip.open has already loaded the audio data, so the file stream can be closed before
            // playback starts.
            audioInputStream.close();

            // Set Volume
            FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            // Converts the percentage to decibels as 20·log10(p/100) and clamps the result to the
            // control's range. 100 gives 0 dB and 50 gives about -6.02 dB. 0 gives negative
            // infinity, which Math.max raises to the control's minimum. A clip without MASTER_GAIN
            // fails in getControl and is logged by the generic catch.
            gainControl.setValue(Math.max(gainControl.getMinimum(), Math.min(gainControl.getMaximum(), 20.0f * (float) Math.log10(volumePercentage * 0.01))));

            // Generate an unique id for this audio file
            final long id = currentId++;

            // Upon stopping playback, clean up file reference and close the line
            clip.addLineListener(e -> {
                // STOP is delivered both when the clip plays to its end and when stop() is called.
                // Because removeAudioFileWithId shares the monitor with play(), a stop that
                // arrives early waits until play() has added the entry.
                if (e.getType() == LineEvent.Type.STOP) {
                    removeAudioFileWithId(id);
                    e.getLine().close();
                }
            });

            // Start
            clip.start();

            // Add to the list
            audioFilesPlaying.add(new PlayingAudioFileInfo(id, audioFile, clip, volumePercentage, audioUserId));
        } catch (UnsupportedAudioFileException | IOException e) {
            Logger.get().logError("Media Playback", "Could not play audio file, info:\nFile: " + audioFile + "\n" +
                    "Source: " + source + "\n" +
                    "Exception type: (UnsupportedAudioFileException, IOException)" + "Error: " + e.getMessage());
            e.printStackTrace();
        } catch (LineUnavailableException e) {
            Logger.get().logError("Media Playback", "Could not play audio file, info:\nFile: " + audioFile + "\n" +
                    "Source: " + source + "\n" +
                    "Exception type: (LineUnavailableException)" + "Error: " + e.getMessage());
            e.printStackTrace();
        } catch(Exception e) {
            // Catches runtime failures such as a missing gain control or an unsupported MP3
            // conversion.
            Logger.get().logError("Media Playback", "Could not play audio file, info:\nFile: " + audioFile + "\n" +
                    "Source: " + source + "\n" +
                    "Exception type: (Exception)" + "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Removes at most one entry, the first with this id, through the iterator so the loop stays
     * valid. An id already cleared by stopAllAudio() or removed by stopAudioWithTag() is simply
     * not found.
     */
    private synchronized void removeAudioFileWithId(long id) {
        for (Iterator<PlayingAudioFileInfo> it = audioFilesPlaying.iterator(); it.hasNext();) {
            PlayingAudioFileInfo info = it.next();
            if (info.getId() == id) {
                System.err.println("(AudioManager) - Removing audio file: " + info.getFile());
                it.remove();
                return;
            }
        }
    }

    /**
     * Returns the names of mixers that can supply a SourceDataLine, skipping those whose trimmed
     * description is "Port Mixer" ignoring case. It does not use the playing list and is not
     * synchronized.
     */
    public ArrayList<String> getOutputDevices() {

        ArrayList<String> result = new ArrayList<String>();

        Mixer.Info[] infos = AudioSystem.getMixerInfo();
        Line.Info li = new Line.Info(SourceDataLine.class);

        for (Mixer.Info mi : infos) {

            // Only mixers that support output lines, excluding port mixers.
            Mixer mixer = AudioSystem.getMixer(mi);
            if (mixer.isLineSupported(li) && !mi.getDescription().trim().equalsIgnoreCase("Port Mixer")) {
                result.add(mi.getName());
            }
        }

        return result;
    }

    /**
     * With a tag, stops and removes only the entries whose tag equals it ignoring case. With null,
     * every clip is stopped and the list cleared. stopAudioWithTag then runs over the now empty
     * list.
     */
    public synchronized void stopAllAudio(String tag) {
        if (tag == null) {
            stopAllAudio();
        }
        stopAudioWithTag(tag);
    }

    /**
     * Stops each clip and ignores any exception, so one failing clip does not keep the rest
     * playing. Then it clears the whole list, so the stop listeners later find no matching id.
     */
    private void stopAllAudio() {
        for (Iterator<PlayingAudioFileInfo> it = audioFilesPlaying.iterator(); it.hasNext();) {
            try {
                PlayingAudioFileInfo info = it.next();
                if (info.getRef() != null) {
                    System.err.println("(AudioManager) - Stopping audio file (all): " + info.getFile());
                    info.getRef().stop();
                }
            } catch (Exception e) {}
        }
        audioFilesPlaying.clear();
    }

    /**
     * Entries with a null clip reference stay in the list. An exception from any entry, such as a
     * null tag, is swallowed and the loop moves on to the next entry.
     */
    private void stopAudioWithTag(String tag) {
        for (Iterator<PlayingAudioFileInfo> it = audioFilesPlaying.iterator(); it.hasNext();) {
            PlayingAudioFileInfo info = it.next();
            try {
                if (info.getRef() != null) {
                    if (info.getTag().equalsIgnoreCase(tag)) {
                        System.err.println("(AudioManager) - Stopping audio file (based on tag): " + info.getFile());
                        info.getRef().stop();
                        it.remove();
                    }
                }
            } catch (Exception e) {}
        }
    }

}
