package com.pelvofen.mailapplib.commands;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandMapperTest {

    @Test
    public void commandIdsResolveThroughPinnedResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Archive", context.getString(CommandMapper.commandName(9)));
        assertEquals("Mark as read", context.getString(CommandMapper.commandName(3)));
        assertEquals("Unknown command", context.getString(CommandMapper.commandName(42)));
        assertEquals("ic_menu_delete", context.getResources().getResourceEntryName(CommandMapper.commandMenuIcon(6)));
        assertEquals("ic_big_reply", context.getResources().getResourceEntryName(CommandMapper.commandBigIcon(2)));
    }
}
