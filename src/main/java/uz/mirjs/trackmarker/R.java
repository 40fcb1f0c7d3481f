package uz.mirjs.trackmarker;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int purple_200 = 2131100412;
        public static final int purple_500 = 2131100413;
        public static final int purple_700 = 2131100414;
        public static final int teal_200 = 2131100427;
        public static final int teal_700 = 2131100428;
        public static final int white = 2131100431;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131230938;
        public static final int ic_launcher_foreground = 2131230939;

        private drawable() {
        }
    }

    public static final class id {
        public static final int back_button = 2131361880;
        public static final int backward_button = 2131361881;
        public static final int clear_button = 2131361911;
        public static final int copy_folder_name_button = 2131361927;
        public static final int forward_button = 2131362046;
        public static final int instruction_text = 2131362074;
        public static final int mark_button = 2131362092;
        public static final int next_button = 2131362164;
        public static final int play_button = 2131362206;
        public static final int previous_button = 2131362210;
        public static final int report_button = 2131362216;
        public static final int report_text_view = 2131362218;
        public static final int share_button = 2131362249;
        public static final int slow_down_button = 2131362260;
        public static final int speed_up_button = 2131362268;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131558428;
        public static final int activity_report = 2131558429;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_foreground = 2131689473;
        public static final int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131886091;
        public static final int Theme_TrackMarker = 2131886744;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
