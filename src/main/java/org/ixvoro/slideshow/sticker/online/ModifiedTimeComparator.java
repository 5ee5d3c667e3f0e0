/*
 * Orders files by last-modified time in descending order, so sorting a list with this comparator
 * puts the most recent file first.
 */
package org.ixvoro.slideshow.sticker.online;

import java.io.File;
import java.util.Comparator;

import org.ixvoro.slideshow.useless.sticker.IStickerOnline;

public class ModifiedTimeComparator implements Comparator<File>, IStickerOnline {

    public ModifiedTimeComparator() {
    }

    @Override
    public int compare(File f1, File f2) {
        // Newer files sort first. Files with equal times compare as equal.
        if (f1.lastModified() < f2.lastModified()) {
            return 1;
        }

        // For example, times 500 and 300 give -1, so the file at 500 comes first.
        // File.lastModified returns 0 for a missing file, so missing files sort last.
        return f1.lastModified() == f2.lastModified() ? 0 : -1;
    }

    @Override
    public void isa() {

    }

    @Override
    public void isb() {

    }

    @Override
    public void isc() {

    }

    @Override
    public void isoa() {

    }

    @Override
    public void isob() {

    }

    @Override
    public void isoc() {

    }
}
