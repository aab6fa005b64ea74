/*
 * Collects the integer resource identifiers the app passes to Android resource calls, with one
 * nested class per resource kind: strings, drawables, layouts, view ids and styles. Callers write
 * a name such as ResourceIds.Drawable.radio_light_on instead of a raw number. Every field is a
 * static final int set from a literal, so Java treats it as a compile-time constant and copies the
 * value into each class that reads it. A changed value therefore reaches callers only when they
 * are recompiled. Each value has to equal the identifier the packaged resources give that name, or
 * lookups reach the wrong resource or throw.
 */
package com.obtetra;

/**
 * Declared final so no subclass can extend these groups; every member is static and is read
 * without creating an instance.
 */
public final class ResourceIds {

    /**
     * Inside ResourceIds the simple name String refers to this nested class, not java.lang.String,
     * so any text-typed field or method added in this file has to spell out java.lang.String. Its
     * values are string resource ids for calls such as Context.getString.
     */
    public static final class String {
        /**
         * IntentHelper passes this to getString for the short toast it shows when starting an
         * activity or opening a web page throws, and for showGenericError.
         */
        public static final int generic_problem = 0x7f10023b;
        public static final int close = 0x7f1000ea;
        public static final int status_bar_notification_info_overflow = 0x7f10051f;
    }

    /**
     * Drawable ids for calls such as setImageResource. Every entry is a plain int, so the compiler
     * cannot stop one being passed where a string or layout id is expected; the mistake only shows
     * at runtime as a wrong or missing resource.
     */
    public static final class Drawable {
        public static final int notification_action_background = 0x7f080139;
        public static final int notification_bg = 0x7f08013a;
        public static final int notification_bg_low = 0x7f08013b;
        public static final int notification_bg_low_normal = 0x7f08013c;
        public static final int notification_bg_low_pressed = 0x7f08013d;
        public static final int notification_bg_normal = 0x7f08013e;
        public static final int notification_bg_normal_pressed = 0x7f08013f;
        public static final int notification_icon_background = 0x7f080140;
        public static final int notification_template_icon_bg = 0x7f080141;
        public static final int notification_template_icon_low_bg = 0x7f080142;
        public static final int notification_tile_bg = 0x7f080143;
        public static final int notify_panel_notification_icon_bg = 0x7f080144;
        /**
         * RadioLight shows this image on the selected indicator and radio_light_off on every other
         * one; selectLight swaps the two between the old and the new index.
         */
        public static final int radio_light_off = 0x7f08014a;
        public static final int radio_light_on = 0x7f08014b;
        public static final int selector_checkbox = 0x7f08014f;
        public static final int selector_checkbox_on_off = 0x7f080150;
        public static final int shape_dialog_bg = 0x7f080151;

        // checkbox drawables
        public static final int btn_check_off_disable_focused_holo_light = 0x7f080073;
        public static final int btn_check_off_disable_holo_light = 0x7f080074;
        public static final int btn_check_off_disabled_focused_holo_light = 0x7f080075;
        public static final int btn_check_off_disabled_holo_light = 0x7f080076;
        public static final int btn_check_off_focused_holo_light = 0x7f080077;
        public static final int btn_check_off_holo_light = 0x7f080078;
        public static final int btn_check_off_normal_holo_light = 0x7f080079;
        public static final int btn_check_off_pressed_holo_light = 0x7f08007a;
        public static final int btn_check_on_disable_focused_holo_light = 0x7f08007b;
        public static final int btn_check_on_disable_holo_light = 0x7f08007c;
        public static final int btn_check_on_disabled_focused_holo_light = 0x7f08007d;
        public static final int btn_check_on_disabled_holo_light = 0x7f08007e;
        public static final int btn_check_on_focused_holo_light = 0x7f08007f;
        public static final int btn_check_on_holo_light = 0x7f080080;
        public static final int btn_check_on_pressed_holo_light = 0x7f080081;

        public static final int chk_off = 0x7f080085;
        public static final int chk_on = 0x7f080086;
        public static final int x = 0x7f080163;
    }

    /**
     * Layout ids for LayoutInflater.inflate; any view id that code later finds with findViewById
     * must be declared in the inflated layout.
     */
    public static final class Layout {
        public static final int dialog_pager = 0x7f0b005e;
        public static final int notification_action = 0x7f0b0082;
        public static final int notification_action_tombstone = 0x7f0b0083;
        public static final int notification_media_action = 0x7f0b0084;
        public static final int notification_media_cancel_action = 0x7f0b0085;
        public static final int notification_template_big_media = 0x7f0b0086;
        public static final int notification_template_big_media_custom = 0x7f0b0087;
        public static final int notification_template_big_media_narrow = 0x7f0b0088;
        public static final int notification_template_big_media_narrow_custom = 0x7f0b0089;
        public static final int notification_template_custom_big = 0x7f0b008a;
        public static final int notification_template_icon_group = 0x7f0b008b;
        public static final int notification_template_lines_media = 0x7f0b008c;
        public static final int notification_template_media = 0x7f0b008d;
        public static final int notification_template_media_custom = 0x7f0b008e;
        public static final int notification_template_part_chronometer = 0x7f0b008f;
        public static final int notification_template_part_time = 0x7f0b0090;
        /**
         * PageIndex inflates this layout in its constructor. It must hold a TextView with id
         * txt_page_index, because updatePageText casts the lookup to TextView and calls setText on
         * it without a null check.
         */
        public static final int page_index = 0x7f0b0091;
        /**
         * Order inside a group carries no meaning, since each value is found by field name; an
         * entry can sit anywhere as long as its number matches the resource.
         */
        public static final int dialog_pager_page = 0x7f0b005f;
        public static final int brokenkeyderivation_activity = 0x7f0b002f;
    }

    /**
     * View ids for findViewById; a lookup only succeeds inside a view tree built from a layout
     * that declares the id, and otherwise returns null.
     */
    public static final class Id {
        public static final int rdl = 0x7f090207;
        public static final int action_text = 0x7f09001b;
        public static final int cancel_action = 0x7f0900b3;
        public static final int bottom = 0x7f09003d;
        public static final int end = 0x7f090142;
        public static final int start = 0x7f090263;
        public static final int normal = 0x7f0901d6;
        public static final int top = 0x7f090283;
        public static final int blocking = 0x7f09003a;
        public static final int end_padder = 0x7f090143;
        public static final int btn_okay = 0x7f09007c;

        public static final int action0 = 0x7f090009;
        public static final int action_container = 0x7f090011;
        public static final int action_divider = 0x7f090013;
        public static final int action_image = 0x7f090014;
        public static final int actions = 0x7f09001c;
        public static final int async = 0x7f090030;
        public static final int chronometer = 0x7f0900da;
        public static final int forever = 0x7f09014f;
        public static final int icon = 0x7f09015b;
        public static final int icon_group = 0x7f09015c;
        public static final int info = 0x7f09016f;
        public static final int italic = 0x7f090171;
        public static final int layout1 = 0x7f090174;
        public static final int left = 0x7f09017a;
        public static final int line1 = 0x7f09017c;
        public static final int line3 = 0x7f09017d;
        public static final int media_actions = 0x7f09019a;
        public static final int none = 0x7f0901d5;
        public static final int notification_background = 0x7f0901db;
        public static final int notification_main_column = 0x7f0901dc;
        public static final int notification_main_column_container = 0x7f0901dd;
        public static final int right = 0x7f090213;
        public static final int right_icon = 0x7f090214;
        public static final int right_side = 0x7f090215;
        public static final int status_bar_latest_event_content = 0x7f090264;

        public static final int text = 0x7f090272;
        public static final int tag_transition_group = 0x7f090270;
        public static final int pgr = 0x7f0901f1;
        /**
         * The page label in the page_index layout; PageIndex rewrites its text each time the
         * current page or the page count changes.
         */
        public static final int txt_page_index = 0x7f09029c;
        public static final int imb_x = 0x7f090164;
        public static final int txt_title = 0x7f0902a8;
        public static final int txt_msg = 0x7f09029a;
        public static final int text2 = 0x7f090273;
        public static final int time = 0x7f09027b;
        public static final int title = 0x7f09027d;
    }

    /**
     * Style ids for themes, widgets and dialogs; like the other groups, these are plain ints that
     * the platform resolves at runtime.
     */
    public static final class Style {
        public static final int Widget_Compat_NotificationActionContainer = 0x7f110176;
        public static final int Widget_Compat_NotificationActionText = 0x7f110177;
        public static final int Widget_Support_CoordinatorLayout = 0x7f110183;

        public static final int TextAppearance_Compat_Notification = 0x7f1100f4;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f1100f5;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f1100f6;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f1100f7;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f1100f8;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f1100f9;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f1100fa;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f1100fb;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f1100fc;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f1100fd;
        public static final int HermesDialog = 0x7f1100a8;
        public static final int SlideUpDownDialogAnimation = 0x7f1100c3;
    }
}
