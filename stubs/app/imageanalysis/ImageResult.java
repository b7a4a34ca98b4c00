// Stand-in for an unidentified CameraX type: the value CameraCallbackTask (kind 15) hands to a
// ResultCallback; nothing is read from it.
package app.imageanalysis;

public interface ImageResult {
}
