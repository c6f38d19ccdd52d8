// Stand-in for Adjust's LogLevel (outside code that cannot be had here); the spelling is the library's.
package com.adjust.sdk;

public enum LogLevel {
    SUPRESS
}
