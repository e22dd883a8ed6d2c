package cloud.lornevia.quranghassanshorbajy;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last read it.
 */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
