package app.galneto;

/**
 * 拍摄模式：录像 / 拍照。
 */
public enum CaptureMode {
    /**
     * Declaration order fixes ordinal(): RECORD is 0, PHOTO is 1.
     */
    RECORD,
    PHOTO
}
