package ru.caltebex.gps;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.caltebex.gps.tracker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tracker";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.4";
  public static final String GPS_RECEIVER = "https://gps.tracker-service.example";
  public static final String MANAGER_URL = "https://manager.tracker-service.example:18463/guide/gps-manager/";
}
