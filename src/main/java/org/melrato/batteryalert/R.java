package org.melrato.batteryalert;

public final class R {

    private R() {
    }

    /** Vector/bitmap drawables. */
    public static final class drawable {
        public static int ic_launcher_background = 0x7f05000c;
        public static int ic_launcher_foreground = 0x7f05000d;
        public static int ic_stat_battery = 0x7f05000e;
        public static int bg_hero = 0x7f050006;
        public static int bg_card = 0x7f050004;
        public static int bg_row = 0x7f05000a;
        public static int bg_input = 0x7f050007;
        public static int bg_chip = 0x7f050005;
        public static int bg_tab_selected = 0x7f05000b;
        public static int bg_btn_primary = 0x7f050001;
        public static int bg_btn_mint = 0x7f050000;
        public static int bg_btn_rose = 0x7f050002;
        public static int bg_btn_soft = 0x7f050003;
        public static int bg_pill_ok = 0x7f050009;
        public static int bg_pill_off = 0x7f050008;

        private drawable() {
        }
    }

    /** Mipmap launcher icons. */
    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {
        }
    }

    /** Layout files. */
    public static final class layout {
        public static int activity_main = 0x7f080000;

        private layout() {
        }
    }

    /** Widget IDs. */
    public static final class id {
        public static int root = 0x7f060048;
        public static int tabs = 0x7f06004f;
        // Hero (Home).
        public static int heroState = 0x7f060030;
        public static int heroPct = 0x7f06002f;
        public static int heroSub = 0x7f060031;
        public static int simulate = 0x7f06004c;
        // Pages.
        public static int pageHome = 0x7f060042;
        public static int pageContacts = 0x7f060041;
        public static int pageAlerts = 0x7f060040;
        public static int pageTest = 0x7f060043;
        public static int pageAbout = 0x7f06003f;
        // status & misc
        public static int status = 0x7f06004d;
        public static int summary = 0x7f06004e;
        public static int test = 0x7f06005d;
        public static int batteryOpt = 0x7f06002a;
        public static int aboutVersion = 0x7f060000;
        public static int visitSite = 0x7f060064;
        // Contacts page.
        public static int sim = 0x7f06004a;
        public static int numberList = 0x7f06003e;
        public static int newNumber = 0x7f060038;
        public static int pickContact = 0x7f060044;
        public static int add = 0x7f060027;
        public static int save = 0x7f060049;
        // Alerts page.
        public static int thresholdList = 0x7f060060;
        public static int newThreshold = 0x7f060039;
        public static int presetRow = 0x7f060045;
        public static int addThreshold = 0x7f060028;
        // Test page.
        public static int simPercent = 0x7f06004b;

        private id() {
        }
    }

    /** String resources. */
    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    /** Style resources. */
    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        public static int Subtitle = 0x7f0b0007;
        public static int Card = 0x7f0b0005;
        public static int Btn = 0x7f0b0001;
        public static int BtnPrimary = 0x7f0b0003;
        public static int BtnMint = 0x7f0b0002;
        public static int BtnSoft = 0x7f0b0004;
        public static int Input = 0x7f0b0006;
        public static int Title = 0x7f0b000d;

        private style() {
        }
    }

    /** Color resources. */
    public static final class color {
        public static int bg = 0x7f030002;
        public static int card = 0x7f030003;
        public static int ink = 0x7f030004;
        public static int muted = 0x7f030007;
        public static int primary = 0x7f03000b;
        public static int mint = 0x7f030006;
        public static int rose = 0x7f03000c;
        public static int lavender = 0x7f030005;
        public static int peach = 0x7f03000a;
        public static int sky = 0x7f03000d;
        public static int stroke = 0x7f03000e;

        private color() {
        }
    }
}
