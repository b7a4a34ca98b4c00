/*
 * Two callbacks: one signals compression, the other reports an integer result with an optional
 * Serializable error.
 */
package results;

import java.io.Serializable;

/** profileinstaller's ProfileInstaller.DiagnosticsCallback as TaggedHandler overrides it. */
public interface ResultHandler {
    void onDiagnosticCompressed();

    void onInstallResult(int result, Serializable errorOrNull);
}
