package com.belmeno.mgpa.utils;

import java.io.File;

/**
 * Turns a path the game passes into the absolute path of an existing file, or "" when no file is
 * there.
 */
public final class PathResolver {

    private PathResolver() {
    }

    public static String resolve(String path) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        File file = new File(path);
        return file.isFile() ? file.getAbsolutePath() : "";
    }
}
