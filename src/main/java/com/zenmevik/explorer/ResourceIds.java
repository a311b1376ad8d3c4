/*
 * Holds a fixed table of named int constants, with no methods and no instance state. The 564
 * values are consecutive integers that rise by one in declaration order, from 2131361792 to
 * 2131362355. The fields are ordered by the character codes of their names, so every uppercase
 * name comes first, and an underscore sorts after capital letters but before lowercase ones. Each
 * field is static final and set by a constant expression, so the compiler copies the number into
 * any class that reads it, and a changed value reaches those readers only once they are
 * recompiled.
 */
package com.zenmevik.explorer;

/**
 * The final modifier blocks subclassing. With no constructor declared, the compiler supplies a
 * public no-argument one, but an instance would carry nothing because every member is static, so
 * callers read the fields through the class name.
 */
public final class ResourceIds {
  /**
   * Lowest value in the table: every later field equals 2131361792 plus its zero-based position,
   * so BOTTOM_END at position 1 is 2131361793 and TOP_START at position 13 is 2131361805. No two
   * fields share a value, so any mix of them can serve as case labels in one switch without a
   * duplicate-label compile error.
   */
  public static final int ALT = 2131361792;
  
  public static final int BOTTOM_END = 2131361793;
  
  public static final int BOTTOM_START = 2131361794;
  
  /**
   * CTRL sorts after both BOTTOM_ names because 'C' (67) is above 'B' (66). The two BOTTOM_ names
   * are ordered by their first differing letter, 'E' before 'S', which puts BOTTOM_END at
   * 2131361793 and BOTTOM_START at 2131361794.
   */
  public static final int CTRL = 2131361795;
  
  public static final int FUNCTION = 2131361796;
  
  public static final int META = 2131361797;
  
  public static final int NO_DEBUG = 2131361798;
  
  public static final int SHIFT = 2131361799;
  
  /**
   * SHOW_ALL, SHOW_PATH and SHOW_PROGRESS take 2131361800 to 2131361802. They share the prefix
   * SHOW_ and are ordered by the letters after it: A before P, then PA before PR.
   */
  public static final int SHOW_ALL = 2131361800;
  
  public static final int SHOW_PATH = 2131361801;
  
  public static final int SHOW_PROGRESS = 2131361802;
  
  public static final int SYM = 2131361803;
  
  public static final int TOP_END = 2131361804;
  
  /**
   * This is the last of the 14 uppercase names, at position 13. Lowercase names start right after
   * it because every uppercase letter code (65 to 90) is below every lowercase one (97 to 122).
   */
  public static final int TOP_START = 2131361805;
  
  /**
   * First lowercase name, at position 14, so its value is 2131361792 plus 14, which is 2131361806.
   */
  public static final int accelerate = 2131361806;
  
  public static final int accessibility_action_clickable_span = 2131361807;
  
  /**
   * The 32 fields with suffixes 0 to 31 take 2131361808 to 2131361839. Their suffixes are compared
   * as text, not as numbers: 0, 1, then 10 to 19, then 2. So a field's value cannot be found by
   * adding its suffix to 2131361808.
   */
  public static final int accessibility_custom_action_0 = 2131361808;
  
  public static final int accessibility_custom_action_1 = 2131361809;
  
  public static final int accessibility_custom_action_10 = 2131361810;
  
  public static final int accessibility_custom_action_11 = 2131361811;
  
  public static final int accessibility_custom_action_12 = 2131361812;
  
  public static final int accessibility_custom_action_13 = 2131361813;
  
  public static final int accessibility_custom_action_14 = 2131361814;
  
  public static final int accessibility_custom_action_15 = 2131361815;
  
  public static final int accessibility_custom_action_16 = 2131361816;
  
  public static final int accessibility_custom_action_17 = 2131361817;
  
  public static final int accessibility_custom_action_18 = 2131361818;
  
  public static final int accessibility_custom_action_19 = 2131361819;
  
  /**
   * Suffix 2 lands 12 places after suffix 0, behind 1 and the ten two-digit suffixes 10 to 19.
   * That gives 2131361808 plus 12, which is 2131361820, not 2131361810.
   */
  public static final int accessibility_custom_action_2 = 2131361820;
  
  public static final int accessibility_custom_action_20 = 2131361821;
  
  public static final int accessibility_custom_action_21 = 2131361822;
  
  public static final int accessibility_custom_action_22 = 2131361823;
  
  public static final int accessibility_custom_action_23 = 2131361824;
  
  public static final int accessibility_custom_action_24 = 2131361825;
  
  public static final int accessibility_custom_action_25 = 2131361826;
  
  public static final int accessibility_custom_action_26 = 2131361827;
  
  public static final int accessibility_custom_action_27 = 2131361828;
  
  public static final int accessibility_custom_action_28 = 2131361829;
  
  public static final int accessibility_custom_action_29 = 2131361830;
  
  public static final int accessibility_custom_action_3 = 2131361831;
  
  public static final int accessibility_custom_action_30 = 2131361832;
  
  /**
   * Suffix 31 ends the run of names starting with 3, at 2131361833. The single-digit suffixes 4 to
   * 9 then fill 2131361834 to 2131361839, because '3' is below '4' whatever digits follow it.
   */
  public static final int accessibility_custom_action_31 = 2131361833;
  
  public static final int accessibility_custom_action_4 = 2131361834;
  
  public static final int accessibility_custom_action_5 = 2131361835;
  
  public static final int accessibility_custom_action_6 = 2131361836;
  
  public static final int accessibility_custom_action_7 = 2131361837;
  
  public static final int accessibility_custom_action_8 = 2131361838;
  
  public static final int accessibility_custom_action_9 = 2131361839;
  
  /**
   * action_bar opens the action_ group at position 48 (2131361840 minus 2131361792). Longer names
   * such as action_bar_root follow it because a name that is a prefix of another sorts first.
   */
  public static final int action_bar = 2131361840;
  
  public static final int action_bar_activity_content = 2131361841;
  
  public static final int action_bar_container = 2131361842;
  
  public static final int action_bar_root = 2131361843;
  
  public static final int action_bar_spinner = 2131361844;
  
  public static final int action_bar_subtitle = 2131361845;
  
  public static final int action_bar_title = 2131361846;
  
  public static final int action_container = 2131361847;
  
  public static final int action_context_bar = 2131361848;
  
  public static final int action_divider = 2131361849;
  
  public static final int action_image = 2131361850;
  
  public static final int action_menu_divider = 2131361851;
  
  public static final int action_menu_presenter = 2131361852;
  
  public static final int action_mode_bar = 2131361853;
  
  public static final int action_mode_bar_stub = 2131361854;
  
  public static final int action_mode_close_button = 2131361855;
  
  public static final int action_text = 2131361856;
  
  public static final int actions = 2131361857;
  
  public static final int activity_chooser_view_content = 2131361858;
  
  public static final int add = 2131361859;
  
  /**
   * addToFavorites sits after add, which is its prefix, and before additional_inf because at the
   * fourth character 'T' (84) is below 'i' (105). A capital letter inside a name thus pulls it
   * ahead of its lowercase neighbours.
   */
  public static final int addToFavorites = 2131361860;
  
  public static final int additional_inf = 2131361861;
  
  public static final int alertTitle = 2131361862;
  
  public static final int aligned = 2131361863;
  
  public static final int all = 2131361864;
  
  public static final int all_doc = 2131361865;
  
  public static final int all_videos = 2131361866;
  
  public static final int always = 2131361867;
  
  public static final int animateToEnd = 2131361868;
  
  public static final int animateToStart = 2131361869;
  
  public static final int asConfigured = 2131361870;
  
  public static final int async = 2131361871;
  
  /**
   * audioAlbum through audioYear take 2131361872 to 2131361892. audio_prop comes last, at
   * 2131361893, because '_' (95) sits above every capital letter that follows the shared prefix
   * audio.
   */
  public static final int audioAlbum = 2131361872;
  
  public static final int audioAuthor = 2131361873;
  
  public static final int audioCover = 2131361874;
  
  public static final int audioCurrentPos = 2131361875;
  
  public static final int audioDel = 2131361876;
  
  public static final int audioDuration = 2131361877;
  
  public static final int audioForward = 2131361878;
  
  public static final int audioGenre = 2131361879;
  
  public static final int audioLastModif = 2131361880;
  
  public static final int audioName = 2131361881;
  
  public static final int audioParent = 2131361882;
  
  public static final int audioPathProp = 2131361883;
  
  public static final int audioPlayPause = 2131361884;
  
  public static final int audioProgress = 2131361885;
  
  public static final int audioRepeat = 2131361886;
  
  public static final int audioRewind = 2131361887;
  
  public static final int audioSize = 2131361888;
  
  public static final int audioTitleTrack = 2131361889;
  
  public static final int audioType = 2131361890;
  
  public static final int audioView = 2131361891;
  
  public static final int audioYear = 2131361892;
  
  public static final int audio_prop = 2131361893;
  
  public static final int auto = 2131361894;
  
  public static final int autoComplete = 2131361895;
  
  public static final int autoCompleteToEnd = 2131361896;
  
  public static final int autoCompleteToStart = 2131361897;
  
  public static final int barrier = 2131361898;
  
  public static final int baseline = 2131361899;
  
  public static final int beginning = 2131361900;
  
  public static final int bidirectional = 2131361901;
  
  public static final int bitrate = 2131361902;
  
  public static final int bits = 2131361903;
  
  public static final int blocking = 2131361904;
  
  public static final int bottom = 2131361905;
  
  public static final int bounce = 2131361906;
  
  public static final int btnForward = 2131361907;
  
  public static final int btnPause = 2131361908;
  
  public static final int btnRewind = 2131361909;
  
  public static final int build = 2131361910;
  
  public static final int buttonPanel = 2131361911;
  
  /**
   * cache_size_seekBar (2131361912) precedes cache_size_textView (2131361913) because the names
   * first differ at 's' and 't'. The capitals further along play no part in their order.
   */
  public static final int cache_size_seekBar = 2131361912;
  
  public static final int cache_size_textView = 2131361913;
  
  public static final int camera_videos = 2131361914;
  
  public static final int cancel_button = 2131361915;
  
  public static final int cancel_copy = 2131361916;
  
  public static final int cancel_select = 2131361917;
  
  public static final int center = 2131361918;
  
  public static final int center_horizontal = 2131361919;
  
  public static final int center_vertical = 2131361920;
  
  public static final int chain = 2131361921;
  
  public static final int chains = 2131361922;
  
  public static final int checkbox = 2131361923;
  
  public static final int checked = 2131361924;
  
  public static final int chip = 2131361925;
  
  /**
   * chip1 to chip3 follow chip, their common prefix. chip_group comes after chip3 because '_' (95)
   * is above the digit '3' (51).
   */
  public static final int chip1 = 2131361926;
  
  public static final int chip2 = 2131361927;
  
  public static final int chip3 = 2131361928;
  
  public static final int chip_group = 2131361929;
  
  public static final int chronometer = 2131361930;
  
  public static final int circle_center = 2131361931;
  
  public static final int circular = 2131361932;
  
  public static final int clear_fav = 2131361933;
  
  public static final int clear_text = 2131361934;
  
  public static final int clip_horizontal = 2131361935;
  
  public static final int clip_vertical = 2131361936;
  
  public static final int collapseActionView = 2131361937;
  
  public static final int confirm_button = 2131361938;
  
  public static final int container = 2131361939;
  
  public static final int content = 2131361940;
  
  public static final int contentPanel = 2131361941;
  
  public static final int coordinator = 2131361942;
  
  public static final int cos = 2131361943;
  
  public static final int create_archive = 2131361944;
  
  public static final int create_folder = 2131361945;
  
  public static final int current_pos_video = 2131361946;
  
  public static final int custom = 2131361947;
  
  public static final int customPanel = 2131361948;
  
  public static final int cut = 2131361949;
  
  public static final int data_folder = 2131361950;
  
  public static final int date_picker_actions = 2131361951;
  
  /**
   * date_sort_desc follows date_sort directly, 2131361952 then 2131361953, because date_sort is
   * its prefix and no other name falls between them.
   */
  public static final int date_sort = 2131361952;
  
  public static final int date_sort_desc = 2131361953;
  
  public static final int decelerate = 2131361954;
  
  public static final int decelerateAndComplete = 2131361955;
  
  public static final int decor_content_parent = 2131361956;
  
  public static final int default_activity_button = 2131361957;
  
  public static final int default_font = 2131361958;
  
  public static final int deleteImage = 2131361959;
  
  public static final int delete_video = 2131361960;
  
  public static final int deltaRelative = 2131361961;
  
  public static final int design_bottom_sheet = 2131361962;
  
  public static final int design_menu_item_action_area = 2131361963;
  
  public static final int design_menu_item_action_area_stub = 2131361964;
  
  public static final int design_menu_item_text = 2131361965;
  
  public static final int design_navigation_view = 2131361966;
  
  public static final int dialog_button = 2131361967;
  
  public static final int dimensions = 2131361968;
  
  public static final int direct = 2131361969;
  
  public static final int disableHome = 2131361970;
  
  public static final int disablePostScroll = 2131361971;
  
  public static final int disableScroll = 2131361972;
  
  public static final int dragDown = 2131361973;
  
  public static final int dragEnd = 2131361974;
  
  public static final int dragLeft = 2131361975;
  
  public static final int dragRight = 2131361976;
  
  public static final int dragStart = 2131361977;
  
  public static final int dragUp = 2131361978;
  
  public static final int dropdown_menu = 2131361979;
  
  public static final int duration = 2131361980;
  
  public static final int duration_video = 2131361981;
  
  public static final int easeIn = 2131361982;
  
  public static final int easeInOut = 2131361983;
  
  public static final int easeOut = 2131361984;
  
  public static final int editText = 2131361985;
  
  /**
   * editText_File, editText_Folder and editText_rename follow editText as extensions of it, with
   * 'F' before 'r' by case. edit_query, at 2131361989, comes after all four because at the fifth
   * character 'T' (84) is below '_' (95).
   */
  public static final int editText_File = 2131361986;
  
  public static final int editText_Folder = 2131361987;
  
  public static final int editText_rename = 2131361988;
  
  public static final int edit_query = 2131361989;
  
  public static final int editor_view = 2131361990;
  
  public static final int end = 2131361991;
  
  public static final int enterAlways = 2131361992;
  
  public static final int enterAlwaysCollapsed = 2131361993;
  
  public static final int excel_files = 2131361994;
  
  public static final int exitUntilCollapsed = 2131361995;
  
  public static final int expand_activities_button = 2131361996;
  
  public static final int expanded_menu = 2131361997;
  
  public static final int fab = 2131361998;
  
  public static final int fade = 2131361999;
  
  /**
   * Position 208 gives 2131362000. fileTextShare precedes file_path because 'T' is below '_'.
   */
  public static final int fileTextShare = 2131362000;
  
  public static final int file_path = 2131362001;
  
  public static final int files_prop = 2131362002;
  
  public static final int fill = 2131362003;
  
  public static final int fill_horizontal = 2131362004;
  
  public static final int fill_vertical = 2131362005;
  
  public static final int filled = 2131362006;
  
  public static final int fitToContents = 2131362007;
  
  public static final int fixed = 2131362008;
  
  public static final int flip = 2131362009;
  
  public static final int floating = 2131362010;
  
  /**
   * folders_first and folders_prop hold 2131362011 and 2131362012, ordered by 'f' before 'p' after
   * the shared folders_ prefix.
   */
  public static final int folders_first = 2131362011;
  
  public static final int folders_prop = 2131362012;
  
  public static final int font = 2131362013;
  
  public static final int fontSize = 2131362014;
  
  public static final int forever = 2131362015;
  
  public static final int fragment_container_view_tag = 2131362016;
  
  public static final int ghost_view = 2131362017;
  
  public static final int ghost_view_holder = 2131362018;
  
  public static final int glide_custom_view_target_tag = 2131362019;
  
  public static final int gone = 2131362020;
  
  public static final int google_play = 2131362021;
  
  public static final int google_sans = 2131362022;
  
  public static final int graph = 2131362023;
  
  public static final int graph_wrap = 2131362024;
  
  public static final int grid_view = 2131362025;
  
  public static final int group_divider = 2131362026;
  
  public static final int group_documents = 2131362027;
  
  public static final int group_videos = 2131362028;
  
  public static final int groups = 2131362029;
  
  public static final int guideline = 2131362030;
  
  public static final int header_title = 2131362031;
  
  public static final int hidden = 2131362032;
  
  public static final int hideable = 2131362033;
  
  public static final int home = 2131362034;
  
  public static final int homeAsUp = 2131362035;
  
  public static final int honorRequest = 2131362036;
  
  public static final int html_files = 2131362037;
  
  public static final int icon = 2131362038;
  
  public static final int icon_frame = 2131362039;
  
  public static final int icon_group = 2131362040;
  
  public static final int ifRoom = 2131362041;
  
  public static final int ignore = 2131362042;
  
  public static final int ignoreRequest = 2131362043;
  
  public static final int image = 2131362044;
  
  public static final int imagePath = 2131362045;
  
  /**
   * imageView1 sorts before image_apk and the other image_ names because 'V' (86) is below '_'
   * (95). imagePath comes just before it because 'P' is below 'V'.
   */
  public static final int imageView1 = 2131362046;
  
  public static final int image_apk = 2131362047;
  
  public static final int image_date_create = 2131362048;
  
  public static final int image_height = 2131362049;
  
  public static final int image_last_modif = 2131362050;
  
  public static final int image_name = 2131362051;
  
  public static final int image_parent = 2131362052;
  
  public static final int image_size = 2131362053;
  
  public static final int image_width = 2131362054;
  
  public static final int incoming = 2131362055;
  
  public static final int info = 2131362056;
  
  public static final int installed_apk = 2131362057;
  
  public static final int installed_date = 2131362058;
  
  public static final int invisible = 2131362059;
  
  public static final int italic = 2131362060;
  
  public static final int item_touch_helper_previous_elevation = 2131362061;
  
  public static final int jumpToEnd = 2131362062;
  
  public static final int jumpToStart = 2131362063;
  
  public static final int labeled = 2131362064;
  
  public static final int largeLabel = 2131362065;
  
  public static final int last_modified = 2131362066;
  
  public static final int layout = 2131362067;
  
  public static final int left = 2131362068;
  
  /**
   * line1 and line3 hold 2131362069 and 2131362070 with no line2 between them. Values stay
   * consecutive even where the digits in names skip, so a value cannot be inferred from the digits
   * in a name.
   */
  public static final int line1 = 2131362069;
  
  public static final int line3 = 2131362070;
  
  public static final int linear = 2131362071;
  
  public static final int listMode = 2131362072;
  
  public static final int list_item = 2131362073;
  
  public static final int list_view = 2131362074;
  
  public static final int main_view = 2131362075;
  
  public static final int masked = 2131362076;
  
  public static final int material_clock_display = 2131362077;
  
  public static final int material_clock_face = 2131362078;
  
  public static final int material_clock_hand = 2131362079;
  
  public static final int material_clock_period_am_button = 2131362080;
  
  public static final int material_clock_period_pm_button = 2131362081;
  
  public static final int material_clock_period_toggle = 2131362082;
  
  public static final int material_hour_text_input = 2131362083;
  
  public static final int material_hour_tv = 2131362084;
  
  public static final int material_label = 2131362085;
  
  public static final int material_minute_text_input = 2131362086;
  
  public static final int material_minute_tv = 2131362087;
  
  public static final int material_textinput_timepicker = 2131362088;
  
  public static final int material_timepicker_cancel_button = 2131362089;
  
  public static final int material_timepicker_container = 2131362090;
  
  public static final int material_timepicker_edit_text = 2131362091;
  
  public static final int material_timepicker_mode_button = 2131362092;
  
  public static final int material_timepicker_ok_button = 2131362093;
  
  public static final int material_timepicker_view = 2131362094;
  
  public static final int material_value_index = 2131362095;
  
  public static final int message = 2131362096;
  
  public static final int microsd_menu = 2131362097;
  
  public static final int middle = 2131362098;
  
  public static final int min_sdk = 2131362099;
  
  public static final int mini = 2131362100;
  
  public static final int monospace = 2131362101;
  
  public static final int month_grid = 2131362102;
  
  public static final int month_navigation_bar = 2131362103;
  
  public static final int month_navigation_fragment_toggle = 2131362104;
  
  public static final int month_navigation_next = 2131362105;
  
  public static final int month_navigation_previous = 2131362106;
  
  public static final int month_title = 2131362107;
  
  public static final int motion_base = 2131362108;
  
  public static final int mtrl_calendar_day_selector_frame = 2131362109;
  
  public static final int mtrl_calendar_days_of_week = 2131362110;
  
  public static final int mtrl_calendar_frame = 2131362111;
  
  public static final int mtrl_calendar_main_pane = 2131362112;
  
  public static final int mtrl_calendar_months = 2131362113;
  
  public static final int mtrl_calendar_selection_frame = 2131362114;
  
  public static final int mtrl_calendar_text_input_frame = 2131362115;
  
  public static final int mtrl_calendar_year_selector_frame = 2131362116;
  
  public static final int mtrl_card_checked_layer_id = 2131362117;
  
  public static final int mtrl_child_content_container = 2131362118;
  
  public static final int mtrl_internal_children_alpha_tag = 2131362119;
  
  public static final int mtrl_motion_snapshot_view = 2131362120;
  
  public static final int mtrl_picker_fullscreen = 2131362121;
  
  public static final int mtrl_picker_header = 2131362122;
  
  public static final int mtrl_picker_header_selection_text = 2131362123;
  
  public static final int mtrl_picker_header_title_and_selection = 2131362124;
  
  public static final int mtrl_picker_header_toggle = 2131362125;
  
  public static final int mtrl_picker_text_input_date = 2131362126;
  
  public static final int mtrl_picker_text_input_range_end = 2131362127;
  
  public static final int mtrl_picker_text_input_range_start = 2131362128;
  
  public static final int mtrl_picker_title_text = 2131362129;
  
  public static final int multiply = 2131362130;
  
  public static final int name_apk = 2131362131;
  
  public static final int name_file = 2131362132;
  
  public static final int name_sort = 2131362133;
  
  public static final int name_sort_desc = 2131362134;
  
  public static final int navigation_header_container = 2131362135;
  
  public static final int never = 2131362136;
  
  public static final int noScroll = 2131362137;
  
  public static final int none = 2131362138;
  
  public static final int normal = 2131362139;
  
  public static final int notification_background = 2131362140;
  
  public static final int notification_main_column = 2131362141;
  
  public static final int notification_main_column_container = 2131362142;
  
  public static final int off = 2131362143;
  
  public static final int on = 2131362144;
  
  public static final int outgoing = 2131362145;
  
  public static final int outline = 2131362146;
  
  /**
   * A field cannot be named package, which is a Java keyword. package_ sorts ahead of packed
   * because at the fifth character 'a' is below 'e'.
   */
  public static final int package_ = 2131362147;
  
  public static final int packed = 2131362148;
  
  public static final int parallax = 2131362149;
  
  public static final int parent = 2131362150;
  
  public static final int parentPanel = 2131362151;
  
  public static final int parentRelative = 2131362152;
  
  public static final int parent_folder = 2131362153;
  
  public static final int parent_matrix = 2131362154;
  
  public static final int password_toggle = 2131362155;
  
  public static final int path = 2131362156;
  
  public static final int pathRelative = 2131362157;
  
  public static final int pdf_files = 2131362158;
  
  public static final int peekHeight = 2131362159;
  
  public static final int percent = 2131362160;
  
  public static final int photo_view = 2131362161;
  
  public static final int pin = 2131362162;
  
  public static final int position = 2131362163;
  
  public static final int postLayout = 2131362164;
  
  public static final int powerpoint_files = 2131362165;
  
  public static final int progress_circular = 2131362166;
  
  public static final int progress_horizontal = 2131362167;
  
  public static final int prop_images = 2131362168;
  
  public static final int prop_video = 2131362169;
  
  public static final int properties_menu = 2131362170;
  
  public static final int radio = 2131362171;
  
  public static final int ratio = 2131362172;
  
  public static final int rectangles = 2131362173;
  
  public static final int recycler_main = 2131362174;
  
  public static final int recycler_view = 2131362175;
  
  public static final int remove_from_favorites = 2131362176;
  
  public static final int rename = 2131362177;
  
  public static final int replace_files_checkbox = 2131362178;
  
  public static final int reverseSawtooth = 2131362179;
  
  public static final int right = 2131362180;
  
  public static final int right_icon = 2131362181;
  
  public static final int right_side = 2131362182;
  
  public static final int rounded = 2131362183;
  
  public static final int row_index_key = 2131362184;
  
  public static final int san_francisco = 2131362185;
  
  public static final int sans_serif = 2131362186;
  
  public static final int save = 2131362187;
  
  public static final int save_non_transition_alpha = 2131362188;
  
  public static final int save_overlay_view = 2131362189;
  
  public static final int sawtooth = 2131362190;
  
  public static final int scale = 2131362191;
  
  public static final int screen = 2131362192;
  
  public static final int scroll = 2131362193;
  
  public static final int scrollIndicatorDown = 2131362194;
  
  public static final int scrollIndicatorUp = 2131362195;
  
  public static final int scrollView = 2131362196;
  
  public static final int scrollable = 2131362197;
  
  public static final int search = 2131362198;
  
  public static final int search_badge = 2131362199;
  
  public static final int search_bar = 2131362200;
  
  public static final int search_button = 2131362201;
  
  public static final int search_close_btn = 2131362202;
  
  public static final int search_edit_frame = 2131362203;
  
  public static final int search_go_btn = 2131362204;
  
  public static final int search_in_subfolders = 2131362205;
  
  public static final int search_mag_icon = 2131362206;
  
  public static final int search_plate = 2131362207;
  
  public static final int search_src_text = 2131362208;
  
  public static final int search_voice_btn = 2131362209;
  
  /**
   * Java names are case-sensitive, so seekBar and seekbar are two fields with different values,
   * 2131362210 and 2131362212. Because 'B' (66) is below 'b' (98), seekBar and seekBar_video come
   * ahead of both lowercase forms.
   */
  public static final int seekBar = 2131362210;
  
  public static final int seekBar_video = 2131362211;
  
  public static final int seekbar = 2131362212;
  
  public static final int seekbar_value = 2131362213;
  
  public static final int selectAll = 2131362214;
  
  public static final int select_dialog_listview = 2131362215;
  
  public static final int selected = 2131362216;
  
  public static final int selection = 2131362217;
  
  public static final int selection_type = 2131362218;
  
  public static final int serif = 2131362219;
  
  public static final int set_wallpaper = 2131362220;
  
  public static final int settings = 2131362221;
  
  public static final int settings_view = 2131362222;
  
  public static final int share = 2131362223;
  
  public static final int shareAudio = 2131362224;
  
  public static final int share_image = 2131362225;
  
  public static final int share_video = 2131362226;
  
  public static final int shortcut = 2131362227;
  
  public static final int showCustom = 2131362228;
  
  public static final int showHome = 2131362229;
  
  public static final int showTitle = 2131362230;
  
  public static final int show_extension = 2131362231;
  
  public static final int sin = 2131362232;
  
  public static final int size_file = 2131362233;
  
  /**
   * size_sort and size_sort_desc take 2131362234 and 2131362235; the longer name follows because
   * the shorter one is its prefix.
   */
  public static final int size_sort = 2131362234;
  
  public static final int size_sort_desc = 2131362235;
  
  public static final int skipCollapsed = 2131362236;
  
  public static final int slide = 2131362237;
  
  public static final int smallLabel = 2131362238;
  
  public static final int snackbar_action = 2131362239;
  
  public static final int snackbar_text = 2131362240;
  
  public static final int snap = 2131362241;
  
  public static final int snapMargins = 2131362242;
  
  public static final int sort_mode = 2131362243;
  
  public static final int spacer = 2131362244;
  
  public static final int spinner = 2131362245;
  
  public static final int spline = 2131362246;
  
  public static final int split_action_bar = 2131362247;
  
  public static final int spread = 2131362248;
  
  public static final int spread_inside = 2131362249;
  
  public static final int square = 2131362250;
  
  public static final int src_atop = 2131362251;
  
  public static final int src_in = 2131362252;
  
  public static final int src_over = 2131362253;
  
  public static final int standard = 2131362254;
  
  public static final int start = 2131362255;
  
  public static final int startHorizontal = 2131362256;
  
  public static final int startVertical = 2131362257;
  
  public static final int staticLayout = 2131362258;
  
  public static final int staticPostLayout = 2131362259;
  
  public static final int stop = 2131362260;
  
  public static final int stretch = 2131362261;
  
  public static final int submenuarrow = 2131362262;
  
  public static final int submit_area = 2131362263;
  
  public static final int swipe_refresh = 2131362264;
  
  public static final int switchWidget = 2131362265;
  
  public static final int tabMode = 2131362266;
  
  public static final int tag_accessibility_actions = 2131362267;
  
  public static final int tag_accessibility_clickable_spans = 2131362268;
  
  public static final int tag_accessibility_heading = 2131362269;
  
  public static final int tag_accessibility_pane_title = 2131362270;
  
  public static final int tag_screen_reader_focusable = 2131362271;
  
  public static final int tag_transition_group = 2131362272;
  
  public static final int tag_unhandled_key_event_manager = 2131362273;
  
  public static final int tag_unhandled_key_listeners = 2131362274;
  
  public static final int target_sdk = 2131362275;
  
  public static final int test_checkbox_android_button_tint = 2131362276;
  
  public static final int test_checkbox_app_button_tint = 2131362277;
  
  public static final int test_radiobutton_android_button_tint = 2131362278;
  
  public static final int test_radiobutton_app_button_tint = 2131362279;
  
  public static final int text = 2131362280;
  
  public static final int text2 = 2131362281;
  
  public static final int textEnd = 2131362282;
  
  public static final int textSpacerNoButtons = 2131362283;
  
  public static final int textSpacerNoTitle = 2131362284;
  
  public static final int textStart = 2131362285;
  
  public static final int textTop = 2131362286;
  
  /**
   * textView_fontSize (2131362287) precedes textView_recycler because 'f' is below 'r'. text_files
   * (2131362289) comes after both because 'V' is below '_' at the fifth character.
   */
  public static final int textView_fontSize = 2131362287;
  
  public static final int textView_recycler = 2131362288;
  
  public static final int text_files = 2131362289;
  
  public static final int text_input_end_icon = 2131362290;
  
  public static final int text_input_start_icon = 2131362291;
  
  public static final int textinput_counter = 2131362292;
  
  public static final int textinput_error = 2131362293;
  
  public static final int textinput_helper_text = 2131362294;
  
  public static final int textinput_placeholder = 2131362295;
  
  public static final int textinput_prefix_text = 2131362296;
  
  public static final int textinput_suffix_text = 2131362297;
  
  public static final int time = 2131362298;
  
  public static final int times_new_roman = 2131362299;
  
  public static final int title = 2131362300;
  
  public static final int titleDividerNoCustom = 2131362301;
  
  public static final int title_template = 2131362302;
  
  public static final int toggle = 2131362303;
  
  public static final int toolbar = 2131362304;
  
  public static final int toolbar_card = 2131362305;
  
  public static final int top = 2131362306;
  
  public static final int topPanel = 2131362307;
  
  public static final int touch_outside = 2131362308;
  
  public static final int transitionToEnd = 2131362309;
  
  public static final int transitionToStart = 2131362310;
  
  public static final int transition_current_scene = 2131362311;
  
  public static final int transition_layout_save = 2131362312;
  
  public static final int transition_position = 2131362313;
  
  public static final int transition_scene_layoutid_cache = 2131362314;
  
  public static final int transition_transform = 2131362315;
  
  public static final int triangle = 2131362316;
  
  public static final int type_file = 2131362317;
  
  public static final int type_image = 2131362318;
  
  /**
   * type_sort, type_sort_desc and type_video run from 2131362319 to 2131362321: the prefix rule
   * orders the first two, and 's' before 'v' places type_video last.
   */
  public static final int type_sort = 2131362319;
  
  public static final int type_sort_desc = 2131362320;
  
  public static final int type_video = 2131362321;
  
  /**
   * uid_ keeps its trailing underscore as part of its name. It sorts after type_video because 'u'
   * follows 't', and takes 2131362322.
   */
  public static final int uid_ = 2131362322;
  
  public static final int unchecked = 2131362323;
  
  public static final int uniform = 2131362324;
  
  public static final int unlabeled = 2131362325;
  
  public static final int unpack_to = 2131362326;
  
  public static final int unzip_pass = 2131362327;
  
  public static final int up = 2131362328;
  
  public static final int updated_date = 2131362329;
  
  public static final int useLogo = 2131362330;
  
  public static final int version_apk = 2131362331;
  
  public static final int videoHeight = 2131362332;
  
  public static final int videoLastModified = 2131362333;
  
  public static final int videoName = 2131362334;
  
  public static final int videoParent = 2131362335;
  
  public static final int videoPath = 2131362336;
  
  public static final int videoSize = 2131362337;
  
  /**
   * videoView (2131362338) and videoWidth (2131362339) come before videoview_ (2131362340) because
   * 'V' and 'W' are capitals and 'v' is lowercase.
   */
  public static final int videoView = 2131362338;
  
  public static final int videoWidth = 2131362339;
  
  public static final int videoview_ = 2131362340;
  
  public static final int view1 = 2131362341;
  
  public static final int viewPager1 = 2131362342;
  
  public static final int view_offset_helper = 2131362343;
  
  public static final int visible = 2131362344;
  
  public static final int visible_removing_fragment_view_tag = 2131362345;
  
  public static final int withText = 2131362346;
  
  public static final int withinBounds = 2131362347;
  
  public static final int word_files = 2131362348;
  
  public static final int wrap = 2131362349;
  
  public static final int wrap_content = 2131362350;
  
  public static final int xml_files = 2131362351;
  
  public static final int zero_corner_chip = 2131362352;
  
  /**
   * zip_name, zip_password and zip_password_check close the table at 2131362353 to 2131362355,
   * with 'n' before 'p' and the prefix rule placing the longest name last.
   */
  public static final int zip_name = 2131362353;
  
  public static final int zip_password = 2131362354;
  
  /**
   * This is the highest value, at position 563, which makes 564 fields in all. 2131362355 is still
   * 16121292 below Integer.MAX_VALUE (2147483647), so every value fits in an int without overflow.
   */
  public static final int zip_password_check = 2131362355;
}
