/*
 * Finds the cues in a caption file whose text starts with a query, ignoring case. search() checks
 * that a caption is given, then a new thread either reuses the parsed subtitle cached for that URL
 * or loads and parses the file before filtering its cues. Results and errors are both posted to
 * the main looper, so the listener runs on the main thread.
 */
package subtitle

import android.os.Handler
import android.os.Looper
import app.model.Caption
import captions.CaptionListener
import captions.Cue
import captions.SubtitleParser
import dash.Logger
import subtitles.Subtitle
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

internal class CaptionSearch {
    private var logTag = "Caption Search"
    /**
     * Parsed subtitles keyed by file URL string and shared by all search threads; entries are
     * never removed.
     */
    private val cache = ConcurrentHashMap<String, Subtitle>()

    private fun notifyError(e: Exception, listener: CaptionListener) {
        // Any exception other than an unknown host or a malformed URL is reported as a parse
        // failure.
        val error = when (e) {
            is UnknownHostException -> CaptionListener.CaptionError.NETWORK_ERROR
            is MalformedURLException -> CaptionListener.CaptionError.INVALID_FILE_URL
            else -> CaptionListener.CaptionError.UNABLE_TO_PARSE_CAPTION_FILE
        }
        listener.onCaptionError(error)
    }

    private fun startSearch(fileUrl: String, query: String?, listener: CaptionListener) {
        Thread { runSearch(fileUrl, query, listener) }.start()
    }

    private fun runSearch(fileUrl: String, query: String?, listener: CaptionListener) {
        val cues = ArrayList<Cue>()
        if (!cache.containsKey(fileUrl)) {
            val subtitle: Subtitle
            try {
                // Paths without an http(s) scheme are opened as local files
                val url = if (fileUrl.startsWith("https://") || fileUrl.startsWith("http://")) {
                    URL(fileUrl)
                } else {
                    URL("file://$fileUrl")
                }
                // use closes the stream after parsing, even when the parser throws.
                subtitle = url.openStream().use { SubtitleParser().parse(it) }
            } catch (e: Exception) {
                Logger.log(logTag, "Subtitle parser failed with msg:${e.message}")
                Handler(Looper.getMainLooper()).post { notifyError(e, listener) }
                // Returning before the cache write means a failed URL is loaded again on the next
                // search.
                return
            }
            cues.addAll(subtitle.cues)
            cache[fileUrl] = subtitle
        } else {
            cache[fileUrl]?.let { cues.addAll(it.cues) }
        }

        val results = ArrayList<Cue>()
        for (cue in cues) {
            // Cues with null text are skipped; for example, query "He" matches "hello there" but
            // not "say hello".
            val text = cue.text?.lowercase(Locale.getDefault()) ?: continue
            val search = query?.lowercase(Locale.getDefault())
            if (text.startsWith(search.toString())) {
                results.add(cue)
            }
        }

        Handler(Looper.getMainLooper()).post { deliverResults(listener, results) }
    }

    private fun deliverResults(listener: CaptionListener, results: List<Cue>) {
        listener.onCaptionsLoaded(results)
    }

    fun search(caption: Caption?, query: String?, captionSearchResult: CaptionListener) {
        if (caption == null) {
            captionSearchResult.onCaptionError(CaptionListener.CaptionError.CAPTION_NOT_SELECTED)
            return
        }
        // A caption whose url is null starts no search.
        caption.url?.let { startSearch(it, query, captionSearchResult) }
    }
}
