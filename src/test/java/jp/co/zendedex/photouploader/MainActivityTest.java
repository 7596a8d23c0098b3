/*
 * Robolectric test that a freshly started main screen, built through its full lifecycle, shows a
 * selected-photo count of zero in its data_num text.
 */
package jp.co.zendedex.photouploader;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startsWithNoPhotoSelected() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("選択数 0件", ((TextView) activity.findViewById(R.id.data_num)).getText().toString());
    }
}
