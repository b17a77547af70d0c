/*
 * Checks that FileUtil.writeFile tells success by its return value and that readFile gives back
 * what was written.
 */
package com.belvatro.jf.sdk.push.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Test
    public void writeFileTellsWhetherTheFileWasWritten() throws Exception {
        // The temp file is made and deleted only to get an unused path. writeFile must therefore
        // create the pages folder. Writing below the file "app" then fails.
        File dir = File.createTempFile("push", "");
        dir.delete();
        String file = dir + "/pages/app";
        assertTrue(FileUtil.writeFile(file, "page"));
        assertEquals("page", FileUtil.readFile(file));

        // a folder that can't be made: the write fails
        assertFalse(FileUtil.writeFile(file + "/below", "page"));
    }
}
