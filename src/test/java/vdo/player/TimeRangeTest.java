package vdo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeRangeTest {

    /** The licence response's resume range reaches the player as a parcelled intent extra. */
    @Test
    public void resumeRangeSurvivesTheBroadcastParcel() {
        Intent sent = new Intent().putExtra("resume", new TimeRange(1500L, 30L));
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewound so the intent is read from the start of what was written.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Without this loader the TimeRange extra cannot be unparcelled.
        received.setExtrasClassLoader(TimeRange.class.getClassLoader());

        TimeRange range = received.getParcelableExtra("resume");
        assertEquals(1500L, range.start);
        assertEquals(30L, range.end);
        assertTrue(range.enabled);
        // The two-value constructor enables the range; the empty one leaves it off.
        assertFalse(new TimeRange().enabled);
        parcel.recycle();
    }
}
