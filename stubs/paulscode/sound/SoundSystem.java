// Stand-in for paulscode SoundSystem as Minecraft 1.12.2 bundles it (no registry serves it): only what the mod calls.
package paulscode.sound;

import java.util.HashMap;
import java.util.Map;
import javax.sound.sampled.AudioFormat;

// Keeps its sources and their state; no audio is produced.
public class SoundSystem {
    private static final class Source {
        boolean playing;
        float x, y, z, volume = 1.0F, distOrRoll;
        long bytesQueued;
    }

    private final Map<String, Source> sources = new HashMap<>();

    /**
     * The format, priority and attModel arguments are ignored here, though paulscode opens the
     * stream with them.
     */
    public synchronized void rawDataStream(AudioFormat format, boolean priority, String sourcename, float x, float y,
            float z, int attModel, float distOrRoll) {
        Source s = new Source();
        s.x = x;
        s.y = y;
        s.z = z;
        s.distOrRoll = distOrRoll;
        sources.put(sourcename, s);
    }

    public synchronized int feedRawAudioData(String sourcename, byte[] buffer) {
        Source s = sources.get(sourcename);
        if (s != null) s.bytesQueued += buffer.length;
        return 0;
    }

    /**
     * This state changes at once here, while paulscode runs its commands on its own thread.
     */
    public synchronized void play(String sourcename) {
        Source s = sources.get(sourcename);
        if (s != null) s.playing = true;
    }

    public synchronized boolean playing(String sourcename) {
        Source s = sources.get(sourcename);
        return s != null && s.playing;
    }

    public synchronized void stop(String sourcename) {
        Source s = sources.get(sourcename);
        if (s != null) s.playing = false;
    }

    public synchronized void removeSource(String sourcename) {
        sources.remove(sourcename);
    }

    public synchronized void setPosition(String sourcename, float x, float y, float z) {
        Source s = sources.get(sourcename);
        if (s != null) {
            s.x = x;
            s.y = y;
            s.z = z;
        }
    }

    public synchronized void setDistOrRoll(String sourcename, float dist) {
        Source s = sources.get(sourcename);
        if (s != null) s.distOrRoll = dist;
    }

    public synchronized void setVolume(String sourcename, float value) {
        Source s = sources.get(sourcename);
        if (s != null) s.volume = value;
    }
}
