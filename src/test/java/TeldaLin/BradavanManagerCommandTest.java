/*
 * Checks how BradavanManager.JSCommand acts on a running PlaygroundActivity for each command type:
 * scene selection from the start extras, the loading progress bar, media actions, toasts and exit.
 * Each test starts the activity with string extras through start, sends a type with a JSON or
 * empty payload through command, and reads the effect from Robolectric shadows. Both helpers idle
 * the main looper, so work posted to it is done before any assertion.
 */
package TeldaLin;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.teldalin.playground.PlaygroundActivity;
import com.android.teldalin.playground.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BradavanManagerCommandTest {

    /**
     * Pairs are read two at a time as key then value, so an odd count throws; every extra is a
     * string.
     */
    private static PlaygroundActivity start(String... pairs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaygroundActivity.class);
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        PlaygroundActivity activity = Robolectric.buildActivity(PlaygroundActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void command(String type, String data) {
        BradavanManager.JSCommand(type, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects, in log order, the JSON text after "OnSelectScene " in each Wrapper-tagged log
     * entry. The log keeps entries for the whole test, so an earlier start's selection stays in
     * the list.
     */
    private static List<String> selectedScenes() {
        List<String> json = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Wrapper"))
            if (item.msg.startsWith("OnSelectScene ")) json.add(item.msg.substring("OnSelectScene ".length()));
        return json;
    }

    @Test
    public void initializedSelectsTheSceneFromTheExtrasOnlyWhenBothAreSet() throws Exception {
        // the engine reports INITIALIZED once the activity has evaluated the start function
        start("apiDomain", "api.example.test", "sceneContentId", "42");
        assertEquals(1, selectedScenes().size());
        JSONObject json = new JSONObject(selectedScenes().get(0));
        assertEquals("api.example.test", json.getString("apiDomain"));
        assertEquals("42", json.getString("sceneContentId"));

        // With an empty sceneContentId no selection is logged, so the count stays at the single
        // entry left by the first start.
        start("apiDomain", "api.example.test", "sceneContentId", "");
        assertEquals(1, selectedScenes().size());
    }

    @Test
    public void sceneLoadStatusUpdateDrivesTheProgressBar() {
        PlaygroundActivity activity = start();
        // Example: loaded 2 of toLoad 6 gives a bar with max 7, one more than toLoad, and progress
        // 2.
        command("SCENE_LOAD_STATUS_UPDATE", "{\"loaded\":2,\"toLoad\":6}");
        android.widget.ProgressBar bar = activity.findViewById(R.id.app_loading_progress_bar);
        assertEquals(7, bar.getMax());
        assertEquals(2, bar.getProgress());
    }

    @Test
    public void mediaActionsOpenDialerMailAndWebTab() {
        PlaygroundActivity activity = start();
        // actionType 1 dials the parameter as a tel: URI.
        command("MEDIA_ACTION", "{\"actionType\":1,\"actionParameter\":\"+39012345\"}");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+39012345"), dial.getData());

        // no mail app: nothing starts
        command("MEDIA_ACTION", "{\"actionType\":2,\"actionParameter\":\"info@example.test\"}");
        // Until some app resolves a mailto: SENDTO intent, type 2 starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // Registering one app that answers the mailto: intent lets the next type-2 command start
        // it, with the address in EXTRA_EMAIL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mailto, mailApp);
        command("MEDIA_ACTION", "{\"actionType\":2,\"actionParameter\":\"info@example.test\"}");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[]{"info@example.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        command("MEDIA_ACTION", "{\"actionType\":3,\"actionParameter\":\"www.example.test/page\"}");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://www.example.test/page"), web.getData());
    }

    @Test
    public void messagesAndErrorsAreToastedAndExitFinishes() {
        // The two error texts come from these extras, so the error toasts below match them.
        PlaygroundActivity activity = start("sceneLoadErrorMessage", "Scene failed", "mediaLoadErrorMessage", "Media failed");
        command("SHOW_MESSAGE", "{\"data\":\"Hello there\"}");
        assertEquals("Hello there", ShadowToast.getTextOfLatestToast());
        command("SHOW_LOAD_SCENE_ERROR", "");
        assertEquals("Scene failed", ShadowToast.getTextOfLatestToast());
        command("SHOW_LOAD_MEDIA_ERROR", "");
        assertEquals("Media failed", ShadowToast.getTextOfLatestToast());

        assertFalse(activity.isFinishing());
        command("EXIT_XR", "");
        assertTrue(activity.isFinishing());
    }
}
