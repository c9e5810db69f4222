/*
 * Tests the home-screen widgets under Robolectric. Signal and news widgets are placed through the
 * shadow widget manager and their TextViews are read back. Readings are stored in the "gs_widget"
 * preferences before the provider's update is rerun, and root views are clicked to check that
 * MainActivity starts. One test checks that WidgetProvider.refresh, followed by
 * Phone.deliverWidgetUpdates, reaches a widget that is already placed.
 */
package app.sellanor.v12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so each test gets its own shadow manager.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void signalWidgetShowsStoredReadingsAndOpensApp() {
        // Placing the widget renders it with no stored readings, so the placeholder time and
        // signal texts are expected.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_signal);
        assertEquals("Update: Belum dicek • @sample.handle", text(id, R.id.widget_time));
        assertEquals("Sinyal: TUNGGU", text(id, R.id.widget_signal));

        // Readings are stored as strings under XAU_-prefixed keys, while the time is stored as
        // epoch milliseconds.
        app.getSharedPreferences("gs_widget", Context.MODE_PRIVATE).edit()
                .putString("XAU_price", "2031.50").putString("XAU_bias", "Bullish")
                .putString("XAU_signal", "INTRADAY BUY").putLong("XAU_time", 1_700_000_000_000L).apply();
        // Calling onUpdate directly re-renders the placed widget from the stored values.
        new WidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        assertEquals("XAUUSD  2031.50", text(id, R.id.widget_price));
        assertEquals("Bias: Bullish", text(id, R.id.widget_bias));
        assertEquals("Sinyal: INTRADAY BUY", text(id, R.id.widget_signal));
        // Only the shape, HH:mm followed by WIB, is checked and not the clock value.
        assertEquals(true, text(id, R.id.widget_time).matches("Update: \\d\\d:\\d\\d WIB • @sample.handle"));

        // Clicking the root sends the widget's click intent, and Robolectric records the activity
        // it starts.
        widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshReachesPlacedSignalWidget() throws Exception {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_signal);
        app.getSharedPreferences("gs_widget", Context.MODE_PRIVATE).edit()
                .putString("XAU_price", "1999.00").apply();
        WidgetProvider.refresh(app);
        // The price read afterwards proves the refresh was delivered to this widget id.
        Phone.deliverWidgetUpdates(app);
        assertEquals("XAUUSD  1999.00", text(id, R.id.widget_price));
    }

    @Test
    public void newsWidgetShowsFallbackOnceCalendarIsPastAndOpensApp() {
        int id = widgets.createWidget(NewsWidgetProvider.class, R.layout.widget_news);
        assertEquals("📰 TRACAS SNIPER — Berita", text(id, R.id.widget_news_title));
        // The fallback line is expected without any setup.
        assertEquals("Tidak ada event besar berikutnya di kalender.", text(id, R.id.widget_news_time));
        View root = widgets.getViewFor(id).findViewById(R.id.widget_news_root);
        root.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Casts the found view to TextView, so a missing id or another view type throws instead of
     * returning text.
     */
    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }
}
