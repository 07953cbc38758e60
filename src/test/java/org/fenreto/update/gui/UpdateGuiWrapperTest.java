/*
 * Drives UpdateManager headlessly against a ServerFixture and records, through an overridden
 * DefaultCallbackHandler, every text and progress value the screen layer forwards. One test runs a
 * whole update loop from revision 1 and checks the step texts and progress markers. Another checks
 * that a poll started on the UIInterface stops so that a run still in flight cannot overwrite a
 * later text. The last checks the translation lookup and its English fallback. setUp gives each
 * test a fresh fixture and manager, and tearDown closes the fixture.
 */
package org.fenreto.update.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenreto.update.DefaultCallbackHandler;
import org.fenreto.update.HeadlessUpdateGuiWrapper;
import org.fenreto.update.UIInterface;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.UpdateSettings;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.txtresource.TranslationFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import updateserver.ServerFixture;

/** The screen path as UpdateManager drives it (headless): texts, progress and polls reach the handler. */
public class UpdateGuiWrapperTest {
    private ServerFixture      fx;
    private UpdateManager      um;
    /**
     * Copy-on-write lists, since the callbacks can arrive on the poll thread while the test thread
     * reads the lists.
     */
    private final List<String> texts    = new CopyOnWriteArrayList<String>();
    private final List<Double> progress = new CopyOnWriteArrayList<Double>();

    @BeforeEach
    public void setUp() throws Exception {
        fx = new ServerFixture();
        um = new UpdateManager(JsonConfig.create(UpdateSettings.class), false);
        // Only the handler is replaced; whatever the gui wrapper passes to updateGuiText and
        // updateGuiProgress lands in the two lists the assertions read.
        um.setHandler(new DefaultCallbackHandler(um) {
            @Override
            public void updateGuiText(final String text) {
                texts.add(text);
            }

            @Override
            public void updateGuiProgress(final double p) {
                progress.add(p);
            }

            @Override
            public void onResults(boolean app, boolean updater, int clientRevision, int clientDestRevision, int selfRevision, int selfDestRevision, File clientAWF, File selfAWF, File selfWorkingDir, boolean jdLaunched) {
                // the package stays pending: this test is about the screen only
            }
        });
    }

    @AfterEach
    public void tearDown() throws Exception {
        fx.close();
    }

    @Test
    public void updateLoopShowsItsStepsAndProgress() throws Exception {
        assertTrue(um.getGui() instanceof HeadlessUpdateGuiWrapper);
        // Revision 1 on the client gives the loop something to update from, so it gets as far as
        // the download step.
        um.getClient().writeRevision(1);
        um.runUpdateLoop();
        assertTrue(texts.contains(T.T.installframe_statusmsg_connecting_to_server()), texts.toString());
        assertTrue(texts.contains(T.T.installframe_statusmsg_preparing()), texts.toString());
        assertTrue(texts.contains(T.T.installframe_statusmsg_download()), texts.toString());
        // The list keeps every value in the order sent, so contains only checks that 3 and -1 were
        // each sent at some point.
        assertTrue(progress.contains(3d) && progress.contains(-1d), progress.toString());
    }

    @Test
    public void pollRunsUntilStoppedAndALateRunChangesNothing() throws Exception {
        final UIInterface gui = um.getGui();
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch inRun = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The callback counts its runs and pushes each count as progress; on the third run it
        // signals the test, blocks until released, then sets a late text.
        gui.startPoll(new PollCallback() {
            @Override
            public void run() {
                gui.setProgress(runs.incrementAndGet());
                if (runs.get() == 3) {
                    inRun.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // stopPoll interrupts; the run still ends with its change
                    }
                    gui.setText("stale");
                }
            }
        });
        // Waits at most 5 seconds for the third run to begin; false means the poll never got that
        // far.
        assertTrue(inRun.await(5, TimeUnit.SECONDS));
        // the third run is busy while the caller stops polling and shows its own text
        gui.stopPoll();
        gui.setText("after");
        release.countDown();
        // Three poll intervals leave room for any further run, so the counts below would show one
        // if stopPoll had not taken effect.
        Thread.sleep(3 * AbstractUpdateGuiWrapper.POLL_INTERVAL);
        // Exactly three: the run blocked during stopPoll finishes, and no fourth one starts.
        assertEquals(3, runs.get());
        // Progress 1.0, 2.0, 3.0 in that order shows each setProgress from the poll reached the
        // handler exactly once.
        assertEquals("[1.0, 2.0, 3.0]", progress.toString());
        // "stale" is set after "after" in time, so this passes only if the late change from the
        // stopped poll never reaches the handler.
        assertEquals("after", texts.get(texts.size() - 1));
    }

    @Test
    public void textsFollowTheDesiredLanguageWithEnglishFallback() {
        // The desired language is global state, so it is saved here and restored in finally to
        // keep other tests on their own language.
        final String old = TranslationFactory.getDesiredLanguage();
        try {
            TranslationFactory.setDesiredLanguage("de");
            assertEquals("Update fertig. Schließe in 3s", T.T.update_done_close_in_TIME("3s"));
            // a language without texts
            TranslationFactory.setDesiredLanguage("xx");
            // "xx" has no texts, so both lookups fall back to the English strings.
            assertEquals("Update done. Closing in 3s", T.T.update_done_close_in_TIME("3s"));
            assertEquals("Cancel", T.T.literally_cancel());
        } finally {
            TranslationFactory.setDesiredLanguage(old);
        }
    }
}
