/*
 * Provides a Java Sound mixer with one output line that accepts audio and discards it, sleeping as
 * long as playback would take, so MicroEmulator's MIDI player keeps real time without sound
 * hardware. One shared instance serves as both the mixer and its single source line, whatever line
 * is asked for; open and start only flip flags, and the format given at open sets how long each
 * write sleeps.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/* Test stand-in for the phone's speaker: a Java Sound mixer whose one output line drops what it
   is given at the pace it would play, so that MicroEmulator's MIDI player can run on a machine
   with no sound card. Registered in META-INF/services for the tests only. */
public final class SilentLine implements Mixer, SourceDataLine {
    /**
     * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
     */
    private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "drops all sound", "1") {
    };
    private static final SilentLine LINE = new SilentLine();
    /**
     * The default is 44.1 kHz, 16-bit stereo: 4-byte frames, 176400 bytes a second, until open
     * supplies another format.
     */
    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    private boolean open, running;

    public static final class Provider extends MixerProvider {
        public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }
        public Mixer getMixer(Mixer.Info info) { return LINE; }
    }

    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return getSourceLineInfo(null); }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[] {getLineInfo()}; }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    /**
     * True when the requested line class is SourceDataLine or a supertype of it, such as Line or
     * DataLine.
     */
    public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
    public Line getLine(Line.Info info) { return this; }
    public int getMaxLines(Line.Info info) { return 1; }
    public Line[] getSourceLines() { return new Line[] {this}; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { }
    public void unsynchronize(Line[] lines) { }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
    public void open() { open = true; }
    public void open(AudioFormat f) { format = f; open = true; }
    public void open(AudioFormat f, int bufferSize) { open(f); }
    public void close() { open = false; running = false; }
    public boolean isOpen() { return open; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type type) { return false; }
    /**
     * No controls exist, so every request fails with IllegalArgumentException, as the interface
     * has it for unsupported types.
     */
    public Control getControl(Control.Type type) { throw new IllegalArgumentException(type.toString()); }
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }
    /**
     * Sleeps for the playing time of len bytes and reports them all written: 4096 bytes at the
     * default format give 4096000 / 176400, about 23 ms; an interrupt ends the sleep early and
     * keeps the thread's flag set.
     */
    public int write(byte[] b, int off, int len) {
        try {
            Thread.sleep((long) (1000 * len / (format.getFrameSize() * format.getFrameRate())));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return len;
    }
    public void drain() { }
    public void flush() { }
    public void start() { running = true; }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }
    public boolean isActive() { return running; }
    public AudioFormat getFormat() { return format; }
    /**
     * Buffer size and free space stay at 4096, as no data is held.
     */
    public int getBufferSize() { return 4096; }
    public int available() { return 4096; }
    public int getFramePosition() { return 0; }
    public long getLongFramePosition() { return 0; }
    public long getMicrosecondPosition() { return 0; }
    /**
     * Positions stay at 0 and the level at -1, AudioSystem's NOT_SPECIFIED.
     */
    public float getLevel() { return -1; }
}
