/*
 * Turns a media meta string into a local DASH manifest file and returns a file Uri to it.
 * createManifest takes the "dash" string from MetaParser and writes it under filesDir as <id>.mpd.
 * writeManifestWithHosts then reads that same file back as a DOM, appends a DVB profile to the MPD
 * element, puts a BaseURL per alternate host at the start of the MPD and adds the token query to
 * each Representation's BaseURL before overwriting the file. The two writes share only the file
 * name, so the first must finish before the rewrite reads it. deleteManifestFiles clears every
 * .mpd file in filesDir, not just one id's.
 */
package dash

import android.content.Context
import android.net.Uri
import fetch.MetaParser
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Writes a DASH manifest (.mpd) built from the media meta into the app's files directory.
 */
abstract class DashManifest {
    companion object {
        @JvmStatic
        fun createDashUri(context: Context, channelId: String, sourceMeta: String, tokenQuery: String?): Uri? {
            // The channel id is the file name stem, so a repeat call for the same channel
            // overwrites its earlier manifest.
            return createManifest(context, channelId, sourceMeta, tokenQuery)
        }

        /**
         * Deletes the .mpd files in the app's files directory.
         */
        @JvmStatic
        fun removeStaleManifests(context: Context?) {
            deleteManifestFiles(context)
        }

        fun createManifest(context: Context, mediaId: String, meta: String, tokenQuery: String?): Uri? {
            // For mediaId "42" this is "42.mpd" in filesDir; the same name serves both writes and
            // the returned Uri.
            val fileName = "$mediaId.mpd"

            val decoder = MetaParser(meta)
            val manifestString = decoder.decodeMediaString("dash")
            // A null or empty string returns null before any file is written.
            if (manifestString.isNullOrEmpty()) return null

            // The token is later added only when both checks hold.
            val hasToken = TokenChecks.isUsable(tokenQuery) && decoder.isTokenInUrl("dash")

            // Initial write so it can be loaded
            writeFile(context, fileName, manifestString)

            // Read back, inject alt hosts and token, write again
            val altHosts: ArrayList<String> = decoder.altHostUrls
            writeManifestWithHosts(context, fileName, altHosts, tokenQuery, hasToken)

            return Uri.fromFile(File(context.filesDir, fileName))
        }

        fun openManifestReader(fileName: String, context: Context): InputStreamReader {
            val file = File(context.filesDir, fileName)
            val fis = FileInputStream(file)
            return InputStreamReader(fis)
        }

        fun serializeDocument(document: Document): String {
            val stringWriter = StringWriter()
            return stringWriter.use {
                val transformer = TransformerFactory.newInstance().newTransformer()
                transformer.transform(DOMSource(document), StreamResult(stringWriter))
                stringWriter.toString()
            }
        }

        fun deleteManifestFiles(context: Context?) {
            // A null context or an unlistable directory returns without deleting anything; the
            // result of each delete is ignored.
            val dir = context?.filesDir ?: return
            val files = dir.listFiles() ?: return
            for (f in files) {
                val name = f.name
                if (name.endsWith(".mpd")) {
                    f.delete()
                }
            }
        }

        fun writeFile(context: Context, fileName: String, content: String?) {
            val file = File(context.filesDir, fileName)
            val fos = FileOutputStream(file)
            val bytes = content?.toByteArray(Charsets.UTF_8)
            fos.write(bytes)
            fos.close()
        }

        fun writeManifestWithHosts(
            context: Context,
            fileName: String,
            altHosts: ArrayList<String>,
            tokenQuery: String?,
            hasToken: Boolean
        ) {
            val docBuilderFactory = DocumentBuilderFactory.newInstance()
            // The manifest comes from remote meta; keep external entities out where the parser allows it
            runCatching { docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            val docBuilder: DocumentBuilder? = docBuilderFactory.newDocumentBuilder()
            // The reader opened on the first write's file is closed by use once parsing ends.
            val doc: Document? = openManifestReader(fileName, context).use { docBuilder?.parse(InputSource(it)) }

            val nodeList = doc?.getElementsByTagName("MPD")
            val n = nodeList?.length!!

            if (n > 0 && nodeList != null) {
                // Only the first MPD element is changed; its existing profiles value is kept, with
                // the DVB profile appended after a comma.
                val node = nodeList.item(0) as Element
                val profiles = node.getAttribute("profiles")
                node.setAttribute(
                    "profiles",
                    profiles + ",urn:dvb:dash:profile:dvb-dash:2014"
                )
            }

            if (doc == null) return

            // Hosts are inserted in reverse order, each before the current first child, so the
            // final order matches the list: host 0 first with priority 1, host 1 next with
            // priority 2. The dvb prefix of their priority is declared on the MPD.
            if (altHosts.isNotEmpty()) doc.documentElement.setAttribute("xmlns:dvb", "urn:dvb:dash:dash-extensions:2014")
            for (i in altHosts.indices.reversed()) {
                val baseUrlNode = doc.createElement("BaseURL").apply {
                    var url = altHosts[i]
                    url = "https://$url"
                    textContent = url
                    setAttribute("dvb:priority", "${i + 1}")
                }
                // When the root has no children, item(0) is null and insertBefore appends, so the
                // order still holds.
                doc.documentElement.insertBefore(baseUrlNode, doc.documentElement.childNodes.item(0))
            }

            // The search covers all descendants, and the MPD-level BaseURLs added above sit
            // outside any Representation, so they get no token.
            val representations = doc.getElementsByTagName("Representation")
            for (i in 0 until representations.length) {
                val repNode = representations.item(i) as Element
                // A Representation without a BaseURL element, e.g. one with a segment template,
                // is left as it is.
                val baseUrlEl = repNode.getElementsByTagName("BaseURL").item(0) as Element? ?: continue
                var text = baseUrlEl.textContent
                if (hasToken && tokenQuery != null) {
                    // For a BaseURL of "v/1.mp4" and tokenQuery "abc" this yields
                    // "v/1.mp4?token=abc"; without a token the text is written back unchanged.
                    text += "?token=$tokenQuery"
                }
                baseUrlEl.textContent = text
            }

            val xmlString = serializeDocument(doc)
            // Overwrites the first write, so the Uri returned by createManifest points at the
            // modified manifest.
            writeFile(context, fileName, xmlString)
        }
    }
}
