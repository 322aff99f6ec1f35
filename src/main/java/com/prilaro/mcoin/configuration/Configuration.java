package com.prilaro.mcoin.configuration;

/**
 * Contains configuration constants such as the library package name.
 */
public class Configuration {
    /**
     * Used as the prefix for every extra and argument key.
     */
    public static final String PACKAGE_NAME = "com.prilaro.mcoin";
}
