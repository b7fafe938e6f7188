// Stand-in for the unserved file-picker library (me.rosuh.filepicker): one listed file or folder.
package me.rosuh.filepicker.bean;

import java.io.File;

public class FileItemBeanImpl {
    private final File file;

    public FileItemBeanImpl(File file) {
        this.file = file;
    }

    public boolean isDir() {
        return file.isDirectory();
    }

    public String getFileName() {
        return file.getName();
    }

    public String getFilePath() {
        return file.getAbsolutePath();
    }
}
