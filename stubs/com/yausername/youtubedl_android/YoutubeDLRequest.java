// Stand-in for the unserved youtubedl-android engine: a request, i.e. the URL (may be empty) and
// the command arguments; for executeForTiny the only command is the request JSON file's path.
package com.yausername.youtubedl_android;

import java.util.ArrayList;
import java.util.List;

public class YoutubeDLRequest {
    private final String url;
    private final List<String> commands = new ArrayList<>();

    public YoutubeDLRequest(String url) {
        this.url = url;
    }

    public YoutubeDLRequest addCommands(List<String> commands) {
        this.commands.addAll(commands);
        return this;
    }

    List<String> getCommands() {
        return commands;
    }
}
