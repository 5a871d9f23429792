package unnamed;

/**
 * BCG data frame of the binary protocol: timestamp, heart rate, respiration
 * rate, relative stroke volume, HRV, signal strength, status and three
 * beat-to-beat values.
 */
public final class DataFrame {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
    public int sixth;
    public int seventh;
    public int eighth;
    public int ninth;
    public int tenth;
}
