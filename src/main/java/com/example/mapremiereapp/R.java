package com.example.mapremiereapp;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131035057;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class id {
        public static int main = 2131230981;
        public static int buttonSandwich = 2131230832;
        public static int buttonCafe = 2131230825;
        public static int buttonCroissant = 2131230827;
        public static int buttonEau = 2131230828;
        public static int buttonCarte = 2131230826;
        public static int buttonEspece = 2131230829;
        public static int buttonTwint = 2131230833;
        public static int buttonReset = 2131230831;
        public static int textTitle = 2131231198;
        public static int textTicket = 2131231197;
        public static int textTotal = 2131231200;
        public static int gridArticles = 2131230941;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_MaPremiereApp = 2131755096;
        public static int Theme_MaPremiereApp = 2131755628;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
