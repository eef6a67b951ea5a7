package manifest;

/**
 * Values read from an APK's AndroidManifest.xml. Label and icon path are set only when the
 * manifest holds them as plain strings (a resource reference leaves them null).
 */
public class ApkManifest {
    public String packageName;
    public String versionName;
    public long versionCode;
    public String label;
    public String iconPath;

    public String getPackageName() { return packageName; }
    public String getVersionName() { return versionName; }
    public long getVersionCode() { return versionCode; }
    public String getLabel() { return label; }
    public String getIconPath() { return iconPath; }
}
