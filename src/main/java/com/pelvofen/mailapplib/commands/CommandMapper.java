/*
 * Maps integer command codes to availability, display strings and icons, and checks which codes
 * the user has stored for the overflow menu. isAvailable checks a code against the selected
 * message's scope, using the mutable primaryScope and secondaryScope fields, so assigning those
 * fields changes later results. The name, short-name, hint and icon methods are separate lookups
 * over the same codes, and each returns an unknown resource for any code it does not list.
 * isOverflowCommand reads default SharedPreferences on every call.
 */
package com.pelvofen.mailapplib.commands;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.commands.ResourceIds.DrawableIds;
import com.pelvofen.mailapplib.commands.ResourceIds.StringIds;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class CommandMapper {

    /**
     * The scope for which every scope-gated command is available. It is never initialized here, so
     * it is 0 until assigned, and isAvailable reads it at call time.
     */
    public static int primaryScope;

    /**
     * A second scope that also allows codes 2 and 8. With both defaults, a scope-1 message may
     * take codes 0, 1, 2, 8, 10 and 11, but not 3, 5, 6 or 9.
     */
    public static int secondaryScope = 1;

    /**
     * The overflow codes are held as Strings because SharedPreferences string sets store only
     * strings, so isOverflowCommand parses them back to ints.
     */
    public static class OverflowCommands {

        /** commands that appear in the overflow menu by default */
        public static final LinkedHashSet<String> defaultOverflow = new LinkedHashSet<>(Arrays.asList(new String[] {
                Integer.toString(2),
                Integer.toString(9),
                Integer.toString(3),
                Integer.toString(6),
                Integer.toString(11)
        }));

        public static boolean isOverflowCommand(Context context, int command) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Only the stored set is checked, not defaultOverflow. If the key was never written,
            // the empty default makes every code return false.
            final Set<String> overflowSet = prefs.getStringSet("popup_overflow_commands", new LinkedHashSet<>());

            for (String s : overflowSet) {
                // An entry that is not a decimal number makes Integer.parseInt throw
                // NumberFormatException out of this method.
                int c = Integer.parseInt(s);
                if (c == command) return true;
            }

            return false;
        }
    }

    /**
     * Determine which commands should be available, depending on a selected message
     *
     * @param targetMessageScope The scope of the selected message
     * @param command The specific command being tested for
     * @return True if the command should be presented to the user
     */
    public static boolean isAvailable(final int targetMessageScope, final int command) {

        // Codes with no case here, such as 4 and -1, return false even though commandName has
        // labels for them. With primaryScope 0, isAvailable(0, 6) is true and isAvailable(1, 6) is
        // false.
        switch (command) {
            case 0: return true; // open
            case 6: return targetMessageScope == primaryScope; // delete
            case 1: return true; // remove
            case 3: return targetMessageScope == primaryScope; // mark as read
            case 5: return targetMessageScope == primaryScope; // available from primary scope only
            case 10: return true; // close
            case 9: return targetMessageScope == primaryScope; // available from primary scope only
            case 2: return targetMessageScope == primaryScope || targetMessageScope == secondaryScope; // reply
            case 8: return targetMessageScope == primaryScope || targetMessageScope == secondaryScope; // quick reply
            case 11: return true; // disable
        }

        return false;
    }

    public static int commandName(int command) {
        // The default label is listed first, but switch matching does not depend on label order,
        // so only unlisted codes reach it.
        switch (command) {
            default: return StringIds.command_unknown;
            case 0: return StringIds.command_open;
            case 6: return StringIds.command_delete_message;
            case 1: return StringIds.command_remove;
            case 3: return StringIds.command_mark_as_read;
            case 4: return StringIds.command_remove_all;
            case 5: return StringIds.command_mark_as_high_priority;
            case 10: return StringIds.command_close;
            case 9: return StringIds.command_archive;
            case 2: return StringIds.command_reply;
            case 11: return StringIds.command_disable;
            case 8: return StringIds.command_quick_reply;
            case -1: return StringIds.command_none;
        }
    }

    /**
     * Covers the same codes as commandName, and -1 reuses command_none rather than a short
     * variant.
     */
    public static int commandShortName(int command) {
        switch (command) {
            default: return StringIds.command_unknown;
            case 0: return StringIds.command_open_short;
            case 1: return StringIds.command_remove_short;
            case 3: return StringIds.command_mark_as_read_short;
            case 4: return StringIds.command_remove_all_short;
            case 5: return StringIds.command_mark_as_high_priority_short;
            case 10: return StringIds.command_close_short;
            case 9: return StringIds.command_archive_short;
            case 2: return StringIds.command_reply_short;
            case 11: return StringIds.command_disable_short;
            case 8: return StringIds.command_quick_reply_short;
            case 6: return StringIds.command_delete_message_short;
            case -1: return StringIds.command_none;
        }
    }

    /**
     * Code 11 maps to command_disable_long, while every other listed code except -1 uses a hint
     * id.
     */
    public static int commandHintName(int command) {
        switch (command) {
            default: return StringIds.command_unknown;
            case 0: return StringIds.command_hint_open;
            case 1: return StringIds.command_hint_remove;
            case 3: return StringIds.command_hint_mark_as_read;
            case 4: return StringIds.command_hint_remove_all;
            case 5: return StringIds.command_hint_mark_as_high_priority;
            case 10: return StringIds.command_hint_close;
            case 9: return StringIds.command_hint_archive;
            case 2: return StringIds.command_hint_reply;
            case 11: return StringIds.command_disable_long;
            case 8: return StringIds.command_hint_quick_reply;
            case 6: return StringIds.command_hint_delete_message;
            case -1: return StringIds.command_none;
        }
    }

    /**
     * Codes 4 and -1 have no case here, so they get ic_menu_unknown, as does any other unlisted
     * code.
     */
    public static int commandMenuIcon(int command) {
        switch (command){
            default: return DrawableIds.ic_menu_unknown;
            case 9: return DrawableIds.ic_menu_archive;
            case 6: return DrawableIds.ic_menu_delete;
            case 0: return DrawableIds.ic_menu_view;
            case 2: return DrawableIds.ic_menu_reply;
            case 8: return DrawableIds.ic_menu_quick_reply;
            case 3: return DrawableIds.ic_menu_mark;
            case 1: return DrawableIds.ic_menu_end_conversation;
            case 10: return DrawableIds.ic_menu_close;
            case 5: return DrawableIds.ic_menu_star;
            case 11: return DrawableIds.ic_menu_block;
        }
    }

    /**
     * Pairs codes with icons exactly as commandMenuIcon does but from the big drawable set, so
     * codes 4 and -1 also fall to the unknown icon.
     */
    public static int commandBigIcon(int command) {
        switch (command){
            default: return DrawableIds.ic_big_unknown;
            case 9: return DrawableIds.ic_big_archive;
            case 6: return DrawableIds.ic_big_delete;
            case 0: return DrawableIds.ic_big_view;
            case 2: return DrawableIds.ic_big_reply;
            case 8: return DrawableIds.ic_big_quick_reply;
            case 3: return DrawableIds.ic_big_mark;
            case 1: return DrawableIds.ic_big_end_conversation;
            case 10: return DrawableIds.ic_big_close;
            case 5: return DrawableIds.ic_big_star;
            case 11: return DrawableIds.ic_big_block;
        }
    }
}
