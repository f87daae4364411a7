// Stand-in for the webview plugin's ResultCompat: the Flutter side's reply, held as a Result.
package io.flutter.plugins.webviewflutter

class ResultCompat<T>(@JvmField val result: Result<T>)
