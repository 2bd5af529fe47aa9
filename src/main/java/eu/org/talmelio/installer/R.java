package eu.org.talmelio.installer;

public final class R {
    public static final class attr {}
    public static final class drawable { public static final int talmelio = 0x7f020000; }
}
