/*
 * Tests the menu through touch events. The first test taps the tuner view's dot button and menu
 * rows at coordinates worked out for density 1. It then checks what is drawn, which dialog opens
 * and which intent starts. The other tests drive a ScrollableList and a DotButton directly, with a
 * Listener that records their callbacks. They cover row selection, drag scrolling, hidden items,
 * and the button's state after a release outside or a cancel.
 */
package com.soldabex.chromatictuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Down time and event time are the same and the meta state is 0; only the action and the
     * position matter here.
     */
    private static MotionEvent event(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * Goes through dispatchTouchEvent, so it is the view's own onTouchEvent routing that is
     * tested.
     */
    private static void tap(TunnerView view, int x, int y) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
    }

    /**
     * Reads the raw resource as UTF-8, drops the newlines and renders it through Html.fromHtml
     * into plain text, the form the dialog's TextView text is compared in.
     */
    private static String html(int rawId) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return Html.fromHtml(out.toString("UTF-8").replace("\n", "")).toString();
        }
    }

    @Test
    public void dotButtonOpensMenuWhoseItemsShowAboutAndOpenWebsite() throws Exception {
        ActivityController<AudioTune> controller = Robolectric.buildActivity(AudioTune.class).setup();
        AudioTune activity = controller.get();
        TunnerView view = activity.getTunerView();
        // At mdpi: the 48 dp button 8 dp from the top right corner, the menu's 37 px rows under it.
        int width = view.getWidth();
        // The button spans x width-56 to width-8 and y 8 to 56, so its centre is at width-32, 32.
        // The menu spans width-168 to width-8 from y 56, so width-80 lies inside it. Row 0 covers
        // y 56 to 93, which holds 70, and row 1 covers 93 to 130, which holds 110.
        int buttonX = width - 32, buttonY = 32, itemX = width - 80, aboutY = 70, websiteY = 110;
        assertFalse(CapturingCanvas.draw(view).texts.containsKey("About"));

        tap(view, buttonX, buttonY);
        assertTrue(CapturingCanvas.draw(view).texts.keySet().containsAll(List.of("About", "Website")));
        // The earlier tap opened the menu, so this press starts on it and its up selects About.
        tap(view, itemX, aboutY);
        AboutDialog dialog = (AboutDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(html(R.raw.about1pro), ((TextView) dialog.findViewById(R.id.info_text1)).getText().toString());
        assertEquals(html(R.raw.about2), ((TextView) dialog.findViewById(R.id.info_text2)).getText().toString());
        // Choosing an item closes the menu.
        assertFalse(CapturingCanvas.draw(view).texts.containsKey("About"));
        dialog.dismiss();

        // onItemSelected put the button back to DEFAULT, so one tap opens the menu again.
        tap(view, buttonX, buttonY);
        tap(view, itemX, websiteY);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://tuner.example/", web.getDataString());

        // The button toggles: this tap opens the menu and the next closes it.
        tap(view, buttonX, buttonY);
        assertTrue(CapturingCanvas.draw(view).texts.containsKey("Website"));
        tap(view, buttonX, buttonY);
        assertFalse(CapturingCanvas.draw(view).texts.containsKey("Website"));
        controller.pause().stop().destroy();
    }

    /** Records what a list or a button tells its listener. */
    private static final class Listener implements ScrollableList.ScrollListener, TouchButton.ButtonListener {
        final List<Integer> selected = new ArrayList<>();
        final List<Integer> pressed = new ArrayList<>();

        public void onInvalidate() {
        }

        public void onItemSelected(int itemId) {
            selected.add(itemId);
        }

        public void onStateChanged() {
        }

        public void onReleased(int id) {
        }

        public void onPressed(int id) {
            pressed.add(id);
        }
    }

    /**
     * Lays the list out 200 px tall from y 100, so y = 100 + n × row + row / 2 is the middle of
     * visible row n.
     */
    private static ScrollableList list(Listener listener, int items) {
        ScrollableList list = new ScrollableList(listener);
        list.init(RuntimeEnvironment.getApplication());
        for (int id = 0; id < items; id++) {
            list.addItem("Item " + id, id);
        }
        list.layout(new Rect(0, 100, 200, 300));
        return list;
    }

    @Test
    public void listTapsSelectTheRowUnderThePressDragsScrollAndDisabledItemsHide() {
        Listener listener = new Listener();
        ScrollableList list = list(listener, 20);
        int row = list.itemHeight;
        // A press on a row is taken, and the up on the same row selects its id, here 2.
        assertTrue(list.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 100 + 2 * row + row / 2)));
        list.onTouchEvent(event(MotionEvent.ACTION_UP, 50, 100 + 2 * row + row / 2));
        assertEquals(List.of(2), listener.selected);

        // Moving 60 px up scrolls the list by 60, and the drag selects nothing.
        list.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 250));
        list.onTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 190));
        assertEquals(60, list.scrollOffset);
        list.onTouchEvent(event(MotionEvent.ACTION_UP, 50, 190));
        // stopFling ends any fling the up started, so no scroll timer keeps running after this
        // part.
        list.stopFling();
        assertEquals(List.of(2), listener.selected);

        list = list(listener, 20);
        // A disabled item drops out of both the count and the rows, so row 0 now shows id 1.
        list.setItemEnabled(0, false);
        assertEquals(19, list.getItemCount());
        list.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 100 + row / 2));
        list.onTouchEvent(event(MotionEvent.ACTION_UP, 50, 100 + row / 2));
        assertEquals(List.of(2, 1), listener.selected);
        // Hiding rows after layout shrinks the scroll range, and a gone listener is not called.
        list.scrollTo(10000);
        for (int id = 5; id < 20; id++) {
            list.setItemEnabled(id, false);
        }
        // Items 1 to 4 remain; at 37 px each they take 148 px, less than the 200 px list, so the
        // offset falls from its scrolled value to 0.
        assertEquals(0, list.scrollOffset);
        // With the listener reference cleared, the press must still go through without reaching a
        // listener.
        list.listenerRef.clear();
        list.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 100 + row / 2));

        // A single item fills only row 0, so a press at row 2 hits no row and is not taken.
        assertFalse(list(listener, 1).onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 100 + 2 * row)));
    }

    @Test
    public void buttonReleasedOutsideOrCancelledKeepsItsStateAndIsNotPressed() {
        Listener listener = new Listener();
        // 5 is the id that onPressed reports.
        DotButton button = new DotButton(5);
        button.setListener(listener);
        button.setBounds(new Rect(0, 0, 50, 50));

        button.onTouchEvent(event(MotionEvent.ACTION_DOWN, 25, 25), 0);
        // The release inside is handled and leaves the button ACTIVE.
        assertTrue(button.onTouchEvent(event(MotionEvent.ACTION_UP, 25, 25), 0));
        assertEquals(TouchButton.ACTIVE, button.state);
        assertEquals(List.of(5), listener.pressed);

        button.onTouchEvent(event(MotionEvent.ACTION_DOWN, 25, 25), 0);
        assertEquals(TouchButton.PRESSED, button.state);
        // Released outside, the button goes back to ACTIVE, the state it had before the press.
        button.onTouchEvent(event(MotionEvent.ACTION_UP, 80, 25), 0);
        assertEquals(TouchButton.ACTIVE, button.state);

        button.onTouchEvent(event(MotionEvent.ACTION_DOWN, 25, 25), 0);
        // A cancel also restores the earlier state, and neither this press nor the one released
        // outside adds to pressed.
        button.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 25, 25), 0);
        assertEquals(TouchButton.ACTIVE, button.state);
        assertEquals(List.of(5), listener.pressed);
    }
}
