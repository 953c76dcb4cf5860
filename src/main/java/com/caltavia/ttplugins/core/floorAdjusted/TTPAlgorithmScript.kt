/*
 * Runs a JavaScript function from an asset file under Rhino and delivers its result back to the
 * main looper. Each call reads the source lazily, evaluates it in a fresh scope, converts the
 * Kotlin arguments into JS values, calls the named function and turns its result into org.json
 * values. All instances share one worker thread, so calls from every script run strictly in order.
 */
package com.caltavia.ttplugins.core.floorAdjusted

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.json.JSONTokener
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.json.JsonParser
import java.util.concurrent.Executors
import org.mozilla.javascript.Context as JsContext

/**
 * A floor algorithm file (a path in the app's assets) run by Rhino, interpreted as Android needs. Calls
 * run one at a time on a thread of their own; each result reaches its callback on the main looper.
 */
internal class TTPAlgorithmScript(context: Context, private val path: String) {

    companion object {
        /**
         * One executor per process, not per script, so a slow call delays every other script's
         * calls. The thread is a daemon, so it never keeps the process alive.
         */
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "TTPAlgorithmScript").apply { isDaemon = true } }
    }

    private val assets = context.assets
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read on the first call, on the worker thread, and then reused for every later call.
     */
    private val source: String by lazy { assets.open(path).bufferedReader().use { it.readText() } }

    /**
     * Calls the file's function [name] with the values [args] gives (on the script's thread; a String
     * passes as a string, any other value as the JSON it prints) and hands on its result as JSON: a
     * JSONObject, a Number, ..., or null for null or undefined.
     */
    fun call(name: String, args: () -> List<Any>, callback: (Any?) -> Unit) {
        // The argument lambda runs here on the worker, so values such as the history are taken
        // when the call starts rather than when it was queued.
        executor.execute {
            val result = run(name, args())
            mainHandler.post { callback(result) }
        }
    }

    private fun run(name: String, args: List<Any>): Any? {
        val cx = JsContext.enter()
        try {
            // Level -1 makes Rhino interpret the script instead of generating JVM bytecode, which
            // Android cannot load.
            cx.optimizationLevel = -1
            val scope = cx.initStandardObjects()
            // The whole file is evaluated again on every call into a new scope, so no JS state
            // carries over between calls.
            cx.evaluateString(scope, source, path, 1, null)
            // Strings are passed as they are because parseValue("unitA") is not valid JSON. Other
            // values go through their toString: a JSONArray history becomes a JS array, and a
            // Double 2.5 becomes the JS number 2.5.
            val jsArgs = args.map { if (it is String) it else JsonParser(cx, scope).parseValue(it.toString()) }
            val result = (scope.get(name, scope) as Function).call(cx, scope, scope, jsArgs.toTypedArray())
            // stringify yields Undefined rather than a String for an undefined result, so the cast
            // fails and null is returned.
            val json = NativeJSON.stringify(cx, scope, result, null, null) as? String ?: return null
            // {"adUnit":"a"} becomes a JSONObject and 1.5 becomes a Number. The text "null"
            // becomes JSONObject.NULL, which is mapped to Kotlin null.
            return JSONTokener(json).nextValue().takeUnless { it == JSONObject.NULL }
        } finally {
            // Must pair with enter on the same thread, including when the script throws.
            JsContext.exit()
        }
    }
}
