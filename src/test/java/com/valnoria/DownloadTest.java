/*
 * Runs real downloads through the file download library against a local HTTP server, checking the
 * browser's download dialog, panel, notifications and stored entries. connectDownloadService
 * replaces AppTest's hook. It creates the library's separate-process service inside the test
 * process, sends its message snapshots to MessageSnapshotGate and registers the service's binder,
 * so the app's bindService connects. Download threads run for real, so waitFor alternates
 * main-looper idling with real sleeps until a condition holds. After each test, stop pauses all
 * tasks, unbinds and stops the server. reloaded() clears the DownloadManager singleton so a new
 * instance reads its entries back from storage.
 */
package com.valnoria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.sailortech.browser.R;

import com.liulishuo.filedownloader.FileDownloadMessageStation;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;
import com.valnoria.download.DownloadInfo;
import com.valnoria.download.DownloadManager;
import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.util.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Real files from a small server on 127.0.0.1; the test does the host's part of binding the
 * download service.
 */
public class DownloadTest extends AppTest {

    /**
     * 256 KiB, that is 262144 bytes sent as 64 chunks of 4096. On a /slow path, 64 x 40 ms gives
     * about 2.6 s, long enough to see progress and pause midway.
     */
    private static final byte[] DATA = new byte[256 * 1024];
    private HttpServer server;
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;

    static {
        // The value changes with position, so assertArrayEquals catches bytes written at the wrong
        // offset when a download resumes.
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 31 + i / 7);
        }
    }

    @Override
    protected void connectDownloadService() {
        // create() runs the service's onCreate before onBind hands out its binder.
        FileDownloadService.SeparateProcessService service =
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get();
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // The app's binds to this component now receive this binder rather than failing at once,
        // as AppTest's hook makes them.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.onBind(new Intent()));
        // Stats registered for "/" cover every path below it, so free-space checks on the download
        // directory see room.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        // Robolectric empties the main looper after each test, dropping what the library had
        // posted to it: its queues of undelivered callbacks start empty again
        try {
            for (String queue : new String[]{"waitingQueue", "disposingList"}) {
                Field field = FileDownloadMessageStation.class.getDeclaredField(queue);
                field.setAccessible(true);
                ((Collection<?>) field.get(FileDownloadMessageStation.getImpl())).clear();
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails setup rather than letting the test run with callbacks
            // queued by an earlier test.
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() {
        // Tasks are paused before unbinding so download threads stop writing. The server is null
        // when the test served nothing, and stop(0) closes it without waiting.
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves DATA with ranges; paths starting with /slow send it slowly. */
    private String serve(String path) throws Exception {
        // The server is created once per test on port 0, so the system picks a free port and
        // several serve() calls share it. The cached pool gives each concurrent request, such as a
        // resume, its own thread.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                String range = exchange.getRequestHeaders().getFirst("Range");
                int start = 0;
                int end = DATA.length - 1;
                if (range != null) {
                    // Example: "bytes=131072-" gives start 131072 and an empty upper bound, so end
                    // stays at 262143, and Content-Range is "bytes 131072-262143/262144". split
                    // with -1 keeps that trailing empty part, so bounds[1] exists.
                    String[] bounds = range.substring("bytes=".length()).split("-", -1);
                    start = Integer.parseInt(bounds[0]);
                    end = bounds[1].isEmpty() ? end : Math.min(end, Integer.parseInt(bounds[1]));
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + DATA.length);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                // Every response carries the same ETag, so a resumed range request matches the
                // first response's validator.
                exchange.getResponseHeaders().set("ETag", "\"v1\"");
                // The length is given up front, so responses are not chunked: 206 with 131072
                // bytes in the example above, or 200 with the whole file.
                exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
                boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
                try (OutputStream out = exchange.getResponseBody()) {
                    // Chunks of 4096, the last one shorter by min(4096, end + 1 - i). Each is
                    // flushed so the client sees progress as it goes.
                    for (int i = start; i <= end; i += 4096) {
                        out.write(DATA, i, Math.min(4096, end + 1 - i));
                        out.flush();
                        if (slow) {
                            Thread.sleep(40);
                        }
                    }
                } catch (Exception e) {
                    // the client paused or left
                }
            });
            server.start();
        }
        // The port is read from the bound address, since port 0 was requested.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Lets the download threads work and the main looper deliver their callbacks, 20 s at most. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Each round advances the main looper 20 ms of virtual time, then sleeps 10 ms of real
        // time for the download threads. The deadline is 20 s of real time.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // One more idle delivers callbacks posted just as the condition became true.
        idle();
    }

    private void start() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://files.example/")));
        // Waits until the library reports its service connected, so the test's downloads start
        // with the service bound.
        waitFor(() -> FileDownloader.getImpl().isServiceConnected());
    }

    /**
     * Unlike BrowserActivityTest's start, this one does not idle; callers wait with waitFor or
     * idle().
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        activity = controller.get();
        layOut(activity);
    }

    /**
     * The list is measured and laid out again at 480 x 700 on each call, so its children reflect
     * current adapter data. Returns null when there is no row at that position.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.download_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 700);
        return list.getChildAt(position);
    }

    /**
     * A missing row gives an empty string, so waitFor conditions can poll before the row exists.
     */
    private String rowText(int position, int id) {
        View row = row(position);
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The name is appended straight to the directory string, so the directory returned must end
     * with a separator.
     */
    private static File downloaded(String name) {
        return new File(FileUtils.getDownloadDirectory(org.robolectric.RuntimeEnvironment.getApplication(), false) + name);
    }

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Only the first posted notification is read; with none, the text is empty.
        return all.isEmpty() ? "" : String.valueOf(shadowOf(all.get(0)).getContentText());
    }

    /** The entries as the database gives them to a new DownloadManager. */
    private DownloadManager reloaded() throws Exception {
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DownloadManager.getInstance(app);
    }

    /**
     * The download listener shows a dialog naming the file, taken from the URL, and nothing is
     * stored until its positive button is pressed. The test waits for a "Completed" notification
     * and checks the bytes. The notification's intent reopens BrowserActivity on the downloads
     * panel. The row's action reads Open and starts a VIEW intent on a content URI from the app's
     * file provider.
     */
    @Test
    public void webDownloadAsksStoresNotifiesAndOpens() throws Exception {
        start();
        String url = serve("/files/report.pdf");
        shadowOf(tab(activity)).getDownloadListener().onDownloadStart(url, "UA", null, "application/pdf", DATA.length);
        assertEquals("report.pdf", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(0, DownloadManager.getInstance(app).getCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final File file = downloaded("report.pdf");
        waitFor(() -> "Completed".equals(notificationText()));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BrowserActivity.class.getName(), tap.getComponent().getClassName());
        // newIntent delivers the tap to the existing activity rather than starting a new one.
        controller.newIntent(tap);
        assertTrue(activity.findViewById(R.id.downloads_panel).isShown());
        assertEquals("report.pdf", rowText(0, R.id.ew));
        assertEquals("Completed", rowText(0, R.id.ez));
        Button action = row(0).findViewById(R.id.ex);
        assertEquals("Open", action.getText().toString());
        action.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("com.valnoria.fileprovider", open.getData().getAuthority());
        // After the file is deleted, refreshDownloads re-checks it: the action becomes Resume, and
        // pressing it downloads again until it reads Open.
        assertTrue(file.delete());
        activity.refreshDownloads();
        idle();
        assertEquals("Resume", action.getText().toString());
        action.performClick();
        waitFor(() -> "Open".equals(rowText(0, R.id.ex)));

        // Starting the same URL and name again must not add a second entry: the stored list still
        // has one, with the same URL and path.
        com.valnoria.util.UrlUtils.startDownload(activity, url, null, null, "report.pdf", false, "", false);
        List<DownloadInfo> stored = reloaded().getInfos();
        assertEquals(1, stored.size());
        assertEquals(url, stored.get(0).getUrl());
        assertEquals(file.getPath(), stored.get(0).getPath());
    }

    @Test
    public void panelPausesResumesDeletesAndClears() throws Exception {
        // An entry whose file was never written, so its row shows "Not downloaded".
        DownloadManager.getInstance(app).addInfo("http://gone.example/a.zip", downloaded("a.zip").getPath(), "a.zip", "");
        // The "ui" extra set to "download" opens the downloads panel on start.
        start(new Intent(app, BrowserActivity.class).putExtra("ui", "download"));
        assertTrue(activity.findViewById(R.id.downloads_panel).isShown());
        waitFor(() -> "Not downloaded".equals(rowText(0, R.id.ez)));

        // The /slow path makes the download take about 2.6 s, long enough for a speed text
        // containing "KB/" to appear in both row and notification before pausing.
        String url = serve("/slow/movie.mp4");
        com.valnoria.util.UrlUtils.startDownload(activity, url, null, "video/mp4", "movie.mp4", false, "", true);
        idle();
        assertEquals("movie.mp4", rowText(1, R.id.ew));
        waitFor(() -> "Pause".equals(rowText(1, R.id.ex)) && rowText(1, R.id.ez).contains("KB/")
                && notificationText().contains("KB/"));
        row(1).findViewById(R.id.ex).performClick();
        waitFor(() -> "Resume".equals(rowText(1, R.id.ex)));
        assertEquals("Paused", rowText(1, R.id.ez));
        // Pausing keeps the partial data in the name plus ".temp"; resuming continues from it, and
        // the finished file still equals DATA.
        assertTrue(new File(downloaded("movie.mp4").getPath() + ".temp").exists());
        row(1).findViewById(R.id.ex).performClick();
        waitFor(() -> "Open".equals(rowText(1, R.id.ex)));
        assertArrayEquals(DATA, Files.readAllBytes(downloaded("movie.mp4").toPath()));

        // A long click asks to delete with the entry's name. Confirming removes it, and the
        // remaining download moves to row 0. Clear all empties both the panel and storage.
        row(0).performLongClick();
        assertEquals("a.zip", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, DownloadManager.getInstance(app).getCount());
        assertEquals("movie.mp4", rowText(0, R.id.ew));
        activity.findViewById(R.id.clear_all).performClick();
        idle();
        assertEquals(null, row(0));
        assertEquals(0, reloaded().getCount());

        // Entries are added in the order c, a, b. With storage denied, start requests
        // WRITE_EXTERNAL_STORAGE but still lists the rows in that order, not sorted by name.
        for (String name : new String[]{"c.zip", "a.zip", "b.zip"}) {
            DownloadManager.getInstance(app).addInfo("http://gone.example/" + name, downloaded(name).getPath(), name, "");
        }
        reloaded();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(new Intent(app, BrowserActivity.class).putExtra("ui", "download"));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("c.zip a.zip b.zip", rowText(0, R.id.ew) + " " + rowText(1, R.id.ew) + " " + rowText(2, R.id.ew));
    }

    /**
     * The bridge's getDownloadData JSON with two qualities shows the video button. Opening another
     * URL hides it. Selecting tab 0 shows it again, since the button follows the tab that reported
     * videos.
     */
    @Test
    public void pageVideosDownloadByQuality() throws Exception {
        start();
        String low = serve("/v/low.mp4");
        String high = serve("/v/high.mp4");
        Object bridge = shadowOf(tab(activity)).getJavascriptInterface("via");
        java.lang.reflect.Method report = bridge.getClass().getMethod("getDownloadData", String.class);
        report.setAccessible(true);
        report.invoke(bridge,
                "{\"videos\":[{\"url\":\"" + low + "\",\"quality\":\"low\"},{\"url\":\"" + high + "\",\"quality\":\"high\"}]}");
        idle();
        Button video = activity.findViewById(R.id.video_button);
        assertTrue(video.isShown());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://other.example/")));
        assertFalse(video.isShown());
        activity.selectTabById(0);
        assertTrue(video.isShown());
        video.performClick();
        RadioGroup choices = (RadioGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("high", ((TextView) choices.getChildAt(1)).getText().toString());
        // check selects by view id; the test expects id 1 to be the "high" choice, and that choice
        // starts its download.
        choices.check(1);
        // Waits until the file reaches full size. The low-quality file is never created, and only
        // high.mp4 is stored.
        waitFor(() -> downloaded("high.mp4").length() == DATA.length);
        assertFalse(downloaded("low.mp4").exists());
        List<String> names = new ArrayList<>();
        for (DownloadInfo info : DownloadManager.getInstance(app).getInfos()) {
            names.add(info.getName());
        }
        assertEquals("[high.mp4]", names.toString());
    }
}
