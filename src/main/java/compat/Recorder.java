package compat;

/** The recorder type TaggedHandler's getFirstRecorder/getSecondRecorder return (always null there). */
public class Recorder {
}
