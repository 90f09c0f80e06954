// Stand-in for the platform's application metadata cache: an app is known by its number, which serves as its id.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
