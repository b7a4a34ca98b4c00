/*
 * Takes a single iterator from the walk at construction and forwards hasNext and next to it, so
 * one instance makes one pass; remove keeps Iterator's default, which throws.
 */
package filewalk;

import java.io.File;
import java.util.Iterator;

/** The iterator of a kotlin.io.FileTreeWalk. */
public final class FileWalkIterator implements Iterator<File> {
    public final Iterator<File> delegate;

    public FileWalkIterator(FileWalk walk) {
        this.delegate = walk.iterator();
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public File next() {
        return delegate.next();
    }
}
