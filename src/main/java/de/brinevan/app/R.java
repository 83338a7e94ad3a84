package de.brinevan.app;

public final class R {
	public static final class string { public static final int app_name = 0x7f050000, chat = 0x7f050001, library = 0x7f050002, quran = 0x7f050003; }
	public static final class drawable { public static final int chat = 0x7f030000, gold = 0x7f030001, kitap = 0x7f030002, library = 0x7f030003, quran = 0x7f030004; }
	public static final class mipmap { public static final int launcher = 0x7f040000; }
	public static final class bool { public static final int bright = 0x7f010000; }
	public static final class color { public static final int accent = 0x7f020000, gold = 0x7f020001, ink = 0x7f020002, soft = 0x7f020003, surface = 0x7f020004; }
	public static final class style { public static final int KaBase = 0x7f060000, KaTheme = 0x7f060001; }
	public static final class xml { public static final int shortcuts = 0x7f070000; }
}
