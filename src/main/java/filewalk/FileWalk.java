/*
 * Builds the walk once in the constructor and hands out its iterator. Each call to iterator starts
 * a fresh lazy pass, and directories are reached before the entries inside them.
 */
package filewalk;

import java.io.File;
import java.util.Iterator;

import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;

/** kotlin.io.FileTreeWalk: File.walk(), top-down over start and everything below it. */
public final class FileWalk implements Iterable<File> {
    public final File start;
    public final FileTreeWalk walk;

    public FileWalk(File start) {
        this.start = start;
        this.walk = FilesKt.walk(start, FileWalkDirection.TOP_DOWN);
    }

    @Override
    public Iterator<File> iterator() {
        return walk.iterator();
    }
}
