import android.app.Activity;
import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.INetworkInfoProvider;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.IDownloadCallback;
import com.bradavan.ar.recognition.data.IMarkerProgressListener;
import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.recognition.data.ISyncMarkersCallback;
import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.IRenderingDataProviderListener;
import com.bradavan.ar.rendering.data.RenderingDataProvider;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.cms.models.Content;
import com.bradavan.cms.models.data.MarkerData;
import com.bradavan.cms.utils.AppCloudRecognitionService;
import com.bradavan.cms.views.InfoContentLayout;
import com.bradavan.cms.workflow.IWorkflowListener;
import com.bradavan.cms.workflow.WorkFlow;
import com.bradavan.net.IDownloadManagerCallback;
import com.bradavan.testing.LocalHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A try, not a test (left out of the plain run): drives the app's own cloud calls behind the
 * refusing licence against a running cloud stand-in (stubs/cloud, see README) and prints what landed.
 * mvn -q test -Dtest=CloudTry -DapiUrl=http://127.0.0.1:8090 [-Dlog=true]
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTry {
    private final Map<String, Object[]> got = new ConcurrentHashMap<>();

    /** Any listener interface: online, and each call recorded by method name. */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.invoke(got, a);
            if (m.getName().equals("isConnectionAvailable")) return true;
            got.put(m.getName(), a == null ? new Object[0] : a);
            return null;
        });
    }

    private Object[] await(String call) {
        if (!LocalHttpServer.await(() -> got.containsKey(call))) throw new AssertionError("no " + call);
        return got.get(call);
    }

    @Test
    public void cloud() throws Exception {
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        dalvik.system.CloseGuard.setReporter((msg, at) -> { }); // quiet the leak reports of cursors the store leaves open
        Application app = RuntimeEnvironment.getApplication();
        String api = System.getProperty("apiUrl", "http://127.0.0.1:8090");
        CloudRecognitionInfo info = new CloudRecognitionInfo(api, new String[]{"demo"});
        // A device has an ANDROID_ID; Robolectric's is unset.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "try-device");
        String device = RecognitionManager.getDeviceId(app);
        System.out.println("== licence CheckLicense=" + ARNativeWrapper.CheckLicense(app.getAssets()) + " apiUrl=" + api);

        // RecognitionDataProvider: get-marker, then the sync of the local store.
        RecognitionDataProvider rec = new RecognitionDataProvider(app, info, listener(IRecognitionDataProviderListener.class), device);
        rec.executeGetMarker("mk-poster", true);
        Marker m = (Marker) await("getMarkerCallback")[0];
        Marker stored = new LocalRecognitionService(app).getMarker("mk-poster");
        System.out.println("== getMarker -> " + m.getMarkerId() + "; SQLite: id=" + stored.getMarkerId() + " updated=" + stored.getUpdateDate()
                + " published=" + stored.isPublished() + " arLogo=" + stored.isArLogoEnabled() + " customData=" + stored.getCustomData().length() + " chars");
        // Cloud find: a descriptor that matches no marker answers null, and the next find is sent.
        rec.executeFindMarkerRequest(new StringBuilder("Tk8tTUFUQ0g="));
        System.out.println("== find (no match) -> " + Arrays.toString(await("findMarkerCallback")));
        got.remove("findMarkerCallback");
        rec.executeFindMarkerRequest(new StringBuilder("UE9TVEVSLUZFQVRVUkVTLTAwMDE="));
        System.out.println("== find (poster descriptor) -> " + ((Marker) await("findMarkerCallback")[0]).getMarkerId());
        rec.executeSyncLocalMarkers(false, listener(IMarkerProgressListener.class));
        File dats = new File(RecognitionManager.getAppDataPath(app) + "markers");
        System.out.println("== syncLocalMarkers onComplete" + Arrays.toString(await("onComplete")) + " fetched=" + ((Marker) got.get("onProgressChange")[1]).getMarkerId()
                + " SQLite markers=" + new LocalRecognitionService(app).getLocalMarkers() + " .dat=" + Arrays.toString(dats.list()));
        // The place sync is guarded by CheckLicense: it refuses, then the guarded step is called.
        rec.executeSyncMarkers(false, listener(ISyncMarkersCallback.class), listener(INetworkInfoProvider.class));
        System.out.println("== syncMarkers (guarded) " + Arrays.toString(got.remove("onSyncMarkersError")));
        Class<?> step = Class.forName(RecognitionDataProvider.class.getName() + "$SyncMarkers");
        Constructor<?> c = step.getDeclaredConstructor(RecognitionDataProvider.class, boolean.class, ISyncMarkersCallback.class, INetworkInfoProvider.class);
        c.setAccessible(true);
        rec.getCloudRecognitionService().getMarkerUpdateInfo((IDownloadCallback) c.newInstance(rec, false, listener(ISyncMarkersCallback.class), null));
        await("onSyncMarkersSuccess");
        System.out.println("== its guarded step getMarkerUpdateInfo -> onSyncMarkersSuccess" + (got.containsKey("onSyncMarkerDownloadError") ? " with errors" : "")
                + " SQLite markers=" + new LocalRecognitionService(app).getLocalMarkers() + " .dat=" + Arrays.toString(dats.list()));

        // RenderingDataProvider: scene info and media element (true, the app's default: the file is
        // fetched from the api host and port).
        RenderingDataProvider ren = new RenderingDataProvider(app, info, listener(IRenderingDataProviderListener.class), device);
        ren.executeSceneInfoRequest("mk-poster", -1, "");
        Object[] s = await("getSceneInfoCallback");
        System.out.println("== sceneInfo " + s[0] + " pattern=" + s[1] + " scene=" + ((MarkerScene) s[2]).getSceneId() + " json=" + s[3]);
        ren.executeGetMediaElement("101", "mk-poster", null, true);
        MediaElement me = (MediaElement) await("getMediaElementCallback")[0];
        File f = new File(me.getLocalFilePath(app));
        System.out.println("== media " + me.getMediaId() + " url=" + me.getFileUrl() + " hash=" + me.getFileHash()
                + (got.containsKey("mediaElementFileReady") ? " ready " : " ERROR " + Arrays.toString(got.get("downloadMediaElementFileError")))
                + " file=" + f + " " + f.length() + "B; media folder=" + Arrays.toString(f.getParentFile().list()));

        // WorkFlow: an ARLogo pattern found (from the engine's thread) fetches the arlogo MarkerData into the content panel.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        InfoContentLayout panel = (InfoContentLayout) LayoutInflater.from(act).inflate(
                act.getResources().getIdentifier("info_content_layout", "layout", act.getPackageName()), null);
        WorkFlow wf = new WorkFlow(new IWorkflowListener() {
            public boolean isModalViewVisible() { return got.containsKey("shown"); }
            public void showModalView(Content content, String markerId, int patternCode) {
                panel.showContent(content);
                got.put("shown", new Object[]{markerId, patternCode});
            }
            public void hideModalView() { got.remove("shown"); }
            public boolean isMVButtonVisible() { return false; }
            public void hideMVButton() { }
            public boolean isInternetConnectionAvailable() { return true; }
            public void onErrorFound(String message) { System.out.println("workflow error " + message); }
            public void downloadMarkerData(String crsMarkerId, int patternCode, IDownloadManagerCallback callback) {
                try {
                    new AppCloudRecognitionService(act, info).getWsApiResponse(new URL(api + "/api/arlogo/?crsId=" + crsMarkerId + "&pCode=" + patternCode), callback);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
        new Thread(() -> wf.markerPatternFound("mk-poster", 1, d -> got.put("markerData", new Object[]{d}))).start();
        MarkerData d = (MarkerData) await("markerData")[0];
        LocalHttpServer.await(() -> d.getContent().getTitle().equals(text(panel, "title")));
        System.out.println("== arlogo MarkerData name=" + d.getInfo().getName() + " pattern=" + d.getPattern().getName()
                + " actions=" + d.getMediaActions().get$values().size() + " content=" + d.getContent().getTitle() + " shown=" + Arrays.toString(got.get("shown")));
        System.out.println("== InfoContentLayout title=" + text(panel, "title") + " | description=" + text(panel, "description")
                + " | web=" + text(panel, "web_site") + " | email=" + text(panel, "contact_email_description") + " | phone=" + text(panel, "contact_phone_description"));
    }

    private static String text(View panel, String id) {
        TextView t = panel.findViewById(panel.getResources().getIdentifier(id, "id", panel.getContext().getPackageName()));
        return t == null ? "-" : t.getVisibility() == View.VISIBLE ? t.getText().toString() : "(hidden)";
    }
}
