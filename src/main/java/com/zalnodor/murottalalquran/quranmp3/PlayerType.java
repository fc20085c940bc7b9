/*
 * A stored value stays readable only while its constant keeps the same name.
 */
package com.zalnodor.murottalalquran.quranmp3;

/**
 * How an uncached remote track is played: streamed from its URL, or downloaded first and then
 * played. Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
