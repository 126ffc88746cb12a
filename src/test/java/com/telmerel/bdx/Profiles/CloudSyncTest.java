/*
 * Tests profile sync between the local slot store and a CloudProfilesStandIn service, with a
 * FirebaseAuth user signed in. Upload and download are driven through the list screen's cloud
 * icon, a choice dialog and a confirm button, and sync waits for the finish toast. Further cases
 * check three things: an upload marks profiles missing locally as deleted in the cloud, and a
 * later download leaves them out; a profile created during ProfileManager.syncProfiles survives;
 * and with no user, the icon starts SignOn and sends no requests. Each test gets a new cloud and
 * an empty ProfileManager local cache, and is signed out afterwards.
 */
package com.telmerel.bdx.Profiles;

import static com.telmerel.bdx.Waits.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telmerel.bdx.Boilerplate.SigApp;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.R;
import com.telradex.common.ProfileManager;
import com.telradex.common.auth.SignOn;
import com.telradex.common.model.profile.Gun;

import java.util.List;
import java.util.stream.Collectors;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = SigApp.class)
public class CloudSyncTest {
    /**
     * Recreated in setUp and closed in tearDown, so each test sees its own service and request
     * count.
     */
    private CloudProfilesStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudProfilesStandIn();
        // The cache lives on the companion, so clearing it keeps one test's synced profiles out of
        // the next.
        ProfileManager.Companion.setLocalData(null); // the cloud library cache of a fresh install
    }

    @After
    public void tearDown() {
        cloud.close();
        // Sign-in is global state, and a leftover user would break the not-signed-in case.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void signedInUploadPutsTheLocalProfileOnTheService() throws Exception {
        signIn();
        saveLocal(0, "Cloud 308", 2710);
        // Upload is item 0 of the choice dialog.
        sync(open(), 0);

        // Finds the uploaded entry by its Name field, and fails with AssertionError if no entry
        // matches.
        JsonObject up = cloud.profiles.values().stream().filter(g -> g.get("Name").getAsString().equals("Cloud 308"))
                .findFirst().orElseThrow(AssertionError::new);
        assertEquals(2710, up.getAsJsonObject("Weapon").get("mv").getAsDouble(), 0);
        // Uploaded profiles carry the tags value SIGBDX.
        assertEquals("SIGBDX", up.get("tags").getAsString());
    }

    @Test
    public void signedInDownloadPutsTheServiceProfileInTheList() throws Exception {
        signIn();
        Gun gun = new Gun();
        gun.setName("From the web");
        gun.setTags("SIGBDX");
        gun.getWeapon().setMv(2950);
        // The service is seeded with the Gun's Gson JSON. Download is item 1 of the choice dialog.
        cloud.add(new Gson().toJsonTree(gun).getAsJsonObject());
        sync(open(), 1);

        List<GunProfile> local = Profiles.getValidProfiles();
        assertEquals(1, local.size());
        assertEquals("From the web", local.get(0).pro);
        assertEquals(2950, local.get(0).mv, 0);
    }

    @Test
    public void aProfileDeletedInTheCloudIsNotRestored() throws Exception {
        signIn();
        saveLocal(0, "Kept", 2600);
        saveLocal(1, "Dropped", 2700);
        GunProfileListActivity list = open();
        sync(list, 0);
        // Replacing slot 1 with an empty GunProfile takes Dropped out of the local list before the
        // second upload.
        Global.saveProfile(1, new GunProfile());
        sync(list, 0); // the upload replaces the cloud's set: "Dropped" is deleted there
        // Download after the deletion: the entry marked deleted in the cloud must not come back.
        sync(list, 1);

        assertTrue(cloud.profiles.values().stream().anyMatch(g -> g.get("Name").getAsString().equals("Dropped")
                && g.get("deleted").getAsBoolean()));
        assertEquals(List.of("Kept"), Profiles.getValidProfiles().stream().map(p -> p.pro).collect(Collectors.toList()));
    }

    @Test
    public void aProfileMadeWhileASyncFetchesIsKept() throws Exception {
        signIn();
        ProfileManager manager = new ProfileManager(RuntimeEnvironment.getApplication());
        Gun made = new Gun();
        // beforeList runs while the service handles the list request. The profile is therefore
        // created after syncProfiles has started but before its fetch returns.
        cloud.beforeList = () -> manager.createProfile(made, true);
        // runBlocking calls the suspend function from Java, and the lambda passes its continuation
        // as syncProfiles' argument.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, wait) -> manager.syncProfiles(wait));

        assertTrue(manager.localProfiles().getData().contains(made));
    }

    @Test
    public void notSignedInTheCloudIconAsksForSignInAndSyncsNothing() throws Exception {
        saveLocal(0, "Local only", 2600);
        GunProfileListActivity list = open();
        list.findViewById(R.id.iv_sync).performClick();
        // A real sleep lets any background work start, then the looper runs whatever it posted
        // back.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SignOn.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Zero requests shows the icon stopped before contacting the service.
        assertEquals(0, cloud.requests);
    }

    private static void signIn() {
        // Signs in a fixed user whose provider is google.com.
        FirebaseAuth.getInstance().signIn(new FirebaseUser("shooter@example.com", "Shooter", "google.com"));
    }

    /**
     * Saves through Global.saveValidProfile so the slot counts as valid, with storageIndex
     * matching the slot.
     */
    private static void saveLocal(int slot, String name, double mv) {
        GunProfile p = new GunProfile();
        p.pro = name;
        p.mv = mv;
        p.storageIndex = slot;
        Global.saveValidProfile(slot, p);
    }

    private static GunProfileListActivity open() {
        return Robolectric.buildActivity(GunProfileListActivity.class).setup().get();
    }

    /** Taps the cloud icon, chooses Upload (0) or Download (1), confirms, and waits for the end. */
    private static void sync(GunProfileListActivity list, int choice) throws InterruptedException {
        // Reset so the wait below only matches a toast from this sync, not from a previous one.
        ShadowToast.reset();
        list.findViewById(R.id.iv_sync).performClick();
        // Picks the item in the choice dialog that the icon opened. The confirm dialog is then the
        // latest one, and its positive button starts the sync.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 200 rounds for the toast. The assertion after it turns a timeout into a
        // failure here.
        idleUntil(() -> "Profile sync finished.".equals(ShadowToast.getTextOfLatestToast()), 200);
        assertEquals("Profile sync finished.", ShadowToast.getTextOfLatestToast());
    }
}
