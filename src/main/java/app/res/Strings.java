/*
 * Maps string names to fixed int identifiers through public static final fields, with no methods.
 * Inline and static-block values share one ascending sequence, from 2131755101 in name order. Only
 * the inline fields are compile-time constants that callers copy; the blank finals are read after
 * class initialization.
 */
package app.res;

public final class Strings {
   public static final int abc_action_bar_home_description = 2131755101;
   /**
    * It gets 2131755102 in the static block. That lies between the inline 2131755101 above and
    * 2131755103 below, so both kinds of field share one numbering.
    */
   public static final int abc_action_bar_up_description;
   public static final int abc_action_menu_overflow_description = 2131755103;
   public static final int abc_action_mode_done = 2131755104;
   public static final int abc_activity_chooser_view_see_all;
   public static final int abc_activitychooserview_choose_application;
   public static final int abc_capital_off;
   public static final int abc_capital_on;
   public static final int abc_menu_alt_shortcut_label;
   public static final int abc_menu_ctrl_shortcut_label;
   public static final int abc_menu_delete_shortcut_label;
   public static final int abc_menu_enter_shortcut_label;
   public static final int abc_menu_function_shortcut_label;
   public static final int abc_menu_meta_shortcut_label;
   public static final int abc_menu_shift_shortcut_label;
   public static final int abc_menu_space_shortcut_label;
   public static final int abc_menu_sym_shortcut_label;
   public static final int abc_prepend_shortcut_label;
   public static final int abc_search_hint = 2131755119;
   public static final int abc_searchview_description_clear = 2131755120;
   public static final int abc_searchview_description_query = 2131755121;
   public static final int abc_searchview_description_search;
   public static final int abc_searchview_description_submit = 2131755123;
   public static final int abc_searchview_description_voice = 2131755124;
   public static final int abc_shareactionprovider_share_with;
   public static final int abc_shareactionprovider_share_with_application;
   public static final int abc_toolbar_collapse_description = 2131755127;
   /**
    * The numbering jumps from 2131755127 to 2131755427, and then to 2131755431 at the next field,
    * so no id here can be derived from another by offset.
    */
   public static final int search_menu_title = 2131755427;
   public static final int status_bar_notification_info_overflow = 2131755431;

   static {
      // Runs once at class initialization. Each blank final must be assigned exactly once here for
      // the class to compile.
      abc_action_bar_up_description = 2131755102;
      abc_activity_chooser_view_see_all = 2131755105;
      abc_activitychooserview_choose_application = 2131755106;
      abc_capital_off = 2131755107;
      abc_capital_on = 2131755108;
      abc_menu_alt_shortcut_label = 2131755109;
      abc_menu_ctrl_shortcut_label = 2131755110;
      abc_menu_delete_shortcut_label = 2131755111;
      abc_menu_enter_shortcut_label = 2131755112;
      abc_menu_function_shortcut_label = 2131755113;
      abc_menu_meta_shortcut_label = 2131755114;
      abc_menu_shift_shortcut_label = 2131755115;
      abc_menu_space_shortcut_label = 2131755116;
      abc_menu_sym_shortcut_label = 2131755117;
      abc_prepend_shortcut_label = 2131755118;
      abc_searchview_description_search = 2131755122;
      abc_shareactionprovider_share_with = 2131755125;
      // The last assignment, 2131755126, is one below the inline 2131755127. So the block and the
      // inline fields together cover 2131755101 through 2131755127 without a hole.
      abc_shareactionprovider_share_with_application = 2131755126;
   }
}
