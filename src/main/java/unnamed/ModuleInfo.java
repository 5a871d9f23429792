package unnamed;

/**
 * Version information that the BCG module reports.
 */
public final class ModuleInfo {
    final int versionMajor;
    final int versionMinor;
    final int buildNumber;

    /**
     * @param device the device that received the information
     * @param versionMajor major version
     * @param versionMinor minor version
     * @param buildNumber build number
     */
    public ModuleInfo(BcgDevice device, int versionMajor, int versionMinor, int buildNumber) {
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.buildNumber = buildNumber;
    }
}
