/*
 * Holds one row of the express table as an immutable value. ExpressRepository.queryRecords builds
 * one for each cursor row, and getDisplayName picks the label shown for it. equals, hashCode and
 * toString cover every column, so two records match only when all stored values do.
 */
package app.express;

import kotlin.io.FilesKt;

import intrinsics.Checks;

import java.io.File;

import text.StringUtils;

public final class ExpressRecord {
    public final String camera;
    /**
     * Local time in the form yyyy-MM-dd HH:mm:ss, as set by insertRecord.
     */
    public final String createTime;
    public final String expressNo;
    /**
     * Preformatted size text from formatFileSize, such as 5.0 MB.
     */
    public final String fileSize;
    public final int category;
    public final String memo;
    /**
     * Row primary key; equals and hashCode read this copy.
     */
    public final long recordId;
    /** recordId under the column's own name, as the row click handler reads it. */
    public final long id;
    /**
     * 0 after insert, 2 after markCleaned, 1 after markDeleted; queryRecords returns only rows in
     * states 0 and 2.
     */
    public final int state;
    /**
     * Length in seconds, written by VideoMetadataUpdater; it stays 0 for images.
     */
    public final int videoLength;
    public final String videoPath;
    /**
     * WIDTHxHEIGHT, such as 1080x1920, or empty when unknown.
     */
    public final String videoSize;

    public ExpressRecord(long id, String expressNo, String videoPath, String videoSize, int videoLength, String camera, String fileSize, int state, String memo, String createTime, int category) {
        this.recordId = id;
        this.id = id;
        this.expressNo = expressNo;
        this.videoPath = videoPath;
        this.videoSize = videoSize;
        this.videoLength = videoLength;
        this.camera = camera;
        this.fileSize = fileSize;
        this.state = state;
        this.memo = memo;
        this.createTime = createTime;
        this.category = category;
    }

    public final String getDisplayName() {
        String str = this.expressNo;
        if (str != null) {
            // A number that StringUtils.isBlank rejects falls through to the file name.
            String name = StringUtils.isBlank(str) ? null : str;
            if (name != null) {
                return name;
            }
        }
        String path = this.videoPath;
        if (path != null) {
            // Only the last extension is dropped, so /d/A1.mp4 gives A1.
            return FilesKt.getNameWithoutExtension(new File(path));
        }
        // When there is neither a usable number nor a path, the label is empty.
        return "";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExpressRecord)) {
            return false;
        }
        ExpressRecord record = (ExpressRecord) obj;
        if (this.recordId != record.recordId) {
            return false;
        }
        if (!Checks.areEqual(this.expressNo, record.expressNo)) {
            return false;
        }
        if (!Checks.areEqual(this.videoPath, record.videoPath)) {
            return false;
        }
        if (!Checks.areEqual(this.videoSize, record.videoSize)) {
            return false;
        }
        if (this.videoLength != record.videoLength) {
            return false;
        }
        if (!Checks.areEqual(this.camera, record.camera)) {
            return false;
        }
        if (!Checks.areEqual(this.fileSize, record.fileSize)) {
            return false;
        }
        if (this.state != record.state) {
            return false;
        }
        if (!Checks.areEqual(this.memo, record.memo)) {
            return false;
        }
        if (!Checks.areEqual(this.createTime, record.createTime)) {
            return false;
        }
        return this.category == record.category;
    }

    @Override
    public int hashCode() {
        long j = this.recordId;
        // Folds the 64-bit id into an int by XORing its two halves, as Long.hashCode does.
        int result = (int) (j ^ (j >>> 32));
        // Each later field multiplies the result by 31 and adds its own hash, with null counting
        // as 0. The field list must match equals so that equal records hash alike.
        result = result * 31 + (this.expressNo == null ? 0 : this.expressNo.hashCode());
        result = result * 31 + (this.videoPath == null ? 0 : this.videoPath.hashCode());
        result = result * 31 + (this.videoSize == null ? 0 : this.videoSize.hashCode());
        result = result * 31 + this.videoLength;
        result = result * 31 + (this.camera == null ? 0 : this.camera.hashCode());
        result = result * 31 + (this.fileSize == null ? 0 : this.fileSize.hashCode());
        result = result * 31 + this.state;
        result = result * 31 + (this.memo == null ? 0 : this.memo.hashCode());
        result = result * 31 + (this.createTime != null ? this.createTime.hashCode() : 0);
        return result * 31 + this.category;
    }

    @Override
    public String toString() {
        return "ExpressRecord(" + "id=" + this.recordId + ", expressNo=" + this.expressNo + ", videoPath=" + this.videoPath + ", videoSize=" + this.videoSize + ", videoLength=" + this.videoLength + ", camera=" + this.camera + ", fileSize=" + this.fileSize + ", state=" + this.state + ", memo=" + this.memo + ", createTime=" + this.createTime + ", category=" + this.category + ")";
    }
}
