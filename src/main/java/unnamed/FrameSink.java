package unnamed;

/**
 * Takes the bytes that a LineSource receives once it is set as its sink.
 */
public interface FrameSink {

    /**
     * @param data   received bytes
     * @param length number of valid bytes in data
     */
    void onData(byte[] data, int length);
}
