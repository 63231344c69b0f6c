package com.ibm.speech.recognition;

/**
 * Compared by exact string equality with the native library's version at load time.
 */
class Version
{
    static String version = "1.0.0.13"; // must match the native library version
}
