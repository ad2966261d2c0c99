package com.ixtafen.share;

public final class R {
    public static final class color {
        public static final int dialog_bg_color=2131230747;
        public static final int editable_text_color=2131230746;
        public static final int text_color=2131230745;
    }
    public static final class drawable {
        public static final int button_bg=2130837522;
        public static final int button_bg_pressed=2130837523;
        public static final int close=2130837552;
        public static final int facebook_icon=2130837595;
        public static final int fb_button_bg=2130837596;
        public static final int fb_button_icon=2130837597;
        public static final int hyvesheader=2130837608;
        public static final int ic_launcher=2130837611;
        public static final int icon=2130837617;
        public static final int text_bg=2130837716;
        public static final int twitter_button_bg=2130837728;
        public static final int twitter_button_icon=2130837729;
        public static final int twitter_header=2130837730;
        public static final int x=2130837751;
    }
    public static final class id {
        public static final int buttonsContainer=2131427428;
        public static final int location=2131427422;
        public static final int message=2131427427;
        public static final int name=2131427421;
        public static final int ratingBar=2131427433;
        public static final int title=2131427432;
        public static final int twitterDialogCancel=2131427430;
        public static final int twitterDialogFooter=2131427431;
        public static final int twitterDialogHeader=2131427425;
        public static final int twitterDialogMessage=2131427426;
        public static final int twitterDialogTweet=2131427429;
    }
    public static final class layout {
        public static final int friends=2130903062;
        public static final int hyves_dialog_layout=2130903066;
        public static final int hyves_tip_dialog_layout=2130903067;
        public static final int twitter_dialog_layout=2130903114;
    }
    public static final class string {
        public static final int app_name=2131165226;
        public static final int facebook_cancel_label=2131165236;
        public static final int facebook_dialog_message=2131165238;
        public static final int facebook_dialog_title=2131165237;
        public static final int facebook_message_label=2131165234;
        public static final int facebook_post_label=2131165235;
        public static final int facebook_post_successful=2131165239;
        public static final int facebook_post_unsuccessful=2131165240;
        public static final int facebook_progress_message=2131165243;
        public static final int hello=2131165225;
        public static final int hyves_dialog_cancel=2131165251;
        public static final int hyves_dialog_message=2131165249;
        public static final int hyves_dialog_trademark=2131165252;
        public static final int hyves_dialog_tweet=2131165250;
        public static final int hyves_progress_message=2131165248;
        public static final int tweet_dialog_trademark=2131165244;
        public static final int twitter_dialog_cancel=2131165246;
        public static final int twitter_dialog_tweet=2131165245;
        public static final int twitter_post_successful=2131165241;
        public static final int twitter_post_unsuccessful=2131165242;
        public static final int twitter_progress_message=2131165247;
    }
    public static final class style {
        public static final int CustomDialogTheme=2131099653;
    }
}
