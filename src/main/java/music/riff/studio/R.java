package music.riff.studio;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bassclef=0x7f020000;
        public static final int bassclef2=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int menu=0x7f020003;
        public static final int mover=0x7f020004;
        public static final int play=0x7f020005;
        public static final int stop=0x7f020006;
        public static final int tile1=0x7f020007;
        public static final int tile1bg=0x7f020008;
        public static final int tile2=0x7f020009;
        public static final int tile2bg=0x7f02000a;
        public static final int tile3=0x7f02000b;
        public static final int tile3bg=0x7f02000c;
    }
    public static final class id {
        public static final int editDialogText=0x7f060000;
        public static final int fog=0x7f060022;
        public static final int glissando=0x7f06000b;
        public static final int imageButtonMenu=0x7f06000a;
        public static final int imageButtonPlay=0x7f060008;
        public static final int imageButtonStop=0x7f060009;
        public static final int insPanel=0x7f060016;
        public static final int instrumentLayout=0x7f060017;
        public static final int instrumentRadioGroup=0x7f060018;
        public static final int leftBottom=0x7f060015;
        public static final int leftTop=0x7f060002;
        public static final int lenLayout=0x7f060004;
        public static final int lenPanel=0x7f060003;
        public static final int lenRradioGroup=0x7f06000c;
        public static final int linearLayout1=0x7f060007;
        public static final int mainLayout=0x7f060001;
        public static final int mover=0x7f060021;
        public static final int radio1=0x7f06000d;
        public static final int radio116=0x7f060014;
        public static final int radio12=0x7f06000f;
        public static final int radio14=0x7f060011;
        public static final int radio18=0x7f060013;
        public static final int radio316=0x7f060012;
        public static final int radio34=0x7f06000e;
        public static final int radio38=0x7f060010;
        public static final int radioDeafDistortion=0x7f06001c;
        public static final int radioDistortionGuitar=0x7f06001b;
        public static final int radioFingerBass=0x7f06001a;
        public static final int radioOrgan=0x7f06001d;
        public static final int radioPiano=0x7f06001e;
        public static final int radioSlapBass=0x7f060019;
        public static final int radioSteelGuitar=0x7f06001f;
        public static final int textView1=0x7f060020;
        public static final int textView2=0x7f060005;
        public static final int textView3=0x7f060006;
    }
    public static final class layout {
        public static final int dialog_text_change=0x7f030000;
        public static final int edit_riff=0x7f030001;
    }
    public static final class raw {
        public static final int accguitar=0x7f040000;
        public static final int bass=0x7f040001;
        public static final int clap=0x7f040002;
        public static final int closedhat=0x7f040003;
        public static final int crash=0x7f040004;
        public static final int distortion=0x7f040005;
        public static final int kick=0x7f040006;
        public static final int mute=0x7f040007;
        public static final int openhat=0x7f040008;
        public static final int piano=0x7f040009;
        public static final int sax=0x7f04000a;
        public static final int snare=0x7f04000b;
        public static final int steelguitar=0x7f04000c;
        public static final int synthbass=0x7f04000d;
        public static final int tom=0x7f04000e;
    }
    public static final class string {
        public static final int app_title=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
