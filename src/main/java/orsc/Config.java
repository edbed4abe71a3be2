package orsc;

/** Client options. */
public final class Config {
    /** True for the classic choice list in the construction interface. */
    public static boolean C_CLASSIC_CONSTRUCT_GUI;

    private Config() {
    }
}
