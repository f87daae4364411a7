// Stand-in for the webview plugin's WebChromeClientProxyApi: only the JavaScript prompt's answer.
package io.flutter.plugins.webviewflutter

import android.webkit.JsPromptResult

class WebChromeClientProxyApi {
    class WebChromeClientImpl {
        companion object {
            // Confirms the prompt with the reply's text, or cancels it when the reply failed.
            @JvmStatic
            fun j(client: WebChromeClientImpl, promptResult: JsPromptResult, reply: ResultCompat<*>) {
                val result = reply.result
                if (result.isSuccess) {
                    promptResult.confirm(result.getOrNull() as String?)
                } else {
                    promptResult.cancel()
                }
            }
        }
    }
}
