/*
 * Exercises the forum screens under Robolectric against a local app test server with a forum
 * backend: the section list, creating and editing posts with an attached image, and comment rows.
 * setUp points KmmIdentityManager at the server with a project, a user code and a participant who
 * is not excluded. Screens are started with Robolectric and followed through the intents they
 * record. Network results are awaited by pumping the main looper until a view condition holds.
 */
package io.lorralor.sdk.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalin.standin.AppTestServer;
import com.callalin.standin.ForumServer;
import com.google.gson.JsonParser;

import io.lorralor.sdk.forum.activity.ForumPostCreateActivity;
import io.lorralor.sdk.forum.activity.ForumPostListActivity;
import io.lorralor.sdk.forum.activity.ForumSectionListActivity;
import io.lorralor.sdk.forum.adapter.ImagesAdapter;
import io.lorralor.sdk.forum.viewHolder.CommentViewHolder;
import io.lorralor.sharedmodule.R;
import io.lorralor.sharedmodule.databinding.CommentItemViewBinding;
import io.lorralor.sharedmodule.manager.KmmIdentityManager;
import io.lorralor.sharedmodule.model.KmmCampaignParticipant;
import io.lorralor.sharedmodule.model.KmmForumComment;
import io.lorralor.sharedmodule.model._AttachedMedia;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private AppTestServer server;
    private ForumServer forum;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; its url goes to the identity manager below.
        server = AppTestServer.start(0);
        // Used to seed sections and to read back the post bodies the app sends.
        forum = ForumServer.running();
        KmmIdentityManager.INSTANCE.initAppTestServerWith(RuntimeEnvironment.getApplication(), "proj", server.url());
        KmmIdentityManager.INSTANCE.setAppTestUserCode(RuntimeEnvironment.getApplication(), "code1");
        KmmIdentityManager.INSTANCE.setParticipant(participant(false));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static KmmCampaignParticipant participant(boolean excluded) {
        // The last constructor argument is the excluded flag. "Mina" is the name that comment rows
        // show as author.
        KmmCampaignParticipant p = new KmmCampaignParticipant(null, "heart", "Mina", false, null, null, null, excluded);
        p.setObjectId("fp1");
        return p;
    }

    /**
     * Fails the test after 30 seconds. Each pass runs queued main-looper work, then sleeps 20 ms
     * so network callbacks can arrive.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The intent of the last screen opened through next. It is kept so the create screen's result
     * can be handed back to the post list with receiveResult.
     */
    private Intent started;

    /**
     * Takes from's most recently started activity and checks that it targets cls, then launches
     * cls with that intent so its extras arrive. getNextStartedActivity consumes the intent, so
     * each start can be followed only once.
     */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    @Test
    public void sectionListShowsTheServersSectionsOrTheEmptyStateWhenExcluded() throws Exception {
        forum.addSection("General", "Talk");
        forum.addSection("Bugs", "Report");
        ForumSectionListActivity list = Robolectric.buildActivity(ForumSectionListActivity.class).setup().get();
        RecyclerView sections = list.findViewById(R.id.section_recycler_view);
        // Rows appear only after the server answers, in the order the sections were added.
        await(() -> sections.getChildCount() == 2);
        assertEquals("General", ((TextView) sections.getChildAt(0).findViewById(R.id.section_title)).getText().toString());
        assertEquals("Bugs", ((TextView) sections.getChildAt(1).findViewById(R.id.section_title)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.empty_chat_container).getVisibility());

        // With an excluded participant, the list shows the empty-state container and hides the
        // recycler straight after setup, without waiting for the server.
        KmmIdentityManager.INSTANCE.setParticipant(participant(true));
        ForumSectionListActivity excluded = Robolectric.buildActivity(ForumSectionListActivity.class).setup().get();
        assertEquals(View.VISIBLE, excluded.findViewById(R.id.empty_chat_container).getVisibility());
        assertEquals(View.GONE, excluded.findViewById(R.id.section_recycler_view).getVisibility());
    }

    @Test
    public void savedPostReachesTheServerAndTheListsRefresh() throws Exception {
        forum.addSection("General", "Talk");
        ForumSectionListActivity sectionList = Robolectric.buildActivity(ForumSectionListActivity.class).setup().get();
        RecyclerView sections = sectionList.findViewById(R.id.section_recycler_view);
        await(() -> sections.getChildCount() == 1);
        // Clicking the section opens its post list, and the new-post button then opens the create
        // screen; next checks each step.
        sections.getChildAt(0).performClick();
        ForumPostListActivity postList = next(sectionList, ForumPostListActivity.class);
        postList.findViewById(R.id.new_post_button).performClick();
        ForumPostCreateActivity create = next(postList, ForumPostCreateActivity.class);

        // Save stays off until both title and description hold text.
        View save = create.findViewById(R.id.confirm_button_internal);
        ((TextView) create.findViewById(R.id.text_field_internal)).setText("Hello");
        shadowOf(Looper.getMainLooper()).idle();
        // The title alone leaves Save disabled; description text enables it once the main looper
        // has run.
        assertFalse(save.isEnabled());
        create.findViewById(R.id.edit_text).requestFocus();
        ((TextView) create.findViewById(R.id.edit_text)).setText("First words");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(save.isEnabled());

        save.performClick();
        await(create::isFinishing);
        // The first recorded post carries the typed title in its JSON body.
        assertTrue(forum.posts().get(0).contains("\"postTitle\":\"Hello\""));
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The create screen finishes with RESULT_OK and forceUpdate set to true.
        assertTrue(shadowOf(create).getResultIntent().getBooleanExtra("forceUpdate", false));

        // Given that result, the post list reloads from the server and then marks its own result
        // with force set to true.
        shadowOf(postList).receiveResult(started, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        RecyclerView posts = postList.findViewById(R.id.post_recycler_view);
        await(() -> posts.getChildCount() == 1);
        assertEquals("Hello", ((TextView) posts.getChildAt(0).findViewById(R.id.post_title)).getText().toString());
        assertTrue(shadowOf(postList).getResultIntent().getBooleanExtra("force", false));
    }

    /** A create screen (opened with the extras) with the image attached, title and text typed, saved. */
    private static ForumPostCreateActivity save(Intent extras, File image) {
        ForumPostCreateActivity create = Robolectric.buildActivity(ForumPostCreateActivity.class, extras).setup().get();
        // setAttachedMedias$mdnf is a Kotlin internal setter, reached from Java under its
        // module-suffixed name. The image is attached by its file path.
        create.setAttachedMedias$mdnf(List.of(new ImagesAdapter.Companion.RawImageDic(image.getPath(), null, null, null, null)));
        ((TextView) create.findViewById(R.id.text_field_internal)).setText("Shot");
        create.findViewById(R.id.edit_text).requestFocus();
        ((TextView) create.findViewById(R.id.edit_text)).setText("Look");
        shadowOf(Looper.getMainLooper()).idle();
        // Returns right after the click; callers wait on the snackbar or on isFinishing.
        create.findViewById(R.id.confirm_button_internal).performClick();
        return create;
    }

    @Test
    public void attachedImageUploadsAndEditingRemovesIt() throws Exception {
        forum.addSection("General", "Talk");
        ForumSectionListActivity sectionList = Robolectric.buildActivity(ForumSectionListActivity.class).setup().get();
        RecyclerView sections = sectionList.findViewById(R.id.section_recycler_view);
        await(() -> sections.getChildCount() == 1);
        File image = new File(sectionList.getCacheDir(), "shot.png");
        // The bytes written are only file content; the screen gets the file by path.
        Files.write(image.toPath(), new byte[] {1, 2, 3});

        // Without a section the server refuses the post after the upload: the progress goes away.
        ForumPostCreateActivity refused = save(new Intent(), image);
        await(() -> refused.findViewById(R.id.snackbar_text) != null);
        // After the refusal, the upload progress must be hidden again.
        assertEquals(View.GONE, refused.findViewById(R.id.mtk_upload_progress).getVisibility());

        ForumPostCreateActivity create = save(new Intent().putExtra("sectionId", "s1"), image);
        await(create::isFinishing);
        // The saved post's objectId is read from the first JSON body the server holds, and the
        // edit screen is opened with it.
        String postId = JsonParser.parseString(forum.posts().get(0)).getAsJsonObject().get("objectId").getAsString();
        Intent edit = new Intent().putExtra("sectionId", "s1").putExtra("postId", postId);
        ForumPostCreateActivity editor = Robolectric.buildActivity(ForumPostCreateActivity.class, edit).setup().get();
        RecyclerView images = editor.findViewById(R.id.post_image_attaching_panel);
        // The editor loads the post's one attached image into the panel.
        await(() -> images.getChildCount() == 1);
        images.getChildAt(0).findViewById(R.id.forum_image_remove).performClick();
        // Removing the image must empty the panel and change the server's post to an empty medias
        // array. No snackbar must show afterwards.
        await(() -> images.getChildCount() == 0 && forum.posts().get(0).contains("\"medias\":[]"));
        assertNull(editor.findViewById(R.id.snackbar_text));
    }

    @Test
    public void reusedCommentRowDropsWhatTheLastCommentShowed() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The same holder is bound three times to check that each bind undoes what the previous
        // one set.
        CommentViewHolder holder = CommentViewHolder.Companion.from(parent);
        CommentItemViewBinding b = holder.getBinding();
        KmmForumComment first = new KmmForumComment("p1", null, "First", null, participant(false), Arrays.asList(), false, false);
        KmmForumComment reply = new KmmForumComment("p1", "c1", "Reply", List.of(new _AttachedMedia("m1", "http://127.0.0.1:9/m1", null, "image", null)),
                participant(false), Arrays.asList(), false, false);
        KmmForumComment hidden = new KmmForumComment("p1", null, "Gone", null, participant(false), Arrays.asList(), false, true);
        // Bound as a reply, with its parent comment passed, the to-comment panel takes
        // wrap_content height.
        holder.onBind(parent.getContext(), reply, first, (liked, c) -> Unit.INSTANCE, c -> Unit.INSTANCE, (c, a) -> Unit.INSTANCE);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, b.tocommentPanel.getLayoutParams().height);

        // The comment built with its last flag set and no parent must collapse that panel to
        // height 0 and leave the images panel without an adapter.
        holder.onBind(parent.getContext(), hidden, null, (liked, c) -> Unit.INSTANCE, c -> Unit.INSTANCE, (c, a) -> Unit.INSTANCE);
        assertEquals(0, b.tocommentPanel.getLayoutParams().height);
        assertNull(b.commentImagesPanel.getAdapter());

        // A plain comment bound afterwards shows the reply button and the like count again.
        holder.onBind(parent.getContext(), first, null, (liked, c) -> Unit.INSTANCE, c -> Unit.INSTANCE, (c, a) -> Unit.INSTANCE);
        assertEquals(View.VISIBLE, b.commentReply.getVisibility());
        assertEquals(View.VISIBLE, b.commentLikeCount.getVisibility());
    }

    @Test
    public void commentRowShowsAuthorTextAndLikes() {
        // User u1 is in the comment's like list, so the like button starts activated with a count
        // of 2.
        KmmIdentityManager.INSTANCE.setUserId("u1");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        CommentViewHolder holder = CommentViewHolder.Companion.from(parent);
        KmmForumComment comment = new KmmForumComment("p1", null, "<b>Nice</b> post", null, participant(false),
                Arrays.asList("u1", "u2"), false, false);
        holder.onBind(parent.getContext(), comment, null, (liked, c) -> Unit.INSTANCE, c -> Unit.INSTANCE, (c, a) -> Unit.INSTANCE);
        assertEquals("Mina", holder.getBinding().commentCreator.getText().toString());
        // The HTML tags in the text are not shown; only "Nice post" remains.
        assertEquals("Nice post", holder.getBinding().commentDesc.getText().toString());
        assertEquals("2", holder.getBinding().commentLikeCount.getText().toString());
        assertTrue(holder.getBinding().commentLike.isActivated());
        assertEquals(View.VISIBLE, holder.getBinding().commentEdit.getVisibility());

        // Clicking like as u1 takes the like away: the count drops to 1 and the button is no
        // longer activated.
        holder.getBinding().commentLike.performClick();
        assertEquals("1", holder.getBinding().commentLikeCount.getText().toString());
        assertFalse(holder.getBinding().commentLike.isActivated());
    }
}
