/*
 * Which camera source the fragment drives: none, USB or built-in.
 */
package app.galneto;

/**
 * 摄像头连接模式。
 */
public enum ConnectionMode {
    NONE,
    USB,
    BUILTIN
}
