package jp.alvono.android.lib.recometalibrary;

public final class R {
    public static final class attr {
        /** Alpha value of an object.
        */
        public static final int alpha=0x7f010036;
        /** Specifies a font file in res/font directory that corresponds to the font file in the font family.
        */
        public static final int font=0x7f010051;
        public static final int fontProviderAuthority=0x7f01004a;
        public static final int fontProviderCerts=0x7f01004d;
        /** Specifies the fetch strategy for the family from font provider.
        */
        public static final int fontProviderFetchStrategy=0x7f01004e;
        /** Specifies the fetch timeout in milliseconds for the family from font provider.
        */
        public static final int fontProviderFetchTimeout=0x7f01004f;
        /** Specifies the package name of font provider.
        */
        public static final int fontProviderPackage=0x7f01004b;
        /** Specifies the query string of the family.
        */
        public static final int fontProviderQuery=0x7f01004c;
        /** Specifies the value corresponding to the font style in the font family file.
        */
        public static final int fontStyle=0x7f010050;
        /** Specifies the value corresponding to the font weight in the font family file.
        */
        public static final int fontWeight=0x7f010052;
    }
    public static final class color {
        public static final int notification_material_background_media_default_color=0x7f0d008c;
        public static final int primary_text_default_material_dark=0x7f0d0092;
        public static final int ripple_material_light=0x7f0d009a;
        public static final int secondary_text_default_material_dark=0x7f0d009f;
        public static final int secondary_text_default_material_light=0x7f0d00a0;
        
        public static final int notification_action_color_filter=0x7f0d0000;
        public static final int notification_icon_bg_color=0x7f0d008b;
    }
    public static final class dimen {
    	public static final int compat_button_inset_horizontal_material=0x7f090056;
        public static final int compat_button_inset_vertical_material=0x7f090057;
        public static final int compat_button_padding_horizontal_material=0x7f090058;
        public static final int compat_button_padding_vertical_material=0x7f090059;
        public static final int compat_control_corner_material=0x7f09005a;
        
        
        public static final int notification_action_icon_size=0x7f0900d6;
        public static final int notification_action_text_size=0x7f0900d7;
        public static final int notification_big_circle_margin=0x7f0900d8;
        public static final int notification_content_margin_start=0x7f09001a;
        public static final int notification_large_icon_height=0x7f0900d9;
        public static final int notification_large_icon_width=0x7f0900da;
        public static final int notification_main_column_padding_top=0x7f09001b;
        public static final int notification_media_narrow_margin=0x7f09001c;
        public static final int notification_right_icon_size=0x7f0900db;
        public static final int notification_right_side_padding_top=0x7f090019;
        public static final int notification_small_icon_background_padding=0x7f0900dc;
        public static final int notification_small_icon_size_as_large=0x7f0900dd;
        public static final int notification_subtext_size=0x7f0900de;
        public static final int notification_top_pad=0x7f0900df;
        public static final int notification_top_pad_large_text=0x7f0900e0;
        
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification=0x7f0b0045;
        public static final int TextAppearance_Compat_Notification_Info=0x7f0b0046;
        public static final int TextAppearance_Compat_Notification_Info_Media=0x7f0b0047;
        public static final int TextAppearance_Compat_Notification_Line2=0x7f0b0103;
        public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f0b0104;
        public static final int TextAppearance_Compat_Notification_Media=0x7f0b0048;
        
        public static final int TextAppearance_Compat_Notification_Time=0x7f0b0049;
        public static final int TextAppearance_Compat_Notification_Time_Media=0x7f0b004a;
        public static final int TextAppearance_Compat_Notification_Title=0x7f0b004b;
        public static final int TextAppearance_Compat_Notification_Title_Media=0x7f0b004c;
        public static final int Widget_Compat_NotificationActionContainer=0x7f0b004d;
        public static final int Widget_Compat_NotificationActionText=0x7f0b004e;
    }
    public static final class string {
    	
    	public static final int app_name=2131230861;
    	
        public static final int status_bar_notification_info_overflow=0x7f080013;
    }
    public static final class integer {
    	
        public static final int cancel_button_image_alpha=0x7f0c0002;     
        
        public static final int status_bar_notification_info_maxnum=0x7f0c001f;
    }
    public static final class layout {
        public static final int notification_action=0x7f0301b4;
        public static final int notification_action_tombstone=0x7f0301b5;
        public static final int notification_media_action=0x7f0301b7;
        public static final int notification_media_cancel_action=0x7f0301b8;
        public static final int notification_template_big_media=0x7f0301bc;
        public static final int notification_template_big_media_custom=0x7f0301bd;
        public static final int notification_template_big_media_narrow=0x7f0301be;
        public static final int notification_template_big_media_narrow_custom=0x7f0301bf;
        public static final int notification_template_custom_big=0x7f0301c0;
        public static final int notification_template_icon_group=0x7f0301c1;
        public static final int notification_template_lines_media=0x7f0301c2;
        public static final int notification_template_media=0x7f0301c3;
        public static final int notification_template_media_custom=0x7f0301c4;
        public static final int notification_template_part_chronometer=0x7f0301c5;
        public static final int notification_template_part_time=0x7f0301c6;
    }
    public static final class id {
    	
        public static final int action0=0x7f0f06e4;
        
        public static final int action_container=0x7f0f06de;
        
        public static final int action_image=0x7f0f06df;
        public static final int action_text=0x7f0f06e0;
        
        public static final int cancel_action=0x7f0f06e5;
        public static final int chronometer=0x7f0f06f6;
        
        public static final int bottom=0x7f0f0038;
        public static final int end=0x7f0f003e;
        public static final int left=0x7f0f0042;
        public static final int normal=0x7f0f004a;
        
        public static final int async = 0x7f0f0046;
        public static final int blocking = 0x7f0f0047;
        public static final int forever = 0x7f0f0048;
        
        public static final int icon=0x7f0f0099;
        public static final int info = 0x7f0f06f7;
        
        public static final int line1=0x7f0f0012;
        
        public static final int line3=0x7f0f0013;
        
        public static final int italic = 0x7f0f0049;
        
       
        public static final int media_actions = 0x7f0f06f0;

        public static final int none = 0x7f0f005a;
        
        public static final int notification_main_column = 0x7f0f06f3;
        public static final int notification_main_column_container = 0x7f0f06f2;
        
        public static final int status_bar_latest_event_content = 0x7f0f06ef;
        public static final int right_side = 0x7f0f06f4;
        public static final int end_padder = 0x7f0f06fc;
        public static final int right = 0x7f0f0043;
        public static final int right_icon=0x7f0f06f8;
        public static final int start = 0x7f0f0044;
        
        
        public static final int time = 0x7f0f06f5;
        public static final int title = 0x7f0f0037;
        public static final int top = 0x7f0f0045;
        public static final int text=0x7f0f0035;
        public static final int text2=0x7f0f0036;
        
        public static final int action_divider = 0x7f0f06f1;  
        public static final int notification_background = 0x7f0f06f9;
        public static final int actions = 0x7f0f06fa;
        public static final int icon_group=0x7f0f06fb;
    }
    public static final class drawable {
        public static final int notification_template_icon_bg=0x7f02059a;
        public static final int notification_template_icon_low_bg=0x7f02059b;
        public static final int notification_bg=0x7f020447;
        public static final int notification_bg_low=0x7f020448;
        public static final int notification_bg_low_normal=0x7f020449;
        public static final int notification_bg_low_pressed=0x7f02044a;
        public static final int notification_bg_normal=0x7f02044b;
        public static final int notification_bg_normal_pressed=0x7f02044c;
        public static final int notification_action_background=0x7f020446;
        public static final int notification_icon_background=0x7f02044e;
        
        public static final int notification_tile_bg=0x7f02044f;
        public static final int notify_panel_notification_icon_bg=0x7f020450;
        
        
    }
    public static final class styleable {
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] FontFamily = {
            0x7f01004a, 0x7f01004b, 0x7f01004c, 0x7f01004d, 0x7f01004e, 0x7f01004f
        };
        public static final int[] FontFamilyFont = {
            0x7f010050, 0x7f010051, 0x7f010052
        };
    }
	
}
