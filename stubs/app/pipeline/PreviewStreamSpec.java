// Stand-in for CameraX (not served): the stream specification handed along with a preview output.
package app.pipeline;

public class PreviewStreamSpec {
}
