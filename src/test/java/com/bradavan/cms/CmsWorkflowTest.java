/*
 * Drives the CMS recognition screens under Robolectric with the licence refused, so the activity
 * finishes at its licence check while its views and fragments stay usable. Marker JSON built by
 * markerData is passed straight to markerFound. The tests then read the info panel, the discover
 * button and the intents started by contact rows and AR click events. WorkFlow's marker data
 * download is checked both against a LocalHttpServer and against a proxy listener, with
 * markerPatternFound run on its own thread. The main looper is idled after each step because the
 * screens post their updates to it.
 */
package com.bradavan.cms;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.cms.models.Content;
import com.bradavan.cms.models.data.MarkerData;
import com.bradavan.cms.utils.AppCloudRecognitionInfo;
import com.bradavan.cms.views.InfoContentLayout;
import com.bradavan.cms.workflow.IWorkflowListener;
import com.bradavan.cms.workflow.WorkFlow;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;
import com.bradavan.testing.LocalHttpServer;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The CMS workflow behind the refused licence: the activity finishes itself at the licence check,
 * its views and fragment stay, and the tests drive the fragment's recognition callbacks directly.
 */
@RunWith(RobolectricTestRunner.class)
public class CmsWorkflowTest {
    /**
     * The application is kept so that its shadow can hand out the intents started by any activity.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Camera and storage permissions are granted on the application shadow before every test,
        // so each activity or fragment started afterwards finds them granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Builds the marker JSON with "$type" tags. The title is padded with a space on each side, so
     * a shown "Sedia" proves it was trimmed. contentId is what the panel compares to decide
     * whether a marker brings new content. actions is inserted raw, so it can be ACTIONS or the
     * literal null.
     */
    private static String markerData(String crsId, int contentId, String title, String actions) {
        return "{\"$type\":\"MarkerData\",\"info\":{\"id\":3,\"crsId\":\"" + crsId + "\",\"name\":\"m\"},"
                + "\"content\":{\"id\":" + contentId + ",\"title\":\" " + title + " \",\"descr\":\"Legno di noce\","
                + "\"price\":1234.5,\"phone\":\"0123 456\",\"email\":\"info@shop.example\",\"webUrl\":\"https://shop.example/sedia\","
                + "\"addrName\":\"Via Roma 1\",\"lat\":45.5,\"long\":9.2},"
                + "\"pattern\":{\"pCode\":7},\"mediaActions\":" + actions + "}";
    }

    /**
     * Four media actions for scene elements 11 to 14: types 1, 2 and 3 are expected to dial, send
     * mail and open the web, and type 9 to start nothing; arEventHandler reaches them by ids such
     * as "id11".
     */
    private static final String ACTIONS = "{\"$type\":\"list\",\"$values\":["
            + "{\"crsSceneElementId\":11,\"actionType\":1,\"actionParameter\":\"0123456\"},"
            + "{\"crsSceneElementId\":12,\"actionType\":2,\"actionParameter\":\"mailto:info@shop.example\"},"
            + "{\"crsSceneElementId\":13,\"actionType\":3,\"actionParameter\":\"shop.example/sedia\"},"
            + "{\"crsSceneElementId\":14,\"actionType\":9,\"actionParameter\":\"x\"}]}";

    /**
     * Runs the tasks posted to the main looper, where the panel and button updates land.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private field by reflection, taking the declaring class explicitly so that a field
     * of a superclass can be reached.
     */
    private static Object field(Object target, Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Callers rely on the activity's views and rendering fragment staying reachable even though
     * the activity is already finishing.
     */
    private CordovaRecognitionActivity startCordova() {
        CordovaRecognitionActivity activity = Robolectric.buildActivity(CordovaRecognitionActivity.class).setup().get();
        idle();
        // the licence is refused: the recognition manager closes the activity
        assertTrue(activity.isFinishing());
        return activity;
    }

    private static RenderingFragment renderingFragment(Activity activity) {
        // The fragment is looked up in the framework fragment manager, not the support one.
        return (RenderingFragment) activity.getFragmentManager().findFragmentById(R.id.rendering_fragment);
    }

    @Test
    public void markerCustomDataShowsItsContentInThePanel() {
        CordovaRecognitionActivity activity = startCordova();
        renderingFragment(activity).markerFound(new Marker("cr1", 1, markerData("cr1", 5, "Sedia", ACTIONS), null, 1, 1));
        idle();

        View scroll = activity.findViewById(R.id.scroll_layout);
        // The info panel is the first child of scroll_layout.
        InfoContentLayout panel = (InfoContentLayout) ((android.view.ViewGroup) scroll).getChildAt(0);
        assertNotNull(panel);
        assertEquals("Sedia", text(panel, R.id.title));
        assertEquals("Legno di noce", text(panel, R.id.description));
        // The price 1234.5 is shown with a dot for thousands, a comma for decimals and a trailing
        // euro sign, giving 1.234,5 €.
        assertEquals("1.234,5 \u20AC", text(panel, R.id.price));
        assertEquals(View.GONE, panel.findViewById(R.id.buy).getVisibility());
        assertEquals("TELEFONO", text(panel, R.id.contact_phone_title));
        assertEquals("0123 456", text(panel, R.id.contact_phone_description));
        assertEquals("info@shop.example", text(panel, R.id.contact_email_description));
        // The website row shows only the host of webUrl, with the scheme and path dropped.
        assertEquals("shop.example", text(panel, R.id.contact_website_description));
        assertEquals("Via Roma 1", text(panel, R.id.contact_coord_description));
        assertEquals(View.GONE, panel.findViewById(R.id.contact_youtube_layout).getVisibility());
        // The content JSON has no video or attachment fields, so those rows are hidden.
        assertEquals(View.GONE, panel.findViewById(R.id.contact_attachment_layout).getVisibility());

        // collapsed at first: only the button; the button opens the panel
        Button discover = activity.findViewById(R.id.discover_more_button);
        assertEquals(View.VISIBLE, discover.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.content_view_scroll).getVisibility());
        discover.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_view_scroll).getVisibility());

        // the contact rows start their intents
        panel.findViewById(R.id.contact_phone_layout).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial number keeps the space found in the content's phone field.
        assertEquals("tel:0123 456", dial.getData().toString());
    }

    @Test
    public void contentAlreadyShownIsNotShownAgain() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The recognition fragment is hosted in a plain activity; the host finishes on the refused
        // licence, yet the fragment's view still takes marker callbacks.
        CMSRecognitionFragment fragment = new CMSRecognitionFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        assertTrue(host.isFinishing());

        fragment.markerFound(new Marker("cr1", 1, markerData("cr1", 5, "Sedia", ACTIONS), null, 1, 1));
        idle();
        View root = fragment.getView();
        root.findViewById(R.id.discover_more_button).performClick();
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.content_view_scroll).getVisibility());
        assertEquals("Sedia", text(root, R.id.title));

        // another marker carrying the same content id: the open panel is left as it is
        fragment.markerFound(new Marker("cr2", 2, markerData("cr2", 5, "Tavolo", ACTIONS), null, 1, 1));
        idle();
        // Although the title differs, content id 5 matches the shown content, so the panel stays
        // open with the old title.
        assertEquals(View.VISIBLE, root.findViewById(R.id.content_view_scroll).getVisibility());
        assertEquals("Sedia", text(root, R.id.title));

        // a new content id is shown, collapsed behind the button again
        fragment.markerFound(new Marker("cr3", 3, markerData("cr3", 6, "Tavolo", ACTIONS), null, 1, 1));
        idle();
        // Content id 6 replaces the panel and collapses it: the scroll view is hidden and the
        // button is shown.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.content_view_scroll).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.discover_more_button).getVisibility());
        assertEquals("Tavolo", text(root, R.id.title));
    }

    @Test
    public void mediaActionsStartDialerEmailAndWeb() {
        RenderingFragment fragment = renderingFragment(startCordova());
        fragment.markerFound(new Marker("cr1", 1, markerData("cr1", 5, "Sedia", ACTIONS), null, 1, 1));
        idle();
        // Drains the intents left by startup and markerFound, so each later assertion sees only
        // the intent from its own click.
        while (shadowOf(app).getNextStartedActivity() != null) { }

        // Element 11 carries action type 1, which dials its parameter.
        fragment.arEventHandler("id11", RenderingManager.ArEventType.Click, "");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123456", dial.getData().toString());

        // Element 12 carries type 2, which sends to its parameter as given.
        fragment.arEventHandler("id12", RenderingManager.ArEventType.Click, "");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@shop.example", mail.getData().toString());

        // no browser offers custom tabs here, so the fallback views the completed URL
        fragment.arEventHandler("id13", RenderingManager.ArEventType.Click, "");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://shop.example/sedia", web.getData().toString());

        // unknown action type, unknown element, a marker id without a number: nothing starts
        fragment.arEventHandler("id14", RenderingManager.ArEventType.Click, "");
        fragment.arEventHandler("id99", RenderingManager.ArEventType.Click, "");
        fragment.arEventHandler("x", RenderingManager.ArEventType.Click, "");
        assertNull(shadowOf(app).getNextStartedActivity());

        // another marker found: the old marker's actions are dropped
        fragment.markerFound(new Marker("cr2", 2, markerData("cr2", 6, "Tavolo", "null"), null, 1, 1));
        idle();
        fragment.arEventHandler("id11", RenderingManager.ArEventType.Click, "");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void arLogoMarkerDataIsDownloadedAndShown() throws Exception {
        CordovaRecognitionActivity activity = startCordova();
        RenderingFragment fragment = renderingFragment(activity);
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The private recognition options are replaced so that WorkFlow's marker data requests
            // go to the local server's base URL.
            Field options = RenderingFragment.class.getDeclaredField("_recognitionOptions");
            options.setAccessible(true);
            options.set(fragment, new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL,
                    RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, new AppCloudRecognitionInfo(server.url(""), new String[0])));
            // The routes include the query with crsId and pCode. A request for pattern 7 gets the
            // wrapped marker data, and one for pattern 4 gets a failure result with code 404.
            server.on("/api/arlogo/?crsId=cr9&pCode=7", "{\"result\":{\"success\":true,\"code\":200,\"message\":\"\"},\"data\":"
                    + markerData("cr9", 8, "Lampada", ACTIONS) + "}");
            server.on("/api/arlogo/?crsId=cr9&pCode=4", "{\"result\":{\"success\":false,\"code\":404,\"message\":\"no data\"}}");
            // The workflow the fragment built is used directly, so a successful download still
            // reaches the fragment's panel, as checked below after idling.
            WorkFlow workFlow = (WorkFlow) field(fragment, RenderingFragment.class, "_workFlow");

            MarkerData data = patternFound(workFlow, "cr9", 7);
            assertEquals("cr9", data.getInfo().getCrsId());
            assertEquals(7, (int) data.getPattern().getPCode());
            assertEquals(4, data.getMediaActions().get$values().size());
            assertEquals("Lampada", data.getContent().getTitle().trim());
            // The first lookup is a GET carrying the crsId and pCode query.
            assertEquals("GET /api/arlogo/?crsId=cr9&pCode=7 ", server.requests.get(0));
            idle();
            assertEquals("Lampada", text(activity.findViewById(R.id.scroll_layout), R.id.title));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.discover_more_button).getVisibility());

            // the web api refuses: the listener gets no data
            assertNull(patternFound(workFlow, "cr9", 4));
            // The refused lookup still makes a request, giving two in all.
            assertEquals(2, server.requests.size());
        }
    }

    /** Runs markerPatternFound off the main thread, as the engine does, while the main looper idles. */
    private static MarkerData patternFound(WorkFlow workFlow, String crsId, int code) throws Exception {
        // The callback stores "none" for null data, so a non-null reference always marks that the
        // callback ran; the last line maps "none" back to null.
        AtomicReference<Object> result = new AtomicReference<>();
        Thread engine = new Thread(() -> workFlow.markerPatternFound(crsId, code,
                markerData -> result.set(markerData == null ? "none" : markerData)));
        engine.start();
        assertTrue(LocalHttpServer.await(() -> result.get() != null));
        // The bounded join and the isAlive check make the test fail if markerPatternFound keeps
        // the engine thread running after it delivers its result.
        engine.join(1000);
        assertFalse(engine.isAlive());
        return result.get() instanceof MarkerData ? (MarkerData) result.get() : null;
    }

    @Test
    public void discoverFragmentShowsTheDefaultPanelAgainAndWithoutItsLayout() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CMSDiscoverRenderingFragment fragment = new CMSDiscoverRenderingFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        // The first content has a web URL; the second, shown in the same default layout, has none.
        fragment.showModalView(new Gson().fromJson("{\"id\":1,\"webUrl\":\"https://shop.example\"}", Content.class), "cr1", 0);
        // the same default layout shown again, for a content without a web site
        fragment.showModalView(new Gson().fromJson("{\"id\":2,\"title\":\"Tavolo\"}", Content.class), "cr2", 0);
        idle();
        View root = fragment.getView();
        assertEquals("Tavolo", text(root, R.id.title));
        // Clicking the web site row starts nothing, which shows that the second content's missing
        // URL replaced the first one's.
        root.findViewById(R.id.web_site).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // the host app's info layout could not be inflated: the button still shows
        Field layout = CMSDiscoverRenderingFragment.class.getDeclaredField("_modalViewLayout");
        layout.setAccessible(true);
        layout.set(fragment, null);
        fragment.showModalView(new Gson().fromJson("{\"id\":3}", Content.class), "cr3", 0);
        idle();
        // With no layout, showModalView still makes the discover button visible.
        assertEquals(View.VISIBLE, root.findViewById(R.id.discover_more_button).getVisibility());
    }

    @Test
    public void progressDoesNotEndTheWaitForMarkerData() throws Exception {
        String body = "{\"result\":{\"success\":true,\"code\":200,\"message\":\"\"},\"data\":"
                + markerData("cr9", 8, "Lampada", ACTIONS) + "}";
        // The listener is a dynamic proxy in which only downloadMarkerData does anything. It
        // reports progress at once on the calling thread, then delivers success 300 ms later from
        // another thread.
        WorkFlow workFlow = new WorkFlow((IWorkflowListener) Proxy.newProxyInstance(IWorkflowListener.class.getClassLoader(),
                new Class<?>[]{IWorkflowListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("downloadMarkerData")) {
                        IDownloadManagerCallback callback = (IDownloadManagerCallback) args[2];
                        callback.onProgress(50);
                        new Thread(() -> {
                            try { Thread.sleep(300); } catch (InterruptedException e) { }
                            callback.onSuccess(new DownloadResponseInfo(null, body, null));
                        }).start();
                    }
                    // Boolean methods return true only when their name starts with isInternet, and
                    // false otherwise; all other methods return null.
                    return method.getReturnType() == boolean.class ? method.getName().startsWith("isInternet") : null;
                }));
        // The title arrives although onProgress ran first, so a progress report does not end the
        // wait for marker data.
        assertEquals("Lampada", patternFound(workFlow, "cr9", 7).getContent().getTitle().trim());
    }
}
