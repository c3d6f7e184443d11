/*
 * Records the regular files under a directory tree as name, length and modification-time entries,
 * and compares two such recordings to tell whether the tree changed. setOldSnapshot and
 * setNewSnapshot each scan a directory recursively into a DirectorySnapshot. isUnchanged reports
 * false until both snapshots are set. Entries are keyed by bare file name, so among same-named
 * files in different subdirectories only the first one found is kept.
 */
package app.binary;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SnapshotComparator {
    private DirectorySnapshot oldSnapshot = null, newSnapshot = null;

    public SnapshotComparator() {
    }

    /**
     * Every file of the first snapshot must exist in the second one with the same length and modification time.
     */
    private boolean snapshotsMatch(DirectorySnapshot snapshot1, DirectorySnapshot snapshot2) {
        // A missing snapshot or file map counts as a mismatch rather than an error.
        if (snapshot1 ==  null || snapshot1.getFiles() == null || snapshot2 ==  null || snapshot2.getFiles() == null)
            return false;
        Map<String, FileInfo> files1 = snapshot1.getFiles();
        Map<String, FileInfo> files2 = snapshot2.getFiles();
        for (Map.Entry<String, FileInfo> file1 : files1.entrySet()) {
            String fileName1 = file1.getKey();
            FileInfo fileInfo2 = null;
            FileInfo fileInfo1 = file1.getValue();
            // A name absent from the second snapshot means a file was removed or renamed.
            if (files2.containsKey(fileName1)) {
                fileInfo2 = files2.get(fileName1);
                if (fileInfo1.getLength() != fileInfo2.getLength() || fileInfo1.getLastModified() != fileInfo2.getLastModified())
                    return false;
            } else
                return false;
        }
        return true;
    }

    public boolean isUnchanged() {
        // snapshotsMatch only checks that old is contained in new, so the size test catches added
        // files: old {a,b} against new {a,b,c} passes the match but fails 2 != 3.
        return (newSnapshot != null) && (oldSnapshot != null) && (newSnapshot.getFiles().size() == oldSnapshot.getFiles().size()) && snapshotsMatch(oldSnapshot, newSnapshot);
    }

    public void setNewSnapshot(File dir) {
        newSnapshot = new DirectorySnapshot(dir);
    }

    public void setOldSnapshot(File dir) {
        oldSnapshot = new DirectorySnapshot(dir);
    }


    class DirectorySnapshot {
        private Map<String, FileInfo> files = new HashMap<String, FileInfo>();

        DirectorySnapshot(File dir) {
            files.clear();
            scanDirectory(dir);
        }

        private void scanDirectory(File directory) {
            if (directory.isDirectory()) {
                // listFiles yields null when the directory cannot be read, so that subtree then
                // contributes no files.
                File[] files = directory.listFiles();
                if (files == null) {
                    return;
                }
                for (int i = 0; i < files.length; i++) {
                    scanDirectory(files[i]);
                }
            } else if (directory.isFile()) {
                addFile(directory.getName(), directory.length(), directory.lastModified());
            }
        }

        private void addFile(String name, long length, long lastModified) {
            // Empty files and files whose modification time is reported as zero are never
            // recorded, so creating or truncating such a file goes unnoticed.
            if (name == null || name.length() <= 0 || length <= 0 || lastModified <= 0)
                return;
            FileInfo fileInfo = new FileInfo(name, length, lastModified);
            // The first file with a given name wins. Which one is first follows listFiles order,
            // and that order is not guaranteed.
            if (!this.files.containsKey(name))
                this.files.put(name, fileInfo);
        }

        Map<String, FileInfo> getFiles() {
            return this.files;
        }
    }

    class FileInfo {
        private long length;
        private String name;
        private long lastModified;

        FileInfo(String name, long length, long lastModified) {
            this.name = name;
            this.length = length;
            this.lastModified = lastModified;
        }

        long getLastModified() {
            return lastModified;
        }

        long getLength() {
            return length;
        }

    }
}
