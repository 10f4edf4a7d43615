/*
 * The README's start command: launches the real ClientApp and MainActivity under Robolectric with
 * the stand-ins from stubs/, then reads commands from stdin (a file of them can be redirected in),
 * one per line, and prints the screen after each:
 *   click <text>        click the view (or dialog button) showing that text
 *   type <n> <text>     put text into the n-th input field (1-based) of the dialog, else the screen
 *   wait <seconds>      let background work and the main thread run
 *   intent              print the last activity intent the app started
 *   back                cancel the open dialog, as the back key does
 *   clipboard           print the clipboard's text
 *   open <uri>          read a content URI as the package installer would, and print its size and SHA-256
 *   notification [action]   print TunnelService's notification, or tap its action with that title
 *   relay kick <reason> | relay stop | relay start    drive the relay stand-in
 *   quit
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brirafen.client.MainActivity;
import com.brirafen.client.TunnelService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.KeyStoreProvider;
import stubs.Relay;
import stubs.WebServer;

/**
 * Runs as a JUnit test under RobolectricTestRunner so the Android classes the app uses work off a
 * device; main only starts that run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // runClasses returns once run() ends, so failure traces are printed here and the exit code
        // is 0 only when the test passed.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    MainActivity activity;
    Relay relay;
    /**
     * The one live TunnelService, null while none runs; settle creates it on the first
     * started-service intent and drops it once it stops itself.
     */
    ServiceController<TunnelService> service;
    /**
     * Incremented for every delivered intent so each startCommand gets a new id.
     */
    int startId;

    @Test
    public void run() throws Exception {
        // The key store provider, web server on 443 and relay on 5432 are all set up before the
        // activity is built.
        KeyStoreProvider.install();
        WebServer web = new WebServer(443);
        relay = new Relay(5432);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // One second of settling before the first print lets startup work finish.
        settle(1);
        print();
        // Reading stops at end of input or at a quit line; an exception from one command is
        // printed and the screen is printed regardless.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            System.out.println("> " + line);
            try {
                command(line.trim());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            print();
        }
        web.stop();
    }

    void command(String line) throws Exception {
        // The limit of 3 keeps spaces in the last argument: "type 2 tok alice" gives "type", "2"
        // and "tok alice".
        String[] part = line.split(" ", 3);
        switch (part[0]) {
            case "click" -> {
                // Everything after "click " is matched whole, so labels with spaces work, for
                // example "click ○ alice".
                View view = find(root(), line.substring(6));
                if (view == null) System.out.println("! no view shows " + line.substring(6));
                else view.performClick();
                settle(0.3);
            }
            case "type" -> {
                List<View> fields = new ArrayList<>();
                // Fields are numbered in depth-first order within the showing dialog, else the
                // screen; a missing text empties the field.
                collect(root(), fields);
                ((EditText) fields.get(Integer.parseInt(part[1]) - 1)).setText(part.length > 2 ? part[2] : "");
            }
            case "wait" -> settle(Double.parseDouble(part[1]));
            case "intent" -> {
                // Robolectric removes the intent it returns, so each started activity is printed
                // once and a second call prints none.
                Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
                System.out.println("intent: " + (intent == null ? "none" : intent + " " + intent.getDataString()));
            }
            case "back" -> {
                ShadowDialog.getLatestDialog().cancel();
                settle(0.3);
            }
            case "clipboard" -> System.out.println("clipboard: " + activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
            case "notification" -> {
                // With no live service there is no notification to read, hence the stopped
                // message.
                Notification note = service == null ? null : shadowOf(service.get()).getLastForegroundNotification();
                if (note == null) System.out.println("notification: none, service stopped");
                else if (part.length > 1) {
                    // Every action whose title matches is sent; the one-second settle then
                    // delivers the service intent it produces.
                    for (Notification.Action action : note.actions) if (action.title.toString().equals(part[1])) action.actionIntent.send();
                    settle(1);
                } else System.out.println("notification: " + note.extras.get(Notification.EXTRA_TITLE) + " | "
                        + note.extras.get(Notification.EXTRA_TEXT) + " | action " + note.actions[0].title);
            }
            case "open" -> {
                try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(part[1]))) {
                    byte[] data = in.readAllBytes();
                    // Prints the byte count and a lower-case hex digest, so content served by the
                    // app can be compared with a known file.
                    System.out.println("open: " + data.length + " bytes, SHA-256 " + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)));
                }
            }
            case "relay" -> {
                // Any second word other than kick or stop builds a new Relay on 5432; kick without
                // a reason passes an empty one.
                if (part[1].equals("kick")) relay.kick(part.length > 2 ? part[2] : "");
                else if (part[1].equals("stop")) relay.stop();
                else relay = new Relay(5432);
                settle(1);
            }
            default -> System.out.println("! unknown command");
        }
    }

    /**
     * Runs the main looper, its clock going with real time, while background threads work, and
     * delivers the service intents that the app sends, as the system would.
     */
    void settle(double seconds) throws InterruptedException {
        // With 50 ms of looper time and 50 ms of real sleep per pass, wait 0.3 gives about six
        // passes; the do-while runs at least one pass even for zero.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            // A service that called stopSelf is destroyed here, so the next started intent gets a
            // freshly created one.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            // Intents are delivered in the order the app started them, all to the same service
            // instance.
            for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(TunnelService.class).create();
                service.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // A final idle runs whatever is due at the current clock time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only a showing one replaces the activity as
        // the tree to search and print.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /**
     * Depth-first, returning the first match; Buttons and Switches are TextViews, so their labels
     * match too, and subtrees that are not visible are skipped.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void collect(View view, List<View> fields) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) fields.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
    }

    void print() {
        StringBuilder out = new StringBuilder();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) out.append("[dialog]\n");
        describe(root(), out);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.append("toast: ").append(toast).append('\n');
        // Resetting means each toast is printed after one command only.
        ShadowToast.reset();
        System.out.print(out);
    }

    /**
     * EditText and Switch both extend TextView, and Switch also Button, so the specific cases are
     * tested first; empty plain TextViews print nothing.
     */
    static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText field) {
            out.append("  [").append(field.getText()).append("] ").append(field.getHint() == null ? "" : field.getHint());
            if (field.getError() != null) out.append("  ! ").append(field.getError());
            out.append('\n');
        } else if (view instanceof CompoundButton box) {
            out.append("  (").append(box.isChecked() ? "on" : "off").append(") ").append(box.getText()).append('\n');
        } else if (view instanceof Button button) {
            out.append("  <").append(button.getText()).append(">\n");
        } else if (view instanceof TextView text && text.getText().length() > 0) {
            out.append("  ").append(text.getText()).append('\n');
        }
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
    }
}
