package br.com.tallevel.somaseg.supervisor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.tallevel.somaseg.supervisor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tallevel";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.0";
  public static final String URL = "https://www.servidor.example";
  public static final String HOST = "10.0.0.151";
}
