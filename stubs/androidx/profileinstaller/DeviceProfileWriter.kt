// Stand-in for profileinstaller's DeviceProfileWriter: only the hand-off of a result to its
// diagnostics callback.
package androidx.profileinstaller

class DeviceProfileWriter(@JvmField val diagnostics: ProfileInstaller.DiagnosticsCallback) {
    companion object {
        @JvmStatic
        fun a(writer: DeviceProfileWriter, code: Int, data: Any?) {
            writer.diagnostics.onResultReceived(code, data)
        }
    }
}
