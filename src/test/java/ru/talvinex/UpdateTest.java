/*
 * With the server's default versions, a start shows no update dialog. The test first waits for the
 * config's current version to arrive, so the dialog's absence is not just early.
 */
package ru.talvinex;

import org.junit.Test;

import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The current version asks nothing.
 */
public class UpdateTest extends UpdateTestBase {

    @Test
    public void theCurrentVersionAsksNothing() throws Exception {
        final MainActivity main = start();
        waitUntil("the server's config", () -> LSApplication.getInstance().getConfiguration().getCurrentVersionApk() != null);
        idle();
        assertNull(updateDialog(main));
        assertFalse(main.isFinishing());
    }
}
