/*
 * Stand-in for the mobile-ffmpeg library, which no registry here serves: only the member the app
 * reads. The real work is done by Debian's ffmpeg program, see FFmpeg.
 */
package com.arthenica.mobileffmpeg;

public class Config {

    public static final int RETURN_CODE_SUCCESS = 0;
}
