package app.albumart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import app.offline.db.DbAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Loopers;
import testing.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtViewTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void showsThePosterScaledInItsRatioClearsOnAFailedUrlAndPrefersThePreCache() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlbumArtView view = new AlbumArtView(activity);
        activity.setContentView(view);
        List<Float> ratios = new ArrayList<>();
        view.setOnAspectRatioCalculatedListener(ratios::add);

        // Unless a comment says otherwise, every URL here is served from the rule's base URL.
        view.setAlbumArt(standIn.baseUrl() + "/files/lecture/poster.png", null, 4, 2);
        Loopers.idleUntil(() -> bitmap(view) != null);
        // The reported ratio is the poster's own 16/9, not the 4/2 passed in.
        assertEquals(List.of(16f / 9), ratios);
        assertEquals(4, bitmap(view).getWidth());
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        // A width of exactly 320 at 16:9 gives 320 × 9 / 16 = 180, even though the height spec
        // asked for exactly 320.
        assertEquals(180, view.getMeasuredHeight());

        // A URL that fails clears the image and tells no ratio.
        view.setAlbumArt(standIn.baseUrl() + "/files/lecture/none.png", null, 4, 2);
        Loopers.idleUntil(() -> bitmap(view) == null);
        // Still one entry, because the failed load reported no ratio.
        assertEquals(1, ratios.size());

        // A URL the server doesn't have is read from the file the SDK pre-cached for it.
        String missing = standIn.baseUrl() + "/files/lecture/gone.png";
        // A real file in the cache dir for the pre-cache row to point at.
        Path cached = Files.copy(Path.of("stubs/standin/files/lecture/poster.png"),
                new File(activity.getCacheDir(), "poster.png").toPath());
        DbAdapter.getInstance(activity).insertPreCache("lecture-1", missing, cached.toString(), "meta", "en", "{}");
        view.setAlbumArt(missing, null, 16, 9);
        Loopers.idleUntil(() -> bitmap(view) != null);
        assertEquals(16, bitmap(view).getWidth());

        // An earlier load that ends after a newer one doesn't replace the newer image.
        Uri slow = Uri.parse("content://albumart/slow");
        CountDownLatch release = new CountDownLatch(1);
        byte[] poster = Files.readAllBytes(cached);
        // Every read waits on the latch, so this load cannot finish until after the newer one has.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(slow, () -> new FilterInputStream(new ByteArrayInputStream(poster)) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return super.read(buffer, offset, length);
            }
        });
        view.setAlbumArt(null, slow, 16, 9);
        view.setAlbumArt(standIn.baseUrl() + "/files/lecture/poster.png", null, 4, 2);
        // The newer poster must be showing before the slow load is let go.
        Loopers.idleUntil(() -> bitmap(view) != null && bitmap(view).getWidth() == 4);
        release.countDown();
        // Gives the released load 500 ms to finish. The newer image must still be the one shown.
        long settled = System.currentTimeMillis() + 500;
        Loopers.idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(4, bitmap(view).getWidth());
    }

    private static Bitmap bitmap(AlbumArtView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
