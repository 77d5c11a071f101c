/*
 * The start host (not a test of the app): runs the app under Robolectric from its launcher,
 * LoginActivity, against the stub sync server of stubs/server, and follows a plain steps file.
 * Its name is outside surefire's default includes, so only the start command runs it:
 *   mvn -B -q test -Dtest=StartApp -Dsteps=stubs/start/sample.steps
 *
 * Steps, one a line (blank lines and lines starting with # are skipped):
 *   type <viewIdName> <text>   put the text into that view
 *   click <idName>             click that view (of the screen or its open dialog) or menu item
 *   back                       press back
 *   texts                      print the texts of the screen's visible TextViews
 *   png <file>                 save a PNG of the screen
 *   item <listId> <n>          tap row n (from 0) of that list
 *   select <spinnerId> <n>     touch that spinner and choose its item n (from 0)
 *   touch <id>                 tap that view with touch events (views that react to touch only)
 *   time <hh:mm>               set the open time picker (then click button1 for its OK)
 *   date <yyyy-mm-dd>          set the open date picker (then click button1)
 *   allow                      answer the permission request (the last intent not followed) with Allow
 *   pick <image file>          answer the gallery or camera request (the last intent not followed) with that image
 * An id is an id name or a number (ids the app sets in code, as the rows of the time entry screen).
 * After each step it waits until the app's AsyncTasks and the main looper are idle, prints any new
 * toast and printed file, and follows to a newly started activity (and back to the previous one when
 * it finishes). An intent it does not follow (e-mail, share, permission request, camera ...) is printed
 * with its action, type and extras; its attached files are copied into target/start/sent/.
 * The WebView renderer and the print service are the stand-ins of stubs/host.
 */
package com.zallalio.ttn.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;

import com.zallalio.ttn.Network.LoginActivity;

import dalvik.system.CloseGuard;
import com.zallalio.ttn.R;
import com.zallalio.ttn.stub.ShadowPrintSpooler;
import com.zallalio.ttn.stub.ShadowWebViewRenderer;
import com.zallalio.ttn.stub.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real drawing, for the PNGs
@Config(shadows = {ShadowWebViewRenderer.class, ShadowPrintSpooler.class})
public class StartApp {

    /** A started screen and the request code it was started for (-1: none). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> screens = new ArrayDeque<>();
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();   // serial, as AsyncTask's default
    private Toast lastToast;
    private ShadowActivity.IntentForResult notFollowed;   // the last intent not followed, for allow and pick
    private int toldPrinted;   // files of ShadowPrintSpooler.printed already told

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps");
        if (steps == null) throw new IllegalArgumentException("give the steps file: -Dsteps=<file>");
        CloseGuard.setEnabled(false);   // the app leaves databases open: no leak reports in the output
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        Uri base = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ttn_green));
        SyncServer server = SyncServer.start(base.getPort());
        System.out.println("stub sync server at " + server.baseUrl());
        try {
            screens.push(new Screen(Robolectric.buildActivity(LoginActivity.class).setup(), -1));
            settle();
            for (String line : Files.readAllLines(Paths.get(steps))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                step(line.split("\\s+", 3));
                settle();
                if (screens.isEmpty()) break;
            }
        } finally {
            server.stop();
            worker.shutdownNow();
        }
    }

    private Activity current() {
        return screens.peek().controller.get();
    }

    private void step(String[] s) throws Exception {
        switch (s[0]) {
            case "type":
                ((TextView) find(s[1])).setText(s.length > 2 ? s[2] : "");
                break;
            case "click":
                View v = find(s[1]);
                if (v != null) v.performClick();
                else if (id(s[1]) == 0) throw new IllegalArgumentException("no view or menu item " + s[1]);
                else shadowOf(current()).clickMenuItem(id(s[1]));   // whatever its handler returns
                break;
            case "back":
                current().onBackPressed();
                break;
            case "texts":
                printTexts(current().getWindow().getDecorView());
                Dialog d = openDialog();
                if (d != null) printTexts(d.getWindow().getDecorView());
                break;
            case "png":
                View root = current().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File(s[1]);
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + file.getAbsolutePath());
                break;
            case "item":
                int n = Integer.parseInt(s[2]);
                View target = find(s[1]);
                if (target instanceof TabLayout) {   // a row of tabs (the settings pages)
                    ((TabLayout) target).getTabAt(n).view.performClick();
                    break;
                }
                AdapterView<?> list = (AdapterView<?>) target;
                View row = list.getChildAt(n - list.getFirstVisiblePosition());
                list.performItemClick(row != null ? row : list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
                break;
            case "select":
                Spinner spinner = (Spinner) find(s[1]);
                touch(spinner, MotionEvent.ACTION_CANCEL);   // touched, as to open it: some screens wait for that
                spinner.setSelection(Integer.parseInt(s[2]));
                break;
            case "touch":
                touch(find(s[1]), MotionEvent.ACTION_UP);
                break;
            case "time":
                String[] t = s[1].split(":");
                ((TimePickerDialog) openDialog()).updateTime(Integer.parseInt(t[0]), Integer.parseInt(t[1]));
                break;
            case "date":
                String[] ymd = s[1].split("-");
                ((DatePickerDialog) openDialog()).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
                        Integer.parseInt(ymd[2]));
                break;
            case "allow":
                // the request is an intent to the system's permission screen: answered as it answers
                String[] names = notFollowed.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                shadowOf(current()).receiveResult(notFollowed.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));   // all granted (0)
                break;
            case "pick":
                Uri output = notFollowed.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output != null) {   // the camera writes where the request points and returns no data
                    try (OutputStream out = current().getContentResolver().openOutputStream(output)) {
                        Files.copy(Paths.get(s[1]), out);
                    }
                }
                shadowOf(current()).receiveResult(notFollowed.intent, Activity.RESULT_OK,
                        output != null ? null : new Intent().setData(Uri.fromFile(new File(s[1]).getAbsoluteFile())));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + s[0]);
        }
    }

    /** Id of an app id name, else of a framework one (android:id/button1 of a dialog ...), or the number. */
    private int id(String name) {
        if (name.matches("\\d+")) return Integer.parseInt(name);
        Activity a = current();
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        return id != 0 ? id : a.getResources().getIdentifier(name, "id", "android");
    }

    private View find(String name) {
        int id = id(name);
        if (id == 0) return null;
        Dialog d = openDialog();
        View v = d == null ? null : d.findViewById(id);
        return v != null ? v : current().findViewById(id);
    }

    private static Dialog openDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** A finger down on the view and up (a tap) or away (ACTION_CANCEL). */
    private static void touch(View v, int end) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, end, 0, 0, 0));
    }

    /** Action, type, data and extras of an intent, an intent among its extras likewise. */
    private static void printIntent(String indent, Intent intent) {
        System.out.println(indent + "action " + intent.getAction() + (intent.getType() != null ? ", type " + intent.getType() : "")
                + (intent.getData() != null ? ", data " + intent.getData() : ""));
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof Intent) {
                System.out.println(indent + "  " + key + ":");
                printIntent(indent + "    ", (Intent) value);
            } else if (Intent.EXTRA_STREAM.equals(key)) {
                for (Object uri : value instanceof List ? (List<?>) value : Arrays.asList(value)) {
                    System.out.println(indent + "  attached " + uri + ", a copy in " + copy((Uri) uri));
                }
            } else {
                String text = value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
                System.out.println(indent + "  " + key + ": " + text.replace("\n", "\n" + indent + "    "));
            }
        }
    }

    /** Copies an attached file into target/start/sent/, where it stays after the run. */
    private static String copy(Uri uri) {
        File file = new File("target/start/sent", uri.getLastPathSegment()).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getPath();
        } catch (IOException | RuntimeException e) {
            return "(none: " + e + ")";
        }
    }

    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) System.out.println("  " + t.replace("\n", "\n  "));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }

    /** Waits for the app's tasks and main looper, then follows started and finished screens. */
    private void settle() {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (screens.isEmpty() || pendingTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && !follow()) break;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast().toString().replace("\n", " / "));
        }
        lastToast = toast;
        for (; toldPrinted < ShadowPrintSpooler.printed.size(); toldPrinted++) {
            System.out.println("  printed: " + ShadowPrintSpooler.printed.get(toldPrinted).getAbsolutePath());
        }
    }

    /** Starts the activity the current one asked for, closes finished ones; true if anything changed. */
    private boolean follow() {
        Screen top = screens.peek();
        ShadowActivity shadow = shadowOf(top.controller.get());
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        if (next != null) {
            Intent intent = next.intent;
            if (intent.getComponent() == null) {
                System.out.println("  not followed:");
                printIntent("    ", intent);
                notFollowed = next;
                return true;
            }
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                if (top.controller.get().isFinishing()) {
                    screens.pop();
                    top.controller.pause().stop().destroy();
                } else {
                    top.controller.pause().stop();
                }
                screens.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), next.requestCode));
                System.out.println("  now at " + cls.getSimpleName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
        if (!top.controller.get().isFinishing()) return false;
        screens.pop();
        top.controller.pause().stop().destroy();
        if (screens.isEmpty()) {
            System.out.println("  the app has closed");
            return false;
        }
        Screen below = screens.peek();
        below.controller.restart();
        if (top.requestCode >= 0) {
            shadowOf(below.controller.get()).callOnActivityResult(top.requestCode,
                    shadow.getResultCode(), shadow.getResultIntent());
        }
        below.controller.resume();
        System.out.println("  back at " + below.controller.get().getClass().getSimpleName());
        return true;
    }
}
