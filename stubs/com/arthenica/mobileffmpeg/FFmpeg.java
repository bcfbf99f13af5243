/*
 * Stand-in for the mobile-ffmpeg library, which no registry here serves: only the members the app
 * calls. Each run hands its arguments to Debian's ffmpeg program and returns its exit code.
 */
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    private static volatile Process running;

    /**
     * Runs ffmpeg on one command string: a space splits arguments and double quotes are dropped,
     * and pipe:N, an open descriptor N of this process, becomes a path ffmpeg can open.
     */
    public static int execute(String command) {
        List<String> arguments = new ArrayList<>(List.of("ffmpeg", "-nostdin"));
        for (String argument : command.split(" ")) {
            if (!argument.isEmpty()) {
                arguments.add(argument.replace("\"", "")
                        .replaceFirst("^pipe:(\\d+)$", "/proc/" + ProcessHandle.current().pid() + "/fd/$1"));
            }
        }
        try {
            running = new ProcessBuilder(arguments).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return running.waitFor();
        } catch (IOException | InterruptedException e) {
            return 1;
        } finally {
            running = null;
        }
    }

    /** Ends the running ffmpeg; its pending execute then returns a code other than success. */
    public static void cancel() {
        Process process = running;
        if (process != null) {
            process.destroyForcibly();
        }
    }
}
