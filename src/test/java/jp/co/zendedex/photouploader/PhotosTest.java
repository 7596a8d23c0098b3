/*
 * Drives the main photo screen under Robolectric through each way a photo enters the selection:
 * camera capture, a picked file path and a picked content document. It also covers comment
 * editing, the back key, thumbnail display, deletion and the registration-unit choice. Each test
 * starts from a freshly set-up MainActivity. Outcomes are read from the count label, the list
 * rows, and the JSON kept under the "jsonImages" preference key, whose "images" array holds one
 * object per selected photo with its "imagepath" and "comment". Activity results are handed back
 * with returnResult, and time-dependent behaviour is moved on with later or waitFor.
 */
package jp.co.zendedex.photouploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends AppTestBase {

    private MainActivity main;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so its views and list exist
        // before each test runs.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private JSONArray savedImages() throws Exception {
        // The default "{}" has no "images" key, so getJSONArray would throw; callers read this
        // only while a selection is stored.
        String json = PreferenceManager.getDefaultSharedPreferences(main).getString("jsonImages", "{}");
        return new JSONObject(json).getJSONArray("images");
    }

    /** The camera app writes its photo where the MediaStore row that it was given points. */
    private File cameraAppWrites(Uri output) throws Exception {
        // The output URI names a MediaStore row, and its DATA column holds the file path where the
        // app expects the photo.
        Cursor row = main.getContentResolver().query(output, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File stored = new File(row.getString(0));
        // The row's directory may not exist yet in the test file system, and Files.move fails when
        // the parent is missing.
        stored.getParentFile().mkdirs();
        // Moving a freshly made 300 by 200 JPEG to that path leaves the file the way a camera app
        // would after capturing.
        Files.move(jpeg("DCIM/camera.jpg", 300, 200).toPath(), stored.toPath());
        return stored;
    }

    /** A provider's answer of one row, as the MediaStore or a document provider gives it. */
    private static BaseCursor cursor(String[] columns, Object... values) {
        // The MatrixCursor holds the single row, and the anonymous BaseCursor forwards only these
        // four methods to it.
        MatrixCursor row = new MatrixCursor(columns);
        row.addRow(values);
        return new BaseCursor() {
            @Override
            public int getColumnIndex(String column) {
                return row.getColumnIndex(column);
            }

            @Override
            public boolean moveToFirst() {
                return row.moveToFirst();
            }

            @Override
            public String getString(int column) {
                return row.getString(column);
            }

            // Close does nothing, so the same cursor object stays readable after the app closes it
            // once. The shadow resolver hands this one object back for every query of its URI.
            @Override
            public void close() {
            }
        };
    }

    @Test
    public void takesPhotoWithTheCameraApp() throws Exception {
        // Robolectric only records the camera intent, so the test plays the camera app: it reads
        // the output URI, writes the photo there and returns RESULT_OK.
        main.startCamera(null);
        Intent camera = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = cameraAppWrites(output);
        // The result carries no data intent, so the app can find the photo only through the output
        // URI it created.
        returnResult(main, Activity.RESULT_OK, null);

        assertEquals("選択数 1件", count(main));
        assertEquals(photo.getPath(), savedImages().getJSONObject(0).getString("imagepath"));
        // A decoded thumbnail appears as a BitmapDrawable in the first row.
        assertTrue(((ImageView) row(main, 0).findViewById(R.id.image_main)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void cancelledCameraRemovesItsMediaStoreRow() {
        main.startCamera(null);
        Uri output = shadowOf(main).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // After a cancel, querying the same URI returns no rows, so the MediaStore entry made
        // before launching the camera has been deleted.
        returnResult(main, Activity.RESULT_CANCELED, null);
        Cursor row = main.getContentResolver().query(output, null, null, null, null);
        assertEquals(0, row.getCount());
        assertEquals("選択数 0件", count(main));
    }

    @Test
    public void picksPhotoWithAFilePath() throws Exception {
        File photo = jpeg("Pictures/picked.jpg", 100, 100);
        pick(main, photo);
        assertEquals("選択数 1件", count(main));
        assertEquals(photo.getPath(), savedImages().getJSONObject(0).getString("imagepath"));
    }

    @Test
    public void picksPathThatCannotBeDecodedWithoutCrashing() throws Exception {
        // Running AsyncTasks inline on the calling thread makes any background decode finish
        // before the assertion, so a crash would surface inside this test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This file was never created, so decoding it fails, yet the path is still counted as one
        // selected photo.
        pick(main, new File(Environment.getExternalStorageDirectory(), "Pictures/deleted.jpg"));
        assertEquals("選択数 1件", count(main));
    }

    private void pickDocument(byte[] content) {
        // A content URI with no file path behind it, as a document provider hands out.
        Uri document = Uri.parse("content://com.example.cloud/document/42");
        ContentResolver resolver = main.getContentResolver();
        // The name-and-size query answers with the display name and the byte count; the display
        // name later becomes the name of the copy.
        shadowOf(resolver).setCursor(document, cursor(new String[]{"_display_name", "_size"}, "cloud.jpg", content.length));
        // The document's bytes are served from memory when the app opens an input stream on the
        // URI.
        shadowOf(resolver).registerInputStream(document, new ByteArrayInputStream(content));
        main.startGallery(null);
        returnResult(main, Activity.RESULT_OK, new Intent().setData(document));
    }

    @Test
    public void copiesPickedCloudDocumentIntoTheAppFolder() throws Exception {
        // The copy is written later, so the test polls the count label until the photo shows up.
        pickDocument(Files.readAllBytes(jpeg("cloud-source.jpg", 80, 60).toPath()));
        waitFor(() -> count(main).equals("選択数 1件"));
        // The copy lands in the app's folder under external storage, named after the display name,
        // and the stored path points at the copy rather than the content URI.
        File copy = new File(Environment.getExternalStorageDirectory(), "eB-SmartCamera/cloud.jpg");
        assertTrue(copy.exists());
        assertEquals(copy.getPath(), savedImages().getJSONObject(0).getString("imagepath"));
    }

    @Test
    public void refusesPickedFileThatIsNoImage() {
        // Bytes that decode to no image are refused with a not-usable toast, and nothing is added
        // to the selection.
        pickDocument("not an image".getBytes());
        assertEquals("選択されたファイルは利用可能ではありません", ShadowToast.getTextOfLatestToast());
        assertEquals("選択数 0件", count(main));
    }

    private EditText openComment() throws Exception {
        pick(main, jpeg("Pictures/c.jpg", 100, 100));
        row(main, 0).findViewById(R.id.comment_main).performClick();
        // Advancing the clock 500 ms lets the comment panel become visible before it is checked.
        later(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_layout).getVisibility());
        return main.findViewById(R.id.comment_edit);
    }

    @Test
    public void savesCommentOnTheRow() throws Exception {
        // The comment holds a double quote and a comma. It must come back unchanged from the row,
        // the stored JSON and the delete screen.
        pick(main, jpeg("Pictures/c.jpg", 100, 100));
        assertEquals("コメントを保存しました。", comment(main, 0, "屋根の\"破損\", 北側"));
        assertEquals(View.GONE, main.findViewById(R.id.edit_layout).getVisibility());
        assertEquals("屋根の\"破損\", 北側", ((TextView) row(main, 0).findViewById(R.id.comment_main)).getText().toString());
        assertEquals("屋根の\"破損\", 北側", savedImages().getJSONObject(0).getString("comment"));
        main.Button_del(null);
        CommentDeleteActivity delete = started(main, CommentDeleteActivity.class);
        // Idling the main looper lets the delete screen's list lay out its rows before getChildAt
        // is used.
        shadowOf(Looper.getMainLooper()).idle();
        View deleteRow = ((ListView) delete.findViewById(R.id.listView)).getChildAt(0);
        assertEquals("屋根の\"破損\", 北側", ((TextView) deleteRow.findViewById(R.id.comment_main)).getText().toString());
        // Tapping the photo on the delete screen opens the display screen with the same stored
        // path in its "filepath" extra.
        deleteRow.findViewById(R.id.image_main).performClick();
        assertEquals(savedImages().getJSONObject(0).getString("imagepath"),
                started(delete, PhotoDisplayActivity.class).getIntent().getStringExtra("filepath"));
    }

    @Test
    public void refusesOverlongCommentsAndCancelKeepsTheOldOne() throws Exception {
        EditText edit = openComment();
        // The field first holds 150 characters. The 1001-character text is over the 1000-character
        // limit, so a dialog appears, and after it is dismissed the field is back to the previous
        // 150 characters.
        edit.setText("a".repeat(150));
        edit.setText("a".repeat(1001));
        AlertDialog limit = dialog();
        assertTrue(message(limit).startsWith("コメント欄には最大1000文字"));
        click(limit, DialogInterface.BUTTON_POSITIVE);
        assertEquals(150, edit.getText().length());

        // 201 characters fit in the field but exceed the save limit, so saving shows a limit
        // dialog instead of storing the text.
        edit.setText("a".repeat(201));
        main.findViewById(R.id.save).performClick();
        assertEquals("入力文字数が制限を超えています。", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Cancel then closes the panel, and the stored comment stays the empty string it had
        // before.
        main.findViewById(R.id.cancel).performClick();
        later(500);
        assertEquals(View.GONE, main.findViewById(R.id.edit_layout).getVisibility());
        assertEquals("", savedImages().getJSONObject(0).getString("comment"));
    }

    @Test
    public void backWithTheCommentPanelOpenClosesIt() throws Exception {
        EditText edit = openComment();
        edit.setText("下書き");
        // With a draft open, the first back press only warns by toast and leaves the panel open.
        // The second press closes the panel without finishing the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("再度戻るをタップで終了します", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_layout).getVisibility());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        later(500);
        assertEquals(View.GONE, main.findViewById(R.id.edit_layout).getVisibility());
        assertFalse(main.isFinishing());

        edit = openCommentAgain();
        // With only a space entered, one back press is enough to close the panel here.
        edit.setText(" ");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        later(500);
        assertEquals(View.GONE, main.findViewById(R.id.edit_layout).getVisibility());
    }

    private EditText openCommentAgain() {
        row(main, 0).findViewById(R.id.comment_main).performClick();
        later(500);
        return main.findViewById(R.id.comment_edit);
    }

    @Test
    public void backTwiceClearsTheSelectionAndLeaves() throws Exception {
        pick(main, jpeg("Pictures/l.jpg", 50, 50));
        // The first back warns. A second press within the window finishes the activity and removes
        // the "jsonImages" key outright rather than writing an empty list.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("再度戻るをタップで終了します", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("jsonImages"));
    }

    @Test
    public void backAgainAfterSevenSecondsWarnsAgain() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // After 7000 ms the earlier warning no longer counts, so the next press warns again
        // instead of finishing.
        later(7000);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void showsTappedThumbnailScaledDownWithZoom() throws Exception {
        // A 1280 by 960 photo is shown at no more than 640 pixels wide, which is a reduction by at
        // least two.
        File photo = jpeg("Pictures/big.jpg", 1280, 960);
        pick(main, photo);
        row(main, 0).findViewById(R.id.image_main).performClick();
        PhotoDisplayActivity display = started(main, PhotoDisplayActivity.class);
        assertEquals(photo.getPath(), display.getIntent().getStringExtra("filepath"));
        ImageView view = display.findViewById(R.id.photo_view);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertTrue(shown.getWidth() <= 640);
        // The MATRIX scale type makes the view draw through its image matrix, which zooming relies
        // on.
        assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());
    }

    @Test
    public void scalesThumbnailsAndPhotosBySampleSize() throws Exception {
        // Thumbnails: 1080 wide comes back 270 wide, a quarter, while 200 wide stays at 200, so a
        // small image is not reduced at all.
        assertEquals(270, main.makeBitmap(jpeg("t1.jpg", 1080, 540).getPath()).getWidth());
        assertEquals(200, main.makeBitmap(jpeg("t2.jpg", 200, 100).getPath()).getWidth());
        // The display screen decodes 480 by 300 at 240 wide, a half, so it reduces less than the
        // thumbnail path would.
        PhotoDisplayActivity display = Robolectric.buildActivity(PhotoDisplayActivity.class,
                new Intent().putExtra("filepath", jpeg("t3.jpg", 480, 300).getPath())).setup().get();
        ImageView view = display.findViewById(R.id.photo_view);
        assertEquals(240, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void removesPhotosOnTheDeleteScreen() throws Exception {
        File first = jpeg("Pictures/r1.jpg", 50, 50);
        File second = jpeg("Pictures/r2.jpg", 50, 50);
        pick(main, first);
        pick(main, second);
        main.Button_del(null);
        CommentDeleteActivity delete = started(main, CommentDeleteActivity.class);
        ListView list = delete.findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());
        // Deleting row 0 rewrites the stored list at once, leaving the second photo at index 0.
        list.getChildAt(0).findViewById(R.id.column_delete).performClick();
        assertEquals(1, savedImages().length());
        assertEquals(second.getPath(), savedImages().getJSONObject(0).getString("imagepath"));
        delete.findViewById(R.id.button_complete).performClick();
        // The delete screen's result is passed to the main screen by hand, and the main screen
        // then recounts to 1.
        returnResult(main, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
        assertEquals("選択数 1件", count(main));

        main.Button_del(null);
        delete = started(main, CommentDeleteActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) delete.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.column_delete).performClick();
        // Removing the last photo shows the empty-selection image.
        assertEquals(View.VISIBLE, delete.findViewById(R.id.image_select_empty).getVisibility());
        assertEquals(0, savedImages().length());
        // Leaving through Button_cam also sets a result, and that result brings the main count to
        // 0.
        delete.Button_cam(null);
        returnResult(main, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
        assertEquals("選択数 0件", count(main));
    }

    @Test
    public void changesRegistrationUnit() {
        main.findViewById(R.id.registunit_change).performClick();
        // Item 1 of the unit dialog is the batch registration choice. It shows in the unit field
        // and is stored under "registunit".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("まとめて登録", ((TextView) main.findViewById(R.id.editText_registunit)).getText().toString());
        assertEquals("まとめて登録", PreferenceManager.getDefaultSharedPreferences(main).getString("registunit", ""));
    }
}
