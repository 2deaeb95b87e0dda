package com.zenteria.progressindicator;

public final class R {

    public static final class drawable {
        public static final int cardinal_bird = 2131099732;
        public static final int circle_progress_background = 2131099736;
        public static final int circle_progress_foreground = 2131099737;
    }

    public static final class string {
        public static final int app_name = 2131558430;
        public static final int content_description = 2131558460;
        public static final int curved_text_value = 2131558464;
        public static final int home_screen_observations = 2131558489;
        public static final int home_screen_observed_compliance = 2131558490;
        public static final int percent_value = 2131558497;
        public static final int total_observations = 2131558513;
    }

    public static final class color {
        public static final int black = 2130968606;
        public static final int circleProgressCompleteEndGradient = 2130968619;
        public static final int circleProgressCompleteStartGradient = 2130968620;
        public static final int circleProgressIncompleteEndGradient = 2130968621;
        public static final int circleProgressIncompleteStartGradient = 2130968622;
        public static final int coral_blue = 2130968650;
        public static final int dark_blue = 2130968651;
        public static final int light_gray = 2130968663;
        public static final int text_gray = 2130968699;
        public static final int white = 2130968702;
    }

    public static final class dimen {
        public static final int circleProgressRadius = 2131034189;
        public static final int circleProgressThickness = 2131034190;
        public static final int curvedTextPadding = 2131034212;
        public static final int curvedTextRadius = 2131034213;
        public static final int curvedTextViewTextSize = 2131034214;
    }

    public static final class layout {
        public static final int activity_main = 2131296283;
    }

    public static final class style {
        public static final int AppTheme = 2131623941;
    }
}
