package xs2.andlib;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int no_animation=0x7f040002;
        public static final int push_left_in=0x7f040004;
        public static final int push_left_out=0x7f040005;
        public static final int push_down_out=0x7f040003;
        public static final int push_right_in=0x7f040006;
        public static final int push_right_out=0x7f040007;
        public static final int push_up_in=0x7f040008;

    }
    public static final class color {
        public static final int volume_bar_background_selected=0x7f080017;
        public static final int volume_bar_background=0x7f080018;
    }
    public static final class drawable {
        public static final int b=0x7f020005;
        public static final int cgradient=0x7f02002e;
        public static final int icon=0x7f020071;
        public static final int left_tab_selected=0x7f02008b;
        public static final int left_tab_unselected=0x7f02008c;
        public static final int mid_tab_selected=0x7f020096;
        public static final int mid_tab_unselected=0x7f020097;
        public static final int right_tab_selected=0x7f0200c1;
        public static final int right_tab_unselected=0x7f0200c2;

        public static final int media_play_button=0x7f020095;
        public static final int media_pause_button=0x7f020094;
        public static final int playsound_dialog_background=0x7f02009e;
        public static final int playsound_dialog_button_background=0x7f02009f;
        public static final int playsound_volumebar=0x7f0200a0;
        public static final int pushpin=0x7f0200b2;
        public static final int splash=0x7f0200cd;

    }
    public static final class id {
        public static final int MediaButton=0x7f0b0111;
        public static final int bannerMapImage=0x7f0b006d;
        public static final int bottom_panel=0x7f0b0112;
        public static final int content=0x7f0b006f;
        public static final int image_descritpion=0x7f0b0071;
        public static final int image_presentation=0x7f0b0070;
        public static final int layout_root=0x7f0b00ab;
        public static final int mapView=0x7f0b006e;
        public static final int middle_panel=0x7f0b0110;
        public static final int phonetics=0x7f0b00ac;
        public static final int playsound_cancel_button=0x7f0b00af;
        public static final int playsound_button=0x7f0b00ae;
        public static final int surface_camera=0x7f0b00d8;
        public static final int text=0x7f0b0077;
        public static final int timeline=0x7f0b0113;
        public static final int transparent_panel=0x7f0b0029;
        public static final int volume_bar=0x7f0b00ad;

        public static final int note_label=0x7f0b002a;
        public static final int note_text=0x7f0b002b;
        public static final int surface=0x7f0b010f;

    }
    public static final class layout {
        public static final int balloon=0x7f030004;
        public static final int main=0x7f03001f;
        public static final int map=0x7f030020;
        public static final int media_presentation_layout=0x7f030022;
        public static final int playsound_dialog=0x7f030031;
        public static final int segmented_control_layout=0x7f03003e;
        public static final int surface_camera_layout=0x7f030044;
        public static final int video_layout=0x7f030050;

    }
    public static final class string {
        public static final int Cancel_label=0x7f07002e;
        public static final int OK_label=0x7f07002d;
        public static final int Play_label=0x7f07002f;
        public static final int app_name=0x7f07002a;
        public static final int exit_dialog_label=0x7f07002c;
        public static final int hello=0x7f070029;
        public static final int loading_label=0x7f07002b;
        public static final int video_not_playing_message=0x7f070031;
        public static final int video_not_playing_title=0x7f070030;

    }
    public static final class style {
        public static final int CustomDialogTheme=0x7f060005;
    }
}
