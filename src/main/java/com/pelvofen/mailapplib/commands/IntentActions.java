/*
 * Builds intent action strings by adding fixed suffixes to the caller's package name, so the same
 * library code gives distinct actions in each app that uses it. Every method is stateless and
 * builds a new string on each call. A sender and a receiver must use Contexts with the same
 * package name for their actions to match.
 */
package com.pelvofen.mailapplib.commands;

import android.content.Context;

public class IntentActions {

    public static class CommandIntent {

        /**
         * Get the action to be used for commands
         * @param context Caller's context
         * @return The intent action
         */
        public static final String getCommandAction(Context context) {
            // For example, with package name a.b this returns a.b.intent.action.cmd.
            return context.getPackageName() + ".intent.action.cmd";
        }
    }

    public static class StatusIntents {

        public static final String statusCommand(Context context) {
            return context.getPackageName() + ".intent.action.status_cmd";
        }

        /**
         * Each numbered variant gives its command slot its own action, so intents for different
         * slots differ by action alone.
         */
        public static final String statusCommand1(Context context) {
            return context.getPackageName() + ".intent.action.status_cmd1";
        }

        public static final String statusCommand2(Context context) {
            return context.getPackageName() + ".intent.action.status_cmd2";
        }

        public static final String statusCommand3(Context context) {
            return context.getPackageName() + ".intent.action.status_cmd3";
        }

        public static final String statusCommand4(Context context) {
            return context.getPackageName() + ".intent.action.status_cmd4";
        }

        public static final String statusCommand5(Context context) {
            return context.getPackageName() + ".intent.action.status_cmd5";
        }

        public static final String statusCommandOnDismiss(Context context) {
            return context.getPackageName() + ".intent.action.status_cmd_on_dismiss";
        }

        public static final String statusCommandContentIntent(Context context) {
            return context.getPackageName() + ".intent.action.status_cmd_content_intent";
        }

        public static final String snoozeAction(Context context) {
            return context.getPackageName() + ".intent.action.status_snooze";
        }

        public static final String redeliverAction(Context context) {
            return context.getPackageName() + ".intent.action.staus_redeliver";
        }

        public static final String redeliverNAction(Context context) {
            return context.getPackageName() + ".intent.action.status_redeliver_n";
        }

        public static final String resyncPrefsAction(Context context) {
            return context.getPackageName() + ".intent.action.resync_prefs";
        }

        /** action for syncing */
        public static final String syncAction(Context context) {
            return context.getPackageName() + ".intent.action.sync";
        }

        /** action for syncing */
        public static final String syncActionCopy(Context context) {
            // Returns the same string as syncAction, so an intent built with either one matches
            // the same filter.
            return context.getPackageName() + ".intent.action.sync";
        }

    }
}
