package app.albumart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.appcompat.widget.AppCompatImageView
import app.offline.db.DbAdapter
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creates a new AlbumArt view
 *
 * @param context The context to create this view in
 */
class AlbumArtView(context: Context) : AppCompatImageView(context) {
    private var onAspectRatioListener: OnAspectRatioListener? = null
    private var imagePath: String? = null
    private var imageUri: Uri? = null
    private var aspectRatio = 1f
    private var loadJob: Job? = null

    companion object

    interface OnAspectRatioListener {
        /**
         * Called when the aspect ratio of the image is known
         *
         * @param aspectRatio The aspect ratio of the image
         */
        fun onAspectRatioCalculated(aspectRatio: Float)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, width: Int, height: Int): Int {
        val photoHeight = options.outHeight
        val photoWidth = options.outWidth
        var inSampleSize = 1

        // Images already within the requested size keep a sample size of 1.
        if (photoHeight > height || photoWidth > width) {
            val halfHeight = photoHeight / 2
            val halfWidth = photoWidth / 2

            // Largest power of two that keeps both dimensions at or above the requested size
            while (halfHeight / inSampleSize >= height && halfWidth / inSampleSize >= width) {
                // A 2000x1000 photo requested at 500x250 gives 4, decoding to 500x250.
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Loads a bitmap from a given [url] or [uri]
     *
     * @param context The context to load the Bitmap in
     * @param url The url to load the Bitmap from
     * @param uri The uri to load the Bitmap from
     * @param width The desired width of the image
     * @param height The desired height of the image
     *
     * @return The loaded Bitmap
     */
    private suspend fun loadBitmap(context: Context, url: String?, uri: Uri?, width: Int, height: Int): Bitmap? = withContext(Dispatchers.IO) {
        try {
            var stream: InputStream? = if (uri != null) {
                context.contentResolver.openInputStream(uri)
            } else {
                with(URL(url).openConnection() as HttpURLConnection) {
                    doInput = true
                    connectTimeout = 2000
                    connect()
                    inputStream
                }
            }

            val imageOptions = BitmapFactory.Options()
            // The first pass reads only the dimensions, so the aspect ratio is known before the
            // full decode.
            imageOptions.inJustDecodeBounds = true
            BitmapFactory.decodeStream(stream, null, imageOptions)
            val ratio = imageOptions.outWidth.toFloat() / imageOptions.outHeight

            // The ratio, the listener and the layout request are set on the main thread, where a
            // load that a newer one cancelled stops.
            withContext(Dispatchers.Main) {
                aspectRatio = ratio
                onAspectRatioListener?.onAspectRatioCalculated(aspectRatio)
                // Re-measure so onMeasure uses the new aspect ratio.
                this@AlbumArtView.requestLayout()
            }

            imageOptions.inSampleSize = calculateInSampleSize(imageOptions, width, height)
            imageOptions.inJustDecodeBounds = false

            // The bounds pass has used up the stream, so it is closed and opened again for the
            // pixel decode.
            stream?.close()

            stream = if (uri != null) context.contentResolver.openInputStream(uri) else URL(url).openStream()
            val bitmap = BitmapFactory.decodeStream(stream, null, imageOptions)

            stream?.close()

            bitmap
        } catch (e: IOException) {
            Log.e("AlbumArtView", Log.getStackTraceString(e))
            null
        }
    }

    /**
     * Loads and displays the given album art from a [url] or [uri]
     *
     * @param url The URL to use for album art display
     * @param uri The URI to use for album art display
     * @param width The desired width of the image
     * @param height The desired height of the image
     */
    fun setAlbumArt(url: String?, uri: Uri?, width: Int, height: Int) {
        // Skip reloading when the same source is requested again; a failed load is tried again.
        if (url == imagePath && uri == imageUri) {
            return
        }

        imagePath = url
        imageUri = uri
        // An earlier load still running is cancelled, so it can't show its image after this one.
        loadJob?.cancel()
        loadJob = GlobalScope.launch {
            val path = DbAdapter.getInstance(context).getPreCacheFilePath(url)
            // A pre-cached file path takes priority over the given uri and the url.
            val cachedUri = if (!path.isNullOrEmpty()) {
                Uri.fromFile(File(path))
            } else {
                uri
            }
            val bitmap = loadBitmap(context, url, cachedUri, width, height)
            withContext(Dispatchers.Main) {
                setImageBitmap(bitmap)
                if (bitmap == null) {
                    imagePath = null
                    imageUri = null
                }
            }
        }
    }

    /**
     * Provides an interface for listening to when aspect ratio information is known
     *
     * @param onAspectRatioCalculated the listener to be called when aspect ratio information is known
     */
    fun setOnAspectRatioCalculatedListener(onAspectRatioCalculated: OnAspectRatioListener) {
        onAspectRatioListener = onAspectRatioCalculated
    }

    /**
     * Sizes the view to fit the image's aspect ratio
     *
     * @param widthMeasureSpec The width measure spec
     * @param heightMeasureSpec The height measure spec
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        val parentAspectRatio = width.toFloat() / height.toFloat()

        // Fit the largest box with the image's ratio inside the given size: 400x400 with a ratio
        // of 2 gives 400x200.
        if (parentAspectRatio > aspectRatio) width =
            (height * aspectRatio).toInt() else height = (width / aspectRatio).toInt()

        setMeasuredDimension(width, height)
    }
}
