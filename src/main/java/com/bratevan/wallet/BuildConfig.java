package com.bratevan.wallet;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.bratevan.wallet";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "mainnet";

  public static final int VERSION_CODE = 13;

  public static final String VERSION_NAME = "0.9.1";

  public static final boolean USE_TESTNET = false;

  public static final String UPDATE_URL = "https://download.wallet-app.example/android/mainnet.json";
}
