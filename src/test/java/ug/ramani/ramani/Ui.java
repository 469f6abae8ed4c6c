package ug.ramani.ramani;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: waits for background work, and reads and works the dialogs on screen. */
final class Ui {

    private Ui() {
    }

    private static final List<NavigationActivity> opened = new ArrayList<>();

    /**
     * Registers a navigation screen just built and stops the timers of those built before, as if
     * they had been closed: their XMPP timers would otherwise log in again with this test's account.
     */
    static NavigationActivity opened(NavigationActivity screen) {
        for (NavigationActivity old : opened) {
            old.stopXMPPtimertask();
            old.stopNotificationtimertask(null);
            old.stopAdverttimertask();
        }
        opened.clear();
        opened.add(screen);
        return screen;
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A private field of the screen. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object screen, String name) {
        try {
            Class<?> type = screen.getClass();
            while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
                type = type.getSuperclass();
            }
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The rows of the latest list dialog. */
    static List<String> items() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < alert().getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(alert().getListView().getAdapter().getItem(i)));
        }
        return items;
    }

    static void choose(int item) {
        shadowOf(alert()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int button) {
        alert().getButton(button == 0 ? DialogInterface.BUTTON_POSITIVE : button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
