/*
 * Robolectric tests for media in a conversation, run against the shared test server. A picked
 * photo, a drawing, a map snapshot, a held voice recording and a recorded video are each sent,
 * stored and shown in a new row, then opened or played from it. Further tests cover sending to a
 * chat the user has left, rows reused before their download ends, and saving from the image
 * viewer. openChat must run first in the chat tests. startFromMore and returnTo replay a started
 * screen's result round trip, and sentFile waits until both the server and the list hold the
 * second message.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.MapFragment;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.chat.DrawActivity;
import com.lorbefen.chatapp.chat.MessagesAdapter;
import com.lorbefen.chatapp.chat.VideoRecordingActivity;
import com.lorbefen.chatapp.chat.VideoViewerActivity;
import com.lorbefen.chatapp.model.Message;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.settings.ShareLocationActivity;
import com.lorbefen.chatapp.ui.ImageViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    /**
     * One server reused by all tests and emptied in setUp.
     */
    private final ChatServer server = TestServer.get();
    private ChatServer.Chat chat;
    /**
     * chat, screen and list are set by openChat.
     */
    private ChatDetailsActivity screen;
    private ListView list;

    @Before
    public void setUp() {
        // Emptying the server keeps chats from earlier tests from shifting server.chats().get(0).
        server.reset();
        // the device's pictures folder
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    private void openChat() {
        String bob = server.createUser("bob", "secret1");
        String alice = ChatsTabTest.logIn(server, "alice");
        // The other user opens the chat with "hi", so the logged-in user starts with exactly one
        // text row.
        server.call(bob, "new_chat", "message", "hi", "participants", "alice");
        chat = server.chats().get(0);
        screen = ConversationTest.openChat(server, alice, chat.chatId);
        list = (ListView) screen.findViewById(R.id.lstMessages);
        // Waits until that first row is on screen.
        TestServer.waitFor(() -> list.getChildCount() == 1);
    }

    /** Opens the "more" panel and taps the button; the intent of the screen it starts for a result. */
    private Intent startFromMore(int button) {
        screen.findViewById(R.id.btnMore).performClick();
        screen.findViewById(button).performClick();
        // Only the intent is kept, because returnTo needs the same intent to find the request
        // code.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** Hands the chat screen what the started screen returned. */
    private void returnTo(Intent request, Activity started) {
        // Robolectric matches the result to its request through the intent. The code and data are
        // whatever the started screen set as its result.
        shadowOf(screen).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** The name of the file the second message of the chat carries, once the server has it and the row shows it. */
    private String sentFile(int tag) {
        // All three must hold: the server has the second message, the adapter has two items, and
        // the last row carries the tag. Only then has the upload finished and the row been filled.
        TestServer.waitFor(() -> chat.messages.size() == 2 && list.getAdapter().getCount() == 2 && content().getTag(tag) != null);
        return chat.messages.get(1).files.get(0);
    }

    /** The last message row's content. */
    private View content() {
        // With two messages both rows are visible, so the last child is the one just sent.
        return list.getChildAt(list.getChildCount() - 1).findViewById(R.id.viewContent);
    }

    /**
     * A new BufferedImage is all zeros, so this yields a plain black JPEG of the given size.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Decodes the bytes the server stores under that name.
     */
    private static BufferedImage stored(ChatServer server, String name) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(server.file(name)));
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void pickedImageIsResizedSentShownAndOpened() throws Exception {
        openChat();
        Intent pick = startFromMore(R.id.btnImage);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        // 2048x1536 gets sample 2 in createResizedTempWithRotationFix and decodes at 1024x768 with
        // scale 1, so a width of 1024 is expected both on the server and in the row.
        Files.write(photo.toPath(), jpeg(2048, 1536));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        String name = sentFile(R.string.tag_image);
        // "resized_" in the name shows that the resized temp copy was uploaded, not beach.jpg
        // itself.
        assertTrue(name, name.matches("\\d+_resized_\\d+\\.jpg"));
        assertEquals(1024, stored(server, name).getWidth());
        ImageView picture = (ImageView) content().findViewById(R.id.imgPicture);
        assertEquals(1024, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        content().performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Tapping the row must open the viewer with the large-size URL of the stored name.
        assertEquals(Service.MediaService.generateImageUrl(name, Service.MediaService.IMAGE_SIZE_MOMENT_LARGE), viewer.getStringExtra("imageUrl"));
    }

    @Test
    public void drawingIsSentAsImage() throws Exception {
        openChat();
        Intent open = startFromMore(R.id.btnDraw);
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, open).setup().get();
        View canvas = draw.findViewById(R.id.drawing);
        // Down at (10,10), move to (100,100), up at (100,120): the first segment is a diagonal
        // that passes through (55,55).
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_MOVE, 100, 100);
        touch(canvas, MotionEvent.ACTION_UP, 100, 120);
        // The right action button followed by the dialog's positive button finishes the drawing,
        // and its result is handed back.
        draw.findViewById(R.id.actionBtnRight2).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        returnTo(open, draw);

        BufferedImage image = stored(server, sentFile(R.string.tag_image));
        // A width equal to the view's shows the drawing was sent at view size.
        assertEquals(canvas.getWidth(), image.getWidth());
        // Masking with 0xff keeps the blue channel; a value below 0x40 means the pixel on the
        // stroke is dark.
        assertTrue((image.getRGB(55, 55) & 0xff) < 0x40);
    }

    @Test
    public void mapSnapshotNeedsAMarkerAndIsSentAsImage() throws Exception {
        openChat();
        Intent open = startFromMore(R.id.btnShareLocation);
        ShareLocationActivity map = Robolectric.buildActivity(ShareLocationActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing send before any marker is set only shows this toast.
        map.findViewById(R.id.actionBtnRight2).performClick();
        assertEquals("Must set a location.", ShadowToast.getTextOfLatestToast());
        View mapView = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.fragmentMap)).getView();
        // A down and an up at the same point form a tap, which sets the marker.
        touch(mapView, MotionEvent.ACTION_DOWN, 50, 60);
        touch(mapView, MotionEvent.ACTION_UP, 50, 60);
        map.findViewById(R.id.actionBtnRight2).performClick();
        returnTo(open, map);

        // The snapshot's width must equal the map view's width.
        assertEquals(mapView.getWidth(), stored(server, sentFile(R.string.tag_image)).getWidth());
    }

    @Test
    public void heldRecordingOfThreeSecondsIsSentAndPlays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        openChat();
        screen.findViewById(R.id.btnAudio).performClick();
        View talk = screen.findViewById(R.id.btnHoldToTalk);
        File recording = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test.mp4");
        // The first hold lasts 1 s and must be refused, with a toast and no new row. The second
        // lasts 3 s and is sent.
        for (int seconds : new int[]{1, 3}) {
            touch(talk, MotionEvent.ACTION_DOWN, 5, 5);
            Files.write(recording.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}); // what the microphone records
            Thread.sleep(seconds * 1000L); // held for that long
            touch(talk, MotionEvent.ACTION_UP, 5, 5);
            if (seconds == 1) {
                assertEquals("Recording must be at least 3 seconds long.", ShadowToast.getTextOfLatestToast());
                assertEquals(1, list.getAdapter().getCount());
            }
        }

        String name = sentFile(R.string.tag_audio);
        // The uploaded name must end with the recording's file name.
        assertTrue(name, name.endsWith("_test.mp4"));
        String local = (String) content().getTag(R.string.tag_audio);
        // The row's tag holds a local file path whose bytes must equal the server's copy.
        assertArrayEquals(server.file(name), Files.readAllBytes(new File(local).toPath()));
        // Gives that path a 3000 ms duration in ShadowMediaPlayer so the player can prepare it.
        // Tapping the row must then mark row 1 as playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(3000, 0));
        content().performClick();
        assertEquals(1, ((MessagesAdapter) list.getAdapter()).getRowPlaying());
    }

    @Test
    public void recordedVideoIsSentAndPlaysOnLongPress() throws Exception {
        openChat();
        Intent open = startFromMore(R.id.btnVideo);
        VideoRecordingActivity camera = Robolectric.buildActivity(VideoRecordingActivity.class, open).setup().get();
        // The first click starts recording. The file path is then read from the private videoFile
        // field by reflection, and the second click stops recording.
        camera.findViewById(R.id.btnRecord).performClick();
        File recorded = ReflectionHelpers.getField(camera, "videoFile");
        Files.write(recorded.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}); // what the camera records
        camera.findViewById(R.id.btnRecord).performClick();
        returnTo(open, camera);

        String name = sentFile(R.string.tag_video);
        assertTrue(name, name.endsWith("_" + recorded.getName()));
        // A long press opens the video viewer. Its VideoView must use the row's tagged path and
        // must be playing.
        content().performLongClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        VideoViewerActivity viewer = Robolectric.buildActivity(VideoViewerActivity.class, play).setup().get();
        VideoView video = (VideoView) viewer.findViewById(R.id.videoView);
        assertEquals(content().getTag(R.string.tag_video), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
    }

    @Test
    public void fileSentToALeftChatShowsFailed() throws Exception {
        openChat();
        // The user is removed from the chat before sending, so the upload is refused.
        server.call(ChatApp.getApp().getToken(), "delete_chat", "chatId", "" + chat.chatId); // she left it on another device
        Intent pick = startFromMore(R.id.btnImage);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        // 64x48 is below MAX_SIDE, giving sample 1 and scale 1.
        Files.write(photo.toPath(), jpeg(64, 48));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The server's refusal comes back as a toast. Idling then lets the row show "Failed".
        TestServer.waitFor(() -> "You are not in this chat".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed", ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.txtTimestamp)).getText().toString());
    }

    /**
     * For each file a fresh adapter gets the media message at position 0 and the "hi" text at 1.
     * Building row 0 starts that file's download. The same view is then rebound to position 1, as
     * scrolling would do. After every download ends, each row must still show the text, with no
     * media tags and a hidden video view.
     */
    @Test
    public void rowRecycledBeforeItsDownloadEndsKeepsItsNewMessage() throws Exception {
        openChat();
        Message text = (Message) list.getAdapter().getItem(0);
        List<View> rows = new ArrayList<>();
        for (String file : new String[]{"sunset.jpg", "clip.mp4", "test.mp4"}) {
            Message media = new Message();
            media.setFromUsername("bob");
            // Every file holds the same JPEG bytes; only the names differ.
            media.setFiles(Collections.singletonList(server.upload(file, jpeg(8, 8))));
            MessagesAdapter adapter = new MessagesAdapter(screen.getChatDetailsFragment());
            adapter.append(media);
            adapter.append(text);
            View row = adapter.getView(0, null, list); // its download starts
            rows.add(adapter.getView(1, row, list)); // scrolled: the row now shows the text
        }
        // Waits until Ion has no requests left for this context.
        TestServer.waitFor(() -> Ion.getDefault(screen).getPendingRequestCount(screen.getApplicationContext()) == 0);
        Thread.sleep(200); // the downloads' answers reach the main thread
        // Runs the download callbacks that were posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        for (View row : rows) {
            View content = row.findViewById(R.id.viewContent);
            assertEquals("hi", ((TextView) row.findViewById(R.id.txtMessage)).getText().toString());
            assertNull(content.getTag(R.string.tag_image));
            assertNull(content.getTag(R.string.tag_audio));
            assertNull(content.getTag(R.string.tag_video));
            assertEquals(View.GONE, row.findViewById(R.id.videoView).getVisibility());
        }
    }

    @Test
    public void imageViewerShowsAndSavesTheServersImage() throws Exception {
        ChatsTabTest.logIn(server, "alice");
        String name = server.upload("sunset.jpg", jpeg(64, 48));
        ImageViewerActivity viewer = viewer(name);
        ImageView image = (ImageView) viewer.findViewById(R.id.imgImg);
        // Ion loads when the view is drawn, as the screen does
        TestServer.waitFor(() -> {
            // Each check draws the view into a 100x100 offscreen bitmap. The load is done when the
            // drawable is 64 wide, the uploaded width.
            image.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
            return image.getDrawable().getIntrinsicWidth() == 64;
        });

        save(viewer);
        TestServer.waitFor(() -> "Image saved".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file is expected, named with ChatAppImage_ and holding the server's bytes
        // unchanged, so the viewer stores the downloaded bytes as they are.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("ChatAppImage_"));
        assertArrayEquals(server.file(name), Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void imageViewerRegistersASaveOnceWrittenAndReportsAFailedOne() throws Exception {
        ChatsTabTest.logIn(server, "alice");
        String name = server.upload("sunset.jpg", jpeg(64, 48));
        ImageViewerActivity viewer = viewer(name);
        synchronized (server) { // the download is still in progress
            save(viewer);
            // Inside the block nothing may reach the media scanner yet; a save is registered only
            // after the file is written.
            assertEquals(0, ShadowMediaScannerConnection.getSavedPaths().size());
        }
        TestServer.waitFor(() -> "Image saved".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Once the save completes, exactly the saved file's path has been scanned.
        assertEquals(Collections.singleton(saved[0].getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());

        save(viewer("http://127.0.0.1:1/sunset.jpg")); // no network
        // Two toasts in all: the earlier success and this failure. The scanner count stays at one,
        // so a failed save registers nothing.
        TestServer.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Image loading failed!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
    }

    private static ImageViewerActivity viewer(String imageUrl) {
        // imageUrl is a bare stored name in the first two viewer tests and a full address in the
        // failing case.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class).putExtra("imageUrl", imageUrl);
        return Robolectric.buildActivity(ImageViewerActivity.class, open).setup().get();
    }

    /** Picks "save" in the viewer's share button's options. */
    private static void save(ImageViewerActivity viewer) {
        viewer.findViewById(R.id.actionBtnRight2).performClick();
        ListView options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // Idling lays out the dialog's list so getChildAt(0) returns a row.
        shadowOf(Looper.getMainLooper()).idle();
        options.performItemClick(options.getChildAt(0), 0, 0);
    }
}
